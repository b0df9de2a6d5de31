package com.priralor.android.todo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.priralor.android.outlooksync.interfaces.MainActivity;
import com.priralor.android.outlooksync.interfaces.ToDoSearchActivity;
import com.priralor.android.outlooksyncm.R;
import com.priralor.android.outlooksyncm.dialogs.NumberDialog;
import com.priralor.android.todo.activities.CategoryEditActivity;
import com.priralor.android.todo.activities.PreviewTaskActivity;
import com.priralor.android.todo.activities.SearchActivity;
import com.priralor.android.todo.activities.ToDoMainActivity;
import com.priralor.android.todo.adapters.CategoryManagerAdapter;
import com.priralor.android.todo.adapters.DueDateAdapter;
import com.priralor.android.todo.adapters.SelectCategoryAdapter;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.dialogs.RecurrenceRangeDialog;
import com.priralor.android.todo.dialogs.SortDialog;
import com.priralor.android.todo.models.Category;
import com.priralor.android.todo.models.ETask;
import com.priralor.android.todo.models.Priority;
import com.priralor.android.todo.models.TRecurrence;
import com.priralor.android.todo.specifications.CategoryDeleted;
import com.priralor.android.treeview.TreeViewList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The to-do module's jobs, each from the app's start: MainActivity with launch_module=todo.
 */
