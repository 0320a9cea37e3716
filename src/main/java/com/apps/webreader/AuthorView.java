/*
 * Lists the stories of the author held as current in StoryCache, one page at a time, and lets the
 * user preview a story or add it to the library. onCreate hides the drawer, adds a hidden "Load
 * More" footer and calls doSearch, which fetches page 1 on a worker thread and shows the footer
 * once the fetch returns; each footer tap fetches the next page and appends it. Tapping a story
 * opens a two-item dialog: preview stores the summary and its first chapter, while adding stores
 * the summary and then each chapter in order behind a progress bar. Both put the resulting Story
 * into StoryCache.
 */
package com.apps.webreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

public class AuthorView extends Activity {
	private DBHelper _db; 
	private FanfictionNetSearch _search;
	private ProgressDialog _progressDialog;
	private int _prevOrientation;
	public static final int HANDLE_TRANSITION_TIME = 100;
	
	private SearchResultsAdapter _adapter;
	protected Vector<StorySummary> _itemsSet;
	/**
	 * Story chosen in launchDialog, read by that dialog's click handler.
	 */
	private StorySummary _currentStory;
	private ListView _listview;

	/**
	 * Footer row reusing the result layout; made visible only after the first fetch returns.
	 */
	private View _footer;
	/**
	 * Last page number requested; doSearch sets it to 1 and loadOneMorePage increments it before
	 * each fetch.
	 */
	private int _numPages;

	private Spinner _sectionsSpinner;
	private Spinner _categorySpinner;
	private Spinner _languageSpinner;
	private Spinner _genreSpinner;
	private Spinner _ratingSpinner;
	private Spinner _wordSpinner;
	private Spinner _statusSpinner;
	
	/**
	 * Story being built by previewStory or addStoryToLibrary and filled by their worker threads.
	 */
	private Story _story;
	
	private String _query;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this._adapter = new SearchResultsAdapter();
        this.setContentView(R.layout.story_search);
        
        _db = new DBHelper(this);
        
	    LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _footer = vi.inflate(R.layout.item_story_search, null);
        
        _listview = (ListView)this.findViewById(R.id.search_results_list);

		SlidingDrawer slider = (SlidingDrawer) this.findViewById(R.id.drawer);
		// The drawer layout is shared with the search screen but has no use here, so it is hidden.
		slider.setVisibility(View.GONE);

