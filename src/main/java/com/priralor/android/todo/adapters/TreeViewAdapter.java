/*
 * Binds task objects to rows of a tree list, and handles marking tasks complete, multiple
 * selection and drag reordering. Each row is filled by updateView, which sets the checkbox, the
 * subject styled by completion and overdue state, the priority, reminder and repeat icons, a date
 * line, notes and a category colour. decorateItem paints the selection highlight by matching the
 * row's task id against selectedItem. The checkbox click listener writes completion to the
 * database, handles recurrence and hidden completed tasks, then refreshes or broadcasts.
 * selectedItem and taskList are kept by reference from the constructor, so changes here also reach
 * the caller's lists.
 */
package com.priralor.android.todo.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priralor.android.outlooksyncm.MultipleSelection;
import com.priralor.android.outlooksyncm.OnSelectionChangeListener;
import com.priralor.android.outlooksyncm.R;
import com.priralor.android.outlooksyncm.receivers.ReminderReceiver;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.models.ETask;
import com.priralor.android.todo.models.Priority;
import com.priralor.android.todo.models.TRecurrence;
import com.priralor.android.treeview.AbstractTreeViewAdapter;
import com.priralor.android.treeview.TreeNodeInfo;
import com.priralor.android.treeview.TreeStateManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class TreeViewAdapter extends AbstractTreeViewAdapter<ETask> implements MultipleSelection<ETask>{

    /**
     * Static, and reassigned by every constructor call from the activity's time-format settings,
     * so all instances use the format set by the most recently built adapter.
     */
    private static DateFormat timeFormat;
    private String[] daysOfWeek;
    private String[] daysOfWeekAbb;
    private String[] months;
    private String[] monthsAbb;
    private int activeTextColor;
    private int inactiveTextColor;
    private Drawable checkBoxFullBackground;
    /**
     * Parsed from a string preference with a default of "1"; a non-numeric stored value makes the
     * constructor throw NumberFormatException.
     */
    private int maxLinesNotes;
    /**
     * Lets the anonymous listeners below reach this adapter, since inside them "this" is the
     * listener itself.
     */
    public final TreeViewAdapter adapter = this;
    /**
     * Number of pixels added to the checkbox touch area on its top, bottom and right; the left
     * edge is not extended.
     */
    private static final int DELEGATE_AREA_SIZE = 50;
    /**
     * Stays true unless the constructor receives a non-null isCheckedTasks.
     */
    private boolean showBoxes = true;
    private boolean enableDrag = false;
    private Context mContext;
    private DBTasksHelper mDBHelper;
    private SharedPreferences sharedPreferences;
    /**
     * Shared with the caller: selectAll and selectNone clear and refill this same list rather than
     * replacing it.
     */
    public List<ETask> selectedItem;
    private OnSelectionChangeListener<ETask> onSelectionChangeListener;
    /**
     * Shared with the caller; completing a task while hideCompleted is set removes that task from
     * this list.
     */
    private List<ETask> taskList;
    private boolean hideCompleted;

    /**
     * Reads display settings from preferences, string arrays and theme attributes once, so
     * updateView can bind each row without further lookups.
     */
    public TreeViewAdapter(final Activity activity, final TreeStateManager<ETask> treeStateManager,
                           final int numberOfLevels, Boolean isCheckedTasks, boolean drag,
                           List<ETask> list, List<ETask> selectedList, boolean hideCompleted) {
        super(activity, treeStateManager, numberOfLevels);
        mContext = activity;
        this.hideCompleted = hideCompleted;
        sharedPreferences = mContext.getSharedPreferences("todo_preference", Context.MODE_PRIVATE);
        mDBHelper = DBTasksHelper.getInstance(mContext);
        enableDrag = drag;

        // A null argument keeps the default of showing checkboxes.
        if (isCheckedTasks != null ){
            showBoxes = isCheckedTasks;
        }
        SharedPreferences sp = activity.getSharedPreferences("todo_preference", Context.MODE_PRIVATE);
        maxLinesNotes = Integer.parseInt(sp.getString(activity.getString(R.string.td_settings_key_max_lines_notes), "1"));
        timeFormat = android.text.format.DateFormat.getTimeFormat(activity);
        daysOfWeek = activity.getResources().getStringArray(R.array.days_of_week);
        daysOfWeekAbb = activity.getResources().getStringArray(R.array.days_of_week_abb);
        months = activity.getResources().getStringArray(R.array.months);
        monthsAbb = activity.getResources().getStringArray(R.array.months_abb);

        // attributes
        final int[] attrs = {
                R.attr.activeText_color,
                R.attr.inactiveText_color,
                R.attr.td_checkbox_full
        };
        // The indices passed to getColor and getDrawable below follow the order of attrs: 0 is the
        // active colour, 1 the inactive colour and 2 the drawable; the second arguments are the
        // fallbacks when the theme lacks an attribute.
        TypedArray ta = mContext.getTheme().obtainStyledAttributes(attrs);
        activeTextColor = ta.getColor(0, Color.BLACK);
        inactiveTextColor = ta.getColor(1, Color.DKGRAY);
        checkBoxFullBackground = ta.getDrawable(2);
        ta.recycle();
        selectedItem = selectedList;
        taskList = list;
    }

    /**
     * Restyles only the subject text: checked gives strike-through and gray, unchecked gives plain
     * text in the active colour. An empty subject leaves the view unchanged.
     */
    private void decorateItem(ETask task, boolean checked, TextView view) {
        if (task.getSubject().length() > 0) {
            if (checked) {
                SpannableString spannableString = new SpannableString(task.getSubject());
                spannableString.setSpan(new StrikethroughSpan(), 0, spannableString.length(), 0);
                view.setText(spannableString);
                view.setTextColor(mContext.getResources().getColor(android.R.color.darker_gray));
            } else {
                view.setText(task.getSubject());
                view.setTextColor(activeTextColor);
            }
        }
    }

    /**
     * Inflates a fresh row and fills it through updateView, so new rows and recycled rows are
     * bound by the same code.
     */
    @Override
    public View getNewChildView(final TreeNodeInfo<ETask> treeNodeInfo) {
        final LinearLayout viewLayout = (LinearLayout) getActivity().getLayoutInflater().
                inflate(R.layout.td_tree_item, null);
        return updateView(viewLayout, treeNodeInfo);
    }

    /**
     * Rows are recycled, so the background is reset to transparent before the scan; otherwise a
     * row reused for an unselected task would keep the highlight. The scan of selectedItem is
     * linear for each row drawn, and 0x88d8d8d8 is a light gray at about half opacity.
     */
    @Override
    public void decorateItem(final View view, final TreeNodeInfo<ETask> node){
        super.decorateItem(view, node);

        View itemView = view.findViewById(R.id.treeview_list_item);
        if (itemView != null){
            itemView.setBackgroundColor(Color.TRANSPARENT);
            for (ETask itTask : selectedItem) {
                if (itTask.getId().equals(node.getId().getId())) {
                    itemView.setBackgroundColor(0x88d8d8d8);
                    break;
                }
            }
        }
    }

    @Override
    public LinearLayout updateView(final View view,
                                   final TreeNodeInfo<ETask> treeNodeInfo) {
        final LinearLayout viewLayout = (LinearLayout) view;

        final CheckBox checkBox = viewLayout.findViewById(R.id.tree_checkbox);
        ImageView imageViewDrag = viewLayout.findViewById(R.id.drag);

        // Runs after layout so getHitRect returns real bounds. For example, a hit rect with top
        // 10, bottom 60 and right 40 grows to top -40, bottom 110 and right 90.
        viewLayout.post(new Runnable() {
            @Override
            public void run() {
                // Post in the parent's message queue to make sure the parent
                // lays out its children before we call getHitRect()
                Rect delegateArea = new Rect();

                checkBox.getHitRect(delegateArea);
                delegateArea.top -= DELEGATE_AREA_SIZE;
                delegateArea.bottom += DELEGATE_AREA_SIZE;
                delegateArea.right += DELEGATE_AREA_SIZE;

                TouchDelegate touchDelegate = new TouchDelegate(delegateArea, checkBox);

                // setTouchDelegate exists only on View, and the parent may be a ViewParent that is
                // not a View.
                if (View.class.isInstance(checkBox.getParent())) {
                    ((View) checkBox.getParent()).setTouchDelegate(touchDelegate);
                }
            }
        });

        final ETask task = treeNodeInfo.getId();

        // This chain (checkbox to row to task) is how both listeners find the task. It is set
        // before setChecked, so a listener firing during this bind reads the current task.
        checkBox.setTag(viewLayout);
        viewLayout.setTag(task);

        if(showBoxes) {
            checkBox.setVisibility(View.VISIBLE);
            // set background
            if (task.isCompleted()) {
                // setBackground needs API 16; older versions use the deprecated
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    checkBox.setBackground(null);
                } else {
                    checkBox.setBackgroundDrawable(null);
                }
            }

            checkBox.setChecked(task.isCompleted());
            checkBox.setOnCheckedChangeListener(onCheckedChange);

            // Persistent work happens in the click listener; the checked-change listener only
            // restyles the text, so programmatic setChecked calls never write to the database.
            checkBox.setOnClickListener(onClickListener);
        }else{
            checkBox.setVisibility(View.GONE);
        }

        if (enableDrag){
            imageViewDrag.setVisibility(View.VISIBLE);
        }else{
            imageViewDrag.setVisibility(View.GONE);
        }


        TextView tvDescription = viewLayout.findViewById(R.id.tree_item_description);
        if (task.getSubject().length() > 0) {

            if (task.isCompleted()) {
                SpannableString spannableString = new SpannableString(task.getSubject());
                spannableString.setSpan(new StrikethroughSpan(), 0, spannableString.length(), 0);
                tvDescription.setText(spannableString);

                tvDescription.setTextColor(Color.parseColor("#757575"));
            } else {
                tvDescription.setText(task.getSubject());
                tvDescription.setTextColor(activeTextColor);
                if (task.getDueTime() != null) {
                    // Cloned so that adding time does not change the task's own calendar. With a
                    // due time, the row turns overdue one minute after it: due 14:00 goes red from
                    // 14:01. Without a due time a whole day is added, so a due value of 10:00 goes
                    // red at 10:00 the next day. Because of !after, a time exactly equal to now
                    // also counts as overdue.
                    GregorianCalendar dueTime = (GregorianCalendar) task.getDueTime().clone();
                    if (task.isEnabledDueTime()) {
                        dueTime.add(Calendar.MINUTE, 1);
                    } else {
                        dueTime.add(Calendar.DAY_OF_YEAR, 1);
                    }
                    Date date = dueTime.getTime();
                    if (!date.after(new Date())) {
                        tvDescription.setTextColor(mContext.getResources().getColor(R.color.overdue_task));
                    }
                }
            }
        } else {
            tvDescription.setText(mContext.getText(R.string.no_title));
            tvDescription.setTextColor(inactiveTextColor);
        }

        ImageView ivPriority = viewLayout.findViewById(R.id.tree_item_pr_image);
        // MEDIUM shows no icon. HIGH and LOW each set their own image.
        if (task.getPriority() == Priority.MEDIUM) {
            ivPriority.setVisibility(View.GONE);
        } else {
            ivPriority.setVisibility(View.VISIBLE);
            if (task.getPriority() == Priority.HIGH) {
                ivPriority.setImageResource(R.drawable.ic_priority_high_red_24dp);
            } else if (task.getPriority() == Priority.LOW) {
                ivPriority.setImageResource(R.drawable.ic_trending_flat_green_24px);
            }
        }

        ImageView imageViewReminder = viewLayout.findViewById(R.id.tree_item_alarm_image);
        // The reminder icon depends only on the reminder list having entries, not on whether any
        // are still in the future.
        if (task.getRemindersTime().size() > 0) {
            imageViewReminder.setVisibility(View.VISIBLE);
        }else{
            imageViewReminder.setVisibility(View.GONE);
        }

        ImageView ivRepeat = viewLayout.findViewById(R.id.tree_item_repeat_image);
        // TYPE_NONE means the task does not repeat, matching the check when a task is completed.
        if (task.getRecurrence() != null && task.getRecurrence().getType() != TRecurrence.TYPE_NONE) {
            ivRepeat.setVisibility(View.VISIBLE);
        } else {
            ivRepeat.setVisibility(View.GONE);
        }
        // dates
        GregorianCalendar calendar0Days = new GregorianCalendar();
        GregorianCalendar calendar1Days = new GregorianCalendar();
        GregorianCalendar calendarm1Days = new GregorianCalendar();
        calendar1Days.add(Calendar.DAY_OF_YEAR, 1);
        calendarm1Days.add(Calendar.DAY_OF_YEAR, -1);

        // When start and due fall on the same day, the due date part is skipped below and only the
        // due time can follow the start.
        boolean sameDay = (task.getStartTime() != null && task.getDueTime() != null && ETask.isOneday(task.getStartTime(), task.getDueTime()));
        // A year is shown on both dates if either one is outside the current year.
        boolean showYear = (task.getStartTime() != null && task.getStartYear() != calendar0Days.get(GregorianCalendar.YEAR)) ||
                (task.getDueTime() != null && task.getDueYear() != calendar0Days.get(GregorianCalendar.YEAR));

        // show full info
        String[] monthsUsedOne;
        String[] daysOfWeekUsedOne;
        // Full month and weekday names are used when only one date is shown or when neither time
        // is enabled; in all other cases the abbreviated names are used.
        if (sameDay || (!task.isEnabledStartTime() && !task.isEnabledDueTime())) {
            monthsUsedOne = months;
            daysOfWeekUsedOne = daysOfWeek;
        } else {
            monthsUsedOne = monthsAbb;
            daysOfWeekUsedOne = daysOfWeekAbb;
        }

        String dateStart = null;
        if (task.getStartTime() != null) {
            if (ETask.isOneday(task.getStartTime(), calendar0Days)) {
                dateStart = mContext.getString(R.string.today);
            } else if (ETask.isOneday(task.getStartTime(), calendar1Days)) {
                dateStart = mContext.getString(R.string.tomorrow);
            } else if (ETask.isOneday(task.getStartTime(), calendarm1Days)) {
                dateStart = mContext.getString(R.string.yesterday);
            } else {
                // The -1 maps a 1-based day of the week onto the array's 0-based index. The month
                // is used as is, so it must already be 0-based.
                dateStart = daysOfWeekUsedOne[task.getStartDayOfWeek()-1] + ", " +
                        monthsUsedOne[task.getStartMonth()] + " " + task.getStartDate();
                if (showYear) {
                    dateStart += ", " +task.getStartYear();
                }
            }
        }

        // Adds the time only when the start time is enabled, for example "Today 9:30".
        if (dateStart != null && task.isEnabledStartTime()) {
            dateStart += " " + timeFormat.format(task.getStartTime().getTime());
        }

        String dateDue = null;
        if(task.getDueTime() != null && !sameDay){
            if (ETask.isOneday(task.getDueTime(), calendar0Days)) {
                dateDue = mContext.getString(R.string.today);
            } else if (ETask.isOneday(task.getDueTime(), calendar1Days)) {
                dateDue = mContext.getString(R.string.tomorrow);
            } else if (ETask.isOneday(task.getDueTime(), calendarm1Days)) {
                dateDue = mContext.getString(R.string.yesterday);
            } else {
                dateDue = daysOfWeekUsedOne[task.getDueDayOfWeek()  -1] + ", " +
                        monthsUsedOne[task.getDueMonth()] + " " + task.getDueDate();
                if (showYear) {
                    dateDue += ", " + task.getDueYear();
                }
            }
        }
        if(task.isEnabledDueTime() && task.getDueTime() != null){
            // If there is no date part (same day), dateDue becomes only the time. A same-day task
            // from 9:00 to 10:00 therefore shows "Today 9:00 - 10:00".
            dateDue = (dateDue != null?dateDue += ", ":"") + timeFormat.format(task.getDueTime().getTime());
        }

        // dates
        String dates = "";
        // Both parts are joined by " - ". A start alone uses the start format string unless the
        // task is same-day, where the bare start text, time range included, is used. A due date
        // alone uses the due format string.
        if (dateStart != null && dateDue != null) {
            dates = String.format("%s - %s", dateStart, dateDue);
        } else if (dateStart != null) {
            if (!sameDay) {
                dates = String.format(mContext.getString(R.string.td_format_start), dateStart);
            } else {
                dates = dateStart;
            }
        } else if (dateDue != null) {
            dates = String.format(mContext.getString(R.string.td_format_due), dateDue);
        }

        TextView tvDates = viewLayout.findViewById(R.id.tree_item_dates);
        // Hidden when empty, so a row without dates takes no space for this line.
        tvDates.setVisibility(dates.length() > 0 ? View.VISIBLE : View.GONE);
        if (dates.length() > 0) {
            tvDates.setText(dates);
        }

        TextView tvNotes = viewLayout.findViewById(R.id.tree_item_notes);
        tvNotes.setMaxLines(maxLinesNotes);
        if (task.getNotes() != null && task.getNotes().length() > 0) {
            // Visibility is changed only when it differs, which avoids extra calls on recycled
            // rows.
            if(tvNotes.getVisibility() != View.VISIBLE) {
                tvNotes.setVisibility(View.VISIBLE);
            }
            tvNotes.setText(task.getNotes());
        }else{
            if(tvNotes.getVisibility() != View.GONE) {
                tvNotes.setVisibility(View.GONE);
            }
        }

        ImageView categoryImageView = viewLayout.findViewById(R.id.task_category_img);
        // Transparent when there is no category, so a recycled row does not keep the previous
        // task's colour.
        int categoryColor = Color.TRANSPARENT;
        if (task.getCategory() != null) {
            categoryColor = task.getCategory().getColor();
        }
        categoryImageView.setBackgroundColor(categoryColor);

        return viewLayout;
    }

    /**
     * Restyles the subject as soon as the box toggles. It saves nothing to the database.
     */
    private final CompoundButton.OnCheckedChangeListener onCheckedChange = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            final LinearLayout viewLayout = (LinearLayout) buttonView.getTag();
            ETask task = (ETask) viewLayout.getTag();
            TextView tvDescription = viewLayout.findViewById(R.id.tree_item_description);
            decorateItem(task, isChecked, tvDescription);
        }
    };

    /**
     * Snapshot of a task's id, completion and recurrence type, taken before any change. The
     * constructor needs a non-null recurrence or it throws NullPointerException.
     */
    private class UndoInfo{
        public long id;
        public boolean checked;
        public int recurrenceType;
        public ArrayList<UndoInfo> child = new ArrayList<UndoInfo>();
        public UndoInfo(ETask task){
            id = task.getId();
            checked = task.isCompleted();
            recurrenceType = task.getRecurrence().getType();
        }
        public void addChild(UndoInfo child){
            this.child.add(child);
        }
    }

    /**
     * The order matters: the snapshot is taken before setCompleted. The database update covers the
     * task's children as well. Unchecking only refreshes; completing may hide, advance a
     * recurrence or trigger a refresh or broadcasts.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CheckBox cb = (CheckBox) v;
            final LinearLayout viewLayout = (LinearLayout) cb.getTag();
            final ETask task = (ETask) viewLayout.getTag();
            UndoInfo undoInfo = new UndoInfo(task);
            task.setCompleted(cb.isChecked());

            mDBHelper.changeCompletionTaskWithChildren(task.getId(), cb.isChecked());
            if (!task.isCompleted()) {
                adapter.refresh();
            } else {
                // The task leaves taskList right away but leaves the tree 250 ms later. The
                // Handler posts the removal to the queue of the thread that runs the click.
                if(hideCompleted) {
                    taskList.remove(task);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            treeStateManager.removeNodeRecursively(task);
                        }
                    }, 250);
                }
                // Computed before the type is reset to TYPE_NONE below, so the auto-delete check
                // further down still treats a recurring task as recurring.
                boolean isRecurrence = (task.getRecurrence().getType() != TRecurrence.TYPE_NONE);
                // check if task recurrence
                if (isRecurrence) {
                    // The next occurrence is created first. The completed instance then has its
                    // recurrence type set to TYPE_NONE and saved, so it no longer counts as recurring.
                    mDBHelper.createNextTaskFromSeries(task);

                    task.getRecurrence().setType(TRecurrence.TYPE_NONE);
                    mDBHelper.updateTask(task, true);
                }
                // check for auto delete
                if(!isRecurrence && !sharedPreferences.getBoolean("td_pref_key_hide_completed", false)
                        && Long.parseLong(sharedPreferences.getString(mContext.getString(R.string.td_settings_key_auto_delete), "-1")) != 0){
                    // refresh list
                    adapter.refresh();

                } else {
                    mContext.sendBroadcast(new Intent("todotree_content_changed"));
                    mContext.sendBroadcast(new Intent("start_sync"));

                }
            }

            // Runs on both check and uncheck, telling the reminder receiver (operation "0")
            // whenever the task or its children hold reminders.
            if (mDBHelper.existingTaskOrChildrenReminder(task.getId())){
                updateReminderReceiver();
            }
        }
    };

    @Override
    public void handleItemClick(final View view, final Object id) {
        super.handleItemClick(view,id);
    }

    @Override
    public long getItemId(final int position) {
        // The task's database id serves as the list row id.
        return getTreeId(position).getId();
    }

    @Override
    protected int calculateIndentation(TreeNodeInfo<ETask> node) {
        // Returning 0 puts every tree level flush with the left edge.
        return 0;
    }

    @Override
    public void onCollapsed(TreeNodeInfo<ETask> treeNodeInfo) {
    }

    @Override
    public void onExpanded(TreeNodeInfo<ETask> treeNodeInfo) {
    }

    private void updateReminderReceiver(){
        Intent intent = new Intent(mContext, ReminderReceiver.class);
        intent.putExtra("operation", "0");
        mContext.sendBroadcast(intent);
    }

    /**
     * Both sort indices are read before either node changes, so the database move gets the
     * original positions. For example, with old index 3, target index 5 and arrowLevel 0: old
     * becomes 5, target becomes 4, moveTask gets 3 and 5, and the target is saved at 4. Any other
     * arrowLevel saves the target at 6. The visual swap in super runs last.
     */
    @Override
    public void swapElements(int indexOne, int indexTwo, int arrowLevel){
        ETask oldNode = getTreeId(indexOne);
        ETask targetNode = getTreeId(indexTwo);

        int oldSortIndex = oldNode.getIndex();
        int targetSortIndex = targetNode.getIndex();

        oldNode.setIndex(targetNode.getIndex());
        if (arrowLevel == 0) {
            targetNode.setIndex(targetNode.getIndex() - 1);
        } else {
            targetNode.setIndex(targetNode.getIndex() + 1);
        }
        // Update database
        mDBHelper.moveTask(oldNode.getId(), oldSortIndex, targetSortIndex);
        mDBHelper.updateTaskPosition(targetNode.getId(), targetNode.getIndex());

        super.swapElements(indexOne, indexTwo, arrowLevel);
    }

    public List<ETask> getTaskList() {
        return taskList;
    }

    @Override
    public List<ETask> getSelected() {
        return selectedItem;
    }

    /**
     * Replaces the list reference rather than copying, then notifies the listener if one is set.
     */
    @Override
    public void setSelected(List<ETask> selected) {
        selectedItem = selected;
        if (onSelectionChangeListener != null){
            onSelectionChangeListener.onSelectChange(selected, taskList);
        }
    }

    @Override
    public void selectAll() {
        selectedItem.clear();
        selectedItem.addAll(taskList);

        // The refresh redraws the rows, so decorateItem applies or clears the highlight for the
        // new selection.
        treeStateManager.refresh();

        if (onSelectionChangeListener != null){
            onSelectionChangeListener.onSelectChange(selectedItem, taskList);
        }
    }

    @Override
    public void selectNone() {
        selectedItem.clear();
        treeStateManager.refresh();

        if (onSelectionChangeListener != null){
            onSelectionChangeListener.onSelectChange(selectedItem, taskList);
        }
    }

    /**
     * Takes a raw listener type, so any OnSelectionChangeListener is accepted without a generic
     * check.
     */
    public void setOnSelectionChangeListener(OnSelectionChangeListener listener) {
        onSelectionChangeListener = listener;
    }
}
