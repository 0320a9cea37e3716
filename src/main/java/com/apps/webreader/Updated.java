/*
 * Shows a list of story summaries fetched on a worker thread when the activity starts, and lets
 * the user preview a story or add it to the library from a dialog opened by tapping a row. Preview
 * stores the summary flagged as a preview plus its first chapter. Adding stores it unflagged plus
 * each chapter in order, stopping at the first one that fails to fetch. Each of the three
 * background jobs shows a progress dialog and locks the screen orientation until it ends. The jobs
 * share _story and _progressDialog, which each new job replaces.
 */
package com.apps.webreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TextView;

import com.apps.webreader.datastore.StoryCache;
import com.apps.webreader.datastructs.Chapter;
import com.apps.webreader.datastructs.Story;
import com.apps.webreader.datastructs.StorySummary;
import com.apps.webreader.fanfictionnet.FanfictionNetSearch;
import com.apps.webreader.fanfictionnet.FanfictionNetStoryFetch;
import com.apps.webreader.util.DBHelper;

import java.util.Hashtable;
import java.util.Vector;

public class Updated extends Activity {

	private SearchResultsAdapter _adapter = new SearchResultsAdapter();
	private String _query;
	private ListView _listview;
	private FanfictionNetSearch _search;
	/**
	 * Written by the search thread and read by the UI-thread runnable it posts; null means the
	 * search returned nothing and the list is emptied.
	 */
	protected Vector<StorySummary> _itemsSet;
	private ProgressDialog _progressDialog;
	private Story _story;
	private DBHelper _db;
	private Spinner _sectionsSpinner;
	private Spinner _genreSpinner;
	private Spinner _wordSpinner;
	private Spinner _statusSpinner;
	private Spinner _categorySpinner;
	private Spinner _languageSpinner;
	private Spinner _ratingSpinner;
	/**
	 * Summary of the row whose dialog is open, read by the dialog's click listener when an option
	 * is picked.
	 */
	private StorySummary _currentStory;
	/**
	 * Requested orientation saved by disableOrientationChange and restored by
	 * enableOrientationChange, so each lock must be followed by exactly one unlock.
	 */
	private int _prevOrientation;

	
	public static final int HANDLE_TRANSITION_TIME = 100;


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.story_search);
		_db = new DBHelper(this);
		_listview = (ListView) findViewById(R.id.search_results_list);

		SlidingDrawer drawer = (SlidingDrawer) findViewById(R.id.drawer); 
		drawer.setVisibility(View.GONE);

		ListView list = (ListView) findViewById(R.id.search_results_list);
		list.setAdapter(_adapter);


		// The search starts at once, so the list is empty only until the first result arrives.
		doSearch();
	}


	/**
	 * The search runs on a worker thread. The adapter update and the dialog dismissal are posted
	 * back with runOnUiThread, because views may only be touched on the UI thread. The orientation
	 * is locked until then, so a rotation cannot recreate the activity under the dialog.
	 */
	private void doSearch() {	
		_progressDialog = ProgressDialog.show(this, "",
				"Loading. Please wait...", true);
		disableOrientationChange();

		Runnable run = new Runnable() {

			@Override
			public void run() {
				// Created on the first search and reused by later ones.
				if (_search == null) {
					_search = new FanfictionNetSearch();
				}
				_itemsSet = _search.updated();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if (_itemsSet != null) {
							// The adapter takes the returned vector itself, so later changes to
							// _itemsSet show in the list.
							_adapter.items = _itemsSet;
						} else {
							_adapter.items.clear();
						}
						_adapter.notifyDataSetChanged();
						_progressDialog.dismiss();
						enableOrientationChange();

					}
				});
			}};


			Thread t = new Thread(run);
			t.start();

	}



	protected void launchDialog(StorySummary sum) {
		final CharSequence[] items = {"Preview" , "Add To Library"};
		_currentStory = sum;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Option indexes follow the items array: 0 previews, 1 adds to the library.
		builder.setTitle("Story "+sum.page_id);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {

				if (item == 0) {
					previewStory(_currentStory);
				} else if (item == 1) {
					addStoryToLibrary(_currentStory);
				}

			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Maps each row view to the summary it currently shows. Recycled rows overwrite their entry in
	 * getView, so a click resolves to the story now displayed rather than the one the view first
	 * held.
	 */
	class SearchResultsAdapter extends BaseAdapter {

		public Vector<StorySummary> items = new Vector<StorySummary>();
		private Hashtable<View,StorySummary> viewItemMap = new Hashtable<View,StorySummary>();
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.elementAt(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the position, so ids change when the item vector is replaced.
			return position;
		}



		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.item_story_search, null);
			}
			viewItemMap.put(v, items.elementAt(position));
			TextView tv = (TextView) v.findViewById(R.id.text);
			if (tv != null) {


				String text = items.elementAt(position).toString();
				// The summary's toString is treated as HTML markup.
				tv.setText(Html.fromHtml(text));
			}

			tv = (TextView) v.findViewById(R.id.desc);

			StorySummary sum = items.elementAt(position);
			if (tv != null && sum != null) {
				// The description view is only filled and made visible when the text is non-empty.
				// Otherwise it is emptied, as the row may show another story before.
				if (sum.description.length() > 0) {
					tv.setText(Html.fromHtml(sum.description));
					tv.setVisibility(View.VISIBLE);
				} else {
					tv.setText("");
				}
			}

			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					StorySummary sum = viewItemMap.get(v);
					if (sum!=null) {
						launchDialog(sum);
					}

				}
			});
			return v;
		} 
	}


	protected void addStoryToLibrary(StorySummary sum) {
		_story = new Story();

		// A summary previewed before is stored as a full story now.
		sum.ispreview = 0;
		_db.insertStory(sum);

		_story.summary=sum;
		_progressDialog = new ProgressDialog(this);
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		_progressDialog.setMessage("Loading...");
		_progressDialog.setCancelable(false);
		// Parses the chapter count from the summary's string; a non-numeric value throws
		// NumberFormatException here, before any dialog shows.
		int numChapters = Integer.parseInt(_story.summary.chapters);
		_progressDialog.setMax(numChapters);
		_progressDialog.show();

		Runnable run = new Runnable() {

			@Override
			public void run() {
				FanfictionNetStoryFetch fetch = new FanfictionNetStoryFetch();

				int numChapters = Integer.parseInt(_story.summary.chapters);
				// Chapters are fetched 1-based: with "3" chapters the loop asks for 1, 2 and 3,
				// setting progress to 0, 1 and 2 before each fetch.
				for (int i=0; i<numChapters; i++) {
					_progressDialog.setProgress(i);
					_story.summary.ispreview = 0;
					Chapter chap = fetch.fetchChapter(_story.summary, i+1);
					// A failed fetch ends the loop; chapters already fetched stay stored and the
					// story is cached with only those.
					if (chap == null) {
						break;
					}
					_db.insertChapter(chap);

					_story.chapters.add(chap);
				}
				StoryCache.insertStory(_story);

				_progressDialog.dismiss();

				enableOrientationChange();
			}};
			disableOrientationChange();
			Thread t = new Thread(run);
			t.start();	
	}


	/**
	 * Locks to the orientation now shown; when the configuration is neither landscape nor
	 * portrait, the sensor is ignored instead.
	 */
	private void disableOrientationChange() {
		_prevOrientation = getRequestedOrientation();
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			//Force landscape orientation//
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			//Force portrait orientation//
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}

	}


	private void enableOrientationChange() {
		setRequestedOrientation(_prevOrientation);

	}


	protected void previewStory(StorySummary sum) {
		_story = new Story();

		_story.summary=sum;
		// Flags the summary as a preview before it is stored, the reverse of addStoryToLibrary.
		_story.summary.ispreview = 1;
		_db.insertStory(sum);

		_progressDialog = ProgressDialog.show(this, "",
				"Loading. Please wait...", true);
		Runnable run = new Runnable() {

			@Override
			public void run() {
				FanfictionNetStoryFetch fetch = new FanfictionNetStoryFetch();

				Chapter chap = fetch.fetchChapter(_story.summary, 1);

				// Only chapter 1 is fetched; on failure the story is still cached, with no
				// chapters.
				if (chap != null) {
					_db.insertChapter(chap);

					_story.chapters.add(chap);
				}
				StoryCache.insertStory(_story);

				_progressDialog.dismiss();
				enableOrientationChange();
			}};
			disableOrientationChange();
			Thread t = new Thread(run);
			t.start();		
	}


}
