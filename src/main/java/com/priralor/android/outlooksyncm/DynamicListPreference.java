/*
 * Lets a list preference defer its dialog. When a listener is set, a click only calls that
 * listener, and the dialog opens through the parent's click handling only once showDialog is
 * called. With no listener, a click behaves as a plain list preference.
 */
package com.priralor.android.outlooksyncm;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * Support setting/getting new list of dialog with specified method.
 */
public class DynamicListPreference extends ListPreference {

    private OnPreShowDialogListener listener;

    public OnPreShowDialogListener getOnPreShowDialogListener() {
        return listener;
    }

    public void setOnPreShowDialogListener(OnPreShowDialogListener listener) {
        this.listener = listener;
    }

    public DynamicListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicListPreference(Context context) {
        super(context);
    }

    @Override
    protected void onClick() {
        // With a listener set, nothing opens on click; the dialog stays closed unless showDialog
        // is called afterwards.
        if (listener != null)
            listener.onPreShowDialog();
        else
            super.onClick();
    }

    /**
     * Calls the parent's onClick directly, which skips the listener check above.
     */
    public void showDialog(){
        super.onClick();
    }

    /**
     * Updating entries before dialog shows.
     */
    public static interface OnPreShowDialogListener {
        public void onPreShowDialog();
    }
}
