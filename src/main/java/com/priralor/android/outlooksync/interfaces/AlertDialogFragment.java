/*
 * Dialog fragment filled in by setters. Callers set the title, the message and up to three buttons
 * with listeners before it is shown. onCreateView then makes visible only the parts whose values
 * are non-null. A button first dismisses the dialog, then calls its listener with the dialog and a
 * which value of 0. Dismiss and cancel events go to optional listeners before the base handling,
 * and cancel() runs the cancel path by hand after dismissing.
 */
package com.priralor.android.outlooksync.interfaces;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.priralor.android.outlooksync.R;

public class AlertDialogFragment extends AppCompatDialogFragment {
    /**
     * These fields are read only in onCreateView, so changes made after the view exists do not
     * reach the screen.
     */
    private String text;
    private String title;
    private String positiveButton;
    private String neutralButton;
    private String negativeButton;
    private DialogInterface.OnClickListener positiveOnClickListener;
    private DialogInterface.OnClickListener neutralOnClickListener;
    private DialogInterface.OnClickListener negativeOnClickListener;
    private DialogInterface.OnDismissListener onDismissListener;
    private DialogInterface.OnCancelListener onCancelListener;
    private View view;

    /**
     * Sets the title text
     *
     * @param title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Sets the dialog message
     *
     * @param text
     */
    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.app_dialog_fragment, container);

        // The message section and text become visible only when text is set; otherwise they keep
        // the visibility from the layout.
        if (text != null) {
            view.findViewById(R.id.dialog_message_section).setVisibility(View.VISIBLE);
            TextView message = view.findViewById(R.id.dialog_message);
            message.setVisibility(View.VISIBLE);
            message.setText(text);
        }

        if (title != null) {
            TextView dialogTitle = view.findViewById(R.id.dialog_title);
            dialogTitle.setVisibility(View.VISIBLE);
            dialogTitle.setText(title);
        }

        // Any button that is set makes the shared buttons section visible. The local TextView
        // hides the field of the same name, so this.negativeButton is the label string.
        if (negativeButton != null) {
            view.findViewById(R.id.dialog_buttons_section).setVisibility(View.VISIBLE);
            TextView negativeButton = view.findViewById(R.id.dialog_negative_button);
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setText(this.negativeButton);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is dismissed before the listener runs. Each of the three buttons
                    // passes 0 as the which argument.
                    AlertDialogFragment.this.dismiss();
                    if (negativeOnClickListener != null) {
                        negativeOnClickListener.onClick(getDialog(), 0);
                    }
                }
            });
        }

        if (neutralButton != null) {
            view.findViewById(R.id.dialog_buttons_section).setVisibility(View.VISIBLE);
            TextView neutralButton = view.findViewById(R.id.dialog_neutral_button);
            neutralButton.setVisibility(View.VISIBLE);
            neutralButton.setText(this.neutralButton);
            neutralButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialogFragment.this.dismiss();
                    if (neutralOnClickListener != null) {
                        neutralOnClickListener.onClick(getDialog(), 0);
                    }
                }
            });
        }

        if (positiveButton != null) {
            view.findViewById(R.id.dialog_buttons_section).setVisibility(View.VISIBLE);
            TextView positiveButton = view.findViewById(R.id.dialog_positive_button);
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setText(this.positiveButton);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialogFragment.this.dismiss();
                    if (positiveOnClickListener != null) {
                        positiveOnClickListener.onClick(getDialog(), 0);
                    }
                }
            });
        }

        // Removes the window's own title bar so that only the layout's title view shows a title.
        // This needs getDialog() to be non-null, as it is when the fragment is shown as a dialog.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return view;
    }

    /**
     * A null text leaves this button hidden. A null listener gives a button that only dismisses
     * the dialog.
     */
    public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        positiveButton = text;
        positiveOnClickListener = listener;
    }

    public void setNeutralButton(String text, DialogInterface.OnClickListener listener) {
        neutralButton = text;
        neutralOnClickListener = listener;
    }

    public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        negativeButton = text;
        negativeOnClickListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The caller's listener runs before the base onDismiss.
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    public DialogInterface.OnDismissListener getOnDismissListener() {
        return onDismissListener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The caller's listener runs before the base onCancel.
        if (onCancelListener != null) {
            onCancelListener.onCancel(dialog);
        }
        super.onCancel(dialog);
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        onCancelListener = listener;
    }

    public DialogInterface.OnCancelListener getOnCancelListener() {
        return onCancelListener;
    }

    public void cancel() {
        // Dismissing does not fire the cancel callback, so onCancel is called afterwards. It runs
        // the cancel listener and then the base handling.
        dismiss();
        this.onCancel(getDialog());
    }
}
