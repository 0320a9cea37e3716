/*
 * Sets out what a story site's search offers. search takes a query plus named string parameters
 * and returns story summaries. Each get...Options method returns a list of display texts for one
 * choice list. updated returns summaries without any query.
 */
package com.apps.webreader.interfaces;

import com.apps.webreader.datastructs.StorySummary;

import java.util.Dictionary;
import java.util.Vector;

public interface SearchInterface {
	public Vector<StorySummary> search(String query, Dictionary<String, String> params);

	public Vector<CharSequence> getCategoryOptions();

	public Vector<CharSequence> getGenreOptions();

	public Vector<CharSequence> getLanguageOptions();

	public Vector<CharSequence> getRatingOptions();

	public Vector<CharSequence> getSectionOptions();

	public Vector<CharSequence> getStatusOptions();

	public Vector<CharSequence> getWordOptions();

	public Vector<CharSequence> getLSelectOptions();

	public Vector<CharSequence> getSortOptions();

	public Vector<CharSequence> getChar1Options();

	public Vector<CharSequence> getChar2Options();

	public Vector<CharSequence> getLengthOptions();

	public Vector<CharSequence> getVerseOptions();

	public Vector<StorySummary> updated();
}
