package com.priralor.android.outlooksyncm.appwidget;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.priralor.android.outlooksyncm.R;
import com.priralor.android.outlooksyncm.appwidget.activities.ToDoWidgetConfigActivity;
import com.priralor.android.outlooksyncm.appwidget.providers.ToDoWidgetProvider;
import com.priralor.android.outlooksyncm.appwidget.services.ToDoListViewService;
import com.priralor.android.outlooksyncm.managers.WidgetsManager;
import com.priralor.android.todo.activities.PreviewTaskActivity;
import com.priralor.android.todo.activities.TaskEditActivity;
import com.priralor.android.todo.activities.ToDoMainActivity;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.models.ETask;
import com.priralor.android.todo.models.Priority;
import com.priralor.android.todo.models.TRecurrence;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import static com.priralor.android.outlooksyncm.WidgetsTestSupport.addTask;
import static com.priralor.android.outlooksyncm.WidgetsTestSupport.freshDatabases;
import static com.priralor.android.outlooksyncm.WidgetsTestSupport.runStartedServices;
import static com.priralor.android.outlooksyncm.appwidget.WidgetHost.click;
import static com.priralor.android.outlooksyncm.appwidget.WidgetHost.rows;
import static com.priralor.android.outlooksyncm.appwidget.WidgetHost.tapInRow;
import static com.priralor.android.outlooksyncm.appwidget.WidgetHost.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ToDoWidgetTest {
    private Application app;
    private ShadowAppWidgetManager widgets;
    private DBTasksHelper db;
    private ETask taxes;

    @Before
    public void setUp() throws Exception {
        freshDatabases();
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        db = DBTasksHelper.getInstance(app);
        // Gives the task a reminder one hour from now, so the reminder indicator has something to
        // show.
        taxes = addTask(app, "File taxes", 3600000L);
        GregorianCalendar yesterday = new GregorianCalendar();
        // Moves the date two days back. Used as both the due date and the recurrence start, this
        // makes the task overdue.
        yesterday.add(GregorianCalendar.DAY_OF_YEAR, -2);
        taxes.setDueTime(yesterday);
        taxes.setPriority(Priority.HIGH);
        taxes.setNotes("form A\nform B\nform C");
        TRecurrence daily = new TRecurrence(TRecurrence.TYPE_DAILY);
        daily.setStartTime(yesterday);
        taxes.setRecurrence(daily);
        // The in-memory changes above reach the database only through this update.
        db.updateTask(taxes, false);
        addTask(app, "Read book");
        ETask done = addTask(app, "Old chore");
        // Completes through the database helper, so this task is stored as completed and lands in
        // the completed group.
        db.changeCompletionTaskWithChildren(done.getId(), true);
    }

    /** Places a to-do widget and answers its configuration screen (OK, cancel or back). */
    private int place(boolean byDueDate, String answer) throws Exception {
        int id = widgets.createWidget(ToDoWidgetProvider.class, R.layout.wd_todo_widget);
        // Drains services queued by creating the widget, so a later count of started services only
        // sees what the configuration causes.
        runStartedServices();
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, ToDoWidgetConfigActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        ActivityController<ToDoWidgetConfigActivity> c =
                Robolectric.buildActivity(ToDoWidgetConfigActivity.class, configure).setup();
        Activity a = c.get();
        ((CheckBox) a.findViewById(R.id.check_by_due_date)).setChecked(byDueDate);
        // "back" presses the back key. Any other answer clicks OK when it is "ok" and cancel
        // otherwise.
        if (answer.equals("back")) a.onBackPressed();
        else a.findViewById(answer.equals("ok") ? R.id.ok_button : R.id.cancel_button).performClick();
        assertTrue(a.isFinishing());
        assertEquals(answer.equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        // The result intent must return the widget id whatever the answer, including cancel and
        // back.
        assertEquals(id, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        runStartedServices();
        return id;
    }

    /**
     * Builds the list service for the widget id and loads its data, returning every row the
     * factory renders, headers included.
     */
    private List<View> rowsOf(int id) {
        ToDoListViewService service = Robolectric.buildService(ToDoListViewService.class).create().get();
        RemoteViewsService.RemoteViewsFactory f = service.onGetViewFactory(
                new Intent(app, ToDoListViewService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        f.onCreate();
        f.onDataSetChanged();
        return rows(app, f);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Counts tasks with this subject and completion state, used to see whether completing a
     * recurring task produced a new open occurrence.
     */
    private int countSubject(String subject, boolean completed) {
        int n = 0;
        for (ETask t : db.getTasks(1, false))
            if (t.getSubject().equals(subject) && t.isCompleted() == completed) n++;
        return n;
    }

    /** Rows grouped by due date with their icons; checkbox, row, "+" and title taps. */
    @Test
    public void widgetShowsTasksAndActsOnTaps() throws Exception {
        // Grouping by due date is turned on and confirmed, so the rows carry group headers.
        int id = place(true, "ok");
        View widget = widgets.getViewFor(id);
        List<View> rows = rowsOf(id);
        // Six rows are expected. The overdue header is at position 0 with its task at 1, and the
        // completed header is at 4 with its task at 5.
        assertEquals(6, rows.size());
        assertEquals(app.getString(R.string.td_overdue), text(rows.get(0), R.id.header));
        assertEquals(app.getString(R.string.td_completed), text(rows.get(4), R.id.header));

        View overdue = rows.get(1);
        TextView subject = overdue.findViewById(R.id.task_subject_text);
        assertEquals("File taxes", subject.getText().toString());
        assertEquals(app.getResources().getColor(R.color.overdue_task), subject.getCurrentTextColor());
        // The priority, recurrence, reminder and date indicators must all be visible, since setUp
        // gave the task each of them.
        for (int icon : new int[]{R.id.task_priority_img, R.id.task_recurrence_img, R.id.task_reminder_img, R.id.task_dates_text})
            assertEquals(View.VISIBLE, overdue.findViewById(icon).getVisibility());
        // The three-line notes are expected to show as a single line in the row.
        assertEquals(1, ((TextView) overdue.findViewById(R.id.task_notes)).getMaxLines());
        TextView chore = rows.get(5).findViewById(R.id.task_subject_text);
        assertEquals("Old chore", chore.getText().toString());
        assertTrue((chore.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        // the row opens the preview of its task
        Intent preview = tapRow(widget, R.id.tasks_list, rows, 1);
        assertEquals(PreviewTaskActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(taxes.getId().longValue(), preview.getLongExtra("task_id", -1));

        // the checkbox completes it; being daily, the next occurrence appears
        assertNull(tapInRow(widget, R.id.tasks_list, rows, 1, R.id.task_check_btn));
        assertTrue(db.getTask(taxes.getId()).isCompleted());
        // Because the task recurs daily, completing it is expected to leave exactly one open task
        // with the same subject.
        assertEquals(1, countSubject("File taxes", false));

        assertEquals(TaskEditActivity.class.getName(), click(widget, R.id.add_image).getComponent().getClassName());
        assertEquals(ToDoMainActivity.class.getName(), click(widget, R.id.lists_text).getComponent().getClassName());
    }

    /** Cancel and back save nothing, and later updates skip the unconfigured widgets. */
    @Test
    public void cancelledOrBackedOutWidgetIsNotKept() throws Exception {
        // By-due-date is checked here but then cancelled. The next widget is backed out with the
        // option unchecked.
        int cancelled = place(true, "cancel");
        place(false, "back");
        // Even though the checkbox was set before cancelling, the stored option reads as its false
        // default.
        assertTrue(!ToDoWidgetConfigActivity.loadPref(app, cancelled, ToDoWidgetConfigActivity.PREF_BY_DUE_DATE, false));

        // With both widgets unconfigured, a widget update is expected to start no service.
        WidgetsManager.updateToDoWidgets(app);
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Completing a task in the app rebuilds the placed widgets. */
    @Test
    public void taskCompletedInTheAppUpdatesTheWidget() throws Exception {
        // Configures the widget without grouping by due date, then completes the overdue task from
        // the preview screen.
        int id = place(false, "ok");
        Intent open = new Intent(app, PreviewTaskActivity.class).putExtra("task_id", taxes.getId());
        Activity preview = Robolectric.buildActivity(PreviewTaskActivity.class, open).setup().get();
        ((CheckBox) preview.findViewById(R.id.task_completed)).performClick();
        // Lets the work posted by the checkbox click run, so the widget update service is queued
        // before it is checked.
        shadowOf(Looper.getMainLooper()).idle();

        Intent update = shadowOf(app).peekNextStartedService();
        assertEquals(ToDoWidgetProvider.UpdateService.class.getName(), update.getComponent().getClassName());
        // Exactly one queued service is expected, and running it is what makes the rows below
        // reflect the change.
        assertEquals(1, runStartedServices());
        List<String> subjects = new ArrayList<>();
        for (View r : rowsOf(id)) subjects.add(text(r, R.id.task_subject_text));
        // The subject must still be listed after completion. The subject list is the failure
        // message.
        assertTrue(subjects.toString(), subjects.contains("File taxes"));
    }
}
