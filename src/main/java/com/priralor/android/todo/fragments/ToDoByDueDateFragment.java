package com.priralor.android.todo.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.priralor.android.outlooksyncm.OnSelectionChangeListener;
import com.priralor.android.outlooksyncm.R;
import com.priralor.android.outlooksyncm.receivers.ReminderReceiver;
import com.priralor.android.todo.TaskRecyclerView;
import com.priralor.android.todo.activities.PreviewTaskActivity;
import com.priralor.android.todo.activities.ToDoMainActivity;
import com.priralor.android.todo.adapters.DueDateAdapter;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.models.ETask;
import com.priralor.android.todo.models.TRecurrence;

import java.util.ArrayList;
import java.util.List;

public class ToDoByDueDateFragment extends Fragment implements DueDateAdapter.OnTaskChangeListener {

    /**
     * onCreate reads this key through getArguments without a null check, so instances need
     * arguments such as those set by newInstance.
     */
    private final static String ARG_VIEW_TYPE = "viewType";
    /**
     * Saved-state key, written only when at least one task is selected.
     */
    private final static String SELECTED_TASK_ID_LIST = "selectedTaskIdList";

    private DueDateAdapter dueDateAdapter;
    private TaskRecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Placeholder shown while the adapter has no items; its visibility is checked again after each
     * completion change.
     */
    private View empty;
    private DBTasksHelper dbTasksHelper;
    private SharedPreferences sharedPreferences;
    /**
     * Constant view type
     */
    private int mViewType;

