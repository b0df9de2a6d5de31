package com.priralor.android.todo.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.priralor.android.outlooksyncm.OnSelectionChangeListener;
import com.priralor.android.outlooksyncm.R;
import com.priralor.android.outlooksyncm.adapters.RecyclingPagerAdapter;
import com.priralor.android.todo.activities.PreviewTaskActivity;
import com.priralor.android.todo.activities.ToDoMainActivity;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.fragments.ToDoPreferenceFragment;
import com.priralor.android.todo.models.ETask;
import com.priralor.android.treeview.InMemoryTreeStateManager;
import com.priralor.android.treeview.TreeViewList;

import java.util.ArrayList;
import java.util.List;

public class TasksPagerAdapter extends RecyclingPagerAdapter {
    private ToDoMainActivity mActivity;
    private LayoutInflater mInflater;
    /**
     * Cache of the loaded list under key 0 only. notifyDataSetChanged empties it and the next
     * getView reloads it from the database.
     */
    private SparseArray<ArrayList<ETask>> mTasks;
    private DBTasksHelper mDbHelper;
    private int mSortBy;
    private boolean mHideCompleted;
    /**
     * Maps page position to the adapter built by the latest getView call for that page. That
     * adapter is replaced on every rebuild.
     */
    public SparseArray<TreeViewAdapter> treeViewAdapters;
    /**
     * Maps page position to the selection list object the adapter for that page uses, so a rebuilt
     * adapter keeps the same selection.
     */
    private SparseArray<List<ETask>> mSelectedTasks;
    private OnSelectionChangeListener onSelectionChangeListener;
    private int mViewType;

    public TasksPagerAdapter(ToDoMainActivity activity, int viewType) {
        mActivity = activity;
        mInflater = LayoutInflater.from(mActivity);
        mDbHelper = DBTasksHelper.getInstance(mActivity);
        mTasks = new SparseArray<>();
        SharedPreferences sharedPreferences = activity.getSharedPreferences("todo_preference", Context.MODE_PRIVATE);
        mSortBy = sharedPreferences.getInt("td_pref_key_order_by", ToDoPreferenceFragment.SORT_BY_TITLE_DOWN);
        mHideCompleted = sharedPreferences.getBoolean("td_pref_key_hide_completed", false);

        mViewType = viewType;
        treeViewAdapters = new SparseArray<>();
        mSelectedTasks = new SparseArray<>();
    }

    /**
     * Only valid after getView has run for pos. Before that treeViewAdapters.get(pos) returns
     * null.
     */
    public List<ETask> getSelectedTask(int pos) {
        return treeViewAdapters.get(pos).getSelected();
    }

    public List<ETask> getTask(int pos) {
        return treeViewAdapters.get(pos).getTaskList();
    }

    public void setViewType(int viewType) {
        if (mViewType != viewType) {
            mViewType = viewType;
            notifyDataSetChanged();
        }
    }

    /**
     * The listener is kept for adapters built later by getView and is also pushed into every
     * adapter that already exists.
     */
    public void setOnSelectionChangeListener(OnSelectionChangeListener onSelectionChangeListener) {
        this.onSelectionChangeListener = onSelectionChangeListener;
        for (int i = 0; i < treeViewAdapters.size(); i ++) {
            treeViewAdapters.valueAt(i).setOnSelectionChangeListener(onSelectionChangeListener);
        }
    }

