/*
 * Robolectric tests of the library screen against a real DBHelper database. Stories are inserted
 * directly, Library is opened from the main menu, and rows, badges, dialogs, menus and saved
 * preferences are checked. Actions that start worker threads go through act(), which joins those
 * threads and then idles the main looper so their posted UI updates land before any assert. Tests
 * that need the network serve a temporary copy of the site data, and @After clears the site
 * property. One test builds a version 4 database by hand and checks that opening it keeps the old
 * rows and adds the newer columns.
 */
package com.apps.webreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.apps.webreader.datastructs.Bookmark;
import com.apps.webreader.datastructs.Chapter;
import com.apps.webreader.datastructs.Story;
import com.apps.webreader.datastructs.StorySummary;
import com.apps.webreader.util.DBHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Set;

import stubsite.StorySite;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	private MainMenu _menu;
	private DBHelper _db;
	/**
	 * Null unless a test calls startSite(). stopSite() then only clears the property.
	 */
	private StorySite _site;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.reset();
		_menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		_db = new DBHelper(_menu);
	}

	/** Stores a story and its chapters the way MainMenu.getStory does. */
	private StorySummary store(String pageId, String title, String author, String updated, int chapters) {
		StorySummary sum = new StorySummary();
		sum.page_id = pageId;
		sum.title = title;
		sum.author.name = author;
		sum.updatedDate = updated;
		// The chapter count is kept as text, e.g. 2 becomes "2".
		sum.chapters = "" + chapters;
		// insertStory must come first: it gives sum.id, which each chapter's story_id needs and
		// which callers use for lookups.
		_db.insertStory(sum);
		for (int n = 1; n <= chapters; n++) {
			Chapter chap = new Chapter();
			// Chapters are numbered from 1, matching the getChapter(n, storyId) lookups in the
			// tests.
			chap.number = n;
			chap.story_id = sum.id;
			// The title sits in the text so a chapter can be recognised later, e.g. <p>Saved text
			// 2</p>.
			chap.content = "<p>" + title + " text " + n + "</p>";
			_db.insertChapter(chap);
		}
		return sum;
	}

	private void update(StorySummary sum) {
		// Wraps the summary in an empty Story, so fields set after store() reach the database
		// through updateStory.
		Story story = new Story();
		story.summary = sum;
		_db.updateStory(story);
	}

	private Library open() {
		// Main menu entry 1 is the library. The started intent is checked before the activity is
		// built from it.
		AppTestSupport.clickItem((ListView) _menu.findViewById(R.id.main_menu_list), 1);
		Intent intent = shadowOf(_menu).getNextStartedActivity();
		assertEquals(Library.class.getName(), intent.getComponent().getClassName());
		// Built fresh on each call, so the list reflects the database and saved preferences at
		// that moment.
		return Robolectric.buildActivity(Library.class, intent).setup().get();
	}

	private static ListView list(Library lib) {
		return (ListView) lib.findViewById(R.id.library_list);
	}

	private static View row(Library lib, int position) {
		ListView list = list(lib);
		// No convert view is passed, so each call binds a new row and reads current text and
		// visibility.
		return list.getAdapter().getView(position, null, list);
	}

	private static String rowText(Library lib, int position) {
		return ((TextView) row(lib, position).findViewById(R.id.text)).getText().toString();
	}

	/** Runs a user action, then waits for the worker threads it started and drains the UI queue. */
	private static void act(Runnable action) throws InterruptedException {
		// The snapshot is taken before the action, so only threads it started are waited for.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		action.run();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Default-named threads (Thread-N) are joined as the screens' workers, each for up to
			// 30 seconds.
			if (!before.contains(t) && t.getName().startsWith("Thread-")) {
				t.join(30000);
			}
		}
		// Joining first and then idling runs the runOnUiThread posts the workers left on the main
		// looper.
		AppTestSupport.idle();
	}

	private static void chooseItem(int index) throws InterruptedException {
		act(() -> shadowOf(AppTestSupport.latestDialog()).clickOnItem(index));
	}

	/** Clicks the story row, then the action named in its dialog. */
	private static void storyAction(Library lib, int position, String action) throws InterruptedException {
		act(() -> row(lib, position).performClick());
		// Items are matched by label, so the tests do not depend on where an action sits in the
		// dialog.
		CharSequence[] items = shadowOf(AppTestSupport.latestDialog()).getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].toString().equals(action)) {
				chooseItem(i);
				return;
			}
		}
		throw new AssertionError("no " + action);
	}

	private static void menu(Library lib, int id, int choice) throws InterruptedException {
		// Fires an options-menu item. A choice of -1 means that item shows no list dialog to pick
		// from.
		act(() -> shadowOf(lib).clickMenuItem(id));
		if (choice >= 0) {
			chooseItem(choice);
		}
	}

	@Test
	public void listsStoriesWithNewAndPreviewBadges() {
		// u1/2/13 is newer than u1/1/13, so Read One comes first under the default order.
		StorySummary read = store("1", "Read One", "Ann", "u1/2/13", 1);
		// isread 1 hides the new badge. The preview story keeps isread 0, so both its badges show.
		read.isread = 1;
		update(read);
		StorySummary preview = store("2", "Preview One", "Bob", "u1/1/13", 1);
		preview.ispreview = 1;
		update(preview);

		Library lib = open();
		assertEquals(2, list(lib).getAdapter().getCount());
		View first = row(lib, 0);
		assertTrue(rowText(lib, 0).startsWith("Read One-Ann"));
		assertEquals(View.GONE, first.findViewById(R.id.newstory).getVisibility());
		assertEquals(View.GONE, first.findViewById(R.id.preview).getVisibility());
		View second = row(lib, 1);
		assertTrue(rowText(lib, 1).startsWith("Preview One-Bob"));
		assertEquals(View.VISIBLE, second.findViewById(R.id.newstory).getVisibility());
		assertEquals(View.VISIBLE, second.findViewById(R.id.preview).getVisibility());
	}

	@Test
	public void groupByEachChoiceThenExpandAndCollapse() throws Exception {
		StorySummary a = store("1", "alpha", "Quill", "u1/2/13", 1);
		a.category = "Comics";
		a.classification = "Drama";
		a.misc = "Vela";
		a.type = "Star";
		a.tag = "fav";
		update(a);
		store("2", "Beta", "Raven", "u1/1/13", 1);
		store("3", "Bravo", "Raven", "u1/3/13", 1);

		Library lib = open();
		// Choice 0 lists stories newest first (Bravo u1/3/13, alpha u1/2/13, Beta u1/1/13).
		// Choices 1 to 7 group by author, the title's first letter in upper case (alpha under A),
		// category, classification, misc, type and tag, and stories without the field fall under
		// unknown.
		String[][] expected = {
				{ "Bravo-Raven", "alpha-Quill", "Beta-Raven" },
				{ "Quill(1)", "Raven(2)" },
				{ "A(1)", "B(2)" },
				{ "Comics(1)", "unknown(2)" },
				{ "Drama(1)", "unknown(2)" },
				{ "Vela(1)", "unknown(2)" },
				{ "Star(1)", "unknown(2)" },
				{ "fav(1)", "unknown(2)" } };
		for (int choice = 0; choice < expected.length; choice++) {
			menu(lib, R.id.group, choice);
			// Each choice is saved as its index string under librarygroupby.
			assertEquals("" + choice, PreferenceManager.getDefaultSharedPreferences(lib).getString("librarygroupby", ""));
			assertEquals(expected[choice].length, list(lib).getAdapter().getCount());
			for (int i = 0; i < expected[choice].length; i++) {
				assertTrue(rowText(lib, i), rowText(lib, i).startsWith(expected[choice][i]));
			}
		}

		// Groups by author, then reopens to show the saved choice is applied when the screen
		// opens.
		menu(lib, R.id.group, 1);
		lib = open();
		assertEquals("Quill(1)", rowText(lib, 0));
		// Clicking the Raven(2) header expands it: its two stories appear below it, newest first
		// (Bravo u1/3/13, then Beta u1/1/13).
		row(lib, 1).performClick();
		AppTestSupport.idle();
		assertEquals(4, list(lib).getAdapter().getCount());
		assertTrue(rowText(lib, 2).startsWith("Bravo-Raven"));
		assertTrue(rowText(lib, 3).startsWith("Beta-Raven"));
		// A second click on the same header collapses it back to two rows.
		row(lib, 1).performClick();
		AppTestSupport.idle();
		assertEquals(2, list(lib).getAdapter().getCount());
	}

	@Test
	public void sortByTitleAuthorAndUpdatedDate() throws Exception {
		store("1", "Cedar", "Ann", "u12/25/12 p1/1/12", 1);
		store("2", "apple", "Cy", "u2/1/13 p1/1/12", 1);
		store("3", "Birch", "bo", "u1/5/13 p1/1/12", 1);
		Library lib = open();
		// Title order ignores case (apple, Birch, Cedar). Author order gives Ann, bo, Cy, which is
		// Cedar, Birch, apple. Newest update gives apple (2/1/13), Birch (1/5/13), Cedar
		// (12/25/12).
		String[][] expected = { { "apple", "Birch", "Cedar" }, { "Cedar", "Birch", "apple" }, { "apple", "Birch", "Cedar" } };
		for (int choice = 0; choice < expected.length; choice++) {
			menu(lib, R.id.sort, choice);
			for (int i = 0; i < 3; i++) {
				assertTrue(rowText(lib, i).startsWith(expected[choice][i] + "-"));
			}
		}
		// Group by tag: no story has one, so all three sit under one unknown header.
		menu(lib, R.id.group, 7);
		// The header is expanded before sorting, to check that the new order reaches an open
		// group.
		act(() -> row(lib, 0).performClick());
		menu(lib, R.id.sort, 1);
		// The group stays open after the sort: the header comes first, then the three rows by
		// author.
		assertEquals("unknown(3)", rowText(lib, 0));
		for (int i = 0; i < 3; i++) {
			assertTrue(rowText(lib, i + 1).startsWith(expected[1][i] + "-"));
		}
		// Sorting leaves the saved grouping as it was.
		assertEquals("7", PreferenceManager.getDefaultSharedPreferences(lib).getString("librarygroupby", ""));
	}

	@Test
	public void tagIsStoredAndGroupedBy() throws Exception {
		StorySummary sum = store("1", "Tagged", "Ann", "u1/2/13", 1);
		Library lib = open();
		// Tag opens a text dialog whose view is the input field.
		storyAction(lib, 0, "Tag");
		((EditText) shadowOf(AppTestSupport.latestDialog()).getView()).setText("favourite");
		AppTestSupport.confirm();
		assertEquals("favourite", _db.getStory(sum.id).summary.tag);
		menu(lib, R.id.group, 7);
		// The new tag becomes its own group with one story.
		assertEquals("favourite(1)", rowText(lib, 0));
	}

	@Test
	public void deleteRemovesStoryChaptersAndBookmark() throws Exception {
		StorySummary sum = store("1", "Doomed", "Ann", "u1/2/13", 2);
		Bookmark mark = new Bookmark();
		mark.story_id = sum.id;
		// The bookmark points at chapter 2's row id, and the delete must still remove it by story.
		mark.chapter_id = _db.getChapter(2, sum.id).id;
		_db.insertBookmark(mark);
		store("2", "Kept", "Bob", "u1/1/13", 1);
		Library lib = open();
		storyAction(lib, 0, "Delete");
		// Confirming inside act waits for any thread the delete starts.
		act(AppTestSupport::confirm);
		assertNull(_db.getStory(sum.id));
		assertNull(_db.getChapter(1, sum.id));
		assertNull(_db.getChapter(2, sum.id));
		assertNull(_db.getBookmarkForStory(sum.id));
		assertEquals(1, list(lib).getAdapter().getCount());
		assertTrue(rowText(lib, 0).startsWith("Kept"));
	}

	/** Saving and emailing lock the screen's orientation while they run, and give it back. */
	private static void assertUnlocked(Library lib) {
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, lib.getRequestedOrientation());
	}

	@Test
	public void saveToSdCardWritesChapterFilesTheReaderReads() throws Exception {
		StorySummary sum = store("1", "Saved", "Ann", "u1/2/13", 2);
		Library lib = open();
		// Where a save puts story files, one folder per story id.
		File dir = new File(Environment.getExternalStorageDirectory(), "FanfictionReader/stories/" + sum.id);
		// A file where the story's folder goes makes the write fail: a toast says so.
		dir.getParentFile().mkdirs();
		// createNewFile returns true only for a new file, so the blocking file is known to be in
		// place.
		assertTrue(dir.createNewFile());
		storyAction(lib, 0, "Save To SD Card");
		// Exactly one toast, and the latest dialog is closed after the failure.
		assertEquals(1, ShadowToast.shownToastCount());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertUnlocked(lib);

		// Removing the file lets the second save create the folder.
		assertTrue(dir.delete());
		storyAction(lib, 0, "Save To SD Card");
		assertUnlocked(lib);
		// Each chapter n is written to a file named n in the story's folder.
		for (int n = 1; n <= 2; n++) {
			File file = new File(dir, "" + n);
			assertEquals("<p>Saved text " + n + "</p>", new String(Files.readAllBytes(file.toPath())));
			Chapter chap = _db.getChapter(n, sum.id);
			assertEquals(file.getAbsolutePath(), chap.path);
			// After saving, the chapter row keeps the file path and its content is emptied.
			assertEquals("", chap.content);
		}
		storyAction(lib, 0, "Read");
		Intent intent = shadowOf(lib).getNextStartedActivity();
		assertEquals(WebStoryView.class.getName(), intent.getComponent().getClassName());
		WebStoryView[] reader = new WebStoryView[1];
		// Only create() runs, inside act, so any thread the reader starts has finished before its
		// WebView is read.
		act(() -> reader[0] = Robolectric.buildActivity(WebStoryView.class, intent).create().get());
		String shown = shadowOf((WebView) reader[0].findViewById(R.id.text_story)).getLastLoadDataWithBaseURL().data;
		// The text shows even though the stored content is empty, so it was read from the saved
		// file.
		assertTrue(shown, shown.contains("Saved text 1"));
	}

	@Test
	public void emailStorySendsChosenChapterFiles() throws Exception {
		StorySummary sum = store("1", "Mailed", "Ann", "u1/2/13", 3);
		Library lib = open();
		storyAction(lib, 0, "Email Story");
		act(() -> AppTestSupport.latestDialog().findViewById(R.id.ok).performClick());
		// OK before saving shows this message instead of sending.
		assertEquals("Story has not been saved to SD Card. Please do that first", AppTestSupport.latestMessage());
		assertUnlocked(lib);

		storyAction(lib, 0, "Save To SD Card");
		storyAction(lib, 0, "Email Story");
		((Spinner) AppTestSupport.latestDialog().findViewById(R.id.fromchapter)).setSelection(1);
		// Idled before the to spinner is read, so any listener on the from choice has run.
		AppTestSupport.idle();
		Spinner to = (Spinner) AppTestSupport.latestDialog().findViewById(R.id.tochapter);
		to.setSelection(to.getAdapter().getCount() - 1);
		act(() -> AppTestSupport.latestDialog().findViewById(R.id.ok).performClick());
		// The send is wrapped in a chooser, so the inner intent is read from EXTRA_INTENT.
		Intent chooser = shadowOf(lib).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		File dir = new File(Environment.getExternalStorageDirectory(), "FanfictionReader/stories/" + sum.id);
		// From position 1 to the last of three chapters gives files 2 and 3, in chapter order.
		assertEquals(2, files.size());
		assertEquals(Uri.fromFile(new File(dir, "2")), files.get(0));
		assertEquals(Uri.fromFile(new File(dir, "3")), files.get(1));
		assertUnlocked(lib);
	}

	@Test
	public void upgradeFromVersion4KeepsStoriesAndAddsColumns() throws Exception {
		// Deleted first, so the hand-built file is what DBHelper opens.
		_menu.deleteDatabase(DBHelper.DATABASE_NAME);
		File file = _menu.getDatabasePath(DBHelper.DATABASE_NAME);
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("CREATE TABLE authors(id INTEGER PRIMARY KEY, page_id INTEGER, name TEXT, story_site TEXT)");
		// Built with no tag, type, description or chapter path columns, which the asserts below
		// need after the upgrade.
		old.execSQL("CREATE TABLE stories(id INTEGER PRIMARY KEY, page_id INTEGER, title TEXT, author_id INTEGER, wordCount TEXT, chapters TEXT, "
				+ "language TEXT, updatedDate TEXT, rating TEXT, category TEXT, isread INTEGER, classification TEXT, misc TEXT, ispreview INTEGER)");
		old.execSQL("CREATE TABLE chapters(id INTEGER PRIMARY KEY, title TEXT, number INTEGER, content TEXT, isread INTEGER, story_id INTEGER)");
		old.execSQL("CREATE TABLE bookmarks(id INTEGER PRIMARY KEY, name TEXT, chapter_id INTEGER, story_id INTEGER, position INTEGER)");
		old.execSQL("INSERT INTO authors VALUES (1, 501, 'Old Author', 'site')");
		old.execSQL("INSERT INTO stories VALUES (1, 1005, 'Old Story', 1, '100', '1', 'English', 'u1/2/11', 'K', 'Anime', 1, 'Drama', '', 0)");
		old.execSQL("INSERT INTO chapters VALUES (1, 'One', 1, 'old text', 0, 1)");
		// setVersion writes 4 as the file's user_version, the number an open helper compares with
		// its own to decide on an upgrade.
		old.setVersion(4);
		old.close();

		DBHelper db = new DBHelper(_menu);
		Story story = db.getStory(1);
		assertEquals("Old Story", story.summary.title);
		assertEquals("Old Author", story.summary.author.name);
		// A column that did not exist in the version 4 table reads back as "" for the old row.
		assertEquals("", story.summary.tag);
		Chapter chap = db.getChapter(1, 1);
		assertEquals("old text", chap.content);
		story.summary.tag = "kept";
		story.summary.type = "Sub";
		story.summary.description = "About";
		chap.path = "/x/1";
		// The chapter goes in story.chapters so updateStory also writes its new path.
		story.chapters.add(chap);
		db.updateStory(story);
		// A new helper reads the row back, so the values come from the upgraded table and not from
		// the objects above.
		story = new DBHelper(_menu).getStory(1);
		assertEquals("kept", story.summary.tag);
		assertEquals("Sub", story.summary.type);
		assertEquals("About", story.summary.description);
		assertEquals("/x/1", db.getChapter(1, 1).path);
		// A positive row id shows the groups table exists after the upgrade.
		assertTrue(db.insertGroup("g") > 0);
	}

	/** A story given without its row id is found by its page id and rewritten in place. */
	@Test
	public void updateStoryWithoutIdRewritesTheStoredRowOfThatPageId() {
		StorySummary stored = store("1005", "Old Title", "Ann", "u1/1/10", 1);
		StorySummary fresh = new StorySummary();
		fresh.page_id = "1005";
		fresh.title = "New Title";
		update(fresh);
		// Still one row: the page id 1005 matched the stored story instead of adding a second.
		assertEquals(1, _db.selectAllStories().size());
		assertEquals("New Title", _db.getStory(stored.id).summary.title);
	}

	/** Serves a copy of the stand-in's data, so a test may add chapter files to it. */
	private File startSite() throws Exception {
		// A temporary copy leaves stubs/site-data as it is when a test adds chapter files.
		File data = Files.createTempDirectory("site").toFile();
		copy(new File("stubs/site-data"), data);
		_site = AppTestSupport.startSite(data);
		return data;
	}

	/**
	 * Copies directories recursively and files byte for byte. Files.copy fails if a target file
	 * already exists.
	 */
	private static void copy(File from, File to) throws Exception {
		if (from.isDirectory()) {
			to.mkdirs();
			for (String name : from.list())
				copy(new File(from, name), new File(to, name));
		} else {
			Files.copy(from.toPath(), to.toPath());
		}
	}

	@After
	public void stopSite() {
		// Runs after every test. A null _site only clears the property.
		AppTestSupport.stopSite(_site);
	}

	@Test
	public void fetchRestOfPreviewThenUpdateAllFindsAddedChapter() throws Exception {
		File data = startSite();
		// Main menu entry 4 asks for a story id in a text dialog.
		AppTestSupport.clickItem((ListView) _menu.findViewById(R.id.main_menu_list), 4);
		((EditText) shadowOf(AppTestSupport.latestDialog()).getView()).setText("1005");
		AppTestSupport.confirm();
		// Done once the latest dialog is no longer the Enter Id one.
		AppTestSupport.waitFor(() -> !"Enter Id".equals(shadowOf(AppTestSupport.latestDialog()).getTitle().toString()));
		Story story = _db.getStory("1005");
		// Fetching by id stores the story only as a preview.
		assertEquals(1, story.summary.ispreview);

		Library lib = open();
		assertEquals(View.VISIBLE, row(lib, 0).findViewById(R.id.preview).getVisibility());
		// Fetch Rest of Story brings in chapter 2 and clears the preview flag and its badge.
		storyAction(lib, 0, "Fetch Rest of Story");
		story = _db.getStory(story.summary.id);
		assertEquals(0, story.summary.ispreview);
		assertEquals("2", story.summary.chapters);
		assertTrue(_db.getChapter(2, story.summary.id).content.contains("kettle took him"));
		assertEquals(View.GONE, row(lib, 0).findViewById(R.id.preview).getVisibility());

		// Adding 3.html to the served copy gives the story a chapter the site did not have before.
		Files.write(new File(data, "stories/1005/3.html").toPath(), "<p>A third shift begins.</p>".getBytes());
		storyAction(lib, 0, "Check Updates");
		assertEquals("3", _db.getStory(story.summary.id).summary.chapters);
		assertEquals("<p>A third shift begins.</p>", _db.getChapter(3, story.summary.id).content.trim());

		story = _db.getStory(story.summary.id);
		story.summary.isread = 1;
		update(story.summary);
		// StoryCache is dropped before reopening, so the library is built from the row just marked
		// read.
		AppTestSupport.reset();
		lib = open();
		assertEquals(View.GONE, row(lib, 0).findViewById(R.id.newstory).getVisibility());
		Files.write(new File(data, "stories/1005/4.html").toPath(), "<p>Dawn.</p>".getBytes());
		// Update All shows no list dialog, so no choice is passed.
		menu(lib, R.id.updateall, -1);
		assertEquals("4", _db.getStory(story.summary.id).summary.chapters);
		assertEquals("<p>Dawn.</p>", _db.getChapter(4, story.summary.id).content.trim());
		// The new chapter brings the new badge back even though the story was marked read.
		assertEquals(View.VISIBLE, row(lib, 0).findViewById(R.id.newstory).getVisibility());
	}

	@Test
	public void openingSortsByUpdatedDateAcrossDateForms() {
		store("1", "Listing", "Ann", "u12/25/12", 1);
		store("2", "Garbled", "Ann", "unot a date", 1);
		store("3", "Header", "Ann", "u2/1/13 p1/1/12", 1);
		store("4", "ThisYear", "Ann", "u3/4", 1);
		store("5", "OldYear", "Ann", "u10/5/99 p1/1/99", 1);
		store("6", "Scrawl", "Ann", "u??", 1);
		Library lib = open();
		// Dates that do not parse tie with each other, so they keep their stored order.
		String[] expected = { "ThisYear", "Header", "Listing", "OldYear", "Garbled", "Scrawl" };
		for (int i = 0; i < expected.length; i++) {
			assertTrue(rowText(lib, i).startsWith(expected[i] + "-"));
		}
	}

	@Test
	public void fixAndFixAllRefreshSummariesFromSite() throws Exception {
		startSite();
		StorySummary one = store("1005", "A Quiet Shift in Engineering", "Quillfeather", "u1/1/10", 2);
		StorySummary two = store("1008", "The Brass Fox Runs", "Ravenink", "u1/1/10", 2);
		Library lib = open();
		// Fix refreshes only the tapped story from the site: its date and type change while the
		// other story keeps u1/1/10.
		storyAction(lib, 0, "Fix");
		Story fixed = _db.getStory(one.id);
		assertEquals("u1/20/13 p12/1/12", fixed.summary.updatedDate);
		assertEquals("Star Rangers", fixed.summary.type);
		assertEquals("u1/1/10", _db.getStory(two.id).summary.updatedDate);
		// Fix All then refreshes the remaining story.
		menu(lib, R.id.fixall, -1);
		fixed = _db.getStory(two.id);
		assertEquals("u3/20/13 p1/12/13", fixed.summary.updatedDate);
		assertEquals("Clockwork Hearts", fixed.summary.type);
		// Row 1 shows story 1008's new date, so the rows were redrawn after Fix All.
		assertTrue(rowText(lib, 1).contains("u3/20/13"));
	}

	@Test
	public void browseAuthorSearchesForTheAuthor() throws Exception {
		startSite();
		store("1005", "A Quiet Shift in Engineering", "Quillfeather", "u1/1/10", 2);
		Library lib = open();
		storyAction(lib, 0, "Browse Author");
		Intent intent = shadowOf(lib).getNextStartedActivity();
		assertEquals(AuthorSearch.class.getName(), intent.getComponent().getClassName());
		// The author's name is passed on as the search query extra.
		assertEquals("Quillfeather", intent.getStringExtra(SearchManager.QUERY));
		AuthorSearch[] search = new AuthorSearch[1];
		// Built inside act so any search thread started during setup has finished before the list
		// is read.
		act(() -> search[0] = Robolectric.buildActivity(AuthorSearch.class, intent).setup().get());
		ListView results = (ListView) search[0].findViewById(R.id.search_results_list);
		// Only the one author matches the name.
		assertEquals(1, results.getAdapter().getCount());
		assertTrue(results.getAdapter().getItem(0).toString().startsWith("Quillfeather"));
	}
}
