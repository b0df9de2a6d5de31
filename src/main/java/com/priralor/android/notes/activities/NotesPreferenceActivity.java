package com.priralor.android.notes.activities;

import android.app.Fragment;

import com.priralor.android.outlooksyncm.activities.PreferenceHostActivity;
import com.priralor.android.notes.fragments.NotesPreferenceFragment;

/**
 * Hosts the notes settings (font size, max lines).
 */
public class NotesPreferenceActivity extends PreferenceHostActivity {

    @Override
    protected Fragment createPreferenceFragment() {
        return new NotesPreferenceFragment();
    }
}
