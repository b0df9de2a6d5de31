/*
 * Supplies the rows of a to-do widget's list, with tasks optionally grouped under due-date
 * headers. onDataSetChanged runs prepareData, which resolves the sort order, fetches tasks from
 * the tasks database with completed ones optionally hidden, and hands them to addTask. addTask
 * sorts the tasks into buckets and appends them, bucket by bucket in a fixed order, to mItems.
 * getViewAt builds either a header row or a task row from mItems, using resources loaded once in
 * the constructor: priority images, month and weekday abbreviations, and the overdue color.
 * onDestroy recycles the priority image array, so no rows can be built after it.
 */
package com.priralor.android.outlooksyncm.appwidget.services;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.priralor.android.outlooksyncm.R;
import com.priralor.android.outlooksyncm.appwidget.activities.ToDoWidgetConfigActivity;
import com.priralor.android.outlooksyncm.appwidget.providers.ToDoWidgetProvider;
import com.priralor.android.todo.adapters.DueDateAdapter;
import com.priralor.android.todo.adapters.SelectPriorityAdapter;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.fragments.ToDoPreferenceFragment;
import com.priralor.android.todo.models.ETask;
import com.priralor.android.todo.models.Priority;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

class ToDoListViewFactory implements RemoteViewsService.RemoteViewsFactory {

    private Context mContext;

    private DBTasksHelper mDBHelper;
    /**
     * Holds header entries and task entries in display order; a row's position in the widget
     * equals its index here.
     */
    private ArrayList<DueDateAdapter.DueDateTask> mItems;

    /**
     * monthsAbb is indexed directly by getStartMonth/getDueMonth, and daysOfWeekAbb by
     * getStartDayOfWeek/getDueDayOfWeek minus one, so the day values are expected to start at 1.
     */
    private String[] monthsAbb, daysOfWeekAbb;

    /**
     * This field is static but assigned in every constructor, so all instances share the color
     * loaded by the most recently built one.
     */
    private static int overdueTextColorDark;
    private static final int activeTextColorLight = Color.BLACK;
    private static final int ALARM_RES_LIGHT = R.drawable.alarm_light;
    private static final int REPEAT_RES_LIGHT = R.drawable.repeat_light;
    private static final int REPEAT_RES_DARK = R.drawable.repeat;
    private static final int BTN_CHECK_OFF_RES_LIGHT = R.drawable.ic_check_box_outline_blank_light_18dp;
    private static final int BTN_CHECK_ON_RES_LIGHT = R.drawable.ic_check_box_light_18dp;

    /**
     * Priority icon ids, indexed through SelectPriorityAdapter.recalcId; recycled in onDestroy.
     */
    private TypedArray images;

    private static final String TAG = "ToDoListViewFactory";
    public static final int MAX_COUNT_LIST_LEVELS = 4;
    private int mAppWidgetId;
    private int mMaxLines;
    private List<ETask> taskList;

    public ToDoListViewFactory(Context context, Intent intent) {
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        SharedPreferences preferences = context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE);

        int mTheme = Integer.parseInt(preferences.getString(context.getString(R.string.epim_settings_key_theme), "0"));

        // The max-lines preference comes back as text and is parsed to an int. It is read only
        // here, so a later change needs a new factory to take effect.
        mMaxLines = Integer.parseInt(ToDoWidgetConfigActivity.loadPref(context, mAppWidgetId, ToDoWidgetConfigActivity.PREF_MAX_LINES, ToDoWidgetConfigActivity.DEFAULT_MAX_LINES));

        mContext = context;

        // The tasks database helper is fetched once; every refresh in prepareData queries through
        // it.
        mDBHelper = DBTasksHelper.getInstance(context);
        mItems = new ArrayList<>();

