package com.priralor.android.notes.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.priralor.android.notes.fragments.NotesPreferenceFragment;
import com.priralor.android.outlooksyncm.R;
import com.priralor.android.outlooksyncm.managers.LanguageManager;

/**
 * Hosts the notes settings (font size, max lines).
 */
public class NotesPreferenceActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LanguageManager.updateLanguage(getApplicationContext(), null);
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.preferences_fragment_activity);
        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new NotesPreferenceFragment(), "NotesPreferenceFragment")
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
