/*
 * Queries the mobile fanfiction.net site for stories, authors, recent updates and browse pages,
 * fetching each page with NetworkUtil.doHttpPost and parsing the HTML with HtmlCleaner into
 * vectors of StorySummary, AuthorSearchResults or FanfictionLink. Story pages are handled by
 * collecting divs of two classes, interleaving them, and reading each entry's anchors, text
 * children and comma-separated info line. Parsing also reads the page's filter select boxes into
 * label vectors and value arrays held in fields, which the getXxxOptions and getXxxValue accessors
 * expose. A caller can map a chosen list position back to a form value with getXxxValue and pass
 * it in the params dictionary that genOptions turns into the next query.
 */
package com.apps.webreader.fanfictionnet;

import android.text.Html;

import com.apps.webreader.datastructs.AuthorSearchResults;
import com.apps.webreader.datastructs.FanfictionLink;
import com.apps.webreader.datastructs.StorySummary;
import com.apps.webreader.interfaces.SearchInterface;
import com.apps.webreader.util.NetworkUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.ContentNode;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;

/**
 * Holds mutable per-instance filter state, so every search, browse and update call on one instance
 * reads from and writes to the same option fields.
 */
public class FanfictionNetSearch implements SearchInterface {
	/**
	 * Selector codes passed to parseOptions to choose an XPath and a field pair; they only need to
	 * be distinct and to match the switch cases there.
	 */
	private static final int STATUS = 0;
	private static final int SECTION = 1;
	private static final int WORD = 2;
	private static final int CATEGORY = 3;
	private static final int LANGUAGE = 4;
	private static final int RATING = 5;
	private static final int GENRE = 6;
	private static final int LSELECT = 7;
	private static final int SORT = 8;
	private static final int LENGTH = 9;
	private static final int CHAR1 = 10;
	private static final int CHAR2 = 11;
	private static final int VERSE = 12;
	/**
	 * XPaths for the site's filter selects; each matches by form field name, except
	 * L_SELECT_XPATH, which matches by id.
	 */
	private static final String STATUS_OPTION_XPATH = "//select[@name='statusid']";
	private static final String SECTION_OPTION_XPATH = "//select[@name='pcategoryid']";
	private static final String CATEGORY_OPTION_XPATH = "//select[@name='categoryid']";
	private static final String WORD_OPTION_XPATH = "//select[@name='words']";
	private static final String LANGUAGE_OPTION_XPATH = "//select[@name='languageid']";
	private static final String RATING_OPTION_XPATH = "//select[@name='censorid']";
	private static final String GENRE_OPTION_XPATH = "//select[@name='genreid']";
	private static final String SORT_OPTION_XPATH = "//select[@name='sortid']";
	private static final String L_SELECT_XPATH = "//select[@id='l_sel']";
	private static final String LENGTH_OPTION_XPATH = "//select[@name='len']";
	private static final String VERSE_OPTION_XPATH = "//select[@name='verseid']";
	private static final String CHAR1_OPTION_XPATH = "//select[@name='characterid1']";
	private static final String CHAR2_OPTION_XPATH = "//select[@name='characterid2']";
	/**
	 * Story entries appear as divs with one of these two class strings; the attribute test
	 * compares the whole class value.
	 */
	private static final String STORY_XPATH = "//div[@class='bs brb']";
	private static final String STORY_XPATH2 = "//div[@class='bs alto brb']";
	/**
	 * Matches every anchor on the page; parseAuthorSearchResults keeps only those whose href
	 * starts with "/u/".
	 */
	private static final String AUTHOR_XPATH = "//a";
	/**
	 * Display labels for each select, filled by parseOptions and handed out by the getXxxOptions
	 * methods; each vector object lives as long as the instance and is only emptied and refilled.
	 */
	private Vector<CharSequence> _statusOptions = new Vector<CharSequence>();
	private Vector<CharSequence> _sectionOptions = new Vector<CharSequence>();
	private Vector<CharSequence> _wordOptions = new Vector<CharSequence>();
	private Vector<CharSequence> _languageOptions = new Vector<CharSequence>();
	private Vector<CharSequence> _ratingOptions = new Vector<CharSequence>();
	private Vector<CharSequence> _categoryOptions = new Vector<CharSequence>();
	private Vector<CharSequence> _genreOptions = new Vector<CharSequence>();
	private Vector<CharSequence> _lselectOptions = new Vector<CharSequence>();
	private Vector<CharSequence> _sortOptions = new Vector<CharSequence>();
	private Vector<CharSequence> _char1Options = new Vector<CharSequence>();
	private Vector<CharSequence> _char2Options = new Vector<CharSequence>();
	private Vector<CharSequence> _lengthOptions = new Vector<CharSequence>();
	private Vector<CharSequence> _verseOptions = new Vector<CharSequence>();
	/**
	 * Form values read from the option elements' value attributes, indexed by option position;
	 * each stays null until its select has been found once.
	 */
	private String[] _statusValues = null;
	private String[] _sectionValues = null;
	private String[] _wordValues = null;
	private String[] _languageValues = null;
	private String[] _ratingValues = null;
	private String[] _categoryValues = null;
	private String[] _genreValues = null;
	private String[] _lselectValues = null;
	private String[] _sortValues = null;
	private String[] _char1Values = null;
	private String[] _char2Values = null;
	private String[] _lengthValues = null;
	private String[] _verseValues = null;
	
