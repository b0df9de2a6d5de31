package com.priralor.android.pcsync;

import android.app.Application;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.priralor.android.notes.database.DBNotesHelper;
import com.priralor.android.notes.models.Note;
import com.priralor.android.outlooksyncm.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.*;

/** Rules of the exchange with the PC, as the organiser's PC-sync screen runs it. */
@RunWith(RobolectricTestRunner.class)
public class PcSyncProtocolTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        PcStandInRun.freshDatabases();
    }

    @Test
    public void aCommandEndSplitAcrossTwoReadsIsSeen() throws Exception {
        PcStandInRun pc = new PcStandInRun(tmp.getRoot(), "--kinds", "notes");
        // 894 characters put the edit command's </command> across the client's 1024-char reads
        StringBuilder text = new StringBuilder();
        while (text.length() < 894) text.append('x');
        pc.in("notes", "1.xml", "<note><operation>0</operation><plainText>" + text + "</plainText></note>");

        PCSyncActivityTest.connectManually(pc.port);
        String printed = pc.finish();

        assertTrue(printed, printed.contains("notes status: opNum=1 code=0"));
        assertEquals(text.toString(), DBNotesHelper.getInstance(app).getNoteRepository().get().get(0).getPlainText());
        assertEquals(app.getString(R.string.ac_synchronization_successful), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCommandThePhoneCannotReadEndsTheSyncWithTheErrorDialog() throws Exception {
        PcStandInRun pc = new PcStandInRun(tmp.getRoot(), "--kinds", "tasks");
        pc.in("tasks", "1.xml", "<task><operation>0</operation><opNum>first</opNum><title>bad</title></task>");
        // the host's part: the phone's storage is mounted, where the error log goes
        PcStandInRun.mountStorage(app);

        PCSyncActivityTest.connectManually(pc.port);
        String printed = pc.finish();

        assertTrue(printed, printed.contains("session failed"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String[] logs = app.getExternalFilesDir(null).list();
        assertTrue(logs.length == 1 && logs[0].startsWith("EPIMSyncErrorLog_"));
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains(logs[0]));
        assertNotEquals(app.getString(R.string.ac_synchronization_successful), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPcEditKeepsTheNotesPlaceInTheList() throws Exception {
        DBNotesHelper db = DBNotesHelper.getInstance(app);
        db.getNoteRepository().put(new Note(null, null, 1, "first", null));
        db.getNoteRepository().put(new Note(null, null, 2, "second", null));
        long second = db.getNoteRepository().get().get(1).getGlobalId();
        PcStandInRun pc = new PcStandInRun(tmp.getRoot(), "--kinds", "notes");
        pc.in("notes", "1.xml", "<note><id>" + second + "</id><operation>1</operation><plainText>second, edited</plainText></note>");

        PCSyncActivityTest.connectManually(pc.port);
        pc.finish();

        List<Note> notes = db.getNoteRepository().get();
        assertEquals("second, edited", notes.get(1).getPlainText());
        assertEquals(2, notes.get(1).getPosition());
    }
}
