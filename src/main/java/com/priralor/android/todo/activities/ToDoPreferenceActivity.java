/*
 * Gives PreferenceHostActivity the to-do settings fragment through the createPreferenceFragment
 * hook.
 */
package com.priralor.android.todo.activities;

import android.app.Fragment;

import com.priralor.android.outlooksyncm.activities.PreferenceHostActivity;
import com.priralor.android.todo.fragments.ToDoPreferenceFragment;

/**
 * To-do settings: hosts ToDoPreferenceFragment.
 */
public class ToDoPreferenceActivity extends PreferenceHostActivity {

    @Override
    protected Fragment createPreferenceFragment() {
        // Each call builds a new fragment; nothing is cached here.
        return new ToDoPreferenceFragment();
    }
}