	/**
	 * Builds a story search query from the keywords and filter params, fetches it and parses the
	 * stories; it also refreshes the status, section, language, rating, genre, category and word
	 * options from the result page, and returns null when the URI cannot be built.
	 */
	@Override
	public Vector<StorySummary> search(String query,
			Dictionary<String, String> params) {
		Vector<StorySummary> ret = null;
		// The query is form-encoded before it goes into the URI query component, which is parsed
		// as it is: the quoting constructors would encode its '%' signs a second time.
		String qtext = URLEncoder.encode(query);
		// The genOptions text begins with '&', so it joins straight onto the keywords pair.
		String typeOptions = "type=story&keywords=" + qtext + this.genOptions(params);
		URI uri = null;
		try {
			uri = new URI("http://m.fanfiction.net/search.php?" + typeOptions);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return ret;
		}
		// The request goes out through doHttpPost even though every parameter sits in the query
		// string.
		String url = uri.toString();
		String res = NetworkUtil.doHttpPost(url);
		ret = this.parseSearchResults(res);
		return ret;
	}



	/**
	 * Turns the params dictionary into the fixed "&name=value" tail of a search query. Each known
	 * key is read as an int; an absent key or a value that fails Integer.parseInt keeps its
	 * default, 0 for filters and 1 for page, so the output always carries every field. For example
	 * {"genre":"4","page":"x"} gives genreid=4 and ppage=1, with all other filters 0.
	 */
	public String genOptions(Dictionary<String, String> params) {
		// A null dictionary is treated as empty, giving every field its default.
		if(params == null)
			params = new Hashtable<String, String>();
		int statusid = 0;
		int pcategoryid = 0;
		int categoryid = 0;
		int genreid = 0;
		int languageid = 0;
		int censorid = 0;
		int sortid = 0;
		int len = 0;
		int charid1 = 0;
		int charid2 = 0;
		int verseid = 0;
        int words = 0;
		int page = 1;
		// Dictionary keys differ from the form names they feed: "section" becomes pcategoryid,
		// "rating" becomes censorid, "charid1" becomes characterid1 and "verseid" becomes versid.
		String value = params.get("section");
		if(value != null) {
			try{
				pcategoryid = Integer.parseInt(value);
			} catch(NumberFormatException e) {}
		}
		value = params.get("status");
		if(value != null) {
			try{
				statusid = Integer.parseInt(value);
			} catch(NumberFormatException e) {}
		}
		value = params.get("category");
		if(value != null) {
			try{
				categoryid = Integer.parseInt(value);
			} catch(NumberFormatException e) {}
		}
		value = params.get("rating");
		if(value != null) {
			try{
				censorid = Integer.parseInt(value);
			} catch(NumberFormatException e) {}
		}
		value = params.get("language");
		if(value != null) {
			try{
				languageid = Integer.parseInt(value);
			} catch(NumberFormatException e) {}
		}

        value = params.get("word");
        if(value != null) {
            try{
                words = Integer.parseInt(value);
            } catch(NumberFormatException e) {}
        }
		value = params.get("genre");
		if(value != null) {
			try{
				genreid = Integer.parseInt(value);
			} catch(NumberFormatException e) {}
		}
		value = params.get("sortid");
		if(value != null) {
			try{
				sortid = Integer.parseInt(value);
			} catch(NumberFormatException e) {}
		}
		value = params.get("len");
		if(value != null) {
			try{
				len = Integer.parseInt(value);
			} catch(NumberFormatException e) {}
		}
		value = params.get("charid1");
		if(value != null) {
			try{
				charid1 = Integer.parseInt(value);
			} catch(NumberFormatException e) {}
		}
		value = params.get("charid2");
		if(value != null) {
			try{
				charid2 = Integer.parseInt(value);
			} catch(NumberFormatException e) {}
		}
		value = params.get("verseid");
		if(value != null) {
			try{
				verseid = Integer.parseInt(value);
			} catch(NumberFormatException e) {}
		}
		value = params.get("page");
		if(value != null) {
			try{
				page = Integer.parseInt(value);
			} catch(NumberFormatException e) {}
			// A page value below 1, such as "0" or "-3", is raised to 1; a missing key already
			// leaves the default of 1.
			if(page < 1)
				page = 1;
		}
		StringBuilder str = new StringBuilder();
        // Several form fields are not taken from params and are always sent as constants, among
        // them subgenreid, characterid, subcharacterid, match, minus_keywords and sort.
        str.append("&genreid=").append(genreid).append("&subgenreid=0&characterid=0&subcharacterid=0&words=").append(words).append("&ready=1&categoryid=").append(categoryid).append("&match=any&minus_keywords=&sort=0&pcategoryid=").append(pcategoryid).append("&languageid=").append(languageid).append("&statusid=").append(statusid).append("&censorid=").append(censorid).append("&words=").append(words).append("&sortid=").append(sortid).append("&len=").append(len).append("&characterid1=").append(charid1).append("&characterid2=").append(charid2).append("&versid=").append(verseid).append("&ppage=").append(page);
		return str.toString();
	}
	
