/*
 * Reads the story held by StoryCache one chapter at a time in a WebView, with colours, font size
 * and orientation taken from shared preferences. On start it loads or creates the story's bookmark
 * and opens the bookmarked chapter. setCurrentChapter loads content on a worker thread, refilling
 * released chapters from the database or from the SD card. It then renders on the UI thread, sets
 * _newChap so the picture listener restores the bookmark scroll once layout exists, and releases
 * chapters more than one away. The bookmark stores the scroll as a character offset in the chapter
 * text, saved on pause, stop and finish.
 */
package com.apps.webreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.apps.webreader.datastore.StoryCache;
import com.apps.webreader.datastructs.Bookmark;
import com.apps.webreader.datastructs.Chapter;
import com.apps.webreader.datastructs.Story;
import com.apps.webreader.util.DBHelper;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class WebStoryView extends Activity {

	private WebView _webview;

	private ProgressDialog _progressDialog;
	private Story _story;
	private boolean _darkbackground;
	private float _fontSize;
	private DBHelper _db;
	/**
	 * Index into _story.chapters, not the chapter number.
	 */
	private int _curChapterIndex;
	private Bookmark _bookmark;
	/**
	 * Set before each chapter load and cleared by the first new picture, so the bookmark scroll is
	 * applied once per load.
	 */
	private boolean _newChap;
	private String _fontcolor;
	private boolean _landscape;
	private int _width;
	private int _height;
	protected String _toastMsg;
	private SharedPreferences _pref;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			shiftUp();
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			shiftDown();
		} else {
			handled = super.onKeyDown(keyCode,event);
		}
		return handled;
	}

	private void shiftDown() {
		if (_webview!=null) {
			_webview.scrollBy(0, 100);
		}
	}

	private void shiftUp() {
		if (_webview!=null) {
			_webview.scrollBy(0, -100);
		}
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return super.onKeyMultiple(keyCode, repeatCount, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

		} else {
			handled = super.onKeyUp(keyCode,event);
		}
		return handled;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.web_story_view);

		_pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Any value other than "Light", including the default, gives the dark theme.
		if (_pref.getString("readingcolorpref", "Dark").equals("Light")) {
			_darkbackground = false;
		} else {
			_darkbackground = true;
		}

		if (!_darkbackground) {
			_fontcolor = "#000000";
		} else {
			_fontcolor = "#FFFFFF";
		}

		if (!_darkbackground) {
			View main = findViewById(R.id.main);
			main.setBackgroundColor(0xFFFFFFFF);
		}

		_webview = (WebView) findViewById(R.id.text_story);
		if (_darkbackground) {
			_webview.setBackgroundColor(0xFF000000);
		} else {
			_webview.setBackgroundColor(0xFFFFFFFF);
		}

		boolean usecustomcolors = _pref.getBoolean("usecustomcolors", false);
		if (usecustomcolors) {
			// The default 0xFFFFFF is white, matching the dark theme's default text colour.
			int fontcolor = _pref.getInt("fontcolor", 0xFFFFFF);
			int backgroundcolor = _pref.getInt("backgroundcolor", 0xFF000000);

			// Builds a six-digit CSS colour from the int, dropping alpha: 0xFF123456 gives
			// "ff123456" and then "#123456", while 0xFF is padded to "#0000ff".
			String color = Integer.toHexString(fontcolor);

			while (color.length()<6) {
				color = "0"+color;
			}

			color = color.substring(color.length()-6);
			_fontcolor = "#"+color;

			// The background int is used whole, alpha included.
			_webview.setBackgroundColor(backgroundcolor);
		}


		// The WebView has no content height until it draws, so the bookmark is restored only when
		// the first picture of a new chapter arrives.
		_webview.setPictureListener(new WebView.PictureListener() {
			@Override
			public void onNewPicture(WebView view, Picture picture) {
				if (_newChap) {
					loadBookmark();
					_newChap=false;
				}
			}
		});


		_webview.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				openOptionsMenu();
				return true;
			}
		});

		setScreenOrientation();

		// A non-numeric font size preference falls back to 15.
		_fontSize = 15;
		try {
			_fontSize = Float.parseFloat(_pref.getString("fontsizepref", "15"));
		} catch (NumberFormatException e) {
			_fontSize = 15;
		}

		Display display = getWindowManager().getDefaultDisplay();
		_width = display.getWidth()*7/10;
		_height = display.getHeight()-240;

		if (_width > _height) {
			_landscape = true;
		} else {
			_landscape = false;
		}

		_story = StoryCache.getCurrentStory();		

		// Later code reads the first chapter, so the activity closes when there is none; finish
		// then saves nothing, as _bookmark is still null.
		if (_story == null || _story.chapters == null || _story.chapters.size() == 0) {
			finish();
		} else {


			_db = new DBHelper(this);

			_bookmark = _db.getBookmarkForStory(_story.summary.id);

			// With no stored bookmark, a new one pointing at the first chapter at offset 0 is
			// inserted.
			if (_bookmark == null) {
				_bookmark = new Bookmark();
				_bookmark.name = new String(_story.summary.title)+" Bookmark";
				_bookmark.chapter_id = _story.chapters.firstElement().id;
				_bookmark.story_id = _story.summary.id;
				_bookmark.position=0;
				_db.insertBookmark(_bookmark);
			}

			_curChapterIndex = 0;
			// Opens the chapter whose id matches the bookmark, or the first chapter when none
			// matches.
			for (int i=0; i<_story.chapters.size(); i++) {
				if (_story.chapters.elementAt(i).id == _bookmark.chapter_id) {
					_curChapterIndex = i;
					break;
				}
			}

			setCurrentChapter(_curChapterIndex);

			// Create the adView
			AdView adView = new AdView(this, AdSize.BANNER, getString(R.string.admobid));

			// Look up the layout that holds the ad
			RelativeLayout layout = (RelativeLayout)findViewById(R.id.addview);

			// Add the adView to it
			layout.addView(adView);

			// Initiate a generic request to load it with an ad
			adView.loadAd(new AdRequest());

			_story.summary.isread = 1;
			_db.updateStory(_story);
		}
	}

	/**
	 * The only call passes _story, so both story arguments are the same. Negative results are
	 * reported by setCurrentChapter: -1 as not found, -2 as a load exception.
	 */
	protected int readFromSDCard(Chapter chapter, Story story) {		
		return Library.readFromSDCard(chapter,_story);	
	}


	protected void loadBookmark() {

		// Nothing happens before the content has a height, since the scroll is derived from it.
		if (_webview.getContentHeight()==0) {

		} else {
			boolean bookmarked_chapter = false;

			try {
				Chapter chapter = _story.chapters.elementAt(_curChapterIndex);
				if (chapter.id == _bookmark.chapter_id) {
					bookmarked_chapter = true;
				}

				if (bookmarked_chapter) {
					// Maps the character offset to pixels: offset 5000 in a 20000-character
					// chapter with content height 8000 scrolls to 2000.
					_webview.scrollTo(0, (int) (_bookmark.position*1.0*_webview.getContentHeight()/chapter.content.length()));
				} else {
					_webview.scrollTo(0, 0);
				}
			} catch (Exception e) {
			}
			// Saving straight after scrolling makes the bookmark point at the current chapter; a
			// non-bookmarked chapter is saved at offset 0.
			saveBookmark();
		}

	}

	private void setScreenOrientation() {
		// Any value other than "Portrait" or "Auto" locks landscape, which is also the default.
		String orientation = _pref.getString("orientationpref", "Landscape");

		if (orientation.equals("Portrait")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (orientation.equals("Auto")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.web_story_view_menu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean res = true;
		switch (item.getItemId()) {
		case R.id.prev:
			// Out-of-range indexes are rejected by setCurrentChapter, so prev on the first chapter
			// does nothing.
			setCurrentChapter(_curChapterIndex-1);
			break;
		case R.id.next:
			setCurrentChapter(_curChapterIndex+1);
			break;
		case R.id.gotochapter:
			launchChapterSelectDialog();
			break;
		case R.id.review:
			launchReviewPage();
			break;
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}

		return res;
	}

	private void launchReviewPage() {

		Chapter chapter = _story.chapters.elementAt(_curChapterIndex);
		if (chapter != null) {
			Intent myIntent = new Intent(Intent.ACTION_VIEW, 
					Uri.parse("https://m.fanfiction.net/m/review.php?storyid="+_story.summary.page_id+"&chapter="+chapter.number));
			startActivity(myIntent);
		}
	}

	private void launchChapterSelectDialog() {
		// Labels run from 1, and the clicked position is used directly as the chapter index.
		final CharSequence[] items = new CharSequence[_story.chapters.size()];
		for (int i=0 ;i<_story.chapters.size(); i++) {
			items[i] = (i+1)+"";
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

	protected void showToast() {
		// An empty message shows no dialog; unknown negative read codes set it empty.
		if (_toastMsg.length()>0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(_toastMsg)
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}


	/**
	 * Returns false and changes nothing for an out-of-range index. Otherwise it returns true at
	 * once while loading continues on a worker thread.
	 */
	private boolean setCurrentChapter(int i) {


		boolean res = true;

		if (i<0 || i>=_story.chapters.size()) {
			res = false;
		} else {

			_progressDialog = ProgressDialog.show(this, "",
					"Loading. Please wait...", true);
			// Set before the thread starts; the worker and the UI runnable read the field again
			// when they run.
			_curChapterIndex = i;



			Runnable run = new Runnable() {

				@Override
				public void run() {
					Chapter chapter;

					chapter = _story.chapters.elementAt(_curChapterIndex);

					// state 1: content was released and must be reloaded from the database
					if (chapter._state == 1) {
						final Chapter dbchapter = _db.getChapter(chapter.number, _story.summary.id);
						// If the database no longer holds the released chapter, the activity
						// closes. finish saves the bookmark from the WebView, so it runs on the UI
						// thread.
						if (dbchapter == null) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									_progressDialog.dismiss();
									finish();
								}
							});
							return;
						} else {
							// Refills the cached chapter object from the database copy, so other
							// holders of it see the content.
							chapter.copy(dbchapter);
						}
					}


					// The SD card is read only when there is no content but a path exists;
					// rendering goes ahead even after a failed read.
					if (chapter.content.length()==0 && chapter.path != null && chapter.path.length()>0) {
						Log.w("Webstoryview", "Chapter "+chapter.number+" is being read from SDCard");
						int res = readFromSDCard(chapter,_story);



						if (res<0) {
							if (res == -1) {
								_toastMsg = _story.summary.title+":Chapter "+chapter.number+" not found";
							} else if (res == -2) {
								_toastMsg = _story.summary.title+":Chapter "+chapter.number+" load exception";
							} else {
								_toastMsg = "";
							}

							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									showToast();
								}
							});

						}
					} else if (chapter.content.length()>0) {
						Log.w("Webstoryview", "Not Read Chapter "+chapter.number+" |"+chapter.content+"|");
					} else if (chapter.path != null) {
						Log.w("Webstoryview", "Not Read Chapter "+chapter.number+" path null");
					} else if (chapter.content.length()>0) {
						Log.w("Webstoryview", "Not Read Chapter "+chapter.number+" path |"+chapter.path+"|");
					}

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							final Chapter chapter = _story.chapters.elementAt(_curChapterIndex);

							// Wraps the content in a styled div, for example "color: #FFFFFF;
							// font-size: 15.0px;" with the default dark theme and size.
							final String content = "<div style=\"color: "+_fontcolor+"; font-size: "+_fontSize+"px;\">"+chapter.content+"</div>";

							_newChap = true;
							_webview.loadDataWithBaseURL(null, content, "text/html", "utf-8", "about:blank");


							setTitle(_story.summary.title+"-Chapter " + chapter.number);
							// Runs after rendering, so the chapter just shown keeps its content.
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
		}
		return res;


	}

	private void clearChapters() {
		for (int i=0; i < _story.chapters.size(); i++) {
			// Keeps the current chapter and its two neighbours: at index 5 of 10, chapters 4, 5
			// and 6 stay and the rest are emptied and marked as released.
			if (i < _curChapterIndex -1 || i > _curChapterIndex +1) {
				Chapter chapter = _story.chapters.elementAt(i);
				chapter._state = 1;
				chapter.content = "";
				StoryCache.clearPages((int) chapter.number);
			}
		}
	}

	public void finish() {
		// Saves before closing, including when a released chapter cannot be reloaded from the
		// database.
		saveBookmark();
		super.finish();
	}

	private void saveBookmark() {
		saveBookmark(true)	;
	}

	private void saveBookmark(boolean saveposition) {
		// Skipped before layout, since the offset is derived from the content height.
		if (_bookmark == null || _webview.getContentHeight()==0) {
		} else {
			if (_curChapterIndex< _story.chapters.size() && _curChapterIndex>=0) {
				_bookmark.chapter_id =  _story.chapters.elementAt(_curChapterIndex).id;
				if (saveposition) {
					long pos = -1;
					try {
						// Inverse of loadBookmark: scrollY 2000 of height 8000 in a
						// 20000-character chapter stores offset 5000; a negative result keeps the
						// previous offset.
						pos = (long) (_story.chapters.elementAt(_curChapterIndex).content.length()*1.0*_webview.getScrollY()/_webview.getContentHeight());
						if (pos >= 0) {
							_bookmark.position = pos;
						}
					} catch (Exception e) {

					}
				}
				// The chapter id is updated even when saveposition is false, which leaves the
				// offset unchanged.
				_db.updateBookmark(_bookmark);
			}
		}
	}

	@Override
	protected void onPause() {
		saveBookmark();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Restores the scroll only when content is already laid out; otherwise the picture
		// listener does it.
		loadBookmark();
		super.onResume();
	}

	@Override
	protected void onStop() {
		saveBookmark();
		super.onStop();
	}



	public boolean onPrepareOptionsMenu (Menu menu) {

		MenuItem next = menu.findItem(R.id.next);
		MenuItem prev = menu.findItem(R.id.prev);
		MenuItem gt = menu.findItem(R.id.gotochapter);

		gt.setEnabled(true);
		// With a single chapter both prev and next are disabled. Otherwise prev is off on the
		// first chapter and next is off on the last.
		if (_curChapterIndex == 0 && _story.chapters.size()>1) {				
			prev.setEnabled(false);
			next.setEnabled(true);
		} else if (_curChapterIndex == 0 && _story.chapters.size()==1) {				
			prev.setEnabled(false);
			next.setEnabled(false);
		} else if (_curChapterIndex == _story.chapters.size()-1) {
			prev.setEnabled(true);
			next.setEnabled(false);
		} else {
			prev.setEnabled(true);
			next.setEnabled(true);
		}

		return super.onPrepareOptionsMenu(menu);
	}
}
