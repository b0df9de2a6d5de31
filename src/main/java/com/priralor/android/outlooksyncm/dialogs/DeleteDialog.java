/*
 * Asks the user to confirm a deletion and runs the caller's onDelete listener only when Yes is
 * pressed.
 */
package com.priralor.android.outlooksyncm.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.priralor.android.outlooksyncm.R;

public class DeleteDialog extends AlertDialog {

  public DeleteDialog(Context context, OnClickListener onDelete) {
    super(context, R.style.AppAlertDialogTheme);

    setCancelable(true);
    setOnCancelListener(new OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
      }
    });

    // The buttons are swapped. Yes is the negative button and carries onDelete, while No is the
    // positive button and only closes the dialog.
    setButton(BUTTON_NEGATIVE, context.getText(R.string.yes), onDelete);
    setButton(BUTTON_POSITIVE, context.getText(R.string.no), new OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });
  }
}