	/**
	 * Parses a search results page: the two story div lists are merged, turned into summaries by
	 * parseTagNodes, and then seven filter selects are read from the same page.
	 */
	private Vector<StorySummary> parseSearchResults(String res) {
		Vector<StorySummary> ret = null;
		HtmlCleaner cleaner = new HtmlCleaner();
		CleanerProperties props = cleaner.getProperties();
		// These cleaner settings are repeated in every parse method: markup and multi-word values
		// are kept inside attributes, character references become Unicode and comments are
		// dropped, so later text reads see no comment nodes.
		props.setAllowHtmlInsideAttributes(true);
		props.setAllowMultiWordAttributes(true);
		props.setRecognizeUnicodeChars(true);
		props.setOmitComments(true);
		TagNode node = cleaner.clean(res);
        Object[] storyNodesArr = null;
        Object[] storyNodesArr2 = null;
		try {
			// evaluateXPath returns the matches as Object entries in document order, cast to
			// TagNode when copied.
			storyNodesArr = node.evaluateXPath(STORY_XPATH);
		} catch (XPatherException e) {
			e.printStackTrace();
		}
        try {
            storyNodesArr2 = node.evaluateXPath(STORY_XPATH2);
        } catch (XPatherException e) {
            e.printStackTrace();
        }
        // Story entries alternate between the two div classes
        Vector<TagNode> storyNodes = new Vector<TagNode>();
        // The paired loop stops at the shorter list; two divs of each class give a0, b0, a1, b1.
        for(int i=0;i<storyNodesArr.length && i < storyNodesArr2.length;i++) {
            storyNodes.add((TagNode)storyNodesArr[i]);
            storyNodes.add((TagNode)storyNodesArr2[i]);
        }
        // This covers a page with more entries of the first class. For example, three "bs brb"
        // and two "bs alto brb" divs give the order a0, b0, a1, b1, a2.
        for(int i=storyNodesArr2.length;i<storyNodesArr.length;i++) {
            storyNodes.add((TagNode)storyNodesArr[i]);
        }
		// parseTagNodes keeps this interleaved order in the summaries it returns.
		ret = parseTagNodes(storyNodes, cleaner);
        // Options are read after the stories, and each call replaces the labels for its own
        // select.
        parseOptions(node, STATUS);
        parseOptions(node, SECTION);
        parseOptions(node, LANGUAGE);
        parseOptions(node, RATING);
        parseOptions(node, GENRE);
        parseOptions(node, CATEGORY);
        parseOptions(node, WORD);
		return ret;
	}
	
	/**
	 * Same node collection as parseSearchResults, but entries go through parseUpdateTagNodes,
	 * which accepts a missing info line, and no filter options are read.
	 */
	private Vector<StorySummary> parseUpdateResults(String res) {
		Vector<StorySummary> ret = null;
		HtmlCleaner cleaner = new HtmlCleaner();
		CleanerProperties props = cleaner.getProperties();
		props.setAllowHtmlInsideAttributes(true);
		props.setAllowMultiWordAttributes(true);
		props.setRecognizeUnicodeChars(true);
		props.setOmitComments(true);
		TagNode node = cleaner.clean(res);
        Object[] storyNodesArr = null;
        Object[] storyNodesArr2 = null;
        try {
            storyNodesArr = node.evaluateXPath(STORY_XPATH);
        } catch (XPatherException e) {
            e.printStackTrace();
        }
        try {
            storyNodesArr2 = node.evaluateXPath(STORY_XPATH2);
        } catch (XPatherException e) {
            e.printStackTrace();
        }
        Vector<TagNode> storyNodes = new Vector<TagNode>();
        for(int i=0;i<storyNodesArr.length && i < storyNodesArr2.length;i++) {
            storyNodes.add((TagNode)storyNodesArr[i]);
            storyNodes.add((TagNode)storyNodesArr2[i]);
        }
        for(int i=storyNodesArr2.length;i<storyNodesArr.length;i++) {
            storyNodes.add((TagNode)storyNodesArr[i]);
        }
        ret = parseUpdateTagNodes(storyNodes, cleaner);
		return ret;
	}
	
	/**
	 * Reads one select into the matching label vector and value array. The option code picks both
	 * the XPath and the target vector; an unknown code returns with nothing changed. Only the
	 * first matching select is read, and if none matches, the label vector ends up empty while the
	 * value array keeps its earlier contents.
	 */
	private void parseOptions(TagNode node,int option) {
		Object[] optionNodes = null;
		String xpath;
		String[] handles = null;
		Vector<CharSequence> options;
		switch(option) {
		case STATUS:
			xpath = STATUS_OPTION_XPATH;
			options = _statusOptions;
			break;
		case SECTION:
			xpath = SECTION_OPTION_XPATH;
			options = _sectionOptions;
			break;
		case WORD:
			xpath = WORD_OPTION_XPATH;
			options = _wordOptions;
			break;
		case CATEGORY:
			xpath = CATEGORY_OPTION_XPATH;
			options = _categoryOptions;
			break;
		case RATING:
			xpath = RATING_OPTION_XPATH;
			options = _ratingOptions;
			break;
		case LANGUAGE:
			xpath = LANGUAGE_OPTION_XPATH;
			options = _languageOptions;
			break;
		case GENRE:
			xpath = GENRE_OPTION_XPATH;
			options = _genreOptions;
			break;
		case LSELECT:
			xpath = L_SELECT_XPATH;
			options = _lselectOptions;
			break;
		case SORT:
			xpath = SORT_OPTION_XPATH;
			options = _sortOptions;
			break;
		case CHAR1:
			xpath = CHAR1_OPTION_XPATH;
			options = _char1Options;
			break;
		case CHAR2:
			xpath = CHAR2_OPTION_XPATH;
			options = _char2Options;
			break;
		case VERSE:
			xpath = VERSE_OPTION_XPATH;
			options = _verseOptions;
			break;
		case LENGTH:
			xpath = LENGTH_OPTION_XPATH;
			options = _lengthOptions;
			break;
		default:
			return;
		}
		try {
			optionNodes = node.evaluateXPath(xpath);
		} catch (XPatherException e) {
			e.printStackTrace();
		}
		// Emptied before reading so the labels never mix two pages.
		options.removeAllElements();
		int numSelectNodes = optionNodes.length;
		// Caps the loop at one select: a second match lower on the page is ignored, and with no
		// match the loop is skipped and handles stays null.
		numSelectNodes = Math.min(numSelectNodes, 1);
		for(int i=0;i<numSelectNodes;i++) {
			TagNode curnode = (TagNode)optionNodes[i];
			List childList = curnode.getChildren();
			Iterator it = childList.iterator();
			// One value slot per child of the select; each child is cast to TagNode, so the
			// select's children must all be elements.
			handles = new String[childList.size()];
			int j = 0;
			while(it.hasNext()) {
				TagNode child = (TagNode)it.next();
				handles[j] = child.getAttributeByName("value");
				List grandchildlist = child.getChildren();
				Iterator itgrandchild = grandchildlist.iterator();
				while(itgrandchild.hasNext()) {
					Object grandChild = itgrandchild.next();
					// Each child node of an option adds one label: its text is trimmed and passed
					// through Html.fromHtml to turn entities and markup into plain text.
					options.add(Html.fromHtml(grandChild.toString().trim()).toString());
				}
				j++;
			}
		}
		// With no select found nothing is stored, so values from an earlier page stay readable
		// through the getters.
		if(handles == null)
			return;
		// Stores the values under the same code that chose the XPath; LENGTH is the last case and
		// needs no break.
		switch(option) {
		case STATUS:
			_statusValues = handles.clone();
			break;
		case SECTION:
			_sectionValues = handles.clone();
			break;
        case WORD:
            _wordValues = handles.clone();
            break;
		case CATEGORY:
			_categoryValues = handles.clone();
			break;
		case RATING:
			_ratingValues = handles.clone();
			break;
		case LANGUAGE:
			_languageValues = handles.clone();
			break;
		case GENRE:
			_genreValues = handles.clone();
			break;
		case LSELECT:
			_lselectValues = handles.clone();
			break;
		case SORT:
			_sortValues = handles.clone();
			break;
		case CHAR1:
			_char1Values = handles.clone();
			break;
		case CHAR2:
			_char2Values = handles.clone();
			break;
		case VERSE:
			_verseValues = handles.clone();
			break;
		case LENGTH:
			_lengthValues = handles.clone();
		}
	}
	
