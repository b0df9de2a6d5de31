package com.priralor.android.pcsync.activities;

import android.app.Fragment;

import com.priralor.android.outlooksyncm.activities.PreferenceHostActivity;
import com.priralor.android.pcsync.fragments.PCSyncPreferenceFragment;

/**
 * Hosts the PC sync settings, the same way EpimPreferenceActivity hosts the app settings.
 */
public class PCSyncPreferenceActivity extends PreferenceHostActivity {

    @Override
    protected Fragment createPreferenceFragment() {
        return new PCSyncPreferenceFragment();
    }
}
