/*
 * Sets out site fetching: one chapter by summary and number, and a story update. fixSummary
 * returns nothing, so any change it makes must land in the summary it is given.
 */
package com.apps.webreader.interfaces;

import com.apps.webreader.datastructs.Chapter;
import com.apps.webreader.datastructs.Story;
import com.apps.webreader.datastructs.StorySummary;

public interface StoryFetchInterface {
	public Chapter fetchChapter(StorySummary sum, int chapter);

	public void fixSummary(StorySummary sum);

	public Story updateStory(Story story);
}
