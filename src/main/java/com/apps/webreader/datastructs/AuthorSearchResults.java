/*
 * Pairs an author with the number of stories found for them and formats the pair for display.
 */
package com.apps.webreader.datastructs;

public class AuthorSearchResults {
	public Author author;
	public int storyCount;

	public AuthorSearchResults() {
		this.author = new Author();
		this.storyCount = 0;
	}

	/**
	 * With storyCount 3 and name "Name" this gives "Name: 3 stories"; with a count of 0 or less,
	 * just the name.
	 */
	public String toString() {
		if (this.storyCount > 0) {
			StringBuilder builder = new StringBuilder();
			builder.append(this.author.name);
			builder.append(": ");
			builder.append(this.storyCount);
			builder.append(" stories");

			return builder.toString();
		} else {
			return this.author.name;
		}
	}
}
