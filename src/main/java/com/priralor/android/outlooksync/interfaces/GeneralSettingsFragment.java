/*
 * Shows a fixed ten-row settings screen and turns taps on its rows into actions: choosing the
 * language, opening the sync, to-do and notes preference screens, and backing up, restoring or
 * sharing backup files. updateSettingsList builds the row views on the first call and only redraws
 * them on later calls, so the rows always reflect the current preferences and files. Backup files
 * come from getFileList, which scans three folders for names with a fixed prefix and sorts them by
 * name in descending order. Choices are stored in the "AndroidClient" preferences and in
 * EPIM_PREFS, and the backup, restore and share work is handed to the host
 * GeneralSettingsActivity.
 */
package com.priralor.android.outlooksync.interfaces;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.priralor.android.outlooksync.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The backup, restore and share handlers cast the host activity to GeneralSettingsActivity, so
 * this fragment must be hosted by that activity or those taps throw ClassCastException.
 */
public class GeneralSettingsFragment extends Fragment {

    /**
     * Set in onCreateView; every other method dereferences it, so none of them may run before the
     * fragment's view has been created.
     */
    private AppCompatActivity parentActivity;
    private View fragmentView;
    /**
     * Absolute path of the OutlookSyncBackup folder, written as a side effect of getFileList and
     * shown in the restore row so the user knows where backups are looked for; stays empty until
     * the first listing.
     */
    private String fileDirPath = "";
    /**
     * The arguments are swapped, so names sort in descending order, ignoring case:
     * "outlooksyncbackup_2" comes before "OutlookSyncBackup_1". The restore row relies on this
     * order when it treats element 0 as the last backup.
     */
    protected static Comparator<File> fileNameComp = new Comparator<File>() {
        @Override
        public int compare(final File object1, final File object2) {
            return object2.getName().compareToIgnoreCase(object1.getName());
        }
    };
    /**
     * Name of the preference file that holds the path of the backup picked for restore or share;
     * it is separate from the "AndroidClient" file used for language and backup options.
     */
    public static final String EPIM_PREFS = "epim_prefs";