	/**
	 * Turns each search result div into a StorySummary. The second anchor gives the story id and
	 * title; the author is the third anchor when there are exactly three and the fourth when there
	 * are four or more. The description is built from the div's direct text children and bold
	 * tags, and the first "cg" element supplies the info line.
	 */
	private Vector<StorySummary> parseTagNodes(Vector<TagNode> storyNodes, HtmlCleaner cleaner) {
		Vector<StorySummary> ret = new Vector<StorySummary>();
		int actualstories = storyNodes.size();
		for(int i = 0;i<actualstories;i++) {
			TagNode node = storyNodes.elementAt(i);
			StorySummary summary = new StorySummary();
			// false limits the search to the div's direct child anchors.
			TagNode[] anchorTags = node.getElementsByName("a", false);
			for(int j=0;j<anchorTags.length;j++) {
				if(j == 1) {
				    String link = anchorTags[j].getAttributeByName("href");
				    // For href "/s/123/1/Title", removing "/s/" gives "123/1/Title", the first
				    // slash is at 3, and page_id becomes "123"; when the rest has no slash, or
				    // starts with one, the whole string is kept.
				    link = link.replace("/s/", "");
				    int linkIndex = link.indexOf("/");
				    if(linkIndex >= 1)
				    	link = link.substring(0, linkIndex);
				    summary.page_id = link;
					// The title keeps the anchor's inner HTML as it is, unlike the author name,
					// which is decoded.
					summary.title = cleaner.getInnerHtml(anchorTags[j]);
				}
				else if((j == 2 && anchorTags.length == 3) || (j == 3 && anchorTags.length >= 4)) {
					// The author name is the anchor's first child as text, trimmed and then
					// decoded; with one or two anchors no author name is set.
					summary.author.name = anchorTags[j].getChildren().iterator().next().toString().trim();
					summary.author.name = Html.fromHtml(summary.author.name).toString();
				}
			}
			summary.author.story_site = "fanfiction.net";
			List childrennodes = node.getChildren();
			Iterator itChild = childrennodes.iterator();
			String tag;
			// cont records that the last piece appended was a bold tag, so the next text node
			// extends the description instead of replacing it.
			boolean cont = false;
			while (itChild.hasNext()) {
				Object o = itChild.next();
				if(o instanceof ContentNode) {
					ContentNode cn = (ContentNode)o;
					if(cont) {
						summary.description += cn.getContent().toString();
					}
					else {
						// A text node not right after a bold tag replaces the description: text
						// "A", bold "B", text "C" gives "A<b>B</b>C", but a later text node after
						// any other tag starts over.
						summary.description = cn.getContent().toString();
					}
					cont = false;
				}
				else if(o instanceof TagNode) {
					TagNode tn = (TagNode)o;
					if(tn.getName().equals("b")) {
						summary.description += "<b>" + cleaner.getInnerHtml(tn) + "</b>";
						cont = true;
					}
				}
			}
			// The info line is the first child of the first descendant with class "cg", found
			// recursively and case-sensitively; this path expects every entry to have one.
			TagNode child = node.findElementByAttValue("class", "cg", false, true);
			tag = child.getChildren().iterator().next().toString().trim();
			parseStorySummaryTags(summary, tag);
			ret.add(summary);
		}
		return ret;
	}
	
	/**
	 * Parses the story list of an author's profile page: only the second anchor is read for id and
	 * title, no author name or site is set, and the description is the div's last direct text
	 * child.
	 */
	private Vector<StorySummary> parseAuthorStoryTagNodes(Vector<TagNode> storyNodes, HtmlCleaner cleaner) {
		Vector<StorySummary> ret = new Vector<StorySummary>();
		int actualstories = storyNodes.size();
		for(int i = 0;i<actualstories;i++) {
			TagNode node = storyNodes.elementAt(i);
			StorySummary summary = new StorySummary();
			TagNode[] anchorTags = node.getElementsByName("a", false);
			for(int j=0;j<anchorTags.length;j++) {
				if(j == 1) {
				    String link = anchorTags[j].getAttributeByName("href");
				    link = link.replace("/s/", "");
				    int linkIndex = link.indexOf("/");
				    if(linkIndex >= 1)
				    	link = link.substring(0, linkIndex);
				    summary.page_id = link;
					summary.title = cleaner.getInnerHtml(anchorTags[j]);
				}
			}
			List childrennodes = node.getChildren();
			Iterator itChild = childrennodes.iterator();
			String tag;
			while (itChild.hasNext()) {
				Object o = itChild.next();
				if(o instanceof ContentNode) {
					ContentNode cn = (ContentNode)o;
					// Each text child overwrites the previous one, so the last wins.
					summary.description = cn.getContent().toString();
				}
			}
			TagNode child = node.findElementByAttValue("class", "cg", false, true);
			tag = child.getChildren().iterator().next().toString().trim();
			parseStorySummaryTags(summary, tag);
			ret.add(summary);
		}
		return ret;
	}
        
