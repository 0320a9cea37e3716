/*
 * Shows the saved searchmarks in a list, taking them from StoryCache when cached and otherwise
 * loading them from the database and caching them. Tapping a row stores that searchmark in
 * _curSearch and opens a dialog to open or delete it. Both actions read that field, so the dialog
 * must set it first. Opening passes the searchmark's name, path and query to FanfictionBrowse;
 * deleting, after confirmation, removes it from the database and reloads both the cache and the
 * list.
 */
package com.apps.webreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.apps.webreader.datastore.StoryCache;
import com.apps.webreader.datastructs.Searchmark;
import com.apps.webreader.util.DBHelper;

import java.util.Hashtable;
import java.util.Vector;

public class SearchmarkActivity extends Activity {
	
	private SearchmarkAdapter _adapter = new SearchmarkAdapter();
	private DBHelper _db;
	/**
	 * The same vector is stored in StoryCache, so the activity and the cache share it.
	 */
	private Vector<Searchmark> _searchmarks;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.searchmark_browse);
        
        _db = new DBHelper(this);
        
        initSearchMarks();
        
        ListView list = (ListView)this.findViewById(R.id.search_results_list);
        
        _adapter.items.addAll(_searchmarks);
        list.setAdapter(_adapter);
    }
    
    private void initSearchMarks() {
    	_searchmarks = StoryCache.getSearchMarks();
    	// Only a null cache triggers a database load; an empty cached vector is used as it is.
    	if (_searchmarks==null) {
        	//load searchmarks from database
        	_searchmarks = _db.selectAllSearchmarks();
        	StoryCache.setSearchMarks(_searchmarks);
        }
    }

    protected void launchDialog(Searchmark sm) {
    	// Kept for the Go To Link and Delete actions, which run later from dialog callbacks.
    	_curSearch = sm;
		final CharSequence[] items = {"Go To Link", "Delete"};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Bookmark "+sm.name);
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	// Item indexes follow the order of the items array above.
		    	if (item==0)
		    		go_to_link();
		    	else if (item==1)
		    		delete_link();
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
    
 // ask if the user really wants to remove the bookmark
	private Searchmark _curSearch;
	protected void delete_link() {
		new AlertDialog.Builder(this)
        .setTitle("Delete Bookmark")
        .setMessage("Are you sure you want to delete this bookmark?")
        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        		deleteLink();
        	}
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        		dialog.dismiss();
        	}
        }).show();
	}

	protected void deleteLink() {
		_db.deleteSearchmark(_curSearch);
		// The cache is cleared and then refilled from the database, so it reflects the deletion.
		StoryCache.setSearchMarks(null);
		_searchmarks = _db.selectAllSearchmarks();
		StoryCache.setSearchMarks(_searchmarks);
		
		this.runOnUiThread(new Runnable() {
            public void run() {
            	// Replaces the adapter's contents with the reloaded list and tells the list view
            	// to redraw.
            	_adapter.items.clear();
        		_adapter.items.addAll(_searchmarks);
        		_adapter.notifyDataSetChanged();
            }
        });
	}

	protected void go_to_link() {
		Intent myIntent = new Intent(this, FanfictionBrowse.class);
		Bundle b = new Bundle();
		// FanfictionBrowse receives the searchmark through these three extras.
		b.putString("title", _curSearch.name);
		b.putString("path", _curSearch.path);
		b.putString("query", _curSearch.query);
		myIntent.putExtras(b);
		startActivity(myIntent);
	}
    
    class SearchmarkAdapter extends BaseAdapter {
	    public Vector<Searchmark> items = new Vector<Searchmark>();
	    /**
	     * Maps each row view to the searchmark it currently shows; a recycled view's entry is
	     * overwritten on each bind, so a click resolves to the row's current item.
	     */
	    private Hashtable<View,Searchmark> viewItemMap = new Hashtable<View,Searchmark>();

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
	            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.item_story_search, null);
	        }
	        viewItemMap.put(v, items.elementAt(position));
	        TextView tv = (TextView)v.findViewById(R.id.text);
	        Searchmark searchmark = items.elementAt(position);
	        if (tv!=null) {
	        	//set text to be displayed for list item
	        	tv.setText(searchmark.name);
	        }
	        
	        // The listener is set again on every bind and looks the searchmark up in the map
	        // instead of capturing the position.
	        v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Searchmark searchmark = viewItemMap.get(v);
					launchDialog(searchmark);
				}
			});
	        
	        return v;
	    }
	}

}
