package com.priralor.android.outlooksync.interfaces;

import android.content.res.Configuration;

/**
 * Only adds reapplying the language after each configuration change.
 */
public class NotesMainActivity extends com.priralor.android.notes.activities.NotesMainActivity {
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        MainActivity.setLang(this);
    }
}
