/*
 * Reuses the to-do preference screen and only adds a call to MainActivity.setLang after each
 * configuration change.
 */
package com.priralor.android.outlooksync.interfaces;

import android.content.res.Configuration;

public class ToDoPreferenceActivity extends com.priralor.android.todo.activities.ToDoPreferenceActivity {

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        MainActivity.setLang(this);
    }
}
