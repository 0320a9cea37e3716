/*
 * Robolectric tests of finding stories: author search, category browsing with filters and paging,
 * crossovers, preview and add to library, and saved searches. One StorySite serves the whole class
 * from stubs/site-data. Each test resets shared state and starts a fresh MainMenu, then walks from
 * screen to screen by taking each started intent and building the next activity from it. Fetches
 * finish on other threads, so checks wait with waitFor until a list shows the expected row count
 * or text.
 */
package com.apps.webreader;

import static com.apps.webreader.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.apps.webreader.datastructs.AuthorSearchResults;
import com.apps.webreader.datastructs.FanfictionLink;
import com.apps.webreader.datastructs.Searchmark;
import com.apps.webreader.datastructs.Story;
import com.apps.webreader.datastructs.StorySummary;
import com.apps.webreader.fanfictionnet.FanfictionNetSearch;
import com.apps.webreader.util.DBHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Vector;

import stubsite.StorySite;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	private static StorySite _site;
	private MainMenu _menu;
	private DBHelper _db;

	@BeforeClass
	public static void startSite() throws Exception {
		// A relative path, found from the directory the tests run in.
		_site = AppTestSupport.startSite(new File("stubs/site-data"));
	}

	@AfterClass
	public static void stopSite() {
		AppTestSupport.stopSite(_site);
	}

	@Before
	public void setUp() throws Exception {
		// reset() comes first, so no cached stories or current author carry over from the last
		// test.
		AppTestSupport.reset();
		_menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		// Opened on the menu's context so tests can check what the screens stored.
		_db = new DBHelper(_menu);
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.search_results_list);
	}

	private static StorySummary summary(Object o) {
		// A row's item is a FanfictionLink wrapping a summary or a bare StorySummary. Any other
		// item gives null, and rows() then uses its text.
		return o instanceof FanfictionLink ? ((FanfictionLink) o).summary : o instanceof StorySummary ? (StorySummary) o : null;
	}

	/** The rows: a story's page id, or the title line of any other row (the footer left out). */
	private static String rows(Activity a) {
		Adapter ad = list(a).getAdapter();
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < ad.getCount(); i++) {
			Object o = ad.getItem(i);
			// A null item is the footer, so it adds nothing. For example, five stories and a
			// footer give getCount 6 but five ids.
			if (o != null)
				b.append(summary(o) != null ? summary(o).page_id : o.toString().split("\n")[0]).append("|");
		}
		return b.toString();
	}

	/** Taps row n the way the rows listen for it: a click on the row view. */
	private static void tap(Activity a, int n) {
		ListView l = list(a);
		l.getAdapter().getView(n, null, l).performClick();
		// Idles so whatever the click posted, such as a started activity or a shown dialog, exists
		// before the test looks.
		AppTestSupport.idle();
	}

	private <T extends Activity> T next(Activity from, Class<T> cls) {
		// Takes the intent the previous screen started and checks its target. Building from that
		// same intent lets its extras reach the new activity.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private Activity menu(int entry, Class<? extends Activity> cls) {
		AppTestSupport.clickItem((ListView) _menu.findViewById(R.id.main_menu_list), entry);
		return next(_menu, cls);
	}

	private AuthorView authorView() throws Exception {
		// Main menu entry 5 leads to author search. The started intent is used as is to build
		// AuthorSearch.
		AppTestSupport.clickItem((ListView) _menu.findViewById(R.id.main_menu_list), 5);
		Intent intent = shadowOf(_menu).getNextStartedActivity();
		ActivityController<AuthorSearch> c = Robolectric.buildActivity(AuthorSearch.class, intent).setup();
		AuthorSearch search = c.get();
		// Hands the query "l" to the running search screen as a new ACTION_SEARCH intent.
		c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "l"));
		waitFor(() -> rows(search).contains("Quillfeather"));
		assertEquals("Quillfeather|Juniper Sol|Mossy Lantern|", rows(search));
		tap(search, 0);
		AuthorView view = next(search, AuthorView.class);
		// Six rows: the five stories of the author's first page plus the footer.
		waitFor(() -> list(view).getAdapter().getCount() == 6);
		return view;
	}

	/** Browse, then Anime, then the Star Rangers category (page 1 of its stories). */
	private FanfictionBrowse starRangers() throws Exception {
		// Main menu entry 6 is the browse root. Its row 0 leads to the Anime listing, whose row 2
		// is Star Rangers.
		FanfictionBrowse root = (FanfictionBrowse) menu(6, FanfictionBrowse.class);
		tap(root, 0);
		FanfictionBrowse anime = next(root, FanfictionBrowse.class);
		waitFor(() -> rows(anime).length() > 0);
		assertEquals("Clockwork Hearts|Spirit Lanterns|Star Rangers|", rows(anime));
		tap(anime, 2);
		FanfictionBrowse cat = next(anime, FanfictionBrowse.class);
		// Six rows again: five stories and the footer.
		waitFor(() -> list(cat).getAdapter().getCount() == 6);
		return cat;
	}

	/** The Star Rangers page filtered by the drawer's genre spinner (Adventure). */
	private FanfictionBrowse adventure() throws Exception {
		FanfictionBrowse cat = starRangers();
		((Spinner) cat.findViewById(R.id.genre_spinner)).setSelection(1);
		// Genre selection 1 is Adventure. The search button starts a new browse screen for the
		// filtered page instead of changing this one.
		cat.findViewById(R.id.search_button).performClick();
		FanfictionBrowse filtered = next(cat, FanfictionBrowse.class);
		waitFor(() -> rows(filtered).length() > 0);
		return filtered;
	}

	private int chapters(long id) {
		Story s = _db.getStory(id);
		// -1 stands for a story not stored yet, so a wait for a chapter count cannot pass before
		// the insert.
		return s == null ? -1 : _db.getChapters(s).size();
	}

	/** Taps story row n, picks Preview (0) or Add To Library (1), waits for its stored chapters. */
	private void store(Activity a, int n, int item, int chapters) throws Exception {
		StorySummary sum = summary(list(a).getAdapter().getItem(n));
		tap(a, n);
		// Item 0 of the story's dialog previews it, and item 1 adds it to the library.
		shadowOf(AppTestSupport.latestDialog()).clickOnItem(item);
		// Waits until both the stored chapter count matches and the latest dialog has closed, so
		// the store has fully finished.
		waitFor(() -> chapters(sum.id) == chapters && !ShadowDialog.getLatestDialog().isShowing());
		// item 0 (preview) must leave ispreview 1, and item 1 (add) must leave 0.
		assertEquals(1 - item, _db.getStory(sum.id).summary.ispreview);
	}

	@Test
	public void authorSearchOpensAuthorStoriesWithLoadMore() throws Exception {
		AuthorView view = authorView();
		assertEquals("1001|1009|1013|1005|1015|", rows(view));
		// Position 5 is the footer after five stories. Tapping it loads the next page.
		tap(view, 5);
		// Eight rows: seven stories and the footer.
		waitFor(() -> list(view).getAdapter().getCount() == 8);
		assertEquals("1001|1009|1013|1005|1015|1002|1007|", rows(view));
		// Row 6 (1007) came from the second page and still carries the author's name.
		assertEquals("Quillfeather", summary(list(view).getAdapter().getItem(6)).author.name);
	}

	/** Reopened with no author chosen (the cache was lost), the author page does not stay blocked. */
	@Test
	public void authorViewWithoutAnAuthorLetsGo() throws Exception {
		// Built with no intent right after reset(), so StoryCache has no current author.
		Robolectric.buildActivity(AuthorView.class).setup();
		// Passes once the latest dialog is no longer showing. waitFor fails after 10 seconds
		// otherwise.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/** An author link of only the id, with no name after it, still gives the author's id. */
	@Test
	public void authorLinkWithoutANameGivesTheId() throws Exception {
		// A one-off server on a free loopback port that answers every path with a single author
		// link.
		HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		page.createContext("/", ex -> {
			byte[] body = "<a href=\"/u/77\">Solo</a>".getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		page.start();
		// Saves the class-wide site URL so the finally block can put it back for the other tests.
		String site = System.getProperty("webreader.site");
		System.setProperty("webreader.site", "http://127.0.0.1:" + page.getAddress().getPort());
		try {
			Vector<AuthorSearchResults> found = new FanfictionNetSearch().authorsearch("solo", null);
			assertEquals("Solo", found.get(0).author.name);
			// The id comes from the link's path after /u/, here 77.
			assertEquals("77", found.get(0).author.page_id);
		} finally {
			page.stop(0);
			// setProperty rejects null, so this relies on @BeforeClass having set the property.
			System.setProperty("webreader.site", site);
		}
	}

	@Test
	public void browseSectionListSelectAndCrossovers() throws Exception {
		FanfictionBrowse root = (FanfictionBrowse) menu(6, FanfictionBrowse.class);
		// One row is taken off the count, leaving the 18 section rows.
		assertEquals(18, list(root).getAdapter().getCount() - 1);
		tap(root, 0);
		FanfictionBrowse anime = next(root, FanfictionBrowse.class);
		waitFor(() -> rows(anime).length() > 0);
		((Spinner) anime.findViewById(R.id.list_select_spinner)).setSelection(1);
		// The list-select spinner, not a tap, starts the next screen here. Idling runs its
		// selection listener.
		AppTestSupport.idle();
		FanfictionBrowse c = next(anime, FanfictionBrowse.class);
		waitFor(() -> rows(c).length() > 0);
		assertEquals("Clockwork Hearts|", rows(c));

		// Back on the root screen, row 9 leads to the crossover listing checked below.
		tap(root, 9);
		FanfictionBrowse cross = next(root, FanfictionBrowse.class);
		waitFor(() -> rows(cross).length() > 0);
		assertEquals("Star Rangers|", rows(cross));
		tap(cross, 0);
		FanfictionBrowse pairs = next(cross, FanfictionBrowse.class);
		waitFor(() -> rows(pairs).length() > 0);
		assertEquals("Star Rangers + The Glass Library|", rows(pairs));
		tap(pairs, 0);
		FanfictionBrowse pair = next(pairs, FanfictionBrowse.class);
		waitFor(() -> rows(pair).length() > 0);
		// The pair's page holds only stories 1014 and 1015.
		assertEquals("1014|1015|", rows(pair));
	}

	@Test
	public void browseCategoryFiltersAndLoadMore() throws Exception {
		FanfictionBrowse cat = starRangers();
		// The first page of Star Rangers shows five stories in the site's order.
		assertEquals("1006|1003|1004|1001|1005|", rows(cat));
		// Position 5 is the footer, and tapping it adds 1002 and 1007.
		tap(cat, 5);
		waitFor(() -> list(cat).getAdapter().getCount() == 8);
		assertEquals("1006|1003|1004|1001|1005|1002|1007|", rows(cat));
		// Adventure keeps 1004, 1001 and 1007 of the seven. adventure() starts again from a fresh
		// Star Rangers page.
		assertEquals("1004|1001|1007|", rows(adventure()));
	}

	@Test
	public void previewAndAddFromAuthorStoriesAndBrowse() throws Exception {
		AuthorView view = authorView();
		// Author row 0 is 1001. A preview stores one chapter, then adding it stores all three and
		// clears the preview flag.
		store(view, 0, 0, 1);
		store(view, 0, 1, 3);
		// Author row 3 is 1005, added with its two chapters.
		store(view, 3, 1, 2);
		FanfictionBrowse cat = starRangers();
		// Category row 3 is 1001 again, so preview and add are checked on a page id this test has
		// already stored.
		store(cat, 3, 0, 1);
		store(cat, 3, 1, 3);
		// Category row 1 is 1003, added with two chapters.
		store(cat, 1, 1, 2);
	}

	@Test
	public void bookmarkIsListedReopenedAndDeleted() throws Exception {
		FanfictionBrowse filtered = adventure();
		// Saves the filtered search. The dialog's view is the name field.
		filtered.findViewById(R.id.bookmark_page).performClick();
		((EditText) shadowOf(AppTestSupport.latestDialog()).getView()).setText("Adventures");
		AppTestSupport.confirm();

		// Main menu entry 7 lists the saved searches.
		SearchmarkActivity marks = (SearchmarkActivity) menu(7, SearchmarkActivity.class);
		assertEquals("Adventures", ((Searchmark) list(marks).getAdapter().getItem(0)).name);
		tap(marks, 0);
		// Item 0 reopens the saved search in a new browse screen with the same three results.
		shadowOf(AppTestSupport.latestDialog()).clickOnItem(0);
		FanfictionBrowse again = next(marks, FanfictionBrowse.class);
		waitFor(() -> rows(again).length() > 0);
		assertEquals("1004|1001|1007|", rows(again));

		// The saved-search screen is still open, so its row can be tapped again.
		tap(marks, 0);
		// Item 1 deletes, and confirm() answers the question that follows.
		shadowOf(AppTestSupport.latestDialog()).clickOnItem(1);
		AppTestSupport.confirm();
		assertEquals(0, list(marks).getAdapter().getCount());
		// Checks the database too, not only the adapter.
		assertTrue(_db.selectAllSearchmarks().isEmpty());
	}
}
