/*
 * Robolectric tests that drive the sync settings list and the rating prompt through their screens,
 * then check the stored choices through the managers and the row texts. syncSettings grants the
 * contact, calendar and account permissions, adds one Google account and stores a local contacts
 * account before building the activity, so each account dialog offers Local, the app's own account
 * and Google. The helpers open a settings row, then either untick a source in its multi-choice
 * dialog or pick a target through ShellJobsTest.pick. Rows 6 and 7 are the event sources and
 * target; rows 9 and 10 are the contact sources and target.
 */
package com.priralor.android.outlooksync.interfaces;

import android.accounts.Account;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.priralor.android.client.ContactsManager;
import com.priralor.android.client.EventsManager;
import com.priralor.android.outlooksync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import devicestubs.DeviceProviders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules the shell's jobs rest on: the account choices of the sync settings and the prompt timing. */
@RunWith(RobolectricTestRunner.class)
public class ShellRulesTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The one extra device account; the dialogs list it third (index 2), and its name is what a
     * row shows once it is chosen.
     */
    final Account google = new Account("me@mail.example", "com.google");

    /**
     * The permissions, the account and the local contacts entry are all in place before setup()
     * builds the activity, so the rows read their final state.
     */
    private ListView syncSettings() {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS,
                android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR,
                android.Manifest.permission.GET_ACCOUNTS);
        DeviceProviders.register();
        shadowOf(android.accounts.AccountManager.get(app)).addAccount(google);
        // the phone's own contacts account, as the contacts provider reported it earlier
        app.getSharedPreferences("epim_prefs", 0).edit().putString(ContactsManager.CONTACTS_LOCAL_NAME, "Phone")
                .putString(ContactsManager.CONTACTS_LOCAL_TYPE, "com.example.local").commit();
        SyncSettingsActivity s = Robolectric.buildActivity(SyncSettingsActivity.class).setup().get();
        // Runs the work the activity posted while starting, so the list rows hold settled values.
        ShadowLooper.idleMainLooper();
        return s.findViewById(R.id.settings_list);
    }

    private static void click(ListView lv, int row) {
        // A view from the adapter is passed in, so the click does not depend on the list's
        // laid-out children.
        lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, 0);
        ShadowLooper.idleMainLooper();
    }

    private static String value(ListView lv, int row) {
        return ShellJobsTest.text(lv.getAdapter().getView(row, null, lv), R.id.set_row_value);
    }

    /** Rows: Local, the app's account, the Google account. Unticks `row` and presses OK. */
    private static void exclude(ListView lv, int settingsRow, int row) {
        click(lv, settingsRow);
        // The multi-choice dialog the row click opened; it must be the newest dialog.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView l = d.getListView();
        // Toggles the tick of that row; the button press and the idle that follow let the choice
        // be stored before the caller asserts.
        l.performItemClick(l.getAdapter().getView(row, null, l), row, row);
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void target(ListView lv, int settingsRow, int row) {
        click(lv, settingsRow);
        // Opens the single-choice target dialog and picks a row in it.
        ShellJobsTest.pick(row);
    }

    @Test
    public void eventsTargetAndSourcesWithLocal() {
        ListView lv = syncSettings();
        // With nothing excluded the sources row reads "All", and the target defaults to the app's
        // own account.
        assertEquals("All", value(lv, 6));
        assertEquals(app.getString(R.string.app_name), value(lv, 7));
        exclude(lv, 6, 0);
        // Local is kept as a null account, so excluding it stores a list holding only null.
        assertEquals(Arrays.asList((Account) null), EventsManager.getAccountsNotForEventsFrom(app));
        // The sources row lists the accounts still included, one per line.
        assertEquals(app.getString(R.string.app_name) + "\n" + google.name, value(lv, 6));

        // choosing Local as the target takes Local out of the excluded sources
        target(lv, 7, 0);
        assertEquals("Local", value(lv, 7));
        // Local as the event target is likewise returned as null.
        assertNull(EventsManager.getAccountForEvents(app));
        target(lv, 7, 2);
        assertEquals(google, EventsManager.getAccountForEvents(app));
        // Moving the target on to Google does not put Local back among the excluded sources.
        assertEquals("All", value(lv, 6));
    }

    @Test
    public void contactsTargetAndSourcesWithLocal() {
        ListView lv = syncSettings();
        exclude(lv, 9, 2);
        // Unticking row 2 excludes the Google account.
        assertEquals(Arrays.asList(google), ContactsManager.getAccountsNotForContactsFrom(app));
        assertEquals("Local\n" + app.getString(R.string.app_name), value(lv, 9));
        // a new target is never an excluded source
        target(lv, 10, 2);
        assertEquals(google.name, value(lv, 10));
        assertEquals("All", value(lv, 9));

        exclude(lv, 9, 0);
        target(lv, 10, 0);
        assertEquals("Local", value(lv, 10));
        target(lv, 10, 1);
        // Local left the excluded sources when it became the target and stays out once the target
        // moves on, so the row is "All" again.
        assertEquals("All", value(lv, 9));
    }

    @Test
    public void promptWaitsForTenSyncsOrFourteenDays() {
        SharedPreferences prefs = app.getSharedPreferences("AndroidClient", 0);
        // first start: the count is seeded with 7 and nothing is asked
        ShellJobsTest.launch(app, null, null);
        assertEquals(7, prefs.getLong("last_sync_count", 0));
        assertNull(ShadowDialog.getLatestDialog());
        // Count 9 and a prompt 13 days ago (1,123,200,000 ms back): neither limit is reached, so
        // the next launch shows nothing.
        prefs.edit().putLong("last_sync_count", 9).putLong("last_showed_rate_dialog", System.currentTimeMillis() - 13L * 24 * 3600 * 1000).commit();
        ShellJobsTest.launch(app, null, null);
        assertNull(ShadowDialog.getLatestDialog());
        // 15 days back (1,296,000,000 ms) is past the fourteen-day limit, so this launch shows the
        // prompt.
        prefs.edit().putLong("last_showed_rate_dialog", System.currentTimeMillis() - 15L * 24 * 3600 * 1000).commit();
        ShellJobsTest.launch(app, null, null);
        AlertDialog vote = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(vote.isShowing());
        // cancelling a repeated prompt ends the prompts for good
        vote.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Both flags must be set; the combined check fails if either is still false.
        assertTrue(prefs.getBoolean("voted", false) && prefs.getBoolean("rated", false));
        assertFalse(vote.isShowing());
    }
}
