/*
 * Groups stories under a name and type, with a flag for whether the group is expanded.
 */
package com.apps.webreader.datastructs;

import java.util.Vector;

public class StoryGroup {
	public long id;
	public String name = "";

	public String groupType = "";
	public Vector<Story> stories;
	public Story story;
	
	public boolean isexpanded = false;
}