		ListView list = (ListView)this.findViewById(R.id.search_results_list);
        TextView internalTextView = (TextView)_footer.findViewById(R.id.text);
        // The footer text is made 10% larger and yellow to set it apart from story rows; a 20 px
        // size becomes 22 px.
        internalTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, internalTextView.getTextSize() * 1.1f);
        internalTextView.setTextColor(0xFFFFFF66);
        internalTextView.setText("Load More");	    
		
        _footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadOneMorePage();
			}
		});
        
        _footer.setVisibility(View.GONE);
        
        // addFooterView is called before setAdapter, which older Android versions require.
        list.addFooterView(_footer);
		list.setAdapter(_adapter);

        doSearch();
    }
	
	/**
	 * Fetches the next page of the current author's stories and appends them to the list, whereas
	 * doSearch replaces it. The page number is incremented before the fetch, so after page 1 the
	 * first tap asks for page 2. Unlike doSearch it does not lock the orientation.
	 */
	protected void loadOneMorePage() {
		_numPages++;
		_progressDialog = ProgressDialog.show(AuthorView.this, "", "Loading. Please wait...", true);

		Runnable run = new Runnable(){
			public void run() {
				
				if(_search == null){
					_search = new FanfictionNetSearch();
				}
				_itemsSet = _search.getAuthorStories(StoryCache.getCurrentAuthor().page_id, _numPages);
				// stories on an author page carry the full author info
				if(_itemsSet != null){
					for(StorySummary sum : _itemsSet)
						sum.author.copy(StoryCache.getCurrentAuthor());
				}
				runOnUiThread(new Runnable(){
					public void run() {
						if(_itemsSet != null)
							_adapter.items.addAll(_itemsSet);

						_adapter.notifyDataSetChanged();
						try{
							_progressDialog.dismiss();
						}catch(Exception e){}
					}
				});
			}
		};

		Thread t = new Thread(run);
		t.start();
	}

	/**
	 * Loads page 1 of the current author's stories. If StoryCache has no current author, no fetch
	 * is made and the dialog is only dismissed. The orientation is locked until then, so a rotation
	 * cannot recreate the activity under the dialog.
	 */
	private void doSearch() {
		// Resets paging so later Load More taps continue from page 2.
		_numPages = 1;
		_progressDialog = ProgressDialog.show(AuthorView.this, "", "Loading. Please wait...", true);
		disableOrientationChange();

		Runnable run = new Runnable(){
			public void run() {
				
				if(_search == null){
					_search = new FanfictionNetSearch();
				}
				if(StoryCache.getCurrentAuthor() != null){
					_itemsSet = _search.getAuthorStories(StoryCache.getCurrentAuthor().page_id, _numPages);
					// stories on an author page carry the full author info
					if(_itemsSet != null){
						int size = _itemsSet.size();
						for(int i=0; i<size; i++){
							StorySummary sum = _itemsSet.elementAt(i);
							sum.author.copy(StoryCache.getCurrentAuthor());
						}
					}
					runOnUiThread(new Runnable(){
						public void run() {
							if(_itemsSet != null)
								_adapter.items = _itemsSet;
							else
								_adapter.items.clear();
	
							_adapter.notifyDataSetChanged();
							_progressDialog.dismiss();
							enableOrientationChange();
							// The footer appears once the first fetch has returned, even when that
							// fetch gave no stories.
							_footer.setVisibility(View.VISIBLE);
						}
					});
				}else{
					runOnUiThread(new Runnable(){
						public void run() {
							_progressDialog.dismiss();
							enableOrientationChange();
						}
					});
				}
			}
		};

		Thread t = new Thread(run);
		t.start();
	}

	/**
	 * Rows show each summary's toString as HTML plus its description, and a tap on any row with a
	 * summary opens launchDialog.
	 */
	class SearchResultsAdapter extends BaseAdapter {
		public Vector<StorySummary> items = new Vector<StorySummary>();
		private Hashtable<View, StorySummary> viewItemMap = new Hashtable<View, StorySummary>();
		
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
			viewItemMap.put(v, items.elementAt(position));
			 
			TextView tv = (TextView)v.findViewById(R.id.text);
			if(tv != null) {
				String text = items.elementAt(position).toString();
				tv.setText(Html.fromHtml(text));
			}
			
			TextView descView = (TextView)v.findViewById(R.id.desc);
			StorySummary sum = items.elementAt(position); 
			if(descView != null && sum != null){
				// The description is set and shown only when it is non-empty, and emptied otherwise.
				if(sum.description.length() > 0){
					descView.setText(Html.fromHtml(sum.description));
					descView.setVisibility(View.VISIBLE);
				}else{
					descView.setText("");
				}
			}

            v.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                	StorySummary sum =  viewItemMap.get(v); 
                    if(sum != null){
                    	launchDialog(sum);
                    }
                }
            });
			
			return v;
		}
	}
	
    /**
     * Shows a two-item list titled with the story's page id; item 0 previews the story and item 1
     * adds it to the library.
     */
    protected void launchDialog(StorySummary sum) {
        final CharSequence[] items = {"Preview", "Add To Library"};
        _currentStory = sum;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Story " + sum.page_id);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if(item == 0){
                    previewStory(_currentStory);
                }else if (item == 1){
                    addStoryToLibrary(_currentStory);
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        
	}
    /**
     * Stores the summary as a library story, then on a worker thread downloads chapters 1 up to
     * the summary's chapter count, saving each to the database and to the Story. The first chapter
     * that comes back null ends the loop, and the Story is cached with the chapters fetched so
     * far. The chapters field must hold a decimal integer. Example: "3" sets the bar's maximum to
     * 3 and fetches chapters 1, 2 and 3, showing progress 0, 1 and 2 before each.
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
		int numChapters = Integer.parseInt(_story.summary.chapters);
		_progressDialog.setMax(numChapters);
		_progressDialog.show();

		Runnable run = new Runnable(){
			public void run() {
				FanfictionNetStoryFetch fetch = new FanfictionNetStoryFetch();
		    	int numChapters = Integer.parseInt(_story.summary.chapters);
		    	// Chapter numbers passed to fetchChapter are 1-based, while the progress value is
		    	// the 0-based loop index.
		    	for(int i=0; i<numChapters; i++) {
		    		_progressDialog.setProgress(i);
		    		_story.summary.ispreview = 0;
		    		Chapter chap = fetch.fetchChapter(_story.summary, i + 1);
		    		if(chap != null) {
		    	    	_db.insertChapter(chap);
		    			_story.chapters.add(chap);
		    		}else{
		    			break;
		    		}
		    	}
		    	StoryCache.insertStory(_story);
		    	_progressDialog.dismiss();
				AuthorView.this.enableOrientationChange();
			}
		};

		// The orientation is locked before the thread starts, and the thread releases it when it
		// ends.
		this.disableOrientationChange();
		Thread t = new Thread(run);
		t.start();
	}
    
    /**
     * Saves the requested orientation and pins the screen to its current one, using nosensor when
     * it is neither landscape nor portrait.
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
    
    /**
     * Restores the orientation saved by the last disableOrientationChange.
     */
    private void enableOrientationChange() {
		this.setRequestedOrientation(_prevOrientation);
	}

	/**
	 * Marks the summary as a preview, stores it, and on a worker thread fetches only chapter 1,
	 * saving it if one is returned; the Story is cached even when that fetch gives null. The
	 * orientation stays locked until the thread finishes.
	 */
	protected void previewStory(StorySummary sum) {
		_story = new Story();
		_story.summary = sum;
		_story.summary.ispreview = 1;
		_db.insertStory(sum);
		
		_progressDialog = ProgressDialog.show(AuthorView.this, "", "Loading. Please wait...", true);
		
		Runnable run = new Runnable(){
			public void run() {
		    	FanfictionNetStoryFetch fetch = new FanfictionNetStoryFetch();
		    	Chapter chap = fetch.fetchChapter(_story.summary, 1);
		    	if(chap != null) {
		    		_db.insertChapter(chap);
		    		_story.chapters.add(chap);
		    	}
			    StoryCache.insertStory(_story);
		    	_progressDialog.dismiss();
				AuthorView.this.enableOrientationChange();
			}
		};

		this.disableOrientationChange();
		Thread t = new Thread(run);
		t.start();
	}
}
