/*
 * Builds the main settings screen from R.xml.settings over the epim_preference file and reacts to
 * its entries. Language and theme changes are applied at once through LanguageManager and
 * ThemeManager, and each change rewrites the activity result. A language change also rebuilds the
 * screen so its text follows the new locale. Below Android Q the restore and share entries check
 * storage permission, and they check whether any backups were found, dismissing their dialog when
 * either check fails. The sync, notes and to-do entries open their own screens.
 */
package com.priralor.android.outlooksyncm.fragments;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.priralor.android.notes.activities.NotesPreferenceActivity;
import com.priralor.android.outlooksyncm.R;
import com.priralor.android.outlooksyncm.activities.EpimPreferenceActivity;
import com.priralor.android.outlooksyncm.dialogs.RestorePreference;
import com.priralor.android.outlooksyncm.dialogs.SharePreference;
import com.priralor.android.outlooksyncm.managers.LanguageManager;
import com.priralor.android.outlooksyncm.managers.ThemeManager;
import com.priralor.android.pcsync.activities.PCSyncPreferenceActivity;
import com.priralor.android.todo.activities.ToDoPreferenceActivity;

import java.util.Locale;

/**
 * Settings stored in "epim_preference". The theme and language at creation are kept so
 * setActivityResult can tell the calling screen whether either changed.
 */
public class EpimPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener{

    public static final String PREF_FILE_NAME = "epim_preference";
    public RestorePreference restorePreference;
    public SharePreference sharePreference;
    private ListPreference mLanguage;
    private String oldLanguage;
    private int oldThemeId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so the values captured below keep referring to
        // when the screen was first opened.
        setRetainInstance(true);
        oldThemeId = ThemeManager.getTheme().getId();
        // The English default matches the one in setActivityResult, so an unset language never counts
        // as changed.
        oldLanguage = getActivity().getSharedPreferences(PREF_FILE_NAME, Activity.MODE_PRIVATE).getString(getString(R.string.epim_settings_key_lang), Locale.ENGLISH.toString());

