/*
 * Holds the details of a story's listing, mostly as display strings, along with read and preview
 * flags. toString builds two lines: the title with author, then the non-empty details joined by
 * commas. copy merges another summary into this one, taking only its non-empty values.
 */
package com.apps.webreader.datastructs;

public class StorySummary extends DBObject {
	public long id = 0;
	public String title = "";
	public String type = "";
	public Author author;
	public String wordCount = "";
	public String chapters = "";
	public String language = "";
	public String updatedDate = "";
	public String rating = "";
	public String category = "";
	public String classification = "";
	public String misc = "";
	public long isread = 0;
	public long ispreview = 0;
	public String page_id = "";
	public String description = "";
	public String tag = "";

	/**
	 * Creates the author up front so toString and copy can read and write its fields without a
	 * null check.
	 */
	public StorySummary() {
		this.author = new Author();
	}

	/**
	 * Fields are appended in a fixed order: type, category, rating, language, classification,
	 * chapters, word count, updated date. hadone marks that an item has already been written, so
	 * ", " goes only between items. Example: title "T", author "N", empty type, category "C" and
	 * rating "R" give "T-N\nC, R".
	 */
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(this.title);
		if (this.author.name.length() > 0) {
			builder.append("-" + this.author.name);
		}
		builder.append("\n");
		boolean hadone = false;

		// Only type is checked for null; the other fields are read directly and so must not be
		// null.
		if (this.type != null && this.type.length() > 0) {
			if (!hadone) {
				hadone = true;
			} else {
				builder.append(", ");
			}

			builder.append(this.type);
		}

		if (this.category.length() > 0) {
			if (!hadone) {
				hadone = true;
			} else {
				builder.append(", ");
			}

			builder.append(this.category);
		}

		if (this.rating.length() > 0) {
			if (!hadone) {
				hadone = true;
			} else {
				builder.append(", ");
			}

			builder.append(this.rating);
		}

		if (this.language.length() > 0) {
			if (!hadone) {
				hadone = true;
			} else {
				builder.append(", ");
			}

			builder.append(this.language);
		}

		if (this.classification.length() > 0) {
			if (!hadone) {
				hadone = true;
			} else {
				builder.append(", ");
			}

			builder.append(this.classification);
		}

		if (this.chapters.length() > 0) {
			if (!hadone) {
				hadone = true;
			} else {
				builder.append(", ");
			}

			builder.append(this.chapters);
		}

		if (this.wordCount.length() > 0) {
			if (!hadone) {
				hadone = true;
			} else {
				builder.append(", ");
			}

			builder.append(this.wordCount);
		}

		if (this.updatedDate.length() > 0) {
			if (!hadone) {
				hadone = true;
			} else {
				builder.append(", ");
			}

			builder.append(this.updatedDate);
		}

		return builder.toString();
	}

	/**
	 * Empty source values never overwrite existing ones, so a partial summary can refresh a fuller
	 * one. id, isread, ispreview, page_id and tag are not copied at all.
	 */
	public void copy(StorySummary summary) {
		// The author's fields are merged into this summary's own Author object, which is not
		// replaced, and its id is left unchanged.
		if (summary.author != null) {
			if (summary.author.name.length() > 0) {
				this.author.name = summary.author.name;
			}
			if (summary.author.page_id.length() > 0) {
				this.author.page_id = summary.author.page_id;
			}
			if (summary.author.story_site.length() > 0) {
				this.author.story_site = summary.author.story_site;
			}
		}

		if (summary.type.length() > 0) {
			this.type = summary.type;
		}

		if (summary.title.length() > 0) {
			this.title = summary.title;
		}

		if (summary.wordCount.length() > 0) {
			this.wordCount = summary.wordCount;
		}

		if (summary.chapters.length() > 0) {
			this.chapters = summary.chapters;
		}

		if (summary.language.length() > 0) {
			this.language = summary.language;
		}

		if (summary.updatedDate.length() > 0) {
			this.updatedDate = summary.updatedDate;
		}

		if (summary.rating.length() > 0) {
			this.rating = summary.rating;
		}

		if (summary.category.length() > 0) {
			this.category = summary.category;
		}

		if (summary.classification.length() > 0) {
			this.classification = summary.classification;
		}

		if (summary.misc.length() > 0) {
			this.misc = summary.misc;
		}

		if (summary.description.length() > 0) {
			this.description = summary.description;
		}
	}
}