    /**
     * Captures the activity and inflates the layout before filling the list, because
     * updateSettingsList reads both parentActivity and fragmentView.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        parentActivity = (AppCompatActivity) getActivity();
        fragmentView = inflater.inflate(R.layout.settings, container, false);
        updateSettingsList();
        return fragmentView;
    }

    /**
     * Inflates a value row without a parent view, so the ListView applies its own layout
     * parameters to it.
     */
    private View inflateRow() {
        LayoutInflater inflater = (LayoutInflater) parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.settings_row, null);
    }

    /**
     * Inflates a section-header row the same way as inflateRow.
     */
    private View inflateTitleRow() {
        LayoutInflater inflater = (LayoutInflater) parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.settings_section_row, null);
    }

    /**
     * The first call installs the adapter and the click listener. Later calls only invalidate the
     * views, so getView runs again with the current preferences and backup files, for example
     * after the language changed or a backup was written.
     */
    public void updateSettingsList() {

        // The adapter and the click handlers capture this preferences object, so later redraws
        // keep using the instance from the first call.
        final SharedPreferences settings = parentActivity.getSharedPreferences("AndroidClient", Context.MODE_PRIVATE);

        final ListView lv = fragmentView.findViewById(R.id.settings_list);

        // Once an adapter exists, the rows are only redrawn; the listener is not added a second
        // time.
        if (lv.getAdapter() != null) {
            lv.invalidateViews();
        } else {
            // Anonymous adapter with a fixed row count, where the position alone decides each
            // row's layout, text and click action.
            lv.setAdapter(new ListAdapter() {
                @Override
                public boolean areAllItemsEnabled() {
                    return false;
                }

                @Override
                public boolean hasStableIds() {
                    return false;
                }

                // Builds each row from one of two layouts chosen by getItemViewType. The list only
                // hands back a recycled convertView of the same type, so the header and value
                // layouts are never mixed up.
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    TextView labelView = null;
                    TextView valueView = null;

                    // These header positions must stay the same as in getItemViewType and
                    // isEnabled.
                    if (position == 0 || position == 3 || position == 6) {
                        if (convertView == null) {
                            convertView = inflateTitleRow();
                        }
                        labelView = convertView.findViewById(R.id.set_row_section_label);
                        labelView.setTextAppearance(parentActivity, R.style.SettingsSectionStyle);

                    } else {
                        if (convertView == null) {
                            convertView = inflateRow();
                        }

                        labelView = convertView.findViewById(R.id.set_row_label);
                        valueView = convertView.findViewById(R.id.set_row_value);
                        // The shared row layout also holds a checkbox and a lock view, which no
                        // row here uses, so both are hidden on every value row.
                        AppCompatCheckBox checkBox = convertView.findViewById(R.id.set_row_checkbox);
                        checkBox.setVisibility(View.GONE);
                        convertView.findViewById(R.id.lock_view).setVisibility(View.GONE);

                        // Clears any tag left on a recycled value row.
                        convertView.setTag(null);
                    }

                    // valueView stays null for the header cases 0, 3 and 6, so those cases only
                    // touch labelView. Each value case sets the visibility of valueView itself,
                    // because a recycled row may still hold an earlier state.
                    switch (position) {
                        case 0: //General
                            labelView.setText(R.string.general);
                            break;
                        case 1: //Language
                        {
                            valueView.setVisibility(View.VISIBLE);
                            labelView.setText(R.string.language);
                            String[] langStrArray = getResources().getStringArray(R.array.language_names);

                            String[] langCodesArray = getResources().getStringArray(R.array.language_codes);
                            // An empty stored code falls back to the device locale's language.
                            String currentLanguage = settings.getString(MainActivity.PREF_LANGUAGE, "");
                            if (currentLanguage.length() == 0) {
                                currentLanguage = Locale.getDefault().getLanguage();
                            }
                            // Searches from the last code down to index 1. If nothing matches, the
                            // loop stops at 0 and the first name is shown. Example: with codes
                            // {"en","de","fr"} and current "it", i goes 2, 1 and ends at 0.
                            int i = langCodesArray.length - 1;
                            for (; i > 0; i--) {
                                if (langCodesArray[i].equalsIgnoreCase(currentLanguage)) {
                                    break;
                                }
                            }
                            valueView.setText(langStrArray[i]);
                        }
                        break;
                        case 2: //General SyncSetting
                            valueView.setVisibility(View.GONE);
                            labelView.setText(R.string.ep_sync_settings);
                            break;
                        case 3: //EPim module settings
                            labelView.setText(R.string.ep_module_settings);
                            break;
                        case 4: //To-do module settings
                            valueView.setVisibility(View.GONE);
                            labelView.setText(R.string.td_app_name);
                            break;
                        case 5: //Notes module settings
                            valueView.setVisibility(View.GONE);
                            labelView.setText(R.string.nt_app_name);
                            break;
                        case 6: //Backup and restore
                            labelView.setText(R.string.ep_backup_and_restore);
                            break;
                        case 7: //Backup
                            valueView.setVisibility(View.VISIBLE);
                            labelView.setText(R.string.ep_select_data_to_backup);
                            valueView.setText(R.string.ep_backup_settings_text);

                            break;
                        case 8: {
                            valueView.setVisibility(View.VISIBLE);
                            labelView.setText(R.string.ep_restore);
                            // getFileList also refreshes fileDirPath, which is read a few lines
                            // below.
                            List<File> fl = getFileList();
                            if (fl.size() == 0) {
                                // Before Android Q, when either storage permission is missing, the
                                // row asks for permission instead of just saying that no backup
                                // was found.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                                        (ContextCompat.checkSelfPermission(parentActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                                                || ContextCompat.checkSelfPermission(parentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                                    valueView.setText(R.string.ep_restore_settings_need_permission);
                                } else {
                                    if (fileDirPath == "") {
                                        valueView.setText(R.string.ep_restore_settings_text);
                                    } else
                                        valueView.setText(getString(R.string.ep_restore_settings_text) + "\n" + fileDirPath);
                                }
                            } else {
                                // The first element has the greatest name under fileNameComp and
                                // is shown as the last backup.
                                valueView.setText(String.format(getContext().getString(R.string.ep_last_backup), fl.get(0).getName()));

                            }
                        }
                        break;
                        case 9: {
                            valueView.setVisibility(View.VISIBLE);
                            labelView.setText(R.string.ep_share);
                            valueView.setText(R.string.ep_send_backup);
                        }
                        break;

                    }

                    return convertView;
                }

                // Returns 1 for headers and 0 for value rows; both values must stay below
                // getViewTypeCount, which is 2.
                @Override
                public int getItemViewType(int position) {
                    if (position == 0 || position == 3 || position == 6) {
                        return 1;
                    } else {
                        return 0;
                    }
                }

                @Override
                public void registerDataSetObserver(DataSetObserver observer) {

                }

                @Override
                public void unregisterDataSetObserver(DataSetObserver observer) {

                }

                // Must match the switch cases 0 to 9 in getView and onItemClick.
                @Override
                public int getCount() {
                    return 10;
                }

                @Override
                public boolean isEnabled(int position) {
                    if (position == 0)
                        return false;
                    if (position == 3)
                        return false;
                    if (position == 6)
                        return false;
                    return true;
                }


                @Override
                public Object getItem(int position) {
                    return null;
                }

                @Override
                public long getItemId(int position) {
                    return 0;
                }

                @Override
                public boolean isEmpty() {
                    return false;
                }

                @Override
                public int getViewTypeCount() {
                    return 2;
                }

            });

            // Registered once, together with the adapter. Its positions refer to the same fixed
            // rows as getView.
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    switch (position) {
                        case 1:
                            showLanguageSelector();
                            break;
                        case 2: //General Sync Settings
                        {
                            Intent intent = new Intent(parentActivity, SyncSettingsActivity.class);
                            startActivity(intent);
                        }
                        break;
                        case 4: //To-do module settings
                        {
                            Intent intent = new Intent(parentActivity, ToDoPreferenceActivity.class);
                            startActivity(intent);
                        }
                        break;
                        case 5: //Notes module settings
                        {
                            Intent intent = new Intent(parentActivity, NotesPreferenceActivity.class);
                            startActivity(intent);
                        }
                        break;
                        case 7: {
                            // Backup dialog: both checkboxes start from the stored flags, which
                            // default to true when nothing is stored.
                            AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
                            builder.setTitle(R.string.ep_select_data_to_backup);
                            LayoutInflater inflater = LayoutInflater.from(GeneralSettingsFragment.this.getContext());
                            View passwordDialogView = inflater.inflate(R.layout.ep_backup_preference, null);
                            final CheckBox todo = passwordDialogView.findViewById(R.id.todo);
                            final CheckBox notes = passwordDialogView.findViewById(R.id.notes);
                            final EditText password = passwordDialogView.findViewById(R.id.password);
                            todo.setChecked(settings.getBoolean(parentActivity.getString(R.string.epim_settings_key_backup_todo), true));
                            notes.setChecked(settings.getBoolean(parentActivity.getString(R.string.epim_settings_key_backup_notes), true));
                            builder.setView(passwordDialogView);
                            builder.setPositiveButton(R.string.ep_backup, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The choices are saved with commit, which writes them before
                                    // returning, so they are already stored when onBackupClick
                                    // receives the password text.
                                    SharedPreferences.Editor editor = settings.edit();
                                    editor.putBoolean(parentActivity.getString(R.string.epim_settings_key_backup_todo), todo.isChecked());
                                    editor.putBoolean(parentActivity.getString(R.string.epim_settings_key_backup_notes), notes.isChecked());
                                    editor.commit();
                                    ((GeneralSettingsActivity) parentActivity).onBackupClick(password.getText().toString());
                                }
                            });
                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                        }
                        break;
                        case 8: {
                            // The tapped index is applied to a freshly fetched file list, so it
                            // picks the same file the dialog showed only while the folders stay
                            // unchanged. The path is stored first, so it is available whether the
                            // import dialog opens now or after the permission request with code
                            // _3.
                            showFileSelector(new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    List<File> fl = getFileList();
                                    SharedPreferences epimPrefs = parentActivity.getSharedPreferences(EPIM_PREFS, Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = epimPrefs.edit();
                                    editor.putString(parentActivity.getString(R.string.epim_settings_key_restore), fl.get(which).getAbsolutePath());
                                    editor.commit();
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && (ContextCompat.checkSelfPermission(parentActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                                            || ContextCompat.checkSelfPermission(parentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {

                                        // Before Android Q, when either storage permission is
                                        // missing, both are requested instead of opening the
                                        // import dialog.
                                        ActivityCompat.requestPermissions(parentActivity,
                                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                GeneralSettingsActivity.PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_3);
                                    } else {
                                        ((GeneralSettingsActivity)parentActivity).showImportDialog(fl.get(which).getName());
                                    }
                                }
                            }, false);
                        }
                        break;
                        case 9: {
                            // Same flow as restore, but it stores the path under the share key and
                            // calls onShareClick. The true argument only changes the dialog title.
                            showFileSelector(new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    List<File> fl = getFileList();
                                    SharedPreferences epimPrefs = parentActivity.getSharedPreferences(EPIM_PREFS, Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = epimPrefs.edit();
                                    editor.putString(parentActivity.getString(R.string.epim_settings_key_share), fl.get(which).getAbsolutePath());
                                    editor.commit();
                                    // This check uses getActivity() where the restore branch uses
                                    // parentActivity; both refer to the host activity set in
                                    // onCreateView.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                                            || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                                        ActivityCompat.requestPermissions(getActivity(),
                                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                GeneralSettingsActivity.PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_3);
                                    } else {
                                        ((GeneralSettingsActivity)parentActivity).onShareClick();
                                    }
                                }
                            }, true);
                        }
                        break;

                    }

                }
            });
        }
    }

    /**
     * Reads a boolean resource; on tablets, a language change leaves the activity open.
     */
    public boolean isTablet() {
        return getResources().getBoolean(R.bool.is_tablet);
    }

    /**
     * Shows the language names as a single-choice list with the current language preselected.
     */
    private void showLanguageSelector() {

        final SharedPreferences settings = parentActivity.getSharedPreferences("AndroidClient", Context.MODE_PRIVATE);

        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        String[] langArray = getResources().getStringArray(R.array.language_names);

        builder.setTitle(R.string.language);

        final String[] langCodesArray = getResources().getStringArray(R.array.language_codes);

        String currentLanguage = settings.getString(MainActivity.PREF_LANGUAGE, "");
        if (currentLanguage.length() == 0) {
            currentLanguage = Locale.getDefault().getLanguage();
        }

        // Same lookup as in the language row, so the preselected item matches the name shown in
        // the list; with no match, item 0 is preselected.
        int i = langCodesArray.length - 1;
        for (; i > 0; i--) {
            if (langCodesArray[i].equalsIgnoreCase(currentLanguage)) {
                break;
            }
        }

        final String curLangF = currentLanguage;
        // Runs only when the chosen code differs from curLangF, which may be the device language
        // when nothing was stored; choosing that same language then changes nothing.
        builder.setSingleChoiceItems(langArray, i, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                if (!curLangF.equals(langCodesArray[item])) {
                    SharedPreferences.Editor ed = settings.edit();
                    // Saves the code with commit before the local broadcast, whose action string
                    // is the preference key itself, so receivers can already read the new value.
                    ed.putString(MainActivity.PREF_LANGUAGE, langCodesArray[item]);
                    ed.commit();
                    Intent intent = new Intent(MainActivity.PREF_LANGUAGE);
                    LocalBroadcastManager.getInstance(parentActivity)
                            .sendBroadcast(intent);

                    // On phones the activity is closed after a language change.
                    if (!isTablet())
                        parentActivity.finish();

                }
            }
        });


        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * Collects files whose names carry the backup prefix from three places: the app's external
     * files folder (Q and later) or the storage root (earlier), the OutlookSyncBackup subfolder
     * there, and getAppFilesExtDir. A folder that is missing or can't be read yields null from
     * listFiles and is skipped. Directories are left out.
     */
    protected List<File> getFileList() {
        final List<File> files = new ArrayList<>();
        File internalFolder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            internalFolder = getContext().getExternalFilesDir(null);
        } else {
            internalFolder = Environment.getExternalStorageDirectory();
        }
        File[] internalFiles = internalFolder.listFiles();
        if (internalFiles != null) {
            for (File file : internalFiles) {
                // Rebuilds the same file from its URI before testing and adding it.
                File f = new File(file.toURI());
                if (!f.isDirectory() && isSupportedFile(file)) {
                    files.add(f);
                }
            }
        }
        //files in the backup folder
        File backupPath;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            backupPath = new File(getContext().getExternalFilesDir(null), "OutlookSyncBackup");
        } else {
            backupPath = new File(Environment.getExternalStorageDirectory(), "OutlookSyncBackup");
        }

        // Records the backup folder path for the restore row, even when the folder doesn't exist.
        fileDirPath = backupPath.getAbsolutePath();
        File[] list = backupPath.listFiles();

        if (list != null) {
            for (File item : list) {
                File f = new File(item.toURI());
                if (!f.isDirectory() && isSupportedFile(item)) {
                    files.add(f);
                }
            }
        }
        //files in storage/.../.. com.priralor.android.outlooksync/files
        File[] appFiles = getAppFilesExtDir().listFiles();

        if (appFiles != null) {
            for (File file : appFiles) {
                File f = new File(file.toURI());
                if (!f.isDirectory() && isSupportedFile(file)) {
                    files.add(f);
                }
            }
        }
        // Sorts by name in descending order, which decides both the picker order and the entry
        // treated as the last backup.
        Collections.sort(files, fileNameComp);
        return files;
    }

    // storage/.../.. com.priralor.android.outlooksync/files
    public File getAppFilesExtDir() {
        File sdCard;
        File externalFilesDir;
        sdCard = Environment.getExternalStorageDirectory();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            externalFilesDir = getContext().getExternalFilesDir(null);
        } else {
            externalFilesDir = sdCard;
        }
        String applicationPackage = getContext().getPackageName();

        //check files in storage/.../.. com.priralor.android.outlooksync/files
        File dir = new File(externalFilesDir.getPath() + "/Android/data/" + applicationPackage, "files");
        // The result of mkdirs is ignored; if the folder can't be created, listFiles returns null,
        // which getFileList already handles.
        dir.mkdirs();
        return dir;
    }

    /**
     * Matches names that start with "outlooksyncbackup_", ignoring case, so
     * "OutlookSyncBackup_1.zip" counts while "backup.zip" does not; the extension isn't checked.
     */
    private boolean isSupportedFile(File pathname) {
        String name = pathname.getName().toLowerCase();
        return name.startsWith("outlooksyncbackup_");
    }

    /**
     * Lists the backup names in getFileList order and passes the tapped index to the given
     * listener. The isSharing flag only selects the title.
     */
    private void showFileSelector(DialogInterface.OnClickListener dialogOnClickListener, Boolean isSharing) {
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);

        final List<File> fl = getFileList();
        // With no backups, only a short toast is shown, and the listener is never called.
        if (fl.size() == 0) {
            Toast.makeText(getActivity(), getString(R.string.ep_restore_settings_text), Toast.LENGTH_SHORT).show();
        } else {
            String[] fileNames = new String[fl.size()];
            String[] filePaths = new String[fl.size()];

            for (int i = 0; i < fl.size(); i++) {
                fileNames[i] = fl.get(i).getName();
                filePaths[i] = fl.get(i).getAbsolutePath();
            }

            if (isSharing) {
                builder.setTitle(R.string.select_backup_to_share);
            } else {
                builder.setTitle(R.string.select_backup_to_restore);
            }

            builder.setItems(fileNames, dialogOnClickListener);

            builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.create().show();
        }
    }
}