        initPref();
    }

    private void initPref() {

        final Context context = getActivity();
        // Must come before inflation so the preferences read and write epim_preference, not the
        // default file.
        getPreferenceManager().setSharedPreferencesName(PREF_FILE_NAME);
        addPreferencesFromResource(R.xml.settings);

        mLanguage = (ListPreference) findPreference(getString(R.string.epim_settings_key_lang));
        mLanguage.setOnPreferenceChangeListener(this);
        mLanguage.setSummary(mLanguage.getEntry());
        findPreference(getString(R.string.epim_settings_key_theme)).setOnPreferenceChangeListener(this);

        restorePreference = (RestorePreference) findPreference(getString(R.string.epim_settings_key_restore));
        restorePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference p) {
                // Preference runs its own click, which shows the dialog, before this listener, so
                // the dialog is already open here and is dismissed rather than prevented.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    if ((ContextCompat.checkSelfPermission(getActivity(), permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(getActivity(), permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                        restorePreference.getDialog().dismiss();
                        // Below Q, read and write are requested together, using the activity's
                        // request code whichever preference was clicked.
                        ActivityCompat.requestPermissions(getActivity(), new String[]{permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE}, EpimPreferenceActivity.PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_3);
                    } else if (restorePreference.getEntries().length == 0) {
                        restorePreference.getDialog().dismiss();
                        Toast.makeText(getActivity(), getString(R.string.ep_restore_settings_text), Toast.LENGTH_SHORT).show();
                    }
                }else if (restorePreference.getEntries().length == 0) {
                    restorePreference.getDialog().dismiss();
                    Toast.makeText(getActivity(), getString(R.string.ep_restore_settings_text), Toast.LENGTH_SHORT).show();
                }
               // Returning true marks the click as handled in every branch.
               return true;
            }
        });

        sharePreference = (SharePreference) findPreference(getString(R.string.epim_settings_key_share));
        sharePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference p) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                {if ((ContextCompat.checkSelfPermission(getActivity(), permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)||(ContextCompat.checkSelfPermission(getActivity(), permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                    sharePreference.getDialog().dismiss();
                    ActivityCompat.requestPermissions(getActivity(), new String[]{permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE}, EpimPreferenceActivity.PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_3);
                } else if (sharePreference.getEntries().length == 0) {
                    sharePreference.getDialog().dismiss();
                    // Share reuses the restore no-backup text.
                    Toast.makeText(getActivity(), getString(R.string.ep_restore_settings_text), Toast.LENGTH_SHORT).show();
                }}else if (sharePreference.getEntries().length == 0) {
                    sharePreference.getDialog().dismiss();
                    Toast.makeText(getActivity(), getString(R.string.ep_restore_settings_text), Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

        Preference preference = findPreference(getString(R.string.epim_settings_key_sync));
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference clicked) {
                startActivity(new Intent(context, PCSyncPreferenceActivity.class));
                return true;
            }
        });

        preference = findPreference(getString(R.string.epim_settings_key_note));
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference clicked) {
                // Only the notes screen is started for a result, with request code 50; the sync
                // and to-do screens are started plainly.
                startActivityForResult(new Intent(context, NotesPreferenceActivity.class), 50);
                return true;
            }
        });

        preference = findPreference(getString(R.string.epim_settings_key_todo));
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference clicked) {
                startActivity(new Intent(context, ToDoPreferenceActivity.class));
                return true;
            }
        });
    }

    @Override
    public boolean onPreferenceChange(Preference key, Object newValue) {
        // Only the language and theme preferences have this listener, so any other key here is the
        // theme.
        if (mLanguage.equals(key)) {
            String val = (String) newValue;
            // Applied first, so the screen inflated again and the screens that recreate show it.
            LanguageManager.updateLanguage(getActivity().getApplicationContext(), val);
            // Clearing the screen stops addPreferencesFromResource from appending a second copy,
            // and re-inflating picks up strings in the new locale. It also replaces mLanguage and
            // the restore and share fields with new instances.
            setPreferenceScreen(null);
            initPref();
            // The new value is not yet stored while this listener runs, so the freshly inflated
            // list would show the old one; setting the index writes val. val must be one of the
            // entry values, or findIndexOfValue returns -1 and the array lookup throws.
            mLanguage.setSummary(mLanguage.getEntries()[mLanguage.findIndexOfValue(val)]);
            mLanguage.setValueIndex(mLanguage.findIndexOfValue(val));
        } else {
            // The theme value is the theme id as a string; a non-numeric value throws
            // NumberFormatException.
            ThemeManager.setTheme(ThemeManager.Theme.valueOfID(Integer.parseInt((String) newValue)));
        }
        // The result stands from the change on, so the calling screen gets it when this one finishes.
        setActivityResult();
        return true;
    }

    private void setActivityResult() {

        // Language is compared as the stored string, with the same English default on both sides.
        Intent intent = new Intent();
        // Compared with the id saved in onCreate, so switching to another theme and back reports
        // no change.
        intent.putExtra(ThemeManager.EXTRA_THEME_CHANGED, ThemeManager.getTheme().getId() != oldThemeId);
        // After a language change, setValueIndex has already stored the new value, so this read
        // sees it. The theme side reads ThemeManager instead, because its preference is not yet
        // saved here.
        intent.putExtra(LanguageManager.EXTRA_LANGUAGE_CHANGED, !getActivity().getSharedPreferences(PREF_FILE_NAME, Activity.MODE_PRIVATE).getString(getString(R.string.epim_settings_key_lang), Locale.ENGLISH.toString()).equals(oldLanguage));
        // RESULT_OK is set on every change and carries both flags.
        getActivity().setResult(Activity.RESULT_OK, intent);
    }
}
