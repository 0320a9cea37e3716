/*
 * Drives the main menu activity under Robolectric. Each test builds a fresh MainMenu and picks
 * list entries by zero-based position through the click helper, then checks three things: the list
 * contents, the activity that Settings starts, and a round trip through the database. The
 * positions follow the twelve-entry order asserted in the first test: 8 is Settings, 9 Export
 * Stories and 10 Import Stories. Reordering the menu breaks the later tests.
 */
package com.apps.webreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.widget.ListView;
import android.widget.TextView;

import com.apps.webreader.datastructs.Story;
import com.apps.webreader.datastructs.StorySummary;
import com.apps.webreader.util.DBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	@Before
	public void setUp() throws Exception {
		// Resets the shared test support before every test; the message checks below assume they
		// only see what this test produces.
		AppTestSupport.reset();
	}

	/**
	 * Positions are zero-based and match the expected array in the first test.
	 */
	private static void click(MainMenu menu, int position) {
		AppTestSupport.clickItem((ListView) menu.findViewById(R.id.main_menu_list), position);
	}

	@Test
	public void startListsTwelveEntriesAndVersion() {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		ListView list = (ListView) menu.findViewById(R.id.main_menu_list);
		String[] expected = { "Resume Reading", "Library", "Search", "Updates", "By Id", "Search By Author",
				"Browse", "Bookmarked", "Settings", "Export Stories", "Import Stories", "Exit" };
		assertEquals(expected.length, list.getAdapter().getCount());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], list.getAdapter().getItem(i));
		}
		TextView version = (TextView) menu.findViewById(R.id.versionText);
		assertEquals("Version 1.0", version.getText().toString());
		// A positive height shows the list was actually laid out, not just given an adapter.
		assertTrue(list.getHeight() > 0);
	}

	@Test
	public void settingsOpensFiveLists() {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		click(menu, 8);
		// The click only records the intent, so the preference activity is built from it by hand.
		Intent started = shadowOf(menu).getNextStartedActivity();
		assertEquals(LibraryPreference.class.getName(), started.getComponent().getClassName());
		LibraryPreference prefs = Robolectric.buildActivity(LibraryPreference.class, started).setup().get();
		PreferenceScreen screen = prefs.getPreferenceScreen();
		String[] keys = { "fontsizepref", "orientationpref", "cachingpref", "readingcolorpref", "scrollingmethodpref" };
		assertEquals(keys.length, screen.getPreferenceCount());
		for (String key : keys) {
			assertTrue(screen.findPreference(key) instanceof ListPreference);
		}
		// With nothing saved yet, the font size list reports 15.
		assertEquals("15", ((ListPreference) screen.findPreference("fontsizepref")).getValue());
	}

	@Test
	public void exportThenImportBringsBackADeletedStory() {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		DBHelper db = new DBHelper(menu);
		StorySummary summary = new StorySummary();
		summary.title = "Kept Story";
		summary.page_id = "4242";
		db.insertStory(summary);

		click(menu, 9);
		assertEquals("Export successful", AppTestSupport.latestMessage());

		// summary.id is read back after insertStory, so the insert must come first.
		Story story = db.getStory(summary.id);
		db.deleteStory(story);
		// A new helper confirms the delete reached the stored data, so only the import can bring
		// the story back.
		assertTrue(new DBHelper(menu).selectAllStories().isEmpty());

		click(menu, 10);
		// Import asks for confirmation; the success message only appears after confirming.
		AppTestSupport.confirm();
		assertEquals("Import successful", AppTestSupport.latestMessage());

		Vector<Story> stories = new DBHelper(menu).selectAllStories();
		// The database was emptied, so exactly one story means the exported one came back once.
		assertEquals(1, stories.size());
		assertEquals("Kept Story", stories.firstElement().summary.title);
	}
}
