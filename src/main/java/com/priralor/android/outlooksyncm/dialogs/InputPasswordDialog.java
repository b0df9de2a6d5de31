/*
 * Asks for an existing password, optionally with a hint, and hands any non-empty entry to the
 * OnSetPasswordListener. OK gets its own click handler in onShow, so the dialog stays open after
 * OK, and closing it on success is up to the listener. The two hint setters store their value and
 * also update the hint view when it exists.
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

public class InputPasswordDialog extends AlertDialog {
  protected EditText mPasswordEdit;
  protected TextView mPasswordHintText;
  protected OnSetPasswordListener mOnSetPasswordListener;

  protected String passHint;
  /**
   * Field initialisers run before the constructor body, so the hint starts hidden and with null
   * text.
   */
  protected int passHintVisible = View.GONE;

  public InputPasswordDialog(final Context context, OnClickListener onCancelListener) {
    super(context);

    setCancelable(false);
    setTitle(context.getResources().getString(R.string.ep_input_pass));

    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    View view = inflater.inflate(R.layout.ep_input_pass_dialog, null);
    setView(view);

    mPasswordEdit = view.findViewById(R.id.password);
    mPasswordHintText = view.findViewById(R.id.hint);
    mPasswordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          InputMethodManager inputMethodManager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
          inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

          getButton(BUTTON_POSITIVE).performClick();
          return true;
        }
        return false;
      }
    });

    // passHint and passHintVisible still hold their initial values here; callers change them later
    // through the setters.
    mPasswordHintText.setVisibility(passHintVisible);
    mPasswordHintText.setText(passHint);

    setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.cancel), onCancelListener);
    // A null listener still creates the button for onShow, where a View listener that does not
    // dismiss takes over.
    setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.ok), (OnClickListener) null);

    setOnShowListener(new OnShowListener() {
      public void onShow(final DialogInterface dialog) {
        Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            String pass = mPasswordEdit.getText().toString();
            if (pass.length() > 0) {
              // With no listener set, a valid entry is ignored and the dialog stays open.
              if (mOnSetPasswordListener != null) {
                mOnSetPasswordListener.onSetPassword(pass);
              }
            } else {
              Toast toast = Toast.makeText(getContext(), R.string.ep_empy_password, Toast.LENGTH_SHORT);
              toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 100);
              toast.show();
            }
          }
        });
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mPasswordEdit, 0);
      }
    });
  }

  public void setOnSetPasswordListener(OnSetPasswordListener onSetPasswordListener) {
    mOnSetPasswordListener = onSetPasswordListener;
  }

  public void setPasswordHint(String hint) {
    passHint = hint;
    // Either way the value is kept in the field, and the view is updated only when it has been
    // found.
    if (mPasswordHintText != null) {
      mPasswordHintText.setText(hint);
    }
  }

  public void setPasswordHintVisibility(int visibility) {
    passHintVisible = visibility;
    if (mPasswordHintText != null) {
      mPasswordHintText.setVisibility(visibility);
    }
  }

  public interface OnSetPasswordListener {
    void onSetPassword(String password);
  }
}
