/*
 * Binds a list of ETask objects to list rows, inflating td_tree_item rows and reusing them through
 * a view holder. The constructor reads the notes line limit from preferences, the localized day
 * and month name arrays, the priority icons and theme attributes once, and getView then fills each
 * row from the task at its position, with getTimeText building a relative date label. Rows come
 * from mTasksList rather than the ArrayAdapter's own storage, because getCount, getItem and
 * getItemId all read that list. Checkbox toggles go to the listener passed in, which can find the
 * toggled task through the checkbox tag.
 */
package com.priralor.android.outlooksyncm.adapters;

import android.content.Context;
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
import com.priralor.android.todo.adapters.SelectPriorityAdapter;
import com.priralor.android.todo.models.ETask;
import com.priralor.android.todo.models.Priority;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Adapter class that shows tasks in a single list.
 */

public class ReminderAdapter extends ArrayAdapter<Object> {
    private static final int TYPE_EVENT_ITEM = 0;
    private static final int TYPE_TODO_ITEM = 1;
    private static final int TYPES_COUNT = 2;

    /**
     * Pixels by which getView grows the checkbox hit rectangle above, below and to the right; the
     * left edge is left as it is.
     */
    private static final int DELEGATE_AREA_SIZE = 50;

    /**
     * Full and abbreviated names used by getTimeText: day arrays are indexed by day of week minus
     * 1, month arrays by the month value as it stands.
     */
    private String[] mDaysOfWeek;
    private String[] mDaysOfWeekAbb;
    private String[] mMonths;
    private String[] mMonthsAbb;

    // count of first lines of task's notes which shows in the task list
    private int mMaxLinesNotes;
    /**
     * Subject colour for tasks that are not completed, set again on every bind so a recycled row
     * loses the gray or red colour of a previous task.
     */
    private int mActiveTextColor;
    /**
     * Held by reference; getCount, getItem, getItemId and getView all read it, and a null list
     * gives a count of 0.
     */
    private ArrayList<ETask> mTasksList;
    private LayoutInflater mInflater;
    private Context mContext;
    private CompoundButton.OnCheckedChangeListener mCheckBoxChangedListener;

    /**
     * Priority icons, indexed through SelectPriorityAdapter.recalcId in getView.
     */
    private TypedArray images;

    private int repeatImageRes;
    private int repeatImageExclRes;

    /**
     * Static, so every instance shares these and each new adapter overwrites the values set by the
     * previous one.
     */
    private static String start;
    private static String due;
    private static DateFormat timeFormat;

    public ReminderAdapter(Context context, ArrayList<ETask> tasksList, CompoundButton.OnCheckedChangeListener listener) {
        super(context, R.layout.cl_listview_task_item);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mTasksList = tasksList;
        mCheckBoxChangedListener = listener;

        // The preference is stored as a string and parsed here; with no stored value the default
        // "1" gives one line of notes, and a non-numeric value makes parseInt throw
        // NumberFormatException.
        mMaxLinesNotes = Integer.parseInt(context.getSharedPreferences("todo_preference", Context.MODE_PRIVATE)
                .getString(context.getString(R.string.td_settings_key_max_lines_notes), "1"));

        mDaysOfWeek = context.getResources().getStringArray(R.array.days_of_week);
        mDaysOfWeekAbb = context.getResources().getStringArray(R.array.days_of_week_abb);
        mMonths = context.getResources().getStringArray(R.array.months);
        mMonthsAbb = context.getResources().getStringArray(R.array.months_abb);

        images = context.getResources().obtainTypedArray(R.array.priority_images);

        // Indexes passed to ta follow the order of this array: 0 and 1 are the repeat icons and 2
        // is the active text colour, with the fallbacks used when the theme does not define them.
        int[] attrs = new int[] { R.attr.repeat_icon, R.attr.repeat_excl_icon, R.attr.activeText_color };
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs);
        repeatImageRes = ta.getResourceId(0, R.drawable.repeat);
        repeatImageExclRes = ta.getResourceId(1, R.drawable.repeat_excl);
        mActiveTextColor = ta.getColor(2, Color.BLACK);
        ta.recycle();

