/*
 * Shows the saved stories as a list and runs each story action from it. At start-up the stories
 * are loaded from the database, stored in StoryCache and turned into rows: one row per story, or
 * one header row per group when a grouping preference is saved. Clicking a header inserts its
 * stories below it, or removes them again. Clicking a story makes it the current story in
 * StoryCache and opens an action menu. Every action (read, update, tag, delete, email, save to
 * external storage, browse author, fix) reads that current story. Slow actions run on a worker
 * thread behind a progress dialog and then refresh the list on the UI thread.
 */
package com.apps.webreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.apps.webreader.datastore.StoryCache;
import com.apps.webreader.datastructs.Bookmark;
import com.apps.webreader.datastructs.Chapter;
import com.apps.webreader.datastructs.Story;
import com.apps.webreader.datastructs.StoryGroup;
import com.apps.webreader.datastructs.StorySummary;
import com.apps.webreader.fanfictionnet.FanfictionNetStoryFetch;
import com.apps.webreader.util.DBHelper;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Library extends Activity {
	private SharedPreferences _pref;
	/**
	 * Passes the clicked group from collapse or expand into the runnable they post; the runnable
	 * reads the field when it runs, not when it is posted.
	 */
	private StoryGroup _curGroup;
	private DBHelper _db;
	/**
	 * The values 0 to 7 are both the stored "librarygroupby" preference and the row indexes of the
	 * group dialog, so the two must stay in the same order.
	 */
	private static final int GROUP_NOTHING = 0;
	private static final int GROUP_AUTHOR = 1;
	private static final int GROUP_TITLE = 2;
	private static final int GROUP_CATEGORY = 3;
	private static final int GROUP_CLASS = 4;
	private static final int GROUP_MISC = 5;
	private static final int GROUP_TYPE = 6;
	private static final int GROUP_TAG = 7;
	/**
	 * Sort keys that match the row indexes of the sort dialog (0 Title, 1 Author, 2 Updated Date)
	 * and pick a comparator in getComparator.
	 */
	private static final int TITLE = 0;
	private static final int AUTHOR = 1;
	private static final int UPDATED = 2;
	private ProgressDialog _progressDialog;
	private AlertDialog _alertDialog;
	private Spinner _fromSpinner;
	private Spinner _toSpinner;
	/**
	 * The orientation request saved by disableOrientationChange and put back by
	 * enableOrientationChange.
	 */
	private int _prevOrientation;
	private Button _ok;
	private Button _cancel;
	/**
	 * Master list of every story; regrouping always rebuilds the adapter rows from it, and an
	 * ungrouped sort replaces it with the sorted copy.
	 */
	private Vector<Story> _stories;
	private LibraryAdapter _adapter = new LibraryAdapter();
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.library);

		_pref = PreferenceManager.getDefaultSharedPreferences(this);
		_db = new DBHelper(this);
		addListContent();
		
     	AdView adView = new AdView(this, AdSize.BANNER, getString(R.string.admobid));
        
        // Add the adView to it
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.addview);
        layout.addView(adView);
        
        // Initiate a generic request to load it with an ad
        adView.loadAd(new AdRequest());
        
        // Runs after addListContent so there are rows to sort. In the ungrouped layout this also
        // rewrites the grouping preference as 0.
        sortList(UPDATED);

	}
	
	/**
	 * Loads every story from the database into _stories and StoryCache, then turns the stories
	 * into rows with the saved grouping and attaches the adapter to the list view.
	 */
	private void addListContent() {
		//populate all the stories from the database.
		_stories = _db.selectAllStories();
		
		//cache the stories. maybe we shouldnt cache all of them
		//as that could potentially eat up memory
		StoryCache.insertStories(_stories);
		
		Vector<StoryGroup> groups = groupStories(_stories);
		
		_adapter.items = groups;
		ListView list = (ListView) findViewById(R.id.library_list);
		list.setAdapter(_adapter);
	}
	
	/**
	 * Buckets each story into a named StoryGroup by the chosen field and appends the groups to the
	 * given vector. Names are HTML-decoded, and a story whose field is empty (or whose author is
	 * null) goes into "unknown". Returns the group names in the order they were first seen; the
	 * groups themselves end up sorted by name.
	 */
	private Vector<String> groupTypes(int groupby, Vector<Story> stories, Vector<StoryGroup> groups) {
		Vector<String> groupNames = new Vector<String>();
		int size = stories.size();
		for (int i=0; i<size; i++) {
			String name = "unknown";
			Story story = stories.elementAt(i);
			if (groupby == GROUP_AUTHOR) {
				if (story.summary.author != null)
					name = Html.fromHtml(story.summary.author.name).toString();
			} else if (groupby == GROUP_TITLE) {
				// Title grouping uses only the first character, in upper case, so "apple" and
				// "Axe" both land in group "A".
				if (story.summary.title.length() > 0)
					name = Html.fromHtml(story.summary.title).toString().toUpperCase().charAt(0)+"";
			} else if (groupby == GROUP_CATEGORY) {
				if (story.summary.category.length() > 0)
					name = Html.fromHtml(story.summary.category).toString();
			} else if (groupby == GROUP_CLASS) {
				if (story.summary.classification.length() > 0)
					name = Html.fromHtml(story.summary.classification).toString();
			} else if (groupby == GROUP_MISC) {
				if (story.summary.misc.length() > 0)
					name = Html.fromHtml(story.summary.misc).toString();
			} else if (groupby == GROUP_TYPE) {
				// When the type is empty, the category is used instead, and "unknown" only when
				// both are empty.
				if (story.summary.type.length() > 0)
					name = Html.fromHtml(story.summary.type).toString();
				else if (story.summary.category.length() > 0)
					name = Html.fromHtml(story.summary.category).toString();
			} else if (groupby == GROUP_TAG) {
				if (story.summary.tag.length() > 0)
					name = Html.fromHtml(story.summary.tag).toString();
			}
			
			// groupNames keeps names unique, so at most one group matches here and the story is
			// added to exactly that one.
			if (groupNames.contains(name)) {
				for (int j=0; j<groups.size(); j++) {
					StoryGroup group = groups.elementAt(j);
					if (group.name.equals(name)) {
						group.stories.add(story);
					}
				}
			} else {
				groupNames.add(name);
				StoryGroup group = new StoryGroup();
				group.stories = new Vector<Story>();
				group.stories.add(story);
				group.name = name;
				groups.add(group);
			}
		}
		
		// String.compareTo is case-sensitive, so "Zed" sorts before "abc" and an "unknown" group
		// falls among the lower-case names.
		Collections.sort(groups, new Comparator<StoryGroup>() {

			public int compare(StoryGroup object1, StoryGroup object2) {
				return object1.name.compareTo(object2.name);
			}
			
		});
		return groupNames;
	}
	
	/**
	 * Reads the grouping preference and builds the adapter rows. Values 1 to 7 give grouped header
	 * rows; 0, any other number, or a value that fails to parse gives one single-story row per
	 * story, in _stories order.
	 */
	private Vector<StoryGroup> groupStories(Vector<Story> stories) {
		Vector<StoryGroup> groups = new Vector<StoryGroup>();
		int groupby = GROUP_NOTHING;
		try {
			groupby = Integer.parseInt(_pref.getString("librarygroupby", "0"));
		} catch (Exception e) {
			
		}
		
		if (groupby == GROUP_AUTHOR) {
			groupTypes(groupby, stories, groups);
		} else if (groupby == GROUP_TITLE) {
			groupTypes(groupby, stories, groups);
		} else if (groupby == GROUP_CATEGORY) {
			groupTypes(groupby, stories, groups);
		} else if (groupby == GROUP_CLASS) {
			groupTypes(groupby, stories, groups);
		} else if (groupby == GROUP_MISC) {
			groupTypes(groupby, stories, groups);
		} else if (groupby == GROUP_TYPE) {
			groupTypes(groupby, stories, groups);
		} else if (groupby == GROUP_TAG) {
			groupTypes(groupby, stories, groups);
		} else {
			// Each ungrouped row holds its story in group.story and leaves stories unset, which is
			// how the adapter tells story rows from header rows.
			int size = stories.size();
			for (int i=0; i<size; i++) {
				StoryGroup group = new StoryGroup();
				group.story = stories.elementAt(i);
				groups.add(group);
			}
		}
		
		return groups;
	}

	/**
	 * Feeds the list view from items. A row with a non-null story is drawn as a story; any other
	 * row is a group header.
	 */
	class LibraryAdapter extends BaseAdapter {

		//each item is either a single story or a named group of stories
		public Vector<StoryGroup> items = new Vector<StoryGroup>();
		/**
		 * Remembers which row each view currently shows. Because views are recycled, the entry is
		 * overwritten on every getView, so click listeners look up the row at click time instead
		 * of capturing it.
		 */
		private Hashtable<View, StoryGroup> viewItemMap = new Hashtable<View, StoryGroup>();
		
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
				LayoutInflater vi = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.item_library, null);
			}

			// Must be updated before the listeners below run, since they find their row only
			// through this map.
			viewItemMap.put(v, items.elementAt(position));
			StoryGroup storyGroup = items.elementAt(position);
				// Story row: the summary text, the description (hidden when empty), the new marker
				// when isread is 0 and the preview marker when ispreview is above 0. The updated
				// marker is always hidden.
				if (storyGroup.story != null) {
					Story story = storyGroup.story;
					TextView tv = (TextView) v.findViewById(R.id.text);
					if(tv != null) {
						String text = story.summary.toString();
						tv.setTextSize(15);
						tv.setTextColor(0xFFDDDDDD);
						tv.setText(Html.fromHtml(text));
					}
					
					TextView tv1 = (TextView) v.findViewById(R.id.desc);
					StorySummary sum = story.summary;
					if (tv1 != null && sum != null && sum.description.length() > 0) {
						tv1.setText(Html.fromHtml(sum.description));
						tv1.setVisibility(View.VISIBLE);
					} else {
						tv1.setVisibility(View.GONE);
					}
					
					ImageView iv = (ImageView) v.findViewById(R.id.newstory);
					if (iv != null) {
						if (story.summary.isread == 0) {
							iv.setVisibility(View.VISIBLE);
						} else {
							iv.setVisibility(View.GONE);
						}
					}
					
					iv = (ImageView) v.findViewById(R.id.updated);
					if (iv != null) {
						iv.setVisibility(View.GONE);
					}
					
					iv = (ImageView) v.findViewById(R.id.preview);
					if (iv != null) {
						if (story.summary.ispreview > 0) {
							iv.setVisibility(View.VISIBLE);
						} else {
							iv.setVisibility(View.GONE);
						}
					}
					
					// A recycled view may have been a header before, so the listener is replaced
					// on every bind.
					v.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							Story story = viewItemMap.get(v).story;
							if (story != null)
								launchDialog(story);
						}
					});
					
				} else {
					TextView tv = (TextView) v.findViewById(R.id.text);
					if(tv != null) {
						// A header whose stories vector is unset is given an empty one so the
						// count below reads 0.
						if (storyGroup.stories == null) {
							storyGroup.stories = new Vector<Story>();
						}
						
						// Header label is the group name followed by its story count, for example
						// "Smith(3)".
						String text = storyGroup.name+"("+storyGroup.stories.size()+")";
						tv.setTextSize(20);
						tv.setTextColor(0xFFFFFF66);
						tv.setText(Html.fromHtml(text));
					}
					
					tv = (TextView) v.findViewById(R.id.desc);
					tv.setVisibility(View.GONE);
					
					ImageView iv = (ImageView) v.findViewById(R.id.newstory);
					if (iv != null) {
						// The header shows the new marker if at least one story in the group has
						// isread 0; an empty group shows no marker.
						boolean isread = true;
						for (int i=0; i<storyGroup.stories.size(); i++) {
							if (storyGroup.stories.elementAt(i).summary.isread == 0) {
								isread  = false;
								break;
							}
						}
						
						if (!isread) {
							iv.setVisibility(View.VISIBLE);
						} else {
							iv.setVisibility(View.GONE);
						}
					}
					
					iv = (ImageView) v.findViewById(R.id.updated);
					if (iv != null) {
						iv.setVisibility(View.GONE);
					}
					
					iv = (ImageView) v.findViewById(R.id.preview);
					if (iv != null) {
						iv.setVisibility(View.GONE);
					}
					
					// Toggles the group. The isexpanded flag is flipped at once by expand or
					// collapse, while the list changes later on the UI thread.
					v.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							StoryGroup storyGroup = viewItemMap.get(v);
							if (storyGroup != null) {
								if (!storyGroup.isexpanded) {
									expand(storyGroup);
								} else {
									collapse(storyGroup);
								}
							}
						}
					});
				}

			return v;
		}
	}
	
	/**
	 * Removes the rows right after the group's header, as many as the group has stories. This
	 * assumes those rows are the ones expandInUIthread inserted. If the group is not in items,
	 * position stays at the list size and nothing is removed.
	 */
	private void collapseInUIthread(StoryGroup storyGroup) {
		
		if (storyGroup == null || storyGroup.stories == null || storyGroup.stories.isEmpty()) {
			return;
		}
		
		// Rows are matched by reference, so only this exact StoryGroup object counts, not an equal
		// one.
		int position = _adapter.items.size();
		int adaptersize = _adapter.items.size();
		for (int i=0; i<adaptersize; i++) {
			if (storyGroup == _adapter.items.elementAt(i)) {
				position = i+1;
				break;
			}
		}
		
		int size = storyGroup.stories.size();
		// Removing at the same index each time pulls the next row into that place. Example: header
		// at 2 with 3 stories, so indexes 3, 3, 3 are removed, which were rows 3, 4 and 5.
		for (int i=0; i<size; i++) {
			if (position < _adapter.items.size()) {
				_adapter.items.remove(position);
			}
		}
		
		_adapter.notifyDataSetChanged();
	}
	
	/**
	 * Does nothing if the group is already collapsed, so a repeated click cannot remove more rows
	 * than were inserted.
	 */
	private void collapse(StoryGroup storyGroup) {
		//remove the inner stories from the list
		if (storyGroup.isexpanded) {
			storyGroup.isexpanded = false;
			_curGroup = storyGroup;
			runOnUiThread(new Runnable() {
				
				public void run() {
					collapseInUIthread(_curGroup);
				}
			});
		}
	}
	
	/**
	 * Inserts one new single-story row per story right after the group's header. A group not found
	 * in items has its stories appended at the end.
	 */
	private void expandInUIthread(StoryGroup storyGroup) {

		if (storyGroup == null || storyGroup.stories == null || storyGroup.stories.isEmpty()) {
			return;
		}
		
		//find the position
		int position = _adapter.items.size();
		int adaptersize = _adapter.items.size();
		for (int i=0; i<adaptersize; i++) {
			if (storyGroup == _adapter.items.elementAt(i)) {
				position = i+1;
				break;
			}
		}
		
		int size = storyGroup.stories.size();
		// Inserting from the last story back to the first at one fixed index keeps the group's
		// order. Example: header at 2 with stories a, b, c; inserting c, then b, then a at 3
		// leaves a, b, c at 3, 4 and 5.
		for (int i=size-1; i>=0; i--) {
			StoryGroup newstory = new StoryGroup();
			newstory.story = storyGroup.stories.elementAt(i);
			_adapter.items.insertElementAt(newstory, position);
		}
		
		_adapter.notifyDataSetChanged();
	}
	
	/**
	 * Does nothing if the group is already expanded, so its stories are never inserted twice.
	 */
	private void expand(StoryGroup storyGroup) {
		if (!storyGroup.isexpanded) {
			storyGroup.isexpanded = true;
			_curGroup = storyGroup;
			runOnUiThread(new Runnable() {
				
				public void run() {
					expandInUIthread(_curGroup);
				}
			});
		}
	}
	
	/**
	 * Sets the clicked story as StoryCache's current story before showing the menu, since every
	 * menu action reads the story from there rather than taking it as an argument.
	 */
	private void launchDialog(Story story) {
		//set the current story to show stories from
		StoryCache.setCurrentStory(story,this);
		
		// The position of each label is the item index checked in onClick below, so reordering
		// these means reordering those branches too.
		CharSequence[] items = {"Check Updates", "Read", "Tag", "Delete", "Email Story", 
				"Save To SD Card", "Browse Author", "Fix"};
		
		// For a preview story the first entry is relabelled but still runs check_updates, which
		// clears ispreview after fetching.
		if (story.summary.ispreview > 0) {
			items[0] = "Fetch Rest of Story";
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Story "+story.summary.page_id);
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        if (item == 0) {
		        	check_updates();
		        } else if (item == 1) {
		        	read();
		        } else if (item == 2) {
		        	launchTagDialog();
		        } else if (item == 3) {
		        	deleteStoryPrompt();
		        } else if (item == 4) {
		        	emailStoryPrompt();
		        } else if (item == 5) {
		        	saveToSDCard();
		        } else if (item == 6) {
		        	browseAuthor();
		        } else if (item == 7) {
		        	fix();
		        }
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Prompts for a tag, pre-filled with the current tag, and hands the entered text to
	 * tagCurrentStory. Returns without a dialog if no current story is set.
	 */
	protected void launchTagDialog() {
		//get a reference to the edit text view
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        Story story = StoryCache.getCurrentStory();
        if (story == null || story.summary == null)
        	return;
        
        input.setText(story.summary.tag);
        new AlertDialog.Builder(this).setTitle("Enter Tag").setMessage("Enter Tag:")
          .setView(input).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
          
        	public void onClick(DialogInterface dialog, int whichButton) {
                Editable value = input.getText(); 
                tagCurrentStory(value.toString());
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        	
        	public void onClick(DialogInterface dialog, int whichButton) {
        		try {
        			dialog.dismiss();
        		} catch (Exception e) {
        			//do nthing
        		}
            }
        }).show();
	}
	
	/**
	 * Stores the new tag on the current story, saves it, and regroups with the saved preference,
	 * so a tag change moves the story at once when grouping by tag. The parse fallback of 0
	 * matches groupStories.
	 */
	protected void tagCurrentStory(String tag) {
		Story story = StoryCache.getCurrentStory();
		if (story == null || story.summary == null) {
			return;
		}
		
		story.summary.tag = tag;
		_db.updateStory(story); //probably should error check
		int groupby = 0;
		try {
			groupby = Integer.parseInt(_pref.getString("librarygroupby", "0"));
		} catch (Exception e) {
			
		}
		// groupStoriesBy also writes the preference back, so here it rewrites the same value and
		// rebuilds the rows.
		groupStoriesBy(groupby);
	}

	/**
	 * Runs the fetcher's fixSummary on the current story's summary on a worker thread and saves
	 * the result. The spinner dialog cannot be cancelled and is closed only when the work ends.
	 */
	protected void fix() {
		_progressDialog = new ProgressDialog(Library.this);
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		_progressDialog.setMessage("Loading. Please Wait...");			
		_progressDialog.setCancelable(false);
		_progressDialog.show();
		
		//fix the story in the background while the wait dialog is shown
		Runnable run = new Runnable() {
			
			public void run() {
				Story story = StoryCache.getCurrentStory();
				FanfictionNetStoryFetch storyFetch = new FanfictionNetStoryFetch();
				
				storyFetch.fixSummary(story.summary);
				
				//then update the story in the database
				_db.updateStory(story); //probably should error check
				_progressDialog.dismiss();
				refresh();
			}
		};
		
		Thread t = new Thread(run);
		t.start();
	}

	/**
	 * Opens AuthorSearch as a search intent with the author's name as the query. Does nothing if
	 * the story, summary or author is missing.
	 */
	protected void browseAuthor() {
		Story story = StoryCache.getCurrentStory();
		if (story != null && story.summary != null && story.summary.author != null) {
			String author = story.summary.author.name;
			Intent myIntent = new Intent(Library.this, AuthorSearch.class);
			myIntent.setAction(Intent.ACTION_SEARCH);
	        myIntent.putExtra(SearchManager.QUERY, author);
	        startActivity(myIntent);
		}
	}

	/**
	 * Asks for confirmation; only the Ok button deletes the current story.
	 */
	private void deleteStoryPrompt() {
		new AlertDialog.Builder(this).setTitle("Delete Story").setMessage("Are you sure you want to delete this story?")
        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        
        	public void onClick(DialogInterface dialog, int whichButton) {
        		deleteStory();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        	
        	public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        }).show();
	}
	
	/**
	 * Builds the chapter-range dialog for emailing. Both spinners list 1 to the chapter count, and
	 * picking a start chapter shrinks the end list so it can't go below the start. Ok launches the
	 * email intent with the chosen range and then closes the dialog.
	 */
	private void emailStoryPrompt() {
		Story story = StoryCache.getCurrentStory();
		if (story == null || story.summary == null)
			return;
		
		_alertDialog = null;
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		
		View layout = inflater.inflate(R.layout.select_chapter_range_dialog, null);
		
		_fromSpinner = (Spinner) layout.findViewById(R.id.fromchapter);
		Vector<CharSequence> optionslist = new Vector<CharSequence>();
		
		// A chapter count that does not parse as a number falls back to a single chapter.
		int numchaps = 1;
		try {
			numchaps = Integer.parseInt(story.summary.chapters);
		} catch (NumberFormatException e) {
			
		}
		
		for (int i=0; i<numchaps; i++) {
			optionslist.add(""+(i+1));
		}
		
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, optionslist);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_fromSpinner.setAdapter(adapter);
		// This listener uses _toSpinner, which is assigned further down but before the dialog is
		// shown, so it is set by the time a selection arrives.
		_fromSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				Story story = StoryCache.getCurrentStory();
				if (story == null || story.summary == null)
					return;
				
				ArrayAdapter<CharSequence> optionslist = (ArrayAdapter<CharSequence>)(_toSpinner.getAdapter());
				optionslist.clear();
				
				int numchaps = 1;
				
				try {
					numchaps = Integer.parseInt(story.summary.chapters);
				} catch (NumberFormatException e) {
					
				}
				
				// The end list restarts at the chosen start. Example: 5 chapters and start "3"
				// (pos 2) give end options 3, 4 and 5.
				for (int i=pos; i<numchaps; i++) {
					optionslist.add(""+(i+1));
				}
				optionslist.notifyDataSetChanged();
			}
			
			public void onNothingSelected(AdapterView<?> arg0) {
			}
			
		});
		
		_toSpinner = (Spinner) layout.findViewById(R.id.tochapter);
		optionslist = new Vector<CharSequence>();
		for (int i=0; i<numchaps; i++) {
			optionslist.add(""+(i+1));
		}
		
        ArrayAdapter<CharSequence> adapter1 = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, optionslist);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_toSpinner.setAdapter(adapter1);
		
        _ok = (Button) layout.findViewById(R.id.ok);
		_cancel = (Button) layout.findViewById(R.id.cancel);

		_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (_alertDialog != null) {
					_alertDialog.dismiss();
				}
			}
		});

		// _alertDialog is assigned only after these buttons are wired, so both handlers check it
		// for null.
		_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				launchEmailIntent();
				if (_alertDialog != null) {
					_alertDialog.dismiss();
				}
			}
		});
        
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		_alertDialog = builder.create();
		_alertDialog.show();
	}
	
	/**
	 * Shows a message with a single OK button; it can't be dismissed by back or an outside tap.
	 */
	private void showAlert(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg)
		       .setCancelable(false)
		       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Sends the chosen chapter range as files attached to one ACTION_SEND_MULTIPLE intent.
	 * Chapters must already be saved to external storage; the first chapter without a path or file
	 * stops the whole send with an alert. The chapter list is rebuilt from the database before the
	 * worker starts.
	 */
	protected void launchEmailIntent() {
		
		final Story currentStory = StoryCache.getCurrentStory();
		
		if (currentStory == null) {
			showToast("No Story Selected", Toast.LENGTH_LONG);
			return;
		}
		
		//first load all from the database so we already have them in story
		//before looking them up on the sd card
		loadContent(currentStory,true);
		
		// The dialog is created on the UI thread here, while the worker below closes it on every
		// path it ends by.
		_progressDialog = new ProgressDialog(this);
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		_progressDialog.setMessage("Loading Email Attachments...");	
		_progressDialog.setCancelable(false);
		_progressDialog.show();
		
		Runnable run = new Runnable() {
			
			public void run() {
				
				Story story = StoryCache.getCurrentStory();
				// The spinners hold numbers as strings; a failed parse or an empty selection gives
				// chapter 1.
				int fromchp = 1;
				try {
					fromchp = Integer.parseInt((String)_fromSpinner.getSelectedItem());
				} catch (Exception e) {
					//do nthing
				}
				
				int tochp = 1;
				try {
					tochp = Integer.parseInt((String)_toSpinner.getSelectedItem());
				} catch (Exception e) {
					//do nthing
				}
				
				final Intent i = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
				i.setType("text/plain");
				i.putExtra(android.content.Intent.EXTRA_EMAIL  , new String[]{""});
				i.putExtra(android.content.Intent.EXTRA_SUBJECT, story.summary.title+" Chapters "+fromchp+" to "+tochp);
				i.putExtra(android.content.Intent.EXTRA_TEXT   , "Story Attached");
				
				ArrayList<Uri> uris = new ArrayList<Uri>();
				Story currentStory = StoryCache.getCurrentStory();
				String rootpath = Environment.getExternalStorageDirectory().getAbsolutePath();
				// Files are read from the same per-story folder and per-chapter names that
				// saveToSDCard writes. The loop runs j from fromchp-1 below tochp and below the
				// chapter count, so chapters 2 to 4 give j = 1, 2, 3.
				File outputdir = new File(rootpath+"/FanfictionReader/stories/"+currentStory.summary.id+"/");
				
				//check if the file exists and report error
				for (int j=fromchp-1; j<tochp && j<story.chapters.size(); j++) {
					Chapter chapter = currentStory.chapters.elementAt(j);
					// A chapter with _state 1 is replaced by its database copy so its path is
					// current; if the database has no copy, that chapter is left out without an
					// error.
					if (chapter._state == 1) {
						Chapter dbchapter = _db.getChapter(chapter.number, currentStory.summary.id);
						if (dbchapter != null) {
							chapter.copy(dbchapter);
						} else {
							//chapter is missing from the database so skip it
							continue;
						}
					}
					
					// An empty path means this chapter was never saved, so the send is abandoned.
					// The alert goes to the UI thread because this code runs on the worker.
					if (chapter.path == null || chapter.path.length()==0) {
						_progressDialog.dismiss();
						enableOrientationChange();
						runOnUiThread(new Runnable() {
							
							public void run() {
								showAlert("Story has not been saved to SD Card. Please do that first");
							}
						});
						return;
					}
					
					// The file is named only by the chapter number, for example
					// ".../stories/<id>/3" for chapter 3.
					File outputfile = new File(outputdir, chapter.number+"");
					if (!outputfile.exists()) {
						_progressDialog.dismiss();
						enableOrientationChange();
						runOnUiThread(new Runnable() {
							
							public void run() {
								showAlert("Some of the chapters specified cannot be found on the SD Card.");
							}
						});
						return;
					}
					
					Uri u = Uri.fromFile(outputfile);
					uris.add(u);
				}
				
				// Every checked chapter was added to uris, in order, before the intent is sent.
				i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
				
				// If no app can handle the intent, the error is ignored and the dialog is still
				// closed below.
				try {
					startActivity(Intent.createChooser(i, "Send mail..."));
				}
				catch (ActivityNotFoundException ex) {
				}
				
				_progressDialog.dismiss();
				enableOrientationChange();
			}
		};
		
		// The screen orientation is locked before the worker starts, so a rotation can't recreate
		// the activity while the dialog is up; the worker unlocks it on every exit path.
		disableOrientationChange();
		Thread t = new Thread(run);
		t.start();
	}
	
	/**
	 * Deletes the current story from the database and the cache, then rebuilds the list on the UI
	 * thread.
	 */
	protected void deleteStory() {
		Story currentStory = StoryCache.getCurrentStory();
		_db.deleteStory(currentStory);
		StoryCache.removeStory(currentStory);
		
		runOnUiThread(new Runnable() {
			public void run() { 
				Story currentStory = StoryCache.getCurrentStory();
				removeStoryFromAdapter(currentStory, null);
			}
		});
	}
	
	/**
	 * Removes the first story in _stories with the same summary id, then rebuilds all rows from
	 * _stories with the saved grouping. Because rows are rebuilt, stories inserted by expanding a
	 * header are no longer shown. The storyGroup argument is not read, and the method returns
	 * false.
	 */
	protected boolean removeStoryFromAdapter(Story currentStory, StoryGroup storyGroup) {
		int size = _stories.size();
		for (int i=0; i<size; i++) {
			Story story = _stories.elementAt(i);
			// Stories are matched by summary id, not by reference, so a different object with the
			// same id is removed too.
			if (story != null && story.summary.id == currentStory.summary.id) {
				_stories.remove(i);
				break;
			}
		}
		
		Vector<StoryGroup> groups = groupStories(_stories);
		_adapter.items.removeAllElements();
		_adapter.items.addAll(groups);
		_adapter.notifyDataSetChanged();
		return false;
	}

	/**
	 * Opens the current story in a reader on a worker thread. The chapter list is built from the
	 * database only when it is empty, so a list loaded earlier is reused.
	 */
	protected void read() {
		
		_progressDialog = ProgressDialog.show(this, "",
				"Loading. Please wait...", true);
		//load the story in the background while the wait dialog is shown
		Runnable run = new Runnable() {
			
			public void run() {
				Story story = StoryCache.getCurrentStory();
				// loadContent without ignoring bookmarks, so the bookmarked chapter is the one
				// loaded with content.
				if (story.chapters.isEmpty()) {
					loadContent(story);
				}
				launchStory();
				_progressDialog.dismiss();
			}
		};
		
		Thread t = new Thread(run);
		t.start();
	}

	/**
	 * The "scrollingmethodpref" preference picks the reader: "Scrolling", which is also the
	 * default, opens WebStoryView, and any other value opens StoryView.
	 */
	private void launchStory() {
		if (_pref.getString("scrollingmethodpref", "Scrolling").equals("Scrolling")) {
			Intent myIntent = new Intent(Library.this, WebStoryView.class);
			Library.this.startActivity(myIntent);
		} else {
			Intent myIntent = new Intent(Library.this, StoryView.class);
			Library.this.startActivity(myIntent);
		}
	}

	/**
	 * Fetches updates for the current story on a worker thread, saves it, and refreshes the list.
	 * The chapters are loaded first if empty, so the fetcher gets a filled chapter list.
	 */
	protected void check_updates() {
		
		_progressDialog = new ProgressDialog(Library.this);
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		_progressDialog.setMessage("Loading. Please Wait...");			
		_progressDialog.setCancelable(false);
		_progressDialog.show();
		
		//check for updates in the background while the wait dialog is shown
		Runnable run = new Runnable() {
			
			public void run() {
				Story story = StoryCache.getCurrentStory();
				//load the chapters first if they have not been loaded yet
				if (story.chapters.isEmpty()) {
					loadContent(story);
				}
				FanfictionNetStoryFetch storyFetch = new FanfictionNetStoryFetch();
				storyFetch.updateStory(story);
				// Set after the fetch so a story that was a preview is saved as a full story.
				story.summary.ispreview = 0; //make sure this is set to 0
				
				//then update the story in the database
				_db.updateStory(story);
				_progressDialog.dismiss();
				refresh();
			}
		};
		
		Thread t = new Thread(run);
		t.start();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
		
		// The four library menu items are handled here and consume the event; any other item goes
		// to the default handling.
		switch(item.getItemId()) {
		case R.id.updateall:
			checkAllStories();
			break;
		case R.id.sort:
			launchSortDialog();
			break;
		case R.id.group:
			launchGroupDialog();
			break;
		case R.id.fixall:
			fixAllStories();
			break;
			
		default:
			retval = super.onOptionsItemSelected(item);
			break;
		}
		
		return retval;
	}

	/**
	 * Row order matches the GROUP_ constants, so the clicked index is passed on as the grouping
	 * value: "Section" is category, "Characters" is misc and "Subsection" is type.
	 */
	private void launchGroupDialog() {
		CharSequence[] items = {"Nothing", "Author", "Title" , "Section", "Class",
				"Characters", "Subsection", "Tag"};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Group By");
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, final int item) {
		    	// The preference commit runs on a worker thread; groupStoriesBy posts the list
		    	// rebuild back to the UI thread itself.
		    	Thread t = new Thread(new Runnable() {
					
					public void run() {
						groupStoriesBy(item);
					}
				});
		    	
		    	t.start();
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Saves the grouping as the "librarygroupby" string and rebuilds the rows from _stories. A
	 * value outside 0 to 7 leaves the preference unchanged but the rows are still rebuilt.
	 */
	private void groupStoriesBy(final int listitem) {
		switch (listitem) {
		case Library.GROUP_NOTHING:
			Editor editor = _pref.edit();
    		editor.putString("librarygroupby", "0");
    		editor.commit();
			break;
		case Library.GROUP_AUTHOR:
			editor = _pref.edit();
    		editor.putString("librarygroupby", "1");
    		editor.commit();
			break;
		case Library.GROUP_TITLE:
			editor = _pref.edit();
    		editor.putString("librarygroupby", "2");
    		editor.commit();
    		break;
		case Library.GROUP_CATEGORY:
			editor = _pref.edit();
    		editor.putString("librarygroupby", "3");
    		editor.commit();
    		break;
		case Library.GROUP_CLASS:
			editor = _pref.edit();
    		editor.putString("librarygroupby", "4");
    		editor.commit();
    		break;
		case Library.GROUP_MISC:
			editor = _pref.edit();
    		editor.putString("librarygroupby", "5");
    		editor.commit();
    		break;
		case Library.GROUP_TYPE:
			editor = _pref.edit();
    		editor.putString("librarygroupby", "6");
    		editor.commit();
    		break;
		case Library.GROUP_TAG:
			editor = _pref.edit();
    		editor.putString("librarygroupby", "7");
    		editor.commit();
    		break;
		}
		
		// groupStories reads the preference back, so the commit above has to finish first. commit
		// writes it before returning, so the rebuild sees the new value.
		runOnUiThread(new Runnable() {
		    public void run() {
		    	Vector<StoryGroup> groups = groupStories(_stories);

				_adapter.items.removeAllElements();
				_adapter.items.addAll(groups);
				_adapter.notifyDataSetChanged();
		    }
		});
		
	}

	/**
	 * The clicked index is passed straight to sortList, so these labels must stay in TITLE,
	 * AUTHOR, UPDATED order.
	 */
	private void launchSortDialog() {
		CharSequence[] items = {"Title", "Author", "Updated Date"};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Sort By");
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	// sortList reorders the vectors the list draws from, so it stays on the UI thread.
		    	sortList(item);
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Returns a comparator for the sort key. An unknown key gets one that calls every pair equal;
	 * Collections.sort is stable, so that leaves the order unchanged.
	 */
	private Comparator<Story> getComparator(int sortby) {
		switch (sortby) {
		case TITLE:
			return new Comparator<Story>() {
				
				public int compare(Story object1, Story object2) {
					// The second story is checked first: if its summary is missing the result is 1
					// even when the first is also missing. Titles are compared after HTML decoding
					// and case is ignored.
					int retval = -1;
					if (object2 == null || object2.summary == null) {
						retval = 1;
					} else if (object1 == null || object1.summary == null) {
						retval = -1;
					} else {
						String string1 = Html.fromHtml(object1.summary.title).toString();
						String string2 = Html.fromHtml(object2.summary.title).toString();
						retval = string1.compareToIgnoreCase(string2);
					}
					
					return retval;
				}
			};
		
		case AUTHOR:
			return new Comparator<Story>() {
				
				public int compare(Story object1, Story object2) {
					int retval = -1;
					// Same order of checks as the title comparator, with a missing author counting
					// as missing; names are compared after HTML decoding, ignoring case.
					if (object2 == null || object2.summary == null || object2.summary.author == null) {
						retval = 1;
					} else if (object1 == null || object1.summary == null || object1.summary.author == null) {
						retval = -1;
					} else {
						String string1 = Html.fromHtml(object1.summary.author.name).toString();
						String string2 = Html.fromHtml(object2.summary.author.name).toString();
						retval = string1.compareToIgnoreCase(string2);
					}
					
					return retval;
				}
			};
			
		case UPDATED:
			return new Comparator<Story>() {
				
				public int compare(Story object1, Story object2) {
					int retval = -1;
					// A date shorter than two characters counts as missing, and a missing date on
					// either side decides the order before any parsing is tried. Two missing dates
					// tie.
					if (object2 == null || object2.summary == null || object2.summary.updatedDate.length() < 2) {
						retval = (object1 == null || object1.summary == null || object1.summary.updatedDate.length() < 2) ? 0 : 1;
					} else if (object1 == null || object1.summary == null || object1.summary.updatedDate.length() < 2) {
						retval = -1;
					} else {
						SimpleDateFormat df1 = new SimpleDateFormat("MM/dd");
		                SimpleDateFormat df2 = new SimpleDateFormat("MM/dd/yy");
		                Date o1date = null;
		                Date o2date = null;
		                
		                // The date text is taken from the second character up to the first space,
		                // or to the end if there is none. Example: "x03/14 more" gives "03/14".
		                int index = object1.summary.updatedDate.indexOf(' ');
		                String str1 = "";
		                if (index >= 0) {
		                	str1 = object1.summary.updatedDate.substring(1, index);
		                } else {
		                	str1 = object1.summary.updatedDate.substring(1);
		                }
		               
		                index = object2.summary.updatedDate.indexOf(' ');
		                String str2 = "";
		                if (index >= 0) {
		                	str2 = object2.summary.updatedDate.substring(1, index);
		                } else {
		                	str2 = object2.summary.updatedDate.substring(1);
		                }
		               
		                // The pattern with a year is tried first. If that fails, month and day
		                // alone are parsed and given the current year, so "03/14" counts as 14
		                // March of this year.
		                try {
		                    o1date = df2.parse(str1);
		                } catch (Exception e){
		                }
		                
		                if (o1date == null) {
			                try {
			                    o1date = df1.parse(str1);
			                    o1date.setYear(new Date().getYear());
			                } catch (Exception e) {
			                }
		                }
		                
		                try {
		                    o2date = df2.parse(str2);
		                } catch (Exception e){
		                }
		                
		                if (o2date == null) {
			                try {
			                    o2date = df1.parse(str2);
			                    o2date.setYear(new Date().getYear());
			                } catch (Exception e) {
			                }
		                }
		                // A date that cannot be parsed sorts after one that can, and ties with
		                // another such date. When both parse, the result is negated so the newest
		                // comes first.
		                if (o2date == null) {
		                    retval = (o1date == null) ? 0 : -1;
		                } else if (o1date == null) {
		                    retval = 1;
		                } else {
		                    retval = o1date.compareTo(o2date) * -1;// descending order as default order is ascending
		                }
					}
					
					return retval;
				}
			};
		}
		
		// Reached only for keys other than TITLE, AUTHOR and UPDATED, since each case above
		// returns.
		return new Comparator<Story>() {
			
			public int compare(Story object1, Story object2) {
				return 0;
			}
		};
	}

	/**
	 * Sorts what the list currently shows. Every header has its stories sorted in place. In the
	 * ungrouped layout the story rows are sorted into a new _stories and the rows are rebuilt;
	 * otherwise only the open groups are redrawn in their new order.
	 */
	protected void sortList(int item) {
		//iterate over all the first level stories and their children
		Vector<Story> baseStories = new Vector<Story>();
		
		int size = _adapter.items.size();
		for (int i=0; i<size; i++) {
			StoryGroup storyGroup = _adapter.items.elementAt(i);
			// Sorting the group's own vector is what later expansions read, so collapsed groups
			// also open in the new order.
			if (storyGroup.story == null && storyGroup.stories != null) {
				Collections.sort(storyGroup.stories, getComparator(item));
			} else if (storyGroup.story != null) {
				baseStories.add(storyGroup.story);
			}
		}
		
		// The sizes are equal only when every row is a story row, which is the ungrouped layout.
		// In that case the sorted list replaces _stories and the grouping preference is reset to
		// nothing. With an empty library the sizes are 0 == 0, so the reset happens as well.
		if (baseStories.size() == size) {
			Collections.sort(baseStories, getComparator(item));
			_stories = baseStories;
			groupStoriesBy(GROUP_NOTHING);
		} else {
			// Header rows make the counts differ; story rows from expanded groups were gathered
			// into baseStories but are not used here.
			updateListContent();
		}
	}

	/**
	 * Redraws each expanded group by removing its inserted rows and inserting them again from the
	 * now-sorted stories vector. The InUIthread methods don't touch isexpanded, so the groups stay
	 * marked open.
	 */
	private void updateListContent() {
		runOnUiThread(new Runnable() {
		    public void run() {
				//clear the currently expanded items
				//and then expand them again
				
				int size = _adapter.items.size();
				// Open groups are gathered first because collapsing and expanding change items,
				// which would throw off a loop over it.
				Vector<StoryGroup> modified = new Vector<StoryGroup>();
				for (int i=0; i<size; i++) {
					StoryGroup group = _adapter.items.elementAt(i);
					if (group.isexpanded && group.story == null && group.stories != null) {
						modified.add(group);
					}
				}
				
				size = modified.size();
				for (int i=0; i<size; i++) {
					StoryGroup group = modified.elementAt(i);
					// Both calls must run in this order for the same group: collapse removes
					// exactly stories.size() rows after the header, and expand puts the same count
					// back.
					collapseInUIthread(group);
					expandInUIthread(group);
				}
		    }
		});
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.library_menu, menu);
		return true;
	}

	/**
	 * Runs fixSummary on every cached story on a worker thread, saving each one. The progress bar
	 * counts processed stories up to the cache size, and the orientation stays locked until the
	 * loop ends.
	 */
	private void fixAllStories() {
		_progressDialog = new ProgressDialog(Library.this);
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		_progressDialog.setMessage("Loading...");			
		_progressDialog.setCancelable(false);
		// The maximum is read once here; the worker counts only ids whose story is still in the
		// cache, so progress may stop short of it.
		int numStories = StoryCache.getNumStories();
		_progressDialog.setMax(numStories);
		_progressDialog.show();
		
		//fix every cached story in the background while the progress dialog is shown
		Runnable run = new Runnable() {
			
			public void run() {
				int i=1;
				Enumeration<Long> enu = StoryCache.getStoryIds();
				while (enu.hasMoreElements()) {
					Long key = enu.nextElement();
					final Story story = StoryCache.getStory(key);
					if (story != null) {
						FanfictionNetStoryFetch storyFetch = new FanfictionNetStoryFetch();
						storyFetch.fixSummary(story.summary);
						
						//then update the story in the database
						_db.updateStory(story);
						_progressDialog.setProgress(i);
						i++;
					}
				}
				
				_progressDialog.dismiss();
				refresh();
				enableOrientationChange();
			}
		};
		
		disableOrientationChange();
		Thread t = new Thread(run);
		t.start();
	}
	
	/**
	 * Checks every cached story for updates on a worker thread, in the same way as check_updates:
	 * chapters are loaded if empty, the story is fetched, marked as not a preview and saved. The
	 * bar advances once per story and the orientation stays locked until the loop ends.
	 */
	private void checkAllStories() {
		_progressDialog = new ProgressDialog(Library.this);
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		_progressDialog.setMessage("Loading...");			
		_progressDialog.setCancelable(false);
		final int numStories = StoryCache.getNumStories();
		_progressDialog.setMax(numStories);
		_progressDialog.show();
		
		//check every cached story for updates while the progress dialog is shown
		Runnable run = new Runnable() {
			
			public void run() {
				int i=1;
				Enumeration<Long> enu = StoryCache.getStoryIds();
				while (enu.hasMoreElements()) {
					Long key = enu.nextElement();
					final Story story = StoryCache.getStory(key);
					if (story != null) {
						//load the chapters first if they have not been loaded yet
						if (story.chapters.isEmpty()) {
							loadContent(story);
						}
						FanfictionNetStoryFetch storyFetch = new FanfictionNetStoryFetch();
						// The fetch, the database write and the progress update are done one story
						// at a time, so a story is saved as soon as it has been fetched.
						storyFetch.updateStory(story);
						story.summary.ispreview = 0; //make sure this is set to 0
						
						//then update the story in the database
						_db.updateStory(story);
						_progressDialog.setProgress(i);
						i++;
					}
				}
				
				_progressDialog.dismiss();
				refresh();
				enableOrientationChange();
			}
		};
		
		disableOrientationChange();
		Thread t = new Thread(run);
		t.start();
	}

	@Override
	protected void onResume() {
		// Redraws the rows on every return to this screen, so changes saved by the reader or by
		// other screens show up.
		refresh();
		super.onResume();
	}

	/**
	 * Marks the adapter's data invalid on the UI thread so the list redraws every row. Worker
	 * threads call this after saving.
	 */
	protected void refresh() {
		runOnUiThread(new Runnable() {
			
			public void run() {
				_adapter.notifyDataSetInvalidated();
			}
		});
	}
	
	private void loadContent(Story story) {
		loadContent(story,false);
	}
	
	/**
	 * Rebuilds story.chapters with one entry per chapter number. Only one chapter is read from the
	 * database with its content (the bookmarked one, or chapter 1); the others are empty Chapter
	 * objects with just a number. A preview story gets only the loaded chapter. If no chapter is
	 * found at all, the existing list is left as it was.
	 */
	private void loadContent(Story story, boolean ignoreBookmarks) {
		//read the bookmarked chapter (or the first one) from the database
		//and add placeholders for the other chapters unless it is a preview
		
		Bookmark bookmark = _db.getBookmarkForStory(story.summary.id);
		Chapter chapter = null;
		// With ignoreBookmarks set, chapter stays null, so chapter 1 is always the one loaded; the
		// email and save paths use this.
		if (!ignoreBookmarks && bookmark != null) {
			chapter = _db.getChapter(bookmark.chapter_id);
		}
				
		// Also covers a bookmark whose chapter has been removed from the database.
		if (bookmark == null || chapter == null) {
			chapter = _db.getChapter(1L, story.summary.id);
		}
		
		if (chapter != null) {
			int numChaps = 1;
			try {
				numChaps = Integer.parseInt(story.summary.chapters);
			} catch (NumberFormatException e) {
				story.summary.chapters = "1";
			}
			// Example: chapters "4" and bookmark on chapter 3 give [empty 1, empty 2, loaded 3,
			// empty 4]. A chapter count that does not parse is reset to "1" first.
			story.chapters.clear();
			
			for (int i=1; i<=numChaps; i++) {
				if (i == chapter.number) {
					story.chapters.add(chapter);
				} else if (story.summary.ispreview == 0) {
					Chapter chap = new Chapter();
					chap.number = i;
					story.chapters.add(chap);
				}
			}
		}
	}
	
	/**
	 * Reads a chapter's saved file into chapter.content. Returns 0 on success or when either
	 * argument is null (nothing is read), -1 when the file is missing and -2 on another read
	 * error. On failure the content is left as it was.
	 */
	public static int readFromSDCard(Chapter chapter, Story story) {
		int retval = 0;
		if (chapter == null || story == null)
			return retval;
		
		String rootpath = Environment.getExternalStorageDirectory().getAbsolutePath();
		File inputdir = new File(rootpath+"/FanfictionReader/stories/"+story.summary.id+"/");
		File inputfile = new File(inputdir, chapter.number+"");
		
		try (FileReader reader = new FileReader(inputfile)) {
			// The file is read in blocks of 256 characters joined in turn, so a 600-character file
			// is read as 256, 256 and 88.
			int size = 256;
			String content = "";
			char[] data = new char[size];
			int res;
			res = reader.read(data, 0, size);
			while (res != -1) {
				content += new String(data, 0, res);
				res = reader.read(data, 0, size);
			}
			// Content is set only after the whole file has been read without error.
			chapter.content = content;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			retval = -1;
		} catch (IOException e) {
			retval = -2;
		}
		
		return retval;
	}
	
	/**
	 * Writes each chapter of the current story to its own file under the story's folder on
	 * external storage, then saves the new paths to the database. The chapter list is rebuilt
	 * first with ignoreBookmarks, and chapters that already have a path are not written again.
	 */
	public void saveToSDCard() {
		
		final Story currentStory = StoryCache.getCurrentStory();
		
		if (currentStory == null) {
			showToast("No Story Selected", Toast.LENGTH_LONG);
			return;
		}
		
		//first load all from the database so we already have them in story
		//before writing them to the sd card
		loadContent(currentStory,true);
		
		_progressDialog = new ProgressDialog(this);
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		_progressDialog.setMessage("Saving to SD Card...");	
		_progressDialog.setCancelable(false);
		// The bar's maximum is the chapter count; a count that does not parse is reset to "1" on
		// the story as well.
		int numChapters = 1;
		try {
			numChapters = Integer.parseInt(currentStory.summary.chapters);
		} catch (NumberFormatException e) {
			currentStory.summary.chapters = "1";
		}
		_progressDialog.setMax(numChapters);
		_progressDialog.show();
		
		Runnable run = new Runnable() {
			
			public void run() {
				Story currentStory = StoryCache.getCurrentStory();
				String rootpath = Environment.getExternalStorageDirectory().getAbsolutePath();
				File outputdir = new File(rootpath+"/FanfictionReader/stories/"+currentStory.summary.id+"/");
				//probably should check if it was successful or not
				outputdir.mkdirs();
				
				//iterate thru all the chapters and save them each in their own file
				for (int i=0; i<currentStory.chapters.size(); i++) {
					Chapter chapter = currentStory.chapters.elementAt(i);
					// A chapter with _state 1 takes its fields from the database copy before
					// writing; a chapter missing from the database is left out and the loop goes
					// on.
					if (chapter._state == 1) {
						Chapter dbchapter = _db.getChapter(chapter.number, currentStory.summary.id);
						if (dbchapter != null) {
							chapter.copy(dbchapter);
						} else {
							//chapter is missing from the database so skip it
							continue;
						}
					}
					
					// Only chapters with no saved path are written; a chapter that was already
					// saved keeps its file and doesn't move the progress bar.
					if (chapter.path == null || chapter.path.length() <= 0) {
						File outputfile = new File(outputdir, chapter.number+"");
						try (FileOutputStream writer = new FileOutputStream(outputfile, false)) {
							writer.write(chapter.content.getBytes());
							// Content is cleared once it is on disk and the path is recorded, so
							// the path is what marks the chapter as saved.
							chapter.content = ""; // so it can be garbage collected asap
							chapter.path = outputfile.getAbsolutePath();
						} catch (FileNotFoundException e) {
							showToast("No Story Selected", Toast.LENGTH_LONG);
							e.printStackTrace();
							_progressDialog.dismiss();
							enableOrientationChange();
							return ;
						} catch (IOException e) {
							showToast("Exception in saving file", Toast.LENGTH_LONG);
							e.printStackTrace();
							_progressDialog.dismiss();
							enableOrientationChange();
							return ;
						}
						
						// Progress is the chapter's list position plus one, so it reaches the
						// maximum only when the last chapter is written.
						_progressDialog.setProgress(i+1);
					}
				}
				
				// Reached only when every write succeeded; a write error returns early, before the
				// paths are saved to the database.
				_db.updateStory(currentStory);
				_progressDialog.dismiss();
				enableOrientationChange();
			}
		};
		
		disableOrientationChange();
		Thread t = new Thread(run);
		t.start();
	}
	
	/** Callable from the worker threads: the toast is shown on the UI thread. */
	private void showToast(final String text, final int duration) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(Library.this, text, duration).show();
			}
		});
	}
	
	private void disableOrientationChange() {
		// The requested orientation is saved so enableOrientationChange can restore it.
		_prevOrientation = getRequestedOrientation();
		//lock the orientation to whatever it is now
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}
	}
	
	private void enableOrientationChange() {
		// Puts back the request saved by disableOrientationChange, so each enable must follow a
		// disable.
		setRequestedOrientation(_prevOrientation);
	}
}
