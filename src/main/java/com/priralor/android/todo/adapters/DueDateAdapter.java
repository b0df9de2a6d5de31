/*
 * Turns a list of tasks into a RecyclerView list grouped into due-date sections, each led by a
 * collapsible header row. addTask sorts every visible task into ten buckets through classifyTask
 * and inPeriod. It then flattens them into DueDateTask rows whose position numbers fix the display
 * order, and hands them to the inherited sorted list. onBindViewHolder draws header and task rows,
 * building the date line, the priority, repeat and alarm icons and the subject style. Row clicks,
 * long clicks and header clicks share the selectedItem list and the collapse flags; the flags are
 * saved to shared preferences and read back on the next addTask.
 */
package com.priralor.android.todo.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.priralor.android.outlooksyncm.EPIMBaseObject;
import com.priralor.android.outlooksyncm.MultipleSelection;
import com.priralor.android.outlooksyncm.OnSelectionChangeListener;
import com.priralor.android.outlooksyncm.R;
import com.priralor.android.outlooksyncm.adapters.SortedListAdapter;
import com.priralor.android.todo.models.ETask;
import com.priralor.android.todo.models.Priority;
import com.priralor.android.todo.models.TRecurrence;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Due Date Adapter displays all tasks sorted by due date and by category
 *
 */
