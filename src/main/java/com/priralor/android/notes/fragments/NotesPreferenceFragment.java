/*
 * Settings screen for the notes module. onCreate points the preference manager at the
 * PREF_FILE_NAME file, then initPref loads the XML so every setting reads and writes that file.
 * The font-size and line-count lists keep their summary showing the chosen label, and this
 * fragment listens for their changes. A line-count change broadcasts a content-changed action so
 * the notes list can redraw. A change to any other preference routed to this listener broadcasts a
 * sync-start action instead.
 */
package com.priralor.android.notes.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.priralor.android.notes.activities.NotesMainActivity;
import com.priralor.android.outlooksyncm.R;

public class NotesPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    /**
     * Public so other classes can open the same shared-preferences file and read these settings
     * with the key constants below.
     */
    public static final String PREF_FILE_NAME = "note_preference";

    private ListPreference mFontSizeNotesPref;
    private ListPreference mNumberOfLinesPref;

    /**
     * Sync-state keys in the same file; this class only declares them and never reads or writes
     * them.
     */
    public static final String GOOGLE_ACCOUNT = "nt_pref_key_account";
    public static final String START_PAGE_TOKEN = "nt_pref_key_start_page_token";
    public static final String ROOT_FOLDER_ID = "nt_pref_key_root_folder_id";
    public static final String LAST_SYNC_ACCOUNT = "nt_pref_key_last_sync_account";
    public static final String UPDATE_GOOGLE_STRUCTURE = "nt_pref_key_update_google_structure";
    public static final String GOOGLE_SYNC_FLAG = "nt_pref_key_google_sync_flag";
    public static final String LAST_SYNC_DATE = "nt_pref_key_last_sync_date";

    private ProgressDialog mProgress;

    //--------------------------------------------------------------------------------------------------
    // constructor
    //--------------------------------------------------------------------------------------------------
    public NotesPreferenceFragment() {
        super();
    }

    //--------------------------------------------------------------------------------------------------
    // activity
    //--------------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance across configuration changes, so its fields are not rebuilt
        // on rotation.
        setRetainInstance(true);

        // Must come before initPref: only preferences added after this call use PREF_FILE_NAME
        // instead of the default preferences file.
        getPreferenceManager().setSharedPreferencesName(PREF_FILE_NAME);

        mProgress = new ProgressDialog(getActivity());
        mProgress.setMessage(getString(R.string.message_connecting));

        initPref();
    }

    private void initPref() {
        addPreferencesFromResource(R.xml.nt_settings);

        // Both keys must exist in the XML as list preferences; the cast and the listener call rely
        // on it.
        mFontSizeNotesPref = (ListPreference) findPreference(getString(R.string.nt_settings_key_font_sizes));
        mFontSizeNotesPref.setOnPreferenceChangeListener(this);
        // getEntry gives the label for the stored value, e.g. a value at index 2 shows the third
        // label.
        mFontSizeNotesPref.setSummary(mFontSizeNotesPref.getEntry());

        mNumberOfLinesPref = (ListPreference) findPreference(getString(R.string.nt_settings_key_max_lines_notes));
        mNumberOfLinesPref.setOnPreferenceChangeListener(this);
        mNumberOfLinesPref.setSummary(mNumberOfLinesPref.getEntry());
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // findIndexOfValue returns -1 for a value missing from the list, so newValue must be one
        // of the entry values for the array lookup below to work.
        if (mFontSizeNotesPref.equals(preference)) {
            String newStrValue = (String) newValue;
            // The summary holds a label, not a value; the summary and the index are updated only
            // when the new value differs from that label.
            if (!newStrValue.equals(mFontSizeNotesPref.getSummary())) {
                mFontSizeNotesPref.setSummary(mFontSizeNotesPref.getEntries()[mFontSizeNotesPref.findIndexOfValue(newStrValue)]);
                mFontSizeNotesPref.setValueIndex(mFontSizeNotesPref.findIndexOfValue(newStrValue));
            }
        } else if (mNumberOfLinesPref.equals(preference)) {
            String newStrValue = (String) newValue;
            if (!newStrValue.equals(mNumberOfLinesPref.getSummary())) {
                mNumberOfLinesPref.setSummary(mNumberOfLinesPref.getEntries()[mNumberOfLinesPref.findIndexOfValue(newStrValue)]);
                mNumberOfLinesPref.setValueIndex(mNumberOfLinesPref.findIndexOfValue(newStrValue));
                // Only a line-count change is broadcast as content changed; a font-size change
                // only updates its summary.
                Intent intent = new Intent(NotesMainActivity.ACTION_CONTENT_CHANGED);
                intent.putExtra(NotesMainActivity.EXTRA_UPDATE_JUST_NOW, false);
                getActivity().sendBroadcast(intent);
            }
        }else {
            // Any preference other than the two lists starts a sync through this plain action
            // string.
            Intent intent = new Intent("notes_start_sync");
            getActivity().sendBroadcast(intent);
        }

        // Always true, so the framework also stores newValue after the updates above.
        return true;
    }
}
