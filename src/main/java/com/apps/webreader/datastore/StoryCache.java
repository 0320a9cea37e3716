/*
 * Keeps one shared, lazily created instance that holds the stories loaded so far keyed by summary
 * id, the current story, author, context and searchmarks, and the paginated text of chapters. The
 * page caches come in four tables keyed by chapter number: page text and page offsets, each kept
 * separately for landscape and portrait, so a chapter split for one orientation does not stand in
 * for the other. Every public method is static and goes through getInstance, so callers never hold
 * the object themselves. Switching the current story drops the old story's chapters and every
 * cached page.
 */
package com.apps.webreader.datastore;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.apps.webreader.datastructs.Author;
import com.apps.webreader.datastructs.Searchmark;
import com.apps.webreader.datastructs.Story;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class StoryCache {
	private static StoryCache _storyCache;
	/**
	 * Static, so it is shared apart from the instance and survives even if the instance is
	 * recreated.
	 */
	private static Author _author;

	private Story _currentStory;
	private Context _currentContext;

	private Hashtable<Long, Story> _stories;

	private Vector<Searchmark> _searchmarks;

	/**
	 * The page table and offset table for an orientation are written and removed together under
	 * the same chapter number.
	 */
	private Hashtable<Integer, Vector<CharSequence>> _landscapePageCache;
	private Hashtable<Integer, Vector<CharSequence>> _portraitPageCache;
	private Hashtable<Integer, Vector<Integer>> _landscapePageOffsetCache;
	private Hashtable<Integer, Vector<Integer>> _portraitPageOffsetCache;

	private StoryCache() {
		this._stories = new Hashtable<Long, Story>();
		this._landscapePageCache = new Hashtable<Integer, Vector<CharSequence>>();
		this._portraitPageCache = new Hashtable<Integer, Vector<CharSequence>>();
		this._landscapePageOffsetCache = new Hashtable<Integer, Vector<Integer>>();
		this._portraitPageOffsetCache = new Hashtable<Integer, Vector<Integer>>();
	}

	public static void setContext(Context context) {
		StoryCache.getInstance()._currentContext = context;
	}

	public static Context getContext() {
		return StoryCache.getInstance()._currentContext;
	}

	/**
	 * If either vector is null nothing is stored, so a chapter never ends up with pages but no
	 * offsets or the reverse; saving again under the same chapter number replaces the previous
	 * entry.
	 */
	public static void savePages(int chapNu, Vector<CharSequence> p, Vector<Integer> po, boolean isLandscape) {
		if (p == null || po == null) {
			return;
		}

		if (isLandscape) {
			StoryCache.getInstance()._landscapePageCache.put(chapNu, p);
			StoryCache.getInstance()._landscapePageOffsetCache.put(chapNu, po);
		} else {
			StoryCache.getInstance()._portraitPageCache.put(chapNu, p);
			StoryCache.getInstance()._portraitPageOffsetCache.put(chapNu, po);
		}
	}

	/**
	 * Returns null when the chapter has not been paginated for that orientation, which callers can
	 * read as a cache miss.
	 */
	public static Vector<CharSequence> getPages(int chapNu, boolean isLandscape) {
		if (isLandscape) {
			return StoryCache.getInstance()._landscapePageCache.get(chapNu);
		} else {
			return StoryCache.getInstance()._portraitPageCache.get(chapNu);
		}
	}

	public static Vector<Integer> getPageOffsets(int chapNu, boolean isLandscape) {
		if (isLandscape) {
			return StoryCache.getInstance()._landscapePageOffsetCache.get(chapNu);
		} else {
			return StoryCache.getInstance()._portraitPageOffsetCache.get(chapNu);
		}
	}

	/**
	 * Removes both orientations at once, so any change that invalidates a chapter's layout needs
	 * only this one call.
	 */
	public static void clearPages(int chapNu) {
		StoryCache.getInstance()._landscapePageCache.remove(chapNu);
		StoryCache.getInstance()._portraitPageCache.remove(chapNu);
		StoryCache.getInstance()._landscapePageOffsetCache.remove(chapNu);
		StoryCache.getInstance()._portraitPageOffsetCache.remove(chapNu);
	}

	/**
	 * The caches are cleared only when a different story replaces one whose chapter list is
	 * non-null; setting the same story again keeps its pages. The new story's summary id is
	 * written to default preferences under "currentstoryid" with commit, which writes
	 * synchronously before the field is updated.
	 */
	public static void setCurrentStory(Story story, Context context) {
		Story orig = StoryCache.getInstance()._currentStory;
		if (orig != story && orig != null && orig.chapters != null) {
			orig.chapters.clear();
			StoryCache.getInstance()._landscapePageCache.clear();
			StoryCache.getInstance()._portraitPageCache.clear();
			StoryCache.getInstance()._landscapePageOffsetCache.clear();
			StoryCache.getInstance()._portraitPageOffsetCache.clear();
		}
		if (story != null) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor ed = pref.edit();
			ed.putLong("currentstoryid", story.summary.id);
			ed.commit();
		}
		StoryCache.getInstance()._currentStory = story;
	}

	public static Story getCurrentStory() {
		return StoryCache.getInstance()._currentStory;
	}

	/**
	 * Creates the instance on first use; the constructor builds every table, so none of them is
	 * null afterwards, while the searchmarks stay null until set.
	 */
	public static StoryCache getInstance() {
		if (_storyCache == null) {
			_storyCache = new StoryCache();
		}
		return _storyCache;
	}

	/**
	 * Yields null for an unknown id.
	 */
	public static Story getStory(long id) {
		return StoryCache.getInstance()._stories.containsKey(id) ? StoryCache.getInstance()._stories.get(id) : null;
	}

	public static void insertStory(Story story) {
		// Keyed by summary id, so inserting a story with an id already present replaces the
		// earlier one.
		StoryCache.getInstance()._stories.put(story.summary.id, story);
	}

	public static void insertStories(Vector<Story> stories) {
		for (int i = 0; i < stories.size(); i++) {
			StoryCache.insertStory(stories.elementAt(i));
		}
	}

	public static void removeStory(Story story) {
		StoryCache.getInstance()._stories.remove(story.summary.id);
	}

	public static int getNumStories() {
		return StoryCache.getInstance()._stories.size();
	}

	public static Enumeration<Long> getStoryIds() {
		return StoryCache.getInstance()._stories.keys();
	}

	public static Author getCurrentAuthor() {
		return StoryCache.getInstance()._author;
	}

	public static void setCurrentAuthor(Author author) {
		StoryCache.getInstance()._author = author;
	}

	public static Vector<Searchmark> getSearchMarks() {
		return StoryCache.getInstance()._searchmarks;
	}

	public static void setSearchMarks(Vector<Searchmark> marks) {
		StoryCache.getInstance()._searchmarks = marks;
	}
}
