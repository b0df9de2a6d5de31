/*
 * Drives full syncs from MainActivity against a PcStandInRun peer. The PC's adds, updates and
 * deletes of tasks and of notes must be applied on the phone, while the peer prints the records
 * the phone sent. A run from the manual connect screen must show its steps in order, save the time
 * and port of the good sync and send its broadcasts. A port where nothing listens must end in the
 * connection error dialog. Helpers store the last good address, add tasks and read back titles,
 * and every test starts from fresh databases with permissions granted.
 */
package com.priralor.android.client;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.priralor.android.notes.database.DBNotesHelper;
import com.priralor.android.notes.models.Note;
import com.priralor.android.outlooksync.interfaces.MainActivity;
import com.priralor.android.outlooksyncm.R;
import com.priralor.android.outlooksyncm.receivers.ReminderReceiver;
import com.priralor.android.pcsync.PcStandInRun;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Syncing tasks and notes over WiFi, run from the app's start screen against the PC stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ClientSyncTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PcStandInRun.freshDatabases();
        PcStandInRun.grantPermissions(app);
    }

    /** On WiFi, with the address of the last good sync, as the app keeps it, at this port. */
    static void lastGood(Application app, int port) throws Exception {
        // commit writes synchronously, so the address is stored before the activity that reads it
        // is built; apply could leave the write pending.
        PcStandInRun.onWifi(app);
        app.getSharedPreferences("AndroidClient", Context.MODE_PRIVATE).edit().putString("last_good_ip", "127.0.0.1")
                .putInt("last_good_port", port).commit();
    }

    /**
     * The port comes from the peer, so the peer is built first and its port is then stored as the
     * last good one.
     */
    private PcStandInRun pc(String kinds) throws Exception {
        PcStandInRun pc = new PcStandInRun(tmp.getRoot(), "--kinds", kinds);
        lastGood(app, pc.port);
        return pc;
    }

    /**
     * Adds a task in category 1 and finds its global id by scanning all sync tasks for the title,
     * so titles used here must be unique; a title that is not found throws AssertionError.
     */
    static long addTask(DBTasksHelper db, String title) {
        ETask task = new ETask(null, null);
        task.setSubject(title);
        task.setCategory(db.getCategoryRepository().get(1));
        db.addTask(task);
        for (ETaskSync t : db.getAllSyncTasks(null)) if (title.equals(t.getSubject())) return t.getGlobalId();
        throw new AssertionError(title);
    }

    /**
     * A TreeSet sorts the titles and merges repeats, so the assertions compare against one fixed
     * order.
     */
    static Set<String> taskTitles(DBTasksHelper db) {
        Set<String> titles = new TreeSet<>();
        for (ETaskSync t : db.getAllSyncTasks(null)) titles.add(t.getSubject());
        return titles;
    }

    @Test
    public void syncTasks() throws Exception {
        DBTasksHelper db = DBTasksHelper.getInstance(app);
        long kept = addTask(db, "Phone task");
        long gone = addTask(db, "Old phone task");
        PcStandInRun pc = pc("tasks");
        // Operations 0, 1 and 2 add a task, retitle the kept one and delete the other, each
        // addressed by the phone's global id.
        pc.in("tasks", "1.xml", "<tasks><task><operation>0</operation><title>PC task</title><categoryId>1</categoryId></task>"
                + "<task><id>" + kept + "</id><operation>1</operation><title>Phone task edited on PC</title></task>"
                + "<task><id>" + gone + "</id><operation>2</operation></task></tasks>");

        // Building the activity while on WiFi with a last good address starts the sync; finish
        // returns what the peer printed.
        Robolectric.buildActivity(MainActivity.class).setup();
        String printed = pc.finish();

        assertTrue(printed, printed.contains("phone task: id=" + kept + " "));
        // The deleted task's title still appears, so the phone's tasks were sent before the PC's
        // delete was applied.
        assertTrue(printed, printed.contains("title=Old phone task"));
        // Categories are sent too; category 1 carries the text Business.
        assertTrue(printed, printed.contains("phone category: id=1 ") && printed.contains("text=Business"));
        // The add is the first operation and gets code 0 along with its new id.
        assertTrue(printed, printed.contains("tasks status: opNum=1 code=0 id="));
        // Only the PC's task and the edited one remain, compared in sorted order.
        assertEquals("[PC task, Phone task edited on PC]", taskTitles(db).toString());
    }

    @Test
    public void syncNotes() throws Exception {
        DBNotesHelper db = DBNotesHelper.getInstance(app);
        db.getNoteRepository().put(new Note(null, null, 1, "Phone note", null));
        db.getNoteRepository().put(new Note(null, null, 2, "Old phone note", null));
        List<Note> seeded = db.getNoteRepository().get();
        // The two ids are taken in the order the repository returns the notes, which the test
        // expects to be the insertion order.
        long kept = seeded.get(0).getGlobalId(), gone = seeded.get(1).getGlobalId();
        PcStandInRun pc = pc("notes");
        pc.in("notes", "1.xml", "<notes><note><operation>0</operation><plainText>PC note</plainText></note>"
                + "<note><id>" + kept + "</id><operation>1</operation><plainText>Phone note edited on PC</plainText></note>"
                + "<note><id>" + gone + "</id><operation>2</operation></note></notes>");

        Robolectric.buildActivity(MainActivity.class).setup();
        String printed = pc.finish();

        assertTrue(printed, printed.contains("phone note: id=" + kept + " "));
        // As with tasks, the deleted note is still among the records the phone sent.
        assertTrue(printed, printed.contains("plainText=Old phone note"));
        assertTrue(printed, printed.contains("notes status: opNum=1 code=0 id="));
        Set<String> texts = new TreeSet<>();
        for (Note n : db.getNoteRepository().get()) texts.add(n.getPlainText());
        // After the run only the PC's note and the edited note remain.
        assertEquals("[PC note, Phone note edited on PC]", texts.toString());
    }

    @Test
    public void syncRunShowsProgressAndSavesTheRun() throws Exception {
        // No lastGood call here: the address and port are typed into the manual fragment instead.
        PcStandInRun pc = new PcStandInRun(tmp.getRoot(), "--kinds", "tasks,notes");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.switchToManualFragment();
        // Runs pending main-thread work so the manual fragment's views exist before findViewById.
        ShadowLooper.idleMainLooper();
        ((EditText) activity.findViewById(R.id.manual_fragment_ip)).setText("127.0.0.1");
        ((EditText) activity.findViewById(R.id.manual_fragment_port)).setText("" + pc.port);
        activity.findViewById(R.id.manual_fragment_connect_button).performClick();
        List<String> shown = new ArrayList<>();
        // The first text is recorded right after the click, while the dialog shows the connecting
        // step.
        shown.add(activity.statusDialog.getText());
        // The callback can run many times while finish waits, so a text is added only when it
        // differs from the last one recorded, and nothing is added once the dialog is gone.
        pc.finish(() -> {
            String text = activity.statusDialog == null ? null : activity.statusDialog.getText();
            if (text != null && (shown.isEmpty() || !shown.get(shown.size() - 1).equals(text))) shown.add(text);
        });

        // The steps must appear in exactly this order: connecting, connected, tasks, then notes.
        assertEquals("[" + app.getString(R.string.connecting) + ", " + app.getString(R.string.connected_to) + ", "
                + app.getString(R.string.synchronizing_todos) + ", " + app.getString(R.string.synchronizing_notes) + "]", shown.toString());
        assertEquals(app.getString(R.string.ac_synchronization_successful), ShadowToast.getTextOfLatestToast());
        // A successful run stores a nonzero last sync time and keeps the used port as the last
        // good one.
        assertTrue(app.getSharedPreferences("AndroidClient", Context.MODE_PRIVATE).getLong("last_sync_time", 0) > 0);
        assertEquals(pc.port, app.getSharedPreferences("AndroidClient", Context.MODE_PRIVATE).getInt("last_good_port", 0));
        List<String> sent = new ArrayList<>();
        // Explicit intents are named by their target class and all others by their action.
        for (Intent i : shadowOf(app).getBroadcastIntents())
            sent.add(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction());
        assertTrue(sent.toString(), sent.contains(ReminderReceiver.class.getName()));
        assertTrue(sent.toString(), sent.contains("todotree_content_changed") && sent.contains("notes_content_changed"));
        TextView lastSync = activity.findViewById(R.id.drawer_last_sync_text);
        // The drawer's last sync line must no longer show the never text.
        assertFalse(lastSync.getText().toString().contains(app.getString(R.string.never)));
    }

    @Test
    public void refusedConnectionShowsTheConnectionError() throws Exception {
        // Binding to port 0 and closing the socket again leaves a port where nothing listens, so
        // the connection is refused.
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = free.getLocalPort();
        }
        lastGood(app, port);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Polls up to 100 times at 20 ms, about 2 s, until an alert dialog appears.
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(app.getString(R.string.ac_connection_error), shadowOf(dialog).getTitle().toString());
    }
}
