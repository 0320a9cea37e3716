/*
 * Downloads story pages from the site's mobile host and turns them into Chapter and StorySummary
 * data. Each public method builds an https URI of the form /s/<id>/<n>/, fetches it with
 * NetworkUtil.doHttpPost and cleans the HTML with HtmlCleaner. The div with id storycontent yields
 * chapter HTML, and the first div with id content yields the header metadata. fetchStory runs the
 * full header parse into a new Story, while fetchChapter, fixSummary and updateStory use the
 * update parse, which leaves rating and language alone on a directly held Rated: line. The
 * recursive header walk shares the _acount field, which each top-level parse resets before
 * walking.
 */
package com.apps.webreader.fanfictionnet;

import android.text.Html;

import com.apps.webreader.datastructs.Chapter;
import com.apps.webreader.datastructs.Story;
import com.apps.webreader.datastructs.StorySummary;
import com.apps.webreader.interfaces.StoryFetchInterface;
import com.apps.webreader.util.NetworkUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.ContentNode;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;

public class FanfictionNetStoryFetch implements StoryFetchInterface {
	
	
	/**
	 * Matches the div holding a chapter's body; its inner HTML becomes Chapter.content.
	 */
	private static final String STORY_XPATH = "//div[@id='storycontent']";
	/**
	 * Matches the div holding the story header; only the first match is ever parsed for metadata.
	 */
	private static final String STORY_XPATH2 = "//div[@id='content']";
	private static final String AUTHOR_XPATH = "center/a";
	private static final String TITLE_XPATH =  "center/b";
	// index of the next link in the header: 0 = author, 1 = category, 2 = type
	private int _acount;
	
	/**
	 * Downloads page number chapter of the story named by sum.page_id and returns null on a URI
	 * error or when the page has no storycontent div. parseRes also refreshes sum's counts and
	 * dates from the same page before number and story_id are stamped on the result.
	 */
	@Override
	public Chapter fetchChapter(StorySummary sum, int chapter) {
		
		URI uri = null;
		try {
			uri = new URI("https","m.fanfiction.net", "/s/" + sum.page_id + "/" + chapter + "/", null, null);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return null;
		}
		String res = NetworkUtil.doHttpPost(uri.toString());
		Chapter chap = parseRes(res, sum);
		if (chap == null) {
			return null;
		}
		chap.number = chapter;
		chap.story_id = sum.id;
		return chap;
	}
	

	/**
	 * Reads the story's first page into a separate summary and copies it over sum only when one
	 * came back, so a URI error leaves sum untouched.
	 */
	@Override
	public void fixSummary(StorySummary sum) {
		URI uri = null;
		try {
			uri = new URI("https","m.fanfiction.net", "/s/" + sum.page_id + "/1/", null, null);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return;
		}
		String res = NetworkUtil.doHttpPost(uri.toString());
		StorySummary summary = this.parseResForSummary(res);
		if (summary != null) {
			sum.copy(summary);
		}
	}
	
	/**
	 * Fills a new summary from the first content div only, through the update parse, so a Rated:
	 * line held directly by that div does not set rating, language or classification.
	 */
	private StorySummary parseResForSummary(String res) {
		HtmlCleaner cleaner = new HtmlCleaner();
		 CleanerProperties props = cleaner.getProperties();
		 // Lenient options: allow HTML and several words inside attribute values, turn character
		 // entities into Unicode, and drop HTML comments so they never appear as content nodes.
		 props.setAllowHtmlInsideAttributes(true);
		 props.setAllowMultiWordAttributes(true);
		 props.setRecognizeUnicodeChars(true);
		 props.setOmitComments(true);
		 TagNode node = cleaner.clean(res);
		 StorySummary sum = new StorySummary();
		 
		 Object arr2[] = null;
		 
		 try {
			 arr2 = node.evaluateXPath(STORY_XPATH2);
		} catch (XPatherException e) {
			e.printStackTrace();
		}
		 
		 for (int i = 0; i < arr2.length; i++) {
			 TagNode child = (TagNode) arr2[i];
			 // Only index 0 is used; any later content divs are skipped.
			 if (i == 0) {
				 this.parseUpdateStoryAttributes(child, sum);
			 }
		 }
		
		return sum;
	}


