package com.priralor.android.outlooksyncm;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.priralor.android.notes.database.DBNotesHelper;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.models.ETask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the reminder and widget tests. */
public final class WidgetsTestSupport {
    private WidgetsTestSupport() {}

    /** Drops the database singletons so each test opens the databases of its own app. */
    public static void freshDatabases() throws Exception {
        for (Class<?> c : new Class<?>[]{DBTasksHelper.class, DBNotesHelper.class}) {
            Field f = c.getDeclaredField("mDbHelper");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Stores a task with the given reminder times (ms from now). */
    public static ETask addTask(Context c, String subject, long... reminderOffsets) {
        List<GregorianCalendar> reminders = new ArrayList<>();
        for (long offset : reminderOffsets) {
            GregorianCalendar g = new GregorianCalendar();
            g.setTimeInMillis(System.currentTimeMillis() + offset);
            reminders.add(g);
        }
        ETask t = new ETask(null, (long) (Math.random() * Integer.MAX_VALUE), subject, null, false, null, false,
                (byte) 0, null, reminders, null, "", null);
        DBTasksHelper.getInstance(c).addTask(t);
        return t;
    }

    /** Delivers an intent to a receiver as the system does and waits for the threads it starts. */
    public static void receive(BroadcastReceiver receiver, Intent intent) throws Exception {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        receiver.onReceive(RuntimeEnvironment.getApplication(), intent);
        joinNew(before);
    }

    /** Runs queued broadcasts on the main looper, waiting for the threads their receivers start. */
    public static void idle() throws Exception {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        shadowOf(Looper.getMainLooper()).idle();
        joinNew(before);
    }

    private static void joinNew(Set<Thread> before) throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().startsWith("Thread-")) {
                t.join(10000);
            }
        }
    }

    /** Runs every service start the app asked for, as the system would. Returns how many ran. */
    @SuppressWarnings("unchecked")
    public static int runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(cls, intent).create().startCommand(0, ++count);
        }
        return count;
    }
}
