/*
 * Ties a story summary to the vector of its chapters, which starts empty.
 */
package com.apps.webreader.datastructs;

import java.util.Vector;

public class Story extends DBObject {
	public StorySummary summary;
	public Vector<Chapter> chapters = new Vector<Chapter>();
}