    /**
     * Task list ordering
     *
     * @see ToDoPreferenceFragment#SORT_BY_GOOGLE
     * @see ToDoPreferenceFragment#SORT_BY_TITLE_UP
     * @see ToDoPreferenceFragment#SORT_BY_TITLE_DOWN
     * @see ToDoPreferenceFragment#SORT_BY_START_DATE_UP
     * @see ToDoPreferenceFragment#SORT_BY_START_DATE_DOWN
     * @see ToDoPreferenceFragment#SORT_BY_DUE_DATE_UP
     * @see ToDoPreferenceFragment#SORT_BY_DUE_DATE_DOWN
     * @see ToDoPreferenceFragment#SORT_MANUALLY
     */
    private int mSortBy;
    /**
     * Read once in onCreate and reused for every reload; onCompletionChanged reads the preference
     * again for its own decision.
     */
    private boolean mHideCompleted;

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A check box sits two levels below the row view that the layout manager knows, so its
            // grandparent is used to find the position; any other clicked view is the row itself.
            if (v instanceof CheckBox) {

                CheckBox checkBox = (CheckBox) v;
                int position = recyclerView.getLayoutManager().getPosition((View) v.getParent().getParent());
                DueDateAdapter.DueDateTask dueDateTask = (DueDateAdapter.DueDateTask) dueDateAdapter.getItem(position);
                onCompletionChanged(checkBox, dueDateTask.task);
            } else {
                int position = recyclerView.getLayoutManager().getPosition(v);
                DueDateAdapter.DueDateTask dueDateTask = (DueDateAdapter.DueDateTask) dueDateAdapter.getItem(position);
                startPreviewActivity(dueDateTask.task);
            }
        }
    };

    //Required empty public constructor
    public ToDoByDueDateFragment() {
    }

    public static ToDoByDueDateFragment newInstance(int viewType) {
        ToDoByDueDateFragment fragment = new ToDoByDueDateFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_VIEW_TYPE, viewType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mViewType = getArguments().getInt(ARG_VIEW_TYPE);

        dbTasksHelper = DBTasksHelper.getInstance(getContext());
        sharedPreferences = getContext().getSharedPreferences(ToDoPreferenceFragment.PREF_FILE_NAME, Context.MODE_PRIVATE);
        // When nothing is stored, the list is sorted by SORT_BY_TITLE_DOWN and completed tasks are
        // shown.
        mSortBy = sharedPreferences.getInt(ToDoPreferenceFragment.ORDER_BY, ToDoPreferenceFragment.SORT_BY_TITLE_DOWN);
        mHideCompleted = sharedPreferences.getBoolean(ToDoPreferenceFragment.HIDE_COMPLETED, false);

        List<ETask> taskList = dbTasksHelper.getTasks(mSortBy, mHideCompleted);
        List<ETask> selectedTasks = null;
        // Saved ids are matched against the freshly loaded list, so a selected task that is no
        // longer listed is dropped, and the restored selection holds the same objects as taskList.
        // Each id scans the whole list. selectedTasks stays null when nothing was saved.
        if (savedInstanceState != null && savedInstanceState.containsKey(SELECTED_TASK_ID_LIST)) {
            long[] selectedTasksId = savedInstanceState.getLongArray(SELECTED_TASK_ID_LIST);
            selectedTasks = new ArrayList<ETask>(selectedTasksId.length);
            for (int i = 0; i < selectedTasksId.length; i++) {
                for (ETask eTask : taskList) {
                    if (selectedTasksId[i] == eTask.getId()) {
                        selectedTasks.add(eTask);
                        break;
                    }
                }
            }
        }

        dueDateAdapter = new DueDateAdapter(getContext(), onClickListener, mViewType, this, taskList, selectedTasks);
        layoutManager = new LinearLayoutManager(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.td_due_date_fragment, container, false);

        recyclerView = v.findViewById(R.id.task_list);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(dueDateAdapter);

        empty = v.findViewById(R.id.empty);
        // Covers the initial load; onCompletionChanged repeats the same check after reloading.
        if (dueDateAdapter.getItemCount() == 0) {
            empty.setVisibility(View.VISIBLE);
        } else {
            empty.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        List<ETask> selectedTaskList = dueDateAdapter.getSelected();
        // Writing the key only for a non-empty selection lets onCreate treat a missing key as no
        // selection.
        if(selectedTaskList.size() > 0) {
            long[] selectedTaskIdList = new long[selectedTaskList.size()];
            for (int i = 0; i < selectedTaskList.size(); i++) {
                selectedTaskIdList[i] = selectedTaskList.get(i).getId();
            }
            outState.putLongArray(SELECTED_TASK_ID_LIST, selectedTaskIdList);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint()) {
            dueDateAdapter.setOnSelectionChangeListener((OnSelectionChangeListener) getActivity());
            ((ToDoMainActivity) getActivity()).onSelectChange(dueDateAdapter.getSelected(), dueDateAdapter.getTask());
        }
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause so a paused fragment stops reporting selection changes to
        // the activity.
        dueDateAdapter.setOnSelectionChangeListener(null);
        super.onPause();
    }

    @Override
    public void onTaskChange(ETask task) {
        // Called by the adapter when a task changes in the list; the change goes straight to the
        // database.
        dbTasksHelper.updateTask(task, false);
    }

    /**
     * Processes check boxes for completion update. Try to create next series if completion is true.
     *
     * @param checkBox task completion check box
     * @param task changed task
     */
    private void onCompletionChanged(CheckBox checkBox, final ETask task) {
        // The in-memory task is updated first so the branches below read the new state; the
        // database call also applies the change to the task's children.
        task.setCompleted(checkBox.isChecked());
        dbTasksHelper.changeCompletionTaskWithChildren(task.getId(), checkBox.isChecked());

        if (!task.isCompleted()) {
            //task just marked as not completed don't create new series
            dueDateAdapter.clear();
            dueDateAdapter.addTask(dbTasksHelper.getTasks(mSortBy, mHideCompleted));
        } else {
            // Any recurrence type other than TYPE_NONE makes the task part of a series.
            boolean repeatable = task.getRecurrence().getType() != TRecurrence.TYPE_NONE;
            if (repeatable) {
                // The next occurrence is created before this task's recurrence is cleared, so
                // unchecking and checking the task again cannot create a second follow-up.
                dbTasksHelper.createNextTaskFromSeries(task);
                // reset recurrence
                task.getRecurrence().setType(TRecurrence.TYPE_NONE);
                dbTasksHelper.updateTask(task, true);
            }

            // The list is reloaded here only for a one-off task while completed tasks are shown
            // and the auto-delete setting is not 0; 0 means delete completed tasks immediately,
            // and an unset value reads as "-1". In every other case, including every recurring
            // task, nothing is reloaded here and the two broadcasts announce the change and ask
            // for a sync.
            if (!repeatable && !sharedPreferences.getBoolean(ToDoPreferenceFragment.HIDE_COMPLETED, false)
                    && Long.parseLong(sharedPreferences.getString(getContext().getString(R.string.td_settings_key_auto_delete), "-1")) != 0) {
                dueDateAdapter.clear();
                dueDateAdapter.addTask(dbTasksHelper.getTasks(mSortBy, mHideCompleted));
            } else {
                getContext().sendBroadcast(new Intent("todotree_content_changed"));
                getContext().sendBroadcast(new Intent("start_sync"));
            }
        }


        // The item count may have changed through the reload above, so the placeholder is updated
        // here.
        if (dueDateAdapter.getItemCount() == 0) {
            empty.setVisibility(View.VISIBLE);
        } else {
            empty.setVisibility(View.GONE);
        }

        // ReminderReceiver is told only when this task or one of its children has a reminder.
        if (dbTasksHelper.existingTaskOrChildrenReminder(task.getId())) {
            updateReminderReceiver();
        }
    }

    /**
     * Notifies ReminderReceiver about any changes in task list
     */
    private void updateReminderReceiver() {
        Intent intent = new Intent(getContext(), ReminderReceiver.class);
        intent.putExtra("operation", "0");
        getContext().sendBroadcast(intent);
    }

    /**
     * Shows task information from task preview activity
     *
     * @param task The task to be shown
     */
    private void startPreviewActivity(ETask task) {
        // The task travels as an intent extra, so ETask must be Serializable or Parcelable for
        // this putExtra overload.
        Intent intent = new Intent(getContext(), PreviewTaskActivity.class);
        intent.putExtra("task_object", task);
        // Started on the activity, so the result arrives in the activity's onActivityResult, not in
        // this fragment.
        getActivity().startActivityForResult(intent, PreviewTaskActivity.REQUEST_PREVIEW_TASK);
    }
}
