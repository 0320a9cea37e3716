/*
 * Searches for authors by a query string and lists the matches, letting the user open one to see
 * their stories. onCreate builds the list, three filter spinners that each start with one prompt
 * entry, and a sliding drawer that hides the list while it is open. It then runs doSearch if the
 * launching search intent carries a query, or else opens the search UI. doSearch calls
 * FanfictionNetSearch.authorsearch on a worker thread with the query and the spinner choices from
 * getSearchParams, then on the UI thread swaps in the results and refills the spinners through
 * updateSettings. Tapping a real result stores its author in StoryCache and starts AuthorView.
 */
package com.apps.webreader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.SlidingDrawer.OnDrawerCloseListener;
import android.widget.SlidingDrawer.OnDrawerOpenListener;
import android.widget.Spinner;
import android.widget.TextView;

import com.apps.webreader.datastore.StoryCache;
import com.apps.webreader.datastructs.AuthorSearchResults;
import com.apps.webreader.datastructs.Story;
import com.apps.webreader.fanfictionnet.FanfictionNetSearch;
import com.apps.webreader.interfaces.SearchInterface;
import com.apps.webreader.util.DBHelper;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

public class AuthorSearch extends Activity {
	private DBHelper _db; 
	/**
	 * Created on the first search and kept afterwards; the same object supplies the spinner option
	 * lists and maps the selected positions back to values in getSearchParams.
	 */
	private FanfictionNetSearch _search;
	private ProgressDialog _progressDialog;
	/**
	 * Requested orientation saved by disableOrientationChange and restored by
	 * enableOrientationChange.
	 */
	private int _prevOrientation;
	/**
	 * Duration in milliseconds of the drawer handle's cross-fade.
	 */
	public static final int HANDLE_TRANSITION_TIME = 100;
	
	private SearchResultsAdapter _adapter;
	/**
	 * Written by the worker thread in doSearch and read back in the UI-thread runnable that thread
	 * posts.
	 */
	protected Vector<AuthorSearchResults> _itemsSet;
	/**
	 * Placeholder row shown when there are no results; its storyCount of -1 makes taps on it do
	 * nothing.
	 */
	private AuthorSearchResults _emptySummary; 
    private AuthorSearchResults _currentAuthor;
	private ListView _listview;

	private Spinner _sectionsSpinner;
	private Spinner _categorySpinner;
	private Spinner _languageSpinner;
	
	private Story _story;
	
	private String _query;
	
	/**
	 * Filter values sent with the query; resetSearch sets it to null and getSearchParams recreates
	 * and refills it.
	 */
	private Hashtable<String, String> _searchDic;
	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The adapter must exist before clearAdapter and setAdapter use it further down.
        this._adapter = new SearchResultsAdapter();
        this.setContentView(R.layout.author_search);

        
        _db = new DBHelper(this);
        
        _listview = (ListView)this.findViewById(R.id.search_results_list);
        _emptySummary = new AuthorSearchResults();
        _emptySummary.author.name = "No Results Returned";
        _emptySummary.storyCount = -1;
        
		SlidingDrawer slider = (SlidingDrawer) this.findViewById(R.id.drawer);
		// Opening the drawer runs the handle's transition forward and hides the list; closing
		// reverses the transition and shows the list again.
		slider.setOnDrawerCloseListener(new OnDrawerCloseListener() { 
	        public void onDrawerClosed() { 

		        ImageView iv = (ImageView)findViewById(R.id.handle);
		        
		        // The handle's image is cast to a TransitionDrawable; cross-fade makes the first
		        // layer fade out while the second fades in.
		        TransitionDrawable td = (TransitionDrawable) iv.getDrawable(); 
		        td.setCrossFadeEnabled(true); 
		        td.reverseTransition(HANDLE_TRANSITION_TIME); 

				_listview.setVisibility(View.VISIBLE);
	        } 
	    });
		
