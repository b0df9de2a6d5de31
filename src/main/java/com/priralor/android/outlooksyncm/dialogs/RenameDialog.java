/*
 * Edits one line of text in a dialog and hands it to OnRenameListener when OK is pressed. onStart
 * replaces OK's handler with this dialog's View.OnClickListener, so OK does not dismiss on its
 * own. The callback receives the dialog and decides when to close it. Cancel hides the keyboard
 * before the default dismiss.
 */
package com.priralor.android.outlooksyncm.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.priralor.android.outlooksyncm.R;

public class RenameDialog extends AlertDialog implements View.OnClickListener {

    public interface OnRenameListener {
        void onTextSet(RenameDialog dialog, String name);
    }
    private final EditText mEditText;
    private String mText;
    private final OnRenameListener mCallback;
    private Context mContext;

    public RenameDialog(Context context, OnRenameListener onRename) {
        super(context);
        mContext = context;
        mCallback = onRename;
        mEditText = (EditText) LayoutInflater.from(context).inflate(
            R.layout.edittext, null);
        mEditText.setSingleLine();

        // Plain text with sentence capitalisation; select-all on focus lets typing replace the old
        // name at once.
        mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        mEditText.setSelectAllOnFocus(true);

        setView(mEditText);

        // A null listener still creates OK, so onStart can find it and attach its own handler.
        setButton(BUTTON_POSITIVE, context.getText(R.string.ok),
                (OnClickListener)null);
        setButton(BUTTON_NEGATIVE, context.getText(R.string.cancel),
            new OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    hideKeyboard();
                }
            });
    }

    @Override
    protected void onStart() {
         super.onStart();
         // getButton returns the button only after the dialog has been created, which is why this
         // runs in onStart and runs again on every show.
         getButton(BUTTON_POSITIVE).setOnClickListener(this);
        showKeyboard();
    }

    /**
     * Puts the text into the field and keeps it in mText.
     */
    public void setText(String text) {
        mText = text;
        mEditText.setText(text);
    }

    @Override
    public void onClick(View v) {
        // With no callback, OK does nothing and the dialog stays open.
        if (mCallback != null) {
           mText = mEditText.getText().toString();
           mCallback.onTextSet(RenameDialog.this, mText);
        }
    }

        //Keyboard
    public void showKeyboard() {
        // Asks for the keyboard to be visible, with the window resized around it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    public void hideKeyboard() {
        // Uses the edit field's window token, so this only works while the field is attached to a
        // window.
        InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }
}
