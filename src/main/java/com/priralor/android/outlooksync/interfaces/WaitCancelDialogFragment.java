/*
 * Shows a wait dialog with a spinner, a message and an optional cancel button, built by switching
 * on sections of a shared dialog layout. Its texts come from the two-argument constructor. A
 * listener passed to setOnDismissListener hears about dismissal before the fragment's own
 * handling.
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

public class WaitCancelDialogFragment extends AppCompatDialogFragment {
	private View view;
	private DialogInterface.OnDismissListener onDismissListener;
	private String mText;
	private String mButtonText;

	/**
	 * The framework uses this when it recreates the fragment; mText and mButtonText are then null,
	 * so the message is empty and the button stays hidden.
	 */
	public WaitCancelDialogFragment() {
	}

	public WaitCancelDialogFragment(String text, String buttonText) {
		mText = text;
		mButtonText = buttonText;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.app_dialog_fragment, container);

		view.findViewById(R.id.dialog_message_section).setVisibility(View.VISIBLE);
		view.findViewById(R.id.dialog_progress_spinner).setVisibility(View.VISIBLE);
		TextView message = view.findViewById(R.id.dialog_message);
		message.setVisibility(View.VISIBLE);
		message.setText(mText);

		view.findViewById(R.id.dialog_buttons_section).setVisibility(View.VISIBLE);
		TextView cancelButton = view.findViewById(R.id.dialog_negative_button);
		// A null or empty label hides the button; for example, ("Syncing", "") shows only the
		// spinner and message.
		if (mButtonText == null || mButtonText.isEmpty()) {
			cancelButton.setVisibility(View.GONE);
		} else {
			cancelButton.setVisibility(View.VISIBLE);
			cancelButton.setText(mButtonText);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Allows dismissal even after the host's state is saved, when a plain dismiss
					// would throw.
					dismissAllowingStateLoss();
				}
			});
		}


		// Requested here because window features must be set before the dialog gets its content,
		// which happens after onCreateView returns.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        
        return view;
    }

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Runs before super, so the listener sees the dialog before the fragment's own dismiss
		// handling.
		if (onDismissListener != null) {
			onDismissListener.onDismiss(dialog);
		}
		super.onDismiss(dialog);
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
		this.onDismissListener = onDismissListener;
	}

	public DialogInterface.OnDismissListener getOnDismissListener() {
		return onDismissListener;
	}

}
