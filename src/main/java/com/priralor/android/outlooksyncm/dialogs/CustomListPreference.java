package com.priralor.android.outlooksyncm.dialogs;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * The list preference the backup lists (RestorePreference, SharePreference) build on.
 */
public class CustomListPreference extends ListPreference {

	public CustomListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
