/*
 * Reuses the to-do search screen, calling MainActivity.setLang after the superclass handles each
 * configuration change.
 */
package com.priralor.android.outlooksync.interfaces;

import android.content.res.Configuration;

import com.priralor.android.todo.activities.SearchActivity;

public class ToDoSearchActivity extends SearchActivity {
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        MainActivity.setLang(this);
    }
}
