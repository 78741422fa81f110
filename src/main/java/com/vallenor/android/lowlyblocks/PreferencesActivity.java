/*
 * Shows the settings screen built from the preferences XML resource; PreferenceActivity stores
 * each change in the default shared preferences.
 */
package com.vallenor.android.lowlyblocks;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen; every screen reads the stored values the next time it needs them.
 */
public class PreferencesActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