    /**
     * Calls the superclass notify directly, so the preferences are not re-read and the mTasks
     * cache is kept.
     */
    public void setActivity(ToDoMainActivity activity) {
        mActivity = activity;
        if(activity != null) {
            super.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return 1;
    }

    /**
     * Returning POSITION_NONE makes the pager drop and rebuild the page on every
     * notifyDataSetChanged, which is how new preferences and reloaded tasks reach the screen.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup container) {
        View row;
        PageHolder holder;

        if ((convertView != null)) {
            holder = (PageHolder) convertView.getTag();
            row = convertView;
        } else {
            row = mInflater.inflate(R.layout.td_task_list_tab_content, container, false);
            holder = new PageHolder(row);
            row.setTag(holder);
        }

        // The list is loaded lazily, once per cache reset. The cast two lines down relies on
        // initSortedTasksList storing a SortedTasksList here.
        if (mTasks.indexOfKey(0) < 0) {
            mTasks.put(0, ETask.SortedTasksList.initSortedTasksList(mDbHelper, mSortBy, mHideCompleted, true));
        }

        final InMemoryTreeStateManager<ETask> manager = new InMemoryTreeStateManager<>();
        ETask.SortedTasksList taskList = (ETask.SortedTasksList) mTasks.get(0);
        // Each task is added as a top-level node with no parent and no sibling anchor. Null
        // entries are skipped by initManager.
        for (int j = 0; j < taskList.size(); j++) {
            initManager(manager, taskList.get(j));
        }

        // The boolean flag is true only when the stored sort order is manual. The selection list saved
        // for this position is reused, so the selection survives the rebuild.
        TreeViewAdapter treeViewAdapter = new TreeViewAdapter(mActivity, manager, 1,
                true, mSortBy == ToDoPreferenceFragment.SORT_MANUALLY, mTasks.get(0),
                mSelectedTasks.get(position, new ArrayList<ETask>()), mHideCompleted);

        int prevPos;
        // The old scroll position is only kept when this page had an adapter before. A first build
        // starts at the top.
        if (treeViewAdapters.get(position) != null) {
            prevPos = holder.tasksTree.getFirstVisiblePosition();
        } else  {
            prevPos = 0;
        }

        treeViewAdapters.put(position, treeViewAdapter);

        // Set listeners
        treeViewAdapter.setOnSelectionChangeListener(onSelectionChangeListener);
        // save selected tasks
        mSelectedTasks.put(position, treeViewAdapter.getSelected());

        holder.tasksTree.setAdapter(treeViewAdapter);
        holder.tasksTree.smoothScrollToPosition(prevPos);
        // For example, with two tasks already selected, a tap adds or removes the tapped task
        // instead of opening it.
        holder.tasksTree.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (((TreeViewAdapter) parent.getAdapter()).selectedItem.size() == 0) {
                    ETask task = (ETask) view.getTag();
                    startPreviewActivity(task);
                } else {
                    onItemLongClickListener.onItemLongClick(parent, view, position, id);
                }
            }
        });

        // The end of a drag-reorder broadcasts start_sync so the new order gets synchronised.
        holder.tasksTree.setSwapListener(new TreeViewList.OnSwapListener() {
            @Override
            public void onSwapEnd() {
                mActivity.sendBroadcast(new Intent("start_sync"));
            }
        });

        holder.tasksTree.setOnItemLongClickListener(onItemLongClickListener);

        return row;
    }

    /**
     * The long-click listener is detached before the view goes back to the pool. getView attaches
     * it again on reuse.
     */
    @Override
    public void recycleView(View convertView) {
        PageHolder holder = (PageHolder) convertView.getTag();
        holder.tasksTree.setOnItemLongClickListener(null);
        super.recycleView(convertView);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

    /**
     * Re-reads both preferences and drops the cached tasks before the superclass triggers page
     * rebuilds, so getView reloads with the current sort and filter.
     */
    @Override
    public void notifyDataSetChanged() {
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences("todo_preference", Context.MODE_PRIVATE);
        mSortBy = sharedPreferences.getInt("td_pref_key_order_by", ToDoPreferenceFragment.SORT_BY_TITLE_DOWN);
        mHideCompleted = sharedPreferences.getBoolean("td_pref_key_hide_completed", false);
        mTasks = new SparseArray<>();
        super.notifyDataSetChanged();
    }

    /**
     * Only the saved lists are dropped. Adapters already built keep their selection until the next
     * getView gives them an empty list.
     */
    public void clearSelectedTaskList() {
        mSelectedTasks = new SparseArray<>();
    }

    public SparseArray<ArrayList<ETask>> getTasksSparseArray() {
        return mTasks;
    }

    private static class PageHolder {
        final TreeViewList tasksTree;
        final TextView emptyView;

        public PageHolder(View v) {
            tasksTree = v.findViewById(R.id.todo_tree);
            emptyView = v.findViewById(android.R.id.empty);
            tasksTree.setEmptyView(emptyView);
        }
    }

    private void initManager(InMemoryTreeStateManager<ETask> manager, ETask task) {
        if(task == null) {
            return;
        }
        manager.addAfterChild(null, task, null);
    }

    private void startPreviewActivity(ETask task) {
        Intent previewActivityIntent = new Intent(mActivity, PreviewTaskActivity.class);
        previewActivityIntent.putExtra("task_object", task);
        // The result comes back to the activity.
        mActivity.startActivityForResult(previewActivityIntent, PreviewTaskActivity.REQUEST_PREVIEW_TASK);
    }

    /**
     * Toggles a task in the adapter's selection by matching ids. If ids 4 and 7 are selected,
     * pressing 7 removes it and clears the highlight, while pressing 9 adds it with a translucent
     * grey background.
     */
    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            TreeViewAdapter adapter = (TreeViewAdapter) parent.getAdapter();
            ETask selectedTask = (ETask) view.getTag();
            boolean newSelection = true;
            View v = view.findViewById(R.id.treeview_list_item);

            for (int i = 0; i < adapter.selectedItem.size(); i ++) {
                if (adapter.selectedItem.get(i).getId().equals(selectedTask.getId())) {
                    newSelection = false;
                    adapter.selectedItem.remove(i);
                    v.setBackgroundColor(Color.TRANSPARENT);
                    break;
                }
            }
            if (newSelection) {
                adapter.selectedItem.add(selectedTask);
                v.setBackgroundColor(0x88d8d8d8);
            }

            // The listener gets the current selection plus the full cached list, so it can compare
            // counts.
            if( onSelectionChangeListener != null) {
                onSelectionChangeListener.onSelectChange(adapter.selectedItem, mTasks.get(0));
            }
            return true;
        }
    };
}
