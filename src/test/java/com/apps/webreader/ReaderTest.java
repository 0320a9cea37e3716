/*
 * Exercises the scrolling reader (WebStoryView) and the paged reader (StoryView). Each test stores
 * a three-chapter story as current, opens it through the main menu's first entry, then drives menu
 * items, keys, swipes and dialogs. Chapter loads finish on another thread, so every helper that
 * can start one ends by waiting until no progress dialog is showing; asserting earlier would read
 * stale text. Setting scrollingmethodpref to "Paging" selects StoryView, and other preferences set
 * before resume change colours, size, orientation and caching. The last two tests call
 * HelperUtil.breakTextToPages directly to check the page split itself.
 */
package com.apps.webreader;

import static com.apps.webreader.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.apps.webreader.datastore.StoryCache;
import com.apps.webreader.datastructs.Bookmark;
import com.apps.webreader.datastructs.Chapter;
import com.apps.webreader.datastructs.MyInteger;
import com.apps.webreader.datastructs.Story;
import com.apps.webreader.datastructs.StorySummary;
import com.apps.webreader.util.DBHelper;
import com.apps.webreader.util.HelperUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Vector;

/**
 * The readers as reached from MainMenu's Resume Reading. Paging needs real text measuring: the
 * project's robolectric.properties sets native graphics for every run.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
	/**
	 * Rebuilt in setUp for every test; resume clicks its list and reads the intent it starts, and
	 * _db and _pref use it as their context.
	 */
	private MainMenu _menu;
	private DBHelper _db;
	private SharedPreferences _pref;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.reset();
		_menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		_db = new DBHelper(_menu);
		_pref = PreferenceManager.getDefaultSharedPreferences(_menu);
	}

	/** Odd chapters have long paragraphs, even ones short, so their pages break differently. */
	private static String chapterHtml(int n) {
		// Each chapter is a start paragraph plus 40 numbered parts, so tests can look for the
		// first text and "Part 39". For n=1 every part ends with " and on" twelve times; for n=2
		// it ends with a full stop.
		StringBuilder b = new StringBuilder("<p>Start of chapter " + n + "</p>");
		for (int p = 0; p < 40; p++)
			b.append("<p>Part " + p + " of chapter " + n + (n % 2 == 0 ? "." : " and on".repeat(12)) + "</p>");
		return b.toString();
	}

	/** Stores a story of three chapters and makes it the current one; returns its chapters. */
	private Vector<Chapter> storeCurrent(String title) {
		StorySummary summary = new StorySummary();
		summary.title = title;
		summary.page_id = "77";
		// Kept as a string and must match the three chapter rows inserted below; the
		// missing-chapter test raises it to 4.
		summary.chapters = "3";
		_db.insertStory(summary);
		Vector<Chapter> chapters = new Vector<Chapter>();
		for (int n = 1; n <= 3; n++) {
			Chapter c = new Chapter();
			c.number = n;
			// Uses the id that insertStory gave the summary, so chapters are inserted only after
			// their story.
			c.story_id = summary.id;
			c.content = chapterHtml(n);
			_db.insertChapter(c);
			chapters.add(c);
		}
		// Resume Reading looks up this key; without it the menu only reports that there is no
		// current story.
		_pref.edit().putLong("currentstoryid", summary.id).commit();
		return chapters;
	}

	/** Chapter loads run on a thread and end by dismissing the reader's progress dialog. */
	private static void waitLoaded() throws InterruptedException {
		// Also true at once when no dialog exists yet, because instanceof is false for null.
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
	}

	private <T extends Activity> T resume(Class<T> reader) throws InterruptedException {
		AppTestSupport.clickItem((ListView) _menu.findViewById(R.id.main_menu_list), 0);
		// A one-element array lets the lambda keep the intent it polls for, since a lambda cannot
		// assign a local variable.
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(_menu).getNextStartedActivity()) != null);
		// The default preference starts WebStoryView and "Paging" starts StoryView; a mismatch
		// fails here rather than on a bad cast.
		assertEquals(reader.getName(), started[0].getComponent().getClassName());
		T activity = Robolectric.buildActivity(reader, started[0]).setup().get();
		waitLoaded();
		return activity;
	}

	private static void menu(Activity reader, int id) throws InterruptedException {
		shadowOf(reader).clickMenuItem(id);
		waitLoaded();
	}

	private static void goToChapter(Activity reader, int index) throws InterruptedException {
		menu(reader, R.id.gotochapter);
		// Rows are zero-based, so index 2 picks chapter 3.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		waitLoaded();
	}

	private static void key(Activity reader, int code) throws InterruptedException {
		// Both down and up must report the key as handled; a reader that ignored it fails here.
		assertTrue(reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)));
		assertTrue(reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code)));
		waitLoaded();
	}

	private static void swipe(StoryView reader, float fromX, float toX) {
		// Down, a midway move and up at y 100, 10 ms apart, make one horizontal drag. From 200 to
		// 20 turns forward a page and from 100 to 300 turns back, as the paged test shows.
		reader.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		reader.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		reader.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, 100, 0));
		// Idles the main looper so the page change is applied before the text is read.
		AppTestSupport.idle();
	}

	/**
	 * The page the reader last set. Robolectric's ViewAnimator shadow keeps its own displayed index,
	 * apart from the field TextSwitcher.setText picks its view by, so every page lands in getNextView().
	 */
	private static TextView page(StoryView reader) {
		return (TextView) ((TextSwitcher) reader.findViewById(R.id.text_switch)).getNextView();
	}

	private static String text(StoryView reader) {
		return page(reader).getText().toString();
	}

	private static String shown(WebStoryView reader) {
		// The WebView shadow keeps the last HTML given to loadDataWithBaseURL, which is what the
		// reader displayed.
		return shadowOf((WebView) reader.findViewById(R.id.text_story)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void resumeWithoutAStoryOrWithADeletedOneSaysSo() {
		ListView list = (ListView) _menu.findViewById(R.id.main_menu_list);
		AppTestSupport.clickItem(list, 0);
		assertEquals("No current story", AppTestSupport.latestMessage());

		storeCurrent("Gone");
		// Deleting the story but keeping the preference leaves currentstoryid pointing at a row
		// that no longer exists.
		_db.deleteStory(_db.getStory(_pref.getLong("currentstoryid", -1)));
		AppTestSupport.clickItem(list, 0);
		assertEquals("Current Story has been removed and cannot be found.", AppTestSupport.latestMessage());
	}

	/** Resume opens the bookmarked chapter; the chapters around it are placeholders read when reached. */
	@Test
	public void resumeOpensTheBookmarkedChapterAndReadsPlaceholdersWhenReached() throws Exception {
		Vector<Chapter> chapters = storeCurrent("Tale");
		Bookmark bookmark = new Bookmark();
		// Bookmarking chapter 2 (index 1) makes resume open there instead of at chapter 1.
		bookmark.story_id = chapters.get(1).story_id;
		bookmark.chapter_id = chapters.get(1).id;
		_db.insertBookmark(bookmark);

		WebStoryView reader = resume(WebStoryView.class);
		assertEquals("Tale-Chapter 2", reader.getTitle().toString());
		assertTrue(shown(reader).contains("Start of chapter 2"));
		menu(reader, R.id.prev);
		assertEquals("Tale-Chapter 1", reader.getTitle().toString());
		assertTrue(shown(reader).contains("Start of chapter 1"));
	}

	@Test
	public void scrollingReaderShowsAndMovesBetweenChapters() throws Exception {
		storeCurrent("Tale");
		// The Light scheme and size 22 should show in the wrapping div and in a white background.
		_pref.edit().putString("readingcolorpref", "Light").putString("fontsizepref", "22").commit();
		WebStoryView reader = resume(WebStoryView.class);
		assertEquals("Tale-Chapter 1", reader.getTitle().toString());
		// The chapter HTML is wrapped in a div with colour and a float font size, so "22" becomes
		// 22.0px.
		assertTrue(shown(reader).startsWith("<div style=\"color: #000000; font-size: 22.0px;\"><p>Start of chapter 1"));
		assertEquals(Color.WHITE, ((ColorDrawable) reader.findViewById(R.id.main).getBackground()).getColor());

		menu(reader, R.id.next);
		assertEquals("Tale-Chapter 2", reader.getTitle().toString());
		// Index 2 jumps straight from chapter 2 to chapter 3.
		goToChapter(reader, 2);
		assertEquals("Tale-Chapter 3", reader.getTitle().toString());
		// Chapter 1 was released on reaching chapter 3, so it comes back from the database.
		goToChapter(reader, 0);
		assertTrue(shown(reader).contains("Start of chapter 1"));
		// Finding the last part shows the whole chapter was reloaded, not just its start.
		assertTrue(shown(reader).contains("Part 39 of chapter 1"));
	}

	/** A chapter the story counts but the database lacks closes either reader when it is picked. */
	@Test
	public void pickingAChapterMissingFromTheDatabaseClosesTheReader() throws Exception {
		Vector<Chapter> chapters = storeCurrent("Tale");
		Story story = _db.getStory(chapters.get(0).story_id);
		// A count of 4 without a fourth chapter row leaves the last picker entry with nothing to
		// load.
		story.summary.chapters = "4";
		_db.updateStory(story);
		WebStoryView scrolling = resume(WebStoryView.class);
		goToChapter(scrolling, 3);
		assertTrue(scrolling.isFinishing());

		// The same missing chapter is then tried in the paged reader, opened again from the same
		// menu.
		_pref.edit().putString("scrollingmethodpref", "Paging").commit();
		StoryView paged = resume(StoryView.class);
		goToChapter(paged, 3);
		assertTrue(paged.isFinishing());
	}

	@Test
	public void scrollingReaderKeysReviewAndBookmark() throws Exception {
		Vector<Chapter> chapters = storeCurrent("Tale");
		WebStoryView reader = resume(WebStoryView.class);
		// Opening a story bookmarks its first chapter straight away.
		assertEquals(chapters.get(0).id, _db.getBookmarkForStory(chapters.get(0).story_id).chapter_id);

		WebView web = (WebView) reader.findViewById(R.id.text_story);
		// Volume down scrolls the WebView 100 pixels down and volume up brings it back to 0.
		key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(100, web.getScrollY());
		key(reader, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(0, web.getScrollY());

		menu(reader, R.id.next);
		menu(reader, R.id.review);
		// Review starts an ACTION_VIEW intent whose URI carries the page id "77" and the 1-based
		// chapter number, which is 2 after one Next.
		Intent review = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, review.getAction());
		Uri uri = review.getData();
		assertEquals("77", uri.getQueryParameter("storyid"));
		assertEquals("2", uri.getQueryParameter("chapter"));
	}

	@Test
	public void pagedReaderTurnsPagesAndCrossesChapters() throws Exception {
		storeCurrent("Tale");
		_pref.edit().putString("scrollingmethodpref", "Paging").commit();
		StoryView reader = resume(StoryView.class);
		// The plain text the pages are cut from; consecutive pages must form a prefix of it.
		String chapter = Html.fromHtml(chapterHtml(1)).toString();
		String first = text(reader);
		// In the paged reader volume up turns forward and volume down turns back, the reverse of
		// the scrolling reader's direction.
		key(reader, KeyEvent.KEYCODE_VOLUME_UP);
		String second = text(reader);
		// first + second being a prefix shows the second page starts exactly where the first
		// ended.
		assertTrue(first.length() > 0 && second.length() > 0 && chapter.startsWith(first + second));
		key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(first, text(reader));
		swipe(reader, 200, 20);
		assertEquals(second, text(reader));
		swipe(reader, 100, 300);
		assertEquals(first, text(reader));

		// Go To Page shows 1-based numbers and lands on the page picked.
		menu(reader, R.id.gotopage);
		Dialog seek = ShadowDialog.getLatestDialog();
		// maxpos shows the page count; the seek bar is 0-based while curpos is 1-based, so
		// progress pages-1 shows pages.
		int pages = Integer.parseInt(((TextView) seek.findViewById(R.id.maxpos)).getText().toString());
		assertTrue(pages > 2);
		((SeekBar) seek.findViewById(R.id.pageseek)).setProgress(pages - 1);
		assertEquals("" + pages, ((TextView) seek.findViewById(R.id.curpos)).getText().toString());
		seek.findViewById(R.id.ok).performClick();
		String last = text(reader);
		// The page picked is the chapter's last, so its text ends the chapter.
		assertTrue(last.length() > 0 && chapter.endsWith(last));

		key(reader, KeyEvent.KEYCODE_VOLUME_UP);
		// Turning forward from chapter 1's last page crosses into chapter 2's first page, and
		// swiping back returns to that last page.
		assertTrue(text(reader).startsWith("Start of chapter 2"));
		swipe(reader, 100, 300);
		assertEquals(last, text(reader));
		goToChapter(reader, 2);
		assertTrue(text(reader).startsWith("Start of chapter 3"));
	}

	/** The bookmark keeps the page's start offset, found again from the cached pages or a new split. */
	@Test
	public void pagedBookmarkReopensOnTheSamePage() throws Exception {
		Vector<Chapter> chapters = storeCurrent("Tale");
		_pref.edit().putString("scrollingmethodpref", "Paging").commit();
		StoryView reader = resume(StoryView.class);
		menu(reader, R.id.next);
		// Chapter 2 has short paragraphs, so its pages break differently from chapter 1; two turns
		// land on its third page.
		key(reader, KeyEvent.KEYCODE_VOLUME_UP);
		key(reader, KeyEvent.KEYCODE_VOLUME_UP);
		String kept = text(reader);
		// Going back saves the bookmark, here on chapter 2.
		reader.onBackPressed();
		assertEquals(chapters.get(1).id, _db.getBookmarkForStory(chapters.get(1).story_id).chapter_id);

		reader = resume(StoryView.class);
		assertEquals(kept, text(reader));
		reader.onBackPressed();
		// With caching off the chapter must be split again, and the saved offset must still find
		// the same page.
		_pref.edit().putString("cachingpref", "Off").commit();
		assertEquals(kept, text(resume(StoryView.class)));
	}

	@Test
	public void cachingSettingDecidesWhetherPagesAreKept() throws Exception {
		storeCurrent("Tale");
		_pref.edit().putString("scrollingmethodpref", "Paging").putString("cachingpref", "Off").commit();
		resume(StoryView.class).onBackPressed();
		// With caching off nothing is kept, so the lookup returns null.
		assertNull(StoryCache.getPages(1, false));

		_pref.edit().putString("cachingpref", "On").commit();
		StoryView reader = resume(StoryView.class);
		// With caching on, the first kept page equals the page on screen.
		assertEquals(text(reader), StoryCache.getPages(1, false).firstElement().toString());
	}

	@Test
	public void settingsTakeEffectInThePagedReader() throws Exception {
		storeCurrent("Tale");
		_pref.edit().putString("scrollingmethodpref", "Paging").putString("readingcolorpref", "Light")
				.putString("fontsizepref", "22").putString("orientationpref", "Portrait").commit();
		StoryView reader = resume(StoryView.class);
		assertEquals(Color.WHITE, ((ColorDrawable) reader.findViewById(R.id.main).getBackground()).getColor());
		// Size 22 and the Light scheme's text colour reach the page view itself, not only the
		// background.
		assertEquals(22f, page(reader).getTextSize(), 0.01);
		assertEquals(0xFF222222, page(reader).getCurrentTextColor());
		// "Portrait" in orientationpref locks the reader's requested orientation.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, reader.getRequestedOrientation());

		// Custom colours with none chosen yet: white text on black, both opaque.
		reader.onBackPressed();
		_pref.edit().putBoolean("usecustomcolors", true).commit();
		reader = resume(StoryView.class);
		assertEquals(Color.BLACK, ((ColorDrawable) reader.findViewById(R.id.main).getBackground()).getColor());
		assertEquals(Color.WHITE, page(reader).getCurrentTextColor());
	}

	@Test
	public void exitFinishesTheMainMenu() {
		// Position 11 is Exit.
		AppTestSupport.clickItem((ListView) _menu.findViewById(R.id.main_menu_list), 11);
		assertTrue(_menu.isFinishing());
	}

	/** Pages are consecutive slices of the text, and an offset inside a page finds that page. */
	@Test
	public void pageOffsetsMapBackToTheirPages() {
		Spanned text = Html.fromHtml(chapterHtml(1));
		Vector<Integer> offsets = new Vector<Integer>();
		// offsets is filled with each page's start position in the text; the MyInteger gets the
		// index of the page holding the offset passed before it, here 0.
		Vector<CharSequence> pages = HelperUtil.breakTextToPages(text, 15, 224, 230, 18, 0, new MyInteger(), offsets);
		assertTrue(pages.size() > 2);
		StringBuilder joined = new StringBuilder();
		for (int i = 0; i < pages.size(); i++) {
			// Each page starts at the total length of the pages before it, so no text is skipped
			// or repeated; the first offset is 0.
			assertEquals(joined.length(), (int) offsets.get(i));
			joined.append(pages.get(i));
			MyInteger found = new MyInteger();
			// joined.length()-1 is the last character of page i, so it must map to page i and not
			// to the next page; offsets may be null here.
			HelperUtil.breakTextToPages(text, 15, 224, 230, 18, joined.length() - 1, found, null);
			assertEquals(i, found.value);
		}
		// All pages joined together must give back the whole text.
		assertEquals(text.toString(), joined.toString());
	}

	/** A page shorter than a line, or one line of a word wider than the page, still advances. */
	@Test(timeout = 10000)
	public void tinyPagesStillHoldText() {
		// A 200-character word has no break point, so it cannot fit a 100-wide line and must be
		// cut inside itself.
		Spanned text = Html.fromHtml("<p>" + "x".repeat(200) + " end</p>");
		// The test timeout catches a split that never advances at either height.
		for (int height : new int[] { 10, 18 }) {
			StringBuilder joined = new StringBuilder();
			for (CharSequence page : HelperUtil.breakTextToPages(text, 15, 100, height, 18, 0, null, null)) {
				// An empty page means no progress, which is what would loop forever.
				assertTrue(page.length() > 0);
				joined.append(page);
			}
			assertEquals(text.toString(), joined.toString());
		}
	}
}
