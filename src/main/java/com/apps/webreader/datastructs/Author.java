/*
 * Holds an author's id, name, page id and story site, and can take over all four from another
 * author.
 */
package com.apps.webreader.datastructs;

public class Author extends DBObject {
	public long id;
	public String name = "";
	public String page_id = "";
	public String story_site = "";

	/**
	 * The strings are copied into new objects; a null field in the source throws.
	 */
	public void copy(Author currentAuthor) {
		this.id = currentAuthor.id;
		this.name = new String(currentAuthor.name);
		this.page_id = new String(currentAuthor.page_id);
		this.story_site = new String(currentAuthor.story_site);
	}
}
