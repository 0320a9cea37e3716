/*
 * Holds a named bookmark's story id, chapter row id and position.
 */
package com.apps.webreader.datastructs;

public class Bookmark extends DBObject {
	public long id;
	public String name = "";
	public long chapter_id;
	public long story_id;
	public long position;
}
