/*
 * Reuses the restore preference's backup scan to pick a file to share. It replaces the title and
 * summary after the parent set them, and its hook calls onShareClick instead of restore.
 */
package com.priralor.android.outlooksyncm.dialogs;

import android.content.Context;
import android.util.AttributeSet;

import com.priralor.android.outlooksyncm.R;
import com.priralor.android.outlooksyncm.activities.EpimPreferenceActivity;

import java.io.File;
import java.util.List;

public class SharePreference extends RestorePreference {

	public SharePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Overrides the summary that the parent constructor derived from the file list.
		setSummary(getContext().getString(R.string.ep_send_backup));
		setDialogTitle(R.string.select_backup_to_share);
	}

	@Override
	protected void onDialogClosed() {
		((EpimPreferenceActivity)this.getContext()).onShareClick();
	}

	@Override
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
		notifyChanged();
	}

}
