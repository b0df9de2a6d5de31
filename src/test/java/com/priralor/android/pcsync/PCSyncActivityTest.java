package com.priralor.android.pcsync;

import android.app.Application;
import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.priralor.android.notes.database.DBNotesHelper;
import com.priralor.android.notes.models.Note;
import com.priralor.android.outlooksyncm.R;
import com.priralor.android.pcsync.activities.PCSyncActivity;
import com.priralor.android.pcsync.activities.PCSyncPreferenceActivity;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.models.ETask;
import com.priralor.android.todo.models.ETaskSync;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The organiser's own PC-sync screen: tasks and notes through pcsync's client. */
@RunWith(RobolectricTestRunner.class)
public class PCSyncActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The database helpers are process-wide singletons; resetting them keeps items from an
        // earlier test out of the four-item set compared below.
        PcStandInRun.freshDatabases();
    }

    /** Opens the screen and connects through its manual-connect dialog. */
    static PCSyncActivity connectManually(int port) {
        PCSyncActivity activity = Robolectric.buildActivity(PCSyncActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.manual_ip_menu_item);
        // The dialog only appears once the main looper has run the menu click's work.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.ip_address_edit)).setText("127.0.0.1");
        ((EditText) dialog.findViewById(R.id.port_edit)).setText("" + port);
        // The negative button is the one that starts the connection on this dialog.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        return activity;
    }

    @Test
    public void syncTasksAndNotes() throws Exception {
        DBTasksHelper tasks = DBTasksHelper.getInstance(app);
        ETask task = new ETask(null, null);
        task.setSubject("Phone task");
        // The phone task is given category 1 from the category repository.
        task.setCategory(tasks.getCategoryRepository().get(1));
        tasks.addTask(task);
        DBNotesHelper notes = DBNotesHelper.getInstance(app);
        notes.getNoteRepository().put(new Note(null, null, 1, "Phone note", null));
        PcStandInRun pc = new PcStandInRun(tmp.getRoot(), "--kinds", "tasks,notes");
        pc.in("tasks", "1.xml", "<task><operation>0</operation><title>PC task</title></task>");
        pc.in("notes", "1.xml", "<note><operation>0</operation><plainText>PC note</plainText></note>");

        PCSyncActivity activity = connectManually(pc.port);
        // finish() must come after connecting: the sync moves forward through main-looper tasks,
        // which only run while finish() runs them.
        String printed = pc.finish();

        assertTrue(printed, printed.contains("title=Phone task"));
        assertTrue(printed, printed.contains("plainText=Phone note"));
        // A TreeSet sorts the subjects and texts, giving a fixed string to compare with.
        Set<String> found = new TreeSet<>();
        for (ETaskSync t : tasks.getAllSyncTasks(null)) found.add(t.getSubject());
        for (Note n : notes.getNoteRepository().get()) found.add(n.getPlainText());
        assertEquals("[PC note, PC task, Phone note, Phone task]", found.toString());
        assertEquals(app.getString(R.string.ac_synchronization_successful), ShadowToast.getTextOfLatestToast());
        assertFalse(((TextView) activity.findViewById(R.id.last_sync_text)).getText().toString().contains(app.getString(R.string.ac_never)));
        // The port that worked is stored under this key; 0, the default when it is missing, can't
        // equal a real port.
        assertEquals(pc.port, app.getSharedPreferences("android_client_preference", 0).getInt("ac_pref__key_last_good_port", 0));
    }

    @Test
    public void settingsScreen() {
        PCSyncPreferenceActivity activity = Robolectric.buildActivity(PCSyncPreferenceActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("PCSyncPreferenceFragment");
        Preference interval = fragment.findPreference(app.getString(R.string.ac_settings_key_auto_sync_interval));
        // The interval can't be edited while auto sync is off.
        assertFalse(interval.isEnabled());
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // Position 1 of the preference list is clicked as the auto-sync switch; the row view is
        // passed as null.
        list.performItemClick(null, 1, 0);

        assertTrue(app.getSharedPreferences("android_client_preference", 0).getBoolean(app.getString(R.string.ac_settings_key_auto_sync), false));
        assertTrue(interval.isEnabled());
        // A scan timeout of "5" must already be stored, though the test never set it.
        assertEquals("5", app.getSharedPreferences("android_client_preference", 0).getString("ac_pref_key_scan_timeout", null));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // The home button must finish the activity.
        assertTrue(activity.isFinishing());
    }
}
