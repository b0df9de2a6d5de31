/*
 * Hosts the sync settings screen, whose layout supplies the SyncSettingsFragment that the activity
 * keeps for handling permission results. Four request codes identify which account selector asked
 * for permissions. When a result arrives, the activity rechecks permissions through the fragment,
 * then either refreshes the list and reopens that selector or shows a toast. Both the up arrow and
 * the back press return RESULT_OK to the caller.
 */
package com.priralor.android.outlooksync.interfaces;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.priralor.android.outlooksync.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SyncSettingsActivity extends AppCompatActivity {
    /**
     * There is one request code per selector, and onRequestPermissionsResult routes on them, so
     * the four values must stay distinct.
     */
    public static final int PERMISSIONS_REQUEST_EVENTS_FROM = 0x54;
    public static final int PERMISSIONS_REQUEST_EVENTS_TO = 0x55;
    public static final int PERMISSIONS_REQUEST_CONTACTS_FROM = 0x56;
    public static final int PERMISSIONS_REQUEST_CONTACTS_TO = 0x57;

    /**
     * Read from the layout in onCreate and used in every permission-result branch, so the layout
     * must contain this fragment.
     */
    private SyncSettingsFragment preferenceFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sync_settings_activity_layout);
        preferenceFragment = (SyncSettingsFragment) getSupportFragmentManager().findFragmentById(R.id.settings_fragment);
        final ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true); // add back arrow
        }
        setTitle(R.string.sync_settings);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Called after super, so the superclass applies the new configuration first.
        MainActivity.setLang(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar, menu items
        int itemId = item.getItemId();
        // The up arrow enabled in onCreate arrives as android.R.id.home and is handled like back,
        // so both paths set the same result.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Set before super finishes the activity, so the caller always receives RESULT_OK with no
        // data.
        setResult(RESULT_OK, null);
        super.onBackPressed();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the incoming context before the activity uses it, so Calligraphy can apply its
        // fonts to the views inflated here.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // grantResults is never read; each branch asks the fragment whether permissions are still
        // missing, and codes outside these four are ignored.
        if (requestCode == PERMISSIONS_REQUEST_EVENTS_FROM) {
            if (!preferenceFragment.noSyncPermissions()) {
                preferenceFragment.updateSettingsList();
                preferenceFragment.showEvntAccountsFromSelector();
            } else {
                Toast.makeText(this, R.string.os_need_permissions, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == PERMISSIONS_REQUEST_EVENTS_TO) {
            if (!preferenceFragment.noSyncPermissions()) {
                preferenceFragment.updateSettingsList();
                preferenceFragment.showEvntAccountSelector();
            } else {
                Toast.makeText(this, R.string.os_need_permissions, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == PERMISSIONS_REQUEST_CONTACTS_FROM) {
            if (!preferenceFragment.noSyncPermissions()) {
                preferenceFragment.updateSettingsList();
                preferenceFragment.showContAccountsFromSelector();
            } else {
                Toast.makeText(this, R.string.os_need_permissions, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == PERMISSIONS_REQUEST_CONTACTS_TO) {
            if (!preferenceFragment.noSyncPermissions()) {
                preferenceFragment.updateSettingsList();
                preferenceFragment.showContAccountSelector();
            } else {
                Toast.makeText(this, R.string.os_need_permissions, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
