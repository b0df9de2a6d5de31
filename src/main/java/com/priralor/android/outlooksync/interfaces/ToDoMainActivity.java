package com.priralor.android.outlooksync.interfaces;

import android.content.res.Configuration;

/**
 * Only adds reapplying the language after each configuration change.
 */
public class ToDoMainActivity extends com.priralor.android.todo.activities.ToDoMainActivity {
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        MainActivity.setLang(this);
    }
}
