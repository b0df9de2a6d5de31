/*
 * Robolectric tests that drive the task editor through its real entry points: the list's add
 * button, the preview's edit menu, or an intent built directly with an operation extra and a
 * stored task. Each test resets the database singleton, sets fields, spinners and dialogs on the
 * editor, and saves through the done menu item. It then reads the saved tasks back from the
 * database and, where a caller started the editor, hands the editor's result back so the caller's
 * screen can be checked. Every user action is followed by idle() so that work posted to the main
 * looper runs before anything is asserted.
 */
package com.priralor.android.todo.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import android.app.AlertDialog;

import com.priralor.android.outlooksyncm.R;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.models.Category;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.GregorianCalendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TaskEditActivityTest {
    private DBTasksHelper db;

    @Before
    public void freshDatabase() throws Exception {
        // the helper is a process-wide singleton; every test has a new application and database
        Field field = DBTasksHelper.class.getDeclaredField("mDbHelper");
        // The field is private and static, so reflection must open it, and set is given a null
        // receiver. Clearing it makes getInstance build a helper bound to this test's fresh
        // application rather than reuse one from an earlier test.
        field.setAccessible(true);
        field.set(null, null);
        db = DBTasksHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Runs the main-looper work that falls due within the next 500 ms of simulated time, such as
     * posted UI updates and dialog callbacks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * The cast holds for the date and time picker dialogs too, since both extend AlertDialog.
     */
    private static void click(DialogInterface dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    private static void select(Activity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        idle();
    }

    /** Picks a date in the editor's date picker opened by the given button. */
    private static void pickDate(Activity activity, int buttonId, GregorianCalendar date) {
        pickDate(activity.findViewById(buttonId), date);
    }

    /**
     * Clicking the button must open a DatePickerDialog as the latest dialog, or the cast fails.
     * The calendar's month is already zero-based, as updateDate expects.
     */
    private static void pickDate(android.view.View button, GregorianCalendar date) {
        button.performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(date.get(GregorianCalendar.YEAR), date.get(GregorianCalendar.MONTH), date.get(GregorianCalendar.DAY_OF_MONTH));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Finds a type by spinner item id instead of position, because the assertion only holds if the
     * adapter's item ids equal the recurrence type constants. An unknown type fails the test with
     * its number in the message.
     */
    private static int recurrencePosition(Activity activity, int type) {
        Spinner spinner = activity.findViewById(R.id.td_edit_recurrence);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemIdAtPosition(i) == type) return i;
        }
        throw new AssertionError("no recurrence type " + type);
    }

    /** Starts the editor with the intent the caller started for result. */
    private static ActivityController<TaskEditActivity> editorController(Activity caller) {
        // This call consumes the queued request. Tests that also need the request's intent peek at
        // it first, so that this call still finds it.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(TaskEditActivity.class.getName(), started.intent.getComponent().getClassName());
        // The caller must have started the editor with request code 17.
        assertEquals(17, started.requestCode);
        // setup() carries the activity through create, start and resume, so the result can be used
        // at once.
        ActivityController<TaskEditActivity> controller = Robolectric.buildActivity(TaskEditActivity.class, started.intent).setup();
        idle();
        return controller;
    }

    private static TaskEditActivity startEditor(Activity caller) {
        return editorController(caller).get();
    }

    private static void done(Activity editor) {
        shadowOf(editor).clickMenuItem(R.id.td_edit_menu_done);
        idle();
    }

    /**
     * Every count and lookup in the tests goes through this one query.
     */
    private List<ETask> tasks() {
        return db.getTasks(1, false);
    }

    @Test
    public void createTaskFromTheListFab() {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), com.priralor.android.outlooksync.interfaces.ToDoMainActivity.class);
        Activity list = Robolectric.buildActivity(com.priralor.android.outlooksync.interfaces.ToDoMainActivity.class, launch).setup().get();
        list.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult request = shadowOf(list).peekNextStartedActivityForResult();
        // The add button launches the editor with operation 0.
        assertEquals(0, request.intent.getIntExtra("operation", -1));
        ActivityController<TaskEditActivity> controller = editorController(list);
        TaskEditActivity editor = controller.get();

        ((EditText) editor.findViewById(R.id.td_edit_subject)).setText("Water the plants");
        ((EditText) editor.findViewById(R.id.td_edit_notes)).setText("balcony");
        // The start date is tomorrow. Only a date is picked, so the start time is later expected
        // to stay disabled.
        GregorianCalendar start = new GregorianCalendar();
        start.add(GregorianCalendar.DAY_OF_MONTH, 1);
        pickDate(editor, R.id.td_edit_start_date, start);
        // what was entered survives a rotation
        editor = controller.recreate().get();
        idle();
        // Spinner positions are assumed to follow the Priority enum's declaration order.
        select(editor, R.id.td_edit_priority, Priority.HIGH.ordinal());
        select(editor, R.id.td_edit_category, 2);
        select(editor, R.id.td_edit_recurrence, recurrencePosition(editor, TRecurrence.TYPE_WEEKLY));
        editor.findViewById(R.id.td_edit_add_reminder).performClick();
        AlertDialog reminders = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(reminders.getListView()).performItemClick(4); // 1 hour before
        idle();
        done(editor);

        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        List<ETask> tasks = tasks();
        assertEquals(1, tasks.size());
        ETask task = tasks.get(0);
        assertEquals("Water the plants", task.getSubject());
        assertEquals("balcony", task.getNotes());
        assertEquals(Priority.HIGH, task.getPriority());
        assertEquals(start.get(GregorianCalendar.DAY_OF_YEAR), task.getStartTime().get(GregorianCalendar.DAY_OF_YEAR));
        assertFalse(task.isEnabledStartTime());
        assertEquals(TRecurrence.TYPE_WEEKLY, task.getRecurrence().getType());
        // Category row 2 was picked, and the stored category is only expected to have an id
        // greater than 1.
        assertTrue(task.getCategory().getId() > 1);
        assertEquals(1, task.getRemindersTime().size());
        // The reminder must lie exactly one hour (3,600,000 ms) before the stored start time. For
        // a start at 09:00, that is 08:00.
        assertEquals(task.getStartTime().getTimeInMillis() - 3600000L, task.getRemindersTime().get(0).getTimeInMillis());

        // Passing the editor's result to the list must make the list show the new subject.
        shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        idle();
        assertTrue(screenText(list).contains("Water the plants"));
    }

    @Test
    public void editTaskFromThePreview() {
        ETask stored = new ETask(null, null);
        stored.setSubject("Call Ann");
        // addTask is expected to set the id on the object passed in, because later lookups use
        // stored.getId().
        db.addTask(stored);
        // a row tap passes the listed task
        Intent previewIntent = new Intent(RuntimeEnvironment.getApplication(), PreviewTaskActivity.class);
        // The task is read back from the database so the preview gets the stored form of the task,
        // as a row tap would pass it.
        previewIntent.putExtra("task_object", db.getTask(stored.getId()));
        PreviewTaskActivity preview = Robolectric.buildActivity(PreviewTaskActivity.class, previewIntent).setup().get();
        shadowOf(preview).clickMenuItem(R.id.menu_preview_edit);
        ShadowActivity.IntentForResult request = shadowOf(preview).peekNextStartedActivityForResult();
        // The preview's edit menu launches the editor with operation 1.
        assertEquals(1, request.intent.getIntExtra("operation", -1));
        TaskEditActivity editor = startEditor(preview);
        EditText subject = editor.findViewById(R.id.td_edit_subject);
        assertEquals("Call Ann", subject.getText().toString());

        // discard leaves the task as it was
        subject.setText("Never saved");
        // Revert must cancel even though the subject was changed, and the database row must keep
        // its old subject.
        shadowOf(editor).clickMenuItem(R.id.td_edit_menu_revert);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertEquals("Call Ann", db.getTask(stored.getId()).getSubject());

        // The peeked request intent still holds the task, so a second editor can be opened on it
        // after the first one was discarded.
        editor = Robolectric.buildActivity(TaskEditActivity.class, request.intent).setup().get();
        idle();
        ((EditText) editor.findViewById(R.id.td_edit_subject)).setText("Call Ann back");
        GregorianCalendar due = new GregorianCalendar();
        due.add(GregorianCalendar.DAY_OF_MONTH, 3);
        pickDate(editor, R.id.td_edit_due_date, due);
        editor.findViewById(R.id.td_edit_due_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Setting the due time to 15:30 must enable the due time and store hours 15 and minutes
        // 30.
        time.updateTime(15, 30);
        click(time, DialogInterface.BUTTON_POSITIVE);
        select(editor, R.id.td_edit_priority, Priority.LOW.ordinal());
        done(editor);

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // Editing must update the existing row and not add a second task.
        assertEquals(1, tasks().size());
        ETask task = db.getTask(stored.getId());
        assertEquals("Call Ann back", task.getSubject());
        assertEquals(Priority.LOW, task.getPriority());
        assertTrue(task.isEnabledDueTime());
        assertEquals(due.get(GregorianCalendar.DAY_OF_YEAR), task.getDueTime().get(GregorianCalendar.DAY_OF_YEAR));
        assertEquals(15, task.getDueHours());
        assertEquals(30, task.getDueMinutes());

        // The preview must pass an OK result from the editor on as its own result and finish.
        shadowOf(preview).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
    }

    /** A weekly task at 14:00 as stored by the app, with the given range. */
    private ETask weeklyTask(GregorianCalendar start, TRecurrence.RangeType range, GregorianCalendar end) {
        // The same calendar is used for the task start and the recurrence start. The task is read
        // back so callers get the stored form.
        ETask task = new ETask(null, null);
        task.setSubject("Weekly report");
        task.setStartTime(start);
        task.setEnableStartTime(true);
        task.getRecurrence().setStartTime(start);
        task.getRecurrence().setType(TRecurrence.TYPE_WEEKLY);
        task.getRecurrence().setRange(range);
        task.getRecurrence().setEndDate(end);
        db.addTask(task);
        return db.getTask(task.getId());
    }

    private TaskEditActivity editorFor(ETask task) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskEditActivity.class);
        // Operation 1 opens the editor on an existing task, as the preview does.
        intent.putExtra("operation", 1);
        intent.putExtra("task_object", task);
        TaskEditActivity editor = Robolectric.buildActivity(TaskEditActivity.class, intent).setup().get();
        idle();
        return editor;
    }

    /**
     * Returns today shifted by the given days, at the given hour with zeroed minutes, seconds and
     * milliseconds. For example, at(7, 9) is 09:00:00.000 one week from today.
     */
    private static GregorianCalendar at(int daysFromToday, int hour) {
        GregorianCalendar time = new GregorianCalendar();
        time.add(GregorianCalendar.DAY_OF_MONTH, daysFromToday);
        time.set(GregorianCalendar.HOUR_OF_DAY, hour);
        time.set(GregorianCalendar.MINUTE, 0);
        time.set(GregorianCalendar.SECOND, 0);
        time.set(GregorianCalendar.MILLISECOND, 0);
        return time;
    }

    @Test
    public void completingARecurringTaskInTheEditorMakesItsNextOccurrence() {
        // ends on the day of the next occurrence, earlier in the day; and a series with no end
        // whose count-based end date has passed
        GregorianCalendar[][] series = {{at(0, 14), at(7, 9)}, {at(-70, 14), at(-70, 14)}};
        TRecurrence.RangeType[] ranges = {TRecurrence.RangeType.RANGE_END_DATE, TRecurrence.RangeType.RANGE_NO_END_DATE};
        for (int i = 0; i < ranges.length; i++) {
            ETask task = weeklyTask(series[i][0], ranges[i], series[i][1]);
            TaskEditActivity editor = editorFor(task);
            ((CheckBox) editor.findViewById(R.id.td_edit_completed)).setChecked(true);
            done(editor);

            ETask completed = db.getTask(task.getId());
            assertTrue(completed.isCompleted());
            // The completed original must lose its recurrence, while the new open copy carries the
            // weekly rule.
            assertEquals(TRecurrence.TYPE_NONE, completed.getRecurrence().getType());
            ETask next = null;
            for (ETask t : tasks()) {
                // If several open tasks matched, the last one listed would be kept. The deletions
                // at the end of each pass keep one case's tasks out of the next.
                if (!t.isCompleted() && t.getSubject().equals("Weekly report")) next = t;
            }
            assertNotNull("next occurrence of " + ranges[i], next);
            assertEquals(TRecurrence.TYPE_WEEKLY, next.getRecurrence().getType());
            // The next start is the original start plus 7 days: today 14:00 becomes day 7 at 14:00
            // in case 0, and 70 days ago becomes 63 days ago in case 1.
            GregorianCalendar expected = (GregorianCalendar) task.getStartTime().clone();
            expected.add(GregorianCalendar.DAY_OF_MONTH, 7);
            assertEquals(expected.getTimeInMillis(), next.getStartTime().getTimeInMillis());
            db.deleteTask(next.getId(), true);
            db.deleteTask(task.getId(), true);
        }
    }

    @Test
    public void cancellingTheRecurrenceRangeKeepsTheEndDate() {
        // The series starts today at 10:00 and ends 21 days later.
        ETask task = weeklyTask(at(0, 10), TRecurrence.RangeType.RANGE_END_DATE, at(21, 10));
        TaskEditActivity editor = editorFor(task);
        editor.findViewById(R.id.td_edit_recurrence_range).performClick();
        Dialog range = ShadowDialog.getLatestDialog();
        // A new end 35 days out is picked inside the range dialog and then cancelled, so the
        // stored end must stay on day 21.
        pickDate(range.findViewById(R.id.range_bydate_button), at(35, 10));
        click(range, DialogInterface.BUTTON_NEGATIVE);
        done(editor);

        // Only the day of the year is compared, not the full time.
        assertEquals(at(21, 10).get(GregorianCalendar.DAY_OF_YEAR),
                db.getTask(task.getId()).getRecurrence().getEndDate().get(GregorianCalendar.DAY_OF_YEAR));
    }

    @Test
    public void emptySubjectIsSavedAsNoTitleAndAnUntouchedNewTaskIsNot() {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), com.priralor.android.outlooksync.interfaces.ToDoMainActivity.class);
        Activity list = Robolectric.buildActivity(com.priralor.android.outlooksync.interfaces.ToDoMainActivity.class, launch).setup().get();
        list.findViewById(R.id.fab).performClick();
        TaskEditActivity editor = startEditor(list);
        // Backing out of an untouched new task must cancel and store nothing.
        editor.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertEquals(0, tasks().size());

        list.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult request = shadowOf(list).peekNextStartedActivityForResult();
        editor = startEditor(list);
        // Saving without typing must store the task with an empty subject.
        done(editor);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("", tasks().get(0).getSubject());
        // The list must show its no-title text for the empty subject. A null result intent is
        // enough for it to refresh.
        shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle();
        assertTrue(screenText(list).contains(list.getString(R.string.no_title)));
    }

    @Test
    public void categoriesChangedInTheManagerAreListedOnReturn() {
        TaskEditActivity editor = editorFor(weeklyTask(at(0, 10), TRecurrence.RangeType.RANGE_NO_END_DATE, at(0, 10)));
        Spinner spinner = editor.findViewById(R.id.td_edit_category);
        // the last row of the category list opens the manager
        spinner.getAdapter().getDropDownView(spinner.getCount() - 1, null, spinner).performClick();
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(CategoriesManagerActivity.class.getName(), request.intent.getComponent().getClassName());
        // the manager adds a category the way CategoryEditActivity does, at position 2
        db.getCategoryRepository().put(new Category(null, null, Color.BLUE, "Errands", false, false, true, 0L, 2));
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle();

        // After the manager returns, the new category must appear as spinner row 1 and be saved
        // with the task.
        select(editor, R.id.td_edit_category, 1);
        assertEquals("Errands", ((TextView) spinner.getSelectedView().findViewById(R.id.category_item_text)).getText().toString());
        done(editor);
        assertEquals("Errands", tasks().get(0).getCategory().getText());
    }

    private static String screenText(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    /**
     * Walks the view tree depth-first and appends the text of every TextView, including subclasses
     * such as buttons and edit fields, one per line.
     */
    private static void collect(android.view.View view, StringBuilder sb) {
        if (view instanceof TextView) sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), sb);
        }
    }
}
