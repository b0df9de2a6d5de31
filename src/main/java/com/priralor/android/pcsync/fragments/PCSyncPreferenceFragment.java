/*
 * Shows the sync settings screen, stored in the shared preferences file PREF_FILE_NAME, and keeps
 * the summaries and enabled state of its list preferences in step with the user's choices; the
 * public key constants name entries in that same file that other classes read and write, such as
 * CommandManager storing the PC version.
 */
package com.priralor.android.pcsync.fragments;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.priralor.android.outlooksyncm.R;

public class PCSyncPreferenceFragment extends PreferenceFragment
        implements Preference.OnPreferenceChangeListener {

    public static final String PREF_FILE_NAME = "android_client_preference";

    public static final String PREF_EPIM_WIN_VERSION = "ac_pref_key_win_version";
    public static final String PREF_LAST_GOOD_IP = "ac_pref_key_last_good_ip";
    public static final String PREF_USE_LAST_IP = "ac_pref_key_use_last_ip";
    public static final String PREF_LAST_GOOD_PORT = "ac_pref__key_last_good_port";
    public static final String PREF_LAST_AUTO_SYNC_TIME = "ac_pref_key_last_auto_sync_time";

    public static final String SYNC_EPIM_CONTACTS = "epim";
    public static final String SYNC_PHONE_CONTACTS = "phone";
    public static final String PREF_CONTACTS_TYPE = "ac_pref_key_contacts_type";

    public static final String PREF_LAST_SYNC_TIME = "ac_pref_key_last_sync_time";
    public static final String PREF_SCAN_TIMEOUT = "ac_pref_key_scan_timeout";

    private CheckBoxPreference mAutoSync;
    private ListPreference mSyncInterval;
    private ListPreference mScanTimeoutPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance means onCreate, and so initPref, is not run again when the
        // activity is recreated after a configuration change.
        setRetainInstance(true);
        // Must run before addPreferencesFromResource in initPref, or the screen would load from
        // and save to the default preferences file instead of PREF_FILE_NAME.
        getPreferenceManager().setSharedPreferencesName(PREF_FILE_NAME);
        initPref();
    }

    private void initPref() {
        addPreferencesFromResource(R.xml.ac_settings);
        mScanTimeoutPref = (ListPreference) findPreference(getString(R.string.ac_settings_key_scan_timeout));
        mScanTimeoutPref.setOnPreferenceChangeListener(this);
        // getEntry() is the label of the saved value, so the summary shows the current choice as
        // soon as the screen opens.
        mScanTimeoutPref.setSummary(mScanTimeoutPref.getEntry());

        mAutoSync = (CheckBoxPreference) findPreference(getString(R.string.ac_settings_key_auto_sync));
        mAutoSync.setOnPreferenceChangeListener(this);

        mSyncInterval = (ListPreference) findPreference(getString(R.string.ac_settings_key_auto_sync_interval));
        mSyncInterval.setOnPreferenceChangeListener(this);
        mSyncInterval.setSummary(mSyncInterval.getEntry() + " (" + getString(R.string.ac_auto_sync_interval_summary) + ")");
        // The interval only matters while auto sync is on, so its list starts enabled only if the
        // box is already ticked.
        mSyncInterval.setEnabled(mAutoSync.isChecked());
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (mScanTimeoutPref.equals(preference)) {
            String value = (String) newValue;
            // The listener runs before the new value is stored, so the label is found from
            // newValue's index rather than from getEntry().
            mScanTimeoutPref.setSummary(mScanTimeoutPref.getEntries()[mScanTimeoutPref.findIndexOfValue(value)]);
            mScanTimeoutPref.setValueIndex(mScanTimeoutPref.findIndexOfValue(value));
            return true;
        } else if (mSyncInterval.equals(preference)) {
            String value = (String) newValue;
            mSyncInterval.setSummary(mSyncInterval.getEntries()[mSyncInterval.findIndexOfValue(value)] + " (" + getString(R.string.ac_auto_sync_interval_summary) + ")");
            mSyncInterval.setValueIndex(mSyncInterval.findIndexOfValue(value));
            return true;
        } else if (mAutoSync.equals(preference)) {
            // onPreferenceChange runs before the new checked state is saved, so isChecked() still
            // reports the old state and its negation is the new one: ticking the box enables the
            // interval list.
            mSyncInterval.setEnabled(!mAutoSync.isChecked());
            return true;
        }
        // Returning true lets the change be saved for every preference, including ones not handled
        // above.
        return true;
    }
}
