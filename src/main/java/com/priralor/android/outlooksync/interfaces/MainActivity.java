/*
 * Drives the app's main screen and its sync sessions with a server through an AndroidClient.
 * Drawer items swap the main, manual-connect, settings and about screens into one container, and
 * open other modules as separate activities. A connect request first makes sure the contacts,
 * calendar and account permissions and a device account exist. It then shows a non-cancelable
 * status dialog while the events listener receives connection, per-type progress, loss and
 * completion. Completion records the sync time and count in shared preferences, refreshes
 * last-sync labels, notifies reminders and, for synced tasks or notes, widgets, and starts
 * WiFiSyncService unless the first-sync auto-sync offer is declined. The stored count also paces a
 * vote and rate prompt at startup, and a local language broadcast reapplies the stored locale and
 * rebuilds the screens.
 */
package com.priralor.android.outlooksync.interfaces;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.priralor.android.client.AndroidClient;
import com.priralor.android.client.CommandManager;
import com.priralor.android.outlooksync.R;
import com.priralor.android.outlooksync.services.WiFiSyncService;
import com.priralor.android.outlooksyncm.managers.WidgetsManager;
import com.priralor.android.outlooksyncm.receivers.ReminderReceiver;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Holds both screen navigation and sync-session state; flags such as gotConnected, tryingLastGood
 * and instanceStateSaved are shared between the client callbacks, the dialogs and the lifecycle
 * methods.
 */
public class MainActivity extends AppCompatActivity {
    public static final String LAUNCH_MODULE = "launch_module";

    /**
     * Request code passed to requestPermissions in connectPressed and matched in
     * onRequestPermissionsResult.
     */
    private static final int GET_PERMISSION = 100;
    /**
     * Created in onCreate with eventsListener, so every connection callback for this activity
     * arrives in that listener.
     */
    protected AndroidClient androidClient = null;

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private View mMainLayout;
    private FragmentManager fragmentManager;
    /**
     * Fragment now in the container; the switch methods compare it with the cached fragment fields
     * to skip a switch to the screen already shown, and setting it to null forces the next switch
     * to run.
     */
    private Fragment currentFragment;
    private SharedPreferences prefs;
    /**
     * Records whether the main or the manual screen was last requested, so a language rebuild
     * restores that one.
     */
    private boolean inManualFragment = false;
    /**
     * Set on phones by the language receiver and consumed in onResumeFragments, once this activity
     * is back in front.
     */
    private boolean languageChanged = false;
    /**
     * Set when the server queries tasks or notes in the current session, reset on each connect,
     * and read in OnDone so only widgets for synced data are refreshed.
     */
    private boolean tasksSynced = false;
    private boolean notesSynced = false;

    /**
     * Address and port of the last successful connection, written in OnConnected.
     */
    protected static final String PREF_LAST_GOOD_IP = "last_good_ip";
    protected static final String PREF_LAST_GOOD_PORT = "last_good_port";
    /**
     * Epoch milliseconds of the last completed sync; absent or 0 means never, which both
     * updateLastSync and the auto-sync offer in OnDone test.
     */
    protected static final String PREF_LAST_SYNC_TIME = "last_sync_time";
    /**
     * Count of completed syncs, incremented in OnDone and reset to 0 whenever onPostCreate opens
     * the vote or rate prompt.
     */
    protected static final String PREF_LAST_SYNC_COUNT = "last_sync_count";
    protected static final String MULTICAST_GROUP = "224.15.1.80";
    protected static final int MULTICAST_PORT = 10101;
    /**
     * When true, a failed connect shows the unable-to-connect message and, once it is dismissed on
     * the main screen, starts a new server scan; every failure path here sets it back to false.
     */
    protected boolean tryingLastGood = false;
    /**
     * Tells lostConnection whether a session was under way (true) or the connect itself failed
     * (false).
     */
    protected boolean gotConnected = false;

    boolean voted = false;
    boolean rated = false;
    /**
     * -999 is the sentinel for no stored count, also used as the default read in onPostCreate.
     */
    long lastSyncCount = -999;
    long lastShowedRateDialog = 0;
    /**
     * Index picked in the vote dialog; stays -1 until an item is chosen.
     */
    int voteIndex = -1;

    public static final String PREF_SCAN_TIMEOUT = "scan_timeout";
    public static final String PREF_USE_LAST_IP = "use_last_ip";
    public static final String PREF_LANGUAGE = "language";

    /**
     * The activity itself, kept for anonymous inner classes where this would name the inner
     * object.
     */
    private Activity context = this;

    /**
     * True between onSaveInstanceState and the next create, restore, resume or allDisable; while
     * set, allEnable does nothing and connectPressed starts no connection, since fragment
     * transactions committed after the state is saved throw IllegalStateException.
     */
    public boolean instanceStateSaved = false;