        overdueTextColorDark = mContext.getResources().getColor(R.color.overdue_task);
        images = mContext.getResources().obtainTypedArray(R.array.priority_images);
        monthsAbb = mContext.getResources().getStringArray(R.array.months_abb);
        daysOfWeekAbb = mContext.getResources().getStringArray(R.array.days_of_week_abb);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {

        RemoteViews rowView;

        // Positions past the end of the list fall through to an empty task layout.
        if(mItems.size() > position) {

            DueDateAdapter.DueDateTask dueDateTask = mItems.get(position);
            // type 0 is a header row
            if (dueDateTask.getType() == DueDateAdapter.DueDateTask.HEADER) {
                rowView = new RemoteViews(mContext.getPackageName(), R.layout.wd_todo_widget_listview_header);

                //set header
                rowView.setTextColor(R.id.header, Color.parseColor("#8a000000"));
                rowView.setTextViewText(R.id.header, dueDateTask.header);
            }
            else {
                // Task rows get their own layout. It differs from the header layout, matching the
                // two view types declared in getViewTypeCount.
                ETask task = dueDateTask.task;

                rowView = new RemoteViews(mContext.getPackageName(), R.layout.wd_todo_widget_listview_task_item);

                // The check icon shows the current state, while the fill-in intent below asks for
                // the opposite state, so a tap on the box toggles completion.
                if (task.isCompleted()) {
                    rowView.setImageViewResource(R.id.task_check_btn, BTN_CHECK_ON_RES_LIGHT);
                } else {
                    rowView.setImageViewResource(R.id.task_check_btn, BTN_CHECK_OFF_RES_LIGHT);
                }

                // The category strip takes the category's color as a plain background color.
                rowView.setInt(R.id.task_category_img, "setBackgroundColor", task.getCategory().getColor());

                // set click listener
                Intent completionIntent = new Intent();
                completionIntent.putExtra("task_id", task.getId());
                completionIntent.putExtra("operation", ToDoWidgetProvider.UpdateService.OPERATION_CHANGE_TASK_COMPLETION);
                // Completed tasks send NOT_COMPLETED and open tasks send COMPLETED, so the
                // provider receives the target state, not the current one.
                completionIntent.putExtra("completion", (task.isCompleted() ? ToDoWidgetProvider.UpdateService.NOT_COMPLETED : ToDoWidgetProvider.UpdateService.COMPLETED));
                rowView.setOnClickFillInIntent(R.id.task_check_btn, completionIntent);

                // hide or show priority image
                if (task.getPriority() == Priority.MEDIUM) {
                    rowView.setViewVisibility(R.id.task_priority_img, View.GONE);
                } else {
                    rowView.setViewVisibility(R.id.task_priority_img, View.VISIBLE);
                    try {
                        rowView.setImageViewResource(R.id.task_priority_img, images.getResourceId(SelectPriorityAdapter.recalcId(task.getPriority().getId()), 0));
                    }
                    catch (ArrayIndexOutOfBoundsException e) {
                        rowView.setViewVisibility(R.id.task_priority_img, View.GONE);
                    }
                }

                // hide or show repeat image
                if (task.getRecurrence().getType() == 0) {
                    rowView.setViewVisibility(R.id.task_recurrence_img, View.GONE);
                } else {
                    rowView.setViewVisibility(R.id.task_recurrence_img, View.VISIBLE);
                    rowView.setImageViewResource(R.id.task_recurrence_img,
                            REPEAT_RES_LIGHT);
                }

                // hide or show reminder image
                if (task.getRemindersTime().size() == 0) {
                    rowView.setViewVisibility(R.id.task_reminder_img, View.GONE);
                } else {
                    rowView.setViewVisibility(R.id.task_reminder_img, View.VISIBLE);
                    rowView.setImageViewResource(R.id.task_reminder_img,
                            ALARM_RES_LIGHT);
                }

                //set text views
                rowView.setTextViewText(R.id.task_subject_text, task.getSubject());

                // An empty subject is replaced by the no_title text in gray. A non-empty subject
                // gets strike-through and gray when completed, and black otherwise, turning to the
                // overdue color once its due moment has passed.
                if (task.getSubject().length() > 0) {
                    if (task.isCompleted()) {
                        rowView.setInt(R.id.task_subject_text, "setPaintFlags", Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
                        rowView.setTextColor(R.id.task_subject_text, mContext.getResources().getColor(android.R.color.darker_gray));
                    } else {
                        rowView.setInt(R.id.task_subject_text, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
                        rowView.setTextColor(R.id.task_subject_text, activeTextColorLight);
                        if (task.getDueTime() != null) {
                            // The due time is cloned so the adjustment below does not change the
                            // task's own calendar.
                            GregorianCalendar dueTime = (GregorianCalendar) task.getDueTime().clone();
                            // With a due time, a task due at 14:30 becomes overdue from 14:31,
                            // once due plus one minute is no longer after now. Without one, the
                            // stored moment plus a full day is the cutoff, so a task stored at
                            // midnight counts as overdue from the next midnight. Equality counts
                            // as overdue.
                            if (task.isEnabledDueTime()) {
                                dueTime.add(Calendar.MINUTE, 1);
                            } else {
                                dueTime.add(Calendar.DAY_OF_YEAR, 1);
                            }
                            if (!dueTime.getTime().after(new Date())) {
                                rowView.setTextColor(R.id.task_subject_text, overdueTextColorDark);
                            }
                        }
                    }
                } else {
                    rowView.setInt(R.id.task_subject_text, "setBackgroundResource", 0);
                    rowView.setTextViewText(R.id.task_subject_text, mContext.getText(R.string.no_title));
                    rowView.setTextColor(R.id.task_subject_text, mContext.getResources().getColor(android.R.color.darker_gray));
                }

                // getDateText returns an empty string when the task has neither date, and the date
                // line is then hidden. It is called again to set the text.
                if (getDateText(task).length() > 0) {
                    rowView.setViewVisibility(R.id.task_dates_text, View.VISIBLE);
                    rowView.setTextViewText(R.id.task_dates_text, getDateText(task));
                    rowView.setTextColor(R.id.task_dates_text, mContext.getResources().getColor(android.R.color.tertiary_text_light));
                } else {
                    rowView.setViewVisibility(R.id.task_dates_text, View.GONE);
                }

                // notes view
                if (task.getNotes() == null || task.getNotes().length() == 0) {
                    rowView.setViewVisibility(R.id.task_notes, View.GONE);
                } else {
                    rowView.setViewVisibility(R.id.task_notes, View.VISIBLE);
                    rowView.setInt(R.id.task_notes, "setMaxLines", mMaxLines);
                    rowView.setTextViewText(R.id.task_notes, task.getNotes());
                }

                // A tap anywhere else on the row opens the task preview by id. The check box has
                // its own fill-in intent set above.
                Intent intent = new Intent();
                intent.putExtra("operation", ToDoWidgetProvider.UpdateService.OPERATION_OPEN_PREVIEW);
                intent.putExtra("task_id", task.getId());
                rowView.setOnClickFillInIntent(R.id.todo_widget_listview_item_layout, intent);
            }
        }
        else {
            rowView = new RemoteViews(mContext.getPackageName(), R.layout.wd_todo_widget_listview_task_item);
        }

        return rowView;
    }

    @Override
    public RemoteViews getLoadingView() {
        return new RemoteViews(mContext.getPackageName(), R.layout.wd_todo_widget_listview_task_item);
    }

    @Override
    public int getViewTypeCount() {
        // we have two view types: header and task
        return 2;
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the DueDateTask entry, header or task alike. Positions past the end
        // return -1.
        if(mItems.size() > position){
            DueDateAdapter.DueDateTask task = mItems.get(position);
            return task.getId();
        }
        return -1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onCreate() {
        // onCreate replaces the list created in the constructor with a new empty one.
        mItems = new ArrayList<>();
    }

    @Override
    public void onDataSetChanged() {
        prepareData();
    }

    /**
     * Clearing first matters because addTask only appends; without it each refresh would duplicate
     * every row.
     */
    private void prepareData() {
        mItems.clear();

        // Get sort by value from preferences; 6 means "use the sort order of the to-do module"
        int sortBy = ToDoWidgetConfigActivity.loadPref(mContext, mAppWidgetId, ToDoWidgetConfigActivity.PREF_SORT_BY, ToDoPreferenceFragment.SORT_AS_IN_THE_APP);
        // Falls back to order 1 when the to-do module has stored no order. The resolved value is
        // what reaches getTasks.
        if (sortBy == ToDoPreferenceFragment.SORT_AS_IN_THE_APP) {
            SharedPreferences preferences = mContext.getSharedPreferences("todo_preference", Context.MODE_PRIVATE);
            sortBy = preferences.getInt("td_pref_key_order_by", 1);
        }

        // The stored preference says whether to show completed tasks; the database call wants the
        // opposite flag.
        boolean hideCompleted = !ToDoWidgetConfigActivity.loadPref(mContext, mAppWidgetId, ToDoWidgetConfigActivity.PREF_SHOW_COMPLETED, ToDoWidgetConfigActivity.DEFAULT_SHOW_COMPLETED);

        ArrayList<ETask> tempList = new ArrayList<>();
        tempList.addAll(mDBHelper.getTasks(sortBy, hideCompleted));
        addTask(tempList);
    }

    /**
     * Walks the buckets in a fixed order: overdue, today, tomorrow, this week, next week, this
     * month, next month, later, no due date, completed. Each task's position is set to its final
     * index. In the due-date view with two overdue tasks and one for today, the headers sit at 0
     * and 3 and the tasks at 1, 2 and 4. Without that view no headers are added and the tasks take
     * 0, 1 and 2.
     */
    public void addTask(Collection<? extends ETask> collection) {

        // add header (if needed)
        int position = 0;

        // The extra capacity of 10 covers one header for each of the ten buckets.
        ArrayList<DueDateAdapter.DueDateTask> taskList = new ArrayList<>(collection.size() + 10);

        ArrayList<DueDateAdapter.DueDateTask> overdue = new ArrayList<>();
        ArrayList<DueDateAdapter.DueDateTask> today = new ArrayList<>();
        ArrayList<DueDateAdapter.DueDateTask> tommorow = new ArrayList<>();
        ArrayList<DueDateAdapter.DueDateTask> thisWeek = new ArrayList<>();
        ArrayList<DueDateAdapter.DueDateTask> nextWeek = new ArrayList<>();
        ArrayList<DueDateAdapter.DueDateTask> nextMonth = new ArrayList<>();
        ArrayList<DueDateAdapter.DueDateTask> thisMonth = new ArrayList<>();
        ArrayList<DueDateAdapter.DueDateTask> later = new ArrayList<>();
        ArrayList<DueDateAdapter.DueDateTask> noDueDate = new ArrayList<>();
        ArrayList<DueDateAdapter.DueDateTask> completed = new ArrayList<>();

        // Today's date truncated to midnight is the reference point classifyTask uses to place
        // each task in a bucket.
        GregorianCalendar currentDate = new GregorianCalendar();

        currentDate.set(Calendar.MILLISECOND, 0);
        currentDate.set(Calendar.SECOND, 0);
        currentDate.set(Calendar.MINUTE, 0);
        currentDate.set(Calendar.HOUR_OF_DAY, 0);

        // Headers are added only in the due-date view, which defaults to off.
        boolean isDueDateView = ToDoWidgetConfigActivity.loadPref(mContext, mAppWidgetId, ToDoWidgetConfigActivity.PREF_BY_DUE_DATE, false);

        for (ETask task : collection) {
            DueDateAdapter.classifyTask(task, 0, 1, DueDateAdapter.NO_DUE_DATE, currentDate, overdue, today, tommorow,
                    thisWeek, nextWeek, thisMonth, nextMonth, later, noDueDate, completed, isDueDateView);
        }

        if(overdue.size() > 0){
            if(isDueDateView) {
                // The overdue header is always first when present, so its literal position 0
                // equals the running position. Header entries carry no task, only the header text
                // and the HEADER type that getViewAt checks.
                taskList.add(new DueDateAdapter.DueDateTask(null, null, mContext.getString(R.string.td_overdue),
                        DueDateAdapter.DueDateTask.HEADER, 0, 0, DueDateAdapter.OVERDUE));
                position++;
            }
            for (DueDateAdapter.DueDateTask task : overdue) {
                task.position = position;
                taskList.add(task);
                position++;
            }
        }
        if(today.size() > 0){
            if(isDueDateView) {
                taskList.add(new DueDateAdapter.DueDateTask(null, null, mContext.getString(R.string.td_today),
                        DueDateAdapter.DueDateTask.HEADER, position, 0, DueDateAdapter.TODAY));
                position++;
            }
            for (DueDateAdapter.DueDateTask task : today) {
                task.position = position;
                taskList.add(task);
                position++;
            }
        }
        if(tommorow.size() > 0){
            if(isDueDateView) {
                taskList.add(new DueDateAdapter.DueDateTask(null, null, mContext.getString(R.string.td_tomorrow),
                        DueDateAdapter.DueDateTask.HEADER, position, 0, DueDateAdapter.TOMORROW));
                position++;
            }
            for (DueDateAdapter.DueDateTask task : tommorow) {
                task.position = position;
                taskList.add(task);
                position++;
            }
        }
        if(thisWeek.size() > 0){
            if(isDueDateView) {
                taskList.add(new DueDateAdapter.DueDateTask(null, null, mContext.getString(R.string.td_this_week),
                        DueDateAdapter.DueDateTask.HEADER, position, 0, DueDateAdapter.THIS_WEEK));
                position++;
            }
            for (DueDateAdapter.DueDateTask task : thisWeek) {
                task.position = position;
                taskList.add(task);
                position++;
            }
        }
        if(nextWeek.size() > 0){
            if(isDueDateView) {
                taskList.add(new DueDateAdapter.DueDateTask(null, null, mContext.getString(R.string.td_next_week),
                        DueDateAdapter.DueDateTask.HEADER, position, 0, DueDateAdapter.NEXT_WEEK));
                position++;
            }
            for (DueDateAdapter.DueDateTask task : nextWeek) {
                task.position = position;
                taskList.add(task);
                position++;
            }
        }
        if(thisMonth.size() > 0){
            if(isDueDateView) {
                taskList.add(new DueDateAdapter.DueDateTask(null, null, mContext.getString(R.string.td_this_month),
                        DueDateAdapter.DueDateTask.HEADER, position, 0, DueDateAdapter.THIS_MONTH));
                position++;
            }
            for (DueDateAdapter.DueDateTask task : thisMonth) {
                task.position = position;
                taskList.add(task);
                position++;
            }
        }
        if(nextMonth.size() > 0){
            if(isDueDateView) {
                taskList.add(new DueDateAdapter.DueDateTask(null, null, mContext.getString(R.string.td_next_month),
                        DueDateAdapter.DueDateTask.HEADER, position, 0, DueDateAdapter.NEXT_MONTH));
                position++;
            }
            for (DueDateAdapter.DueDateTask task : nextMonth) {
                task.position = position;
                taskList.add(task);
                position++;
            }
        }
        if(later.size() > 0){
            if(isDueDateView) {
                taskList.add(new DueDateAdapter.DueDateTask(null, null, mContext.getString(R.string.td_later),
                        DueDateAdapter.DueDateTask.HEADER, position, 0, DueDateAdapter.LATER));
                position++;
            }
            for (DueDateAdapter.DueDateTask task : later) {
                task.position = position;
                taskList.add(task);
                position++;
            }
        }
        if(noDueDate.size() > 0){
            if(isDueDateView) {
                taskList.add(new DueDateAdapter.DueDateTask(null, null, mContext.getString(R.string.td_no_due_date),
                        DueDateAdapter.DueDateTask.HEADER, position, 0, DueDateAdapter.NO_DUE_DATE));
                position++;
            }
            for (DueDateAdapter.DueDateTask task : noDueDate) {
                task.position = position;
                taskList.add(task);
                position++;
            }
        }
        if(completed.size() > 0){
            if(isDueDateView) {
                taskList.add(new DueDateAdapter.DueDateTask(null, null, mContext.getString(R.string.td_completed),
                        DueDateAdapter.DueDateTask.HEADER, position, 0, DueDateAdapter.COMPLETED));
                position++;
            }
            for (DueDateAdapter.DueDateTask task : completed) {
                task.position = position;
                taskList.add(task);
                position++;
            }
        }

        // Appends to mItems without clearing it; prepareData clears it beforehand.
        mItems.addAll(taskList);
    }

    @Override
    public void onDestroy() {
        mItems.clear();
        // After recycling, the priority array must not be read again, so getViewAt cannot run
        // after onDestroy.
        images.recycle();
    }

    /**
     * Builds the date line from the start and due dates. A date that falls on today, tomorrow or
     * yesterday gets a relative label; any other date becomes "weekday, month day", with the year
     * added when needYear is set.
     */
    private CharSequence getDateText(ETask task) {
        String startDate = null, dueDate = null;
        GregorianCalendar today, tommorow, yesterday;
        today = new GregorianCalendar();
        tommorow = new GregorianCalendar();
        yesterday = new GregorianCalendar();

        tommorow.add(Calendar.DAY_OF_YEAR, 1);
        yesterday.add(Calendar.DAY_OF_YEAR, -1);

        boolean datesRange = false;

        // datesRange is true only when start and due fall on the same day. The due label is then
        // skipped, and the start label is shown bare, without the start format.
        if (task.getStartTime() != null && task.getDueTime() != null) {
            if (ETask.isOneday(task.getStartTime(), task.getDueTime())) {
                datesRange = true;
            }
        }

        // If either date lies outside the current year, every absolute label gets its year. A
        // start late this year and a due early next year therefore both show years.
        boolean needYear = (task.getStartTime() != null && task.getStartYear() != today.get(Calendar.YEAR))
                || (task.getDueTime() != null && task.getDueYear() != today.get(Calendar.YEAR));

        if (task.getStartTime() != null) {
            if (ETask.isOneday(task.getStartTime(), today)) {
                startDate = mContext.getString(R.string.today);
            } else if (ETask.isOneday(task.getStartTime(), tommorow)) {
                startDate = mContext.getString(R.string.tomorrow);
            } else if (ETask.isOneday(task.getStartTime(), yesterday)) {
                startDate = mContext.getString(R.string.yesterday);
            } else {
                startDate = daysOfWeekAbb[task.getStartDayOfWeek() - 1] + ", " + monthsAbb[task.getStartMonth()] + " " + task.getStartDate();
                if (needYear)
                    startDate += ", " + task.getStartYear();
            }
        }

        if (task.getDueTime() != null && !datesRange) {
            if (ETask.isOneday(task.getDueTime(), today)) {
                dueDate = mContext.getString(R.string.today);
            } else if (ETask.isOneday(task.getDueTime(), tommorow)) {
                dueDate = mContext.getString(R.string.tomorrow);
            } else if (ETask.isOneday(task.getDueTime(), yesterday)) {
                dueDate = mContext.getString(R.string.yesterday);
            } else {
                dueDate = daysOfWeekAbb[task.getDueDayOfWeek() - 1] + ", " + monthsAbb[task.getDueMonth()] + " " + task.getDueDate();
                if (needYear)
                    dueDate += ", " + task.getDueYear();
            }
        }

        String resultString;
        // check which dates we have and prepare result string
        if (startDate != null && dueDate != null) {
            resultString = String.format("%s - %s", startDate, dueDate);
        } else if (startDate != null) {
            if (!datesRange) {
                resultString = String.format(mContext.getString(R.string.td_format_start), startDate);
            }else{
                resultString = startDate;
            }
        } else if (dueDate != null) {
            resultString = String.format(mContext.getString(R.string.td_format_due), dueDate);
        } else {
            resultString = "";
        }

        return resultString;
    }
}