        /**
         * Splits the info line on commas and fills fields by position. Fields 0 to 3 become
         * category, rating, language and classification unless they start with "words: " or
         * "chapters: ". From field 4 on, once the word count is seen, the next two fields are
         * passed over as favs and follows, the one after is the updated date, and any later field
         * overwrites misc. For "X, T, English, Drama, chapters: 3, words: 9k, favs: 2, follows: 4,
         * updated: 5h, published: 3d" this gives chapters "3", wordCount "9k", updatedDate
         * "updated: 5h" and misc "published: 3d".
         */
        private void parseStorySummaryTags(StorySummary summary, String tag) {
			String[] infoString = tag.split(",");
			boolean wordcount = false;
			boolean favs = false;
			boolean follows = false;
			boolean updateddate = false;
			for(int j=0;j<infoString.length;j++) {
				// The prefix tests are case-sensitive and run on the trimmed field.
				String temp = infoString[j].trim();
				switch (j) {
				case 0:
					if(temp.startsWith("words: ")) {
						summary.wordCount = temp.substring("words: ".length());
						wordcount = true;
					}
					else if(temp.startsWith("chapters: "))
						summary.chapters = temp.substring("chapters: ".length());
					else
						summary.category = temp;
					break;
				case 1:
					if(temp.startsWith("words: ")) {
						summary.wordCount = temp.substring("words: ".length());
						wordcount = true;
					}                                        
					else if(temp.startsWith("chapters: "))
						summary.chapters = temp.substring("chapters: ".length());
					else
						summary.rating = temp;
					break;
				case 2:
					if(temp.startsWith("words: ")) {
						summary.wordCount = temp.substring("words: ".length());
						wordcount = true;
					}
					else if(temp.startsWith("chapters: "))
						summary.chapters = temp.substring("chapters: ".length());
					else
						summary.language = temp;
					break;
				case 3:
					if(temp.startsWith("words: ")) {
						summary.wordCount = temp.substring("words: ".length());
						wordcount = true;
					}
					else if(temp.startsWith("chapters: "))
						summary.chapters = temp.substring("chapters: ".length());
					else
						summary.classification = temp;
					break;	
				default:
					// After the word count come favs, follows, updated date and the rest
					if(updateddate)
						summary.misc = temp;
					else if(follows) {
						summary.updatedDate = temp;
                        // A date field without the "updated: " prefix gets a "u" in front, so
                        // "complete" becomes "ucomplete".
                        if(!summary.updatedDate.startsWith("updated: ")) {
                            summary.updatedDate = "u" + summary.updatedDate;
                        }
						updateddate = true;
						// Clearing wordcount here has no effect on later fields, since updateddate
						// is checked first.
						wordcount = false;
					}
					else if(favs) {
						// The favs and follows values are only printed to standard output, not
						// stored.
						System.out.print(temp);
						follows = true;
					}
					else if(wordcount) {
						System.out.print(temp);
						favs = true;
					}
					else {
						if(temp.startsWith("words: ")) {
							summary.wordCount = temp.substring("words: ".length());
							wordcount = true;
						}
						else if(temp.startsWith("chapters: "))
							summary.chapters = temp.substring("chapters: ".length());
						else if(!wordcount && !updateddate)
							summary.classification = temp;
						break;
					}
				}
			}
        }
	
	/**
	 * Entry parser for update and browse pages. Leading anchors with class "fr" are skipped by
	 * moving checkStory forward, the first other anchor gives the id and title, and the last
	 * anchor gives the author name. A missing "cg" element, or one with no children, gives an
	 * empty info line instead of failing.
	 */
	private Vector<StorySummary> parseUpdateTagNodes(Vector<TagNode> storyNodes, HtmlCleaner cleaner) {
		Vector<StorySummary> ret = new Vector<StorySummary>();
		int actualstories = storyNodes.size();
		for(int i = 0;i<actualstories;i++) {
			TagNode node = storyNodes.elementAt(i);
			StorySummary summary = new StorySummary();
			TagNode[] anchorTags = node.getElementsByName("a", false);
			int checkStory = 0;
			for(int j=0;j<anchorTags.length;j++) {
				// With anchors [fr, fr, story, author], j0 and j1 raise checkStory to 2, j2 gives
				// the story and j3, being last, the author; in [fr, story] the story branch wins
				// and no author is set.
				if(j == checkStory) {
                    String clas = anchorTags[j].getAttributeByName("class");
                    if(clas != null && clas.equals("fr")) {
                        checkStory++;
                    }
                    else {
    				    String link = anchorTags[j].getAttributeByName("href");
    				    link = link.replace("/s/", "");
    				    int linkIndex = link.indexOf("/");
    				    if(linkIndex >= 1)
    				    	link = link.substring(0, linkIndex);
    				    summary.page_id = link;
    					summary.title = cleaner.getInnerHtml(anchorTags[j]);
                    }
				}
				else if(j == (anchorTags.length - 1)) {
					summary.author.name = anchorTags[j].getChildren().iterator().next().toString().trim();
					summary.author.name = Html.fromHtml(summary.author.name).toString();
				}
			}
			List childrennodes = node.getChildren();
			Iterator itChild = childrennodes.iterator();
			String tag;
			while (itChild.hasNext()) {
				Object o = itChild.next();
				if(o instanceof ContentNode) {
					ContentNode cn = (ContentNode)o;
					// The last direct text child wins, as in parseAuthorStoryTagNodes.
					summary.description = cn.getContent().toString();
				}
			}
			summary.author.story_site = "fanfiction.net";
			TagNode child = node.findElementByAttValue("class", "cg", false, true);
			// An empty info line splits into one empty field, which parseStorySummaryTags stores
			// as the category.
			tag = "";
			if(child != null && child.getChildren() != null && !child.getChildren().isEmpty())
				tag = child.getChildren().iterator().next().toString().trim();
			parseStorySummaryTags(summary, tag);
			ret.add(summary);
		}
		return ret;
	}
	
	

