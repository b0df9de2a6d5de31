/*
 * Checks rules of the WiFi exchange with a PC under Robolectric: read replies come in pages, once
 * a version string has been sent only failed edits get a status, an impossible port gives a single
 * connection error, and an auto sync session ends on a reset or on a disconnect. Each test starts
 * from fresh databases with permissions granted. The sync helper stores the last good address,
 * starts MainActivity and returns what the PcStandInRun peer printed. CommandManager.winVersionNum
 * is cleared after every test.
 */
package com.priralor.android.client;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;

import com.priralor.android.notes.database.DBNotesHelper;
import com.priralor.android.notes.models.Note;
import com.priralor.android.outlooksync.interfaces.MainActivity;
import com.priralor.android.outlooksyncm.R;
import com.priralor.android.pcsync.PcStandInRun;

import org.junit.After;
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

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Rules of the exchange with the PC that the WiFi sync rests on. */
@RunWith(RobolectricTestRunner.class)
public class ClientProtocolTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PcStandInRun.freshDatabases();
        PcStandInRun.grantPermissions(app);
    }

    @After
    public void tearDown() {
        // winVersionNum is static, so a value set by one test's sync would otherwise carry into
        // the next test.
        com.priralor.android.pcsync.managers.CommandManager.winVersionNum = 0f;
    }

    /**
     * The order matters: the last good address must be stored before MainActivity is built,
     * because building it starts the sync; finish then waits for the peer and returns its printed
     * text.
     */
    private String sync(PcStandInRun pc) throws Exception {
        ClientSyncTest.lastGood(app, pc.port);
        Robolectric.buildActivity(MainActivity.class).setup();
        return pc.finish();
    }

    /**
     * Restarts the search one character after each hit, so overlapping occurrences count: "aaa"
     * holds "aa" twice.
     */
    private static int count(String text, String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) n++;
        return n;
    }

    @Test
    public void readRepliesArePagedUntilFinished() throws Exception {
        // 60 notes fill more than one reply page of 50, so the read needs a second page.
        for (int i = 0; i < 60; i++) DBNotesHelper.getInstance(app).getNoteRepository().put(new Note(null, null, i, "note " + i, null));
        PcStandInRun pc = new PcStandInRun(tmp.getRoot(), "--kinds", "notes");
        String printed = sync(pc);

        assertEquals(printed, 60, count(printed, "phone note: "));
        String first = new String(Files.readAllBytes(new File(pc.out, "001-notes.xml").toPath()));
        // The first page reports the total of 60 but holds only 50 notes and ends with <id>1</id>;
        // 60 = 50 + 10 gives exactly two page files, so 003 must not exist.
        assertTrue(first, first.contains("<count>60</count>") && first.endsWith("<id>1</id>\n</command>"));
        assertEquals(50, count(first, "<note>"));
        assertTrue(new File(pc.out, "002-notes.xml").exists());
        assertFalse(new File(pc.out, "003-notes.xml").exists());
    }

    @Test
    public void afterWinInfoOnlyFailedEditsGetAStatus() throws Exception {
        PcStandInRun pc = new PcStandInRun(tmp.getRoot(), "--kinds", "notes", "--win-version", "8.5 Pro");
        // The two edits carry no opNum, so statuses number them by position: the add is 1, and the
        // update of an id the phone does not have is 2.
        pc.in("notes", "1.xml", "<notes><note><operation>0</operation><plainText>new</plainText></note>"
                + "<note><id>987654</id><operation>1</operation><plainText>unknown</plainText></note></notes>");
        String printed = sync(pc);

        // Only the failed update yields a status line, with code -1; the successful add yields
        // none.
        assertEquals(printed, 1, count(printed, "notes status: "));
        assertTrue(printed, printed.contains("notes status: opNum=2 code=-1"));
        // The version is stored lowercased, so "8.5 Pro" becomes "8.5 pro".
        assertEquals("8.5 pro", app.getSharedPreferences("android_client_preference", Context.MODE_PRIVATE).getString("ac_pref_key_win_version", null));
    }

    @Test
    public void aPortOutOfRangeShowsOneConnectionError() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.switchToManualFragment();
        ShadowLooper.idleMainLooper();
        ((EditText) activity.findViewById(R.id.manual_fragment_ip)).setText("127.0.0.1");
        ((EditText) activity.findViewById(R.id.manual_fragment_port)).setText("70000");
        activity.findViewById(R.id.manual_fragment_connect_button).performClick();
        // Pumps the main looper for about a second, 50 rounds of 20 ms, so results posted from the
        // connecting thread reach the screen.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        int errors = 0;
        // Counts showing alert dialogs titled with the connection error, so a second error dialog
        // for the same failure fails the test.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof android.app.AlertDialog && d.isShowing()
                    && app.getString(R.string.ac_connection_error).equals(String.valueOf(shadowOf((android.app.AlertDialog) d).getTitle()))) errors++;
        assertEquals(1, errors);
    }

    /** An auto sync runs on the caller's thread: a reset by the PC or a disconnect from another thread ends it. */
    @Test
    public void autoSyncSessionEndsOnResetOrDisconnectFromAnotherThread() throws Exception {
        // Runs the same session twice, once ended by the PC and once by the phone.
        for (boolean reset : new boolean[] {true, false}) {
            List<String> events = new ArrayList<>();
            AndroidClient client = new AndroidClient(app, true, new AndroidClient.ClientEventsListener() {
                @Override public void OnLostConnection() { events.add("lost"); }
            });
            // Port 0 picks a free port; a backlog of 1 is enough for the single client.
            try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
                // connect blocks for the whole session, so it runs on its own thread and the test
                // watches whether that thread ends.
                Thread session = daemon(() -> {
                    try {
                        client.connect("127.0.0.1", server.getLocalPort());
                    } catch (Exception ignored) {
                    }
                });
                try (Socket pc = server.accept()) {
                    InputStream hello = pc.getInputStream();
                    // Reads single bytes until the client's first message is complete, so the
                    // session is under way before it is ended.
                    for (StringBuilder read = new StringBuilder(); !read.toString().contains("</command>"); ) read.append((char) hello.read());
                    if (reset) {
                        // A linger time of 0 makes close send a reset instead of a normal close.
                        pc.setSoLinger(true, 0);
                        pc.close();
                    } else {
                        // disconnect is called from yet another thread and given 5 s to return.
                        daemon(client::disconnect).join(5000);
                    }
                    session.join(5000);
                    // A session thread still alive after 5 s means connect never returned.
                    assertFalse("reset " + reset, session.isAlive());
                }
            }
            // Runs main-looper tasks so any callback posted there has been delivered before the
            // events are checked.
            ShadowLooper.idleMainLooper();
            // Only the reset counts as a lost connection; a disconnect asked for on the phone
            // reports nothing.
            assertEquals(reset ? "[lost]" : "[]", events.toString());
        }
    }

    /**
     * Daemon threads cannot keep the JVM alive if a session hangs.
     */
    private static Thread daemon(Runnable run) {
        Thread t = new Thread(run);
        t.setDaemon(true);
        t.start();
        return t;
    }
}
