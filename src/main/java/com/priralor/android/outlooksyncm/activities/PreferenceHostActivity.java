package com.priralor.android.outlooksyncm.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.priralor.android.outlooksyncm.R;
import com.priralor.android.outlooksyncm.managers.LanguageManager;

/**
 * Hosts one module's settings fragment the way EpimPreferenceActivity hosts the organiser's
 * settings. The fragment is tagged with its class's simple name.
 */
public abstract class PreferenceHostActivity extends AppCompatActivity {

    protected abstract Fragment createPreferenceFragment();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LanguageManager.updateLanguage(getApplicationContext(), null);
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.preferences_fragment_activity);
        Fragment fragment = createPreferenceFragment();
        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment, fragment.getClass().getSimpleName())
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