@RunWith(RobolectricTestRunner.class)
public class ToDoJobsTest {
    /**
     * Shared by every helper: app for preferences and broadcasts, db for seeding and checking
     * stored tasks, and main for the to-do list, which only openToDo fills.
     */
    private Application app;
    private DBTasksHelper db;
    private ToDoMainActivity main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the helper is a process-wide singleton holding the previous test's (closed) database
        ReflectionHelpers.setStaticField(DBTasksHelper.class, "mDbHelper", null);
        db = DBTasksHelper.getInstance(app);
    }

    /** Starts the app with launch_module=todo and the to-do list it opens. */
    private void openToDo() {
        Intent launch = new Intent(app, MainActivity.class).putExtra("launch_module", "todo");
        // setup runs create, start and resume, and MainActivity queues the activities it launches
        // on the application's shadow.
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        Intent next;
        // The loop body is empty: the condition pops each started intent and stops at the to-do
        // list, or at null when the queue runs out.
        while ((next = shadowOf(app).getNextStartedActivity()) != null
                && !next.getComponent().getClassName().endsWith("ToDoMainActivity")) {
        }
        assertNotNull("MainActivity opens the to-do list", next);
        main = (ToDoMainActivity) start(next);
    }

    /**
     * Resolves the activity class from the intent's component name, starts it with that intent and
     * idles the main looper, so posted work such as list loading has run before the caller reads
     * views.
     */
    private Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
            ShadowLooper.idleMainLooper();
            return c.get();
        } catch (ClassNotFoundException e) {
            // A missing class fails the test directly instead of forcing every caller to declare
            // the checked exception.
            throw new AssertionError(e);
        }
    }

    /** The activity the given one just started for a result. */
    private Activity next(Activity from) {
        // Takes the intent that `from` last started for a result and runs it through start, so the
        // returned screen is already set up.
        return start(shadowOf(from).getNextStartedActivityForResult().intent);
    }

    /**
     * Hands the finished screen's result code and data back to `from` the way onActivityResult
     * would receive them, keyed by the finished screen's own intent; it fails if that screen never
     * called finish.
     */
    private void returnTo(Activity from, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    private Category category(String name) {
        // Only categories not marked deleted are searched, by exact text; names such as "None" and
        // "Business" come from the database's initial categories.
        for (Category c : db.getCategoryRepository().get(new CategoryDeleted(false))) {
            if (c.getText().equals(name)) return c;
        }
        throw new AssertionError(name);
    }

    private ETask task(String subject, Category category) {
        // A plain task: medium priority, an empty reminder list, no due time or recurrence. Later
        // code reads t.getId(), so these tests rely on addTask giving the object its id.
        ETask t = new ETask(null, null, subject, null, false, null, false, (byte) 0, Priority.MEDIUM,
                new ArrayList<GregorianCalendar>(), null, null, category);
        db.addTask(t);
        return t;
    }

    /**
     * The day shifts by calendar days and the hour and minute are set, but seconds and
     * milliseconds keep the current clock: inDays(2, 9) called at 14:35:20 gives two days later at
     * 09:00:20.
     */
    private static GregorianCalendar inDays(int days, int hour) {
        GregorianCalendar c = new GregorianCalendar();
        c.add(GregorianCalendar.DAY_OF_YEAR, days);
        c.set(GregorianCalendar.HOUR_OF_DAY, hour);
        c.set(GregorianCalendar.MINUTE, 0);
        // all fields computed, as for a time read from the database
        GregorianCalendar read = new GregorianCalendar();
        read.setTimeInMillis(c.getTimeInMillis());
        return read;
    }

    /** A weekly task due in two days at 9:00 with a reminder the day before. */
    private ETask weekly(String subject) {
        // updateEndTime runs last, after the start time and type are in place.
        TRecurrence weekly = new TRecurrence(TRecurrence.TYPE_WEEKLY);
        weekly.setStartTime(inDays(2, 9));
        weekly.setType(TRecurrence.TYPE_WEEKLY);
        weekly.updateEndTime();
        // Due inDays(2, 9), with one reminder at inDays(1, 9) and the weekly recurrence, in
        // category "None".
        ETask t = new ETask(null, null, subject, null, false, inDays(2, 9), true, (byte) 0, Priority.MEDIUM,
                new ArrayList<>(Collections.singletonList(inDays(1, 9))), weekly, null, category("None"));
        db.addTask(t);
        return t;
    }

    private void refresh() {
        // The list listens for this action; idling lets its reload finish before the caller reads
        // rows.
        app.sendBroadcast(new Intent("todotree_content_changed"));
        ShadowLooper.idleMainLooper();
    }

    private TreeViewList tree() {
        // An exact 480 by 2000 layout makes the list create child rows; without layout
        // getChildCount stays 0, and the height leaves room for all rows these tests create.
        TreeViewList tree = main.findViewById(R.id.todo_tree);
        tree.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        tree.layout(0, 0, 480, 2000);
        return tree;
    }

    /** The row showing the task with this subject. */
    private View row(String subject) {
        // Matches on the ETask each row holds as its tag, so it finds only rows laid out as
        // children.
        TreeViewList tree = tree();
        for (int i = 0; i < tree.getChildCount(); i++) {
            View row = tree.getChildAt(i);
            if (subject.equals(((ETask) row.getTag()).getSubject())) return row;
        }
        throw new AssertionError("no row " + subject);
    }

    /**
     * Reads the adapter instead of the children, so the order is the adapter's whatever has been
     * laid out.
     */
    private List<String> shown() {
        List<String> subjects = new ArrayList<>();
        TreeViewList tree = tree();
        for (int i = 0; i < tree.getAdapter().getCount(); i++) {
            subjects.add(((ETask) tree.getAdapter().getItem(i)).getSubject());
        }
        return subjects;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean visible(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void confirmDelete() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // the "yes" answer of DeleteDialog is its negative button
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets the work posted by the delete finish before the caller checks the list or
        // database.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void taskListShowsTasksWithTheirIcons() {
        openToDo();
        // With no tasks yet the list's empty view shows.
        assertEquals(View.VISIBLE, main.findViewById(android.R.id.empty).getVisibility());

        // commit writes at once, so the rows bound by the refresh below already use three lines
        // for notes.
        app.getSharedPreferences("todo_preference", Context.MODE_PRIVATE).edit().putString("td_pref_key_max_lines_notes", "3").commit();
        weekly("Weekly report");
        ETask call = task("Call the bank", category("Business"));
        call.setPriority(Priority.HIGH);
        call.setNotes("about the loan");
        // Due two days ago, so the row must use the overdue colour.
        call.setDueTime(inDays(-2, 10));
        db.updateTask(call, false);
        ETask done = task("Old errand", category("None"));
        done.setCompleted(true);
        db.updateTask(done, false);
        // An empty subject, which the row must show as "(no title)".
        task("", category("None"));
        refresh();

        assertEquals(View.GONE, main.findViewById(android.R.id.empty).getVisibility());
        View weeklyRow = row("Weekly report");
        assertTrue(visible(weeklyRow, R.id.tree_item_alarm_image));
        assertTrue(visible(weeklyRow, R.id.tree_item_repeat_image));
        assertFalse(visible(weeklyRow, R.id.tree_item_pr_image));
        assertTrue(text(weeklyRow, R.id.tree_item_dates).startsWith("Due "));

        View callRow = row("Call the bank");
        assertTrue(visible(callRow, R.id.tree_item_pr_image));
        assertEquals(app.getResources().getColor(R.color.overdue_task), ((TextView) callRow.findViewById(R.id.tree_item_description)).getCurrentTextColor());
        assertEquals("about the loan", text(callRow, R.id.tree_item_notes));
        assertEquals(3, ((TextView) callRow.findViewById(R.id.tree_item_notes)).getMaxLines());
        // The category stripe's background is a ColorDrawable in exactly the Business category's
        // colour.
        assertEquals(category("Business").getColor(), ((android.graphics.drawable.ColorDrawable) callRow.findViewById(R.id.task_category_img).getBackground()).getColor());

        assertTrue(((CheckBox) row("Old errand").findViewById(R.id.tree_checkbox)).isChecked());
        CharSequence struck = ((TextView) row("Old errand").findViewById(R.id.tree_item_description)).getText();
        // A completed task's title carries exactly one strikethrough span over its text.
        assertEquals(1, ((Spanned) struck).getSpans(0, struck.length(), StrikethroughSpan.class).length);
        assertEquals("(no title)", text(row(""), R.id.tree_item_description));
    }

    private int position(String subject) {
        // The index in adapter order, or -1 when the subject is not shown.
        return shown().indexOf(subject);
    }

    private void tap(String subject) {
        TreeViewList tree = tree();
        // Clicks through the list with the row view and its adapter position, as a tap on that row
        // would.
        tree.performItemClick(row(subject), position(subject), 0);
    }

    private void longPress(String subject) {
        TreeViewList tree = tree();
        // Calls the list's long-click listener directly with the row and its position, which
        // starts or extends the action mode.
        tree.getOnItemLongClickListener().onItemLongClick(tree, row(subject), position(subject), 0);
    }

    private ActionMode actionMode() {
        // Reads the private mActionMode field, which is null when no action mode is open.
        return ReflectionHelpers.getField(main, "mActionMode");
    }

    /**
     * Finds the item in the open mode's menu and passes it to the activity's own callback, as a
     * press on it would, then idles.
     */
    private void actionItem(int id) {
        ActionMode mode = actionMode();
        ActionMode.Callback callback = ReflectionHelpers.getField(main, "mActionModeCallback");
        callback.onActionItemClicked(mode, mode.getMenu().findItem(id));
        ShadowLooper.idleMainLooper();
    }

    private List<ETask> live(String subject) {
        List<ETask> found = new ArrayList<>();
        // Collects tasks getTasks(1, false) returns with this exact subject; the delete tests
        // expect a deleted task to be missing from it.
        for (ETask t : db.getTasks(1, false)) {
            if (t.getSubject().equals(subject)) found.add(t);
        }
        return found;
    }

    @Test
    public void previewShowsTheTaskAndDeletesIt() {
        ETask t = weekly("Weekly report");
        t.setNotes("figures of the week");
        db.updateTask(t, false);
        openToDo();
        tap("Weekly report");
        // The tap starts the preview for a result, and next sets it up.
        PreviewTaskActivity preview = (PreviewTaskActivity) next(main);

        assertEquals("Weekly report", ((TextView) preview.findViewById(R.id.task_subject_text)).getText().toString());
        assertFalse(((CheckBox) preview.findViewById(R.id.task_completed)).isChecked());
        assertTrue(((TextView) preview.findViewById(R.id.task_time_text)).getText().toString().startsWith("Due "));
        assertTrue(((TextView) preview.findViewById(R.id.task_recurrence_text)).getText().toString().startsWith("Weekly on "));
        assertEquals(View.VISIBLE, preview.findViewById(R.id.remider_layout).getVisibility());
        assertEquals("figures of the week", ((TextView) preview.findViewById(R.id.task_notes_text)).getText().toString());

        shadowOf(preview).clickMenuItem(R.id.menu_preview_edit);
        Intent edit = shadowOf(preview).getNextStartedActivityForResult().intent;
        // Edit from the preview starts the editor with operation 1 and the task itself as
        // task_object.
        assertEquals(1, edit.getIntExtra("operation", -1));
        assertEquals(t.getId(), ((ETask) edit.getParcelableExtra("task_object")).getId());

        // the widget opens it by id
        PreviewTaskActivity byId = (PreviewTaskActivity) start(new Intent(app, PreviewTaskActivity.class).putExtra("task_id", t.getId().longValue()));
        shadowOf(byId).clickMenuItem(R.id.menu_preview_delete);
        confirmDelete();
        // After the confirmed delete the preview reports RESULT_OK, the task is gone from the live
        // list, and getTaskDeleted still returns it.
        assertEquals(Activity.RESULT_OK, shadowOf(byId).getResultCode());
        assertTrue(live("Weekly report").isEmpty());
        assertNotNull(db.getTaskDeleted(t.getId()));
    }

    /**
     * Opens the preview by task_id and returns the controller, so tests can drive its lifecycle.
     */
    private ActivityController<PreviewTaskActivity> preview(ETask t) {
        Intent intent = new Intent(app, PreviewTaskActivity.class).putExtra("task_id", t.getId().longValue());
        return Robolectric.buildActivity(PreviewTaskActivity.class, intent).setup();
    }

    @Test
    public void previewReloadShowsChangesMadeElsewhereAndKeepsTheUsers() {
        ETask t = weekly("Weekly report");
        PreviewTaskActivity preview = preview(t).get();
        CheckBox box = preview.findViewById(R.id.task_completed);
        // completed elsewhere, as by a sync: the reload shows it and does not complete it again
        db.changeCompletionTaskWithChildren(t.getId(), true);
        // This broadcast makes the preview reload its task from the database.
        app.sendBroadcast(new Intent("epim_todo_reminder_deleted"));
        ShadowLooper.idleMainLooper();
        assertTrue(box.isChecked());
        // One task means the reload only showed the completion and made no next occurrence.
        assertEquals(1, live("Weekly report").size());
        // the user's change is still reported after a reload
        box.performClick();
        app.sendBroadcast(new Intent("epim_todo_reminder_deleted"));
        ShadowLooper.idleMainLooper();
        preview.onBackPressed();
        // The user's own click, made between two reloads, must still return RESULT_OK when
        // leaving.
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
    }

    @Test
    public void previewComesBackWithItsReceiversAndClosesOnADeletedTask() {
        ETask t = task("Buy milk", category("None"));
        ActivityController<PreviewTaskActivity> preview = preview(t);
        Intent reminder = new Intent("epim_todo_reminder_deleted");
        // Counts receivers for the action before a stop and restart; the same count afterwards
        // means restarting registers no extra receiver.
        int receivers = shadowOf(app).getReceiversForIntent(reminder).size();
        preview.pause().stop().start().resume();
        assertEquals(receivers, shadowOf(app).getReceiversForIntent(reminder).size());
        // deleted elsewhere, as by a sync
        db.deleteTask(t.getId(), false);
        refresh();
        // A resume after the task was deleted closes the preview.
        preview.pause().resume();
        assertTrue(preview.get().isFinishing());
    }

    @Test
    public void completingARecurringTaskMakesItsNextOccurrence() {
        weekly("Weekly report");
        weekly("Standup");
        openToDo();
        // from the list's checkbox
        CheckBox box = row("Weekly report").findViewById(R.id.tree_checkbox);
        box.performClick();
        ShadowLooper.idleMainLooper();
        List<ETask> reports = live("Weekly report");
        // Completing the weekly task leaves two tasks with this subject, exactly one of them
        // completed.
        assertEquals(2, reports.size());
        assertTrue(reports.get(0).isCompleted() != reports.get(1).isCompleted());

        // from the action mode
        refresh();
        longPress("Standup");
        actionItem(R.id.menu_mark_completed);
        List<ETask> standups = live("Standup");
        assertEquals("completing from the action mode makes the next occurrence", 2, standups.size());
        ETask open = standups.get(0).isCompleted() ? standups.get(1) : standups.get(0);
        ETask closed = standups.get(0).isCompleted() ? standups.get(0) : standups.get(1);
        // The new occurrence is due exactly one week later: 604800000 ms over 86400000 ms per day
        // gives 7.
        assertEquals(7, (open.getDueTime().getTimeInMillis() - closed.getDueTime().getTimeInMillis()) / 86400000L);
    }

    @Test
    public void multiSelectTitlesTheActionModeAndDeletes() {
        ETask report = weekly("Weekly report");
        task("Buy milk", category("None"));
        task("Call the bank", category("Business"));
        openToDo();
        longPress("Buy milk");
        // The title counts selected tasks over all tasks: one of three after the first long press.
        assertEquals("1/3", actionMode().getTitle().toString());
        actionItem(R.id.menu_select_all);
        assertEquals("3/3", actionMode().getTitle().toString());
        actionItem(R.id.menu_select_none);
        // Select none closes the action mode, so the field reads null.
        assertNull(actionMode());

        longPress("Buy milk");
        // Each long press adds a row to the selection, so two tasks are deleted together.
        longPress("Weekly report");
        actionItem(R.id.menu_delete);
        confirmDelete();
        assertEquals(Collections.singletonList("Call the bank"), shown());
        // soft delete: the row stays, its reminders and repeat info go
        ETask deleted = db.getTaskDeleted(report.getId());
        // The deleted task is still stored, with its recurrence type set to 0 and no reminders
        // left.
        assertEquals(0, deleted.getRecurrence().getType());
        assertFalse(db.existingTaskOrChildrenReminder(report.getId()));

        longPress("Call the bank");
        actionItem(R.id.menu_add_as_sibling);
        Intent sibling = shadowOf(main).getNextStartedActivityForResult().intent;
        // Add as sibling starts the editor with operation 0.
        assertEquals(0, sibling.getIntExtra("operation", -1));
        // The subject is typed into the started editor and Done saves it; order 5 reads tasks in
        // manual order, as the sort test shows.
        Activity editor = start(sibling);
        ((EditText) editor.findViewById(R.id.td_edit_subject)).setText("New");
        shadowOf(editor).clickMenuItem(R.id.td_edit_menu_done);
        assertEquals("the new task comes right after the selected one", Arrays.asList("Call the bank", "New"), stored(5));
    }

    private static MotionEvent touch(int action, float x, float y) {
        // Down time and event time are 0 and meta state is 0; only the action and position matter
        // to the list.
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    /** Drags the row at from by its handle onto the row at to, as a finger does. */
    private static void drag(ListView list, int from, int to) {
        // The handle's centre is taken relative to the list: a handle at window (430, 300), 40 by
        // 40, on a list at (0, 100) gives x 450, y 220; down there, then move and up at the target
        // row's vertical centre.
        View handle = list.getChildAt(from).findViewById(R.id.drag);
        int[] at = new int[2];
        handle.getLocationInWindow(at);
        int[] origin = new int[2];
        list.getLocationInWindow(origin);
        float x = at[0] - origin[0] + handle.getWidth() / 2f;
        float y = at[1] - origin[1] + handle.getHeight() / 2f;
        View target = list.getChildAt(to);
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, target.getTop() + target.getHeight() / 2f));
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, target.getTop() + target.getHeight() / 2f));
        ShadowLooper.idleMainLooper();
    }

    private List<String> stored(int order) {
        // The database's own order for the given sort key, independent of the adapter.
        List<String> subjects = new ArrayList<>();
        for (ETask t : db.getTasks(order, false)) subjects.add(t.getSubject());
        return subjects;
    }

    @Test
    public void sortingManuallyLetsRowsBeDragged() {
        task("C", category("None"));
        task("B", category("None"));
        task("A", category("None"));
        openToDo();
        // The drag handle stays hidden until the manual sort is chosen.
        assertFalse(visible(row("A"), R.id.drag));
        sortBy("Manually");
        // "Manually" is stored as order 5, the same value stored(5) reads with.
        assertEquals(5, app.getSharedPreferences("todo_preference", Context.MODE_PRIVATE).getInt("td_pref_key_order_by", 0));
        assertEquals(Arrays.asList("A", "B", "C"), shown());
        assertTrue(visible(row("A"), R.id.drag));

        // Dragging row 0 (A) onto row 2 gives B, C, A in both the list and the database; dragging
        // row 2 (A) onto row 1 then gives B, A, C.
        drag(tree(), 0, 2);
        assertEquals(Arrays.asList("B", "C", "A"), shown());
        assertEquals(Arrays.asList("B", "C", "A"), stored(5));
        drag(tree(), 2, 1);
        assertEquals(Arrays.asList("B", "A", "C"), stored(5));
    }

    /** The first ListView under root. */
    private static ListView listIn(View root) {
        // Depth first in child order; returns the first ListView found, or null if there is none.
        if (root instanceof ListView) return (ListView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ListView found = listIn(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the row of the dialog's list whose text starts with label. */
    private static void tapRow(Dialog dialog, String label) {
        // Matches each item's toString by prefix and clicks it by position with no view, then
        // idles; a label with no match fails the test.
        ListView rows = listIn(dialog.getWindow().getDecorView());
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (rows.getAdapter().getItem(i).toString().startsWith(label)) {
                rows.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    private void sortBy(String label) {
        shadowOf(main).clickMenuItem(R.id.menu_sort);
        ShadowLooper.idleMainLooper();
        // The sort dialog is found under the "sort_dialog" tag.
        tapRow(((SortDialog) main.getSupportFragmentManager().findFragmentByTag("sort_dialog")).getDialog(), label);
    }

    @Test
    public void sortDialogStoresTheOrderAndFlipsIt() {
        task("b", category("None"));
        task("C", category("None"));
        ETask a = task("a", category("None"));
        a.setDueTime(inDays(3, 9));
        db.updateTask(a, false);
        openToDo();
        // Starting from a, b, C, choosing Title stores -1 and shows C, b, a, the reverse order.
        assertEquals(Arrays.asList("a", "b", "C"), shown());
        sortBy("Title");
        assertEquals(-1, app.getSharedPreferences("todo_preference", Context.MODE_PRIVATE).getInt("td_pref_key_order_by", 0));
        assertEquals(Arrays.asList("C", "b", "a"), shown());
        sortBy("Due date");
        // Due date stores 3 and puts "a", the only task with a due time, first.
        assertEquals(3, app.getSharedPreferences("todo_preference", Context.MODE_PRIVATE).getInt("td_pref_key_order_by", 0));
        assertEquals("a", shown().get(0));
    }

    @Test
    public void filterHidesTheUncheckedCategoriesTasks() {
        task("Call the bank", category("Business"));
        task("Buy milk", category("None"));
        openToDo();
        shadowOf(main).clickMenuItem(R.id.menu_filter);
        ShadowLooper.idleMainLooper();
        // The filter dialog is also shown under the "sort_dialog" tag.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("sort_dialog")).getDialog();
        ListView rows = listIn(dialog.getWindow().getDecorView());
        // Laid out so the dialog's rows exist as children; the Business row's show box is then
        // unchecked.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 2000);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (text(rows.getChildAt(i), R.id.category_name).equals("Business")) {
                ((CheckBox) rows.getChildAt(i).findViewById(R.id.show_category)).setChecked(false);
            }
        }
        // The neutral button reads "Select all".
        assertEquals("Select all", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // OK hides the unchecked category's task and stores the category's to-do visibility as
        // false.
        assertEquals(Collections.singletonList("Buy milk"), shown());
        assertFalse(category("Business").getToDoTaskVisibility());
    }

    @Test
    public void hideAndClearCompletedTasks() {
        ETask done = task("Old errand", category("None"));
        done.setCompleted(true);
        db.updateTask(done, false);
        task("Buy milk", category("None"));
        openToDo();
        assertEquals(2, shown().size());
        // menu_hide hides completed tasks; a second press shows them again.
        shadowOf(main).clickMenuItem(R.id.menu_hide);
        assertEquals(Collections.singletonList("Buy milk"), shown());
        shadowOf(main).clickMenuItem(R.id.menu_hide);
        assertEquals(2, shown().size());

        shadowOf(main).clickMenuItem(R.id.menu_clear);
        // Clearing completed tasks asks first; once confirmed, the task leaves the list and is
        // kept only as deleted.
        confirmDelete();
        assertEquals(Collections.singletonList("Buy milk"), shown());
        assertNotNull(db.getTaskDeleted(done.getId()));
    }

    private DueDateAdapter dueDateAdapter() {
        // Laid out at an exact 480 by 2000 so the RecyclerView binds its rows before the adapter
        // is read.
        RecyclerView list = main.findViewById(R.id.task_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return (DueDateAdapter) list.getAdapter();
    }

    private List<String> sections() {
        List<String> headers = new ArrayList<>();
        DueDateAdapter adapter = dueDateAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            DueDateAdapter.DueDateTask row = (DueDateAdapter.DueDateTask) adapter.getItem(i);
            // Section headers and task subjects come in adapter order, so a header precedes the
            // tasks it groups.
            headers.add(row.getType() == DueDateAdapter.DueDateTask.HEADER ? row.getHeader() : row.task.getSubject());
        }
        return headers;
    }

    @Test
    public void dueDateViewGroupsTasksInCollapsibleSections() {
        ETask late = task("Late", category("None"));
        late.setDueTime(inDays(-3, 9));
        db.updateTask(late, false);
        ETask today = task("Now", category("None"));
        today.setDueTime(inDays(0, 23));
        db.updateTask(today, false);
        task("Someday", category("None"));
        openToDo();
        shadowOf(main).clickMenuItem(R.id.menu_by_due_date);
        ShadowLooper.idleMainLooper();
        assertTrue(app.getSharedPreferences("todo_preference", Context.MODE_PRIVATE).getBoolean("td_pref_key_view_type_by_due_date", false));
        // Only sections that hold a task appear: the overdue task, today's 23:00 task and the
        // undated one, each under its header.
        assertEquals(Arrays.asList("Overdue", "Late", "Today", "Now", "No due date", "Someday"), sections());

        RecyclerView list = main.findViewById(R.id.task_list);
        // Clicking the first child, the Overdue header, stores the collapsed state under
        // td_pref_key_overdue.
        list.getChildAt(0).performClick();
        assertTrue(app.getSharedPreferences("todo_preference", Context.MODE_PRIVATE).getBoolean("td_pref_key_overdue", false));
        dueDateAdapter();
        // After a new layout the task row under the collapsed header has height 0.
        assertEquals(0, list.getChildAt(1).getHeight());
    }

    @Test
    public void dueDateSectionsRunAcrossTheNewYear() {
        // Today is 31 December 2026, so every due date below falls in the next year; months are
        // 0-based, so 0 is January.
        GregorianCalendar today = new GregorianCalendar(2026, GregorianCalendar.DECEMBER, 31);
        List<List<DueDateAdapter.DueDateTask>> buckets = new ArrayList<>();
        for (int i = 0; i < 10; i++) buckets.add(new ArrayList<DueDateAdapter.DueDateTask>());
        int[] expected = {2, 3, 4, 6};
        GregorianCalendar[] due = {new GregorianCalendar(2027, 0, 1, 9, 0), new GregorianCalendar(2027, 0, 2, 9, 0),
                new GregorianCalendar(2027, 0, 6, 9, 0), new GregorianCalendar(2027, 0, 20, 9, 0)};
        for (int i = 0; i < due.length; i++) {
            ETask t = new ETask(null, null, "t" + i, null, false, due[i], true, (byte) 0, Priority.MEDIUM, null, null, null, new Category());
            DueDateAdapter.classifyTask(t, 0, 0, 0, today, (ArrayList) buckets.get(0), (ArrayList) buckets.get(1),
                    (ArrayList) buckets.get(2), (ArrayList) buckets.get(3), (ArrayList) buckets.get(4), (ArrayList) buckets.get(5),
                    (ArrayList) buckets.get(6), (ArrayList) buckets.get(7), (ArrayList) buckets.get(8), (ArrayList) buckets.get(9));
            // buckets: overdue, today, tomorrow, this week, next week, this month, next month, later, ...
            int bucket = -1;
            // The last non-empty bucket is the task's section, and all buckets are cleared after
            // each task: 1 January gives 2 (tomorrow), 2 January 3 (this week), 6 January 4 (next
            // week), 20 January 6 (next month).
            for (int b = 0; b < buckets.size(); b++) if (!buckets.get(b).isEmpty()) bucket = b;
            assertEquals("t" + i, expected[i], bucket);
            for (List<DueDateAdapter.DueDateTask> b : buckets) b.clear();
        }
    }

    @Test
    public void selectAllInTheDueDateViewLeavesHiddenCategoriesAlone() {
        task("Call the bank", category("Business"));
        task("Buy milk", category("None"));
        Category business = category("Business");
        business.setToDoTaskVisibility(false);
        ContentValues hide = new ContentValues();
        hide.put("_id", business.getId());
        hide.put("show_task_todo", 0);
        // The category row's show_task_todo is set to 0 by _id, hiding Business from the list
        // before the to-do screen opens.
        db.getCategoryRepository().update(hide);
        // Stored before openToDo, so the screen opens in the due-date view.
        app.getSharedPreferences("todo_preference", Context.MODE_PRIVATE).edit().putBoolean("td_pref_key_view_type_by_due_date", true).commit();
        openToDo();
        assertEquals(Arrays.asList("No due date", "Buy milk"), sections());
        RecyclerView list = main.findViewById(R.id.task_list);
        // Child 1 is the Buy milk row under the "No due date" header; the long click starts the
        // action mode.
        list.getChildAt(1).performLongClick();
        actionItem(R.id.menu_select_all);
        actionItem(R.id.menu_delete);
        confirmDelete();
        // Select all and delete reach only shown tasks, so the hidden category's task is still
        // live.
        assertEquals("a task not shown is not deleted", 1, live("Call the bank").size());
    }

    private SearchActivity search(String query) {
        // Starts the search screen the way a search intent does, with the query in
        // SearchManager.QUERY.
        Intent intent = new Intent(app, ToDoSearchActivity.class).setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        return (SearchActivity) start(intent);
    }

    private List<String> found(SearchActivity search) {
        ListView list = search.findViewById(R.id.tasks_list);
        List<String> subjects = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) subjects.add(((ETask) list.getAdapter().getItem(i)).getSubject());
        return subjects;
    }

    @Test
    public void searchFindsTasksByTitleAndNotes() {
        task("Buy milk", category("None"));
        ETask bread = task("Bakery", category("None"));
        bread.setNotes("bread and milk");
        db.updateTask(bread, false);
        ETask done = task("Milk the cow", category("None"));
        done.setCompleted(true);
        db.updateTask(done, false);
        task("Call the bank", category("Business"));
        openToDo();
        SearchActivity search = search("milk");
        // "milk" matches in the title, in the notes and in a completed task's title ("Milk"), but
        // not in "Call the bank".
        assertEquals(3, found(search).size());
        assertFalse(found(search).contains("Call the bank"));
        // typing searches again
        SearchView typing = ReflectionHelpers.getField(search, "mSearchView");
        // Setting the query without submitting still reruns the search, reading the private
        // mSearchView field.
        typing.setQuery("bank", false);
        assertEquals(Collections.singletonList("Call the bank"), found(search));

        typing.setQuery("milk", false);
        shadowOf(search).clickMenuItem(R.id.menu_hide);
        // menu_hide drops the completed "Milk the cow", leaving two results.
        assertEquals(2, found(search).size());

        final ListView list = search.findViewById(R.id.tasks_list);
        final int at = found(search).indexOf("Buy milk");
        // The menu item supplies an AdapterContextMenuInfo for the Buy milk position, as a long
        // press on that row would.
        search.onContextItemSelected(new RoboMenuItem(R.id.td_cmenu_delete_task) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(list, at, 0);
            }
        });
        confirmDelete();
        assertEquals(Collections.singletonList("Bakery"), found(search));
    }

    @Test
    public void aRecycledSearchRowKeepsTheOtherTasksCompletion() {
        ETask done = task("Milk the cow", category("None"));
        done.setCompleted(true);
        db.updateTask(done, false);
        task("Buy milk", category("None"));
        openToDo();
        SearchActivity search = search("milk");
        ListView list = search.findViewById(R.id.tasks_list);
        int doneAt = found(search).indexOf("Milk the cow");
        // Exactly two results sit at positions 0 and 1, so 1 - doneAt is the other task, which
        // reuses the completed task's row.
        View row = list.getAdapter().getView(doneAt, null, list);
        // the row is reused for the other task
        list.getAdapter().getView(1 - doneAt, row, list);
        // Binding the reused row must not change the completed task's stored state.
        assertTrue(db.getTask(done.getId()).isCompleted());
    }

    @Test
    public void searchResultsAndQueryOutliveARotation() {
        task("Buy milk", category("None"));
        task("Call the bank", category("Business"));
        Intent intent = new Intent(app, ToDoSearchActivity.class).setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "milk");
        ActivityController<ToDoSearchActivity> controller = Robolectric.buildActivity(ToDoSearchActivity.class, intent).setup();
        // recreate builds a new instance as a rotation does; its list must still hold the earlier
        // results.
        SearchActivity search = controller.recreate().get();
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("Buy milk"), found(search));
        // a refresh after the rotation searches the same text
        refresh();
        // The pause and resume after the refresh must search the same text again.
        controller.pause().resume();
        assertEquals(Collections.singletonList("Buy milk"), found(search));
    }

    /** Runs the main looper until the screen's background task has posted its result. */
    private static void awaitBackground(Activity activity, int listId) throws InterruptedException {
        // A stale of null means any adapter set counts as done.
        awaitBackground(activity, listId, null);
    }

    /** Waits for the list's adapter to be set and to differ from stale, as each reload replaces it. */
    private static void awaitBackground(Activity activity, int listId, Object stale) throws InterruptedException {
        // Polls up to 400 times, 25 ms apart (about 10 s), idling the main looper each time; a
        // listId of 0 waits for the activity to finish instead of for an adapter.
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            Object adapter = listId != 0 ? ((ListView) activity.findViewById(listId)).getAdapter() : null;
            // A new adapter must differ from stale, because each reload replaces the adapter
            // object.
            if (listId != 0 ? adapter != null && adapter != stale : activity.isFinishing()) return;
            Thread.sleep(25);
        }
        throw new AssertionError("background task did not finish");
    }

    private List<String> categoriesShown(Activity manager) {
        ListView list = manager.findViewById(R.id.categories_manager_list);
        List<String> names = new ArrayList<>();
        // The manager lists category names in adapter order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((Category) list.getAdapter().getItem(i)).getText());
        return names;
    }

    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 2000);
    }

    @Test
    public void categoriesManagerReordersAndDeletesCategories() throws Exception {
        ETask call = task("Call the bank", category("Business"));
        openToDo();
        shadowOf(main).clickMenuItem(R.id.menu_manage_categories);
        final Activity manager = next(main);
        awaitBackground(manager, R.id.categories_manager_list);
        // "None" is not listed, though the database keeps it first.
        assertEquals(Arrays.asList("Business", "Personal", "Holiday", "Ideas", "Important", "Shopping"), categoriesShown(manager));

        ListView list = manager.findViewById(R.id.categories_manager_list);
        layOut(list);
        // Dragging row 0 (Business) onto row 1 puts Personal first, and the database order becomes
        // None, Personal, Business, Holiday.
        drag(list, 0, 1);
        assertEquals("Personal", categoriesShown(manager).get(0));
        assertEquals(Arrays.asList("None", "Personal", "Business", "Holiday"),
                names(db.getCategoryRepository().get("position ASC", new CategoryDeleted(false))).subList(0, 4));

        layOut(list);
        // After a new layout child 1 is the Business row, the one deleted through the context menu
        // with Business's id.
        final View businessRow = list.getChildAt(1);
        manager.onContextItemSelected(new RoboMenuItem(R.id.delete_category) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(businessRow, 1, category("Business").getId());
            }
        });
        // Captured before the confirm, so the wait below ends only on the reload the delete
        // triggers.
        Object stale = list.getAdapter();
        confirmDelete();
        awaitBackground(manager, R.id.categories_manager_list, stale);
        assertFalse(categoriesShown(manager).contains("Business"));
        // The deleted category's task is moved to "None", and the to-do list shows that after the
        // result comes back.
        assertEquals("None", db.getTask(call.getId()).getCategory().getText());
        manager.finish();
        returnTo(main, manager);
        assertEquals("None", ((ETask) row("Call the bank").getTag()).getCategory().getText());
    }

    private static List<String> names(List<Category> categories) {
        List<String> names = new ArrayList<>();
        for (Category c : categories) names.add(c.getText());
        return names;
    }

    @Test
    public void categoryEditorAddsRenamesAndRecolours() throws Exception {
        openToDo();
        shadowOf(main).clickMenuItem(R.id.menu_manage_categories);
        Activity manager = next(main);
        awaitBackground(manager, R.id.categories_manager_list);

        shadowOf(manager).clickMenuItem(R.id.menu_add_category);
        Activity editor = next(manager);
        ((EditText) editor.findViewById(R.id.edit_name)).setText("Garden");
        // The change button opens the colour picker, which is laid out so its views have a size
        // before the touch.
        editor.findViewById(R.id.ct_change_button).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        layOut(picker.getWindow().getDecorView());
        View colours = picker.findViewById(R.id.color_picker_view);
        // A touch at one third of the width and one tenth of the height picks the colour; Select
        // applies it.
        colours.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, colours.getWidth() / 3f, colours.getHeight() / 10f));
        picker.findViewById(R.id.color_dialog_select).performClick();
        shadowOf(editor).clickMenuItem(R.id.menu_edit_done);
        // A listId of 0 waits until the editor has finished saving.
        awaitBackground(editor, 0);
        // Captured before the result is handed back, so the wait sees the reload that result
        // triggers.
        Object stale = ((ListView) manager.findViewById(R.id.categories_manager_list)).getAdapter();
        returnTo(manager, editor);
        awaitBackground(manager, R.id.categories_manager_list, stale);
        assertTrue(categoriesShown(manager).contains("Garden"));
        int green = category("Garden").getColor();
        float[] hsv = new float[3];
        android.graphics.Color.colorToHSV(green, hsv);
        // The picked colour's hue must be about 120, within 5.
        assertEquals(120f, hsv[0], 5f);

        // rename, then pick no colour; leaving saves
        ListView list = manager.findViewById(R.id.categories_manager_list);
        int at = categoriesShown(manager).indexOf("Garden");
        list.performItemClick(null, at, 0);
        editor = next(manager);
        ((EditText) editor.findViewById(R.id.edit_name)).setText("Yard");
        editor.findViewById(R.id.ct_change_button).performClick();
        // No colour stores 0, and pressing back saves the rename.
        ShadowDialog.getLatestDialog().findViewById(R.id.color_dialog_no_color).performClick();
        editor.onBackPressed();
        awaitBackground(editor, 0);
        assertEquals(0, category("Yard").getColor());

        // a read-only category is locked
        Category locked = category("Personal");
        // Only the in-memory category passed as the extra is read-only; the editor must disable
        // both its name and its colour button.
        locked.setReadOnly(true);
        Activity view = start(new Intent(app, CategoryEditActivity.class).putExtra(CategoryEditActivity.OPERATION, CategoryEditActivity.EDIT_CATEGORY)
                .putExtra(CategoryEditActivity.CATEGORY_OBJECT, locked));
        assertFalse(view.findViewById(R.id.edit_name).isEnabled());
        assertFalse(view.findViewById(R.id.ct_change_button).isEnabled());
    }

    /** Turns the NumberDialog's wheel to n and sets it. */
    private static void pickNumber(int n) {
        // NumberPicker.setValue does not notify its listener, so the private listener is called by
        // hand with the old and new values before OK.
        NumberDialog dialog = (NumberDialog) ShadowDialog.getLatestDialog();
        NumberPicker picker = dialog.findViewById(R.id.occur_number_picker);
        int old = picker.getValue();
        picker.setValue(n);
        ReflectionHelpers.<NumberPicker.OnValueChangeListener>getField(picker, "mOnValueChangeListener").onValueChange(picker, old, n);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void recurrenceRangeIsSetInItsDialog() {
        weekly("Weekly report");
        openToDo();
        TRecurrence recurrence = live("Weekly report").get(0).getRecurrence();
        // Kept to prove that Cancel leaves the task's end date as it was.
        long end = recurrence.getEndDate().getTimeInMillis();
        // A one-slot array, so the anonymous listener can record the recurrence it is given.
        final TRecurrence[] set = new TRecurrence[1];
        RecurrenceRangeDialog.OnRangeSetListener listener = new RecurrenceRangeDialog.OnRangeSetListener() {
            @Override
            public void onRangeSet(TRecurrence r) {
                set[0] = r;
            }
        };

        RecurrenceRangeDialog range = new RecurrenceRangeDialog(main, listener, recurrence);
        range.show();
        range.findViewById(R.id.range_occur_button).performClick();
        pickNumber(4);
        range.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Choosing an occurrence count and confirming sets the count range with 4 occurrences.
        assertEquals(TRecurrence.RangeType.RANGE_OCCURRENCE, set[0].getRangeType());
        assertEquals(4, set[0].getOccurrences());

        // the count picked before a rotation is the one set after it
        range = new RecurrenceRangeDialog(main, listener, recurrence);
        range.show();
        range.findViewById(R.id.range_occur_button).performClick();
        pickNumber(6);
        ShadowLooper.idleMainLooper();
        // The state is saved after picking 6 but before OK, then restored into a new dialog, so OK
        // must set 6 and the end time from the saved bundle.
        Bundle state = range.onSaveInstanceState();
        range.dismiss();
        range = new RecurrenceRangeDialog(main, listener, recurrence);
        range.onRestoreInstanceState(state);
        range.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(6, set[0].getOccurrences());
        assertEquals(state.getLong("end_time"), set[0].getEndDate().getTimeInMillis());

        // Cleared so that a callback from the cancelled dialog would show up as non-null.
        set[0] = null;
        range = new RecurrenceRangeDialog(main, listener, recurrence);
        range.show();
        range.findViewById(R.id.range_noend_layout).performClick();
        // Tapping the no-end row checks its radio button.
        assertTrue(((RadioButton) range.findViewById(R.id.range_rb_noend)).isChecked());
        range.findViewById(R.id.range_occur_button).performClick();
        pickNumber(20);
        range.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNull(set[0]);
        assertEquals("Cancel leaves the task's end date", end, recurrence.getEndDate().getTimeInMillis());
    }

    /** Set gives the count the dialog shows: a series counted 0 (it ends within its first week) shows 1, its lowest. */
    @Test
    public void occurrenceCountSetIsTheOneShown() {
        weekly("Weekly report");
        openToDo();
        TRecurrence recurrence = live("Weekly report").get(0).getRecurrence();
        recurrence.setOccurrences(0);
        // A null listener is enough, since the range dialog's own OK is never pressed here.
        RecurrenceRangeDialog range = new RecurrenceRangeDialog(main, null, recurrence);
        range.show();
        range.findViewById(R.id.range_occur_button).performClick();
        NumberDialog dialog = (NumberDialog) ShadowDialog.getLatestDialog();
        // A stored count of 0 shows as 1 in the picker, and OK writes "1" on the button.
        assertEquals(1, ((NumberPicker) dialog.findViewById(R.id.occur_number_picker)).getValue());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("1", ((TextView) range.findViewById(R.id.range_occur_button)).getText().toString());
    }

    @Test
    public void recurrenceRulesDecideTheNextOccurrence() {
        TRecurrence daily = new TRecurrence(TRecurrence.TYPE_DAILY);
        daily.setStartTime(inDays(0, 15));
        daily.setType(TRecurrence.TYPE_DAILY);
        daily.setRange(TRecurrence.RangeType.RANGE_END_DATE);
        daily.setEndDate(inDays(1, 9));
        // The series starts today at 15:00, so its next day is tomorrow at 15:00; an end tomorrow
        // at 09:00 still has it, an end today at 20:00 does not, and no end always does.
        assertTrue("tomorrow's occurrence is on the end date", daily.hasNext());
        daily.setEndDate(inDays(0, 20));
        assertFalse(daily.hasNext());
        daily.setRange(TRecurrence.RangeType.RANGE_NO_END_DATE);
        assertTrue("a series without end always goes on", daily.hasNext());
    }

    @Test
    public void unsavedModelsHashSortAndParcel() {
        Category stored = category("Business");
        // A copy with null ids and the same fields must equal the stored category and be found by
        // a HashSet holding it.
        Category unsaved = new Category(null, null, stored.getColor(), stored.getText(), false, stored.isReadOnly(),
                stored.getToDoTaskVisibility(), 0L, stored.getIndex());
        assertEquals(stored, unsaved);
        assertTrue(new HashSet<>(Collections.singletonList(stored)).contains(unsaved));

        ETask undated = task("Undated", category("None"));
        ETask dated = task("Dated", category("None"));
        dated.setDueTime(new GregorianCalendar(2027, 0, 4, 9, 0));
        List<ETask> tasks = new ArrayList<>(Arrays.asList(undated, dated));
        // Sorting puts the task with a due time before the one without.
        Collections.sort(tasks);
        assertEquals(Arrays.asList(dated, undated), tasks);

        Parcel parcel = Parcel.obtain();
        new TRecurrence(TRecurrence.TYPE_CUSTOM).writeToParcel(parcel, 0);
        // Rewinds the parcel before reading, so the recurrence read back keeps TYPE_CUSTOM.
        parcel.setDataPosition(0);
        assertEquals(TRecurrence.TYPE_CUSTOM, TRecurrence.CREATOR.createFromParcel(parcel).getType());
        parcel.recycle();
    }

    /** The to-do settings screen, as the app's settings open it. */
    private PreferenceFragment openSettings() {
        // Settings opens the app's settings screen; clicking its to-do entry starts the to-do
        // settings screen, whose fragment is found by tag.
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Activity epim = next(main);
        PreferenceFragment all = (PreferenceFragment) epim.getFragmentManager().findFragmentByTag("EpimPreferenceFragment");
        Preference todo = all.findPreference(app.getString(R.string.epim_settings_key_todo));
        todo.getOnPreferenceClickListener().onPreferenceClick(todo);
        Activity settings = start(shadowOf(epim).getNextStartedActivity());
        return (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("ToDoPreferenceFragment");
    }

    private static void change(ListPreference preference, String value) {
        // The value is set only when the change listener accepts it, as a ListPreference does on a
        // real pick.
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) preference.setValue(value);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void toDoSettingsAreChangedInTheirScreen() {
        openToDo();
        PreferenceFragment settings = openSettings();
        ListPreference lines = (ListPreference) settings.findPreference("td_pref_key_max_lines_notes");
        change(lines, "3");
        assertEquals("3", app.getSharedPreferences("todo_preference", Context.MODE_PRIVATE).getString("td_pref_key_max_lines_notes", null));
        // The summary shows the chosen value; 300000 ms is 5 minutes, shown as "Every 5 minutes".
        assertEquals("3", lines.getSummary().toString());
        ListPreference repeat = (ListPreference) settings.findPreference("epim_pref_key_reminder_repeat_interval");
        change(repeat, "300000");
        assertEquals("Every 5 minutes", repeat.getSummary().toString());
        // from API 26 the reminder's sound and vibration are the notification channel's
        Preference channel = settings.findPreference("epim_pref_key_ringtone_v26");
        // The ringtone entry opens the system's notification channel settings.
        channel.getOnPreferenceClickListener().onPreferenceClick(channel);
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, shadowOf(settings.getActivity()).getNextStartedActivity().getAction());
    }

    @Test
    public void autoDeleteRemovesCompletedTasks() throws Exception {
        ETask done = task("Old errand", category("None"));
        done.setCompleted(true);
        db.updateTask(done, false);
        openToDo();
        ListPreference auto = (ListPreference) openSettings().findPreference("td_pref_key_auto_delete");
        // 86400000 ms is one day: the next alarm is due about a day from now, within 60 s.
        change(auto, "86400000");
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(86400000L, alarm.triggerAtTime - System.currentTimeMillis(), 60000L);
        // Choosing the setting alone does not delete; the completed task goes only when the alarm
        // fires.
        assertNotNull(db.getTask(done.getId()));
        assertTrue(shown().contains("Old errand"));
        // Firing the alarm's PendingIntent deletes the completed task, which then remains only as
        // deleted.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        assertNull(db.getTask(done.getId()));
        assertNotNull(db.getTaskDeleted(done.getId()));
        assertFalse(shown().contains("Old errand"));
        // the setting keeps going: a task completed now goes at the next firing
        ETask later = task("Later errand", category("None"));
        later.setCompleted(true);
        db.updateTask(later, false);
        // After firing, the next alarm is again a day away and removes a task completed in
        // between.
        alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(86400000L, alarm.triggerAtTime - System.currentTimeMillis(), 60000L);
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        assertNull(db.getTask(later.getId()));

        // "at once": completing a task deletes it
        change(auto, "0");
        // Choosing "0" asks for confirmation first; once confirmed, checking a task off deletes it
        // at once.
        confirmDelete();
        ETask milk = task("Buy milk", category("None"));
        refresh();
        ((CheckBox) row("Buy milk").findViewById(R.id.tree_checkbox)).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(db.getTask(milk.getId()));
    }

    @Test
    public void clearingCompletedTasksKeepsTheManualOrder() {
        String[] subjects = {"A", "B", "C", "D", "E"};
        for (int i = 0; i < subjects.length; i++) {
            ETask t = new ETask(null, null, subjects[i], null, false, null, false, (byte) 0, Priority.MEDIUM, null, null, null, category("None"));
            // Manual indexes 1 to 5, read in that order since order 5 is stored before the list
            // opens.
            t.setIndex(i + 1);
            db.addTask(t);
        }
        app.getSharedPreferences("todo_preference", Context.MODE_PRIVATE).edit().putInt("td_pref_key_order_by", 5).commit();
        openToDo();
        // Clears A and B in one round and E in a second round, confirming each clear.
        for (String[] done : new String[][]{{"A", "B"}, {"E"}}) {
            for (String subject : done) {
                ((CheckBox) row(subject).findViewById(R.id.tree_checkbox)).performClick();
                ShadowLooper.idleMainLooper();
            }
            shadowOf(main).clickMenuItem(R.id.menu_clear);
            confirmDelete();
        }
        List<ETask> left = db.getTasks(5, false);
        assertEquals(Arrays.asList("C", "D"), stored(5));
        // The tasks left are numbered again from 1: C gets 1 and D gets 2.
        assertEquals(1, left.get(0).getIndex());
        assertEquals(2, left.get(1).getIndex());
    }

    @Test
    public void categoryAdaptersFollowTheirNewList() {
        openToDo();
        List<Category> two = db.getCategoryRepository().get("position ASC", new CategoryDeleted(false)).subList(0, 2);
        SelectCategoryAdapter adapter = new SelectCategoryAdapter(main, new ArrayList<>(two));
        List<Category> all = db.getCategoryRepository().get("position ASC", new CategoryDeleted(false));
        adapter.setList(all);
        // After setList the selection adapter counts one row more than the categories, and the
        // last category's row shows its name.
        assertEquals(all.size() + 1, adapter.getCount());
        View row = adapter.getView(all.size() - 1, null, new ListView(main));
        assertEquals(all.get(all.size() - 1).getText(), text(row, R.id.category_item_text));

        CategoryManagerAdapter manager = new CategoryManagerAdapter(main, new ArrayList<>(two));
        manager.setList(all);
        // The manager adapter counts exactly the categories of the new list.
        assertEquals(all.size(), manager.getCount());
    }
}