	/**
	 * Returns the live vector, not a copy; the next parse that reads this select empties and
	 * refills it.
	 */
	@Override
	public Vector<CharSequence> getCategoryOptions() {
		return _categoryOptions;
	}



	@Override
	public Vector<CharSequence> getGenreOptions() {
		return _genreOptions;
	}



	@Override
	public Vector<CharSequence> getLanguageOptions() {
		return _languageOptions;
	}



	@Override
	public Vector<CharSequence> getRatingOptions() {
		return _ratingOptions;
	}



	@Override
	public Vector<CharSequence> getSectionOptions() {
		return _sectionOptions;
	}



	@Override
	public Vector<CharSequence> getStatusOptions() {
		return _statusOptions;
	}
	
	@Override
	public Vector<CharSequence> getWordOptions() {
		return _wordOptions;
	}

	/**
	 * l_sel labels are read only by parseBrowseResults, and only when the page yielded links.
	 */
	@Override
	public Vector<CharSequence> getLSelectOptions() {
		return _lselectOptions;
	}



	@Override
	public Vector<CharSequence> getSortOptions() {
		return _sortOptions;
	}

	@Override
	public Vector<CharSequence> getChar1Options() {
		return _char1Options;
	}

	@Override
	public Vector<CharSequence> getChar2Options() {
		return _char2Options;
	}

	@Override
	public Vector<CharSequence> getLengthOptions() {
		return _lengthOptions;
	}

	@Override
	public Vector<CharSequence> getVerseOptions() {
		return _verseOptions;
	}
	
	/**
	 * Maps a list position to the form value of that option; returns null before the select has
	 * been read, or for a position outside the array such as -1 or its length. The other value
	 * getters follow the same rule.
	 */
	public String getStatusValue(int selectedItemPosition) {
		if(_statusValues == null || selectedItemPosition >= _statusValues.length || selectedItemPosition < 0)
			return null;
		return _statusValues[selectedItemPosition];
	}



	public String getSectionValue(int selectedItemPosition) {
		if(_sectionValues == null || selectedItemPosition >= _sectionValues.length || selectedItemPosition < 0)
			return null;
		return _sectionValues[selectedItemPosition];
	}



	public String getRatingValue(int selectedItemPosition) {
		if(_ratingValues == null || selectedItemPosition >= _ratingValues.length || selectedItemPosition < 0)
			return null;
		return _ratingValues[selectedItemPosition];
	}



	public String getLanguageValue(int selectedItemPosition) {
		if(_languageValues == null || selectedItemPosition >= _languageValues.length || selectedItemPosition < 0)
			return null;
		return _languageValues[selectedItemPosition];
	}
	
	public String getWordValue(int selectedItemPosition) {
		if(_wordValues == null || selectedItemPosition >= _wordValues.length || selectedItemPosition < 0)
			return null;
		return _wordValues[selectedItemPosition];
	}



	public String getCategoryValue(int selectedItemPosition) {
		if(_categoryValues == null || selectedItemPosition >= _categoryValues.length || selectedItemPosition < 0)
			return null;
		return _categoryValues[selectedItemPosition];
	}



	public String getGenreValue(int selectedItemPosition) {
		if(_genreValues == null || selectedItemPosition >= _genreValues.length || selectedItemPosition < 0)
			return null;
		return _genreValues[selectedItemPosition];
	}



	public String getLSelectValue(int selectedItemPosition) {
		if(_lselectValues == null || selectedItemPosition >= _lselectValues.length || selectedItemPosition < 0)
			return null;
		return _lselectValues[selectedItemPosition];
	}



	public String getSortValue(int selectedItemPosition) {
		if(_sortValues == null || selectedItemPosition >= _sortValues.length || selectedItemPosition < 0)
			return null;
		return _sortValues[selectedItemPosition];
	}



	public String getChar1Value(int selectedItemPosition) {
		if(_char1Values == null || selectedItemPosition >= _char1Values.length || selectedItemPosition < 0)
			return null;
		return _char1Values[selectedItemPosition];
	}



	public String getChar2Value(int selectedItemPosition) {
		if(_char2Values == null || selectedItemPosition >= _char2Values.length || selectedItemPosition < 0)
			return null;
		return _char2Values[selectedItemPosition];
	}

	public String getVerseValue(int selectedItemPosition) {
		if(_verseValues == null || selectedItemPosition >= _verseValues.length || selectedItemPosition < 0)
			return null;
		return _verseValues[selectedItemPosition];
	}



	public String getLengthValue(int selectedItemPosition) {
		if(_lengthValues == null || selectedItemPosition >= _lengthValues.length || selectedItemPosition < 0)
			return null;
		return _lengthValues[selectedItemPosition];
	}



	/**
	 * Fetches the "/j/" page and parses it as a list of recently updated stories; returns null
	 * only if the URI cannot be built. The empty but non-null query still makes the URI end in
	 * '?'.
	 */
	@Override
	public Vector<StorySummary> updated() {
		Vector<StorySummary> ret = null;
		URI uri = null;
		try {
			String typeOptions = "";
            String path = "/j/";
            uri = new URI(
					"http",
					"m.fanfiction.net",
					path,
					typeOptions,
					null);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return ret;
		}
		String url = uri.toString();
		String res = NetworkUtil.doHttpPost(url);
		ret = this.parseUpdateResults(res);
		return ret;
	}



