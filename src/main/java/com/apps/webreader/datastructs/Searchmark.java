/*
 * Record of a saved search: its name, path, query text and description, each starting as an empty
 * string.
 */
package com.apps.webreader.datastructs;

public class Searchmark extends DBObject {
	public long id;
	public String name = "";
	public String path = "";
	public String query = "";
	public String desc = "";
}
