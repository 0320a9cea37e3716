/*
 * Browses story listings one screen at a time: each screen fetches links or story summaries for
 * the path and query in its launching intent, and tapping a link opens a new instance of this
 * activity for that link. With no path in the intent it shows a fixed list of top-level categories
 * instead. Network work runs on plain threads that leave their result in _itemsSet and then post
 * to the UI thread, which fills the list adapter and lets updateSettings refill the filter
 * spinners from _search. Spinner choices are turned back into a query by getSearchParams when the
 * drawer's search button is pressed. Story rows open a dialog to preview the first chapter or
 * download every chapter, with results stored through DBHelper and StoryCache.
 */
package com.apps.webreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.SlidingDrawer.OnDrawerCloseListener;
import android.widget.SlidingDrawer.OnDrawerOpenListener;
import android.widget.Spinner;
import android.widget.TextView;

import com.apps.webreader.datastore.StoryCache;
import com.apps.webreader.datastructs.Chapter;
import com.apps.webreader.datastructs.FanfictionLink;
import com.apps.webreader.datastructs.Searchmark;
import com.apps.webreader.datastructs.Story;
import com.apps.webreader.datastructs.StorySummary;
import com.apps.webreader.fanfictionnet.FanfictionNetSearch;
import com.apps.webreader.fanfictionnet.FanfictionNetStoryFetch;
import com.apps.webreader.interfaces.SearchInterface;
import com.apps.webreader.util.DBHelper;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

public class FanfictionBrowse extends Activity {

	/**
	 * Length in milliseconds of the drawer handle's cross-fade when the drawer opens or closes.
	 */
	public static final int HANDLE_TRANSITION_TIME = 100;
	/**
	 * Created with the activity so onCreate can fill or clear it before the ListView is given it.
	 */
	private SearchResultsAdapter _adapter = new SearchResultsAdapter();
	