	/**
	 * Author counterpart of search: the same query form with type=author, results parsed into
	 * author entries, and the section, language and category options refreshed from that page;
	 * null on a URI error.
	 */
	public Vector<AuthorSearchResults> authorsearch(String query,
			Dictionary<String, String> searchParams) {
		Vector<AuthorSearchResults> ret = null;
		String qtext = URLEncoder.encode(query);
		// Reusing genOptions sends every story filter field with an author search as well, each at
		// 0 unless set in the params.
		String typeOptions = "type=author&keywords=" + qtext + this.genOptions(searchParams);
		URI uri = null;
		try {
			// parsed as it is, as in search
			uri = new URI("http://m.fanfiction.net/search.php?" + typeOptions);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return ret;
		}
		String url = uri.toString();
		String res = NetworkUtil.doHttpPost(url);
		ret = this.parseAuthorSearchResults(res);
		return ret;
	}



	/**
	 * Treats every anchor whose href starts with "/u/" as an author hit, in document order;
	 * anchors without an href are dropped, and a profile linked twice on the page gives two
	 * entries.
	 */
	private Vector<AuthorSearchResults> parseAuthorSearchResults(String res) {
		Vector<AuthorSearchResults> ret = null;
		HtmlCleaner cleaner = new HtmlCleaner();
		CleanerProperties props = cleaner.getProperties();
		props.setAllowHtmlInsideAttributes(true);
		props.setAllowMultiWordAttributes(true);
		props.setRecognizeUnicodeChars(true);
		props.setOmitComments(true);
		TagNode node = cleaner.clean(res);
        Object[] storyNodesArr = null;
		try {
			storyNodesArr = node.evaluateXPath(AUTHOR_XPATH);
		} catch (XPatherException e) {
			e.printStackTrace();
		}
        Vector<TagNode> storyNodes = new Vector<TagNode>();
        for(int i=0;i<storyNodesArr.length;i++) {
        	TagNode tempNode = (TagNode)storyNodesArr[i];
            if(tempNode.hasAttribute("href") && tempNode.getAttributeByName("href").startsWith("/u/"))
        	    storyNodes.add(tempNode);    
        }
		ret = parseAuthorTagNodes(storyNodes, cleaner);
        parseOptions(node, SECTION);
        parseOptions(node, LANGUAGE);
        parseOptions(node, CATEGORY);
		return ret;
	}



	/**
	 * Each anchor becomes one AuthorSearchResults holding the decoded anchor HTML as the name and
	 * the profile id taken from the href.
	 */
	private Vector<AuthorSearchResults> parseAuthorTagNodes(
			Vector<TagNode> storyNodes, HtmlCleaner cleaner) {
		Vector<AuthorSearchResults> ret = new Vector<AuthorSearchResults>();
		int actualstories = storyNodes.size();
		for(int i = 0;i<actualstories;i++) {
			TagNode node = storyNodes.elementAt(i);
			AuthorSearchResults res = new AuthorSearchResults();
			// The story count is not read from the page and stays 0.
			res.storyCount = 0;
			res.author.name = cleaner.getInnerHtml(node);
			res.author.name = Html.fromHtml(res.author.name).toString();
			res.author.story_site = "fanfiction.net";
			String pageid = node.getAttributeByName("href");
			if(pageid.startsWith("/u/")) {
				// For href "/u/456/name", lastIndexOf gives 6, so page_id is "456". An href
				// "/u/456" with no name gives "456" too.
				int index = pageid.lastIndexOf("/");
				// index is at least 2 because of the prefix, and equals 2 only when no slash
				// follows the id.
				if(index < 3)
					index = pageid.length();
				res.author.page_id = pageid.substring(3, index);
			}
			ret.add(res);
		}
		return ret;
	}



	/**
	 * Fetches one page of an author's profile and parses its story list; for pageid "456" and page
	 * 2 the path is "/u/456" and the query "&p=2". The five-argument URI constructor quotes any
	 * illegal characters in the path.
	 */
	public Vector<StorySummary> getAuthorStories(String pageid, int page) {
		Vector<StorySummary> ret = null;
		URI uri = null;
		try {
			uri = new URI(
					"http",
					"m.fanfiction.net",
					"/u/" + pageid
					, "&p=" + page, null);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return ret;
		}
		String url = uri.toString();
		String res = NetworkUtil.doHttpPost(url);
		ret = this.parseAuthorResults(res);
		return ret;
	}



	/**
	 * Same interleaving of story divs, parsed with parseAuthorStoryTagNodes; no options are read,
	 * so the filter fields keep their values.
	 */
	private Vector<StorySummary> parseAuthorResults(String res) {
		Vector<StorySummary> ret = null;
		HtmlCleaner cleaner = new HtmlCleaner();
		CleanerProperties props = cleaner.getProperties();
		props.setAllowHtmlInsideAttributes(true);
		props.setAllowMultiWordAttributes(true);
		props.setRecognizeUnicodeChars(true);
		props.setOmitComments(true);
		TagNode node = cleaner.clean(res);
        Object[] storyNodesArr = null;
        Object[] storyNodesArr2 = null;
        try {
            storyNodesArr = node.evaluateXPath(STORY_XPATH);
        } catch (XPatherException e) {
            e.printStackTrace();
        }
        try {
            storyNodesArr2 = node.evaluateXPath(STORY_XPATH2);
        } catch (XPatherException e) {
            e.printStackTrace();
        }
        Vector<TagNode> storyNodes = new Vector<TagNode>();
        for(int i=0;i<storyNodesArr.length && i < storyNodesArr2.length;i++) {
            storyNodes.add((TagNode)storyNodesArr[i]);
            storyNodes.add((TagNode)storyNodesArr2[i]);
        }
        for(int i=storyNodesArr2.length;i<storyNodesArr.length;i++) {
            storyNodes.add((TagNode)storyNodesArr[i]);
        }
		ret = parseAuthorStoryTagNodes(storyNodes, cleaner);
		return ret;
	}



