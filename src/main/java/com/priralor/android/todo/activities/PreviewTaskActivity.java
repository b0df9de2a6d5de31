/*
 * Shows one to-do task read-only and lets the user toggle its completion, open it for editing or
 * delete it, then reports through the activity result whether anything changed. onCreate takes the
 * task from retained state, from the intent's parcelable or from the database by id, and initForm
 * binds every view from it. updateForm reloads the task by id and runs initForm again. A
 * content-changed broadcast only sets flagToUpdate, which onResume consumes, while a
 * reminder-deleted broadcast reloads at once. The changed flag picks RESULT_OK over
 * RESULT_CANCELED on the back, reload and edit paths.
 */
package com.priralor.android.todo.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.priralor.android.outlooksyncm.R;
import com.priralor.android.outlooksyncm.dialogs.DeleteDialog;
import com.priralor.android.outlooksyncm.managers.WidgetsManager;
import com.priralor.android.outlooksyncm.receivers.ReminderReceiver;
import com.priralor.android.todo.adapters.SelectPriorityAdapter;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.fragments.ToDoPreferenceFragment;
import com.priralor.android.todo.models.ETask;
import com.priralor.android.todo.models.Priority;
import com.priralor.android.todo.models.TRecurrence;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class PreviewTaskActivity extends AppCompatActivity {
    public static final int REQUEST_PREVIEW_TASK = 18;
    public static final String TAG = "PreviewTaskActivity";

    /**
     * Intent extra keys read in onCreate; the parcelable under TASK_OBJECT wins, and TASK_ID is
     * only used to load from the database when no parcelable was passed.
     */
    public static final String TASK_OBJECT = "task_object";
    public static final String TASK_ID = "task_id";

    /**
     * Added in raw pixels to each side of the checkbox hit rectangle, so a 40x40 checkbox gets a
     * 140x140 touch area.
     */
    private static final int DELEGATE_AREA_SIZE = 50;

    /**
     * Replaced by updateForm on each reload; the checkbox listener and the delete dialog read this
     * field, so they always act on the latest loaded copy.
     */
    private ETask mTask;
    private DBTasksHelper dbHelper;

    private CheckBox checkBox;

    /**
     * Localized names loaded once in onCreate and handed to getTimeText; day arrays are indexed by
     * day of week minus one, month arrays by a zero-based month.
     */
    private String[] months;
    private String[] monthsAbb;
    private String[] daysOfWeek;
    private String[] daysOfWeekAbb;

    private BroadcastReceiver contentReceiver;
    private BroadcastReceiver reminderReceiver;
    /**
     * Set by the content receiver and cleared in onResume, so a reload waits until the screen is
     * visible again; kept across configuration changes through LastConfiguration.
     */
    private boolean flagToUpdate;
    /**
     * Becomes true after a completion toggle, a deletion or an accepted edit, and decides between
     * RESULT_OK and RESULT_CANCELED when the screen closes.
     */
    private boolean changed;

    private int activeTextColor;
    private int inactiveTextColor;

    /**
     * Static and reassigned in each onCreate from the current locale settings; getTimeText gets
     * the time format as a parameter instead of reading this field.
     */
    private static java.text.DateFormat dateFormat;
    private static java.text.DateFormat timeFormat;

    private Drawable checkBoxFullBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.td_preview_task);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle("");

        dateFormat = android.text.format.DateFormat.getDateFormat(this.getApplicationContext());
        timeFormat = android.text.format.DateFormat.getTimeFormat(this.getApplicationContext());

        daysOfWeek = getResources().getStringArray(R.array.days_of_week);
        daysOfWeekAbb = getResources().getStringArray(R.array.days_of_week_abb);
        months = getResources().getStringArray(R.array.months);
        monthsAbb = getResources().getStringArray(R.array.months_abb);

        dbHelper = DBTasksHelper.getInstance(this);

        // The order of these attributes fixes the indices 0, 1 and 2 read below.
        int[] attrs = new int[] {R.attr.activeText_color, R.attr.inactiveText_color, R.attr.td_checkbox_full};
        TypedArray ta = getTheme().obtainStyledAttributes(attrs);
        activeTextColor = ta.getColor(0, Color.BLACK);
        inactiveTextColor = ta.getColor(1, Color.DKGRAY);
        checkBoxFullBackground = ta.getDrawable(2);
        ta.recycle();

        // Non-null only after a configuration change; restoring from it skips the intent extras
        // and the database read and keeps both flags.
        LastConfiguration lc = (LastConfiguration) getLastCustomNonConfigurationInstance();
        if(lc != null) {
            mTask = lc.task;
            flagToUpdate = lc.flagToUpdate;
            changed = lc.changed;
        } else {
            Bundle extras = getIntent().getExtras();

            mTask = extras.getParcelable(TASK_OBJECT);
            // -1 marks a missing id, so the database is queried only when a real id came with the
            // intent.
            long id = extras.getLong(TASK_ID, -1);
            if (mTask == null && id != -1) {
                mTask = dbHelper.getTask(id);
            }

            flagToUpdate = false;
            changed = false;
        }

        // With neither a parcelable nor a task found by id there is nothing to show, so the screen
        // closes as cancelled.
        if (mTask != null)
            initForm();
        else {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receivers stay registered until onDestroy, so a restart keeps the ones it has.
        if (contentReceiver != null) return;

        contentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only flags the change; the reload runs in onResume so a background screen does
                // not rebuild views it isn't showing.
                flagToUpdate = true;
            }
        };
        reminderReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unlike content changes, a deleted reminder reloads the form immediately, even
                // while the activity is stopped.
                updateForm();
            }
        };

        // These action strings must match what the senders broadcast, or the screen never hears
        // about changes.
        registerReceiver(contentReceiver, new IntentFilter("todotree_content_changed"));
        registerReceiver(reminderReceiver, new IntentFilter("epim_todo_reminder_deleted"));
    }

    @Override
    protected void onResume() {
        // The flag is cleared before updateForm, so one change causes one reload even if the
        // reload closes the screen.
        if (flagToUpdate) {
            flagToUpdate = false;
            updateForm();
        }

        super.onResume();
    }

    /**
     * Runs from onCreate and again from updateForm on every reload, binding each view from mTask;
     * it only ever hides optional rows with GONE.
     */
    private void initForm() {
        checkBox = findViewById(R.id.task_completed);
        ImageView priorityImageView = findViewById(R.id.task_priority_img);
        final TextView subjectTextView = findViewById(R.id.task_subject_text);
        final TextView timeTextView = findViewById(R.id.task_time_text);
        ImageView catImageView = findViewById(R.id.task_category_img);
        LinearLayout remLayout = findViewById(R.id.remider_layout);
        LinearLayout recLayout = findViewById(R.id.recurrence_layout);
        LinearLayout notesLayout = findViewById(R.id.notes_layout);
        TextView remTextView = findViewById(R.id.task_reminder_text);
        TextView recTextView = findViewById(R.id.task_recurrence_text);
        TextView notesTextView = findViewById(R.id.task_notes_text);

        View cardView = findViewById(R.id.card_view_2);

        // enlarge the touch area of the checkbox
        ((View) checkBox.getParent()).post(new Runnable() {
            public void run() {
                Rect bounds = new Rect();
                CheckBox button = checkBox;
                button.getHitRect(bounds);

                bounds.top -= DELEGATE_AREA_SIZE;
                bounds.bottom += DELEGATE_AREA_SIZE;
                bounds.left -= DELEGATE_AREA_SIZE;
                bounds.right += DELEGATE_AREA_SIZE;

                TouchDelegate touchDelegate = new TouchDelegate(bounds, button);
                // The delegate is installed on the parent, which then forwards touches in the
                // enlarged area to the checkbox.
                if (View.class.isInstance(button.getParent())) {
                    ((View) button.getParent()).setTouchDelegate(touchDelegate);
                }
            }
        });

        // The strip shows the category color, and a transparent category hides it entirely.
        catImageView.setBackgroundColor(mTask.getCategory().getColor());
        if (mTask.getCategory().getColor() == Color.TRANSPARENT)
            catImageView.setVisibility(View.GONE);


        // a reload must not fire the listener of the previous initForm
        checkBox.setOnCheckedChangeListener(null);
        // Setting the state before attaching the new listener keeps the initial bind from writing
        // to the database.
        checkBox.setChecked(mTask.isCompleted());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setBackground exists from API 16; older devices use the deprecated
                // setBackgroundDrawable to clear the background.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    checkBox.setBackground(null);
                } else {
                    checkBox.setBackgroundDrawable(null);
                }

                mTask.setCompleted(isChecked);
                // An empty subject keeps the no-title placeholder styling from initForm, so no
                // strike-through or overdue color is applied.
                if (mTask.getSubject().length() > 0) {
                    if (isChecked) {
                        subjectTextView.setPaintFlags(subjectTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        subjectTextView.setTextColor(getResources().getColor(android.R.color.darker_gray));
                    } else {
                        // Copying the time view's paint flags drops the strike-through, since that
                        // view never gets the flag.
                        subjectTextView.setPaintFlags(timeTextView.getPaintFlags());
                        subjectTextView.setTextColor(activeTextColor);
                        // Same overdue rule as in initForm: a timed task is overdue one minute
                        // after its due time, a date-only one a day after it; a task due at 10:00
                        // turns red from 10:01.
                        if (mTask.getDueTime() != null) {
                            GregorianCalendar cal = (GregorianCalendar) mTask.getDueTime().clone();
                            if (mTask.isEnabledDueTime()) {
                                cal.add(Calendar.MINUTE, 1);
                            } else {
                                cal.add(Calendar.DAY_OF_YEAR, 1);
                            }
                            if (!cal.getTime().after(new Date()))
                                subjectTextView.setTextColor(getResources().getColor(R.color.overdue_task));
                        }
                    }
                }

                // The new completion state is written for the task and its children.
                dbHelper.changeCompletionTaskWithChildren(mTask.getId(), isChecked);

                // Completing a recurring task spawns the next occurrence and then sets this one to
                // TYPE_NONE and saves it, so unchecking and checking again cannot spawn a second
                // one.
                if(isChecked && mTask.getRecurrence().getType() != TRecurrence.TYPE_NONE) {
                    dbHelper.createNextTaskFromSeries(mTask);
                    mTask.getRecurrence().setType(TRecurrence.TYPE_NONE);
                    dbHelper.updateTask(mTask, true);
                }

                // Broadcasts to ReminderReceiver and refreshes the widgets so both reflect the new
                // completion state.
                updateReminderReceiver();
                WidgetsManager.updateToDoWidgets(getApplicationContext());

                changed = true;

                // With the delete-completed-right-now preference on, checking the task closes the
                // preview with RESULT_OK.
                if (isChecked && ToDoPreferenceFragment.deleteCompletedRightNow(getApplicationContext())) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }
        });

        // Medium priority shows no icon; other priorities map through recalcId, and only indices
        // 0, 1, 3 and 4 set an image.
        if (mTask.getPriority() == Priority.MEDIUM) {
            priorityImageView.setVisibility(View.GONE);
        } else {
            TypedArray priorityImages = getResources().obtainTypedArray(R.array.priority_images);
            int id = SelectPriorityAdapter.recalcId(mTask.getPriority().getId());
            if (id == 0 || id == 1 || id == 3 || id == 4) {
                priorityImageView.setImageResource(priorityImages.getResourceId(id, 0));
            }
            priorityImages.recycle();
        }
        if(mTask.getSubject().length() > 0) {
            subjectTextView.setText(mTask.getSubject());
            if(mTask.isCompleted()) {
                subjectTextView.setPaintFlags(subjectTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                subjectTextView.setTextColor(getResources().getColor(android.R.color.darker_gray));
            } else {
                subjectTextView.setTextColor(activeTextColor);
                if (mTask.getDueTime() != null) {
                    GregorianCalendar cal = (GregorianCalendar) mTask.getDueTime().clone();
                    if (mTask.isEnabledDueTime()) {
                        cal.add(Calendar.MINUTE, 1);
                    } else {
                        cal.add(Calendar.DAY_OF_YEAR, 1);
                    }
                    if (!cal.getTime().after(new Date()))
                        subjectTextView.setTextColor(getResources().getColor(R.color.overdue_task));
                }
            }
        } else {
            subjectTextView.setText(getText(R.string.no_title));
            subjectTextView.setTextColor(inactiveTextColor);
        }
        // The time row appears only if the task has a start or a due time.
        if(mTask.getStartTime() == null && mTask.getDueTime() == null) {
            timeTextView.setVisibility(View.GONE);
        } else {
            String today = getString(R.string.today);
            String tomorrow = getString(R.string.tomorrow);
            String yesterday = getString(R.string.yesterday);

            String formatStart = getString(R.string.td_format_start);
            String formatDue = getString(R.string.td_format_due);

            timeTextView.setText(getTimeText(mTask, monthsAbb, daysOfWeekAbb, months, daysOfWeek, today, tomorrow,
                    yesterday, formatStart, formatDue, timeFormat));
        }

        // Reminders are joined as "date time" pairs separated by ", ", and the row is hidden for a
        // completed task.
        if(mTask.getRemindersTime().size() > 0) {
            StringBuilder remText = new StringBuilder();
            for(int i = 0; i < mTask.getRemindersTime().size(); i++) {
                GregorianCalendar dateCalendar = mTask.getRemindersTime().get(i);
                remText.append(dateFormat.format(dateCalendar.getTime())).append(' ')
                        .append(timeFormat.format(dateCalendar.getTime()));
                if(i < mTask.getRemindersTime().size() - 1) {
                    remText.append(", ");
                }
            }


            remTextView.setText(remText.toString());
            if (mTask.isCompleted()) remLayout.setVisibility(View.GONE);
        } else {
            remLayout.setVisibility(View.GONE);
        }

        // TYPE_NONE hides the recurrence row.
        if(mTask.getRecurrence().getType() != TRecurrence.TYPE_NONE) {
            // TYPE_CUSTOM uses the custom label instead of indexing the recurrence array. Other
            // types index that array directly.
            if(mTask.getRecurrence().getType() == TRecurrence.TYPE_CUSTOM) {
                recTextView.setText(getResources().getString(R.string.recurrence_type_custom));
            } else {
                // The recurrence type is used directly as an index into the array
                // getValuesRecurrence builds from the start date.
                recTextView.setText(TRecurrence.getValuesRecurrence(this, R.array.recurrences_old, mTask.getRecurrence().getStartDate())[mTask.getRecurrence().getType()]);
            }
        } else {
            recLayout.setVisibility(View.GONE);
        }

        // Notes are the only content of the second card, so empty or null notes hide the whole
        // card.
        boolean visibleNotes = true;
        if(mTask.getNotes() != null && mTask.getNotes().length() > 0) {
            notesTextView.setText(mTask.getNotes());
        } else {
            notesLayout.setVisibility(View.GONE);
            visibleNotes = false;
        }
        if (!visibleNotes) {
            cardView.setVisibility(View.GONE);
        }
    }

    /**
     * Reloads the task by id and rebuilds every view from it. A task deleted elsewhere closes the
     * screen.
     */
    private void updateForm() {
        // Reads by id so edits made elsewhere replace the in-memory copy before initForm rebinds.
        ETask task = dbHelper.getTask(mTask.getId());
        if (task == null) {
            // The task was deleted elsewhere; the result still reports OK if this screen had
            // already changed something.
            setResult(changed ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
            finish();
            return;
        }
        mTask = task;
        initForm();
    }

    /**
     * Public and static so other screens can build the same text from their own resources. Start
     * and due dates become today, tomorrow or yesterday when they fall on those days, otherwise
     * "day, month date" with the year added if either date is outside the current year. Full names
     * are used for one-day tasks or when neither time is enabled, abbreviations otherwise. Returns
     * null when neither date exists.
     */
    public static CharSequence getTimeText(final ETask task, final String[] monthsAbb, final String[] daysOfWeekAbb,
                                           final String[] months, final String[] daysOfWeek,
                                           final String today, final String tomorrow, final String yesterday,
                                           final String formatStart, final String formatDue, java.text.DateFormat timeFormat) {
        // Reference days for the today, tomorrow and yesterday labels, built from the current
        // clock at call time.
        GregorianCalendar currentCalendar = new GregorianCalendar();
        GregorianCalendar tomorrowCalendar = new GregorianCalendar();
        GregorianCalendar yesterdayCalendar = new GregorianCalendar();
        tomorrowCalendar.add(Calendar.DAY_OF_YEAR, 1);
        yesterdayCalendar.add(Calendar.DAY_OF_YEAR, -1);

        //check if it is one day task
        boolean showYear = false;
        boolean sameDay = false;
        // A task counts as one-day only when both dates exist and fall on the same day.
        if (task.getStartTime() != null && task.getDueTime() != null)
            sameDay = ETask.isOneday(task.getStartTime(), task.getDueTime());
        showYear = ((task.getStartTime() != null) && (task.getStartYear() != currentCalendar.get(Calendar.YEAR)))
                || ((task.getDueTime() != null) && (task.getDueYear() != currentCalendar.get(Calendar.YEAR)));

        String startTimeText = null;
        String dueTimeText = null;
        String[] monthNames;
        String[] dayNames;

        // Reads as sameDay || (no start time && no due time).
        if (sameDay || (!task.isEnabledStartTime()) && (!task.isEnabledDueTime())) {
            monthNames = months;
            dayNames = daysOfWeek;
        } else {
            monthNames = monthsAbb;
            dayNames = daysOfWeekAbb;
        }

        if (task.getStartTime() == null)
            startTimeText = null;
        else if (ETask.isOneday(task.getStartTime(), currentCalendar))
            startTimeText = today;
        else if (ETask.isOneday(task.getStartTime(), tomorrowCalendar))
            startTimeText = tomorrow;
        else if (ETask.isOneday(task.getStartTime(), yesterdayCalendar))
            startTimeText = yesterday;
        else {
            // Day of week minus one because it is one-based, while the month is used as a
            // zero-based index.
            startTimeText = dayNames[task.getStartDayOfWeek() - 1]
                    + ", " + monthNames[task.getStartMonth()] + " " + task.getStartDate();
            if (showYear)
                startTimeText += (", " + task.getStartYear());
        }
        if (startTimeText != null && task.isEnabledStartTime()) {
            startTimeText += (" " + timeFormat.format(task.getStartTime().getTime()));
        }

        // For a one-day task the due date is dropped, but an enabled due time is still appended
        // below, so both times enabled gives "Today 09:00 - 17:00".
        if (task.getDueTime() == null || sameDay)
            dueTimeText = null;
        else if (ETask.isOneday(task.getDueTime(), currentCalendar))
            dueTimeText = today;
        else if (ETask.isOneday(task.getDueTime(), tomorrowCalendar))
            dueTimeText = tomorrow;
        else if (ETask.isOneday(task.getDueTime(), yesterdayCalendar))
            dueTimeText = yesterday;
        else {
            dueTimeText = dayNames[task.getDueDayOfWeek() - 1]
                    + ", " + monthNames[task.getDueMonth()] + " " + task.getDueDate();
            if (showYear)
                dueTimeText += (", " + task.getDueYear());
        }
        if (task.isEnabledDueTime() && task.getDueTime() != null) {
            // With the due date suppressed only the time remains, so no leading ", " is added.
            dueTimeText = (dueTimeText != null ? dueTimeText + ", " : "") + timeFormat.format(task.getDueTime().getTime());
        }

        String timeText;
        if (startTimeText != null && dueTimeText != null) {
            timeText = String.format("%s - %s", startTimeText, dueTimeText);
        } else if (startTimeText != null) {
            // A one-day task with only a start part shows it as is; otherwise formatStart must
            // hold one %s for the start text.
            timeText = sameDay ? startTimeText : String.format(formatStart, startTimeText);
        } else if (dueTimeText != null) {
            // formatDue must hold one %s placeholder for the due text.
            timeText = String.format(formatDue, dueTimeText);
        } else {
            timeText = null;
        }

        return timeText;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.td_menu_preview_task, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button goes through onBackPressed so the result is set the same way as for Back.
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        if (item.getItemId() == R.id.menu_preview_edit) {
            startEditTaskActivity(mTask, TaskEditActivity.EDIT_TASK);
            return true;
        } else if (item.getItemId() == R.id.menu_preview_delete) {
            showDeleteTaskDialog(mTask);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void startEditTaskActivity(ETask task, int operation) {
        Intent editIntent = new Intent(PreviewTaskActivity.this, TaskEditActivity.class);
        editIntent.putExtra("operation", operation);
        editIntent.putExtra("task_object", task);
        // Request code 17 is the one onActivityResult handles.
        startActivityForResult(editIntent, 17);
    }

    private void showDeleteTaskDialog(ETask task) {
        DeleteDialog deleteDialog = new DeleteDialog(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletes by the id of mTask, which is the task passed in from the menu.
                dbHelper.deleteTask(mTask.getId(), false);

                updateReminderReceiver();
                WidgetsManager.updateToDoWidgets(getApplicationContext());

                changed = true;
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
        // The subject is inserted into the confirmation message through the string's format
        // placeholder.
        deleteDialog.setMessage(String.format(getText(R.string.td_sure_to_delete).toString(), task.getSubject()));
        deleteDialog.show();
    }

    private void updateReminderReceiver() {
        Intent intentReceiver= new Intent(PreviewTaskActivity.this, ReminderReceiver.class);
        intentReceiver.putExtra("operation", "0");
        sendBroadcast(intentReceiver);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Carries the task and both flags over a configuration change; onCreate reads them back.
        return new LastConfiguration(mTask, flagToUpdate, changed);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any return from the editor closes the preview with RESULT_OK and forwards the editor's
        // data; changed becomes true only on RESULT_OK.
        switch (requestCode){
            case 17 :
                if(resultCode == Activity.RESULT_OK) {
                    changed = true;
                }
                setResult(Activity.RESULT_OK, data);
                finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super.onBackPressed, which finishes the activity.
        setResult(changed ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Null checks cover a screen that closed in onCreate before onStart registered anything;
        // nulling the fields lets onStart register fresh receivers.
        if (reminderReceiver != null) {
            unregisterReceiver(reminderReceiver);
            reminderReceiver = null;
        }

        if (contentReceiver != null) {
            unregisterReceiver(contentReceiver);
            contentReceiver = null;
        }

        super.onDestroy();
    }

    /**
     * Holder for the state kept across configuration changes: the task plus the reload and changed
     * flags.
     */
    private class LastConfiguration {
        ETask task;
        boolean flagToUpdate;
        boolean changed;

        public LastConfiguration(ETask task, boolean flagToUpdate, boolean changed) {
            this.task = task;
            this.flagToUpdate = flagToUpdate;
            this.changed = changed;
        }
    }

}