	/**
	 * Loads page 1 of the trimmed story id as a preview Story. page_id is set after parsing
	 * because the parse never fills it.
	 */
	public Story fetchStory(String storyid) {
		storyid = storyid.trim();
		
		URI uri = null;
		try {
			uri = new URI("https","m.fanfiction.net", "/s/" + storyid + "/1/", null, null);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return null;
		}
		String res = NetworkUtil.doHttpPost(uri.toString());
		Story story = this.parseStoryRes(res);
		if (story != null) {
			story.summary.page_id = storyid;
		}
		return story;
	}

	/**
	 * Full parse: the first content div supplies the summary and every storycontent div becomes a
	 * Chapter numbered 1. It returns null when summary is still null after the header pass or when
	 * no body div was found.
	 */
	private Story parseStoryRes(String res) {		
		Story story = new Story();		
		HtmlCleaner cleaner = new HtmlCleaner();
		 CleanerProperties props = cleaner.getProperties();
		 props.setAllowHtmlInsideAttributes(true);
		 props.setAllowMultiWordAttributes(true);
		 props.setRecognizeUnicodeChars(true);
		 props.setOmitComments(true);
		 TagNode node = cleaner.clean(res);
		 
		 Object arr1[] = null;
		 Object arr2[] = null;
		 try {
			arr1 = node.evaluateXPath(STORY_XPATH);
		} catch (XPatherException e) {
			e.printStackTrace();
		}
		 
		 try {
			 arr2 = node.evaluateXPath(STORY_XPATH2);
		} catch (XPatherException e) {
			e.printStackTrace();
		}
		 
		 for (int i = 0; i < arr2.length; i++) {
			 TagNode child = (TagNode) arr2[i];
			 if (i == 0) {
				 // Only the first "content" div supplies the summary. Its header links are counted
				 // from the author.
				 _acount = 0;
				 story.summary = this.parseStoryAttributes(child);
			 }
		 }
		 
		 if (story.summary != null) {
			 // got summary
			 for (int i = 0; i < arr1.length; i++) {
				 TagNode child = (TagNode) arr1[i];
				 String buf = cleaner.getInnerHtml(child);
				 Chapter chap = new Chapter();
				 chap.content = buf;
				 chap.number = 1;
				 story.chapters.add(chap);
			 }
		 } else {
			 return null;
		 }
		 
		 // A page with a header but no body counts as a failed fetch; otherwise the story is
		 // flagged as a preview since only its first page was read.
		 if (story.chapters.size() == 0) {
			 return null;
		 } else {
			 story.summary.ispreview = 1;
		 }
		 
		return story;
	}
	
	private StorySummary parseStoryAttributes(TagNode node) {
		return this.parseStoryAttributes(node, null);
	}
	
