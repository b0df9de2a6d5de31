/*
 * Robolectric tests of the reminders screen. It is opened by delivering a reminder broadcast and
 * then replaying the content intent of the notification that broadcast posts. setUp clears the
 * databases before each test, so every test builds its own tasks through addTask and reads the
 * results back through the shared DBTasksHelper instance. The tests drive the screen's list,
 * checkbox, dismiss and postpone controls. They then check the database, the broadcasts sent and
 * the activity's finishing state. The adapter test instead builds a ReminderAdapter directly to
 * exercise row reuse.
 */
package com.priralor.android.outlooksyncm.activities;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.priralor.android.outlooksyncm.R;
import com.priralor.android.outlooksyncm.adapters.ReminderAdapter;
import com.priralor.android.outlooksyncm.receivers.NotificationDeleteReceiver;
import com.priralor.android.outlooksyncm.receivers.ReminderReceiver;
import com.priralor.android.todo.activities.PreviewTaskActivity;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.models.ETask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import static com.priralor.android.outlooksyncm.WidgetsTestSupport.addTask;
import static com.priralor.android.outlooksyncm.WidgetsTestSupport.freshDatabases;
import static com.priralor.android.outlooksyncm.WidgetsTestSupport.receive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemindersActivityTest {
    /**
     * One hour in milliseconds, used as the reminder offset from now passed to addTask.
     */
    private static final long HOUR = 3600000L;
    private Application app;
    private DBTasksHelper db;

    @Before
    public void setUp() throws Exception {
        // Clears the databases first, so the DBTasksHelper instance fetched below starts with no
        // tasks from an earlier test.
        freshDatabases();
        app = RuntimeEnvironment.getApplication();
        db = DBTasksHelper.getInstance(app);
    }

    /** Opens the screen the way the user does: from the reminder notification. */
    private RemindersActivity openFromNotification() throws Exception {
        // The operation extra "1" makes the receiver post the reminder notification. The first
        // posted notification's PendingIntent then yields the intent a user tap would send.
        receive(new ReminderReceiver(), new Intent(app, ReminderReceiver.class).putExtra("operation", "1"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        // setup() runs the activity through create, start and resume, so its views and list
        // adapter exist before the test inspects them.
        return Robolectric.buildActivity(RemindersActivity.class, tap).setup().get();
    }

    /**
     * Reads each row's subject by asking the adapter for a fresh view per position, so the result
     * follows the adapter's current data rather than the laid-out children.
     */
    private static List<String> subjects(ListView lv) {
        List<String> s = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            s.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.tree_item_description)).getText().toString());
        return s;
    }

    private boolean sent(String action) {
        // Scans every broadcast recorded by the shadow application, so it reports any matching
        // send since the test started, not just the latest one.
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) return true;
        return false;
    }

    /** Lists the due tasks; a row opens the preview, the checkbox completes, dismiss clears. */
    @Test
    public void notificationOpensTheDueTasks() throws Exception {
        // The negative offsets put the rent and milk reminders in the past. The two-hour offset
        // keeps the dentist task in the future, so only the first two are expected in the list.
        ETask rent = addTask(app, "Pay rent", -HOUR);
        ETask milk = addTask(app, "Buy milk", -60000);
        addTask(app, "Dentist", 2 * HOUR);
        RemindersActivity a = openFromNotification();
        ListView lv = a.findViewById(R.id.widgets_reminders_list);
        assertEquals(2, lv.getAdapter().getCount());
        assertTrue(subjects(lv).containsAll(java.util.Arrays.asList("Pay rent", "Buy milk")));

        int milkRow = subjects(lv).indexOf("Buy milk");
        // Without populating the shadow list, getChildAt would return no row views to click.
        shadowOf(lv).populateItems();
        lv.performItemClick(lv.getChildAt(milkRow), milkRow, lv.getItemIdAtPosition(milkRow));
        Intent preview = shadowOf(a).getNextStartedActivity();
        assertEquals(PreviewTaskActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(milk.getId().longValue(), preview.getLongExtra("task_id", -1));

        ((CheckBox) lv.getChildAt(milkRow).findViewById(R.id.tree_checkbox)).performClick();
        // Runs the work the checkbox click posted to the main looper, so the database update and
        // broadcast exist before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(db.getTask(milk.getId()).isCompleted());
        assertTrue(sent("todotree_content_changed"));
        // The completed task is expected to leave the list, leaving only the still-open rent task.
        assertEquals("[Pay rent]", subjects(lv).toString());

        a.findViewById(R.id.widgets_dismiss_all_button).performClick();
        // After dismiss-all, no task should still have a due reminder at the current time. The
        // next line shows dismissing does not complete the task.
        assertTrue(db.getTasksWithReminder(new GregorianCalendar()).isEmpty());
        assertFalse(db.getTask(rent.getId()).isCompleted());
        assertTrue(sent(NotificationDeleteReceiver.TODO_REMINDER_DELETED));
        assertTrue(a.isFinishing());
    }

    /** A row recycled from a completed task to an open one changes neither task and drops the strike-through. */
    @Test
    public void recycledRowShowsItsOwnTask() throws Exception {
        ETask done = addTask(app, "Filed taxes", -HOUR);
        done.setCompleted(true);
        ETask open = addTask(app, "Buy milk");
        final List<Object> toggled = new ArrayList<>();
        RemindersActivity a = openFromNotification();
        ListView lv = a.findViewById(R.id.widgets_reminders_list);
        // Builds an adapter outside the activity so a single row view can be bound twice. The
        // listener records the tag of any checkbox that reports a change.
        ReminderAdapter adapter = new ReminderAdapter(a, new ArrayList<>(java.util.Arrays.asList(done, open)),
                (button, checked) -> toggled.add(button.getTag()));
        android.view.View row = adapter.getView(0, null, lv);
        // Passing the first row as the convert view rebinds it from the completed task to the open
        // one. An empty toggle list proves the rebinding did not fire the completion listener.
        adapter.getView(1, row, lv);
        assertTrue(toggled.isEmpty());
        TextView subject = row.findViewById(R.id.tree_item_description);
        assertEquals(0, subject.getPaintFlags() & android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
    }

    /** Postponing moves the due reminders by the chosen time; later reminders stay. */
    @Test
    public void postponeMovesDueRemindersByTheChosenTime() throws Exception {
        addTask(app, "Pay rent", -HOUR);
        ETask later = addTask(app, "Dentist", 2 * HOUR);
        RemindersActivity a = openFromNotification();
        Spinner spinner = a.findViewById(R.id.widgets_postpone_spinner);
        spinner.setSelection(3); // 30 min

        // Captured before the click, so the postponed reminder must fall between thirty and
        // thirty-one minutes after it. The extra minute absorbs time spent in the click.
        long now = System.currentTimeMillis();
        a.findViewById(R.id.widgets_postpone_all_button).performClick();

        assertTrue(db.getTasksWithReminder(new GregorianCalendar()).isEmpty());
        GregorianCalendar g = new GregorianCalendar();
        g.setTimeInMillis(now);
        // The earliest reminder after now must be the postponed rent reminder, inside the
        // one-minute window checked next.
        long next = db.getNextReminderTime(g);
        assertTrue(next >= now + 30 * 60000L && next < now + 31 * 60000L);
        // Looking past that window, the next reminder is still the dentist's original time, so a
        // reminder not yet due was left unchanged.
        g.setTimeInMillis(now + 31 * 60000L);
        assertEquals(later.getRemindersTime().get(0).getTimeInMillis(), db.getNextReminderTime(g));
    }
}
