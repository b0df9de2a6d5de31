/*
 * Same change-password dialog, but the hint field is shown, so its text reaches onValidate
 * together with the password.
 */
package com.priralor.android.outlooksyncm.dialogs;

import android.content.Context;
import android.view.View;

public class ChangePasswordWithHintDialog extends ChangePasswordDialog {

  public ChangePasswordWithHintDialog(final Context context, final OnValidateListener validateListener, OnClickListener onCancelListener) {
    super(context, validateListener, onCancelListener);
    mPasswordHintEdit.setVisibility(View.VISIBLE);
  }
}