	/**
	 * Walks the header recursively and fills sum in place. The first b tag sets the title only
	 * while it is still empty, and a tags are read in order by _acount as author, category, then
	 * type, with later links only counted. Other tags are descended into, so links and text are
	 * found at any depth.
	 */
	private StorySummary parseStoryAttributes(TagNode node, StorySummary sum) {
		if (sum == null) {
			sum = new StorySummary();
		}
		
		List children 	= node.getChildren();
		int 		numchildren = children.size();
		
		for (int i = 0; i < numchildren; i++) {
			Object o =children.get(i);
			if (o instanceof TagNode) {
				TagNode child = (TagNode) o;
				
				if (child.getName().equals("b") && 
						sum.title.length() == 0) {
					sum.title = child.getChildren().iterator().next().toString().trim();
				}
				else if (child.getName().equals("a")) {
					if (_acount == 0){
						sum.author.name = child.getChildren().iterator().next().toString().trim();
						// Decodes HTML entities in the author link text so the stored name is
						// plain characters.
						sum.author.name = Html.fromHtml(sum.author.name).toString();
						sum.author.story_site = "fanfiction.net";
					} else if (this._acount == 1) {
						sum.category = child.getChildren().iterator().next().toString().trim();
					} else if (this._acount == 2) {
						sum.type = child.getChildren().iterator().next().toString().trim();
					}
					_acount++;
				}
				else {
					this.parseStoryAttributes(child, sum);
				}
			} else if (o instanceof ContentNode) {
				ContentNode child = (ContentNode) o;
				String content = child.toString().trim();
				
				// Reached only when this method is handed an a tag itself, as
				// parseUpdateStoryAttributes does for a link that is a direct child of the content
				// div. Its single text child is then read by link position, and an author link
				// only advances the count.
				if (node.getName().equals("a") && numchildren == 1) {	
					if (_acount == 0) {
						// author link text is ignored here
					} else if (this._acount == 1) {
						sum.category = content;
					} else if (this._acount == 2) {
						sum.type = content;
					}
					_acount++;
					continue;
				} 
				
				// The Rated: line is comma separated: field 0 is the rating, field 1 the language,
				// and later fields are matched by prefix. Example: "Rated: K, English, Humor,
				// Words: 900, Chapters: 3" gives rating K, language English, classification Humor,
				// wordCount 900 and chapters 3.
				if (content.startsWith("Rated:")) {
					String info[] = content.substring(6).split(",");
					boolean wordcount = false;
					boolean updateddate = false;
					for (int j = 0; j < info.length; j++) {
						String test =  info[j].trim();
						switch (j) {
						case 0:
							sum.rating = test;
							break;
						case 1:
							sum.language = test;
							break;
						case 2:
							if (test.startsWith("Words: ")) {
								sum.wordCount = test.substring("Words: ".length());
								wordcount = true;
							} else if (test.startsWith("Chapters: ")) {
								sum.chapters = test.substring("Chapters: ".length());
							} else if (test.startsWith("Published:")) {
								int index = test.indexOf("Updated:");
								if (index >= 0) {
									// Published and Updated share one comma field; the result is
									// "u" plus the text after Updated: plus " p" plus the text
									// between the labels, so "Published: A Updated: B" becomes "uB
									// pA". Without Updated: nothing is stored.
									sum.updatedDate = "u" + test.substring("Updated:".length() + index).trim()
											+ " " + "p" + test.substring("Published:".length(), index).trim();
									updateddate = true;
								}
							}
							else {
								sum.classification = test;
							}
							break;
						default:
							// Once dates have been read, every later field overwrites misc, so
							// misc ends as the last field.
							if (updateddate) {
								sum.misc = test;
								break;
							}
							if (test.startsWith("Words: ")) {
								sum.wordCount = test.substring("Words: ".length());
								wordcount = true;
							} else if (test.startsWith("Chapters: ")) {
								sum.chapters = test.substring("Chapters: ".length());
							} else if (test.startsWith("Published:")) {
								int index = test.indexOf("Updated:");
								if (index >= 0) {
									sum.updatedDate = "u" + test.substring("Updated:".length() + index).trim()
											+ " " + "p" + test.substring("Published:".length(), index).trim();
									// Only dates found past field 2 have dashes turned into
									// slashes; dates found in field 2 keep theirs.
									sum.updatedDate = sum.updatedDate.replace('-','/');
									updateddate = true;
									wordcount = false;
								}
							}
							else if (!wordcount && !updateddate) {
								sum.classification = test;
							}
							break;
						}
					}
					// Returning stops the scan of this node's remaining children, but a caller up
					// the recursion keeps walking its own.
					return sum;
				}
				
			}
		}
		
		return sum;
	}
	
	/**
	 * Only the first storycontent div becomes the chapter, so chap stays null when none exists.
	 * When sum is given, the header of the same page is applied to it with the update parse.
	 */
	private Chapter parseRes(String res, StorySummary sum) {
		HtmlCleaner cleaner = new HtmlCleaner();
		 
		 CleanerProperties props = cleaner.getProperties();
		 props.setAllowHtmlInsideAttributes(true);
		 props.setAllowMultiWordAttributes(true);
		 props.setRecognizeUnicodeChars(true);
		 props.setOmitComments(true);
		 TagNode node = cleaner.clean(res);
		 
		 Object arr1[] = null;
		 try {
			arr1 = node.evaluateXPath(STORY_XPATH);
		} catch (XPatherException e) {
			e.printStackTrace();
		}
		 Chapter chap = null;
		 for (int i = 0; i < arr1.length; i++) {
			 TagNode child = (TagNode) arr1[i];
			 String buf = cleaner.getInnerHtml(child);
			 chap = new Chapter();
			 chap.content = buf;
			 break; // only get first chapter
		 }
		 
		 if (sum != null) {
			 Object arr2[] = null;
			 try {
				 arr2 = node.evaluateXPath(STORY_XPATH2);
			} catch (XPatherException e) {
				e.printStackTrace();
			}
			 
			 for (int i = 0; i < arr2.length; i++) {
				 TagNode child = (TagNode) arr2[i];
				 if (i == 0) {
					 this.parseUpdateStoryAttributes(child, sum);
				 }
			 }
			 
		 }
		 
		return chap;
	}
	
