/*
 * Robolectric tests that reach the organiser settings as a user does: the to-do main screen's
 * settings menu item starts EpimPreferenceActivity for a result, and the test builds that activity
 * from the captured intent. Each test begins with an emptied FileProvider cache and the two notes
 * and three tasks from seed. Helpers tap preference rows, fill and press the backup and restore
 * dialogs, and poll the main looper while the app's background work runs on real threads. Results
 * are checked through the stored data, zip entry names, toasts, started intents, the content
 * provider and the to-do list's tree adapter. tearDown puts ThemeManager back to its default theme
 * so a theme test does not carry into the next.
 */
package com.priralor.android.outlooksyncm.activities;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.priralor.android.outlooksyncm.R;
import com.priralor.android.outlooksync.interfaces.GeneralSettingsActivity;
import com.priralor.android.outlooksyncm.dialogs.InputPasswordDialog;
import com.priralor.android.outlooksyncm.dialogs.RestorePreference;
import com.priralor.android.outlooksyncm.managers.ThemeManager;
import com.priralor.android.todo.activities.ToDoMainActivity;
import com.priralor.android.todo.models.ETask;
import com.priralor.android.treeview.TreeViewList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import static com.priralor.android.outlooksyncm.EpimTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The organiser's settings, opened from the to-do main menu: backup, restore, share, theme, language. */
@RunWith(RobolectricTestRunner.class)
public class EpimPreferenceActivityTest {
    private Application app;
    /**
     * Kept for the whole test: listed() and returnToList read its current activity, which is
     * replaced when it recreates.
     */
    private ActivityController<ToDoMainActivity> todo;
    /**
     * Replaced on each open(), so a reopened screen reads the folders afresh.
     */
    private ActivityController<EpimPreferenceActivity> settings;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Emptied before anything resolves a provider path, so the roots point at this test's
        // storage.
        resetFileProvider();
        seed(app);
        // Seeding comes first so the to-do list opened here already shows the three tasks.
        open();
    }

    @After
    public void tearDown() {
        ThemeManager.setTheme(ThemeManager.DEFAULT_THEME);
    }

    private void open() {
        todo = Robolectric.buildActivity(ToDoMainActivity.class, new Intent(app, ToDoMainActivity.class)).setup();
        shadowOf(todo.get()).clickMenuItem(R.id.menu_settings);
        // The menu click does not launch the settings screen; the start is recorded and read back
        // here.
        ShadowActivity.IntentForResult started = shadowOf(todo.get()).getNextStartedActivityForResult();
        // The request code is checked because the to-do screen acts on the settings' result only
        // under that code (see returnToList).
        assertEquals(EpimPreferenceActivity.EPIM_PREF_REQUEST, started.requestCode);
        // Built from the captured intent, so any extras the to-do screen put on it reach the
        // settings screen.
        settings = Robolectric.buildActivity(EpimPreferenceActivity.class, started.intent).setup();
    }

    private Preference pref(String key) {
        // The preferences live in a framework PreferenceFragment added under this tag.
        PreferenceFragment f = (PreferenceFragment) settings.get().getFragmentManager().findFragmentByTag("EpimPreferenceFragment");
        return f.findPreference(key);
    }

    private void tap(String key) {
        Preference p = pref(key);
        ListView lv = settings.get().findViewById(android.R.id.list);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Rows are matched by the identity of the Preference object, so the tap lands on that
            // preference's own row whatever its position.
            if (lv.getAdapter().getItem(i) == p) { tapRow(settings.get(), lv, i); return; }
        }
        // Reached only when no adapter item is that preference.
        fail("not on screen: " + key);
    }

    /** Backup row: ticks, password, Backup; returns the file named in "Backup was saved to". */
    private File backup(boolean notes, String password) throws Exception {
        tap("epim_pref_key_backup");
        // The backup dialog the row opened.
        Dialog d = latestDialog();
        ((CheckBox) d.findViewById(R.id.todo)).setChecked(true);
        ((CheckBox) d.findViewById(R.id.notes)).setChecked(notes);
        ((EditText) d.findViewById(R.id.password)).setText(password);
        // Starts the backup; its work runs off the main thread, hence the wait below.
        press(d, DialogInterface.BUTTON_POSITIVE);
        // Formatting the message with an empty path leaves only the text before the path, so
        // whatever follows it in the real message is the file's path.
        final String prefix = app.getString(R.string.backup_was_saved_to, "");
        // Waits for a dialog newer than the backup dialog whose message begins with that text;
        // each latestDialog() call also runs the main looper.
        waitFor(() -> latestDialog() != d && latestDialog().findViewById(android.R.id.message) != null
                && message(latestDialog()).startsWith(prefix));
        File f = new File(message(latestDialog()).substring(prefix.length()));
        assertTrue(f.isFile());
        return f;
    }

    /** Restore row: the file from the list, Yes. */
    private void chooseToRestore(File f) {
        tap(app.getString(R.string.epim_settings_key_restore));
        Dialog list = latestDialog();
        pickByName(list, f.getName());
        Dialog confirm = latestDialog();
        // The confirmation must name the chosen file before it is accepted.
        assertTrue(message(confirm).contains(f.getName()));
        press(confirm, DialogInterface.BUTTON_POSITIVE);
    }

    private void pickByName(Dialog list, String name) {
        // The restore and share lists are framework AlertDialogs, not AppCompat ones.
        ListView lv = ((android.app.AlertDialog) list).getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Items are matched by their text, which is the bare file name.
            if (name.equals(lv.getAdapter().getItem(i).toString())) { pick(list, i); return; }
        }
        fail(name + " not listed");
    }

    /** The restore is done, the to-do list under the settings shows it and the reminders are refreshed. */
    private void restored() throws Exception {
        // The success toast is the sign that the background restore has ended.
        waitFor(() -> app.getString(R.string.data_successfully_restored).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(ALL, data(app));
        // The tree shows only tasks, so the notes in ALL do not appear here.
        assertEquals("[Task 1, Task 2, Task 3]", listed());
        assertRemindersRefreshed(app);
    }

    /** Tasks the open to-do list shows. */
    private String listed() {
        // Runs pending broadcasts first, so a content-changed broadcast has reached the list.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        TreeViewList tree = todo.get().findViewById(R.id.todo_tree);
        java.util.TreeSet<String> subjects = new java.util.TreeSet<>();
        // The TreeSet sorts the subjects, so the check does not depend on the tree's order.
        for (int i = 0; i < tree.getAdapter().getCount(); i++) subjects.add(((ETask) tree.getAdapter().getItem(i)).getSubject());
        return subjects.toString();
    }

    /** Data deleted in the app while the settings are open: the list shows it gone. */
    private void deleteAllShown() {
        deleteAll(app);
        // The open list reloads on this broadcast; asserting it empty means a later full list can
        // only come from a reload after the restore.
        app.sendBroadcast(new Intent("todotree_content_changed"));
        assertEquals("[]", listed());
    }

    @Test
    public void backupWithoutPasswordRestores() throws Exception {
        File photo = new File(app.getDir("photos", 0), "note_photo.jpg");
        // A three-byte photo in the app's photos folder, so the backup must carry an image entry.
        java.nio.file.Files.write(photo.toPath(), new byte[]{1, 2, 3});
        File zip = backup(true, "");
        // The name is the fixed prefix, eight digits, an underscore and more digits, then anything
        // up to ".zip".
        assertTrue(zip.getName().matches("OutlookSyncBackup_\\d{8}_\\d+.*\\.zip"));
        assertTrue(zipEntries(zip).containsAll(List.of("EpimNotes.json", "EpimTodo.json", "EpimImg/note_photo.jpg")));

        deleteAllShown();
        // The photo is removed too, so its length afterwards can only come from the backup's
        // EpimImg entry.
        assertTrue(photo.delete());
        assertEquals("[]", data(app));
        chooseToRestore(zip);
        restored();
        // Three bytes, as written before the backup.
        assertEquals(3, photo.length());
    }

    @Test
    public void backupWithPasswordRestoresOnlyWithIt() throws Exception {
        File zip = backup(true, "secret");
        // A password gives an encrypted archive, marked by the extra ".encr" suffix.
        assertTrue(zip.getName().endsWith(".zip.encr"));
        // MD5 of "secret" is 5ebe2294ecd0e0f08eab7690d2a6ee69; each byte in hex without leading zero
        assertTrue(zipEntries(zip).containsAll(List.of("5ebe2294ecd0e0f08eab7690d2a6ee69.hash",
                "EpimNotes.json.encr", "EpimTodo.json.encr")));

        // Deleted without the broadcast; restored() still expects the tasks in the list.
        deleteAll(app);
        chooseToRestore(zip);
        InputPasswordDialog ask = (InputPasswordDialog) latestDialog();
        ((EditText) ask.findViewById(R.id.password)).setText("wrong");
        press(ask, DialogInterface.BUTTON_POSITIVE);
        // A wrong password gives only a toast: the dialog stays open and nothing is restored.
        assertEquals(app.getString(R.string.ep_incorrect_password), ShadowToast.getTextOfLatestToast());
        assertTrue(ask.isShowing());
        assertEquals("[]", data(app));

        ((EditText) ask.findViewById(R.id.password)).setText("secret");
        // The same dialog now gets the right password and the restore goes ahead.
        press(ask, DialogInterface.BUTTON_POSITIVE);
        restored();
    }

    /** A backup cut short inside its to-do file (an interrupted copy) fails whole: no part is restored. */
    @Test
    public void aBackupCutShortIsNotRestoredInPart() throws Exception {
        // External storage is mounted first, so the backup and its truncated copy share a folder
        // the restore lists.
        com.priralor.android.pcsync.PcStandInRun.mountStorage(app);
        File whole = backup(true, "");
        byte[] zip = java.nio.file.Files.readAllBytes(whole.toPath());
        // ISO-8859-1 maps each byte to one char, so the index is a byte offset. The first hit is
        // the name in the entry's local header; keeping the 13 name bytes and 4 more cuts the file
        // there (a name at offset 100 keeps 117 bytes).
        int todo = new String(zip, "ISO-8859-1").indexOf("EpimTodo.json") + "EpimTodo.json".length() + 4;
        File cut = new File(whole.getParentFile(), "OutlookSyncBackup_cut.zip");
        java.nio.file.Files.write(cut.toPath(), java.util.Arrays.copyOf(zip, todo));
        deleteAll(app);
        open(); // the settings opened again list the copy
        chooseToRestore(cut);
        // The failure ends in a dialog that names the error log it wrote.
        waitFor(() -> latestDialog().findViewById(android.R.id.message) != null
                && message(latestDialog()).contains("OutlookSyncBackupErrorLog_"));
        // Nothing at all was restored, not even the notes that the entries before the cut hold.
        assertEquals("[]", data(app));
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE); // "send to support" attaches the log through the provider
        // The started activity wraps the send intent in its EXTRA_INTENT, so the attachment is
        // read from there.
        Intent send = shadowOf(settings.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.priralor.android.outlooksync.provider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
    }

    @Test
    public void untickedNotesAreLeftOut() throws Exception {
        File zip = backup(false, "");
        // With notes unticked only the to-do file is written.
        assertFalse(zipEntries(zip).contains("EpimNotes.json"));
        assertTrue(zipEntries(zip).contains("EpimTodo.json"));
    }

    @Test
    public void shareSendsTheFileThroughTheProvider() throws Exception {
        // the list also reads the app's files folder, which holds OutlookSyncBackup/
        File copied = new File(new RestorePreference(settings.get(), null).getAppFilesExtDir(), "OutlookSyncBackup_copied_from_pc.zip");
        // A two-byte file placed beside the backups, as if copied in from elsewhere.
        java.nio.file.Files.write(copied.toPath(), new byte[]{4, 5});
        File zip = backup(true, "");
        // The app's own backup and the copied file must both be shareable.
        for (File f : new File[]{zip, copied}) {
            tap(app.getString(R.string.epim_settings_key_share));
            pickByName(latestDialog(), f.getName());
            Intent chooser = shadowOf(settings.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("content", uri.getScheme());
            assertEquals("com.priralor.android.outlooksync.provider", uri.getAuthority());
            // the provider finds the very file behind the link
            try (android.database.Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
                assertTrue(c.moveToFirst());
                assertEquals(f.getName(), c.getString(c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)));
                // The size must match the file on disk (2 for the copied file), which ties the
                // link to that very file.
                assertEquals(f.length(), c.getLong(c.getColumnIndex(android.provider.OpenableColumns.SIZE)));
            }
        }
    }

    @Test
    public void screenListsSettingsAndLinks() {
        for (int key : new int[]{R.string.epim_settings_key_lang, R.string.epim_settings_key_theme,
                R.string.epim_settings_key_restore, R.string.epim_settings_key_share, R.string.epim_settings_key_sync,
                R.string.epim_settings_key_note, R.string.epim_settings_key_todo}) {
            // Each listed key must have a preference on the screen.
            assertNotNull(pref(app.getString(key)));
        }
        tap(app.getString(R.string.epim_settings_key_todo));
        assertEquals("com.priralor.android.todo.activities.ToDoPreferenceActivity",
                shadowOf(settings.get()).getNextStartedActivity().getComponent().getClassName());
        tap(app.getString(R.string.epim_settings_key_sync));
        assertEquals("com.priralor.android.pcsync.activities.PCSyncPreferenceActivity",
                shadowOf(settings.get()).getNextStartedActivity().getComponent().getClassName());
        tap(app.getString(R.string.epim_settings_key_note));
        // The notes settings open for a result under request code 50.
        assertEquals(50, shadowOf(settings.get()).getNextStartedActivityForResult().requestCode);
    }

    /** Leaves the settings (back); the result is what finish() hands to the calling screen. */
    private Intent leave() {
        // Back finishes the screen; the intent it set as its result is read before the lifecycle
        // is torn down.
        settings.get().onBackPressed();
        assertTrue(settings.get().isFinishing());
        Intent result = shadowOf(settings.get()).getResultIntent();
        settings.pause().stop().destroy();
        return result;
    }

    /** The to-do list gets the settings' result; true when it recreated itself. */
    private boolean returnToList(Intent result) {
        ToDoMainActivity before = todo.get();
        // Hands the result to the to-do screen as the system would on return.
        shadowOf(before).receiveResult(new Intent(app, EpimPreferenceActivity.class), android.app.Activity.RESULT_OK, result);
        // Gives a posted recreate a short slice of main-looper time to run.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
        // A recreate replaces the controller's activity, so a different instance means the list
        // rebuilt itself.
        return before != todo.get();
    }

    @Test
    public void themeChoiceIsAppliedAndCallerRecreates() {
        // Light is the default theme, restored after each test by tearDown.
        assertEquals(ThemeManager.Theme.LIGHT, ThemeManager.getTheme());
        tap(app.getString(R.string.epim_settings_key_theme));
        // Item 0 of the theme dialog is the dark theme.
        pick(latestDialog(), 0);
        assertEquals(ThemeManager.Theme.DARK, ThemeManager.getTheme());
        assertEquals(R.style.Theme_DarkTheme, ThemeManager.getThemeRes());

        Intent result = leave();
        assertTrue(result.getBooleanExtra("theme_changed", false));
        // Only the changed setting is flagged; the default of true would show if the extra were
        // set to true or missing.
        assertFalse(result.getBooleanExtra("language_changed", true));
        assertTrue(returnToList(result));
    }

    @Test
    public void languageChoiceIsAppliedByLanguageManager() {
        tap(app.getString(R.string.epim_settings_key_lang));
        // Item 1 of the language dialog is German.
        pick(latestDialog(), 1);
        assertEquals("Deutsch", pref(app.getString(R.string.epim_settings_key_lang)).getSummary());
        // The choice is stored as the language code under this key.
        assertEquals("de", app.getSharedPreferences("epim_preference", Context.MODE_PRIVATE).getString("epim_pref_key_lang", ""));

        Intent result = leave();
        assertTrue(result.getBooleanExtra("language_changed", false));
        assertFalse(result.getBooleanExtra("theme_changed", true));
        assertTrue(returnToList(result));
        // After the list rebuilt itself, the app's resources use the chosen locale.
        assertEquals("de", app.getResources().getConfiguration().locale.getLanguage());
    }

    /** Both settings paths keep backups in one folder, so each restore list shows the other's (Android 10+ here). */
    @Test
    public void bothSettingsPathsListEachOthersBackups() throws Exception {
        File organisers = backup(true, "");
        GeneralSettingsActivity appSettings = Robolectric.buildActivity(GeneralSettingsActivity.class,
                new Intent(app, GeneralSettingsActivity.class)).setup().get();
        // Row 7 of the app's own settings list opens its backup dialog.
        tapRow(appSettings, appSettings.findViewById(R.id.settings_list), 7);
        ((EditText) latestDialog().findViewById(R.id.password)).setText("secret"); // a name apart from the first
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        final String prefix = app.getString(R.string.backup_was_saved_to, "");
        waitFor(() -> latestDialog().findViewById(android.R.id.message) != null && message(latestDialog()).startsWith(prefix));
        File apps = new File(message(latestDialog()).substring(prefix.length()));

        // Row 8 opens that screen's restore list.
        tapRow(appSettings, appSettings.findViewById(R.id.settings_list), 8);
        ListView appList = ((androidx.appcompat.app.AlertDialog) latestDialog()).getListView();
        // Exactly the two backups, one from each path.
        assertEquals(2, appList.getAdapter().getCount());
        List<CharSequence> organiserList = List.of(new RestorePreference(settings.get(), null).getEntries());
        assertTrue(organiserList.containsAll(List.of(organisers.getName(), apps.getName())));
        // The organiser's restore list holds the same two files and nothing else.
        assertEquals(2, organiserList.size());
    }
}
