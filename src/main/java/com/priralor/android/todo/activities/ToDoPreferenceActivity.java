package com.priralor.android.todo.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.priralor.android.outlooksyncm.R;
import com.priralor.android.outlooksyncm.managers.LanguageManager;
import com.priralor.android.todo.fragments.ToDoPreferenceFragment;

/**
 * To-do settings: hosts ToDoPreferenceFragment.
 */
public class ToDoPreferenceActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LanguageManager.updateLanguage(getApplicationContext(), null);
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.preferences_fragment_activity);
        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new ToDoPreferenceFragment(), "ToDoPreferenceFragment")
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
