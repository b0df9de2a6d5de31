/*
 * Asks for a new password twice and reports it once both entries match and are not empty. The
 * constructor inflates the fields and makes the Done key on the confirm field press OK. It also
 * registers an OnShowListener that gives OK its own click handling, so a failed check shows a
 * toast and leaves the dialog open. On success, onValidate receives the password and the hint
 * text, and then the dialog dismisses itself.
 */
package com.priralor.android.outlooksyncm.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.priralor.android.outlooksyncm.R;

public class ChangePasswordDialog extends AlertDialog {
  protected OnValidateListener mValidateListener;
  protected EditText mPasswordEdit;
  protected EditText mConfirmPasswordEdit;
  protected EditText mPasswordHintEdit;

  public ChangePasswordDialog(final Context context, final OnValidateListener validateListener,
                              OnClickListener onCancelListener) {
    super(context);
    mValidateListener = validateListener;

    // Only Cancel or a successful OK closes the dialog; the back key and taps outside do nothing.
    setCancelable(false);
    setTitle(context.getResources().getString(R.string.ep_input_pass));
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    View view = inflater.inflate(R.layout.ep_change_pass_dialog, null);
    setView(view);

    mPasswordEdit = view.findViewById(R.id.password);
    mConfirmPasswordEdit = view.findViewById(R.id.confirm_password);
    mPasswordHintEdit = view.findViewById(R.id.hint);
    mConfirmPasswordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          InputMethodManager inputMethodManager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
          inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

          // Done submits through the same checks as tapping OK.
          getButton(BUTTON_POSITIVE).performClick();
          return true;
        }
        return false;
      }
    });

    // The hint field starts hidden; ChangePasswordWithHintDialog makes it visible again.
    mPasswordHintEdit.setVisibility(View.GONE);

    setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.cancel), onCancelListener);
    // A null listener still creates the OK button, so onShow can find it. The View listener
    // attached there does not dismiss the dialog by itself, unlike a DialogInterface listener.
    setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.ok), (OnClickListener) null);

    setOnShowListener(new OnShowListener() {
      public void onShow(final DialogInterface dialog) {
        Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            String password = mPasswordEdit.getText().toString();
            String confirmPassword = mConfirmPasswordEdit.getText().toString();
            String passwordHint = mPasswordHintEdit.getText().toString();

            // The match test comes before the empty test, so one empty entry and one filled entry
            // produce the mismatch toast.
            if (password.equals(confirmPassword)) {
              if (password.length() > 0) {
                mValidateListener.onValidate(password, passwordHint);
                // The dialog closes only after the listener has returned.
                dialog.dismiss();
              } else {
                Toast toast = Toast.makeText(getContext(), R.string.ep_empy_password, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 100);
                toast.show();
              }
            } else {
              Toast toast = Toast.makeText(getContext(), R.string.ep_different_passwords, Toast.LENGTH_SHORT);
              toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 100);
              toast.show();
            }
          }
        });
        // Opens the keyboard on the first field as soon as the dialog appears.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mPasswordEdit, 0);
      }
    });
  }

  public interface OnValidateListener {
    void onValidate(String password, String hint);
  }
}