		slider.setOnDrawerOpenListener(new OnDrawerOpenListener() { 
	        public void onDrawerOpened() { 

		        ImageView iv = (ImageView)findViewById(R.id.handle);
		        
		        TransitionDrawable td = (TransitionDrawable) iv.getDrawable(); 
		        td.setCrossFadeEnabled(true); 
		        td.startTransition(HANDLE_TRANSITION_TIME); 
		        
				_listview.setVisibility(View.GONE);
	        } 
	    });
		
		
		// Each spinner starts with only its prompt string; updateSettings replaces the entries
		// after a search.
		_sectionsSpinner = (Spinner) this.findViewById(R.id.sections_spinner);
	    Vector<CharSequence> optionslist = new Vector<CharSequence>();
	    optionslist.add(this.getString(R.string.sections_prompt));
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, optionslist);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_sectionsSpinner.setAdapter(adapter);
    
		
		_categorySpinner = (Spinner) this.findViewById(R.id.category_spinner);
	    Vector<CharSequence> categoryOptions = new Vector<CharSequence>();
	    categoryOptions.add(this.getString(R.string.category_prompt));
		ArrayAdapter<CharSequence> categoryAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, categoryOptions);
		categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_categorySpinner.setAdapter(categoryAdapter);
		
		
		_languageSpinner = (Spinner) this.findViewById(R.id.language_spinner);
	    Vector<CharSequence> languageOptions = new Vector<CharSequence>();
	    languageOptions.add(this.getString(R.string.language_prompt));
		ArrayAdapter<CharSequence> languageAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, languageOptions);
		languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_languageSpinner.setAdapter(languageAdapter);
    
		
		Button button = (Button)this.findViewById(R.id.search_button);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doSearch();
			}
		});
		
		Button b = (Button)this.findViewById(R.id.reset_search_button);
		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				resetSearch();
			}
		});

        // Seeds the list with the placeholder row so it is not blank before any results arrive.
        this.clearAdapter();
		ListView list = (ListView)this.findViewById(R.id.search_results_list);
		list.setAdapter(_adapter);
        
		
		final Intent intent = getIntent();
        // A search intent with a query runs the search at once; any other launch, or a search
        // intent without a query, opens the search UI instead.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            _query = intent.getStringExtra(SearchManager.QUERY);
            if(_query == null)
            	this.onSearchRequested();
            else
            	doSearch();
        }else{
        	this.onSearchRequested();
        }

    }

	/**
	 * Shows a modal progress dialog, runs the network search on a worker thread and applies the
	 * results on the UI thread. The dialog is always dismissed, including when there is no query.
	 * The orientation is locked meanwhile, so a rotation cannot recreate the activity under the
	 * dialog.
	 */
	private void doSearch() {
		_progressDialog = ProgressDialog.show(AuthorSearch.this, "", "Loading. Please wait...", true);
		disableOrientationChange();

		Runnable run = new Runnable(){
			public void run() {
				
				// Created here on first use, so getSearchParams below finds a search object and
				// does not return null.
				if(_search == null){
					_search = new FanfictionNetSearch();
				}
				if(_query != null){
					// The query and the current filter choices go to the search object; a null
					// result is shown as the placeholder row.
					_itemsSet = _search.authorsearch(_query, getSearchParams());
					runOnUiThread(new Runnable(){
						public void run() {
							if(_itemsSet != null)
								_adapter.items = _itemsSet;
							else
								clearAdapter();
	
							_adapter.notifyDataSetChanged();
							// Refills the three spinners from the options the search object now
							// holds, after the results are in place.
							updateSettings(_search);
							_progressDialog.dismiss();
							enableOrientationChange();
						}
					});
				}else{
					// nothing to search for, so don't leave the dialog up
					runOnUiThread(new Runnable(){
						public void run() {
							_progressDialog.dismiss();
							enableOrientationChange();
						}
					});
				}
			}
		};

		// The search runs off the UI thread; the dialog and the orientation lock are released only
		// in the runnable it posts.
		Thread t = new Thread(run);
		t.start();
	}

	/**
	 * Empties the adapter's items vector in place and leaves just the placeholder, so the list has
	 * exactly one row.
	 */
	private void clearAdapter() {
		this._adapter.items.clear();
		this._adapter.items.add(_emptySummary);
		this._adapter.notifyDataSetChanged();
	}

	/**
	 * Drops the stored filter values and returns each spinner to its single prompt entry and to
	 * visible, as after onCreate. The results list is left as it is.
	 */
	private void resetSearch() {
		_searchDic = null;
		
	    @SuppressWarnings("unchecked")
		ArrayAdapter<CharSequence> sectionsAdapter = (ArrayAdapter<CharSequence>) _sectionsSpinner.getAdapter();
	    sectionsAdapter.clear();
	    sectionsAdapter.add(this.getString(R.string.sections_prompt));
	    sectionsAdapter.notifyDataSetChanged();
	    _sectionsSpinner.setVisibility(View.VISIBLE);
	    
	    @SuppressWarnings("unchecked")
		ArrayAdapter<CharSequence> categoryAdapter = (ArrayAdapter<CharSequence>) _categorySpinner.getAdapter();
	    categoryAdapter.clear();
	    categoryAdapter.add(this.getString(R.string.category_prompt));
	    categoryAdapter.notifyDataSetChanged();
	    _categorySpinner.setVisibility(View.VISIBLE);
	    
	    @SuppressWarnings("unchecked")
		ArrayAdapter<CharSequence> languageAdapter = (ArrayAdapter<CharSequence>) _languageSpinner.getAdapter();
	    languageAdapter.clear();
	    languageAdapter.add(this.getString(R.string.language_prompt));
	    languageAdapter.notifyDataSetChanged();
	    _languageSpinner.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds the filter map from the spinner selections: for each non-empty spinner the search
	 * object maps the selected position to a value, and "0" is used when it returns null. Returns
	 * null if no search object exists yet. Example: a section spinner at position 2 whose lookup
	 * gives null puts section=0 into the map.
	 */
	private Dictionary<String, String> getSearchParams() {
		if(_search == null)
			return null;
		if(_searchDic == null)
			_searchDic = new Hashtable<String, String>();      	
		
		// An empty spinner is skipped, so a key stored by an earlier call stays in the reused map
		// unchanged.
		if(_sectionsSpinner.getCount() > 0){
	      	String val = this._search.getSectionValue(_sectionsSpinner.getSelectedItemPosition());
	      	if(val == null){
	      		val = "0";
	      	}
	      	_searchDic.put("section", val);
		}
      	
		if(_languageSpinner.getCount() > 0){
	      	String val = this._search.getLanguageValue(_languageSpinner.getSelectedItemPosition());
	      	if(val == null){
	      		val = "0";
	      	}
	      	_searchDic.put("language", val);
      	}
		
		if(_categorySpinner.getCount() > 0){
	      	String val = this._search.getCategoryValue(_categorySpinner.getSelectedItemPosition());
	      	if(val == null){
	      		val = "0";
	      	}
	      	_searchDic.put("category", val);
      	}
		
		return _searchDic;
	}
	
	/**
	 * Handles a search delivered to the running activity: a search action reruns doSearch with its
	 * query, and when that query is null doSearch only shows and dismisses the dialog; any other
	 * intent reopens the search UI.
	 */
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            _query = intent.getStringExtra(SearchManager.QUERY);
            doSearch();
        }else{
            this.onSearchRequested();
        }
    }
	
	/**
	 * Backs the results list. viewItemMap ties each row view to the result it was last bound to,
	 * so a tap reads the current item even after the view has been recycled for another position.
	 */
	class SearchResultsAdapter extends BaseAdapter {
		public Vector<AuthorSearchResults> items = new Vector<AuthorSearchResults>();
		private Hashtable<View, AuthorSearchResults> viewItemMap = new Hashtable<View, AuthorSearchResults>();
		
		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.elementAt(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.item_story_search, null);
			}
			// Overwritten on each bind, since a recycled view may now show a different result.
			viewItemMap.put(v, items.elementAt(position));
			 
			TextView tv = (TextView)v.findViewById(R.id.text);
			if(tv != null) {
				// Each result's toString is rendered as HTML.
				String text = items.elementAt(position).toString();
				tv.setText(Html.fromHtml(text));
			}
			

            // A new listener is set on each bind; rows with a negative storyCount, such as the
            // placeholder, do nothing when tapped.
            v.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                	AuthorSearchResults sum =  viewItemMap.get(v); 
                    if(sum != null && sum.storyCount >= 0){
                    	launchDialog(sum);
                    }
                }
            });
			
			return v;
		}
	}
    
    /**
     * Passes the chosen author to AuthorView through StoryCache rather than through intent extras,
     * so AuthorView reads it back with StoryCache.getCurrentAuthor.
     */
    protected void launchDialog(AuthorSearchResults sum) {
    	StoryCache.setCurrentAuthor(sum.author);
		Intent myIntent = new Intent(this, AuthorView.class);
		startActivity(myIntent);
	}

    /**
     * Saves the requested orientation and pins the screen to its current one; an orientation that
     * is neither landscape nor portrait gets nosensor. Paired with enableOrientationChange, which
     * restores the saved value.
     */
    private void disableOrientationChange() {
    	_prevOrientation = this.getRequestedOrientation();
    	if (this.getResources().getConfiguration().orientation
    	== Configuration.ORIENTATION_LANDSCAPE) {  
    		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	} else if (this.getResources().getConfiguration().orientation
    		== Configuration.ORIENTATION_PORTRAIT) {
    		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	}else{
    		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    	}
	}
    
    private void enableOrientationChange() {
		this.setRequestedOrientation(_prevOrientation);
	}

	/**
	 * Replaces each spinner's entries with the options the search reports for sections, languages
	 * and categories, and hides any spinner left with no entries. A null option list counts as
	 * empty, so the prompt entry is gone too and the spinner is hidden.
	 */
	@SuppressWarnings("unchecked")
	private void updateSettings(SearchInterface settings){
	    ArrayAdapter<CharSequence> optionslist = (ArrayAdapter<CharSequence>) _sectionsSpinner.getAdapter();
	    optionslist.clear();
	    Vector<CharSequence> newoptions = settings.getSectionOptions();
	    if(newoptions != null){
		    for(int i=0; i<newoptions.size(); i++){
		    	optionslist.add(newoptions.elementAt(i));
		    }
	    }
	    optionslist.notifyDataSetChanged();
	    if(optionslist.getCount() == 0){
	    	_sectionsSpinner.setVisibility(View.GONE);
	    }else{
	    	_sectionsSpinner.setVisibility(View.VISIBLE);
	    }
	    

	    optionslist = (ArrayAdapter<CharSequence>) _languageSpinner.getAdapter();
	    optionslist.clear();
	    newoptions = settings.getLanguageOptions();
	    if(newoptions != null){
		    for(int i=0; i<newoptions.size(); i++){
		    	optionslist.add(newoptions.elementAt(i));
		    }
	    }
	    optionslist.notifyDataSetChanged();
	    if(optionslist.getCount() == 0){
	    	_languageSpinner.setVisibility(View.GONE);
	    }else{
	    	_languageSpinner.setVisibility(View.VISIBLE);
	    }
	    

	    optionslist = (ArrayAdapter<CharSequence>) _categorySpinner.getAdapter();
	    optionslist.clear();
	    newoptions = settings.getCategoryOptions();
	    if(newoptions != null){
		    for(int i=0; i<newoptions.size(); i++){
		    	optionslist.add(newoptions.elementAt(i));
		    }
	    }
	    optionslist.notifyDataSetChanged();
	    if(optionslist.getCount() == 0){
	    	_categorySpinner.setVisibility(View.GONE);
	    }else{
	    	_categorySpinner.setVisibility(View.VISIBLE);
	    }
	}
}
