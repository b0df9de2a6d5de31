/*
 * Keeps the inherited notes preference screen and reapplies the app language via
 * MainActivity.setLang after each configuration change.
 */
package com.priralor.android.outlooksync.interfaces;

import android.content.res.Configuration;

public class NotesPreferenceActivity extends com.priralor.android.notes.activities.NotesPreferenceActivity {

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		MainActivity.setLang(this);
	}
}
