/*
 * Shows one chapter of the current story as fixed-size text pages in a TextSwitcher. Volume keys,
 * horizontal swipes and a page-seek dialog move between pages; the menu, or paging past either end
 * of a chapter, moves between chapters. onCreate reads preferences, sizes the page area, finds or
 * creates the story's bookmark, then opens the bookmarked chapter. setCurrentChapter loads and
 * paginates on a background thread, reusing cached pages when caching is on, then hands the result
 * to the UI thread, which shows the page, saves the bookmark and empties chapters that are not
 * next to the current one.
 */
package com.apps.webreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.apps.webreader.datastore.StoryCache;
import com.apps.webreader.datastructs.Bookmark;
import com.apps.webreader.datastructs.Chapter;
import com.apps.webreader.datastructs.MyInteger;
import com.apps.webreader.datastructs.Story;
import com.apps.webreader.dialogs.PageSeekDialog;
import com.apps.webreader.util.DBHelper;
import com.apps.webreader.util.HelperUtil;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.Vector;

public class StoryView extends Activity implements PageSeekDialog.OnPageChangedListener {

	private Story _story;
	protected float _textSize;
	private DBHelper _db;
	private int _curChapterIndex;
	/**
	 * Index into _pages of the page on screen; _pageOffsets is aligned with _pages by index and
	 * holds the character offset where each page starts in the chapter text.
	 */
	private int _pageIndex;
	private Vector<CharSequence> _pages;
	private Vector<Integer> _pageOffsets = new Vector<Integer>();
	private TextSwitcher _textSwitcher;
	private Animation _inleft, _outright, _inright, _outleft;
	private int _height;
	private int _width;
	private Bookmark _bookmark;
	/**
	 * Filled by the cache lookup or by pagination with the page that holds the bookmark offset,
	 * and read only when the loaded chapter is the bookmarked one.
	 */
	private MyInteger _setPage = new MyInteger();
	/**
	 * Set when paging back past page 0, so the next chapter load opens on its last page; every
	 * load clears it.
	 */
	private boolean _setLastPage;
	protected CharSequence _toastMsg;
	private boolean _caching;
	private ProgressDialog _progressDialog;
	private SharedPreferences _pref;
	/**
	 * Written by the view factory when the TextSwitcher inflates its views, and read by pagination
	 * so page breaks match what the view draws.
	 */
	private int _lineHeight;
	private boolean _darkbackground;
	private boolean _usecustomcolors;
	private int _fontcolor;
	private int _backgroundcolor;

