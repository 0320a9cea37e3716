package com.apps.webreader.util;

import android.graphics.Paint;
import android.text.Spanned;

import com.apps.webreader.datastructs.MyInteger;

import java.util.Vector;

public class HelperUtil {
	public static Vector<CharSequence> breakTextToPages(Spanned fullChapText,
			float textSize, int screenWidth, int screenHeight, int lineHeight,
			long find, MyInteger foundIndex, Vector<Integer> sp) {

		Vector<CharSequence> pages = null;
		// load only if neither width nor height is 0
		if (screenHeight == 0 || screenWidth == 0)
			return pages;

		// using textsize set attribute on paint object
		Paint paint = new Paint();
		paint.setTextSize(textSize);

		// get numlines per page, at least one, so that every page advances
		int numLines = Math.max(1, screenHeight / lineHeight);

		// set loop control and parameter variables
		int pageOffset = 0;
		int charCount = 0;
		int end = fullChapText.length();
		int nextnln = nextNewLine(fullChapText, charCount);
		int charsperline = 0;
		int linecount = 0;
		boolean newLine = false;

		// load search index to find after rebreaking pages
		long findIndex = -1;
		// findIndex stays -1 without a foundIndex holder, so the match check below never fires.
		if (foundIndex != null)
			findIndex = find;

		pages = new Vector<CharSequence>();

		while (charCount < end) {
			// define starting offset of page text
			pageOffset = charCount;

			for (linecount = 0; linecount < numLines; linecount++) {
				// new line flag applies to the current line only
				newLine = false;
				// if next new line = current charcount, this is an empty line.
				if (charCount == nextnln && charCount != -1) {
					// An empty line consumes just the control character itself.
					charsperline = 1;
					newLine = true;
				} // otherwise, break text
				else
					charsperline = paint.breakText(fullChapText, charCount,
							end, true, screenWidth, null);
				// if printing more text than there is up to new line
				if (charCount < nextnln && charCount + charsperline > nextnln) {
					// end the line at the new line
					charsperline = nextnln - charCount;
					newLine = true;
				}
				// if currently on the last line
				if (linecount == (numLines - 1)
						&& charCount + charsperline < end) {
					// page can only break on whitespace if we have a split word
					char at = fullChapText.charAt(charCount + charsperline);
					int whole = charsperline;
					// On the last line, back up to whitespace so a word is not split across pages.
					// If the line has no whitespace, charsperline ends at 0 and the line adds
					// nothing, unless it is the page's only text: then it keeps the split word.
					while (!Character.isWhitespace(at) && charsperline > 0) {
						at = fullChapText.charAt(charCount + --charsperline);
					}
					if (charsperline == 0 && charCount == pageOffset)
						charsperline = whole;
				}
				// if find index is between charcount and charcount+numchars
				if (charCount <= findIndex
						&& findIndex < (charCount + charsperline))
					foundIndex.value = pages.size();
				// pages.size() is the index this page will get once it is added.
				charCount += charsperline;
				// if currently at a new line
				if (newLine) {
					// set next newLine charcount
					nextnln = HelperUtil.nextNewLine(fullChapText, nextnln + 1);
				}
			}

			pages.add(fullChapText.subSequence(pageOffset, charCount));
			// sp gets each page's start offset, parallel to pages.
			if (sp != null)
				sp.add(pageOffset);
		}
		return pages;
	}

	private static int nextNewLine(Spanned fullChapText, int charcount) {
		int length = fullChapText.length();
		for (int i = charcount; i < length; i++) {
			char at = fullChapText.charAt(i);
			// Any ISO control character counts as a line break, not only '\n'. Returns -1 when
			// none remain, which turns off the newline checks.
			if (Character.isISOControl(at))
				return i;
		}
		return -1;
	}

}
