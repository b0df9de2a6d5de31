/*
 * Shows a backup dialog from the preference screen with to-do and notes checkboxes and a password
 * field. onCreateDialogView inflates the layout and keeps the three widgets, and onBindDialogView
 * fills the checkboxes from shared preferences. When the positive button closes the dialog,
 * onDialogClosed stores both choices and starts the backup with the typed password.
 */
package com.priralor.android.outlooksyncm.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.priralor.android.outlooksyncm.R;
import com.priralor.android.outlooksyncm.activities.EpimPreferenceActivity;

public class BackupPreference extends DialogPreference {

  private CheckBox todo;
  private CheckBox notes;
  private EditText password;

  public BackupPreference(final Context context, AttributeSet attrs) {
    super(context, attrs);

    setPositiveButtonText(context.getString(R.string.ep_backup));
    setNegativeButtonText(context.getString(R.string.cancel));
  }

  @Override
  protected View onCreateDialogView() {
    LayoutInflater inflater = LayoutInflater.from(getContext());
    View root = inflater.inflate(R.layout.ep_backup_preference, null);
    todo = root.findViewById(R.id.todo);
    notes = root.findViewById(R.id.notes);
    password = root.findViewById(R.id.password);
    return root;
  }

  @Override
  protected void onBindDialogView(View view) {
    super.onBindDialogView(view);
    SharedPreferences sp = getSharedPreferences();
    // Both options count as checked when nothing has been stored yet.
    todo.setChecked(sp.getBoolean(getContext().getString(R.string.epim_settings_key_backup_todo), true));
    notes.setChecked(sp.getBoolean(getContext().getString(R.string.epim_settings_key_backup_notes), true));
  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);
    if (positiveResult) {
      // The password is passed on but never stored; the hosting context must be an
      // EpimPreferenceActivity, or the cast below throws ClassCastException.
      SharedPreferences.Editor editor = getEditor();
      editor.putBoolean(getContext().getString(R.string.epim_settings_key_backup_todo), todo.isChecked());
      editor.putBoolean(getContext().getString(R.string.epim_settings_key_backup_notes), notes.isChecked());
      // commit writes synchronously, so the saved choices are in place before onBackupClick runs.
      editor.commit();

      ((EpimPreferenceActivity) getContext()).onBackupClick(password.getText().toString());
    }
  }
}
