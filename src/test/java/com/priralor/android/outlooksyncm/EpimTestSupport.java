package com.priralor.android.outlooksyncm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.priralor.android.notes.database.DBNotesHelper;
import com.priralor.android.notes.database.repository.NoteRepository;
import com.priralor.android.notes.models.Note;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.models.ETask;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the backup tests: the user's data, waiting for the app's background work, dialogs. */
public final class EpimTestSupport {
    private EpimTestSupport() {}

    /**
     * FileProvider keeps the roots it resolved in a static cache; each Robolectric test has new
     * storage folders, so the cache is emptied (on a device the folders stay for the process's life).
     */
    public static void resetFileProvider() throws Exception {
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** Two notes and three tasks, as the user made them; anything left from before is removed. */
    public static void seed(Context c) {
        deleteAll(c);
        NoteRepository notes = DBNotesHelper.getInstance(c).getNoteRepository();
        notes.put(new Note(null, 101L, 0, "Shopping list", null));
        notes.put(new Note(null, 102L, 1, "Call the plumber, Grüße", null));
        DBTasksHelper tasks = DBTasksHelper.getInstance(c);
        for (int i = 1; i <= 3; i++) {
            ETask t = new ETask(null, 200L + i);
            t.setSubject("Task " + i);
            tasks.addTask(t);
        }
    }

    public static void deleteAll(Context c) {
        NoteRepository notes = DBNotesHelper.getInstance(c).getNoteRepository();
        for (Note n : notes.get()) notes.delete(n, false);
        DBTasksHelper tasks = DBTasksHelper.getInstance(c);
        for (ETask t : tasks.getTasks(1, false)) tasks.deleteTask(t.getId(), true);
    }

    /** Note texts and task subjects now stored, sorted. */
    public static String data(Context c) {
        TreeSet<String> s = new TreeSet<>();
        for (Note n : DBNotesHelper.getInstance(c).getNoteRepository().get()) s.add(n.getPlainText().trim());
        for (ETask t : DBTasksHelper.getInstance(c).getTasks(1, false)) s.add(t.getSubject());
        return s.toString();
    }

    public static final String ALL = "[Call the plumber, Grüße, Shopping list, Task 1, Task 2, Task 3]";

    /** Runs the main looper until the condition holds (the app's AsyncTasks run on real threads). */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            Thread.sleep(25);
        }
        assertTrue("timed out", done.call());
    }

    /** The reminders were told to refresh ("0"), as after a sync. */
    public static void assertRemindersRefreshed(Context c) {
        boolean refreshed = false;
        for (android.content.Intent i : shadowOf((android.app.Application) c.getApplicationContext()).getBroadcastIntents())
            refreshed |= i.getComponent() != null && i.getComponent().getClassName().endsWith("ReminderReceiver") && "0".equals(i.getStringExtra("operation"));
        assertTrue(refreshed);
    }

    public static List<String> zipEntries(File zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) names.add(e.getName());
        }
        return names;
    }

    public static Dialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    public static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses a dialog button (framework or AppCompat alert dialog). */
    public static void press(Dialog d, int which) {
        Button b = d instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which);
        b.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of a dialog's list, as a tap does. */
    public static void pick(Dialog d, int position) {
        ListView lv = d instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) d).getListView()
                : ((android.app.AlertDialog) d).getListView();
        shadowOf(lv).populateItems();
        lv.performItemClick(lv.getChildAt(position), position, lv.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a row of a list on screen. */
    public static void tapRow(Activity a, ListView lv, int position) {
        shadowOf(lv).populateItems();
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, lv.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