	/**
	 * Volume up goes forward and volume down goes back; both are consumed so the volume does not
	 * change, and other keys get default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;

		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			setPage(_pageIndex + 1);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			setPage(_pageIndex - 1);
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return super.onKeyMultiple(keyCode, repeatCount, event);
	}

	/**
	 * Consuming the matching key-up events keeps the system from acting on the volume keys.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
			return true;
		return super.onKeyUp(keyCode, event);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.story_view);

		_pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Any value other than "Off", including the default "On", turns page caching on.
		String cachestr = _pref.getString("cachingpref", "On");

		if (cachestr.equals("Off")) {
			_caching = false;
		} else {
			_caching = true;
		}

		// Any theme other than "Light" gives the dark background.
		String theme = _pref.getString("readingcolorpref", "Dark");
		if (theme.equals("Light")) {
			_darkbackground = false;
		} else {
			_darkbackground = true;
		}

		this.setScreenOrientation();

		_inleft = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
		_outright = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
		_inright = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
		_outleft = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);

		Display display = getWindowManager().getDefaultDisplay();
		// The page area is 70% of the screen width and the height minus 240 pixels; on a 1280x800
		// screen that is 896x560, wider than tall, so it counts as landscape.
		_width = display.getWidth() * 7 / 10; // deprecated
		_height = display.getHeight() - 240;

		// _landscape picks which cached page set is used, because the same chapter breaks into
		// different pages in each orientation.
		if (_width > _height) {
			_landscape = true;
		} else {
			_landscape = false;
		}

		_usecustomcolors = _pref.getBoolean("usecustomcolors", false);
		// These white-on-black defaults apply only when custom colours are turned on.
		_fontcolor = _pref.getInt("fontcolor", 0xFFFFFFFF);
		_backgroundcolor = _pref.getInt("backgroundcolor", 0xFF000000);

		if (_usecustomcolors) {
			findViewById(R.id.main).setBackgroundColor(_backgroundcolor);
		} else if (_darkbackground == false) {
			findViewById(R.id.main).setBackgroundColor(Color.WHITE);
		}

		_textSwitcher = (TextSwitcher) findViewById(R.id.text_switch);
		// The switcher calls this factory for each child view it needs, so every page view gets
		// the same size and colours.
		_textSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
			public View makeView() {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				TextView view = (TextView) inflater.inflate(R.layout.item_story_view, null);

				String s = _pref.getString("fontsizepref", "15");
				float size = 15;
				try {
					// A font size preference that is not a number leaves the size at 15.
					size = Float.parseFloat(s);
				} catch (NumberFormatException e) {

				}

				// The dark theme uses light grey 0xDD; the light theme inverts it to 0x22 on
				// white. The min and max bounds do not change either value.
				int col = 0xDD;
				if (_darkbackground == false) {
					view.setBackgroundColor(Color.WHITE);
					col = 0xFF - col;
					col = Math.min(0xE1, col);
				} else {
					col = Math.max(0x1E, col);
				}
				view.setTextSize(size);
				view.setTextColor(Color.argb(0xFF, col, col, col));
				
				// Custom colours are applied last, so they override both themes.
				if(_usecustomcolors){
					view.setBackgroundColor(_backgroundcolor);
					view.setTextColor(_fontcolor);
				}
				
				// Read after setTextSize so they hold the pixel values the view will draw with.
				_textSize = view.getTextSize();
				_lineHeight = view.getLineHeight();
				return view;
			}
		});
		
		if(_usecustomcolors){
			_textSwitcher.setBackgroundColor(_backgroundcolor);
		}else if (_darkbackground == false) {
			_textSwitcher.setBackgroundColor(Color.WHITE);
		}

		// The starting animation is the forward one, sliding in from the right.
		setAnim(false);

		_story = StoryCache.getCurrentStory();

		// With no chapters there is nothing to show; finish runs saveBookmark, which does nothing
		// here because no bookmark is loaded yet.
		if (_story == null || _story.chapters == null || _story.chapters.size() == 0) {
			finish();
			return;
		}

		_db = new DBHelper(this);
		_bookmark = _db.getBookmarkForStory(_story.summary.id);

		// A story without a saved bookmark gets a new one at offset 0 of its first chapter,
		// inserted at once.
		if (_bookmark == null) {
			_bookmark = new Bookmark();
			_bookmark.name = new String(_story.summary.title) + " Bookmark";
			_bookmark.chapter_id = _story.chapters.firstElement().id;
			_bookmark.story_id = _story.summary.id;
			_bookmark.position = 0;
			_db.insertBookmark(_bookmark);
		}

		// If no chapter id matches the bookmark, reading starts at the first chapter.
		_curChapterIndex = 0;
		for (int i = 0; i < _story.chapters.size(); ++i) {
			if (_story.chapters.elementAt(i).id == _bookmark.chapter_id) {
				_curChapterIndex = i;
				break;
			}
		}

		setCurrentChapter(_curChapterIndex);

		AdView adView = new AdView(this, AdSize.BANNER, getString(R.string.admobid));
		RelativeLayout relLayout = (RelativeLayout) findViewById(R.id.addview);
		relLayout.addView(adView);
		AdRequest adRequest = new AdRequest();
		adView.loadAd(adRequest);

		_story.summary.isread = 1;
		_db.updateStory(_story);
	}

	private void setScreenOrientation() {
		// Any value other than "Portrait" or "Auto", including the default, locks the screen to
		// landscape.
		String orientation = _pref.getString("orientationpref", "Landscape");

		if (orientation.equals("Portrait"))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if (orientation.equals("Auto"))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

	}

	@Override
	public void finish() {
		saveBookmark();
		super.finish();
	}

	/**
	 * The offset is written only when _pageIndex is inside _pageOffsets; otherwise the chapter id
	 * is updated and the earlier position is kept.
	 */
	private void saveBookmark() {
		if (_bookmark != null) {
			_bookmark.chapter_id = _story.chapters.elementAt(_curChapterIndex).id;

			if (_pageOffsets != null && _pageIndex >= 0 && _pageIndex < _pageOffsets.size()) {
				_bookmark.position = _pageOffsets.elementAt(_pageIndex);
			}

			_db.updateBookmark(_bookmark);
		}
	}

