/*
 * Builds the main menu: a fixed list of labels whose row positions select reading, browsing,
 * search, settings, database export or import, or exit. Resuming a story reads the current story
 * id from preferences and fills the story cache from the database when it is empty. It then loads
 * chapter placeholders around the bookmarked chapter on a worker thread and opens a viewer chosen
 * by a preference. Fetching by id runs the fetch on a worker thread, stores the result in the
 * database and the cache, and reports back on the UI thread. Export and import copy the database
 * file to or from one fixed external storage path.
 */
package com.apps.webreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apps.webreader.datastore.StoryCache;
import com.apps.webreader.datastructs.Bookmark;
import com.apps.webreader.datastructs.Chapter;
import com.apps.webreader.datastructs.Story;
import com.apps.webreader.fanfictionnet.FanfictionNetStoryFetch;
import com.apps.webreader.util.DBHelper;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class MainMenu extends Activity {
    
	/**
	 * Default shared preferences, read for the current story id and the scrolling method.
	 */
	private SharedPreferences _pref;
	/**
	 * Opened in onCreate and replaced after a successful import, so later reads use the imported
	 * file.
	 */
	private DBHelper _db;
	/**
	 * Holds the menu labels; the item click switch depends on their order.
	 */
	private MainMenuAdapter adapter = new MainMenuAdapter();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gives StoryCache this activity as its context before any menu action touches the cache.
        StoryCache.setContext(this);
        setContentView(R.layout.main);
        
        _pref = PreferenceManager.getDefaultSharedPreferences(this);
        _db = new DBHelper(this);
        
        addListContent();
        
        //setup version info field
        TextView version = (TextView) findViewById(R.id.versionText);
        try {
			// Looks up this app's own package to show its version name; if the lookup fails, the
			// field keeps its layout text.
			PackageInfo pi = getPackageManager().getPackageInfo("com.apps.webreader",0);
			version.setText("Version "+pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
        
        // Create the adView
		AdView adView = new AdView(this, AdSize.BANNER, getString(R.string.admobid));
		// The banner goes into the container with this id, so the main layout must provide a
		// RelativeLayout there.
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.addview);
		// Add the adView to it
		layout.addView(adView);
		// Initiate a generic request to load it with an ad
		adView.loadAd(new AdRequest());
		

    }
    
    private void addListContent() {
    	// Labels are appended in display order, so position 0 is resume reading and position 11 is
    	// exit, matching the cases in the click listener below.
    	adapter.items.add(this.getString(R.string.resumereading));
    	adapter.items.add(this.getString(R.string.library));
    	adapter.items.add(this.getString(R.string.search));
    	adapter.items.add(this.getString(R.string.updates));
    	adapter.items.add(this.getString(R.string.byid));
    	adapter.items.add(this.getString(R.string.search_by_author));
    	adapter.items.add(this.getString(R.string.fanfiction_browse));
    	adapter.items.add(this.getString(R.string.bookmarked));
    	adapter.items.add(this.getString(R.string.settings));
    	adapter.items.add(this.getString(R.string.exportstories));
    	adapter.items.add(this.getString(R.string.importstories));
    	adapter.items.add(this.getString(R.string.exit));
    	
    	
    	ListView list = (ListView)findViewById(R.id.main_menu_list);
    	list.setAdapter(adapter);
    	list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
    			// Positions map directly to the labels added above, so inserting or reordering a
    			// label means renumbering these cases.
    			switch (position) {
    			case 0:
    				read();
    				break;
    			case 1:
    			{
    				Intent myIntent = new Intent(view.getContext(), Library.class);
    				startActivity(myIntent);
    				break;
    			}
    			case 2:
    			{
    				Intent myIntent = new Intent(view.getContext(), StorySearch.class);
    				startActivity(myIntent);
    				break;
    			}
    			case 3:
    			{
    				Intent myIntent = new Intent(view.getContext(), Updated.class);
    				startActivity(myIntent);
    				break;
    			}
    			case 4:
    			{
    				launchIdPrompt();
    				break;
    			}
    			case 5:
    			{
    				Intent myIntent = new Intent(view.getContext(), AuthorSearch.class);
    				startActivity(myIntent);
    				break;
    			}
    			case 6:
    			{
    				Intent myIntent = new Intent(view.getContext(), FanfictionBrowse.class);
    				startActivity(myIntent);
    				break;
    			}
    			case 7:
    			{
    				Intent myIntent = new Intent(view.getContext(), SearchmarkActivity.class);
    				startActivity(myIntent);
    				break;
    			}
    			case 8:
    			{
    				Intent myIntent = new Intent(view.getContext(), LibraryPreference.class);
    				startActivity(myIntent);
    				break;
    			}
    			case 9:
    			{
    				// Refreshes the cache context with the clicked view's context before the
    				// export runs in the background.
    				StoryCache.setContext(view.getContext());
    				new ExportDatabaseFileTask().execute("");
    				break;
    			}
    			case 10:
    			{
    				StoryCache.setContext(view.getContext());
    				// The import starts only after Ok is pressed; Cancel just closes the dialog.
    				new AlertDialog.Builder(view.getContext())
    		        .setTitle("Import DB")
    		        .setMessage("Are you sure you want to import the backup DB? Some existing stories maybe lost.")
    		        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    		        	public void onClick(DialogInterface dialog, int whichButton) {
    		        		new ImportDatabaseFileTask().execute("");
    		        	}
    		        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    		        	public void onClick(DialogInterface dialog, int whichButton) {
    		        		dialog.dismiss();
    		        	}
    		        }).show();
    				break;
    			}
    			case 11:
    				// Closes only this activity.
    				MainMenu.this.finish();
    				break;
    			}
    		}
    	});
    }
    
  //launch dialog with story ID prompt
    private void launchIdPrompt() {
		// The number input type limits the keyboard to digits, but the text can still be empty,
		// and it is passed on unchanged as the id.
		final EditText input = new EditText(this); 
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		new AlertDialog.Builder(this)
        .setTitle("Enter Id")
        .setMessage("Enter Fanfiction.net Story Id:")
        .setView(input)
        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        		Editable value = input.getText(); 
        		final String storyId = value.toString();
        		// The fetch goes to the network, so it runs off the UI thread.
        		new Thread(new Runnable() {
        			public void run() {
        				getStory(storyId);
        			}
        		}).start();
        	}
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        		// Canceled.
        		try {
        			dialog.dismiss();
        		} catch (Exception er) {
        			//do nothing
        		}
        	}
        }).show();
    }
    
    //launch story stored in settings
    protected void read() {
    	// Fills the cache from the database only when it holds no stories, so the lookup below can
    	// find the current story on first use.
    	if (StoryCache.getNumStories()==0)
        	StoryCache.insertStories(_db.selectAllStories());
    	
    	// Both the default of -1 and any stored id that is zero or negative mean that no story has
    	// been opened yet.
    	long id = _pref.getLong("currentstoryid",-1);
    	
    	if (id<=0) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage("No current story")
    		       .setCancelable(true)
    		       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		                dialog.cancel();
    		           }
    		       });
    		AlertDialog alert = builder.create();
    		alert.show();
    	} else {
    		// A stored id with no cached story means the story was removed after it was last read.
    		Story curStory = StoryCache.getStory(id);
    		if (curStory==null) {
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
        		builder.setMessage("Current Story has been removed and cannot be found.")
        		       .setCancelable(true)
        		       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
        		           public void onClick(DialogInterface dialog, int id) {
        		                dialog.cancel();
        		           }
        		       });
        		AlertDialog alert = builder.create();
        		alert.show();
    		} else {
    			StoryCache.setCurrentStory(curStory, this);
    			
    			// The progress dialog is kept in a field so the worker thread can dismiss it after
    			// the viewer is launched.
    			_progressDialog = ProgressDialog.show(MainMenu.this, "", 
	                    "Loading. Please wait...", true);
        		
        		//spawn a new thread to improve UI experience
        		Runnable run = new Runnable(){
        			public void run() {
        				Story story = StoryCache.getCurrentStory();
        				// Chapters are loaded only when the story has none, so a story filled by
        				// an earlier read keeps its chapter list.
        				if (story.chapters.isEmpty())
        					loadContent(story);
        				launchStory();
        				_progressDialog.dismiss();
        			}
        		};
        		
        		Thread t = new Thread(run);
        		t.start();
    		}
    	}
    }
    
    //load content, with a default of false for ignoreBookmarks
    private void loadContent(Story story)
	{
		loadContent(story,false);
	}
	
	//this function loads the content of a story from the db into its chapters
	private void loadContent(Story story, boolean ignoreBookmarks)
	{
		// The bookmark is looked up first; when bookmarks are ignored or absent, or the bookmarked
		// chapter is not in the database, chapter 1 is used instead.
		Bookmark bookmark = _db.getBookmarkForStory(story.summary.id);
		Chapter chapter = null;
		//if no bookmark for story, just grab the first chapter
		if (ignoreBookmarks || bookmark==null) {
			//just grab the first chapter
		}
		else {
			//try to get the bookmarked chapter, or just resort to getting the first if fails if null
			chapter = _db.getChapter(bookmark.chapter_id);
		}
		
		// The chapter is still null when bookmarks were ignored, so this test also covers that
		// case and a bookmark whose chapter id no longer resolves.
		if (bookmark==null || chapter==null) {
			chapter = _db.getChapter(1,story.summary.id);
		}
		
		// If even chapter 1 is missing, the story's chapter list is left as it was.
		if (chapter!=null) {
			//fill in the story's chapters with whatever we have in the db
			int numChaps = 1;
			try {
				// A chapter count that does not parse is treated as one chapter and written back
				// as "1".
				numChaps = Integer.parseInt(story.summary.chapters);
			} catch (NumberFormatException e) {
				story.summary.chapters = "1";
			}
			story.chapters.clear();
			// Example: with a count of 3 and the loaded chapter numbered 2, the list becomes an
			// empty chapter 1, the loaded chapter 2 and an empty chapter 3. For a story whose
			// ispreview is not 0, only the loaded chapter is added. A loaded chapter numbered
			// above the count is not added at all.
			for (int i=1;i<=numChaps;i++) {
				if (i==chapter.number) {
					story.chapters.add(chapter);
				} else {
					if (story.summary.ispreview==0) {
						Chapter chap = new Chapter();
						chap.number = i;
						story.chapters.add(chap);
					}
				}
			}
		}
	}
	
	private ProgressDialog _progressDialog;
	private void launchStory() {
    	// Any stored value other than "Scrolling", which is also the default, opens StoryView
    	// instead of WebStoryView.
    	if (_pref.getString("scrollingmethodpref", "Scrolling").equals("Scrolling"))
    	{
    		Intent myIntent = new Intent(this, WebStoryView.class);
    		startActivity(myIntent);
    	}
    	else
    	{
    		Intent myIntent = new Intent(this, StoryView.class);
    		startActivity(myIntent);
    	}
    }

	/**
	 * Fetches a story by id, saves its summary and its first fetched chapter, adds it to the
	 * cache, and then shows the result on the UI thread. A null result is reported as not found.
	 * It runs on a worker thread.
	 */
	protected void getStory(String id) {
		final String message;
		FanfictionNetStoryFetch storyFetch = new FanfictionNetStoryFetch();
        // A null result covers any story the fetch could not return, and nothing is stored in that
        // case.
        Story story = storyFetch.fetchStory(id);
        if (story != null) {
        	
        	_db.insertStory(story.summary);
        	// Only the first fetched chapter is saved, tagged with the story's id before it is
        	// inserted.
        	if (!story.chapters.isEmpty()) {
        		Chapter chap = story.chapters.firstElement();
        		chap.story_id = story.summary.id;
        		_db.insertChapter(chap);
        	}
        	StoryCache.insertStory(story);
            message = "Story " + id + " has been successfully fetched";
        } else {
            message = "Story " + id + " not found";
        }
        // This method runs on a worker thread, so the dialog is built on the UI thread; message is
        // final so the runnable can capture it.
        runOnUiThread(new Runnable() {
        	public void run() {
        		new AlertDialog.Builder(MainMenu.this)
        		.setTitle("Fetch Story Status")
        		.setMessage(message)
        		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
        				dialog.dismiss();
        			}
        		}).show();
        	}
        });
	}
	
	/**
	 * Copies fromFile to toFile, creating the destination folder.
	 * Returns false when the copy fails.
	 */
	private static boolean copyFile(File fromFile, File toFile) {
		try {
			// Creates the destination folder first, since the output stream cannot be opened in a
			// folder that does not exist.
			toFile.getParentFile().mkdirs();
			FileInputStream in = new FileInputStream(fromFile);
			FileOutputStream out = new FileOutputStream(toFile);
			byte[] buffer = new byte[8192];
			int read;
			// Copies in 8192-byte chunks until read returns no more bytes.
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			in.close();
			out.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Export and import share this one path: the database file name inside a FanfictionReader
	 * folder at the external storage root.
	 */
	private File getBackupFile() {
		return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/FanfictionReader/" + DBHelper.DATABASE_NAME);
	}

	/**
	 * Called from onPostExecute, which runs on the UI thread, so the dialog can be shown directly.
	 */
	private void showResult(String message) {
		new AlertDialog.Builder(MainMenu.this)
		.setMessage(message)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		}).show();
	}

	/**
	 * Copies the app's stories database to the FanfictionReader folder on external storage.
	 */
	class ExportDatabaseFileTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... args) {
			// Runs off the UI thread; the returned flag is passed to onPostExecute.
			return copyFile(getDatabasePath(DBHelper.DATABASE_NAME), getBackupFile());
		}

		@Override
		protected void onPostExecute(Boolean success) {
			showResult(success ? "Export successful" : "Export failed");
		}
	}

	/**
	 * Replaces the app's stories database with the copy in the FanfictionReader folder.
	 */
	class ImportDatabaseFileTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... args) {
			File backup = getBackupFile();
			// Returns before touching the live database when no backup file exists.
			if (!backup.exists())
				return false;
			// The live database is deleted before the backup is copied into its path.
			deleteDatabase(DBHelper.DATABASE_NAME);
			return copyFile(backup, getDatabasePath(DBHelper.DATABASE_NAME));
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (success) {
				// Reopen the database so the imported stories are read from here on.
				_db = new DBHelper(MainMenu.this);
				// Reloads every story from the imported database into the cache.
				StoryCache.insertStories(_db.selectAllStories());
			}
			showResult(success ? "Import successful" : "Import failed");
		}
	}

	class MainMenuAdapter extends BaseAdapter {
	    public Vector<String> items = new Vector<String>();

	    public int getCount() {
	        return items.size();
	    }

	    public Object getItem(int position) {
	        return items.elementAt(position);
	    }

	    public long getItemId(int position) {
	        // Row ids are simply the positions.
	        return position;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {
	        View v = convertView;
	        // Reuses a recycled row view when the list passes one and inflates a new row only
	        // otherwise.
	        if (v == null) {
	            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.item_main_menu, null);
	        }
	        TextView tv = (TextView)v.findViewById(R.id.text);
	        // A row without a text view is returned without a label.
	        if (tv!=null) {
	        	String text = items.elementAt(position);
	        	tv.setText(text);
	        }
	        
	        return v;
	    }
	}

    
}
