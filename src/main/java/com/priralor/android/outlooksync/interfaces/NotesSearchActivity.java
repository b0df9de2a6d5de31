/*
 * Keeps the inherited notes search screen and reapplies the app language via MainActivity.setLang
 * whenever the configuration changes.
 */
package com.priralor.android.outlooksync.interfaces;

import android.content.res.Configuration;

import com.priralor.android.notes.activities.SearchActivity;

public class NotesSearchActivity extends SearchActivity {

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		MainActivity.setLang(this);
	}
}