    /**
     * Receives the local broadcast whose action string is the PREF_LANGUAGE key; registered in
     * onCreate and removed in onDestroy. It applies the stored locale and reinflates the layout so
     * the drawer text is in the new language.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("AAAA", "onReceive");
            MainActivity.setLang(MainActivity.this.context.getBaseContext());
            MainActivity.this.updateLayout();
            // On tablets settings is a fragment here, so both references are cleared to get past
            // the already-shown check in switchToSettingsFragment and build a fresh settings
            // fragment; on phones settings is its own activity, so the fragment rebuild waits
            // until this activity resumes.
            if (isTablet()) {
                currentFragment = null;
                settingsFragment = null;
                switchToSettingsFragment();
            } else {
                languageChanged = true;
            }
        }
    };

    /**
     * Callbacks from AndroidClient for the connection started in connectPressed; most of them
     * switch the screen in or out of sync mode through allDisable and allEnable.
     */
    protected final AndroidClient.ClientEventsListener eventsListener = new AndroidClient.ClientEventsListener() {
        @Override
        public void OnConnected() {
            // Marks the session as established and clears the per-session task and note flags.
            gotConnected = true;
            tasksSynced = false;
            notesSynced = false;
            if (androidClient != null) {
                // The client's address and port become the last good server; any exception while
                // reading or saving them is ignored so the session carries on.
                try {
                    SharedPreferences.Editor ed = prefs.edit();
                    String addr = androidClient.getAddress();
                    int port = androidClient.getPort();
                    ed.putString(PREF_LAST_GOOD_IP, addr);
                    ed.putInt(PREF_LAST_GOOD_PORT, port);
                    ed.commit();
                } catch (Exception e) {
                }
            }
            tryingLastGood = false;
            // Reuses the status dialog that connectPressed created, resetting its title and text,
            // and then replaces the text with the connected message.
            allDisable();
            statusDialog.setText(getString(R.string.connected_to));
        }

        @Override
        public void OnDisconnected() {
            // A regular disconnect only leaves sync mode; no message is shown.
            allEnable();
            gotConnected = false;
        }

        @Override
        public void OnCommandReceived(int cType) {
            if (statusDialog != null) {
                // cType is an ordinal of CommandManager.CommandType, so it must lie within
                // values(). Only the four listed queries change the text, and the null check
                // covers a dialog already dropped by allEnable.
                switch (CommandManager.CommandType.values()[cType]) {
                    case ctServerQueriesCalendars:
                        statusDialog.setText(getString(R.string.synchronizing_appointments));
                        break;
                    case ctServerQueriesContacts:
                        statusDialog.setText(getString(R.string.synchronizing_contacts));
                        break;
                    case SERVER_QUERIES_TASKS:
                        statusDialog.setText(getString(R.string.synchronizing_todos));
                        tasksSynced = true;
                        break;
                    case SERVER_QUERIES_NOTES:
                        statusDialog.setText(getString(R.string.synchronizing_notes));
                        notesSynced = true;
                        break;
                }
            }
        }

        @Override
        public void OnLostConnection() {
            // lostConnection reads gotConnected and tryingLastGood, so it has to run before they
            // are reset here.
            lostConnection();
            tryingLastGood = false;
            gotConnected = false;
        }

        @Override
        public void OnDone() {
            allEnable();
            // This local shadows the lastSyncCount field; the count is read with default 0 and
            // stored plus one, so a stored 7 becomes 8.
            long lastSyncCount = prefs.getLong(PREF_LAST_SYNC_COUNT, 0);
            final SharedPreferences.Editor ed = prefs.edit();
            // The previous sync time is read before it is overwritten, so 0 here identifies the
            // first completed sync.
            long lastSync = prefs.getLong(PREF_LAST_SYNC_TIME, 0);
            ed.putLong(PREF_LAST_SYNC_TIME, new Date().getTime());
            ed.putLong(PREF_LAST_SYNC_COUNT, ++lastSyncCount);
            ed.commit();
            updateLastSync();
            // The same moment is also written as System.currentTimeMillis to a second preferences
            // file under its own key, apart from the AndroidClient file this activity uses.
            final SharedPreferences preferences = context.getSharedPreferences("android_client_preference", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = preferences.edit();
            edit.putLong("ac_pref_key_last_sync_time", System.currentTimeMillis());
            edit.commit();
            // Explicit broadcast to ReminderReceiver with operation "0", sent after each completed
            // sync.
            Intent i = new Intent(getApplicationContext(), ReminderReceiver.class);
            i.putExtra("operation", "0");
            sendBroadcast(i);

            // update todo and note widgets
            if (tasksSynced) {
                WidgetsManager.updateToDoWidgets(getApplicationContext());
                sendBroadcast(new Intent("todotree_content_changed"));
            }
            if (notesSynced) {
                WidgetsManager.updateNoteWidgets(getApplicationContext());
                sendBroadcast(new Intent("notes_content_changed"));
            }

            // Cleared so a later lostConnection treats the next failure as a failed connect.
            gotConnected = false;
            Toast.makeText(getApplicationContext(), R.string.ac_synchronization_successful, Toast.LENGTH_SHORT).show();

            // Only after the first completed sync, and with auto sync off, is the user asked to
            // enable it; OK stores the setting and starts WiFiSyncService, Cancel starts nothing,
            // and the return skips the start below.
            if (lastSync == 0 && !preferences.getBoolean(getString(R.string.ac_settings_key_auto_sync), false)) {
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(R.string.enable_auto_sync)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                preferences.edit()
                                        .putBoolean(MainActivity.this.getString(R.string.ac_settings_key_auto_sync), true)
                                        .commit();
                                WiFiSyncService.start(getApplicationContext());
                            }
                        })
                        .show();
                return;
            }