	/**
	 * Fetches a site path with the given query, quoted by the five-argument URI constructor, where
	 * a null querystring adds no '?'. The bare path, not the full URL, is passed on so
	 * parseBrowseResults can match the page's links against it.
	 */
	public Vector<FanfictionLink> gotolink(String link, String querystring) {
		Vector<FanfictionLink> ret = null;
		URI uri = null;
		try {
			uri = new URI(
					"http",
					"m.fanfiction.net",
					link
					, querystring
					, null);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return ret;
		}
		String url = uri.toString();
		String res = NetworkUtil.doHttpPost(url);
		ret = this.parseBrowseResults(res, link);
		return ret;
	}



	/**
	 * Handles two page kinds. If story divs exist they become summaries and nine filter selects
	 * are read; otherwise the page's anchors are filtered to those leading under the current path
	 * and returned as named links. The result holds either links or story wrappers, never both,
	 * and on a story page the link list is empty.
	 */
	private Vector<FanfictionLink> parseBrowseResults(String res, String linkPath) {
		HtmlCleaner cleaner = new HtmlCleaner();
		CleanerProperties props = cleaner.getProperties();
		props.setAllowHtmlInsideAttributes(true);
		props.setAllowMultiWordAttributes(true);
		props.setRecognizeUnicodeChars(true);
		props.setOmitComments(true);
		TagNode node = cleaner.clean(res);
        Object[] storyNodesArr = null;
        Object[] storyNodesArr2 = null;
        try {
            storyNodesArr = node.evaluateXPath(STORY_XPATH);
        } catch (XPatherException e) {
            e.printStackTrace();
        }
        try {
            storyNodesArr2 = node.evaluateXPath(STORY_XPATH2);
        } catch (XPatherException e) {
            e.printStackTrace();
        }
        Vector<TagNode> storyNodes = new Vector<TagNode>();
        for(int i=0;i<storyNodesArr.length && i < storyNodesArr2.length;i++) {
            storyNodes.add((TagNode)storyNodesArr[i]);
            storyNodes.add((TagNode)storyNodesArr2[i]);
        }
        for(int i=storyNodesArr2.length;i<storyNodesArr.length;i++) {
            storyNodes.add((TagNode)storyNodesArr[i]);
        }
        Vector<StorySummary> storyresults = null;
        Vector<FanfictionLink> results = new Vector<FanfictionLink>();
        // storyNodes is never null here, so the emptiness test alone picks the page kind.
        if(storyNodes != null && !storyNodes.isEmpty()) {
		    storyresults = parseUpdateTagNodes(storyNodes, cleaner);
		    parseOptions(node, SORT);
		    parseOptions(node, GENRE);
		    parseOptions(node, RATING);
		    parseOptions(node, LANGUAGE);
		    parseOptions(node, LENGTH);
		    parseOptions(node, CHAR1);
		    parseOptions(node, CHAR2);
		    parseOptions(node, STATUS);
		    parseOptions(node, VERSE);
        }
        else {
        	//parse links
        	try {
        		// linkPath may carry its own query; only the part before '?' is compared, so
        		// "/a/b/?p=2" becomes "/a/b/".
        		int index = linkPath.indexOf("?");
        		String path = linkPath;
        		if(index >= 0 && index < linkPath.length())
        			path = linkPath.substring(0, index);
				// Every anchor on the page is considered in document order, so the link list keeps
				// page order.
				Object[] linkNodes = node.evaluateXPath("//a");
				for(Object obj:linkNodes) {
					if(obj instanceof TagNode) {
						TagNode tn = (TagNode)obj;
						FanfictionLink fl = new FanfictionLink();
						// The link name keeps the anchor's inner HTML undecoded.
						fl.name = cleaner.getInnerHtml(tn);
						fl.path = tn.getAttributeByName("href");
						// A link under the current path is kept: for path "/a/" the href "/a/b/"
						// passes, and so does a link to "/a/" itself.
						if(fl.path != null && fl.path.startsWith(path))
							results.add(fl);
				        else if(fl.path != null && fl.path.startsWith("/crossovers/") && path.startsWith("/crossovers/")) {
                            results.add(fl);
				        }
                        else if(fl.path != null && path.startsWith("/crossovers/")) {
                            // Keep links that contain every path segment after "crossovers"
                            String[] strarr = path.split("/");
                            // For path "/crossovers/x/y/" the split gives ["", "crossovers", "x",
                            // "y"], so a link is kept only if its href contains both "x" and "y"
                            // anywhere as substrings.
                            int crossoverstart = 0;
                            for(int i=0;i<strarr.length;i++) {
                                if(strarr[i].equals("crossovers")) {
                                    crossoverstart = i;
                                    break;
                                }
                            }
                            boolean add = true;
                            for(int i=crossoverstart+1;i<strarr.length;i++) {
                                if(!fl.path.contains(strarr[i])) {
                                    add = false;
                                    break;
                                }
                            }
                            if(add)
                              results.add(fl);
                        }
					}
				}
			} catch (XPatherException e) {
				e.printStackTrace();
			}
        }
        // l_sel is read only when links were found, before any story wrappers are added, so a
        // story page never touches it.
        if(!results.isEmpty())
        	parseOptions(node, LSELECT);

        int size = 0;
        if(storyresults != null)
        	size = storyresults.size();
        // Each story is wrapped in a FanfictionLink with only summary assigned; name and path are
        // left as they are.
        for(int i=0;i<size;i++) {
        	FanfictionLink fl = new FanfictionLink();
        	fl.summary = storyresults.elementAt(i);
        	results.add(fl);
        }
		return results;
	}
}