        start = context.getString(R.string.td_format_start);
        due = context.getString(R.string.td_format_due);
        timeFormat = android.text.format.DateFormat.getTimeFormat(mContext);
    }

    public int getCount() {
        int count = 0;
        if (mTasksList != null)
            count += mTasksList.size();
        return count;
    }

    public boolean isEmpty() {
        return (getCount() == 0);
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        TaskViewHolder holder;

        // Inflates td_tree_item, not the layout id given to super, and stores the holder in the
        // tag so recycled rows skip the findViewById lookups.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.td_tree_item, parent, false);
            holder = new TaskViewHolder(convertView);
            convertView.setTag(holder);

        } else {
            holder = (TaskViewHolder) convertView.getTag();
        }

        final TaskViewHolder viewHolder = holder;
        // Posted so it runs after layout, when getHitRect returns the checkbox's real bounds; for
        // example a hit rect of (0, 10, 40, 50) becomes (0, -40, 90, 100). Each bind replaces the
        // parent's previous delegate.
        convertView.post(new Runnable() {
            @Override
            public void run() {
                // We have to deal with area of checkbox's parent to prevent touching checkbox badly.
                Rect areaRect = new Rect();
                CheckBox checkBox = viewHolder.checkBox;
                checkBox.getHitRect(areaRect);
                areaRect.top -= DELEGATE_AREA_SIZE;
                areaRect.bottom += DELEGATE_AREA_SIZE;
                areaRect.right += DELEGATE_AREA_SIZE;

                TouchDelegate touchDelegate = new TouchDelegate(areaRect, checkBox);
                // Only a View parent can hold a touch delegate, so other parents are skipped.
                if (View.class.isInstance(checkBox.getParent())) {
                    ((View) checkBox.getParent()).setTouchDelegate(touchDelegate);
                }
            }
        });

        ETask task = mTasksList.get(position);

        // Detached while a recycled row takes the new state, so the previous task is not changed.
        viewHolder.checkBox.setOnCheckedChangeListener(null);
        viewHolder.checkBox.setChecked(task.isCompleted());
        viewHolder.checkBox.setOnCheckedChangeListener(mCheckBoxChangedListener);
        // The tag lets the shared listener tell which task was toggled.
        viewHolder.checkBox.setTag(task);

        // Medium priority shows no icon; every other priority shows the icon that recalcId maps
        // its id to, with 0 as the resource when the array has none.
        if (task.getPriority() == Priority.MEDIUM) {
            viewHolder.priority.setVisibility(View.GONE);
        } else {
            viewHolder.priority.setVisibility(View.VISIBLE);
            viewHolder.priority.setImageResource(images.getResourceId(SelectPriorityAdapter.recalcId(task.getPriority().getId()), 0));

        }

        viewHolder.subject.setText(task.getSubject());

        // Completed tasks get strike-through and gray text; the else branch clears both because
        // the row may have been used for a completed task before.
        if (task.isCompleted()) {

            viewHolder.subject.setPaintFlags(viewHolder.subject.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            viewHolder.subject.setTextColor(mContext.getResources().getColor(android.R.color.darker_gray));

        } else {
            // Set it back on recycling
            viewHolder.subject.setPaintFlags(viewHolder.subject.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            viewHolder.subject.setTextColor(mActiveTextColor);

            // if it is not completed but overdue - we need to show it in red color
            if (task.getDueTime() != null) {
                // Overdue means due time is in the past
                GregorianCalendar forcheck = (GregorianCalendar)task.getDueTime().clone();
                forcheck.add(Calendar.MINUTE, 1);
                Date date = new Date();
                if (!forcheck.getTime().after(date)) {
                    viewHolder.subject.setTextColor(Color.parseColor("#990000"));
                }
            }
        }

        // The alarm icon is hidden on every row.
        viewHolder.alarm.setVisibility(View.GONE);

        // Any non-zero recurrence type shows the repeat icon.
        viewHolder.repeat.setVisibility(task.getRecurrence().getType() != 0 ? View.VISIBLE : View.GONE);
        if (task.getStartTime() != null || task.getDueTime() != null) {
            viewHolder.dates.setVisibility(View.VISIBLE);
            viewHolder.dates.setText(getTimeText(task));
        } else {
            viewHolder.dates.setVisibility(View.GONE);
        }

        // Set on every bind since recycled rows keep the previous value.
        viewHolder.notes.setMaxLines(mMaxLinesNotes);

        // getNotes is dereferenced directly, so a task must return a non-null string here.
        if (task.getNotes().length() > 0) {
            viewHolder.notes.setVisibility(View.VISIBLE);
            viewHolder.notes.setText(task.getNotes());
        } else {
            viewHolder.notes.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Returns the task's id, or -1 when the list is null; a position outside the list throws from
     * get.
     */
    public long getItemId(int position) {
        long id = -1;
        if (mTasksList != null) {
            ETask obj = mTasksList.get(position);
            id = obj.getId();
        }
        return id;
    }

    @Override
    public Object getItem(int position) {
        if (mTasksList != null)
            return mTasksList.get(position);
        else
            return null;
    }

    /**
     * Builds the date label from up to two parts, each chosen as today, tomorrow, yesterday or a
     * day, month and date string. Both parts are joined as "start - due"; a single part is wrapped
     * in the start or due format; with neither it returns null.
     */
    private CharSequence getTimeText(ETask task) {
        String startText = null;
        String dueText = null;
        String timeTextWithDate;

        GregorianCalendar now = new GregorianCalendar();
        GregorianCalendar tomorrow = new GregorianCalendar();
        GregorianCalendar yesterday = new GregorianCalendar();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        yesterday.add(Calendar.DAY_OF_YEAR, -1);

        // When start and due fall on the same day, full names are used and the due part is
        // dropped, so only the start part is shown, through the start format.
        boolean isOneday = false;
        if (task.getStartTime() != null && task.getDueTime() != null)
            isOneday = ETask.isOneday(task.getStartTime(), task.getDueTime());

        // If either date is outside the current year, the year is appended to both non-relative
        // parts so the two read alike.
        boolean checkYear = (task.getStartTime() != null && task.getStartYear() != now.get(Calendar.YEAR)) ||
                (task.getDueTime() != null && task.getDueYear() != now.get(Calendar.YEAR));

        String[] months;
        String[] daysOfWeek;
        if (isOneday) {
            months = mMonths;
            daysOfWeek = mDaysOfWeek;
        } else {
            months = mMonthsAbb;
            daysOfWeek = mDaysOfWeekAbb;
        }

        if (task.getStartTime() == null) {
            startText = null;
        } else {
            if (ETask.isOneday(task.getStartTime(), now)) {
                startText = mContext.getString(R.string.today);
            } else if (ETask.isOneday(task.getStartTime(), tomorrow)) {
                startText = mContext.getString(R.string.tomorrow);
            } else if (ETask.isOneday(task.getStartTime(), yesterday)) {
                startText = mContext.getString(R.string.yesterday);
            } else {
                // Day of week minus 1 turns a 1-based value into an array index, while the month
                // is used directly and so must be 0-based.
                startText = daysOfWeek[task.getStartDayOfWeek() - 1] + ", " + months[task.getStartMonth()] + " " + task.getStartDate();
                if (checkYear)
                    startText += ", " + task.getStartYear();
            }
        }

        // Due text is skipped on a one-day task, so a task due and starting today shows only the
        // start format with today's label.
        if (task.getDueTime() == null || isOneday) {
            dueText = null;
        } else {
            if (ETask.isOneday(task.getDueTime(), now)) {
                dueText = mContext.getString(R.string.today);
            } else if (ETask.isOneday(task.getDueTime(), tomorrow)) {
                dueText = mContext.getString(R.string.tomorrow);
            } else if (ETask.isOneday(task.getDueTime(), yesterday)) {
                dueText = mContext.getString(R.string.yesterday);
            } else {
                dueText = daysOfWeek[task.getDueDayOfWeek() - 1] + ", " + months[task.getDueMonth()] + " " + task.getDueDate();
                if (checkYear)
                    dueText += ", " + task.getDueYear();
            }
        }

        if ((startText != null) && (dueText != null)) {
            timeTextWithDate = String.format("%s - %s", startText, dueText);
        } else if (startText != null) {
            timeTextWithDate = String.format(start, startText);
        } else if (dueText != null) {
            timeTextWithDate = String.format(due, dueText);
        } else {
            timeTextWithDate = null;
        }

        return timeTextWithDate;
    }

    /**
     * Every row reports the same type, so any recycled view passed to getView has the td_tree_item
     * layout.
     */
    @Override
    public int getItemViewType(int position) {
        return TYPE_TODO_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return TYPES_COUNT;
    }

    private class TaskViewHolder {
        public TextView location;
        public CheckBox checkBox;
        public ImageView priority;
        public TextView subject;
        public ImageView alarm;
        public ImageView repeat;
        public TextView dates;
        public TextView notes;

        public TaskViewHolder(View view) {
            checkBox = view.findViewById(R.id.tree_checkbox);
            priority = view.findViewById(R.id.tree_item_pr_image);
            subject = view.findViewById(R.id.tree_item_description);
            alarm = view.findViewById(R.id.tree_item_alarm_image);
            repeat = view.findViewById(R.id.tree_item_repeat_image);
            dates = view.findViewById(R.id.tree_item_dates);
            notes = view.findViewById(R.id.tree_item_notes);
        }
    }
}