            // After every other completed sync the service is started directly.
            WiFiSyncService.start(getApplicationContext());
        }
    };

    /**
     * Status dialog of a session; created lazily in allDisable and set to null in allEnable, so
     * callers must check it for null.
     */
    public StatusDialogFragment statusDialog = null;

    /**
     * Each screen is created on its first switch and reused afterwards; setting one to null makes
     * the next switch build it again.
     */
    private MainFragment mainFragment = null;
    private ManualFragment manualFragment = null;
    private GeneralSettingsFragment settingsFragment = null;
    private AboutFragment aboutFragment = null;

    /**
     * Comes from a boolean resource, so it follows whichever resource variant matches the device
     * configuration.
     */
    public boolean isTablet() {
        return getResources().getBoolean(R.bool.is_tablet);
    }

    /**
     * Handles a dropped or failed connection: leaves sync mode, then picks the message by session
     * state.
     */
    protected void lostConnection() {
        allEnable();

        // Not connected yet means the connect attempt failed; the last-good variant offers a fresh
        // scan on dismissal when the main screen is shown, the other only reports the error.
        if (!gotConnected) {
            // Exceptions from building or showing either dialog are ignored.
            try {
                if (tryingLastGood) {
                    final AlertDialog alertDialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.ac_connection_error)
                            .setMessage(R.string.ac_connection_error_unable)
                            .setCancelable(true)
                            .setPositiveButton(R.string.ok, null)
                            .create();
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (currentFragment == mainFragment) {
                                mainFragment.scanForServersWithPermissionCheck();
                            }
                        }
                    });
                    alertDialog.show();
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.ac_connection_error)
                            .setMessage(R.string.ac_connection_error_text)
                            .setCancelable(true)
                            .setPositiveButton(R.string.ok, null)
                            .create()
                            .show();
                }

            } catch (Exception e) {
            }
        } else {
            // Connected earlier means the session broke mid-sync; a plain error message is shown
            // and no scan follows.
            try {
                new AlertDialog.Builder(this).setMessage(R.string.ac_connection_error)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, null)
                        .create().show();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Writes the last successful sync time into up to three labels, in the main fragment, the
     * manual fragment and the drawer. A fragment label is skipped while its fragment or its view
     * does not exist yet.
     */
    protected void updateLastSync() {
        // get and show last sync data
        TextView syncTV;
        if (mainFragment != null && mainFragment.fragmentView != null) {
            syncTV = mainFragment.fragmentView.findViewById(R.id.main_fragment_last_sync_text);
        } else {
            syncTV = null;
        }
        TextView syncTVM;
        if (manualFragment != null && manualFragment.fragmentView != null) {
            syncTVM = manualFragment.fragmentView.findViewById(R.id.manual_fragment_last_sync_text);
        } else {
            syncTVM = null;
        }
        TextView syncTVD = findViewById(R.id.drawer_last_sync_text);

        // One value feeds all three labels: 0 gives the never text; otherwise the long date and
        // the time in device formats are joined by a space and placed into the last_success format
        // string.
        long lastSync = prefs.getLong(PREF_LAST_SYNC_TIME, 0);

        if (syncTV != null) {
            if (lastSync != 0) {
                syncTV.setText(String.format(getString(R.string.last_success), DateFormat.getLongDateFormat(context).format(new Date(lastSync)) + " " + DateFormat.getTimeFormat(context).format(new Date(lastSync))));
            } else {
                syncTV.setText(String.format(getString(R.string.last_success), getString(R.string.never)));
            }
        }
        if (syncTVM != null) {
            if (lastSync != 0) {
                syncTVM.setText(String.format(getString(R.string.last_success), DateFormat.getLongDateFormat(context).format(new Date(lastSync)) + " " + DateFormat.getTimeFormat(context).format(new Date(lastSync))));
            } else {
                syncTVM.setText(String.format(getString(R.string.last_success), getString(R.string.never)));
            }
        }
        if (syncTVD != null) {
            if (lastSync != 0) {
                syncTVD.setText(String.format(getString(R.string.last_success), DateFormat.getLongDateFormat(context).format(new Date(lastSync)) + " " + DateFormat.getTimeFormat(context).format(new Date(lastSync))));
            } else {
                syncTVD.setText(String.format(getString(R.string.last_success), getString(R.string.never)));
            }
        }
    }

    /**
     * Enters sync mode: keeps the display on and shows the non-cancelable status dialog, reusing
     * an existing dialog instance if there is one.
     */
    protected void allDisable() {
        instanceStateSaved = false;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (statusDialog == null) {
            statusDialog = new StatusDialogFragment();
        }
        statusDialog.setTitle(getString(R.string.sync_in_progress));
        statusDialog.setText(getString(R.string.connecting));
        statusDialog.setCancelable(false);
        // Shown without a tag, so the dialog is reached only through the statusDialog field.
        statusDialog.show(getSupportFragmentManager(), null);
    }

    /**
     * Leaves sync mode by dismissing the status dialog and letting the screen turn off again.
     */
    protected void allEnable() {
        if (instanceStateSaved) {
            return;
        }

        if (statusDialog != null) {
            statusDialog.dismissAllowingStateLoss();
        }
        // Dropping the reference makes the next allDisable build a new dialog and makes
        // OnCommandReceived skip text updates.
        statusDialog = null;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Inflates the whole layout again and rewires the toolbar and every drawer item, so it runs at
     * startup and after a language change to pick up the new strings.
     */
    public void updateLayout() {
        setContentView(R.layout.main_layout);
        mMainLayout = findViewById(R.id.drawer_layout);
        Toolbar toolbar = findViewById(R.id.oas_main_toolbar);
        setSupportActionBar(toolbar);
        // Only the phone layout gets a drawer toggle; on tablets mDrawerLayout is never assigned
        // here, and the click handlers below check it before closing the drawer.
        if (!isTablet()) {
            mDrawerLayout = findViewById(R.id.drawer_layout);
            // Zero is passed for both accessibility description resources.
            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, 0 , 0);
            mDrawerLayout.addDrawerListener(mDrawerToggle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            mDrawerToggle.syncState();
        }
        // The support fragment manager, the same one that shows the status and alert dialogs.
        fragmentManager = getSupportFragmentManager();


        findViewById(R.id.drawer_mainscreen_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDrawerLayout != null) mDrawerLayout.closeDrawer(Gravity.START);
                switchToMainFragment();
            }
        });
        findViewById(R.id.drawer_connectmanually_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDrawerLayout != null) mDrawerLayout.closeDrawer(Gravity.START);
                switchToManualFragment();
            }
        });
        findViewById(R.id.drawer_settings_item).setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDrawerLayout != null) mDrawerLayout.closeDrawer(Gravity.START);
                switchToSettingsFragment();
            }
        }));
        findViewById(R.id.drawer_help_item).setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDrawerLayout != null) mDrawerLayout.closeDrawer(Gravity.START);
                switchToHelpFragment();
            }
        }));
        findViewById(R.id.drawer_about_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDrawerLayout != null) mDrawerLayout.closeDrawer(Gravity.START);
                switchToAboutFragment();
            }
        });

        // Tasks and notes open separate activities and leave the drawer as it is.
        findViewById(R.id.drawer_tasks_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToTasks();
            }
        });

        findViewById(R.id.drawer_notes_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToNotes();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        instanceStateSaved = false;
        // Registered before anything else so a language broadcast is caught for the whole life of
        // the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(PREF_LANGUAGE));
        prefs = getSharedPreferences("AndroidClient", Context.MODE_PRIVATE);
        // The stored locale is applied before super.onCreate and before any layout is inflated, so
        // every string resource loads in the chosen language.
        setLang(getBaseContext());
        super.onCreate(savedInstanceState);

        // Makes sure the device account exists and syncs calendar and contacts before any screen
        // is shown.
        checkAndCreateAccount();

        updateLayout();

        if (androidClient == null) {
            androidClient = new AndroidClient(this, eventsListener);
        }

        // The main screen is always placed first; the openTasks extra then opens the tasks
        // activity on top of it.
        switchToMainFragment();

        final Intent intent = getIntent();
        final boolean needToOpenTasks = intent.getBooleanExtra("openTasks", false);
        if (needToOpenTasks) {
            switchToTasks();
        }

        String moduleToLaunch = intent.getStringExtra(LAUNCH_MODULE);
        if (moduleToLaunch != null) {
            Intent launchModule = null;
            if (moduleToLaunch.equals("todo")) {
                launchModule = new Intent(MainActivity.this, ToDoMainActivity.class);
            } else if (moduleToLaunch.equals("notes")) {
                launchModule = new Intent(MainActivity.this, NotesMainActivity.class);
            }
            if (launchModule != null) {
                startActivity(launchModule);
            }
            intent.removeExtra(LAUNCH_MODULE);
        }

    }

    /**
     * Decides at startup whether to show the vote or the rate prompt, using the counters stored in
     * preferences.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Brings the drawer indicator in line with the drawer's restored open or closed state.
        if(mDrawerToggle != null) mDrawerToggle.syncState();

        voted = prefs.getBoolean("voted", false);
        rated = prefs.getBoolean("rated", false);
        lastSyncCount = prefs.getLong(PREF_LAST_SYNC_COUNT, -999);
        lastShowedRateDialog = prefs.getLong("last_showed_rate_dialog", 0);

        final SharedPreferences.Editor initEditor = prefs.edit();

        // No stored count means a first start: the count is seeded with 7, so three completed
        // syncs reach the threshold of 10, and no prompt is shown this time.
        if (lastSyncCount == -999) { // reset counters
            initEditor.putLong(PREF_LAST_SYNC_COUNT, 7);
            initEditor.commit();
            return;
        }

        // Once both voted and rated are stored, no prompt is ever shown.
        if (voted && rated) {
            return;
        }

        long nowT = new Date().getTime();
        // The prompt waits while the count is under 10, unless one was shown before and at least
        // 14 days (1,209,600,000 ms) have passed. Count 4 with a prompt 20 days ago shows it;
        // count 4 with no earlier prompt does not.
        if (lastSyncCount < 10 && (lastShowedRateDialog == 0 || (nowT - lastShowedRateDialog < 14L*24*3600*1000))) {
            return;
        }

        // mainFragment exists here because onCreate switched to it; its scanPerformed flag is set
        // before a prompt opens, and the prompt handlers start a scan themselves when they close
        // on the main screen.
        mainFragment.scanPerformed = true;
        // The count restarts at 0, so the next prompt needs 10 more completed syncs or the 14-day
        // interval.
        initEditor.putLong(PREF_LAST_SYNC_COUNT, 0);
        initEditor.commit();

        // Users who have not voted get the vote dialog first; voted but unrated users go straight
        // to the rate dialog.
        if (!voted) {
            showVoteDialog();
        } else {
            showRateDialog();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stops allEnable and connectPressed from touching fragments until the activity resumes.
        instanceStateSaved = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        instanceStateSaved = false;
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        instanceStateSaved = false;
        super.onResume();
    }

    /**
     * On phones, applies a pending language change when this activity resumes after the settings
     * activity.
     */
    @Override
    protected void onResumeFragments() {
        instanceStateSaved = false;
        Log.i("AAAA", "onResumeFragments");
        if (languageChanged) {
            languageChanged = false;
            // Clearing currentFragment and the cached instance forces a fragment built with the
            // new strings; switchToSettingsFragment then reopens settings, which on phones starts
            // the settings activity again.
            currentFragment = null;
            if (inManualFragment) {
                manualFragment = null;
                switchToManualFragment();
            } else {
                mainFragment = null;
                switchToMainFragment();
            }
            switchToSettingsFragment();
        }
        super.onResumeFragments();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // A configuration change can bring back the system locale, so the stored one is applied
        // again before the toggle and the main fragment handle the change.
        setLang(context.getBaseContext());
        if(mDrawerToggle != null) mDrawerToggle.onConfigurationChanged(newConfig);
        if(mainFragment != null) mainFragment.waitScrollView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Toggle the drawer when the physical menu button is pressed
        if (mDrawerLayout != null && !isTablet() && keyCode == KeyEvent.KEYCODE_MENU) {
            if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                mDrawerLayout.closeDrawer(Gravity.START);
            } else {
                mDrawerLayout.openDrawer(Gravity.START);
            }
            // Consumes the key so the default menu handling does not run.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows the main screen: bolds its drawer item, resets the other items, and replaces the
     * container content with the cached or a new MainFragment.
     */
    public void switchToMainFragment() {
        // Set before the early return, so the flag records the request even when the screen is
        // already shown.
        inManualFragment = false;
        if (currentFragment != null && currentFragment == mainFragment) {
            return;
        }
        Log.i("AAAA", "SwToMain");
        TextView drawer_mainscreen_item = mMainLayout.findViewById(R.id.drawer_mainscreen_item);
        drawer_mainscreen_item.setTextAppearance(this, R.style.Item1BoldStyle);
        TextView drawer_connectmanually_item = mMainLayout.findViewById(R.id.drawer_connectmanually_item);
        drawer_connectmanually_item.setTextAppearance(this, R.style.Item1RegularStyle);
        TextView drawer_settings_item_t = mMainLayout.findViewById(R.id.drawer_settings_item_t);
        drawer_settings_item_t.setTextAppearance(this, R.style.Item2Style);
        TextView drawer_help_item_t = mMainLayout.findViewById(R.id.drawer_help_item_t);
        drawer_help_item_t.setTextAppearance(this, R.style.Item2Style);
        TextView drawer_about_item_t = mMainLayout.findViewById(R.id.drawer_about_item_t);
        drawer_about_item_t.setTextAppearance(this, R.style.Item2Style);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (mainFragment == null) {
            mainFragment  = new MainFragment();
        }

        // replace removes whatever the container held; the commit runs later, while
        // currentFragment is updated at once.
        fragmentTransaction.replace(R.id.fragment_container, mainFragment);
        fragmentTransaction.commit();
        currentFragment = mainFragment;
    }

    /**
     * Same steps as switchToMainFragment for the manual connect screen, with inManualFragment set
     * to true.
     */
    public void switchToManualFragment() {
        inManualFragment = true;
        if (currentFragment != null && currentFragment == manualFragment) {
            return;
        }
        Log.i("AAAA", "SwToManual");
        TextView drawer_connectmanually_item = mMainLayout.findViewById(R.id.drawer_connectmanually_item);
        drawer_connectmanually_item.setTextAppearance(this, R.style.Item1BoldStyle);
        TextView drawer_mainscreen_item = mMainLayout.findViewById(R.id.drawer_mainscreen_item);
        drawer_mainscreen_item.setTextAppearance(this, R.style.Item1RegularStyle);

        TextView drawer_settings_item_t = mMainLayout.findViewById(R.id.drawer_settings_item_t);
        drawer_settings_item_t.setTextAppearance(this, R.style.Item2Style);
        TextView drawer_help_item_t = mMainLayout.findViewById(R.id.drawer_help_item_t);
        drawer_help_item_t.setTextAppearance(this, R.style.Item2Style);
        TextView drawer_about_item_t = mMainLayout.findViewById(R.id.drawer_about_item_t);
        drawer_about_item_t.setTextAppearance(this, R.style.Item2Style);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (manualFragment == null) {
            manualFragment  = new ManualFragment();
        }

        fragmentTransaction.replace(R.id.fragment_container, manualFragment);
        fragmentTransaction.commit();
        currentFragment = manualFragment;
    }

    /**
     * Tablets show settings as a fragment in the container with its drawer item bold; phones start
     * GeneralSettingsActivity. The account is checked first in both cases.
     */
    public void switchToSettingsFragment() {
        if (isTablet()) {
            if (currentFragment != null && currentFragment == settingsFragment) {
                return;
            }

            checkAndCreateAccount();

            TextView drawer_mainscreen_item = mMainLayout.findViewById(R.id.drawer_mainscreen_item);
            drawer_mainscreen_item.setTextAppearance(this, R.style.Item1RegularStyle);
            TextView drawer_connectmanually_item = mMainLayout.findViewById(R.id.drawer_connectmanually_item);
            drawer_connectmanually_item.setTextAppearance(this, R.style.Item1RegularStyle);
            TextView drawer_settings_item_t = mMainLayout.findViewById(R.id.drawer_settings_item_t);
            drawer_settings_item_t.setTextAppearance(this, R.style.Item2BoldStyle);
            TextView drawer_help_item_t = mMainLayout.findViewById(R.id.drawer_help_item_t);
            drawer_help_item_t.setTextAppearance(this, R.style.Item2Style);
            TextView drawer_about_item_t = mMainLayout.findViewById(R.id.drawer_about_item_t);
            drawer_about_item_t.setTextAppearance(this, R.style.Item2Style);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            if (settingsFragment == null) {
                settingsFragment  = new GeneralSettingsFragment();
            }

            fragmentTransaction.replace(R.id.fragment_container, settingsFragment);
            fragmentTransaction.commit();
            currentFragment = settingsFragment;
        } else {
            checkAndCreateAccount();

            Intent i = new Intent(context, GeneralSettingsActivity.class);
            startActivity(i);
        }
    }

    /**
     * Opens the online help page with an ACTION_VIEW intent under request code 1.
     */
    public void switchToHelpFragment() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://www.sync-help.example/help/outlook_android_sync/index.html?android_os.htm"));
        startActivityForResult(intent, 1);
    }

    /**
     * Tablets show AboutFragment in the container with its item bold; phones start AboutActivity.
     */
    public void switchToAboutFragment() {
        if (isTablet()) {
            if (currentFragment != null && currentFragment == aboutFragment) {
                return;
            }

            TextView drawer_mainscreen_item = mMainLayout.findViewById(R.id.drawer_mainscreen_item);
            drawer_mainscreen_item.setTextAppearance(this, R.style.Item1RegularStyle);
            TextView drawer_connectmanually_item = mMainLayout.findViewById(R.id.drawer_connectmanually_item);
            drawer_connectmanually_item.setTextAppearance(this, R.style.Item1RegularStyle);
            TextView drawer_settings_item_t = mMainLayout.findViewById(R.id.drawer_settings_item_t);
            drawer_settings_item_t.setTextAppearance(this, R.style.Item2Style);
            TextView drawer_help_item_t = mMainLayout.findViewById(R.id.drawer_help_item_t);
            drawer_help_item_t.setTextAppearance(this, R.style.Item2Style);
            TextView drawer_about_item_t = mMainLayout.findViewById(R.id.drawer_about_item_t);
            drawer_about_item_t.setTextAppearance(this, R.style.Item2BoldStyle);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            if (aboutFragment == null) {
                aboutFragment  = new AboutFragment();
            }

            fragmentTransaction.replace(R.id.fragment_container, aboutFragment);
            fragmentTransaction.commit();
            currentFragment = aboutFragment;
        } else {
            startActivity(new Intent(context, AboutActivity.class));
        }
    }

    /**
     * Tasks and notes run as separate activities started from here.
     */
    public void switchToTasks() {
        startActivity(new Intent(context, ToDoMainActivity.class));
    }

    public void switchToNotes() {
        startActivity(new Intent(context, NotesMainActivity.class));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the Calligraphy library's wrapper so its font handling
        // applies to views inflated in this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Looks up accounts of the app's own type, adds one explicitly when there are none and
     * otherwise takes the first. Calendar and contacts sync are then marked syncable (value 1) and
     * automatic for that account.
     */
    private void checkAndCreateAccount() {
        AccountManager am = AccountManager.get(getBaseContext());
        Account[] accounts = am.getAccountsByType("com.priralor.android.outlooksync");

        Account account = null;
        if (accounts.length == 0) {
            Log.i("TAG", "Creating Account");
            account = new Account("Outlook-Android Sync", "com.priralor.android.outlooksync");
            am.addAccountExplicitly(account, "password", null);
        } else {
            Log.i("TAG", "Account exists");
            account = accounts[0];
        }

        ContentResolver.setIsSyncable(account, CalendarContract.AUTHORITY, 1);
        ContentResolver.setSyncAutomatically(account, CalendarContract.AUTHORITY, true);
        ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY,1);
        ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
    }

    /**
     * True when any of the five contacts, calendar and account permissions is not granted; all
     * five are required before a sync starts.
     */
    boolean noSyncPermissions() {
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this,
                Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions, grantResults);
        switch (requestCode) {
            case GET_PERMISSION: {
                // Only the request from connectPressed is handled: with all five granted the
                // connect is retried with the saved address and port, otherwise a toast says the
                // permissions are needed.
                if (noSyncPermissions()) {
                    Toast.makeText(this, R.string.os_need_permissions, Toast.LENGTH_SHORT).show();
                } else {
                    connectPressed(savedAddress, savedPort);
                }
                break;
            }
        }
    }

    /**
     * Address and port kept across the asynchronous permission request so the retry can use them.
     */
    String savedAddress = "";
    int savedPort = 0;

    /**
     * Starts a sync connection to address and port; without permissions it only asks for them and
     * returns, and the permission result calls back here.
     */
    protected void connectPressed(String address, int port) {
        if (noSyncPermissions()) {
            savedAddress = address;
            savedPort = port;
            // The request is asynchronous; its answer arrives in onRequestPermissionsResult under
            // GET_PERMISSION.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR, Manifest.permission.GET_ACCOUNTS}, GET_PERMISSION);
            return;
        }

        checkAndCreateAccount();

        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("last_ip", address + ":" + port);
        edit.commit();

        // No connection is started while the state is saved, because allDisable would show a
        // dialog fragment.
        if (instanceStateSaved) {
            return;
        }

        allDisable();
        // An IOException from connect is only printed to the stack trace.
        try {
            // false from connect means the attempt failed at once: sync mode ends and an
            // AlertDialogFragment reports it, with a scan on dismissal in the last-good case,
            // mirroring lostConnection.
            if (!androidClient.connect(address, port)) {
                allEnable();
                if (tryingLastGood) {
                    AlertDialogFragment alertDialog = new AlertDialogFragment();
                    alertDialog.setTitle(getString(R.string.connection_error));
                    alertDialog.setText(getString(R.string.connection_error_unable));
                    alertDialog.setCancelable(true);
                    alertDialog.setPositiveButton(getString(R.string.ok), null);
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (currentFragment == mainFragment) {
                                mainFragment.scanForServersWithPermissionCheck();
                            }
                        }
                    });
                    alertDialog.show(getSupportFragmentManager(), null);
                } else {
                    AlertDialogFragment alertDialog = new AlertDialogFragment();
                    alertDialog.setTitle(getString(R.string.connection_error));
                    alertDialog.setText(getString(R.string.connection_error_text));
                    alertDialog.setCancelable(true);
                    alertDialog.setPositiveButton(getString(R.string.ok), null);
                    alertDialog.show(getSupportFragmentManager(), null);
                }
                tryingLastGood = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Stores when it was shown, in the field and in preferences, then asks the user to rate the
     * app.
     */
    private void showRateDialog() {
        final SharedPreferences.Editor editor = prefs.edit();
        lastShowedRateDialog = new Date().getTime();
        editor.putLong("last_showed_rate_dialog", lastShowedRateDialog);
        editor.commit();

        androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(context);
        alertDialog.setMessage(R.string.os_would_you);
        // The negative button carries the OK label: it stores voted and rated for good and opens
        // the store listing, ignoring the exception when no app handles that link.
        alertDialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                editor.putBoolean("voted", true);
                editor.putBoolean("rated", true);
                editor.commit();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.priralor.android.outlooksync"));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            }
        });
        // Later cancels the dialog, which runs the cancel listener and scans on the main screen
        // without changing the flags, so the prompt can return after 10 syncs or 14 days.
        alertDialog.setNeutralButton(R.string.btn_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // The positive button, with the no label, also stores both flags so the prompt never
        // returns, then scans on the main screen.
        alertDialog.setPositiveButton(R.string.btn_noo, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                editor.putBoolean("voted", true);
                editor.putBoolean("rated", true);
                editor.commit();
                if (currentFragment == mainFragment) {
                    mainFragment.scanForServersWithPermissionCheck();
                }
            }
        });

        alertDialog.setCancelable(true);
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (currentFragment == mainFragment) {
                    mainFragment.scanForServersWithPermissionCheck();
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Asks for an opinion as a single choice; its OK button stays disabled until an item is
     * picked.
     */
    private void showVoteDialog() {
        final SharedPreferences.Editor editor = prefs.edit();
        // Only preferences get the time here; the lastShowedRateDialog field keeps the value
        // loaded in onPostCreate, which the cancel handler reads.
        editor.putLong("last_showed_rate_dialog", new Date().getTime());
        editor.commit();
        androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(context);
        alertDialog.setTitle(R.string.os_what_do_you_think);
        alertDialog.setSingleChoiceItems(R.array.os_vote_strings, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The OK button belongs to the created dialog, so the handler casts the interface
                // to the appcompat dialog to reach it.
                voteIndex = which;
                ((androidx.appcompat.app.AlertDialog)dialog).getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
            }
        });
        alertDialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                editor.putBoolean("voted", true);
                // Indexes above 1 store rated and end the prompting with a scan; indexes 0 and 1
                // close this dialog and open the rate dialog. The voted flag is committed below in
                // both cases, so index 2 saves both flags.
                if (voteIndex > 1) {
                    editor.putBoolean("rated", true);
                    if (currentFragment == mainFragment) {
                        mainFragment.scanForServersWithPermissionCheck();
                    }
                } else {
                    dialog.dismiss();
                    showRateDialog();
                }
                editor.commit();
            }
        });
        // The positive button, labelled cancel, cancels the dialog and so goes through the cancel
        // listener.
        alertDialog.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        alertDialog.setCancelable(true);
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling when a prompt was shown in an earlier run (field above 0) stores both
                // flags and stops all prompts; on the first showing it only defers them. A scan on
                // the main screen follows in both cases.
                if (lastShowedRateDialog > 0) {
                    editor.putBoolean("voted", true);
                    editor.putBoolean("rated", true);
                    editor.commit();
                }
                if (currentFragment == mainFragment) {
                    mainFragment.scanForServersWithPermissionCheck();
                }
            }
        });
        androidx.appcompat.app.AlertDialog dialog = alertDialog.create();
        // The OK button exists only once the dialog is shown, so it is disabled in the show
        // listener; the item click handler enables it again.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ((androidx.appcompat.app.AlertDialog)dialog).getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
            }
        });
        dialog.show();
    }

    private void configureToolbar() {

    }

    /**
     * Reads the language code from the AndroidClient preferences and applies it as the locale of
     * the given context's resources; a missing or empty value leaves the current locale, while
     * "fr" gives new Locale("fr").
     */
    public static void setLang(Context context) {
        SharedPreferences pref = context.getSharedPreferences("AndroidClient", MODE_PRIVATE);
        String lang = pref.getString(PREF_LANGUAGE, "");
        if (lang.length() == 0) {
            return;
        }
        // A new Configuration carrying only the locale is passed to updateConfiguration with the
        // current display metrics.
        Configuration conf = new Configuration();
        conf.locale = new Locale(lang);
        context.getResources().updateConfiguration(conf, context.getResources().getDisplayMetrics());

    }

}
