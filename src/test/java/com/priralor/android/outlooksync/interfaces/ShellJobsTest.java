/*
 * Exercises MainActivity's drawer and the screens it opens, each started from the package's
 * launcher intent as a device would start it. launch builds MainActivity with an optional String
 * or Boolean extra. click presses a view and reports any activity it started, follow builds the
 * activity a drawer item asked for from its intent, and pick chooses a row in the latest dialog's
 * list. shown, text and bold read the current fragment, a view's text and whether a view is bold.
 * Every helper that acts idles the main looper afterwards, so posted work has run before the
 * asserts. The tests seed and read the AndroidClient and android_client_preference
 * SharedPreferences files directly.
 */
package com.priralor.android.outlooksync.interfaces;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.priralor.android.outlooksync.R;
import com.priralor.android.outlooksync.code.EPIMAccountService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the app shell, each run from MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {
    /**
     * The account type looked up in AccountManager to find the sync account that launching adds.
     */
    static final String ACCOUNT_TYPE = "com.priralor.android.outlooksync";
    final Application app = RuntimeEnvironment.getApplication();

    static MainActivity launch(Application app, String extra, Object value) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Only String and Boolean values are put; a null extra name or a value of any other type
        // launches without an extra.
        if (extra != null && value instanceof String) intent.putExtra(extra, (String) value);
        if (extra != null && value instanceof Boolean) intent.putExtra(extra, (Boolean) value);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /** Clicks a drawer item and returns the activity it starts, if any. */
    static String click(Activity a, int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(a).getNextStartedActivity();
        // An explicit intent yields its target class name and one without a component yields its
        // data string; null means the click stayed in MainActivity, such as a fragment swap.
        return next == null ? null : next.getComponent() != null ? next.getComponent().getClassName() : next.getDataString();
    }

    /** Starts the activity `from` asked for, as Android would. */
    static <T extends Activity> T follow(Activity from, int drawerId, Class<T> cls) {
        from.findViewById(drawerId).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails if the drawer item started a different activity than cls.
        assertEquals(cls.getName(), next.getComponent().getClassName());
        T a = Robolectric.buildActivity(cls, next).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    static Fragment shown(MainActivity a) {
        // The fragment now in fragment_container, which the drawer items replace.
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static boolean bold(Activity a, int id) {
        Typeface t = ((TextView) a.findViewById(id)).getTypeface();
        // A null typeface counts as not bold; getStyle() is a bit set, so BOLD_ITALIC counts as
        // bold too.
        return t != null && (t.getStyle() & Typeface.BOLD) != 0;
    }

    /** Picks row `which` of the list in the dialog shown last. */
    static AlertDialog pick(int which) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView l = d.getListView();
        // getView builds a row view for the click, and the row's position is passed as both
        // position and id.
        l.performItemClick(l.getAdapter().getView(which, null, l), which, which);
        ShadowLooper.idleMainLooper();
        return d;
    }

    @Test
    public void launchShowsDrawerAndEachItemOpensItsScreen() {
        MainActivity a = launch(app, null, null);
        assertTrue(a.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        assertTrue(shown(a) instanceof MainFragment);
        // The drawer marks the item of the screen being shown in bold, here the main screen at
        // start.
        assertTrue(bold(a, R.id.drawer_mainscreen_item));
        assertEquals("Last success: never", text(a.getWindow().getDecorView(), R.id.drawer_last_sync_text));

        // Manual connect swaps the fragment in place, so no activity starts and click returns
        // null.
        assertNull(click(a, R.id.drawer_connectmanually_item));
        assertTrue(shown(a) instanceof ManualFragment);
        assertTrue(bold(a, R.id.drawer_connectmanually_item));
        assertFalse(bold(a, R.id.drawer_mainscreen_item));
        assertEquals("Last success: never", text(a.getWindow().getDecorView(), R.id.manual_fragment_last_sync_text));
        click(a, R.id.drawer_mainscreen_item);
        assertTrue(shown(a) instanceof MainFragment);

        // On the phone layout, settings, help, about, tasks and notes each start their own
        // activity; help's intent has no component, so its data string is compared.
        assertEquals(GeneralSettingsActivity.class.getName(), click(a, R.id.drawer_settings_item));
        assertTrue(click(a, R.id.drawer_help_item).startsWith("http://www.sync-help.example/help/"));
        assertEquals(AboutActivity.class.getName(), click(a, R.id.drawer_about_item));
        assertEquals(ToDoMainActivity.class.getName(), click(a, R.id.drawer_tasks_item));
        assertEquals(NotesMainActivity.class.getName(), click(a, R.id.drawer_notes_item));

        Intent next = shadowOf(launch(app, MainActivity.LAUNCH_MODULE, "notes")).getNextStartedActivity();
        assertEquals(NotesMainActivity.class.getName(), next.getComponent().getClassName());
        next = shadowOf(launch(app, MainActivity.LAUNCH_MODULE, "todo")).getNextStartedActivity();
        assertEquals(ToDoMainActivity.class.getName(), next.getComponent().getClassName());
        next = shadowOf(launch(app, "openTasks", true)).getNextStartedActivity();
        assertEquals(ToDoMainActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * sw600dp selects tablet resources: drawer_layout is not a DrawerLayout there, settings and
     * about open as fragments in place, and the bold mark moves to their _t items.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletShowsSettingsAndAboutInline() {
        MainActivity a = launch(app, null, null);
        assertFalse(a.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        assertNull(click(a, R.id.drawer_settings_item));
        assertTrue(shown(a) instanceof GeneralSettingsFragment);
        assertTrue(bold(a, R.id.drawer_settings_item_t));
        assertNull(click(a, R.id.drawer_about_item));
        assertTrue(shown(a) instanceof AboutFragment);
        assertTrue(bold(a, R.id.drawer_about_item_t));
        assertFalse(bold(a, R.id.drawer_settings_item_t));
    }

    @Test
    public void mainScreenFollowsWifiState() throws Exception {
        MainActivity a = launch(app, null, null);
        View f = shown(a).getView();
        // No connection info is set yet, so the no-WiFi section is shown and the bottom section is
        // hidden.
        assertEquals(View.VISIBLE, f.findViewById(R.id.main_fragment_no_wifi_section).getVisibility());
        assertEquals(View.GONE, f.findViewById(R.id.main_fragment_bottom_section).getVisibility());
        assertTrue(text(f, R.id.main_fragment_no_wifi).startsWith("You are not connected to a WiFi network."));

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Office");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setInetAddress(java.net.InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // The network-state broadcast tells the fragment to read the connection again; idling the
        // looper delivers it.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        ShadowLooper.idleMainLooper();

        assertEquals(View.GONE, f.findViewById(R.id.main_fragment_no_wifi_section).getVisibility());
        assertEquals("Office", text(f, R.id.main_fragment_ssid));
        assertEquals(View.VISIBLE, f.findViewById(R.id.main_fragment_ssid).getVisibility());
        assertEquals(View.VISIBLE, f.findViewById(R.id.main_fragment_rescan_btn).getVisibility());
        assertEquals(View.VISIBLE, f.findViewById(R.id.main_fragment_bottom_section).getVisibility());
    }

    @Test
    public void connectManuallyChecksTheAddress() {
        MainActivity a = launch(app, null, null);
        click(a, R.id.drawer_connectmanually_item);
        View f = shown(a).getView();
        AppCompatEditText ip = f.findViewById(R.id.manual_fragment_ip);
        AppCompatEditText port = f.findViewById(R.id.manual_fragment_port);
        View connect = f.findViewById(R.id.manual_fragment_connect_button);
        assertEquals("", ip.getText().toString());
        // With no last address saved, the address starts empty and the port starts at 21114.
        assertEquals("21114", port.getText().toString());

        // Checks run in order: an empty address is rejected first, then a host:port text in the
        // address field, then a port out of range, each with a toast.
        connect.performClick();
        assertEquals(a.getString(R.string.can_not_be_empty), ShadowToast.getTextOfLatestToast());
        ip.setText("pc.example:80");
        connect.performClick();
        assertEquals(a.getString(R.string.not_valid_address), ShadowToast.getTextOfLatestToast());

        ip.setText("127.0.0.1");
        // 99999999999 is larger than Integer.MAX_VALUE (2147483647), so it can't be a valid port.
        port.setText("99999999999");
        connect.performClick();
        assertEquals(a.getString(R.string.not_valid_address), ShadowToast.getTextOfLatestToast());
        port.setText("21115");
        connect.performClick();
        // no sync permissions yet: the address is kept and the permissions are asked for
        assertEquals("127.0.0.1", a.savedAddress);
        // Without the sync permissions, the address and port are kept on the activity until the
        // permission request is answered.
        assertEquals(21115, a.savedPort);
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

        // a later visit is prefilled from the last address used
        a.getSharedPreferences("AndroidClient", 0).edit().putString("last_ip", "10.1.2.3:2000").commit();
        a = launch(app, null, null);
        click(a, R.id.drawer_connectmanually_item);
        f = shown(a).getView();
        assertEquals("10.1.2.3", text(f, R.id.manual_fragment_ip));
        assertEquals("2000", text(f, R.id.manual_fragment_port));
    }

    @Test
    public void settingsListHasTenRowsAndOpensModuleSettings() {
        GeneralSettingsActivity s = follow(launch(app, null, null), R.id.drawer_settings_item, GeneralSettingsActivity.class);
        ListView lv = s.findViewById(R.id.settings_list);
        ListAdapter ad = lv.getAdapter();
        // The ten rows mix section headers and setting rows; view type 1 marks a header, whose
        // label is in set_row_section_label rather than set_row_label.
        assertEquals(10, ad.getCount());
        String[] labels = {"General", "Language", "Sync settings", "Module settings", "To-do", "Notes",
                "Backup and restore", "Backup", "Restore", "Share backup"};
        int[] ids = {R.id.set_row_section_label, R.id.set_row_label};
        for (int i = 0; i < 10; i++) {
            int type = ad.getItemViewType(i);
            assertEquals(labels[i], text(ad.getView(i, null, lv), ids[type == 1 ? 0 : 1]));
        }
        // The language row's value shows the current language, English before any choice.
        assertEquals("English", text(ad.getView(1, null, lv), R.id.set_row_value));
        // Entries match row positions; null entries are skipped, so the loop clicks only rows 2, 4
        // and 5.
        Class<?>[] opens = {null, null, SyncSettingsActivity.class, null, ToDoPreferenceActivity.class, NotesPreferenceActivity.class};
        for (int i = 2; i < 6; i++) {
            if (opens[i] == null) continue;
            lv.performItemClick(ad.getView(i, null, lv), i, 0);
            assertEquals(opens[i].getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void languageChoiceRelaysOutMainActivity() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The controller is kept so MainActivity can be paused, stopped and restarted around the
        // settings screen, as it would be in a real back stack.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity a = main.get();
        assertEquals("Main screen", text(a.getWindow().getDecorView(), R.id.drawer_mainscreen_item));
        GeneralSettingsActivity s = follow(a, R.id.drawer_settings_item, GeneralSettingsActivity.class);
        // MainActivity is stopped while settings cover it, yet the language change must still
        // reach it.
        main.pause().stop();
        ListView lv = s.findViewById(R.id.settings_list);
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 0);
        // Row 1 of the language dialog stores "de".
        pick(1);
        assertEquals("de", app.getSharedPreferences("AndroidClient", 0).getString("language", ""));
        // Choosing a language finishes the settings screen, and the stopped MainActivity's drawer
        // already shows the German text.
        assertTrue(s.isFinishing());
        assertEquals("Hauptbildschirm", text(a.getWindow().getDecorView(), R.id.drawer_mainscreen_item));

        // back on the main screen: its fragment is rebuilt in German and settings open again
        main.restart().start().resume();
        // On resume the fragment is rebuilt in German, and GeneralSettingsActivity is started
        // again, as the last assert shows.
        ShadowLooper.idleMainLooper();
        assertEquals("Letzter Erfolg: nie", text(a.getWindow().getDecorView(), R.id.drawer_last_sync_text));
        assertEquals("Erneut suchen", text(shown(a).getView(), R.id.main_fragment_rescan_btn));
        assertEquals(GeneralSettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void syncSettingsStoreValuesAndAutoSyncDrivesTheService() {
        SharedPreferences client = app.getSharedPreferences("android_client_preference", 0);
        client.edit().putLong("ac_pref_key_last_sync_time", 1).commit();
        GeneralSettingsActivity g = follow(launch(app, null, null), R.id.drawer_settings_item, GeneralSettingsActivity.class);
        ListView glv = g.findViewById(R.id.settings_list);
        glv.performItemClick(glv.getAdapter().getView(2, null, glv), 2, 0);
        Intent next = shadowOf(g).getNextStartedActivity();
        SyncSettingsActivity s = Robolectric.buildActivity(SyncSettingsActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        ListView lv = s.findViewById(R.id.settings_list);
        SharedPreferences prefs = app.getSharedPreferences("AndroidClient", 0);

        // getChildAt returns laid-out rows, so these clicks need the rows to be on screen; row 1
        // stores use_last_ip as false.
        lv.performItemClick(lv.getChildAt(1), 1, 0);
        assertFalse(prefs.getBoolean("use_last_ip", true));
        lv.performItemClick(lv.getChildAt(2), 2, 0);
        // The third choice of the scan-time dialog stores 10, and the row shows it as "10
        // seconds".
        pick(2);
        assertEquals(10, prefs.getInt("scan_timeout", 5));
        assertEquals("10 seconds", text(lv.getAdapter().getView(2, null, lv), R.id.set_row_value));
        assertEquals("30 minutes (" + s.getString(R.string.ac_auto_sync_interval_summary) + ")",
                text(lv.getAdapter().getView(4, null, lv), R.id.set_row_value));

        String autoKey = s.getString(R.string.ac_settings_key_auto_sync);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The interval row is found by its tag; its lock view covers it while auto sync is off.
        View lock = lv.findViewWithTag("autoSyncInterval").findViewById(R.id.lock_view);
        assertEquals(View.VISIBLE, lock.getVisibility());
        lv.performItemClick(lv.getChildAt(3), 3, 0);
        assertTrue(client.getBoolean(autoKey, false));
        assertEquals(View.GONE, lock.getVisibility());
        // Switching auto sync on schedules one job, and a new interval keeps the count at one;
        // switching it off leaves none.
        assertEquals(1, jobs.getAllPendingJobs().size());
        lv.performItemClick(lv.getChildAt(4), 4, 0);
        pick(2);
        // The interval is stored as a String of milliseconds: the third choice is 3600000, which
        // is 60 minutes.
        assertEquals("3600000", client.getString(s.getString(R.string.ac_settings_key_auto_sync_interval), ""));
        assertEquals(1, jobs.getAllPendingJobs().size());
        lv.performItemClick(lv.getChildAt(3), 3, 0);
        assertFalse(client.getBoolean(autoKey, true));
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertEquals(0, jobs.getAllPendingJobs().size());

        // the account rows ask for the sync permissions first, each with its own request code
        lv.performItemClick(lv.getAdapter().getView(6, null, lv), 6, 0);
        // Rows 6 and 10 each ask for the sync permissions under their own request code.
        assertEquals(SyncSettingsActivity.PERMISSIONS_REQUEST_EVENTS_FROM, shadowOf(s).getLastRequestedPermission().requestCode);
        lv.performItemClick(lv.getAdapter().getView(10, null, lv), 10, 0);
        assertEquals(SyncSettingsActivity.PERMISSIONS_REQUEST_CONTACTS_TO, shadowOf(s).getLastRequestedPermission().requestCode);
        // once granted, the asked-for selector opens: the app's account is the first choice
        shadowOf(app).grantPermissions(shadowOf(s).getLastRequestedPermission().requestedPermissions);
        // The permissions are granted through the shadow first; the callback receives empty arrays
        // and only the request code.
        s.onRequestPermissionsResult(SyncSettingsActivity.PERMISSIONS_REQUEST_CONTACTS_TO, new String[0], new int[0]);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The selector's first choice is the name of the app's own account of ACCOUNT_TYPE.
        assertEquals(AccountManager.get(app).getAccountsByType(ACCOUNT_TYPE)[0].name, choices.getAdapter().getItem(0));
    }

    /** On a short screen the interval row is off screen: auto sync still switches, the row follows. */
    @Test
    public void autoSyncSwitchesWithTheIntervalRowOffScreen() {
        // Built without an intent: the settings screen opens directly.
        SyncSettingsActivity s = Robolectric.buildActivity(SyncSettingsActivity.class).setup().get();
        ListView lv = s.findViewById(R.id.settings_list);
        // Laying the list out only down to row 3's bottom leaves row 4, the tagged interval row,
        // with no child view, so findViewWithTag returns null.
        lv.layout(0, 0, lv.getWidth(), lv.getChildAt(3).getBottom());
        assertNull(lv.findViewWithTag("autoSyncInterval"));
        lv.performItemClick(lv.getChildAt(3), 3, 0);
        assertTrue(app.getSharedPreferences("android_client_preference", 0).getBoolean(s.getString(R.string.ac_settings_key_auto_sync), false));
        // getView builds row 4 again from the adapter, which shows its lock view gone once auto
        // sync is on.
        assertEquals(View.GONE, lv.getAdapter().getView(4, null, lv).findViewById(R.id.lock_view).getVisibility());
    }

    @Test
    public void aboutShowsVersionAndLinks() {
        AboutActivity a = follow(launch(app, null, null), R.id.drawer_about_item, AboutActivity.class);
        View root = a.getWindow().getDecorView();
        assertEquals("PC Sync 3.8.0", text(root, R.id.about_title));
        // Each of the three links must carry exactly one URLSpan.
        int[] links = {R.id.about_web_link, R.id.about_forum_link, R.id.about_mail_link};
        for (int id : links) {
            CharSequence t = ((TextView) root.findViewById(id)).getText();
            assertEquals(1, ((Spanned) t).getSpans(0, t.length(), URLSpan.class).length);
        }
        assertEquals("mailto:support@example.com", ((Spanned) ((TextView) root.findViewById(R.id.about_mail_link)).getText())
                .getSpans(0, 1, URLSpan.class)[0].getURL());
    }

    @Test
    public void votePromptAfterTenSyncsLeadsToRatePrompt() {
        SharedPreferences prefs = app.getSharedPreferences("AndroidClient", 0);
        // A last_sync_count of 10 makes the launch show the vote prompt.
        prefs.edit().putLong("last_sync_count", 10).commit();
        launch(app, null, null);
        AlertDialog vote = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(vote.isShowing());
        // The negative button stays disabled until a row is picked.
        assertFalse(vote.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled());
        pick(0);
        assertTrue(vote.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled());
        vote.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate != vote && rate.isShowing());
        // Going on from the vote stores voted, sets the sync count back to 0 and records when the
        // rate dialog was shown.
        assertTrue(prefs.getBoolean("voted", false));
        assertFalse(prefs.getBoolean("rated", false));
        assertEquals(0, prefs.getLong("last_sync_count", -1));
        assertTrue(prefs.getLong("last_showed_rate_dialog", 0) > 0);
        // Pressing positive on the rate prompt stores rated.
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.getBoolean("rated", false));
    }

    @Test
    public void launchAddsTheSyncAccountOnceThroughItsAuthenticator() throws Exception {
        launch(app, null, null);
        // Launched twice, yet only one account of the type exists afterwards.
        launch(app, null, null);
        assertEquals(1, AccountManager.get(app).getAccountsByType(ACCOUNT_TYPE).length);
        // Binding EPIMAccountService returns a binder that reports the account-authenticator
        // interface.
        IBinder binder = Robolectric.buildService(EPIMAccountService.class).create().get().onBind(new Intent());
        assertNotNull(binder);
        assertEquals("android.accounts.IAccountAuthenticator", binder.getInterfaceDescriptor());
    }
}
