/*
 * Holds one chapter's ids, number, title, text, read flag and path.
 */
package com.apps.webreader.datastructs;

public class Chapter extends DBObject {
	public long id;
	public long story_id;
	public long number;
	public String title = "";
	public String content = "";
	public long isread;
	public String path = "";

	/**
	 * Copies every field by reference, so both chapters share the same string objects.
	 */
	public void copy(Chapter dbchapter) {
		this.id = dbchapter.id;
		this.story_id = dbchapter.story_id;
		this.number = dbchapter.number;
		this.title = dbchapter.title;
		this.content = dbchapter.content;
		this.isread = dbchapter.isread;
		this.path = dbchapter.path;
	}
}
