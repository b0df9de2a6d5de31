/*
 * A dialog showing a title, a message and a progress spinner, whose title and text can be set
 * before or while it is showing. The shown flag, set in show and cleared in onDismiss, prevents
 * showing it twice and controls whether the setters also update the views now on screen.
 * onCreateView applies the stored title and text, so values set before show appear once the view
 * is built.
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
import androidx.fragment.app.FragmentManager;

import com.priralor.android.outlooksync.R;

public class StatusDialogFragment extends AppCompatDialogFragment {
	private View view = null;
	private boolean shown = false;
	private String title;
	private String text;

	public StatusDialogFragment() {
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		// A second show while the dialog is up is ignored, so callers can call it again without
		// stacking dialogs.
		if (shown)
			return;

		super.show(manager, tag);
		shown = true;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		shown = false;
		super.onDismiss(dialog);
	}

	/**
	 * Always stores the title; it updates the label only when the view exists and the dialog is
	 * showing, otherwise onCreateView applies it later.
	 */
	public void setTitle(String title) {
		this.title = title;
		if ((view != null) && shown) {
			((TextView) view.findViewById(R.id.dialog_title)).setText(title);
		}
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Stores the message; the view is updated only while the dialog is showing.
	 */
	public void setText(String text) {
		this.text = text;
		if ((view != null) && shown) {
			((TextView) view.findViewById(R.id.dialog_message)).setText(text);
		}
	}

	public String getText() {
		return text;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.app_dialog_fragment, container);
		view.findViewById(R.id.dialog_message_section).setVisibility(View.VISIBLE);
		view.findViewById(R.id.dialog_progress_spinner).setVisibility(View.VISIBLE);
		TextView tv = view.findViewById(R.id.dialog_message);
		tv.setVisibility(View.VISIBLE);
		tv.setText(text);
		tv = view.findViewById(R.id.dialog_title);
		tv.setVisibility(View.VISIBLE);
		tv.setText(title);

		Window window = getDialog().getWindow();
		// Removes the dialog window's own title bar, since the layout provides its own title view.
		window.requestFeature(Window.FEATURE_NO_TITLE);

		return view;
	}
}
