/*
 * Shows the app's settings screen, filling it from the preferences XML resource once the base
 * activity is created.
 */
package com.apps.webreader;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen. The readers read these preferences by key when they open a story.
 */
public class LibraryPreference extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, so the activity exists before the preference hierarchy is
		// added to it.
		addPreferencesFromResource(R.xml.preferences);
	}
}