	/**
	 * Update parse: each child tag goes through the full parser, and a Rated: text child of this
	 * node is read like in parseStoryAttributes except that rating, language and classification
	 * are left alone.
	 */
	private StorySummary parseUpdateStoryAttributes(TagNode node, StorySummary sum) {
		if (sum == null) {
			sum = new StorySummary();
		}
		
		List children 	= node.getChildren();
		int 		numchildren = children.size();
		// The header links are counted from the author again on every update parse, as on every
		// full parse; parseStoryAttributes only advances _acount and never resets it.
		_acount = 0;
		
		for (int i = 0; i < numchildren; i++) {
			Object o =children.get(i);
			if (o instanceof TagNode) {
				TagNode child = (TagNode) o;
				this.parseStoryAttributes(child, sum);
			} else if (o instanceof ContentNode) {
				ContentNode child = (ContentNode) o;
				String content = child.toString().trim();
				if (content.startsWith("Rated:")) {
					String info[] = content.substring(6).split(",");
					boolean wordcount = false;
					boolean updateddate = false;
					for (int j = 0; j < info.length; j++) {
						String test =  info[j].trim();
						switch (j) {
						case 0:
						case 1:
							break;
						case 2:
							if (test.startsWith("Words: ")) {
								sum.wordCount = test.substring("Words: ".length());
								wordcount = true;
							} else if (test.startsWith("Chapters: ")) {
								sum.chapters = test.substring("Chapters: ".length());
							} else if (test.startsWith("Published:")) {
								int index = test.indexOf("Updated:");
								if (index >= 0) {
									sum.updatedDate = "u" + test.substring("Updated:".length() + index).trim()
											+ " " + "p" + test.substring("Published:".length(), index).trim();
									updateddate = true;
								}
							}
							break;
						default:
							if (updateddate) {
								sum.misc = test;
								break;
							}
							if (test.startsWith("Words: ")) {
								sum.wordCount = test.substring("Words: ".length());
								wordcount = true;
							} else if (test.startsWith("Chapters: ")) {
								sum.chapters = test.substring("Chapters: ".length());
							} else if (test.startsWith("Published:")) {
								int index = test.indexOf("Updated:");
								if (index >= 0) {
									sum.updatedDate = "u" + test.substring("Updated:".length() + index).trim()
											+ " " + "p" + test.substring("Published:".length(), index).trim();
									sum.updatedDate = sum.updatedDate.replace('-','/');
									updateddate = true;
									wordcount = false;
								}
							}
							break;
						}
					}
					return sum;
				}
				
			}
		}
		
		return sum;
	}

	/**
	 * Appends chapters after those already stored until fetchChapter returns null. Example: with 3
	 * stored, chapters 4 and 5 load and 6 returns null, so chapters becomes "5" and isread is set
	 * to 0 because something new arrived. Each fetch also refreshes story.summary through
	 * parseRes.
	 */
	@Override
	public Story updateStory(Story story) {
		int chapnum = story.chapters.size() + 1;
		boolean newChap = false;
		while (true) {
			Chapter chapter = this.fetchChapter(story.summary, chapnum);
			if (chapter == null) {
				story.summary.chapters = ""+(chapnum - 1);
				if (newChap) {
					story.summary.isread = 0;
				}
				break;
			}
			else {
				newChap = true;
			}
			story.chapters.add(chapter);
			chapnum++;
		}
		
		return story;
	}

}
