/*
 * Robolectric tests that run the PC-sync screen against a local PC peer and check what both sides
 * end up with. Most tests queue XML items with pc.in, connect PCSyncActivity to pc.port through
 * PCSyncActivityTest.connectManually, then call pc.finish, which returns the text the PC side
 * printed. Items must be queued before the connect, and finish must come before the assertions on
 * the database, toast and dialogs. The connection-error test plays the PC by hand on a loopback
 * ServerSocket instead, so it can hold one session open and then reset it. setUp empties the
 * databases first, so each lookup by list index sees only what the test itself stored.
 */
package com.priralor.android.pcsync;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.priralor.android.notes.database.DBNotesHelper;
import com.priralor.android.notes.models.Note;
import com.priralor.android.outlooksyncm.R;
import com.priralor.android.pcsync.activities.PCSyncActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Rules of the exchange with the PC, as the organiser's PC-sync screen runs it. */
@RunWith(RobolectricTestRunner.class)
public class PcSyncProtocolTest {
    /**
     * A new folder per test; its root is handed to each PcStandInRun, so runs never share files
     * across tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before every test, so get(0) in the first test can only be the note that sync
        // added.
        PcStandInRun.freshDatabases();
    }

    @Test
    public void aCommandEndSplitAcrossTwoReadsIsSeen() throws Exception {
        PcStandInRun pc = new PcStandInRun(tmp.getRoot(), "--kinds", "notes");
        // 894 characters put the edit command's </command> across the client's 1024-char reads
        StringBuilder text = new StringBuilder();
        while (text.length() < 894) text.append('x');
        // The stored note must equal the padded text exactly, which only holds if the phone joined
        // the two reads back into one command.
        pc.in("notes", "1.xml", "<note><operation>0</operation><plainText>" + text + "</plainText></note>");

        PCSyncActivityTest.connectManually(pc.port);
        String printed = pc.finish();

        // The transcript is the failure message, so a miss shows everything the PC printed; the
        // status line must report code 0 for the first operation.
        assertTrue(printed, printed.contains("notes status: opNum=1 code=0"));
        assertEquals(text.toString(), DBNotesHelper.getInstance(app).getNoteRepository().get().get(0).getPlainText());
        assertEquals(app.getString(R.string.ac_synchronization_successful), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCommandThePhoneCannotReadEndsTheSyncWithTheErrorDialog() throws Exception {
        PcStandInRun pc = new PcStandInRun(tmp.getRoot(), "--kinds", "tasks");
        // An opNum of "first" is not a number, which gives the phone a command it cannot read.
        pc.in("tasks", "1.xml", "<task><operation>0</operation><opNum>first</opNum><title>bad</title></task>");
        // the host's part: the phone's storage is mounted, where the error log goes
        PcStandInRun.mountStorage(app);

        PCSyncActivity activity = PCSyncActivityTest.connectManually(pc.port);
        String printed = pc.finish();

        assertTrue(printed, printed.contains("session failed"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Exactly one file may exist in the app's external files directory, and its name must
        // carry the error-log prefix; the dialog text must then name that same file.
        String[] logs = app.getExternalFilesDir(null).list();
        assertTrue(logs.length == 1 && logs[0].startsWith("EPIMSyncErrorLog_"));
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains(logs[0]));
        assertNotEquals(app.getString(R.string.ac_synchronization_successful), ShadowToast.getTextOfLatestToast());

        // the log goes to support through the app's file provider
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clicking the positive button shares the log; idling runs the posted work before the
        // started intent is read, and the send intent is taken from EXTRA_INTENT as a chooser
        // carries it.
        ShadowLooper.idleMainLooper();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri log = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attached log must be a content URI from the app's provider authority, not a file
        // path, and must point at the log just written.
        assertEquals("content", log.getScheme());
        assertEquals("com.priralor.android.outlooksync.provider", log.getAuthority());
        assertTrue(log.getPath().endsWith(logs[0]));
    }

    @Test
    public void aSecondConnectOrAResetByThePcEndsTheBusyStateWithAConnectionError() throws Exception {
        // Port 0 takes a free ephemeral port, backlog 1, bound to loopback only; the test itself
        // is the PC here.
        try (ServerSocket pc = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            PCSyncActivity first = PCSyncActivityTest.connectManually(pc.getLocalPort());
            Socket phone = pc.accept();
            // Reads one char at a time until the phone's first command ends with </command>, so
            // the session is known to be live before the second connect.
            for (StringBuilder hello = new StringBuilder(); hello.indexOf("</command>") < 0; )
                hello.append((char) phone.getInputStream().read());

            // while that session is live, a second screen's connect starts none
            PCSyncActivity second = PCSyncActivityTest.connectManually(pc.getLocalPort());
            ShadowLooper.idleMainLooper();
            assertNotEquals(app.getString(R.string.ac_synchronization_successful), ShadowToast.getTextOfLatestToast());
            // The second screen must show the connection-error text without a success toast, while
            // the first session keeps running.
            assertConnectionError(second, R.string.ac_connection_error_text);

            // the PC resets the first session's connection
            Dialog shown = ShadowDialog.getLatestDialog();
            // Remembers the dialog showing now so the loop can wait for a different one; SO_LINGER
            // with timeout 0 makes close send a reset instead of a normal end of stream.
            phone.setSoLinger(true, 0);
            phone.close();
            // Polls for up to 20 s, idling the main looper every 10 ms, until a dialog other than
            // `shown` appears, since the session reports its error from another thread.
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                    && ShadowDialog.getLatestDialog() == shown; Thread.sleep(10))
                ShadowLooper.idleMainLooper();
            assertConnectionError(first, R.string.ac_connection_error);
        }
    }

    /**
     * A connection error means the latest dialog is showing with exactly this message and the
     * window no longer has FLAG_KEEP_SCREEN_ON, which marks the busy state as over.
     */
    private void assertConnectionError(PCSyncActivity activity, int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void aPcEditKeepsTheNotesPlaceInTheList() throws Exception {
        DBNotesHelper db = DBNotesHelper.getInstance(app);
        db.getNoteRepository().put(new Note(null, null, 1, "first", null));
        db.getNoteRepository().put(new Note(null, null, 2, "second", null));
        // Notes are put with positions 1 and 2, so index 1 of the list is "second"; its global id
        // is what the PC's edit item names in <id>.
        long second = db.getNoteRepository().get().get(1).getGlobalId();
        PcStandInRun pc = new PcStandInRun(tmp.getRoot(), "--kinds", "notes");
        pc.in("notes", "1.xml", "<note><id>" + second + "</id><operation>1</operation><plainText>second, edited</plainText></note>");

        PCSyncActivityTest.connectManually(pc.port);
        pc.finish();

        List<Note> notes = db.getNoteRepository().get();
        // After the edit with operation 1, the note stays at index 1 and keeps position 2 instead
        // of moving to the end.
        assertEquals("second, edited", notes.get(1).getPlainText());
        assertEquals(2, notes.get(1).getPosition());
    }
}
