/*
 * Offers backup files for selection and reports the choice to the hosting EpimPreferenceActivity.
 * getFileList scans three external-storage folders for files whose names start with the
 * outlooksyncbackup_ prefix in any case, and sorts them by name with the highest first. The
 * constructor and notifyDataSetChanged turn that list into entries (names) and values (absolute
 * paths). A positive dialog close calls the overridable onDialogClosed() hook.
 */
package com.priralor.android.outlooksyncm.dialogs;

import android.Manifest.permission;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.priralor.android.outlooksyncm.R;
import com.priralor.android.outlooksyncm.activities.EpimPreferenceActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RestorePreference extends CustomListPreference {
	
	public RestorePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setNegativeButtonText(context.getString(R.string.cancel));
		setDialogTitle(R.string.select_backup_to_restore);
		List<File> fileList = getFileList();
		CharSequence entries[] = new CharSequence[fileList.size()];
		CharSequence entryValues[] = new CharSequence[fileList.size()];
		for (int i = 0; i < fileList.size(); i++) {
			entries[i] = fileList.get(i).getName();
			entryValues[i] = fileList.get(i).getAbsolutePath();
		}
		setEntries(entries);
		setEntryValues(entryValues);
		// An empty list below Android Q without both storage permissions means the folders could
		// not be read, so the summary asks for permission instead of reporting no backups. With
		// files, entries[0], the highest-sorted name, fills the last-backup text.
		if (fileList.size() == 0) {
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)&&((ContextCompat.checkSelfPermission(context, permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)||(ContextCompat.checkSelfPermission(context, permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))) {
                setSummary(R.string.ep_restore_settings_need_permission);
            }else setSummary(R.string.ep_restore_settings_text);
        }
		else setSummary(String.format(getContext().getString(R.string.ep_last_backup), entries[0]));
	}

	/**
	 * Rescans after backups change. Unlike the constructor it never shows the permission summary,
	 * and notifyChanged makes the list redraw.
	 */
	public void notifyDataSetChanged() {
		List<File> fileList = getFileList();
		CharSequence entries[] = new CharSequence[fileList.size()];
		CharSequence entryValues[] = new CharSequence[fileList.size()];
		for (int i = 0; i < fileList.size(); i++) {
			entries[i] = fileList.get(i).getName();
			entryValues[i] = fileList.get(i).getAbsolutePath();
		}
		setEntries(entries);
		setEntryValues(entryValues);
		if (fileList.size() == 0) setSummary(R.string.ep_restore_settings_text);
		else setSummary(String.format(getContext().getString(R.string.ep_last_backup), entries[0]));
		notifyChanged();
	}
	
	protected List<File> getFileList() {
		List<File> files = new ArrayList<File>();
		File directory = Environment.getExternalStorageDirectory();

        //Look for files in root directory on External Storage Directory
		File[] rootFiles = directory.listFiles();
		// listFiles returns null when a folder is missing or unreadable, and that folder then adds
		// nothing to the list.
		if (rootFiles != null) {
			for (File f : rootFiles) {
				File file = new File(f.toURI());
				if (file.isDirectory()) {
					continue;
				}
				if (isSupportedFile(f)) {
					files.add(file);
				}
			}
		}

		// Below Q this is an OutlookSyncBackup folder on the storage root; from Q on it sits in
		// the app-specific external files directory.
		File backupDir = new File(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? getContext().getExternalFilesDir(null) : Environment.getExternalStorageDirectory(), "OutlookSyncBackup");
		//files in the OutlookSyncBackup dir
		File f = null;
		File[] backupFiles = backupDir.listFiles();
		if (backupFiles != null) {
			for (File backupFile : backupFiles) {
				f = new File(backupFile.toURI());
				if (f.isDirectory()) {
					continue;
				}
				if (isSupportedFile(backupFile)) {
					files.add(f);
				}
			}
		}

		File appFilesDir = getAppFilesExtDir();
		File[] appFiles = appFilesDir.listFiles();
		if (appFiles != null) {
			for (File everyFile : appFiles) {
				File file = new File(everyFile.toURI());
				if (file.isDirectory()) {
					continue;
				}
				if (isSupportedFile(everyFile)) {
					files.add(file);
				}
			}
		}
		Collections.sort(files, fileNameComp);
		return files;
	}

    /**
     * Builds <storage root>/Android/data/<package>/files by hand and tries to create it on every
     * call. If creation fails, the later listFiles returns null and the scan skips the folder.
     */
    public File getAppFilesExtDir() {
        File sdcard = Environment.getExternalStorageDirectory();
        final String path = getContext().getPackageName();
        File userDirectory = new File(sdcard.getPath() + "/Android/data/" + path, "files");
        userDirectory.mkdirs();
        return userDirectory;
    }

	private boolean isSupportedFile(File aFile) {
		return aFile.getName().toLowerCase().startsWith("outlooksyncbackup_");
	}

	protected static Comparator<File> fileNameComp = new Comparator<File>() {
		@Override
		public int compare(File lhs, File rhs) {
			// The arguments are swapped to sort in descending order, ignoring case:
			// OutlookSyncBackup_b comes before outlooksyncbackup_a.
			return rhs.getName().compareToIgnoreCase(lhs.getName());
		}
	};
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) onDialogClosed();
	}
	
	/**
	 * Positive-close hook. The context must be an EpimPreferenceActivity, or the cast throws
	 * ClassCastException.
	 */
	protected void onDialogClosed() {
		((EpimPreferenceActivity)this.getContext()).onRestoreClick();
	}

}