public class DueDateAdapter extends SortedListAdapter<DueDateAdapter.DueDateTask, DueDateAdapter.ViewHolder>
        implements CompoundButton.OnCheckedChangeListener, MultipleSelection<ETask> {
    /**
     * The list object last passed to addTask, stored as is; it is reported to the selection
     * listener alongside the current selection.
     */
    private List<ETask> taskList;

    public final static String OVERDUE_COLLAPSE = "td_pref_key_overdue";
    public final static String TOMORROW_COLLAPSE = "td_pref_key_tomorrow";
    public final static String NEXT_WEEK_COLLAPSE = "td_pref_key_next_week";
    public final static String THIS_WEEK_COLLAPSE = "td_pref_key_this_week";
    public final static String NEXT_MONTH_COLLAPSE = "td_pref_key_next_month";
    public final static String TODAY_COLLAPSE = "td_pref_key_today";
    public final static String THIS_MONTH_COLLAPSE = "td_pref_key_this_month";
    public final static String LATER_COLLAPSE = "td_pref_key_later";
    public final static String NO_DUE_DATE_COLLAPSE = "td_pref_key_no_due_date";
    public final static String COMPLETED_COLLAPSE = "td_pref_key_completed";

    /**
     * Section ids kept in DueDateTask.headerId; their numeric order matches the order in which
     * addTask lays the sections out, and NO_DUE_DATE is also classifyTask's default bucket.
     */
    public static final int OVERDUE = 0;
    public static final int TODAY = 1;
    public static final int TOMORROW = 2;
    public static final int THIS_WEEK = 3;
    public static final int NEXT_WEEK = 4;
    public static final int THIS_MONTH = 5;
    public static final int NEXT_MONTH = 6;
    public static final int LATER = 7;
    public static final int NO_DUE_DATE = 8;
    public static final int COMPLETED = 9;

    /**
     * Static, so each new adapter replaces the time formatter used by every instance; it comes
     * from the device's time format setting.
     */
    private static DateFormat timeFormat;
    private int mViewType;                  // type of view: by Due Date or by Category

    /**
     * Midnight of the day the adapter was built; classifyTask compares due dates with it, while
     * the relative labels in onBindViewHolder use the clock at bind time.
     */
    private GregorianCalendar mTodayCalendar;

    private OnTaskChangeListener onTaskChangeListener;

    /**
     * Replaced as a whole by setSelected and the constructor, cleared by addTask and toggled by
     * long clicks; while it is non-empty, plain row clicks toggle selection instead of reaching
     * the caller.
     */
    private List<ETask> selectedItem;
    private OnSelectionChangeListener onSelectionChangeListener;

    /**
     * The caller's listener; it receives row clicks while nothing is selected and every checkbox
     * click.
     */
    private View.OnClickListener mOnClickListener;
    /**
     * Only its intrinsic width is used, as the indent unit in decorateItem(View, int).
     */
    private Drawable expandedDrawable;
    private int maxLinesNotes;
    /**
     * Full and abbreviated day and month names, indexed in onBindViewHolder by the task's day of
     * week minus one and by its month value as is.
     */
    private String[] daysOfWeek;
    private String[] daysOfWeekAbb;
    private String[] months;
    private String[] monthsAbb;
    /**
     * Theme colours for tasks without a subject and for normal subjects, read in the constructor.
     */
    private int inactiveTextColor;
    private int activeTextColor;
    private Drawable checkBoxFullBackground;


    private boolean haveChildren;

    public interface OnTaskChangeListener {
        void onTaskChange(ETask task);
    }

    public void setOnSelectionChangeListener(OnSelectionChangeListener onSelectionChangeListener) {
        this.onSelectionChangeListener = onSelectionChangeListener;
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Climbs two parents from the checkbox to the row whose tag onBindViewHolder sets to the
        // ETask, so the layout must keep the checkbox exactly two levels below that row.
        ViewGroup checkBoxParentView = (ViewGroup) buttonView.getParent().getParent();
        TextView itemDescription = checkBoxParentView.findViewById(R.id.tree_item_description);

        ETask eTask = (ETask) checkBoxParentView.getTag();
        // Only restyles the subject text; the task's completed flag is not changed here.
        decorateItem(eTask, isChecked, itemDescription);
    }

    /**
     * Indents a row by half the expander icon width per level: a 48 px icon at level 3 gives (int)
     * 72.0 = 72 px of left margin, and level 0 gives none. The view's layout params are replaced
     * with full width and wrapped height.
     */
    private void decorateItem(View itemView, int level){
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        layoutParams.setMargins(
                (int) (expandedDrawable.getIntrinsicWidth() * level * .5f),
                0, 0, 0);

        itemView.setLayoutParams(layoutParams);
    }

    @Override
    public List<ETask> getSelected() {
        // Returns the live list, so a caller that changes it changes the adapter's selection
        // without any redraw.
        return selectedItem;
    }

    @Override
    public void setSelected(List<ETask> selected) {
        // Keeps the caller's list object, redraws every row so the selected backgrounds follow,
        // then reports the new selection with the full task list.
        selectedItem = selected;
        notifyDataSetChanged();
        if (onSelectionChangeListener != null) onSelectionChangeListener.onSelectChange(selectedItem, taskList);
    }

    @Override
    public void selectAll() {
        // Cleared first so that repeated calls do not add a task twice.
        selectedItem.clear();
        // only the tasks shown: classifyTask leaves out those of hidden categories
        for (ETask task : taskList) {
            if (task.getCategory().getToDoTaskVisibility()) selectedItem.add(task);
        }
        notifyDataSetChanged();
        if (onSelectionChangeListener != null) onSelectionChangeListener.onSelectChange(selectedItem, taskList);
    }

    @Override
    public void selectNone() {
        // Empties the selection, redraws so grey backgrounds are removed, and reports the empty
        // list.
        selectedItem.clear();
        notifyDataSetChanged();
        if (onSelectionChangeListener != null) onSelectionChangeListener.onSelectChange(selectedItem, taskList);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // mObjects is the inherited row list, ordered by DueDateTask.position.
        final DueDateTask dueDateTask = mObjects.get(position);
        // Header rows get their title and the toggle click listener, and the arrow is turned -90
        // degrees when collapsed or left upright when open.
        if (dueDateTask.getType() == DueDateTask.HEADER) {
            holder.expandIcon.setVisibility(View.VISIBLE);
            holder.itemView.setTag(dueDateTask);//for dueDateTask OnClickListener to any incoming View

            holder.header.setText(dueDateTask.getHeader());
            holder.itemView.setOnClickListener(mOnHeaderClickListener);
            if (dueDateTask.collapsed) {
                holder.expandIcon.setRotation(-90f);
            } else {
                holder.expandIcon.setRotation(0f);
            }
        } else {
            ETask eTask = dueDateTask.task;
            holder.rootView.setTag(eTask);//for eTask OnClickListener to any incoming View

            // Selected rows get a translucent grey; every other row gets the theme's
            // selectableItemBackground again, so a recycled view that showed a selected task loses
            // its grey.
            if (selectedItem.contains(eTask)){
                holder.rootView.setBackgroundColor(0x88D8D8D8);// color like selector in background
            } else {
                TypedValue typedValue = new TypedValue();
                mContext.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
                // Below Jelly Bean the older setBackgroundDrawable is used, because setBackground
                // only exists from API 16.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                    holder.rootView.setBackgroundDrawable(ContextCompat.getDrawable(mContext, typedValue.resourceId));
                } else {
                    holder.rootView.setBackground(ContextCompat.getDrawable(mContext, typedValue.resourceId));
                }
            }
            // Attached before the collapse check, so even a zero-height row keeps its long-click
            // listener.
            holder.rootView.setOnLongClickListener(mOnLongClickListener);

            // Rows in a collapsed section stay in the list but get zero height, and the rest of
            // the binding is skipped; a header click calls notifyDataSetChanged, which rebinds
            // them and restores wrapped height.
            if (dueDateTask.taskHeader.collapsed){
                holder.rootView.getLayoutParams().height = 0;
                return;
            } else {
                holder.rootView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            // Indents by the row's level, which is 0 for every task that addTask adds.
            decorateItem(holder.itemView, dueDateTask.level);
            holder.itemView.setOnClickListener(mOnRowClickListener);
            // The category colour fills the strip; a task without a category gets 0, which is
            // fully transparent.
            holder.categoryImage.setBackgroundColor(eTask.getCategory()!=null?eTask.getCategory().getColor():0);

            // default background for checkbox
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                holder.checkBox.setBackground(null);
            } else {
                holder.checkBox.setBackgroundDrawable(null);
            }
            // The row tag already points at this task, so if a listener from an earlier binding is
            // still attached, the onCheckedChanged it fires restyles this task and not an old one.
            holder.checkBox.setChecked(eTask.isCompleted());
            holder.checkBox.setOnCheckedChangeListener(this);
            // Checkbox clicks also go to the caller's listener; this adapter's own check listener
            // only restyles the text.
            holder.checkBox.setOnClickListener(mOnClickListener);

            // MEDIUM priority hides the priority icon; HIGH shows the red icon and LOW the green
            // one.
            if (eTask.getPriority() == Priority.MEDIUM) {
                holder.prImageView.setVisibility(View.GONE);
            } else {
                holder.prImageView.setVisibility(View.VISIBLE);
                if (eTask.getPriority() == Priority.HIGH) {
                    holder.prImageView.setImageResource(R.drawable.ic_priority_high_red_24dp);
                } else if (eTask.getPriority() == Priority.LOW) {
                    holder.prImageView.setImageResource(R.drawable.ic_trending_flat_green_24px);
                }
            }

            // Applies strikethrough for completed tasks, or the overdue colour for open ones.
            decorateItem(eTask, eTask.isCompleted(), holder.descriptionView);

            // A recurrence of TYPE_NONE shows no repeat icon, the same as having no recurrence.
            holder.rpImageView.setVisibility(eTask.getRecurrence() != null && eTask.getRecurrence().getType() != TRecurrence.TYPE_NONE ? View.VISIBLE : View.GONE);

            // The alarm icon shows when the task has at least one reminder time.
            holder.alImageView.setVisibility(eTask.getRemindersTime().size() > 0 ? View.VISIBLE : View.GONE);

            String datesText = null;
            // Today, tomorrow and yesterday are taken from the clock at bind time and compared by
            // calendar day through ETask.isOneday.
            GregorianCalendar today = new GregorianCalendar();
            GregorianCalendar tomorrow = new GregorianCalendar();
            GregorianCalendar yesterday = new GregorianCalendar();
            tomorrow.add(Calendar.DAY_OF_YEAR, 1);
            yesterday.add(Calendar.DAY_OF_YEAR, -1);
            // True only when both dates exist and fall on the same day; the due date part is then
            // left out and only the start date is written, with any enabled times.
            boolean oneDay = eTask.getStartTime() != null && eTask.getDueTime() != null && ETask.isOneday(eTask.getStartTime(), eTask.getDueTime());
            // If either date's year differs from the current year, the year is appended to both
            // written dates, so a span crossing into next year shows the year on each end.
            boolean differentYear = (eTask.getStartTime() != null && eTask.getStartYear() != today.get(Calendar.YEAR)) ||
                    (eTask.getDueTime() != null && eTask.getDueYear() != today.get(Calendar.YEAR));

            String[] monthsT;
            String[] daysOfWeekT;
            // Abbreviated names are used when the span is longer than a day and a time will be
            // appended, keeping the longer text short; otherwise the full names are used.
            if (!oneDay && (eTask.isEnabledStartTime() || eTask.isEnabledDueTime())) {
                monthsT = monthsAbb;
                daysOfWeekT = daysOfWeekAbb;
            } else {
                monthsT = months;
                daysOfWeekT = daysOfWeek;
            }

            String startDateStr = null;
            String dueDateStr = null;
            if (eTask.getStartTime() != null) {
                if (ETask.isOneday(eTask.getStartTime(), today)){
                    startDateStr = mContext.getString(R.string.today);
                } else if (ETask.isOneday(eTask.getStartTime(), tomorrow)){
                    startDateStr = mContext.getString(R.string.tomorrow);
                } else if (ETask.isOneday(eTask.getStartTime(), yesterday)){
                    startDateStr = mContext.getString(R.string.yesterday);
                } else {
                    // Dates that are not today, tomorrow or yesterday are written as day name,
                    // month name and day of month, with the day of week shifted down by one to
                    // index the array.
                    startDateStr = daysOfWeekT[eTask.getStartDayOfWeek() - 1] + ", " + monthsT[eTask.getStartMonth()] + " " + eTask.getStartDate();
                    if (differentYear) {
                        startDateStr += ", " + eTask.getStartYear();
                    }
                }
            }
            // An enabled start time is appended after a space, including after a today, tomorrow
            // or yesterday label.
            if (startDateStr != null && eTask.isEnabledStartTime()) {
                startDateStr += " " + timeFormat.format(eTask.getStartTime().getTime());
            }

            // The due date part is skipped for a one-day span because the start date already names
            // that day.
            if (eTask.getDueTime() != null && !oneDay) {
                if (ETask.isOneday(eTask.getDueTime(), today)){
                    dueDateStr = mContext.getString(R.string.today);
                } else if (ETask.isOneday(eTask.getDueTime(), tomorrow)){
                    dueDateStr = mContext.getString(R.string.tomorrow);
                } else if (ETask.isOneday(eTask.getDueTime(), yesterday)){
                    dueDateStr = mContext.getString(R.string.yesterday);
                } else {
                    dueDateStr = daysOfWeekT[eTask.getDueDayOfWeek() - 1] + ", " + monthsT[eTask.getDueMonth()] + " " + eTask.getDueDate();
                    if (differentYear) {
                        dueDateStr += ", " + eTask.getDueYear();
                    }
                }
            }

            // An enabled due time is appended after a comma, or stands alone when the date part
            // was skipped; for a one-day task with both times enabled, dueDateStr is then just the
            // due time.
            if (eTask.isEnabledDueTime() && eTask.getDueTime() != null) {
                if (dueDateStr != null) {
                    dueDateStr += ", ";
                } else {
                    dueDateStr = "";
                }
                dueDateStr += timeFormat.format(eTask.getDueTime().getTime());
            }


            // Example: start and due both today, both times enabled, so oneDay is true; start
            // becomes the today label plus " 09:00", due becomes "17:00", and the text is "<today
            // label> 09:00 - 17:00". With only a start, td_format_start wraps it unless oneDay;
            // with only a due part, td_format_due wraps it; with neither, the text is empty.
            if (startDateStr != null && dueDateStr != null) {
                datesText = String.format("%s - %s", startDateStr, dueDateStr);
            } else if (startDateStr != null) {
                if (!oneDay) {
                    datesText = String.format(mContext.getString(R.string.td_format_start), startDateStr);
                } else {
                    datesText = startDateStr;
                }
            } else if (dueDateStr != null) {
                datesText = String.format(mContext.getString(R.string.td_format_due), dueDateStr);
            } else {
                datesText = "";
            }

            // An empty dates line is hidden rather than shown blank.
            holder.datesView.setVisibility(datesText.length() > 0 ? View.VISIBLE : View.GONE);
            if (datesText.length() > 0) {
                holder.datesView.setText(datesText);
            }

            // The line limit comes from the notes setting read in the constructor.
            holder.notesView.setMaxLines(maxLinesNotes);
            if (eTask.getNotes() != null && eTask.getNotes().length() > 0) {
                // Visibility is only set when it differs, and notes show only when non-empty.
                if (holder.notesView.getVisibility() != View.VISIBLE) {
                    holder.notesView.setVisibility(View.VISIBLE);
                }
                holder.notesView.setText(eTask.getNotes());
            } else {
                if (holder.notesView.getVisibility() != View.GONE){
                    holder.notesView.setVisibility(View.GONE);
                }
            }

        }
    }

    private void decorateItem(ETask eTask, boolean isChecked, TextView itemDescription) {
        // An empty subject shows the no_title text in the inactive colour whatever the checked
        // state; the subject itself must not be null.
        if (eTask.getSubject().length() > 0){
            // Checked tasks get a strikethrough over the whole subject and a fixed grey, and the
            // overdue check is skipped.
            if (isChecked){
                SpannableString spannableString = new SpannableString(eTask.getSubject());
                spannableString.setSpan(new StrikethroughSpan(), 0, spannableString.length(), 0);
                itemDescription.setText(spannableString);
                itemDescription.setTextColor(Color.parseColor("#757575"));
            } else {
                itemDescription.setText(eTask.getSubject());
                itemDescription.setTextColor(activeTextColor);

                // The due time is cloned so the task is untouched, then moved one minute on when a
                // time is enabled or one day on when not; if that moment is not after now, the
                // overdue colour is used. Example: due at 14:00 with time enabled, at 14:00:30 the
                // limit 14:01 is still ahead, so normal colour; from 14:01 the colour turns
                // overdue.
                if (eTask.getDueTime() != null) {
                    GregorianCalendar gregorianCalendar = (GregorianCalendar) eTask.getDueTime().clone();
                    if (eTask.isEnabledDueTime()) {
                        gregorianCalendar.add(Calendar.MINUTE, 1);
                    } else {
                        gregorianCalendar.add(Calendar.DAY_OF_YEAR, 1);
                    }

                    if (!gregorianCalendar.getTime().after(new Date())) {
                        itemDescription.setTextColor(ContextCompat.getColor(mContext, R.color.overdue_task));
                    }
                }
            }
        } else {
            itemDescription.setText(mContext.getText(R.string.no_title));
            itemDescription.setTextColor(inactiveTextColor);
        }
    }

    private View.OnClickListener mOnRowClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // With an empty selection a row click goes to the caller; otherwise it toggles the
            // row's selection just like a long click.
            if (selectedItem.size() == 0){
                mOnClickListener.onClick(v);
            } else {
                mOnLongClickListener.onLongClick(v);
            }
        }
    };

    private View.OnClickListener mOnHeaderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag set in onBindViewHolder is the header row itself; flipping its flag in
            // memory is enough for the redraw, and the flag is also saved so the next addTask
            // restores it.
            DueDateTask dueDateTask = (DueDateTask) v.getTag();
            dueDateTask.collapsed = !dueDateTask.collapsed;

            // Same preference file as the constructor and addTask, which read these flags back.
            SharedPreferences sharedPreferences = mContext.getSharedPreferences("todo_preference", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            // Each header id writes its own key; an id outside these ten still toggles in memory
            // but is not saved.
            if (dueDateTask.headerId == OVERDUE){
                editor.putBoolean(OVERDUE_COLLAPSE, dueDateTask.collapsed).apply();
            }else if (dueDateTask.headerId == TODAY){
                editor.putBoolean(TODAY_COLLAPSE, dueDateTask.collapsed).apply();
            } else if (dueDateTask.headerId == TOMORROW) {
                editor.putBoolean(TOMORROW_COLLAPSE, dueDateTask.collapsed).apply();
            } else if (dueDateTask.headerId == THIS_WEEK){
                editor.putBoolean(THIS_WEEK_COLLAPSE, dueDateTask.collapsed).apply();
            } else if (dueDateTask.headerId == NEXT_WEEK){
                editor.putBoolean(NEXT_WEEK_COLLAPSE, dueDateTask.collapsed).apply();
            } else if (dueDateTask.headerId == THIS_MONTH){
                editor.putBoolean(THIS_MONTH_COLLAPSE, dueDateTask.collapsed).apply();
            } else if (dueDateTask.headerId == NEXT_MONTH){
                editor.putBoolean(NEXT_MONTH_COLLAPSE, dueDateTask.collapsed).apply();
            } else if (dueDateTask.headerId == LATER){
                editor.putBoolean(LATER_COLLAPSE, dueDateTask.collapsed).apply();
            } else if (dueDateTask.headerId == NO_DUE_DATE){
                editor.putBoolean(NO_DUE_DATE_COLLAPSE, dueDateTask.collapsed).apply();
            } else if (dueDateTask.headerId == COMPLETED){
                editor.putBoolean(COMPLETED_COLLAPSE, dueDateTask.collapsed).apply();
            }

            // Rebinds every row, so task rows under this header switch between zero and wrapped
            // height.
            notifyDataSetChanged();
        }
    };

    private View.OnClickListener mOnExpandIconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ETask parentTask = (ETask) ((ViewGroup) v.getParent()).getTag();
        }
    };

    private View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener(){
        @Override
        public boolean onLongClick(View v) {
            // Expects the clicked view's tag to be the ETask, as set on the task row in
            // onBindViewHolder.
            ETask eTask = (ETask) v.getTag();

            // Toggles membership; removing restores the theme background and adding paints grey
            // directly on this view, without notifyDataSetChanged, so only this row repaints.
            if (selectedItem.contains(eTask)){
                selectedItem.remove(eTask);

                TypedValue typedValue = new TypedValue();
                mContext.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
                v.setBackground(ContextCompat.getDrawable(mContext, typedValue.resourceId));

            } else {
                selectedItem.add(eTask);
                v.setBackgroundColor(0x88E1E1E1);
            }
            if (onSelectionChangeListener != null) {
                onSelectionChangeListener.onSelectChange(selectedItem, taskList);
            }
            // Returning true consumes the long click so no plain click follows it.
            return true;
        }
    };

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // Listeners are removed so a recycled view cannot call back for a task it no longer shows;
        // header holders only carry the click listener.
        holder.itemView.setOnClickListener(null);
        if (holder.getItemViewType() == DueDateTask.TASK) {
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setOnClickListener(null);
            holder.itemView.setOnLongClickListener(null);
        }
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemViewType(int position) {
        // Returns HEADER or TASK from the row, which onCreateViewHolder uses to pick a layout.
        return mObjects.get(position).getType();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView;
        // Headers and tasks use different layouts; any other view type throws
        // IllegalArgumentException.
        if (viewType == DueDateTask.HEADER) {
            itemView = inflater.inflate(R.layout.td_due_date_list_header, parent, false);
        } else if (viewType == DueDateTask.TASK) {
            itemView = inflater.inflate(R.layout.td_collapsible_tree_item, parent, false);
        } else {
            throw new IllegalArgumentException();
        }
        return new ViewHolder(itemView, viewType);
    }

    /**
     * Only the fields for its own view type are looked up; the others stay null, so header holders
     * must not touch the task fields.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView header;
        public ImageView expandIcon;

        public View rootView;
        public ImageView categoryImage;
        public CheckBox checkBox;
        public TextView descriptionView;
        public TextView datesView;
        public ImageView rpImageView;
        public ImageView prImageView;
        public ImageView alImageView;
        public TextView notesView;

        public ViewHolder(View itemView, int viewType) {
            super(itemView);
            if (viewType == DueDateTask.HEADER) {
                header = itemView.findViewById(R.id.header);
                expandIcon = itemView.findViewById(R.id.expand_icon);
            } else if (viewType == DueDateTask.TASK) {
                rootView = itemView.findViewById(R.id.root_layout);
                categoryImage = itemView.findViewById(R.id.task_category_img);
                checkBox = itemView.findViewById(R.id.tree_checkbox);
                prImageView = itemView.findViewById(R.id.tree_item_pr_image);
                descriptionView = itemView.findViewById(R.id.tree_item_description);
                rpImageView = itemView.findViewById(R.id.tree_item_repeat_image);
                alImageView = itemView.findViewById(R.id.tree_item_alarm_image);
                datesView = itemView.findViewById(R.id.tree_item_dates);
                notesView = itemView.findViewById(R.id.tree_item_notes);
            } else {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Constructor initialize DueDateAdapter.
     * @param context - context of activity where adapter will be used.
     * @param onClickListener - for work on onClick event.
     * @param viewType - define type of view:  0 - by due date, 1 - by category.
     * @param onTaskChangeListener - listener for task changes.
     */
    public DueDateAdapter(Context context, View.OnClickListener onClickListener,  int viewType, OnTaskChangeListener onTaskChangeListener, List<? extends ETask> tasks, List<ETask> selectTasks) {
        super(context, DueDateTask.class);

        mOnClickListener = onClickListener;
        // Theme attributes are read in array order; missing colours fall back to black and dark
        // grey.
        TypedArray ta = mContext.getTheme().obtainStyledAttributes(
                new int[]{R.attr.activeText_color, R.attr.inactiveText_color, R.attr.td_checkbox_full});
        activeTextColor = ta.getColor(0, Color.BLACK);
        inactiveTextColor = ta.getColor(1, Color.DKGRAY);
        checkBoxFullBackground = ta.getDrawable(2);
        mViewType = viewType;

        timeFormat = android.text.format.DateFormat.getTimeFormat(context);

        SharedPreferences sharedPreferences = context.getSharedPreferences("todo_preference", Context.MODE_PRIVATE);
        daysOfWeek = context.getResources().getStringArray(R.array.days_of_week);
        daysOfWeekAbb = context.getResources().getStringArray(R.array.days_of_week_abb);

        months = context.getResources().getStringArray(R.array.months);
        monthsAbb = context.getResources().getStringArray(R.array.months_abb);

        // The setting is stored as a string defaulting to "1"; a value that is not an integer
        // makes Integer.parseInt throw NumberFormatException.
        String maxLines = sharedPreferences.getString(context.getString(R.string.td_settings_key_max_lines_notes), "1");
        maxLinesNotes = Integer.parseInt(maxLines);

        // set calendar to today
        mTodayCalendar = new GregorianCalendar();
        // Clearing every field below the day gives midnight, matching how classifyTask cuts each
        // due date before comparing.
        mTodayCalendar.set(Calendar.MILLISECOND, 0);
        mTodayCalendar.set(Calendar.SECOND, 0);
        mTodayCalendar.set(Calendar.MINUTE, 0);
        mTodayCalendar.set(Calendar.HOUR_OF_DAY, 0);

        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // Resolves the expander icon from the theme so that decorateItem can use its width.
        theme.resolveAttribute(R.attr.expander_open_icon, typedValue, true);

        expandedDrawable = ContextCompat.getDrawable(context, typedValue.resourceId);
        haveChildren = false;
        this.onTaskChangeListener = onTaskChangeListener;
        // Must exist before addTask, which clears it; selectTasks replaces it afterwards, so a
        // preselection survives that clear. The selection listener is still null here, so addTask
        // reports nothing.
        selectedItem = new ArrayList<>();
        addTask(tasks);
        if (selectTasks != null){
            selectedItem = selectTasks;
        }
    }

    /**
     * Get list of ETask.
     * @return list of ETask for adapter.
     */
    public List<ETask> getTask() {
        return taskList;
    }

    public void addTask(List<? extends ETask> tasks) {
        // Stores the given list object, not a copy, through an unchecked cast.
        taskList = (List<ETask>) tasks;
        // Reloading drops the selection and reports the empty selection.
        selectedItem.clear();
        if (onSelectionChangeListener != null) onSelectionChangeListener.onSelectChange(selectedItem, taskList);

        // Room for every task plus the ten possible headers.
        ArrayList<DueDateTask> list = new ArrayList<>(tasks.size() + 10);

        ArrayList<DueDateTask> overdue = new ArrayList<>();
        ArrayList<DueDateTask> today = new ArrayList<>();
        ArrayList<DueDateTask> tomorrow = new ArrayList<>();
        ArrayList<DueDateTask> thisWeek = new ArrayList<>();
        ArrayList<DueDateTask> nextWeek = new ArrayList<>();
        ArrayList<DueDateTask> thisMonth = new ArrayList<>();
        ArrayList<DueDateTask> nextMonth = new ArrayList<>();
        ArrayList<DueDateTask> later = new ArrayList<>();
        ArrayList<DueDateTask> noDueDate = new ArrayList<>();
        ArrayList<DueDateTask> completed = new ArrayList<>();

        for (ETask task : tasks) {
            // Each top-level task starts at level 0 with NO_DUE_DATE as its start filter.
            classifyTask(task, 0, mViewType, NO_DUE_DATE, mTodayCalendar, overdue, today, tomorrow, thisWeek, nextWeek, thisMonth, nextMonth, later, noDueDate, completed);
        }
        // One counter numbers headers and tasks in display order: two overdue tasks and one today
        // task give header 0, tasks 1 and 2, header 3, task 4.
        int position = 0;
        DueDateTask section;
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("todo_preference", Context.MODE_PRIVATE);

        if (overdue.size() > 0) {
            // A section header is added only when its bucket is non-empty, with its collapsed flag
            // read from preferences.
            section = new DueDateTask(null, null, mContext.getString(R.string.td_overdue), DueDateTask.HEADER, position++, 0, OVERDUE);
            section.collapsed = sharedPreferences.getBoolean(OVERDUE_COLLAPSE, false);
            list.add(section);

            // Tasks take the next positions and link to their header so onBindViewHolder can check
            // whether it is collapsed.
            for (DueDateTask dueDateTask : overdue) {
                dueDateTask.position = position++;
                dueDateTask.taskHeader = section;
                list.add(dueDateTask);
            }
        }

        if (today.size() > 0) {
            section = new DueDateTask(null, null, mContext.getString(R.string.td_today), DueDateTask.HEADER, position++, 0, TODAY);
            section.collapsed = sharedPreferences.getBoolean(TODAY_COLLAPSE, false);
            list.add(section);

            for (DueDateTask dueDateTask : today) {
                dueDateTask.position = position++;
                dueDateTask.taskHeader = section;
                list.add(dueDateTask);
            }
        }

        if (tomorrow.size() > 0) {
            section = new DueDateTask(null, null, mContext.getString(R.string.td_tomorrow), DueDateTask.HEADER, position++, 0, TOMORROW);
            section.collapsed = sharedPreferences.getBoolean(TOMORROW_COLLAPSE, false);
            list.add(section);

            for (DueDateTask dueDateTask : tomorrow) {
                dueDateTask.position = position++;
                dueDateTask.taskHeader = section;
                list.add(dueDateTask);
            }
        }

        if (thisWeek.size() > 0) {
            section = new DueDateTask(null, null, mContext.getString(R.string.td_this_week), DueDateTask.HEADER, position++, 0, THIS_WEEK);
            section.collapsed = sharedPreferences.getBoolean(THIS_WEEK_COLLAPSE, false);
            list.add(section);

            for (DueDateTask dueDateTask : thisWeek) {
                dueDateTask.position = position++;
                dueDateTask.taskHeader = section;
                list.add(dueDateTask);
            }
        }

        if (nextWeek.size() > 0) {
            section = new DueDateTask(null, null, mContext.getString(R.string.td_next_week), DueDateTask.HEADER, position++, 0, NEXT_WEEK);
            section.collapsed = sharedPreferences.getBoolean(NEXT_WEEK_COLLAPSE, false);
            list.add(section);

            for (DueDateTask dueDateTask : nextWeek) {
                dueDateTask.position = position++;
                dueDateTask.taskHeader = section;
                list.add(dueDateTask);
            }
        }

        if (thisMonth.size() > 0) {
            section = new DueDateTask(null, null, mContext.getString(R.string.td_this_month), DueDateTask.HEADER, position++, 0, THIS_MONTH);
            section.collapsed = sharedPreferences.getBoolean(THIS_MONTH_COLLAPSE, false);
            list.add(section);

            for (DueDateTask dueDateTask : thisMonth) {
                dueDateTask.position = position++;
                dueDateTask.taskHeader = section;
                list.add(dueDateTask);
            }
        }

        if (nextMonth.size() > 0) {

            section = new DueDateTask(null, null, mContext.getString(R.string.td_next_month), DueDateTask.HEADER, position++, 0, NEXT_MONTH);
            section.collapsed = sharedPreferences.getBoolean(NEXT_MONTH_COLLAPSE, false);
            list.add(section);

            for (DueDateTask dueDateTask : nextMonth) {
                dueDateTask.position = position++;
                dueDateTask.taskHeader = section;
                list.add(dueDateTask);
            }
        }

        if (later.size() > 0) {
            section = new DueDateTask(null, null, mContext.getString(R.string.td_later), DueDateTask.HEADER, position++, 0, LATER);
            section.collapsed = sharedPreferences.getBoolean(LATER_COLLAPSE, false);
            list.add(section);

            for (DueDateTask dueDateTask : later) {
                dueDateTask.position = position++;
                dueDateTask.taskHeader = section;
                list.add(dueDateTask);
            }
        }

        if (noDueDate.size() > 0) {
            section = new DueDateTask(null, null, mContext.getString(R.string.td_no_due_date), DueDateTask.HEADER, position++, 0, NO_DUE_DATE);
            section.collapsed = sharedPreferences.getBoolean(NO_DUE_DATE_COLLAPSE, false);
            list.add(section);

            for (DueDateTask dueDateTask : noDueDate) {
                dueDateTask.position = position++;
                dueDateTask.taskHeader = section;
                list.add(dueDateTask);
            }
        }

        if (completed.size() > 0) {
            section = new DueDateTask(null, null, mContext.getString(R.string.td_completed), DueDateTask.HEADER, position++, 0, COMPLETED);
            section.collapsed = sharedPreferences.getBoolean(COMPLETED_COLLAPSE, false);
            list.add(section);

            for (DueDateTask dueDateTask : completed) {
                dueDateTask.position = position++;
                dueDateTask.taskHeader = section;
                list.add(dueDateTask);
            }
        }

        // add elements for adapter
        super.addAll(list);
    }

    /**
     * Classify by due date.
     * @param task - ETask object.
     * @param level - level of task in tree >= 0.
     * @param viewType - define type of view:  0 - by due date, 1 - by category.
     * @param startFilter - category of start task; the level is reset to 0 if the task falls into another one.
     * @param overdue list of overdue task.
     * @param today list of tasks, that have today as due date.
     * @param tomorrow list of tasks, that have tomorrow as due date.
     * @param thisWeek list of tasks, that have due dates from rest of week as due date.
     * @param nextWeek list of tasks, that have following week as due date.
     * @param thisMonth list of tasks, that have rest of month as due date.
     * @param nextMonth list of tasks, that have following month as due date.
     * @param later list of tasks, that have later than next month as due date.
     * @param noDueDate list of tasks without due date.
     * @param completed list of completed tasks.
     */
    public static void classifyTask(
            ETask task, int level,
            int viewType,
            int startFilter,
            GregorianCalendar todayCalendar,
            ArrayList<DueDateTask> overdue,
            ArrayList<DueDateTask> today,
            ArrayList<DueDateTask> tomorrow,
            ArrayList<DueDateTask> thisWeek,
            ArrayList<DueDateTask> nextWeek,
            ArrayList<DueDateTask> thisMonth,
            ArrayList<DueDateTask> nextMonth,
            ArrayList<DueDateTask> later,
            ArrayList<DueDateTask> noDueDate,
            ArrayList<DueDateTask> completed) {

        // Runs the full classification with addChildren set to true.
        classifyTask(task, level, viewType, startFilter, todayCalendar, overdue, today, tomorrow, thisWeek, nextWeek,
                thisMonth, nextMonth, later, noDueDate, completed, true);
    }

    public static void classifyTask(
            ETask task, int level,
            int viewType,
            int startFilter,
            GregorianCalendar todayCalendar,
            ArrayList<DueDateTask> overdue,
            ArrayList<DueDateTask> today,
            ArrayList<DueDateTask> tomorrow,
            ArrayList<DueDateTask> thisWeek,
            ArrayList<DueDateTask> nextWeek,
            ArrayList<DueDateTask> thisMonth,
            ArrayList<DueDateTask> nextMonth,
            ArrayList<DueDateTask> later,
            ArrayList<DueDateTask> noDueDate,
            ArrayList<DueDateTask> completed,
            boolean addChildren) {

        // Tasks whose category is hidden produce no row at all.
        if (!task.getCategory().getToDoTaskVisibility()){
            return;
        }

        // View type 1 shows every task flat at level 0; other view types keep the given level.
        int displayedLevel = (viewType == 1)? 0 : level;
        // The position is only a placeholder until addTask renumbers the row, and -1 marks a task
        // row rather than a header.
        DueDateTask dueDateTask = new DueDateTask(task, null, "", DueDateTask.TASK, 0, displayedLevel, -1);
        // Stays NO_DUE_DATE for tasks with no due date and when addChildren is false.
        int curPos = NO_DUE_DATE;

        // With addChildren false, every task goes to noDueDate whatever its date or completion.
        if (addChildren) {
            // Completion is checked first, so a completed task goes to completed even when its due
            // date has passed.
            if (task.isCompleted()) {
                completed.add(dueDateTask);
                curPos = COMPLETED;
            } else if (task.getDueTime() == null) {
                noDueDate.add(dueDateTask);
            } else {
                // A clone of the due time is cut to midnight so that only the day is compared with
                // todayCalendar.
                GregorianCalendar dueTime = (GregorianCalendar) task.getDueTime().clone();
                dueTime.set(Calendar.MILLISECOND, 0);
                dueTime.set(Calendar.SECOND, 0);
                dueTime.set(Calendar.MINUTE, 0);
                dueTime.set(Calendar.HOUR_OF_DAY, 0);

                // Checks run from earliest to latest and the first match wins, so a task due
                // tomorrow never lands in thisWeek, and a date earlier in this week is already
                // overdue.
                if (dueTime.getTimeInMillis() < todayCalendar.getTimeInMillis()) {
                    overdue.add(dueDateTask);
                    curPos = OVERDUE;
                } else if (dueTime.getTimeInMillis() == todayCalendar.getTimeInMillis()) {
                    today.add(dueDateTask);
                    curPos = TODAY;
                } else if (inPeriod(dueTime, todayCalendar, Calendar.DAY_OF_YEAR, 1)) {
                    tomorrow.add(dueDateTask);
                    curPos = TOMORROW;
                } else if (inPeriod(dueTime, todayCalendar, Calendar.WEEK_OF_YEAR, 0)) {
                    thisWeek.add(dueDateTask);
                    curPos = THIS_WEEK;
                } else if (inPeriod(dueTime, todayCalendar, Calendar.WEEK_OF_YEAR, 1)) {
                    nextWeek.add(dueDateTask);
                    curPos = NEXT_WEEK;
                } else if (inPeriod(dueTime, todayCalendar, Calendar.MONTH, 0)) {
                    thisMonth.add(dueDateTask);
                    curPos = THIS_MONTH;
                } else if (inPeriod(dueTime, todayCalendar, Calendar.MONTH, 1)) {
                    nextMonth.add(dueDateTask);
                    curPos = NEXT_MONTH;
                } else {
                    later.add(dueDateTask);
                    curPos = LATER;
                }
            }
        } else {
            noDueDate.add(dueDateTask);
        }

        // Level is reset to 0 when the task lands in a bucket other than startFilter.
        if (startFilter != curPos){
            dueDateTask.level = 0;
        }
    }

    /**
     * True when date falls in the day, week or month (field) that lies amount of them after today's;
     * weeks are counted within their week-based year, so the turn of the year is crossed.
     */
    private static boolean inPeriod(GregorianCalendar date, GregorianCalendar today, int field, int amount) {
        // Works on a clone so that todayCalendar is not moved.
        GregorianCalendar period = (GregorianCalendar) today.clone();
        period.add(field, amount);
        // Example: today 15 January, field MONTH, amount 1 gives period 15 February; a date of 3
        // February in the same year gives yearDiff 0 and equal months, so true, while 3 February
        // of the next year gives yearDiff 1, so false.
        int yearDiff = field == Calendar.WEEK_OF_YEAR ? date.getWeekYear() - period.getWeekYear() : date.get(Calendar.YEAR) - period.get(Calendar.YEAR);
        return yearDiff == 0 && date.get(field) == period.get(field);
    }

    /**
     * One row of the list: either a section header or a task, ordered by position.
     */
    public static class DueDateTask extends EPIMBaseObject {
        public static final int HEADER = 0;
        public static final int TASK = 1;

        /**
         * collapsed matters only on headers; taskHeader links each task row to its header;
         * headerId holds a section id on headers and -1 on tasks.
         */
        public boolean collapsed;
        public int type;
        public String header;
        public int position;
        public ETask task;
        public DueDateTask taskHeader;
        public int level;
        public int headerId;

        public DueDateTask(ETask eTask, DueDateTask dueDateTask, String header, int type, int position, int level, int headerId) {
            this.task = eTask;
            this.taskHeader = dueDateTask;
            this.header = header;
            this.position = position;
            this.type = type;
            this.level = level;
            this.collapsed = false;
            this.headerId = headerId;
        }

        @Override
        public Long getId() {
            // Task rows use the task's id; a header uses its negated position, so a header at
            // position 3 gets -3.
            if (type == TASK) {
                return task.getId();
            } else return position * -1L;
        }

        public int getType() {
            return type;
        }

        public String getHeader() {
            return header;
        }

        @Override
        public int compareTo(EPIMBaseObject another) {
            // Rows sort by the position that addTask assigned, which keeps the section layout in
            // order.
            return compare(position, ((DueDateTask) another).position);
        }

        public static int compare(int lhs, int rhs) {
            // Returns -1, 0 or 1 by direct comparison, with no subtraction that could overflow.
            return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
        }
    }
}
