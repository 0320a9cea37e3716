/*
 * Runs a story search screen: a search intent supplies the query, a worker thread asks
 * FanfictionNetSearch for a page of StorySummary results, and the UI thread swaps them into the
 * list adapter and refills seven filter spinners from that same search object. On each later
 * search, getSearchParams turns the spinners' selected positions back into parameter values
 * through _search, so the spinner contents and _search must stay in step. A "Load More" footer
 * appends further pages. Tapping a result offers a preview that fetches chapter one or a library
 * add that fetches every chapter; both store through DBHelper and StoryCache while the orientation
 * is locked.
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
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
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
import com.apps.webreader.interfaces.SearchInterface;
import com.apps.webreader.util.DBHelper;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

public class StorySearch extends Activity
{
	/**
	 * Duration passed to the handle's TransitionDrawable when the drawer opens or closes; those
	 * calls take milliseconds.
	 */
	public static final int HANDLE_TRANSITION_TIME = 100;
	private ListView _listview;

	/**
	 * Footer row inflated from the same layout as a result row and used as the "Load More" button;
	 * it stays hidden until the first doSearch completes.
	 */
	private View _footer;

	private Spinner _sectionsSpinner;
	private Spinner _categorySpinner;
	private Spinner _genreSpinner;
	private Spinner _languageSpinner;
	private Spinner _ratingSpinner;
	private Spinner _wordSpinner;
	private Spinner _statusSpinner;
	private DBHelper _db;
	private String _query;
	/**
	 * Created lazily by the first background search and then reused, so its option lists and its
	 * position-to-value lookups keep matching what the spinners show.
	 */
	private FanfictionNetSearch _search;
	/**
	 * The list binds to this adapter once in onCreate; searches then replace or extend its items
	 * and call notifyDataSetChanged.
	 */
	private SearchResultsAdapter _adapter = new SearchResultsAdapter();
	
	/**
	 * Placeholder row that clearAdapter puts in the list when there are no results.
	 */
	private StorySummary _emptySummary;
	private ProgressDialog _progressDialog;
	/**
	 * Last page returned by the search. It is written on the worker thread and read inside the
	 * runOnUiThread callback that follows.
	 */
	protected Vector<StorySummary> _itemsSet;
	/**
	 * Summary picked in launchDialog, kept in a field because the dialog's click callback reads it
	 * later.
	 */
	private StorySummary _currentStory;
	/**
	 * Story being assembled by a preview or a library fetch. It is shared with the worker thread
	 * that fills its chapters.
	 */
	private Story _story;
	/**
	 * Requested orientation saved by disableOrientationChange and restored by
	 * enableOrientationChange. A second lock before the unlock overwrites the saved value.
	 */
	private int _prevOrientation;
	
	/**
	 * Parameter map reused across searches. resetSearch sets it to null, so the next
	 * getSearchParams starts a new one.
	 */
	private Hashtable<String, String> _searchDic;
	/**
	 * Page number sent under the "page" key. doSearch sets it to 1 and loadOneMorePage increments
	 * it first, so the first "Load More" requests page 2.
	 */
	private int _numPages;
	
	 /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.story_search);
		_db = new DBHelper(this);
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent because it is attached later through addFooterView.
		_footer = inflater.inflate(R.layout.item_story_search,null);
		_listview = (ListView)findViewById(R.id.search_results_list);
		
		_emptySummary = new StorySummary();
		_emptySummary.title = "No Results Returned";

		// Opening the drawer hides the result list and runs the handle's cross-fade forward.
		// Closing it reverses the fade and shows the list again. The handle image must hold a
		// TransitionDrawable, or the cast fails.
		SlidingDrawer slider = (SlidingDrawer)findViewById(R.id.drawer);
		slider.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener(){
			@Override
			public void onDrawerClosed() {
				ImageView iv = (ImageView)findViewById(R.id.handle);
				TransitionDrawable td = (TransitionDrawable) iv.getDrawable();
				td.setCrossFadeEnabled(true);
				td.reverseTransition(HANDLE_TRANSITION_TIME);	
				_listview.setVisibility(View.VISIBLE);
			}
		});
		
		slider.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener(){
			@Override
			public void onDrawerOpened() {
				ImageView iv = (ImageView)findViewById(R.id.handle);
				TransitionDrawable td = (TransitionDrawable) iv.getDrawable();
				td.setCrossFadeEnabled(true);
				td.startTransition(HANDLE_TRANSITION_TIME);	
				_listview.setVisibility(View.GONE);
			}
		});
		
		   // Each spinner starts with a single prompt entry backed by a mutable Vector, so
		   // resetSearch and updateSettings can later clear and refill the adapter in place.
		   _sectionsSpinner = (Spinner) findViewById(R.id.sections_spinner);
	        Vector<CharSequence> sectionsOptions = new Vector<CharSequence>();
	        sectionsOptions.add(getString(R.string.sections_prompt));
	        ArrayAdapter<CharSequence> sectionsAdapter = new ArrayAdapter(this,android.R.layout.simple_spinner_item,sectionsOptions);
	        sectionsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        _sectionsSpinner.setAdapter(sectionsAdapter);
		   
	        _categorySpinner = (Spinner)findViewById(R.id.category_spinner);
	        Vector<CharSequence> categoryOptions = new Vector<CharSequence>();
	        categoryOptions.add(getString(R.string.category_prompt));
	        ArrayAdapter<CharSequence> categoryAdapter = new ArrayAdapter(this,android.R.layout.simple_spinner_item,categoryOptions);
	        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        _categorySpinner.setAdapter(categoryAdapter);
	        
	        _genreSpinner = (Spinner)findViewById(R.id.genre_spinner);
	        Vector<CharSequence> genreOptions = new Vector<CharSequence>();
	        genreOptions.add(getString(R.string.genre_prompt));
	        ArrayAdapter<CharSequence> genreAdapter = new ArrayAdapter(this,android.R.layout.simple_spinner_item,genreOptions);
	        genreAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        _genreSpinner.setAdapter(genreAdapter);
	        
	        _languageSpinner = (Spinner)findViewById(R.id.language_spinner);
	        Vector<CharSequence> languageOptions = new Vector<CharSequence>();
	        languageOptions.add(getString(R.string.language_prompt));
	        ArrayAdapter<CharSequence> languageAdapter = new ArrayAdapter(this,android.R.layout.simple_spinner_item,languageOptions);
	        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        _languageSpinner.setAdapter(languageAdapter);
	        
	        _ratingSpinner = (Spinner)findViewById(R.id.rating_spinner);
	        Vector<CharSequence> ratingOptions = new Vector<CharSequence>();
	        ratingOptions.add(getString(R.string.rating_prompt));
	        ArrayAdapter<CharSequence> ratingAdapter = new ArrayAdapter(this,android.R.layout.simple_spinner_item,ratingOptions);
	        ratingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        _ratingSpinner.setAdapter(ratingAdapter);
	        
	        _wordSpinner = (Spinner)findViewById(R.id.words_spinner);
	        Vector<CharSequence> wordOptions = new Vector<CharSequence>();
	        wordOptions.add(getString(R.string.words_prompt));
	        ArrayAdapter<CharSequence> wordAdapter = new ArrayAdapter(this,android.R.layout.simple_spinner_item,wordOptions);
	        wordAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        _wordSpinner.setAdapter(wordAdapter);

	        _statusSpinner = (Spinner)findViewById(R.id.status_spinner);
	        Vector<CharSequence> statusOptions = new Vector<CharSequence>();
	        statusOptions.add(getString(R.string.status_prompt));
	        ArrayAdapter<CharSequence> statusAdapter = new ArrayAdapter(this,android.R.layout.simple_spinner_item,statusOptions);
	        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        _statusSpinner.setAdapter(statusAdapter);
	        
	        Button searchButton = (Button)findViewById(R.id.search_button);
	        searchButton.setOnClickListener(new Button.OnClickListener(){
				@Override
				public void onClick(View v) {
					doSearch();
				}
	        });
	        
	        Button resetButton = (Button)findViewById(R.id.reset_search_button);
	        resetButton.setOnClickListener(new Button.OnClickListener(){
				@Override
				public void onClick(View v) {
					resetSearch();
				}
	        });
	        
	        // Puts the placeholder row in place before the adapter is attached, so the list opens
	        // with one row.
	        clearAdapter();
			ListView list=(ListView)findViewById(R.id.search_results_list);
			TextView internalTextView = (TextView)_footer.findViewById(R.id.text);
			// Enlarges the footer text by 10 percent of its current pixel size; for example, 20px
			// becomes 22px.
			internalTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, internalTextView.getTextSize()*1.1f);
			internalTextView.setTextColor(0xFFFFFF66);
			internalTextView.setText("Load More");
			_footer.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v) {
					loadOneMorePage();
					
				}
				
			});
			// Hidden until doSearch has results; doSearch makes it visible again.
			_footer.setVisibility(View.GONE);
			// The footer is added before setAdapter because older platform versions accept footers
			// only before an adapter is set.
			list.addFooterView(_footer);
			list.setAdapter(_adapter);
			
			
			// A search intent that carries a query starts doSearch at once. Any other intent, or
			// one with no query, opens the system search UI instead.
			Intent intent = getIntent();
			   if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
				   _query = intent.getStringExtra(SearchManager.QUERY);
			       if (_query == null)
			    	   onSearchRequested();
			       else 
			    	   doSearch();
			    } else
			    	onSearchRequested();
	}
    
    
    
    /**
     * Fetches the next page on a new thread and appends it to the rows already shown, instead of
     * replacing them. Unlike doSearch, it neither locks the orientation nor refreshes the
     * spinners. A null page leaves the list unchanged but still notifies it.
     */
    protected void loadOneMorePage() {
    	// Incremented before the fetch because getSearchParams reads _numPages for the "page"
    	// value.
    	_numPages++;
    	_progressDialog = ProgressDialog.show(this, "", 
                "Loading. Please wait...", true);
    	
		Runnable run = new Runnable()
		{

			@Override
			public void run()
			{
				if (_search==null)
					_search = new FanfictionNetSearch();
				// Runs off the UI thread, and getSearchParams reads the spinner selections from
				// this thread.
				_itemsSet = _search.search(_query,getSearchParams());
				runOnUiThread(new Runnable(){
					public void run() {
						if (_itemsSet!=null)
							_adapter.items.addAll(_itemsSet);
						_adapter.notifyDataSetChanged();
						try {
							_progressDialog.dismiss();
						} catch (Exception e) {
							// ignore failures dismissing the dialog
						}
					}
				});
			}
			
		};
		Thread t = new Thread(run);
		t.start();
	}



	private void doSearch()
    {
    	// A new search restarts paging at page 1 and replaces the whole result list. A null result
    	// falls back to the single placeholder row. The orientation stays locked until the results
    	// are in, so a rotation cannot recreate the activity under the dialog.
    	_numPages = 1;
    	_progressDialog = ProgressDialog.show(this, "", 
                "Loading. Please wait...", true);
    	disableOrientationChange();
    	
		Runnable run = new Runnable()
		{

			@Override
			public void run()
			{
				// Created before getSearchParams runs on the next line, so the parameter map is
				// built from this object even on the first search.
				if (_search==null)
					_search = new FanfictionNetSearch();
				_itemsSet = _search.search(_query,getSearchParams());
				runOnUiThread(new Runnable(){
					public void run() {
						// On success the adapter takes the returned Vector itself as its list, so
						// later appends from loadOneMorePage go into that same object.
						if (_itemsSet!=null)
							_adapter.items = _itemsSet;
						else
							clearAdapter();
						_adapter.notifyDataSetChanged();
						// Refilling the spinners from _search here keeps their positions aligned
						// with the lookups getSearchParams makes on the next search.
						updateSettings(_search);
						_progressDialog.dismiss();
						enableOrientationChange();
						// The footer is shown after any completed search, including one that left
						// only the placeholder row.
						_footer.setVisibility(View.VISIBLE);
					}
				});
			}
			
		};
		Thread t = new Thread(run);
		t.start();

   }
    
    /**
     * Leaves exactly one row, the placeholder, and refreshes the list.
     */
    private void clearAdapter() {
    	_adapter.items.clear();
    	_adapter.items.add(_emptySummary);
    	_adapter.notifyDataSetChanged();
    }



	/**
	 * Puts every spinner back to its single prompt entry, makes it visible, and drops the saved
	 * parameter map. The result list and _search are left as they are.
	 */
	private void resetSearch() {
		_searchDic = null;
		ArrayAdapter<CharSequence> sectionsAdapter = (ArrayAdapter<CharSequence>) _sectionsSpinner.getAdapter();
		sectionsAdapter.clear();
		sectionsAdapter.add(getString(R.string.sections_prompt));
		sectionsAdapter.notifyDataSetChanged();
		_sectionsSpinner.setVisibility(View.VISIBLE);
		

		ArrayAdapter<CharSequence> categoryAdapter = (ArrayAdapter<CharSequence>)_categorySpinner.getAdapter();
		categoryAdapter.clear();
		categoryAdapter.add(getString(R.string.category_prompt));
		categoryAdapter.notifyDataSetChanged();
		_categorySpinner.setVisibility(View.VISIBLE);

		ArrayAdapter<CharSequence> genreAdapter = (ArrayAdapter<CharSequence>)_genreSpinner.getAdapter();
		genreAdapter.clear();
		genreAdapter.add(getString(R.string.genre_prompt));
		genreAdapter.notifyDataSetChanged();
		_genreSpinner.setVisibility(View.VISIBLE);

		ArrayAdapter<CharSequence> languageAdapter = (ArrayAdapter<CharSequence>)_languageSpinner.getAdapter();
		languageAdapter.clear();
		languageAdapter.add(getString(R.string.language_prompt));
		languageAdapter.notifyDataSetChanged();
		_languageSpinner.setVisibility(View.VISIBLE);

		ArrayAdapter<CharSequence> ratingAdapter = (ArrayAdapter<CharSequence>)_ratingSpinner.getAdapter();
		ratingAdapter.clear();
		ratingAdapter.add(getString(R.string.rating_prompt));
		ratingAdapter.notifyDataSetChanged();
		_ratingSpinner.setVisibility(View.VISIBLE);
		
		ArrayAdapter<CharSequence> wordAdapter = (ArrayAdapter<CharSequence>)_wordSpinner.getAdapter();
		wordAdapter.clear();
		wordAdapter.add(getString(R.string.words_prompt));
		wordAdapter.notifyDataSetChanged();
		_wordSpinner.setVisibility(View.VISIBLE);

		ArrayAdapter<CharSequence> statusAdapter = (ArrayAdapter<CharSequence>)_statusSpinner.getAdapter();
		statusAdapter.clear();
		statusAdapter.add(getString(R.string.status_prompt));
		statusAdapter.notifyDataSetChanged();
		_statusSpinner.setVisibility(View.VISIBLE);

	}



	/**
	 * Builds the request parameters from each spinner's selected position, translated by _search.
	 * A null lookup becomes "0". For example, a rating spinner at position 2 whose
	 * getRatingValue(2) returns null sends rating=0. A spinner with no entries is skipped, so its
	 * key keeps whatever value the reused map held from an earlier call. When _search is null, no
	 * map is built and null is returned.
	 */
	private Dictionary<String,String> getSearchParams() {
    	Hashtable<String,String> result = null;
    	if (_search==null)
    		result = null;
    	else {
    		if (_searchDic==null)
    			_searchDic = new Hashtable<String,String>();
    		
    		if (_statusSpinner.getCount()>0) {
    			String val = _search.getStatusValue(_statusSpinner.getSelectedItemPosition());
    			if (val == null)
    				val = "0";
    			_searchDic.put("status", val);
    		}
    		
    		if (_sectionsSpinner.getCount()>0) {
    			String val = _search.getSectionValue(_sectionsSpinner.getSelectedItemPosition());
    			if (val==null)
    				val="0";
    			_searchDic.put("section",val);
    		}
    		
    		if (_ratingSpinner.getCount()>0) {
    			String val = _search.getRatingValue(_ratingSpinner.getSelectedItemPosition());
    			if (val==null)
    				val = "0";
    			_searchDic.put("rating",val);
    		}
    		
    		
    		if (_languageSpinner.getCount()>0) {
    			String val = _search.getLanguageValue(_languageSpinner.getSelectedItemPosition());
    			if (val==null)
    				val = "0";
    			_searchDic.put("language",val);
    		}
    		
    		if (_wordSpinner.getCount()>0) {
    			String val = _search.getWordValue(_wordSpinner.getSelectedItemPosition());
    			if (val==null)
    				val = "0";
    			_searchDic.put("word",val);
    		}
    		
    		
    		if (_categorySpinner.getCount()>0) {
    			String val = _search.getCategoryValue(_categorySpinner.getSelectedItemPosition());
    			if (val==null)
    				val = "0";
    			_searchDic.put("category",val);
    		}
    		
    		if (_genreSpinner.getCount()>0) {
    			String val = _search.getGenreValue(_genreSpinner.getSelectedItemPosition());
    			if (val==null)
    				val = "0";
    			_searchDic.put("genre",val);
    		}
    		
    		// Sent as text; with _numPages at 3, the value is "3".
    		_searchDic.put("page", ""+_numPages);
    		
    		
    		result = _searchDic;
    	}
    		
    	return result;
    }



	/**
	 * A search intent delivered to this running activity replaces the query and starts a fresh
	 * doSearch. Other intents open the search UI.
	 */
	@Override
    protected void onNewIntent(Intent intent) 
    {
      super.onNewIntent(intent);
      if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
       	   _query = intent.getStringExtra(SearchManager.QUERY);
           doSearch();
      } else
     	 	onSearchRequested();
    }

    /**
     * For each of the seven spinners, replaces the entries with the matching option list from
     * settings. A null or empty list leaves zero entries and hides the spinner; a list of four
     * entries shows all four and makes it visible. The entry order must match the indexes that the
     * value lookups in getSearchParams expect.
     */
    private void updateSettings(SearchInterface settings) {
    	ArrayAdapter<CharSequence> optionslist = (ArrayAdapter<CharSequence>)_sectionsSpinner.getAdapter();
    	optionslist.clear();
    	Vector<CharSequence> newoptions = settings.getSectionOptions();
    	if (newoptions!=null) {
    		for (int i=0;i<newoptions.size();i++) 
    			optionslist.add(newoptions.elementAt(i));
    	}
    	optionslist.notifyDataSetChanged();
    	if (optionslist.getCount()==0)
    		_sectionsSpinner.setVisibility(View.GONE);
    	else
    		_sectionsSpinner.setVisibility(View.VISIBLE);
    	

    	optionslist = (ArrayAdapter<CharSequence>)_ratingSpinner.getAdapter();
    	optionslist.clear();
    	newoptions = settings.getRatingOptions();
    	if (newoptions!=null) {
    		for (int i=0;i<newoptions.size();i++) 
    			optionslist.add(newoptions.elementAt(i));
    	}

    	optionslist.notifyDataSetChanged();
    	if (optionslist.getCount()==0)
    		_ratingSpinner.setVisibility(View.GONE);
    	else
    		_ratingSpinner.setVisibility(View.VISIBLE);

    	optionslist = (ArrayAdapter<CharSequence>)_languageSpinner.getAdapter();
    	optionslist.clear();
    	newoptions = settings.getLanguageOptions();
    	if (newoptions!=null) {
    		for (int i=0;i<newoptions.size();i++) 
    			optionslist.add(newoptions.elementAt(i));
    	}

    	optionslist.notifyDataSetChanged();
    	if (optionslist.getCount()==0)
    		_languageSpinner.setVisibility(View.GONE);
    	else
    		_languageSpinner.setVisibility(View.VISIBLE);

    	optionslist = (ArrayAdapter<CharSequence>)_genreSpinner.getAdapter();
    	optionslist.clear();
    	newoptions = settings.getGenreOptions();
    	if (newoptions!=null) {
    		for (int i=0;i<newoptions.size();i++) 
    			optionslist.add(newoptions.elementAt(i));
    	}

    	optionslist.notifyDataSetChanged();
    	if (optionslist.getCount()==0)
    		_genreSpinner.setVisibility(View.GONE);
    	else
    		_genreSpinner.setVisibility(View.VISIBLE);

    	optionslist = (ArrayAdapter<CharSequence>)_wordSpinner.getAdapter();
    	optionslist.clear();
    	newoptions = settings.getWordOptions();
    	if (newoptions!=null) {
    		for (int i=0;i<newoptions.size();i++) 
    			optionslist.add(newoptions.elementAt(i));
    	}

    	optionslist.notifyDataSetChanged();
    	if (optionslist.getCount()==0)
    		_wordSpinner.setVisibility(View.GONE);
    	else
    		_wordSpinner.setVisibility(View.VISIBLE);

    	optionslist = (ArrayAdapter<CharSequence>)_statusSpinner.getAdapter();
    	optionslist.clear();
    	newoptions = settings.getStatusOptions();
    	if (newoptions!=null) {
    		for (int i=0;i<newoptions.size();i++) 
    			optionslist.add(newoptions.elementAt(i));
    	}

    	optionslist.notifyDataSetChanged();
    	if (optionslist.getCount()==0)
    		_statusSpinner.setVisibility(View.GONE);
    	else
    		_statusSpinner.setVisibility(View.VISIBLE);
    	

    	optionslist = (ArrayAdapter<CharSequence>)_categorySpinner.getAdapter();
    	optionslist.clear();
    	newoptions = settings.getCategoryOptions();
    	if (newoptions!=null) {
    		for (int i=0;i<newoptions.size();i++) 
    			optionslist.add(newoptions.elementAt(i));
    	}

    	optionslist.notifyDataSetChanged();
    	if (optionslist.getCount()==0)
    		_categorySpinner.setVisibility(View.GONE);
    	else
    		_categorySpinner.setVisibility(View.VISIBLE);
	}



	/**
	 * Shows StorySummary rows. Its public items list is replaced or mutated directly by the
	 * activity, which then calls notifyDataSetChanged.
	 */
	class SearchResultsAdapter extends BaseAdapter
	{
		public Vector<StorySummary> items = new Vector<StorySummary>();
		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			return items.elementAt(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The row id is simply its position.
			return position;
		}
		
		/**
		 * Maps each row view to the summary it currently shows. Because rows are recycled through
		 * convertView, each bind overwrites the view's entry, so a click resolves to the most
		 * recently bound summary.
		 */
		private Hashtable<View,StorySummary> viewItemMap = new Hashtable<View,StorySummary>();
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			if (v==null) {
			      LayoutInflater vi = 
			      (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			      v = vi.inflate(R.layout.item_story_search, null);
			}
			viewItemMap.put(v, items.elementAt(position));
			TextView tv = (TextView)v.findViewById(R.id.text);
		    if (tv != null){
		    	// The row title comes from the summary's toString, rendered as HTML.
		    	String text = items.elementAt(position).toString();
		        tv.setText(Html.fromHtml(text));
		    }
		    
		    TextView descView = (TextView)v.findViewById(R.id.desc);
		    StorySummary sum = items.elementAt(position);
		    // The description view is filled only when the summary has a non-empty description, and
		    // emptied otherwise. The description must not be null here.
		    if(descView !=null && sum != null && sum.description.length()>0){
		    	descView.setText(Html.fromHtml(sum.description));
		    	descView.setVisibility(View.VISIBLE);
		    } else if (descView != null)
		    	descView.setText("");
		    
			// The listener looks the summary up in viewItemMap when clicked instead of capturing
			// the position, so a recycled view opens its current summary. Summaries with an empty
			// page_id ignore the click.
			v.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					StorySummary sum = viewItemMap.get(v);
					if (sum!=null) {
						if (sum.page_id.length()>0)
							launchDialog(sum);
					}
					
				}
				
			});
			return v;
		}
		
	}

	 /**
	  * Offers two choices: item 0 previews the story and item 1 adds it to the library. The
	  * summary goes through _currentStory because the callback reads that field.
	  */
	 protected void launchDialog(StorySummary sum) {
		 CharSequence[] items = {"Preview","Add To Library"};
		 _currentStory = sum;
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Story "+sum.page_id);
	    builder.setItems(items, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item) {
	        	if (item==0) 
	        		previewStory(_currentStory);
	        	else if (item==1) 
	        		addStoryToLibrary(_currentStory);
	        	}
	    });
	    AlertDialog alert = builder.create();
	    alert.show();
	}
	 
	 /**
	  * Stores the summary as a non-preview, then fetches chapters 1 to n one by one on a worker
	  * thread. Each chapter is saved to the database and added to _story, and the loop stops at
	  * the first null chapter. The progress bar's maximum is the chapter count.
	  */
	 protected void addStoryToLibrary(StorySummary sum)
	 {
		 _story = new Story();
		 // A summary previewed before is stored as a full story now.
		 sum.ispreview = 0;
		 _db.insertStory(sum);
		 _story.summary = sum;
		 _progressDialog = new ProgressDialog(this);
		 _progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		 _progressDialog.setMessage("Loading...");
		 _progressDialog.setCancelable(false);
		 // A chapter count that does not parse is rewritten to "1", so the worker's own parse
		 // succeeds and only chapter one is fetched.
		 int numChapters = 1;
		 try {
			 numChapters = Integer.parseInt(_story.summary.chapters);
		 } catch (NumberFormatException ne) {
			 _story.summary.chapters = "1";
		 }
		 _progressDialog.setMax(numChapters);
		 _progressDialog.show();
			Runnable run = new Runnable()
			{

				@Override
				public void run()
				{
					FanfictionNetStoryFetch fetch = new FanfictionNetStoryFetch();
					int numChapters = Integer.parseInt(_story.summary.chapters);
					for (int i=0;i<numChapters;i++) {
						// Progress is set before each fetch, so with "12" chapters it moves from 0
						// to 11 and counts chapters already finished.
						_progressDialog.setProgress(i);
						Chapter chap = fetch.fetchChapter(_story.summary,i+1);
						_story.summary.ispreview=0L;
						if (chap==null)
							break;
						else
						 {
							_db.insertChapter(chap);
							_story.chapters.add(chap);
						 }
					}
					// The story is cached even when the loop stopped early, and then holds only
					// the chapters fetched so far.
					StoryCache.insertStory(_story);
					_progressDialog.dismiss();
					enableOrientationChange();
				}
					
			};
			// The orientation is locked before the worker starts; the worker unlocks it when it
			// finishes.
			disableOrientationChange();
			Thread t = new Thread(run);
			t.start();
	 }

	/**
	 * Pins the requested orientation to the current one, either landscape or portrait. Any other
	 * current orientation gets NOSENSOR. The previous request is saved first so that it can be
	 * restored.
	 */
	private void disableOrientationChange() {
		 _prevOrientation = this.getRequestedOrientation();
		 if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		 {
		     this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		 }
		 else 
		 {
			 if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			 {
			     this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			 }
			 else
			 {
				 this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
			 }
		 }
	}
	 
	 private void enableOrientationChange() {
		 setRequestedOrientation(_prevOrientation);
	}



	/**
	 * Stores the summary marked as a preview and fetches only chapter one on a worker thread. The
	 * chapter is saved only when the fetch returns one, but the story is cached either way.
	 */
	protected void previewStory(StorySummary sum)
	 {
		 _story = new Story();
		 sum.ispreview = 1;
		 _db.insertStory(sum);
		 _story.summary = sum;
		 _progressDialog = ProgressDialog.show(this, "", 
	                "Loading. Please wait...", true);
		 
	
			Runnable run = new Runnable()
			{

				@Override
				public void run()
				{
					FanfictionNetStoryFetch fetch = new FanfictionNetStoryFetch();
					Chapter chap = fetch.fetchChapter(_story.summary,1);
					if (chap!=null) {
						_db.insertChapter(chap);
						_story.chapters.add(chap);
					}
					_story.summary.ispreview = 1L;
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
