/*
 * Describes a named link with a description, path and query, and can carry a story summary that
 * takes over its display text.
 */
package com.apps.webreader.datastructs;

public class FanfictionLink {
	public String name = "";
	public String desc = "";
	public String path = "";
	public String query = "";

	public StorySummary summary;

	public FanfictionLink() {
	}

	/**
	 * The link argument is stored as the path; the query stays empty.
	 */
	public FanfictionLink(String name, String desc, String link) {
		this.name = name;
		this.desc = desc;
		this.path = link;
	}
	
	public FanfictionLink(String name, String desc, String link, String query) {
		this.name = name;
		this.desc = desc;
		this.path = link;
		this.query = query;
	}
	
	/**
	 * A summary, when set, wins; otherwise name "A" and desc "B" give "A-B", and an empty desc
	 * gives "A".
	 */
	public String toString() {
		if (this.summary != null) {
			return this.summary.toString();
		} else {
			if (this.desc.length() > 0) {
				return this.name + "-" + this.desc;
			} else {
				return this.name;
			}
		}
	}
}