	private ListView _listview;
	private Spinner _sortSpinner;
	private Spinner _char1Spinner;
	private Spinner _genreSpinner;
	private Spinner _languageSpinner;
	private Spinner _char2Spinner;
	private Spinner _ratingSpinner;
	private Spinner _lengthSpinner;
	private Spinner _statusSpinner;
	private Spinner _verseSpinner;
	private Spinner _listselect;
	/**
	 * Set by updateSettings just before it refills _listselect, so that listSelectLink swallows
	 * the selection event caused by the refill instead of navigating.
	 */
	private boolean _lselectjustupdated;
	private ProgressDialog _progressDialog;
	/**
	 * Path, query and title of the listing this screen shows, read from the intent extras "path",
	 * "query" and "title"; all three become empty when title or path is missing.
	 */
	private String _linkPath;
	private String _linkQuery;
	private String _linkName;
	/**
	 * Reused across calls of getSearchParams, so values put by one call stay until overwritten;
	 * resetSearch drops it.
	 */
	private Hashtable<String, String> _searchDic;
	private TextView _titleView;
	/**
	 * Created lazily by the first background fetch; besides fetching, it supplies each spinner's
	 * option list and maps spinner positions back to query values.
	 */
	private FanfictionNetSearch _search;
	private SlidingDrawer _slider;
	private Story _story;
	private StorySummary _currentStory;
	private DBHelper _db; 
	private View _footer;
	/**
	 * Orientation request saved by disableOrientationChange and restored by
	 * enableOrientationChange.
	 */
	private int _prevOrientation;
	private Button _bookmark;
	/**
	 * The same list StoryCache holds; read from the database only when the cache holds none.
	 */
	private Vector<Searchmark> _searchmarks;
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fanfiction_browse);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The footer reuses the search-row layout; its text is restyled below to act as a "Load
		// More" button.
		_footer = inflater.inflate(R.layout.item_story_search, null);

		clearAdapter();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			_linkName = extras.getString("title");
			_linkPath = extras.getString("path");
			_linkQuery = extras.getString("query");
		}
		// Without both title and path this is the root screen: the fixed category links are shown
		// and nothing is fetched, because doPath only runs for a non-empty path.
		if (_linkName == null || _linkPath == null) {
			initLinks();
			_linkName = "";
			_linkPath = "";
			_linkQuery = "";
		}
		
		_titleView = (TextView) findViewById(R.id.search_title);
		if (_linkName.length() > 0) {
			_titleView.setText(_linkName);
		}

		// The query joins the title only when it is 1 to 19 characters long, e.g. name "Anime"
		// with query "l=5" shows "Anime?l=5"; longer queries leave the plain name.
		if (_linkQuery.length() > 0 && _linkQuery.length() < 20) {
			_titleView.setText(_linkName + "?" + _linkQuery);
		}
		
		_db = new DBHelper(this);
		_listselect = (Spinner) findViewById(R.id.list_select_spinner);
		// Stays hidden until updateSettings gets a non-empty option list for it.
		_listselect.setVisibility(View.GONE);
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, new Vector<CharSequence>());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_listselect.setAdapter(adapter);
		_listselect.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				listSelectLink(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		_bookmark = (Button) findViewById(R.id.bookmark_page);
		_bookmark.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				bookmarkPage();
			}
			
		});
		
		_listview = (ListView) findViewById(R.id.search_results_list);
		initSlider();
		initOptionsList();
		initSearchMarks();
		
		ListView list = (ListView) findViewById(R.id.search_results_list);

		// load more footer
		TextView internalTextView = (TextView) _footer.findViewById(R.id.text);
		// Enlarges the footer text by 10 percent, e.g. 20 px becomes 22 px.
		internalTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, internalTextView.getTextSize() * 1.10f);
		internalTextView.setTextColor(0xffffff66);
		internalTextView.setText("Load More");
		_footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadOneMorePage();
			}
			
		});
		// Hidden until doPath's result arrives, so the root screen never offers it.
		_footer.setVisibility(View.GONE);
		
		// The footer is added before setAdapter, which older platform versions require.
		list.addFooterView(_footer);
		list.setAdapter(_adapter);

		// Only non-root screens fetch; the root list was already filled by initLinks.
		if (_linkPath != null && _linkPath.length() > 0) {
			doPath();
		}
	}

	/**
	 * Takes the shared list from StoryCache and falls back to the database, caching what it read,
	 * so the database is queried only while the cache is empty.
	 */
	private void initSearchMarks() {
		_searchmarks = StoryCache.getSearchMarks();
		if (_searchmarks == null) {
			_searchmarks = _db.selectAllSearchmarks();
			StoryCache.setSearchMarks(_searchmarks);
		}
	}

	/**
	 * Asks for a name in a dialog; Ok hands the typed text to saveBookmark, which pairs it with
	 * this screen's path and query, while Cancel only closes the dialog.
	 */
	protected void bookmarkPage() {
		final EditText input = new EditText(this); 
		input.setInputType(InputType.TYPE_CLASS_TEXT);

		new AlertDialog.Builder(this)
		.setTitle("Save Bookmark")
		.setMessage("Enter Bookmark Name:")
		.setView(input)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Editable value = input.getText(); 
				saveBookmark(value.toString());
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				 // Canceled.
				try {
					dialog.dismiss();
				} catch (Exception ignored) {}
			}
		}).show();
	}

	protected void saveBookmark(String name) {
		Searchmark searchmark = new Searchmark();
		searchmark.name = name;
		searchmark.query = _linkQuery;
		searchmark.path = _linkPath;
		
		_db.insertSearchmark(searchmark);
		// Emptying the cache makes initSearchMarks re-read every row from the database, so
		// _searchmarks includes the one just inserted.
		StoryCache.setSearchMarks(null);
		
		initSearchMarks();
	}
	
	/**
	 * Pages loaded so far; starts at 1 because doPath fetches the first page without a page
	 * parameter.
	 */
	private int _numPages = 1;
	/**
	 * Fetches the next page on a background thread and appends its results to the list rather than
	 * replacing them.
	 */
	protected void loadOneMorePage() {
		_numPages++;

		_progressDialog = ProgressDialog.show(this, "", "Loading. Please wait...", true);

		Runnable run = new Runnable() {
			@Override
			public void run() {
				if (_search == null)
					_search = new FanfictionNetSearch();
				
				String query = _linkQuery;
				// The page number is appended to any existing query, e.g. on the first call an
				// empty query becomes "p=2" and "l=5" becomes "l=5&p=2".
				if (query.length() == 0) {
					query = "p=" + _numPages;
				} else {
					query = query + "&p=" + _numPages;
				}
				
				// _itemsSet is the handoff between this thread and the posted UI runnable, and
				// doPath uses the same field.
				_itemsSet = _search.gotolink(_linkPath, query);
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A null result leaves the list unchanged, but the adapter is still
						// notified and the dialog dismissed.
						if (_itemsSet != null) {
							_adapter.items.addAll(_itemsSet);
						}

						_adapter.notifyDataSetChanged();
						try {
							_progressDialog.dismiss();
						} catch (Exception ignored) {}
					}
				});
			}
		};

		Thread t = new Thread(run);
		t.start();
	}

	/**
	 * Root categories; each link carries a display name, an empty second value and the site path
	 * that moveToLink passes on to the next screen.
	 */
	private void initLinks() {
		_adapter.items.add(new FanfictionLink("Anime", "", "/anime/"));
		_adapter.items.add(new FanfictionLink("Books", "", "/book/"));
		_adapter.items.add(new FanfictionLink("Cartoons", "", "/cartoon/"));
		_adapter.items.add(new FanfictionLink("Comics", "", "/comic/"));
		_adapter.items.add(new FanfictionLink("Game", "", "/game/"));
		_adapter.items.add(new FanfictionLink("Misc", "", "/misc/"));
		_adapter.items.add(new FanfictionLink("Movies", "", "/movie/"));
		_adapter.items.add(new FanfictionLink("Plays", "", "/play/"));
		_adapter.items.add(new FanfictionLink("TV", "", "/tv/"));
		_adapter.items.add(new FanfictionLink("Anime Crossovers", "", "/crossovers/anime/"));
		_adapter.items.add(new FanfictionLink("Book Crossovers", "", "/crossovers/book/"));
		_adapter.items.add(new FanfictionLink("Cartoon Crossovers", "", "/crossovers/cartoon/"));
		_adapter.items.add(new FanfictionLink("Comic Crossovers", "", "/crossovers/comic/"));
		_adapter.items.add(new FanfictionLink("Game Crossovers", "", "/crossovers/game/"));
		_adapter.items.add(new FanfictionLink("Misc Crossovers", "", "/crossovers/misc/"));
		_adapter.items.add(new FanfictionLink("Movie Crossovers", "", "/crossovers/movie/"));
		_adapter.items.add(new FanfictionLink("Play Crossovers", "", "/crossovers/play/"));
		_adapter.items.add(new FanfictionLink("TV Crossovers", "", "/crossovers/tv/"));
	}

	private void initSlider() {
		// The drawer holds the filter spinners and stays hidden until updateSettings finds at
		// least one filter with options.
		_slider = (SlidingDrawer) findViewById(R.id.drawer);
		_slider.setVisibility(View.GONE);
		_slider.setOnDrawerCloseListener(new OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				// On close the handle image fades back and the result list is shown again; on open
				// the list is hidden while the drawer covers it.
				ImageView iv = (ImageView) findViewById(R.id.handle);
				TransitionDrawable td = (TransitionDrawable) iv.getDrawable();
				td.setCrossFadeEnabled(true);
				td.reverseTransition(HANDLE_TRANSITION_TIME);
				_listview.setVisibility(View.VISIBLE);
			}
		});

		_slider.setOnDrawerOpenListener(new OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				ImageView iv = (ImageView) findViewById(R.id.handle);
				TransitionDrawable td = (TransitionDrawable) iv.getDrawable();
				td.setCrossFadeEnabled(true);
				td.startTransition(HANDLE_TRANSITION_TIME);
				_listview.setVisibility(View.GONE);
			}
		});

		Button button = (Button) findViewById(R.id.search_button);
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Builds a link to the same path with a query made by _search from the spinner
				// values; the drawer holding this button only becomes visible in updateSettings,
				// which runs after doPath has created _search.
				moveToLink(new FanfictionLink(_linkName, "", _linkPath, _search.genOptions(getSearchParams())));
			}

		});
	}

	/**
	 * Each filter spinner starts with an adapter over a Vector holding only a prompt string; a
	 * Vector rather than an array is passed because updateSettings and resetSearch call clear and
	 * add, which fail on a fixed-size list.
	 */
	private void initOptionsList() {
		_sortSpinner = (Spinner) findViewById(R.id.sort_spinner);
		Vector<CharSequence> optionslist = new Vector<CharSequence>();
		optionslist.add(getString(R.string.sort_prompt));
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, optionslist);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_sortSpinner.setAdapter(adapter);

		_char1Spinner = (Spinner) findViewById(R.id.character1_spinner);
		optionslist = new Vector<CharSequence>();
		optionslist.add(getString(R.string.char1_prompt));
		adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, optionslist);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_char1Spinner.setAdapter(adapter);
		
		_char2Spinner = (Spinner) findViewById(R.id.character2_spinner);
		optionslist = new Vector<CharSequence>();
		optionslist.add(getString(R.string.char2_prompt));
		adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, optionslist);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_char2Spinner.setAdapter(adapter);

		_genreSpinner = (Spinner) findViewById(R.id.genre_spinner);
		optionslist = new Vector<CharSequence>();
		optionslist.add(getString(R.string.genre_prompt));
		adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, optionslist);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_genreSpinner.setAdapter(adapter);

		_languageSpinner = (Spinner) findViewById(R.id.language_spinner);
		optionslist = new Vector<CharSequence>();
		optionslist.add(getString(R.string.language_prompt));
		adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, optionslist);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_languageSpinner.setAdapter(adapter);

		_ratingSpinner = (Spinner) findViewById(R.id.rating_spinner);
		optionslist = new Vector<CharSequence>();
		optionslist.add(getString(R.string.rating_prompt));
		adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, optionslist);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_ratingSpinner.setAdapter(adapter);

		_lengthSpinner = (Spinner) findViewById(R.id.length_spinner);
		optionslist = new Vector<CharSequence>();
		optionslist.add(getString(R.string.length_prompt));
		adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, optionslist);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_lengthSpinner.setAdapter(adapter);

		_statusSpinner = (Spinner) findViewById(R.id.status_spinner);
		optionslist = new Vector<CharSequence>();
		optionslist.add(getString(R.string.status_prompt));
		adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, optionslist);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_statusSpinner.setAdapter(adapter);

		_verseSpinner = (Spinner) findViewById(R.id.verse_spinner);
		optionslist = new Vector<CharSequence>();
		optionslist.add(getString(R.string.verse_prompt));
		adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, optionslist);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_verseSpinner.setAdapter(adapter);
	}

	/**
	 * Fetches the first page for this screen's path and query, then on the UI thread replaces the
	 * list contents, shows the Load More footer and refreshes every spinner from _search.
	 */
	private void doPath() {

		_progressDialog = ProgressDialog.show(this, "", "Loading. Please wait...", true);

		Runnable run = new Runnable() {
			@Override
			public void run() {
				if (_search == null)
					_search = new FanfictionNetSearch();
				
				_itemsSet = _search.gotolink(_linkPath, _linkQuery);
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						_footer.setVisibility(View.VISIBLE);
						if (_itemsSet != null) {
							// The adapter takes the returned Vector itself, so later pages from
							// loadOneMorePage are appended into this same object.
							_adapter.items = _itemsSet;
						} else {
							clearAdapter();
						}

						_adapter.notifyDataSetChanged();
						// Called after the footer is shown so that it can hide the footer again
						// when list-select options exist.
						updateSettings(_search);
						try {
							_progressDialog.dismiss();
						} catch (Exception ignored) {}
					}
				});
			}
		};

		Thread t = new Thread(run);
		t.start();
	}

	/**
	 * Shows the progress dialog and, on a background thread, creates _search if no fetch has
	 * created it yet.
	 */
	private void doSearch() {
		_progressDialog = ProgressDialog.show(this, "", "Loading. Please wait...", true);

		Runnable run = new Runnable() {
			@Override
			public void run() {
				if (_search == null)
					_search = new FanfictionNetSearch();
			}
		};

		Thread t = new Thread(run);
		t.start();
	}

	/**
	 * Written by background threads and read by the UI runnables they post.
	 */
	protected Vector<FanfictionLink> _itemsSet;
	private void clearAdapter() {
		_adapter.items.clear();
		_adapter.notifyDataSetChanged();
	}

	/**
	 * Puts each of seven spinners back to a single prompt entry and makes it visible;
	 * _char2Spinner and _verseSpinner are left as they are.
	 */
	private void resetSearch() {
		_searchDic = null;
		ArrayAdapter<CharSequence> ada = (ArrayAdapter<CharSequence>) _sortSpinner.getAdapter();
		ada.clear();
		ada.add(getString(R.string.sections_prompt));
		ada.notifyDataSetChanged();
		_sortSpinner.setVisibility(View.VISIBLE);

		ArrayAdapter<CharSequence> ada1 = (ArrayAdapter<CharSequence>) _char1Spinner.getAdapter();
		ada1.clear();
		ada1.add(getString(R.string.category_prompt));
		ada1.notifyDataSetChanged();
		_char1Spinner.setVisibility(View.VISIBLE);

		ArrayAdapter<CharSequence> ada2 = (ArrayAdapter<CharSequence>) _genreSpinner.getAdapter();
		ada2.clear();
		ada2.add(getString(R.string.genre_prompt));
		ada2.notifyDataSetChanged();
		_genreSpinner.setVisibility(View.VISIBLE);

		ArrayAdapter<CharSequence> ada3 = (ArrayAdapter<CharSequence>) _languageSpinner.getAdapter();
		ada3.clear();
		ada3.add(getString(R.string.language_prompt));
		ada3.notifyDataSetChanged();
		_languageSpinner.setVisibility(View.VISIBLE);

		ArrayAdapter<CharSequence> ada4 = (ArrayAdapter<CharSequence>) _ratingSpinner.getAdapter();
		ada4.clear();
		ada4.add(getString(R.string.rating_prompt));
		ada4.notifyDataSetChanged();
		_ratingSpinner.setVisibility(View.VISIBLE);

		ArrayAdapter<CharSequence> ada5 = (ArrayAdapter<CharSequence>) _lengthSpinner.getAdapter();
		ada5.clear();
		ada5.add(getString(R.string.words_prompt));
		ada5.notifyDataSetChanged();
		_lengthSpinner.setVisibility(View.VISIBLE);

		ArrayAdapter<CharSequence> ada6 = (ArrayAdapter<CharSequence>) _statusSpinner.getAdapter();
		ada6.clear();
		ada6.add(getString(R.string.status_prompt));
		ada6.notifyDataSetChanged();
		_statusSpinner.setVisibility(View.VISIBLE);
	}

	/**
	 * For each spinner with at least one entry, maps the selected position to a value through
	 * _search and stores it under that filter's key, substituting "0" when no value exists; e.g. a
	 * status spinner whose lookup returns null yields "status" to "0". Returns null while _search
	 * is unset.
	 */
	private Dictionary<String, String> getSearchParams() {
		if (_search == null) return null;

		if (_searchDic == null)
			_searchDic = new Hashtable<String, String>();

		if (_statusSpinner.getCount() > 0) {
			String val = _search.getStatusValue(_statusSpinner.getSelectedItemPosition());
			if (val == null)
				val = "0";
			_searchDic.put("status", val);
		}

		if (_sortSpinner.getCount() > 0) {
			String val = _search.getSortValue(_sortSpinner.getSelectedItemPosition());
			if (val == null)
				val = "0";
			_searchDic.put("sortid", val);
		}

		if (_ratingSpinner.getCount() > 0) {
			String val = _search.getRatingValue(_ratingSpinner.getSelectedItemPosition());
			if (val == null)
				val = "0";
			_searchDic.put("rating", val);
		}

		if (_languageSpinner.getCount() > 0) {
			String val = _search.getLanguageValue(_languageSpinner.getSelectedItemPosition());
			if (val == null)
				val = "0";
			_searchDic.put("language", val);
		}

		if (_lengthSpinner.getCount() > 0) {
			String val = _search.getLengthValue(_lengthSpinner.getSelectedItemPosition());
			if (val == null)
				val = "0";
			_searchDic.put("len", val);
		}

		if (_char1Spinner.getCount() > 0) {
			String val = _search.getChar1Value(_char1Spinner.getSelectedItemPosition());
			if (val == null)
				val = "0";
			_searchDic.put("charid1", val);
		}

		if (_char2Spinner.getCount() > 0) {
			String val = _search.getChar2Value(_char2Spinner.getSelectedItemPosition());
			if (val == null)
				val = "0";
			_searchDic.put("charid2", val);
		}

		if (_genreSpinner.getCount() > 0) {
			String val = _search.getGenreValue(_genreSpinner.getSelectedItemPosition());
			if (val == null)
				val = "0";
			_searchDic.put("genre", val);
		}

		if (_verseSpinner.getCount() > 0) {
			String val = _search.getVerseValue(_verseSpinner.getSelectedItemPosition());
			if (val == null)
				val = "0";
			_searchDic.put("verseid", val);
		}

		return _searchDic;
	}

	/**
	 * A search intent stores the query and calls doSearch; any other intent delivered to a running
	 * instance opens the search UI instead.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			_query = intent.getStringExtra(SearchManager.QUERY);
			doSearch();
		} else {
			onSearchRequested();
		}
	}

	private String _query;
	/**
	 * Binds FanfictionLink items to rows; a row with a story summary opens the story dialog, any
	 * other row navigates to the link's listing.
	 */
	class SearchResultsAdapter extends BaseAdapter {

		public Vector<FanfictionLink> items = new Vector<FanfictionLink>();
		/**
		 * Maps each row view to the link last bound to it, so a recycled view's click resolves to
		 * its current item rather than the one it showed first.
		 */
		private Hashtable<View, FanfictionLink> viewItemMap = new Hashtable<View, FanfictionLink>();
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.item_story_search, null);
			}

			// Overwrites the entry each time a view is reused, keeping the mapping in step with
			// what the row displays.
			viewItemMap.put(v, items.elementAt(position));
			
			TextView tv;
			tv = (TextView) v.findViewById(R.id.text);
			FanfictionLink sum = items.elementAt(position);

			if (tv != null) {
				// The link's text is rendered as HTML, so markup in its string form shows as
				// styling.
				String text = sum.toString();
				tv.setText(Html.fromHtml(text));
			}

			tv = (TextView) v.findViewById(R.id.desc);
			if (tv != null) {
				// The description is shown only when the link has a summary with a non-empty
				// description.
				if (sum.summary != null && sum.summary.description.length() > 0) {
					tv.setText(Html.fromHtml(sum.summary.description));
					tv.setVisibility(View.VISIBLE);
				} else {
					// the row may have shown another story before
					tv.setText("");
				}
			}

			// The bookmark button's visibility is set again for each row bound, from that row's
			// summary.
			if (sum.summary != null && sum.summary.page_id.length() > 0) {
				_bookmark.setVisibility(View.VISIBLE);
			} else {
				_bookmark.setVisibility(View.GONE);
			}
			
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					FanfictionLink fl = viewItemMap.get(v);
					// A non-empty page_id marks a story row; such rows open the preview or library
					// dialog, all others open a new screen.
					if (fl.summary != null && fl.summary.page_id.length() > 0) {
						launchDialog(fl.summary);
					} else {
						moveToLink(fl);
					}
				}
			
			});

			return v;
		}
	}

	/**
	 * Skips the one event raised by updateSettings refilling the spinner; any later choice opens a
	 * new screen whose query is "l=" plus the chosen value, e.g. value "3" gives "l=3".
	 */
	private void listSelectLink(int position) {
		if (_lselectjustupdated == true) {
			_lselectjustupdated = false;
		} else {
			String val = _search.getLSelectValue(_listselect.getSelectedItemPosition());

			if (val != null) {
				moveToLink(new FanfictionLink(_linkName, "", _linkPath, "l=" + val));
			}
		}
	}

	/**
	 * Refills every spinner from the settings' option lists, hiding each spinner whose list is
	 * empty or null; the drawer is hidden first and shown again as soon as any filter spinner has
	 * options.
	 */
	private void updateSettings(SearchInterface settings) {
		Vector<CharSequence> newoptions;
		// Set before the refill below, because changing the adapter can fire a selection that
		// listSelectLink must ignore.
		_lselectjustupdated = true;

		ArrayAdapter<CharSequence> optionslist = (ArrayAdapter<CharSequence>) _listselect.getAdapter();
		optionslist.clear();
		newoptions = settings.getLSelectOptions();
		if (newoptions != null) {
			for (int i = 0; i < newoptions.size(); i++) {
				optionslist.add(newoptions.elementAt(i));
			}
		}
		optionslist.notifyDataSetChanged();
		if (optionslist.getCount() == 0) {
			_listselect.setVisibility(View.GONE);
		} else {
			_listselect.setVisibility(View.VISIBLE);
			// A non-empty list select hides the Load More footer that doPath just showed.
			_footer.setVisibility(View.GONE);
		}
		// Hidden here so it stays hidden when every filter list below turns out empty.
		_slider.setVisibility(View.GONE);

		optionslist = (ArrayAdapter<CharSequence>) _sortSpinner.getAdapter();
		optionslist.clear();
		newoptions = settings.getSortOptions();
		if (newoptions != null) {
			for (int i = 0; i < newoptions.size(); i++) {
				optionslist.add(newoptions.elementAt(i));
			}
		}
		optionslist.notifyDataSetChanged();
		if (optionslist.getCount() == 0) {
			_sortSpinner.setVisibility(View.GONE);
		} else {
			_sortSpinner.setVisibility(View.VISIBLE);
			_slider.setVisibility(View.VISIBLE);
		}

		optionslist = (ArrayAdapter<CharSequence>) _ratingSpinner.getAdapter();
		optionslist.clear();
		newoptions = settings.getRatingOptions();
		if (newoptions != null) {
			for (int i = 0; i < newoptions.size(); i++) {
				optionslist.add(newoptions.elementAt(i));
			}
		}
		optionslist.notifyDataSetChanged();
		if (optionslist.getCount() == 0) {
			_ratingSpinner.setVisibility(View.GONE);
		} else {
			_ratingSpinner.setVisibility(Spinner.VISIBLE);
			_slider.setVisibility(View.VISIBLE);
		}

		optionslist = (ArrayAdapter<CharSequence>) _languageSpinner.getAdapter();
		optionslist.clear();
		newoptions = settings.getLanguageOptions();
		if (newoptions != null) {
			for (int i = 0; i < newoptions.size(); i++) {
				optionslist.add(newoptions.elementAt(i));
			}
		}
		optionslist.notifyDataSetChanged();
		if (optionslist.getCount() == 0) {
			_languageSpinner.setVisibility(View.GONE);
		} else {
			_languageSpinner.setVisibility(View.VISIBLE);
			_slider.setVisibility(View.VISIBLE);
		}

		optionslist = (ArrayAdapter<CharSequence>) _genreSpinner.getAdapter();
		optionslist.clear();
		newoptions = settings.getGenreOptions();
		if (newoptions != null) {
			for (int i = 0; i < newoptions.size(); i++) {
				optionslist.add(newoptions.elementAt(i));
			}
		}
		optionslist.notifyDataSetChanged();
		if (optionslist.getCount() == 0) {
			_genreSpinner.setVisibility(View.GONE);
		} else {
			_genreSpinner.setVisibility(View.VISIBLE);
			_slider.setVisibility(View.VISIBLE);
		}

		optionslist = (ArrayAdapter<CharSequence>) _lengthSpinner.getAdapter();
		optionslist.clear();
		newoptions = settings.getLengthOptions();
		if (newoptions != null) {
			for (int i = 0; i < newoptions.size(); i++) {
				optionslist.add(newoptions.elementAt(i));
			}
		}
		optionslist.notifyDataSetChanged();
		if (optionslist.getCount() == 0) {
			_lengthSpinner.setVisibility(View.GONE);
		} else {
			_lengthSpinner.setVisibility(View.VISIBLE);
			_slider.setVisibility(View.VISIBLE);
		}

		optionslist = (ArrayAdapter<CharSequence>) _statusSpinner.getAdapter();
		optionslist.clear();
		newoptions = settings.getStatusOptions();

		if (newoptions != null) {
			for (int i = 0; i < newoptions.size(); i++) {
				optionslist.add(newoptions.elementAt(i));
			}
		}
		optionslist.notifyDataSetChanged();
		if (optionslist.getCount() == 0) {
			_statusSpinner.setVisibility(View.GONE);
		} else {
			_statusSpinner.setVisibility(View.VISIBLE);
			_slider.setVisibility(View.VISIBLE);
		}

		optionslist = (ArrayAdapter<CharSequence>) _verseSpinner.getAdapter();
		optionslist.clear();
		newoptions = settings.getVerseOptions();

		if (newoptions != null) {
			for (int i = 0; i < newoptions.size(); i++) {
				optionslist.add(newoptions.elementAt(i));
			}
		}

		optionslist.notifyDataSetChanged();

		if (optionslist.getCount() == 0) {
			_verseSpinner.setVisibility(View.GONE);
		} else {
			_verseSpinner.setVisibility(View.VISIBLE);
			_slider.setVisibility(View.VISIBLE);
		}
		
		
		
		
		
		optionslist = (ArrayAdapter<CharSequence>) _char1Spinner.getAdapter();
		optionslist.clear();
		newoptions = settings.getChar1Options();

		if (newoptions != null) {
			for (int i = 0; i < newoptions.size(); i++) {
				optionslist.add(newoptions.elementAt(i));
			}
		}

		optionslist.notifyDataSetChanged();

		if (optionslist.getCount() == 0) {
			_char1Spinner.setVisibility(View.GONE);
		} else {
			_char1Spinner.setVisibility(View.VISIBLE);
			_slider.setVisibility(View.VISIBLE);
		}

		
		
		optionslist = (ArrayAdapter<CharSequence>) _char2Spinner.getAdapter();
		optionslist.clear();
		newoptions = settings.getChar2Options();

		if (newoptions != null) {
			for (int i = 0; i < newoptions.size(); i++) {
				optionslist.add(newoptions.elementAt(i));
			}
		}

		optionslist.notifyDataSetChanged();

		if (optionslist.getCount() == 0) {
			_char2Spinner.setVisibility(View.GONE);
		} else {
			_char2Spinner.setVisibility(View.VISIBLE);
			_slider.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Keeps the summary in _currentStory for the dialog's callback; choice 0 previews the first
	 * chapter and choice 1 downloads the whole story.
	 */
	protected void launchDialog(StorySummary sum) {
		CharSequence[] items = { "Preview", "Add To Library" };
		_currentStory = sum;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Story " + sum.page_id);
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
	 * Each link opens a new instance of this activity, so Back returns to the previous listing.
	 */
	private void moveToLink(FanfictionLink fl) {
		Intent myIntent = new Intent(FanfictionBrowse.this, FanfictionBrowse.class);
		Bundle b = new Bundle();
		b.putString("title", fl.name);
		b.putString("path", fl.path);
		b.putString("query", fl.query);

		myIntent.putExtras(b);
		startActivity(myIntent);
	}

	/**
	 * Saves the summary as a full story, then downloads chapters 1 to n on a background thread,
	 * storing each in the database and in _story, and finally puts the story into StoryCache.
	 */
	protected void addStoryToLibrary(StorySummary sum) {
		_story = new Story();
		// A summary previewed before is stored as a full story now.
		sum.ispreview = 0;
		_db.insertStory(sum);
		_story.summary = sum;

		_progressDialog = new ProgressDialog(this);
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		_progressDialog.setMessage("Loading...");
		_progressDialog.setCancelable(false);
		
		// A non-numeric chapter count is rewritten to "1", e.g. "" gives one chapter, so the
		// background thread can parse it again.
		int numChapters = 1;
		try {
			numChapters = Integer.parseInt(_story.summary.chapters);
		} catch (NumberFormatException ignored) {
			_story.summary.chapters = "1";
		}
		_progressDialog.setMax(numChapters);
		_progressDialog.show();
		
		Runnable run = new Runnable() {
			@Override
			public void run() {
				FanfictionNetStoryFetch fetch = new FanfictionNetStoryFetch();

				int numChapters = Integer.parseInt(_story.summary.chapters);
				for (int i = 0; i < numChapters; i++) {
					// Progress is set before each fetch, e.g. with 3 chapters the bar shows 0, 1,
					// 2 as chapters 1, 2, 3 load.
					_progressDialog.setProgress(i);
					Chapter chap = fetch.fetchChapter(_story.summary, i+1);
					_story.summary.ispreview = 0;
					// Stops at the first chapter that cannot be fetched, keeping the chapters
					// already stored.
					if (chap == null)
						break;
					_db.insertChapter(chap);
					_story.chapters.add(chap);
				}

				StoryCache.insertStory(_story);
				_progressDialog.dismiss();
				enableOrientationChange();
			}
		};

		// Locked before the thread starts so a rotation cannot recreate the activity during the
		// download; the thread restores the saved orientation when it finishes.
		disableOrientationChange();
		Thread t = new Thread(run);
		t.start();
	}

	/**
	 * Locks the screen to its current orientation, using no-sensor mode when it is neither
	 * landscape nor portrait.
	 */
	private void disableOrientationChange() {
		_prevOrientation = getRequestedOrientation();
		if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
		   setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	}

	private void enableOrientationChange() {
		setRequestedOrientation(_prevOrientation);
	}
	
	/**
	 * Saves the summary as a preview and fetches only chapter 1; if that chapter cannot be fetched
	 * the story is still cached, with no chapters.
	 */
	protected void previewStory(StorySummary sum) {
		_story = new Story();
		sum.ispreview = 1;
		_db.insertStory(sum);
		_story.summary = sum;
		
		_progressDialog = ProgressDialog.show(this, "", "Loading. Please wait...", true);
		
		Runnable run = new Runnable() {
			@Override
			public void run() {
				FanfictionNetStoryFetch fetch = new FanfictionNetStoryFetch();
				Chapter chap = fetch.fetchChapter(_story.summary, 1);
				if (chap != null) {
					_db.insertChapter(chap);
					_story.chapters.add(chap);
				} 
				_story.summary.ispreview = 1;
				
				StoryCache.insertStory(_story);
				_progressDialog.dismiss();
				enableOrientationChange();
			}
		};

		disableOrientationChange();
		Thread t = new Thread(run);
		t.start();
	}
}
