/*
 * Builds the rows of a task search result list: a completion checkbox, a priority icon, the
 * subject, alarm and repeat markers, a date line and notes. The constructor reads the preferences,
 * the locale time format, the day and month name arrays and the theme colour once. getView then
 * binds each ETask into a recycled row held by ViewHolder. Checkbox changes go to the listener
 * supplied by the caller, with the row's task as the checkbox tag. getTimeText turns a task's
 * start and due times into one line, using relative words for nearby days and the name arrays for
 * other dates.
 */
package com.priralor.android.todo.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.priralor.android.outlooksyncm.R;
import com.priralor.android.todo.models.ETask;
import com.priralor.android.todo.models.Priority;
import com.priralor.android.todo.models.TRecurrence;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class SearchListAdapter extends ArrayAdapter<ETask> {

    /**
     * Extra hit area, in pixels, added above, below and to the right of each checkbox.
     */
    private static final int DELEGATE_AREA_SIZE = 50;
    private static String due, start;
    /**
     * Localised day and month names; the short forms are chosen by getTimeText when two dates
     * share one line.
     */
    private static String[] months, daysOfWeek, monthsAbb, daysOfWeekAbb;
    private static DateFormat timeFormat;
    private List<ETask> mList;
    private Context mContext;
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener;
    private int maxLinesNotes;
    private int activeTextColor;

    public SearchListAdapter(Context context, CompoundButton.OnCheckedChangeListener onCheckedChangeListener, List<ETask> objects) {

        super(context, R.layout.td_tree_item, objects);
        this.mContext = context;
        this.mList = objects;
        this.mOnCheckedChangeListener = onCheckedChangeListener;
        SharedPreferences sPref = mContext.getSharedPreferences("todo_preference", Context.MODE_PRIVATE);
        // The setting is stored as a string, so it is parsed to an int, with "1" as the default. A
        // value that is not a number makes parseInt throw here.
        this.maxLinesNotes = Integer.parseInt(sPref.getString(context.getString(R.string.td_settings_key_max_lines_notes), "1"));
        this.timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        this.daysOfWeek = mContext.getResources().getStringArray(R.array.days_of_week);
        this.daysOfWeekAbb = mContext.getResources().getStringArray(R.array.days_of_week_abb);
        this.months = mContext.getResources().getStringArray(R.array.months);
        this.monthsAbb = mContext.getResources().getStringArray(R.array.months_abb);
        this.start = mContext.getString(R.string.td_format_start);
        this.due = mContext.getString(R.string.td_format_due);
        int[] attribute = new int[] {
                R.attr.activeText_color
        };
        TypedArray array = mContext.getTheme().obtainStyledAttributes(attribute);
        // Uncompleted subjects use this theme colour, black if the attribute is missing.
        activeTextColor = array.getColor(0, Color.BLACK);
        array.recycle();
    }

    @Override
    public int getCount() {

        return mList.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder rowHolder;
        final ETask task = mList.get(position);
        if (convertView == null) {

            convertView = LayoutInflater.from(getContext()).inflate(R.layout.td_tree_item, parent, false);
            rowHolder = new ViewHolder();
            rowHolder.checkBox = convertView.findViewById(R.id.tree_checkbox);
            rowHolder.priority = convertView.findViewById(R.id.tree_item_pr_image);
            rowHolder.subject = convertView.findViewById(R.id.tree_item_description);
            rowHolder.alarm = convertView.findViewById(R.id.tree_item_alarm_image);
            rowHolder.repeat = convertView.findViewById(R.id.tree_item_repeat_image);
            rowHolder.dates = convertView.findViewById(R.id.tree_item_dates);
            rowHolder.notes = convertView.findViewById(R.id.tree_item_notes);

            convertView.setTag(rowHolder);
        } else {

            rowHolder = (ViewHolder) convertView.getTag();
        }
        convertView.post(new Runnable() {
            @Override
            public void run() {

                // Enlarge the checkbox's hit area once the row has been laid out.
                Rect bounds = new Rect();
                View delegate = rowHolder.checkBox;
                delegate.getHitRect(bounds);
                bounds.top -= DELEGATE_AREA_SIZE;
                bounds.bottom += DELEGATE_AREA_SIZE;
                bounds.right += DELEGATE_AREA_SIZE;
                // The delegate is installed on the checkbox's parent, which forwards touches
                // inside the enlarged rectangle to the checkbox.
                TouchDelegate checkboxDelegate = new TouchDelegate(bounds, delegate);
                if (View.class.isInstance(delegate.getParent())) {
                    ((View) delegate.getParent()).setTouchDelegate(checkboxDelegate);
                }
            }
        });
        // a recycled row still has the listener, with the previous task as its tag
        rowHolder.checkBox.setOnCheckedChangeListener(null);
        rowHolder.checkBox.setChecked(task.isCompleted());
        rowHolder.checkBox.setOnCheckedChangeListener(mOnCheckedChangeListener);
        // The listener reads the task from this tag, so the tag must be refreshed on every bind,
        // not just on inflate.
        rowHolder.checkBox.setTag(task);
        // Medium priority shows no icon; high and low each get their own drawable.
        if (task.getPriority() == Priority.MEDIUM) {
            rowHolder.priority.setVisibility(View.GONE);
        } else {
            rowHolder.priority.setVisibility(View.VISIBLE);
            if (task.getPriority() == Priority.HIGH) {
                rowHolder.priority.setImageResource(R.drawable.ic_priority_high_red_24dp);
            } else if (task.getPriority() == Priority.LOW) {
                rowHolder.priority.setImageResource(R.drawable.ic_trending_flat_green_24px);
            }
        }
        rowHolder.subject.setText(task.getSubject());
        if (task.isCompleted()) {
            // Strike-through is added or removed with bit operations, because a recycled row may
            // carry the other state.
            rowHolder.subject.setPaintFlags(rowHolder.subject.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            rowHolder.subject.setTextColor(Color.parseColor("#757575"));
        } else {
            rowHolder.subject.setPaintFlags(rowHolder.subject.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            rowHolder.subject.setTextColor(activeTextColor);
            if (task.getDueTime() != null) {
                // The due time is cloned so the one-minute shift does not change the task.
                // Example: with a due time of 10:00, the shifted time is 10:01, so the subject
                // turns red once the clock reaches 10:01.
                GregorianCalendar overdue = (GregorianCalendar) task.getDueTime().clone();
                overdue.add(Calendar.MINUTE, 1);
                if (!overdue.getTime().after(new Date())) {
                    rowHolder.subject.setTextColor(Color.parseColor("#990000"));
                }
            }
        }
        // The alarm icon appears when the task has at least one reminder; the repeat icon appears
        // for any recurrence type other than TYPE_NONE.
        rowHolder.alarm.setVisibility(task.getRemindersTime().size() > 0 ? View.VISIBLE : View.GONE);
        rowHolder.repeat.setVisibility(task.getRecurrence().getType() != TRecurrence.TYPE_NONE ? View.VISIBLE : View.GONE);
        // The date line is hidden only when a task has neither a start time nor a due time.
        if (task.getStartTime() == null && task.getDueTime() == null) {
            rowHolder.dates.setVisibility(View.GONE);
        } else {
            rowHolder.dates.setVisibility(View.VISIBLE);
            rowHolder.dates.setText(getTimeText(task));
        }
        rowHolder.notes.setMaxLines(maxLinesNotes);
        if (task.getNotes().length() > 0) {
            rowHolder.notes.setVisibility(View.VISIBLE);
            rowHolder.notes.setText(task.getNotes());
        } else {
            rowHolder.notes.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Returns null when the task has neither date. Otherwise it joins the start and due texts with
     * " - ", or wraps the single one in the start or due format string.
     */
    private CharSequence getTimeText(ETask eTask) {

        GregorianCalendar today = new GregorianCalendar();
        GregorianCalendar tomorrow = new GregorianCalendar();
        GregorianCalendar yesterday = new GregorianCalendar();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        // isOneday is true only when both dates are set and fall on the same day. In that case the
        // due date is left out and only its clock time is appended.
        boolean isOneday = (eTask.getStartTime() != null && eTask.getDueTime() != null && ETask.isOneday(eTask.getStartTime(), eTask.getDueTime()));
        // The year is appended to both dates if either of them is outside the current year.
        boolean showYear = (eTask.getStartTime() != null && eTask.getStartYear() != today.get(Calendar.YEAR)) || (eTask.getDueTime() != null && eTask.getDueYear() != today.get(Calendar.YEAR));
        String timeText = null;
        String startText = null;
        String dueText = null;

        String[] resultMonths;
        String[] resultDaysOfWeek;
        // Short names are used when two distinct dates may appear with clock times. Same-day or
        // date-only text keeps the full names.
        if (!isOneday && (eTask.isEnabledStartTime() || eTask.isEnabledDueTime())) {
            resultMonths = monthsAbb;
            resultDaysOfWeek = daysOfWeekAbb;
        } else {
            resultMonths = months;
            resultDaysOfWeek = daysOfWeek;
        }
        // startText
        if (eTask.getStartTime() != null) {
            if (ETask.isOneday(eTask.getStartTime(), today)) {
                startText = mContext.getString(R.string.today);
            } else if (ETask.isOneday(eTask.getStartTime(), tomorrow)) {
                startText = mContext.getString(R.string.tomorrow);
            } else if (ETask.isOneday(eTask.getStartTime(), yesterday)) {
                startText = mContext.getString(R.string.yesterday);
            } else {
                // The day-of-week value is shifted by one to index the zero-based name array; the
                // month value indexes the month array directly.
                startText = resultDaysOfWeek[eTask.getStartDayOfWeek() - 1] +
                        ", " + resultMonths[eTask.getStartMonth()] + " " +
                        eTask.getStartDate();
                if (showYear) {
                    startText += ", " + eTask.getStartYear();
                }
            }
        }
        // The start clock time is added only when the start time is enabled.
        if (startText != null && eTask.isEnabledStartTime()) {
            startText += " " + this.timeFormat.format(eTask.getStartTime().getTime());
        }
        // dueText
        if (eTask.getDueTime() != null && !isOneday) {
            if (ETask.isOneday(eTask.getDueTime(), today)) {
                dueText = mContext.getString(R.string.today);
            } else if (ETask.isOneday(eTask.getDueTime(), tomorrow)) {
                dueText = mContext.getString(R.string.tomorrow);
            } else if (ETask.isOneday(eTask.getDueTime(), yesterday)) {
                dueText = mContext.getString(R.string.yesterday);
            } else {
                dueText = resultDaysOfWeek[eTask.getDueDayOfWeek() - 1] +
                        ", " + resultMonths[eTask.getDueMonth()] + " " +
                        eTask.getDueDate();
                if (showYear) {
                    dueText += ", " + eTask.getDueYear();
                }
            }
        }
        // An enabled due time always adds its clock time. When no due date text exists, as on a
        // same-day task, the time stands alone. Example: a task from 9:00 to 17:00 today gives
        // "Today 9:00 - 17:00", in the locale's time format.
        if (eTask.isEnabledDueTime()) {
            dueText = (dueText == null) ? "" : dueText + ", ";
            dueText += timeFormat.format(eTask.getDueTime().getTime());
        }
        if (startText != null && dueText != null) {
            timeText = String.format("%s - %s", startText, dueText);
        } else {
            if (startText != null) {
                // this.start and this.due are resource format strings that take the date text as
                // their single argument.
                timeText = String.format(this.start, startText);
            } else if (dueText != null) {
                timeText = String.format(this.due, dueText);
            }
        }
        return timeText;
    }

    @Override
    public long getItemId(int position) {

        return mList.get(position).getId();
    }

    private static class ViewHolder {

        public CheckBox checkBox;
        public ImageView priority;
        public TextView subject;
        public ImageView alarm;
        public ImageView repeat;
        public TextView dates;
        public TextView notes;
    }
}
