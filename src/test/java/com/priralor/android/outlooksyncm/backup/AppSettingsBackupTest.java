/*
 * Drives the settings screen's backup (row 7), restore (row 8) and share (row 9) entries through
 * their dialogs, as a user would, and checks the zip files, the restored data and the error
 * reporting. Each test starts on a fresh activity built after seed(app). backup() makes a zip and
 * reads its path from the success dialog's message, and restore() feeds that zip back through the
 * file list and a confirmation dialog. Results arrive later than the taps, so they are awaited
 * with waitFor on toasts or dialogs. The failure tests spoil a zip and expect an error log file,
 * plus a dialog that sends it through the app's content provider.
 */
package com.priralor.android.outlooksyncm.backup;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.priralor.android.outlooksync.interfaces.GeneralSettingsActivity;
import com.priralor.android.outlooksyncm.R;
import com.priralor.android.outlooksyncm.dialogs.InputPasswordDialog;
import com.priralor.android.pcsync.PcStandInRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.priralor.android.outlooksyncm.EpimTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Rows 7-9 of the app's settings list (GeneralSettingsActivity as MainActivity opens it). */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsBackupTest {
    private Application app;
    private GeneralSettingsActivity activity;
    /**
     * The settings ListView; tapRow picks entries by position, so the numbers 7, 8 and 9 depend on
     * the list's order.
     */
    private ListView rows;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resetFileProvider();
        seed(app);
        // setup() takes the activity from creation to resumed and visible, so the list is laid out
        // before any row is tapped.
        activity = Robolectric.buildActivity(GeneralSettingsActivity.class, new Intent(app, GeneralSettingsActivity.class)).setup().get();
        rows = activity.findViewById(R.id.settings_list);
    }

    /**
     * Always ticks the to-do box and ticks notes as asked, so a backup is never notes alone; an
     * empty password gives an unencrypted zip.
     */
    private File backup(boolean notes, String password) throws Exception {
        tapRow(activity, rows, 7);
        Dialog d = latestDialog();
        ((CheckBox) d.findViewById(R.id.todo)).setChecked(true);
        ((CheckBox) d.findViewById(R.id.notes)).setChecked(notes);
        ((EditText) d.findViewById(R.id.password)).setText(password);
        press(d, DialogInterface.BUTTON_POSITIVE);
        // Formatting the message with an empty path leaves the text that comes before the path;
        // this relies on the path ending the message, so cutting off the prefix below leaves
        // exactly the file path.
        final String prefix = app.getString(R.string.backup_was_saved_to, "");
        // Waits for a dialog other than the options dialog d that has a message view and starts
        // with the prefix; any other dialog shown in between is passed over.
        waitFor(() -> latestDialog() != d && latestDialog().findViewById(android.R.id.message) != null
                && message(latestDialog()).startsWith(prefix));
        File f = new File(message(latestDialog()).substring(prefix.length()));
        assertTrue(f.isFile());
        return f;
    }

    /**
     * Items are compared to the file's name by toString(), so the chooser must list bare names; if
     * no entry matches, the test fails rather than picking nothing.
     */
    private void pickFile(int row, File f) {
        tapRow(activity, rows, row);
        Dialog list = latestDialog();
        // The chooser must be an AppCompat AlertDialog; any other dialog type fails this cast.
        ListView lv = ((androidx.appcompat.app.AlertDialog) list).getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (f.getName().equals(lv.getAdapter().getItem(i).toString())) { pick(list, i); return; }
        }
        fail(f.getName() + " not listed");
    }

    /**
     * Only the confirmation's positive button starts the restore, and its message must name the
     * chosen file.
     */
    private void restore(File f) {
        pickFile(8, f);
        Dialog confirm = latestDialog();
        assertTrue(message(confirm).contains(f.getName()));
        press(confirm, DialogInterface.BUTTON_POSITIVE);
    }

    private void restored() throws Exception {
        // Success is shown by toast and checked by its exact text; after it the data must equal
        // ALL and reminders must have been refreshed.
        waitFor(() -> app.getString(R.string.data_successfully_restored).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(ALL, data(app));
        assertRemindersRefreshed(app);
    }

    @Test
    public void backupWithoutPasswordRestores() throws Exception {
        File zip = backup(true, "");
        assertTrue(zipEntries(zip).containsAll(List.of("EpimNotes.json", "EpimTodo.json")));
        // Everything is deleted first, so the restore alone has to bring the data back to ALL.
        deleteAll(app);
        restore(zip);
        restored();
    }

    @Test
    public void backupWithPasswordRestoresOnlyWithIt() throws Exception {
        File zip = backup(true, "secret");
        // With a password the entries carry .encr and an extra .hash entry is added; its name is
        // fixed for this password.
        assertTrue(zipEntries(zip).containsAll(List.of("5ebe2294ecd0e0f08eab7690d2a6ee69.hash",
                "EpimNotes.json.encr", "EpimTodo.json.encr")));
        deleteAll(app);
        restore(zip);
        InputPasswordDialog ask = (InputPasswordDialog) latestDialog();
        ((EditText) ask.findViewById(R.id.password)).setText("Secret");
        press(ask, DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.ep_incorrect_password), ShadowToast.getTextOfLatestToast());
        assertEquals("[]", data(app));
        ((EditText) ask.findViewById(R.id.password)).setText("secret");
        press(ask, DialogInterface.BUTTON_POSITIVE);
        restored();
    }

    @Test
    public void untickedNotesAreLeftOut() throws Exception {
        File zip = backup(false, "");
        assertFalse(zipEntries(zip).contains("EpimNotes.json"));
        assertTrue(zipEntries(zip).contains("EpimTodo.json"));
    }

    /** The file the chooser started last sends: an ACTION_SEND through the app's provider. */
    private Uri sentThroughTheProvider() {
        // The started activity is a chooser, and the real ACTION_SEND sits in its EXTRA_INTENT;
        // getNextStartedActivity takes the entry off the list, so each call checks one share.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file leaves as a content URI of this authority, not as a plain file path.
        assertEquals("com.priralor.android.outlooksync.provider", uri.getAuthority());
        return uri;
    }

    @Test
    public void shareSendsTheFileThroughTheProvider() throws Exception {
        File zip = backup(true, "");
        // Row 9 uses the same file chooser as restore; the sent URI's path must end with the zip's
        // name.
        pickFile(9, zip);
        assertTrue(sentThroughTheProvider().getPath().endsWith(zip.getName()));
    }

    /** Rows 7-9 show their texts also in a row view that rows 2, 4 or 5 (no text) had before. */
    @Test
    public void recycledRowsShowTheirTexts() {
        ListAdapter adapter = rows.getAdapter();
        for (int row = 7; row <= 9; row++) {
            // The view from row 2 has its value view hidden; passing it as convertView for rows
            // 7-9 checks that the adapter makes the value visible again instead of keeping the
            // recycled state.
            View recycled = adapter.getView(row, adapter.getView(2, null, rows), rows);
            assertEquals(View.VISIBLE, recycled.findViewById(R.id.set_row_value).getVisibility());
        }
    }

    /** "Operation failed" names the error log, which "Send to support" sends through the provider. */
    private void errorLogShown() throws Exception {
        FilenameFilter logs = (d, n) -> n.startsWith("OutlookSyncBackupErrorLog_");
        // Logs are found by name prefix in the app's external files folder, and the wait expects
        // exactly one, so a second log keeps it from ending.
        waitFor(() -> app.getExternalFilesDir(null).list(logs).length == 1);
        File log = app.getExternalFilesDir(null).listFiles(logs)[0];
        // The expected text is the error-info string formatted with the log's full path.
        waitFor(() -> app.getString(R.string.ac_error_info, log.getPath()).equals(message(latestDialog())));
        assertTrue(log.length() > 0);
        // The positive button is the send-to-support action, which must go through the provider
        // just like a share.
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(sentThroughTheProvider().getPath().endsWith(log.getName()));
    }

    /** A backup whose to-do file is not JSON: the error log, the data stay. */
    @Test
    public void aDamagedBackupShowsTheErrorLog() throws Exception {
        // Marks external storage as mounted, since the error log is read from the app's external
        // files folder.
        PcStandInRun.mountStorage(app);
        // A real backup is made first only to learn the backup folder; the damaged zip is written
        // into that folder under a backup-style name.
        File zip = new File(backup(false, "").getParentFile(), "OutlookSyncBackup_20261201_damaged.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("EpimTodo.json"));
            // The zip holds only a to-do entry whose text is not JSON; the restore fails, so the
            // data must still equal ALL afterwards.
            out.write("not json".getBytes());
        }
        restore(zip);
        errorLogShown();
        assertEquals(ALL, data(app));
    }

    /** A backup cut short (a copy broken off) is not restored as a success. */
    @Test
    public void aTruncatedBackupShowsTheErrorLog() throws Exception {
        PcStandInRun.mountStorage(app);
        File zip = backup(true, "");
        try (RandomAccessFile f = new RandomAccessFile(zip, "rw")) {
            // Halving the length, e.g. 2000 bytes down to 1000, drops the zip's central directory,
            // which sits at the end of the file, so the archive can't be read as a whole.
            f.setLength(f.length() / 2);
        }
        restore(zip);
        errorLogShown();
    }

    /** Restoring over the data still there merges by global id: changed items come back, nothing doubles. */
    @Test
    public void restoreMergesByGlobalId() throws Exception {
        File zip = backup(true, "");
        com.priralor.android.notes.database.repository.NoteRepository notes =
                com.priralor.android.notes.database.DBNotesHelper.getInstance(app).getNoteRepository();
        // After the backup, one note is changed and one task is deleted; the restore must bring
        // the data back to exactly ALL, so the note's backed-up version replaces the changed one
        // instead of sitting beside it, and the task comes back once.
        com.priralor.android.notes.models.Note changed = notes.get().get(0);
        changed.setPlainText("Changed after the backup");
        notes.update(changed);
        com.priralor.android.todo.database.DBTasksHelper tasks = com.priralor.android.todo.database.DBTasksHelper.getInstance(app);
        tasks.deleteTask(tasks.getTasks(1, false).get(0).getId(), true);
        restore(zip);
        restored();
    }
}