	protected void onPause() {
		saveBookmark();
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
	}

	protected void onStop() {
		saveBookmark();
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.story_view_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		// Next and previous pass neighbouring indices to setCurrentChapter, which ignores indices
		// outside the chapter list.
		switch (item.getItemId()) {
		case R.id.next:
			setCurrentChapter(_curChapterIndex + 1);
			break;

		case R.id.prev:
			setCurrentChapter(_curChapterIndex - 1);
			break;

		case R.id.gotochapter:
			launchChapterSelectDialog();
			break;

		case R.id.gotopage:
			launchPageSelectDialog();
			break;

		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	private void launchPageSelectDialog() {
		PageSeekDialog pd = new PageSeekDialog(this, this, _pageIndex, _pages.size());
		pd.show();
	}

	private void launchChapterSelectDialog() {
		CharSequence[] items = new CharSequence[_story.chapters.size()];

		// The labels are 1-based positions, while the clicked item's index is used directly as the
		// chapter index.
		for (int i = 0; i < _story.chapters.size(); ++i) {
			items[i] = "" + (i + 1);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Go To Chapter");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				setCurrentChapter(item);
				try {
					dialog.dismiss();
				} catch (Exception e) {
				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Returns false and changes nothing when the index is out of range. Otherwise it returns true
	 * at once while a new thread loads the chapter, and the progress dialog stays up until the UI
	 * step dismisses it.
	 */
	private boolean setCurrentChapter(final int chapterIndex) {
		boolean ret = true;

		if (chapterIndex < 0 || chapterIndex >= _story.chapters.size()) {
			return false;
		}

		_progressDialog = ProgressDialog.show(this, "", "Loading. Please wait...", true);

		// Worked out before _curChapterIndex is overwritten, so moving to an earlier chapter
		// slides the page in from the left.
		final boolean goLeft = (chapterIndex < _curChapterIndex);

		_curChapterIndex = chapterIndex;

		Runnable run = new Runnable() {

			public void run() {
				final Chapter chapter = _story.chapters.elementAt(_curChapterIndex);

				// State 1 marks a chapter whose content clearChapters dropped, so it is read again
				// from the database. If the database no longer holds it, the activity closes.
				if (chapter._state == 1) {
					Chapter dbchapter = _db.getChapter(chapter.number, _story.summary.id);
					if (dbchapter == null) {
						runOnUiThread(new Runnable() {
							public void run() {
								_progressDialog.dismiss();
								finish();
							}
						});
						return;
					}
					chapter.copy(dbchapter);
				}

				// Empty content with a stored path is read from storage. A result of -1 reports
				// not found, -2 a load exception, and any other negative result sets an empty
				// message, which showToast skips.
				if (chapter.content.length() == 0 && chapter.path != null && chapter.path.length() > 0) {
					int res = readFromSDCard(chapter, _story);
					if (res < 0) {
						if (res == -1) {
							_toastMsg = _story.summary.title + ":Chapter " + chapter.number + " not found";
						} else if (res == -2) {
							_toastMsg = _story.summary.title + ":Chapter " + chapter.number + " load exception";
						} else {
							_toastMsg = "";
						}

						runOnUiThread(new Runnable() {
							public void run() {
								showToast();
							}
						});
					}
				}

				// Only the bookmarked chapter opens at its saved offset; any other chapter
				// paginates with offset 0 and opens on page 0.
				boolean bookmarked_chapter = false;
				long bookmarkIndex = 0;
				if (chapter.id == _bookmark.chapter_id) {
					bookmarked_chapter = true;
					bookmarkIndex = _bookmark.position;
				}

				if (_caching) {
					_pages = StoryCache.getPages((int) chapter.number, _landscape);
				} else {
					_pages = null;
				}

				// Cached page i covers offsets from its own start up to the next page's start, and
				// the last page takes any offset at or past its start. With offsets 0, 1200 and
				// 2400, a bookmark at 1500 gives page 1 and one at 5000 gives page 2.
				if (_pages != null) {
					_pageOffsets = StoryCache.getPageOffsets((int) chapter.number, _landscape);
					if (_pageOffsets != null) {
						int size = _pageOffsets.size();
						for (int i = 0; i < size; ++i) {
							Integer offset = _pageOffsets.elementAt(i);
							if (i == size - 1) {
								_setPage.value = i;
								break;
							} else if (bookmarkIndex >= offset
									&& bookmarkIndex < _pageOffsets.elementAt(i + 1)) {
								_setPage.value = i;
								break;
							}

						}
					} else {
						// Cached pages without offsets are dropped and rebuilt, so the two vectors
						// stay aligned by index.
						_pages = null;
					}
				}

				if (_pages == null) {
					android.text.Spanned text = Html.fromHtml(chapter.content);
					// Pagination receives a fresh _pageOffsets and _setPage, which the following
					// steps read as the page start offsets and the bookmarked page.
					_pageOffsets = new Vector<Integer>();
					_pages = HelperUtil.breakTextToPages(text, _textSize, _width, _height, _lineHeight, bookmarkIndex,
							_setPage, _pageOffsets);
					if (_caching) {
						StoryCache.savePages((int) chapter.number, _pages, _pageOffsets, _landscape);
					}
				}

				if (bookmarked_chapter) {
					_pageIndex = _setPage.value;
				} else {
					_pageIndex = 0;
				}

				// Paging back from the next chapter overrides the bookmark page and opens on the
				// last page.
				if (_setLastPage) {
					_pageIndex = _pages.size() - 1;
				}

				_setLastPage = false;

				if (_pages == null || _textSwitcher == null) {
					finish();
				}

				// Views may be touched only on the UI thread. The clamp keeps the index valid when
				// the chosen page is past the end or negative.
				runOnUiThread(new Runnable() {
					public void run() {

						setAnim(goLeft);

						_pageIndex = Math.max(0, _pageIndex);
						_pageIndex = Math.min(_pages.size() - 1, _pageIndex);
						_textSwitcher.setText(_pages.elementAt(_pageIndex));
						saveBookmark();
						// Runs after saveBookmark, so the bookmark is stored before neighbouring
						// chapters are emptied.
						clearChapters();

						try {
							_progressDialog.dismiss();
						} catch (Exception e) {
						}
					}
				});

			}

		};

		Thread t = new Thread(run);
		t.start();

		return ret;
	}

	protected void showToast() {
		if (_toastMsg.length() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(_toastMsg).setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}

	}

	protected int readFromSDCard(Chapter chapter, Story story) {
		return Library.readFromSDCard(chapter, _story);
	}

	private boolean _landscape;

	/**
	 * Keeps content only for the current chapter and the one on each side; with current index 5,
	 * chapters 4, 5 and 6 stay. Other chapters are emptied, marked state 1 so the next visit
	 * reloads them from the database, and their cached pages are cleared.
	 */
	private void clearChapters() {
		for (int i = 0; i < _story.chapters.size(); ++i) {

			if (i < _curChapterIndex - 1 || i > _curChapterIndex + 1) {
				Chapter chapter = _story.chapters.elementAt(i);
				chapter._state = 1;
				chapter.content = "";
				StoryCache.clearPages((int) chapter.number);
			}
		}
	}

	/**
	 * A page before the first opens the previous chapter on its last page, and a page past the end
	 * opens the next chapter. When there is no such chapter, the last-page flag is cleared so a
	 * later load does not open on the wrong page.
	 */
	private void setPage(int page) {

		boolean left = page < _pageIndex;

		if (page < 0) {
			_setLastPage = true;
			if (setCurrentChapter(_curChapterIndex - 1) == false) {
				_setLastPage = false;
			}
		} else if (page >= _pages.size()) {
			if (setCurrentChapter(_curChapterIndex + 1) == false) {
				_setLastPage = false;
			}
		} else {
			_pageIndex = page;
			setAnim(left);
			saveBookmark();
			_textSwitcher.setText(_pages.elementAt(_pageIndex));
		}
	}

	/**
	 * Backward moves slide in from the left and out to the right; forward moves do the reverse.
	 */
	private void setAnim(boolean left) {
		if (left) {
			_textSwitcher.setInAnimation(_inleft);
			_textSwitcher.setOutAnimation(_outright);
		} else {
			_textSwitcher.setInAnimation(_inright);
			_textSwitcher.setOutAnimation(_outleft);
		}
	}

	private boolean _move;
	private float _initialX;
	private float _initialY;

	/**
	 * A swipe counts only if the pointer moved and the touch started more than 50 dp from the left
	 * edge. Ending to the right of the start goes back a page; anything else goes forward.
	 */
	public boolean onTouchEvent(MotionEvent event) {

		// Pixels per dp, so the 50 dp and 20 dp thresholds cover the same physical distance on
		// every screen density.
		float scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			_move = false;
			_initialX = event.getX();
			_initialY = event.getY();
			break;

		case MotionEvent.ACTION_UP:
			if (_move) {
				float curX = event.getX();

				if (_initialX > (50 * scale)) {
					if (_initialX < curX) { // previous page
						setPage(_pageIndex - 1);
					} else { // next page
						setPage(_pageIndex + 1);
					}
				}
			}

			_move = false;
			break;

		case MotionEvent.ACTION_MOVE:
			_move = true;
			float y = event.getY();

			if (_initialX < (50 * scale)) {
				if (Math.abs(y - _initialY) > 20 * scale) {
					float diffy = (y - _initialY) / scale * 2.0f;

					int col = 0xDD;
					col = (int) (col - diffy);
					col = Math.max(0x00, col);
					col = Math.min(0xFF, col);

					_initialY = y;
				}
			}
			break;

		}
		return super.onTouchEvent(event);
	}

	/**
	 * Previous is enabled only when the current chapter is not the first, and next only when it is
	 * not the last; a single-chapter story disables both.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem next = menu.findItem(R.id.next);
		MenuItem prev = menu.findItem(R.id.prev);
		MenuItem gotoChapter = menu.findItem(R.id.gotochapter);
		
		gotoChapter.setEnabled(true);

		if (_curChapterIndex == 0 && _story.chapters.size() > 1) { // first
			prev.setEnabled(false);
			next.setEnabled(true);
		} else if (_curChapterIndex == 0 && _story.chapters.size() == 1) { // single
																			// chapter
			prev.setEnabled(false);
			next.setEnabled(false);
		} else if (_curChapterIndex == _story.chapters.size() - 1) { // last
			// chapter
			prev.setEnabled(true);
			next.setEnabled(false);
		} else {
			prev.setEnabled(true);
			next.setEnabled(true);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Callback from the seek dialog. Pages outside the chapter are ignored, so picking a page
	 * never changes the chapter.
	 */
	public void pageChanged(int page) {
		if (page >= 0 && page < _pages.size()) {
			setPage(page);
		}

	}
}
