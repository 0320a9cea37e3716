/*
 * Tests the fetching screens against a stub site that is started once for the class from
 * stubs/site-data. It covers By Id from the main menu, story search with filters and a second
 * results page, author search, and the updated list. Screens are opened through main menu
 * positions: 2 Search, 3 Updates, 4 By Id and 5 Search By Author. Results come from background
 * fetches, so tests poll list or dialog state before asserting. Chosen stories are checked in both
 * StoryCache and the database: a preview keeps chapter one only, and an add keeps every chapter.
 */
package com.apps.webreader;

import static com.apps.webreader.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.Spinner;

import com.apps.webreader.datastore.StoryCache;
import com.apps.webreader.datastructs.Chapter;
import com.apps.webreader.datastructs.Story;
import com.apps.webreader.datastructs.StorySummary;
import com.apps.webreader.fanfictionnet.FanfictionNetStoryFetch;
import com.apps.webreader.util.DBHelper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import stubsite.StorySite;

/** By id, story search, updates, and preview / add from the search and update listings. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/**
	 * Shared by all tests in the class; started before the first test and stopped after the last.
	 */
	private static StorySite _site;
	private MainMenu _menu;
	private DBHelper _db;

	@BeforeClass
	public static void startSite() throws Exception {
		_site = AppTestSupport.startSite(new File("stubs/site-data"));
	}

	@AfterClass
	public static void stopSite() {
		AppTestSupport.stopSite(_site);
	}

	@Before
	public void setUp() throws Exception {
		AppTestSupport.reset();
		_menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		_db = new DBHelper(_menu);
	}

	/** Clicks a main menu entry and returns the activity it starts. */
	private Intent open(int entry, Class<? extends Activity> expected) {
		AppTestSupport.clickItem((ListView) _menu.findViewById(R.id.main_menu_list), entry);
		// The click only records the intent; callers build the activity from the returned intent,
		// sometimes after adding an action.
		Intent intent = shadowOf(_menu).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Page ids of the listed stories (the "No Results Returned" row has none), footer left out. */
	private static List<String> ids(ListView list) {
		List<String> ids = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		// Only StorySummary items count, so the footer row is skipped.
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) instanceof StorySummary)
				ids.add(((StorySummary) adapter.getItem(i)).page_id);
		return ids;
	}

	/** Waits until the list shows these page ids (blank-separated), then checks it does. */
	private static void waitForIds(ListView list, String expected) throws InterruptedException {
		List<String> want = List.of(expected.split(" "));
		// Polls because results arrive from a background fetch; the assert after it reports the
		// mismatch if the wait ends without the ids.
		waitFor(() -> ids(list).equals(want));
		assertEquals(want, ids(list));
	}

	/** Opens Search from the menu with the query in its starting ACTION_SEARCH intent. */
	private StorySearch search(String query) {
		// The query travels in the intent that starts the search, as the search framework would
		// deliver it.
		Intent intent = open(2, StorySearch.class).setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
		return Robolectric.buildActivity(StorySearch.class, intent).setup().get();
	}

	private ListView startSearch(String query) {
		return (ListView) search(query).findViewById(R.id.search_results_list);
	}

	private ListView openUpdated() {
		return (ListView) Robolectric.buildActivity(Updated.class, open(3, Updated.class)).setup().get().findViewById(R.id.search_results_list);
	}

	/** Taps a listed story, picks a dialog item (0 Preview, 1 Add To Library), returns it as stored. */
	private Story choose(ListView list, int row, int item) throws InterruptedException {
		StorySummary sum = (StorySummary) list.getAdapter().getItem(row);
		// Clicking the row's view opens a dialog titled with the story's page id, for example
		// "Story 1001".
		list.getAdapter().getView(row, null, list).performClick();
		assertEquals("Story " + sum.page_id, shadowOf(AppTestSupport.latestDialog()).getTitle().toString());
		shadowOf(AppTestSupport.latestDialog()).clickOnItem(item);
		// The story shows up in StoryCache once the background fetch has stored it; only then is
		// the database copy read with its chapters.
		waitFor(() -> StoryCache.getStory(sum.id) != null);
		assertNotNull(StoryCache.getStory(sum.id));
		Story story = _db.getStory(sum.id);
		_db.getChapters(story);
		return story;
	}

	private static void assertPreview(Story story, String text) {
		// ispreview 1 marks a preview, which holds chapter 1 alone.
		assertEquals(1, story.summary.ispreview);
		assertEquals(1, story.chapters.size());
		assertEquals(1, story.chapters.get(0).number);
		assertTrue(story.chapters.get(0).content.contains(text));
	}

	private static void assertAdded(Story story, int chapters) {
		assertEquals(0, story.summary.ispreview);
		assertEquals(chapters, story.chapters.size());
		for (int n = 1; n <= chapters; n++) {
			Chapter chap = story.chapters.get(n - 1);
			assertEquals(n, chap.number);
			// Every chapter, not only the first, must hold paragraph content.
			assertTrue(chap.content.contains("<p>"));
		}
	}

	/** Menu entry 4: types the id in the dialog and presses Ok; the fetch goes on in the background. */
	private void enterId(String id) {
		AppTestSupport.clickItem((ListView) _menu.findViewById(R.id.main_menu_list), 4);
		// The Enter Id dialog's view is the text field itself.
		EditText input = (EditText) shadowOf(AppTestSupport.latestDialog()).getView();
		input.setText(id);
		AppTestSupport.confirm();
	}

	/** Waits for the By Id status dialog, closes it and returns its message. */
	private static String statusMessage() throws InterruptedException {
		// The status dialog replaces Enter Id when the fetch ends, so its title shows that the
		// fetch is over.
		waitFor(() -> "Fetch Story Status".equals(shadowOf(AppTestSupport.latestDialog()).getTitle().toString()));
		String message = AppTestSupport.latestMessage();
		AppTestSupport.confirm();
		return message;
	}

	/** By Id: returns the status message shown when the fetch ends. */
	private String fetchById(String id) throws InterruptedException {
		enterId(id);
		return statusMessage();
	}

	@Test
	public void byIdStoresSummaryAndChapterOneAsPreview() throws Exception {
		assertEquals("Story 1001 has been successfully fetched", fetchById("1001"));
		Story story = _db.getStory("1001");
		assertEquals("Beyond the Red Nebula", story.summary.title);
		assertEquals("Quillfeather", story.summary.author.name);
		assertEquals("3", story.summary.chapters);
		_db.getChapters(story);
		assertPreview(story, "The signal came in");

		// An unknown id and an empty id only report not found; the empty id leaves two spaces in
		// the message, and the single stored story shows neither one added a row.
		assertEquals("Story 9999 not found", fetchById("9999"));
		assertEquals("Story  not found", fetchById(""));
		assertEquals(1, _db.selectAllStories().size());
	}

	/** One fetcher reads the header links of each story it fetches afresh. */
	@Test
	public void oneFetcherReadsEachStorysAuthorAndCategories() {
		FanfictionNetStoryFetch fetch = new FanfictionNetStoryFetch();
		// One fetcher instance fetches two stories; the second must report its own author,
		// category and type, not ones left over from the first.
		assertEquals("Quillfeather", fetch.fetchStory("1001").summary.author.name);
		StorySummary second = fetch.fetchStory("1008").summary;
		assertEquals("Ravenink", second.author.name);
		assertEquals("Anime", second.category);
		assertEquals("Clockwork Hearts", second.type);
	}

	/**
	 * While the site has not answered, By Id leaves the menu free, and the search and update
	 * listings keep the screen's orientation until their results are in.
	 */
	@Test
	public void slowSiteLeavesTheMenuFreeAndListingsUnrotated() throws Exception {
		// Saved so that the finally block can put it back after the silent site.
		String site = System.getProperty("webreader.site");
		ServerSocket silent = AppTestSupport.silentSite();
		try {
			enterId("1001");
			// Enter Id still being the latest dialog shows the fetch is pending, yet the menu
			// still opens entries 5, 2 and 3 next.
			assertEquals("Enter Id", shadowOf(AppTestSupport.latestDialog()).getTitle().toString());
			Intent authors = open(5, AuthorSearch.class).setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "l");
			Activity[] listings = { search("star"), Robolectric.buildActivity(AuthorSearch.class, authors).setup().get(),
					Robolectric.buildActivity(Updated.class, open(3, Updated.class)).setup().get() };
			for (Activity listing : listings)
				assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, listing.getRequestedOrientation());
			// Closing the socket makes the pending fetches fail, so By Id reports not found and
			// each listing releases its orientation.
			silent.close();
			assertEquals("Story 1001 not found", statusMessage());
			for (Activity listing : listings)
				waitFor(() -> listing.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} finally {
			// Closing an already closed ServerSocket has no effect, so this also covers a failure
			// before the close above.
			silent.close();
			System.setProperty("webreader.site", site);
		}
	}

	@Test
	public void searchIntentListsResultsAndLoadMoreAppendsPageTwo() throws Exception {
		ListView list = startSearch("star");
		// Five ids make up the first page for "star"; clicking the last row, the load-more footer,
		// appends page two's ids after them.
		waitForIds(list, "1014 1006 1011 1003 1001");

		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		waitForIds(list, "1014 1006 1011 1003 1001 1015 1002");

		// A query with a non-ASCII letter must also reach the site and match.
		waitForIds(startSearch("lumières"), "1007");
	}

	@Test
	public void searchDialogQueryRefillsFiltersThatNarrowAndResetRestoresPrompts() throws Exception {
		// Opened without a query, the list holds only the placeholder row.
		ActivityController<StorySearch> controller = Robolectric.buildActivity(StorySearch.class, open(2, StorySearch.class)).setup();
		StorySearch search = controller.get();
		ListView list = (ListView) search.findViewById(R.id.search_results_list);
		assertEquals("No Results Returned", ((StorySummary) list.getAdapter().getItem(0)).title);

		// newIntent hands the query to the running activity, the way a search dialog would.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "star"));
		waitForIds(list, "1014 1006 1011 1003 1001");
		Spinner rating = (Spinner) search.findViewById(R.id.rating_spinner);
		List<Object> labels = new ArrayList<Object>();
		for (int i = 0; i < rating.getCount(); i++)
			labels.add(rating.getItemAtPosition(i));
		assertEquals(List.of("Rating: All", "K", "K+", "T", "M"), labels);

		SlidingDrawer drawer = (SlidingDrawer) search.findViewById(R.id.drawer);
		drawer.open();
		// Position 4 is "M"; searching again with it narrows the results to 1006 alone.
		rating.setSelection(4);
		search.findViewById(R.id.search_button).performClick();
		drawer.close();
		waitForIds(list, "1006");

		// Reset leaves each filter spinner with its prompt as the only item.
		search.findViewById(R.id.reset_search_button).performClick();
		int[] spinners = { R.id.sections_spinner, R.id.category_spinner, R.id.genre_spinner, R.id.language_spinner,
				R.id.rating_spinner, R.id.words_spinner, R.id.status_spinner };
		int[] prompts = { R.string.sections_prompt, R.string.category_prompt, R.string.genre_prompt, R.string.language_prompt,
				R.string.rating_prompt, R.string.words_prompt, R.string.status_prompt };
		for (int i = 0; i < spinners.length; i++) {
			Spinner spinner = (Spinner) search.findViewById(spinners[i]);
			assertEquals(1, spinner.getCount());
			assertEquals(search.getString(prompts[i]), spinner.getItemAtPosition(0));
		}
	}

	@Test
	public void updatesListLatestStoriesNewestFirst() throws Exception {
		ListView list = openUpdated();
		// Ten ids, newest first, as the stub site serves them.
		waitForIds(list, "1014 1006 1011 1003 1008 1004 1001 1009 1013 1005");
	}

	@Test
	public void searchResultPreviewStoresChapterOneAndAddStoresAll() throws Exception {
		ListView list = startSearch("star");
		waitForIds(list, "1014 1006 1011 1003 1001");
		// Row 4 is 1001, the three-chapter story By Id also fetches; adding it after a preview
		// stores all three chapters. Row 3, 1003, has two chapters.
		assertPreview(choose(list, 4, 0), "The signal came in");
		assertAdded(choose(list, 4, 1), 3);
		assertAdded(choose(list, 3, 1), 2);
	}

	@Test
	public void updatedPreviewStoresChapterOneAndAddStoresAll() throws Exception {
		ListView list = openUpdated();
		waitForIds(list, "1014 1006 1011 1003 1008 1004 1001 1009 1013 1005");
		// Row 6 of the updated list is 1001 and row 3 is 1003, so the same counts apply as in the
		// search test.
		assertPreview(choose(list, 6, 0), "The signal came in");
		assertAdded(choose(list, 6, 1), 3);
		assertAdded(choose(list, 3, 1), 2);
	}
}
