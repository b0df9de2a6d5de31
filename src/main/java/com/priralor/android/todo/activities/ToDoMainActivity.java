package com.priralor.android.todo.activities;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.priralor.android.outlooksyncm.MultipleSelection;
import com.priralor.android.outlooksyncm.OnSelectionChangeListener;
import com.priralor.android.outlooksyncm.R;
import com.priralor.android.outlooksyncm.activities.EpimPreferenceActivity;
import com.priralor.android.outlooksyncm.dialogs.DeleteDialog;
import com.priralor.android.outlooksyncm.managers.WidgetsManager;
import com.priralor.android.outlooksyncm.receivers.ReminderReceiver;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import com.priralor.android.todo.adapters.DueDateAdapter;
import com.priralor.android.todo.adapters.TasksPagerAdapter;
import com.priralor.android.todo.adapters.TasksPagerAdapter2;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.dialogs.FilterDialog;
import com.priralor.android.todo.dialogs.SortDialog;
import com.priralor.android.todo.fragments.ToDoPreferenceFragment;
import com.priralor.android.todo.models.ETask;
import com.priralor.android.todo.models.TRecurrence;
import com.priralor.android.treeview.TreeViewList;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

/**
 * To-do List Main Activity.
 */
public class ToDoMainActivity extends AppCompatActivity implements OnSelectionChangeListener<ETask> {
    public static final String TAG = "ToDoTree";

    public static final String ACTION_START_SYNC = "start_sync";
    /**
     * Action that contentReceiver listens for; any sender of it triggers a refresh, either at once
     * or deferred to onResume.
     */
    public static final String ACTION_CONTENT_CHANGED = "todotree_content_changed";
    /**
     * When this extra is present and false, contentReceiver only sets flagToUpdate; when it is
     * absent it reads as true and the list refreshes at once.
     */
    public static final String EXTRA_UPDATE_JUST_NOW = "contents_changed";
    public static final String LIST_ID = "list_id";

    private SmoothProgressBar mProgressBar;
    private Toolbar mToolbar;
    private TabLayout mTabs;
    private ViewPager mPager;
    /**
     * Tree adapter; unlike mPagerAdapter2 it is handed to the next instance through
     * LastConfiguration, so it keeps its selection across rotation.
     */
    private TasksPagerAdapter mPagerAdapter;
    /**
     * Built in every onCreate, even when the tree view is shown, so changeViewType can switch to
     * it without creating it.
     */
    private TasksPagerAdapter2 mPagerAdapter2;
    private DBTasksHelper mDBHelper;
    /**
     * Mirrors "td_pref_key_hide_completed" and decides the title of the hide menu item.
     */
    private boolean mHideCompleted;

    private BroadcastReceiver syncReceiver;
    private BroadcastReceiver contentReceiver;
    private BroadcastReceiver reminderReceiver;
    /**
     * Set when a content broadcast asks to defer its refresh; onResume refreshes while it is set,
     * and updateActivity clears it.
     */
    private boolean flagToUpdate;
    /**
     * Set just before a theme or language recreate so that onRetainCustomNonConfigurationInstance
     * returns null and the new instance builds a fresh tree adapter.
     */
    private boolean clearRecreate = false;
    /**
     * Non-null while the selection action mode is shown; used by onSelectChange so only one mode
     * is started.
     */
    private ActionMode mActionMode;
    /**
     * Flips after each "mark completed" action, so repeating that item alternately marks and
     * unmarks; reset to true when the action mode ends.
     */
    private boolean markAsCompleted = true;

    /**
     * Bound to the looper of the thread that constructs the activity; used to delay the scroll
     * restore after rotation.
     */
    private Handler handler = new Handler();

    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // In the due-date view the newly shown fragment is told it is visible and its onResume
            // is called directly so that page refreshes.
            if (mPager.getAdapter() instanceof TasksPagerAdapter2) {
                Fragment fragment = ((TasksPagerAdapter2)mPager.getAdapter()).mFragmentList.get(position);
                if (fragment != null) {
                    fragment.setUserVisibleHint(true);
                    fragment.onResume();
                }
            } else {
                // In the tree view the new page's selection drives the action mode, so its title
                // shows that page's count or the mode closes when nothing is selected there.
                onSelectChange(((TasksPagerAdapter) mPager.getAdapter()).getSelectedTask(position),
                        ((TasksPagerAdapter) mPager.getAdapter()).getTask(position));
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.td_main_activity);
        setTitle(R.string.td_app_name);
        // The toolbar is kept in mToolbar because the selection action mode is started on it.
        setSupportActionBar(mToolbar = findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mDBHelper = DBTasksHelper.getInstance(this);

        mProgressBar = findViewById(R.id.progressbar);
        mTabs = findViewById(R.id.tab_layout);
        mPager = findViewById(R.id.pager);

        SharedPreferences settings = getSharedPreferences("todo_preference", MODE_PRIVATE);

        final boolean byDueDate = settings.getBoolean("td_pref_key_view_type_by_due_date", false);
        // The last argument of the constructor is passed as true; its meaning is not shown here.
        mPagerAdapter2 = new TasksPagerAdapter2(getSupportFragmentManager(), 1, true);

        // Non-null only after a configuration change where the previous instance returned a
        // LastConfiguration.
        final LastConfiguration retained = (LastConfiguration) getLastCustomNonConfigurationInstance();
        if (retained != null) {
            mPagerAdapter = retained.pagerAdapter;
            flagToUpdate = retained.flagToUpdate;
            // The kept adapter still points at the destroyed activity until it is rebound here.
            mPagerAdapter.setActivity(this);
        } else {
            mPagerAdapter = new TasksPagerAdapter(this, 1);
            flagToUpdate = false;
        }

        // Registered for both new and retained adapters; onDestroy removes it again.
        mPagerAdapter.setOnSelectionChangeListener(this);

        if (byDueDate) {
            mPager.setAdapter(mPagerAdapter2);
        } else {
            mPager.setAdapter(mPagerAdapter);
        }
        // Tabs are linked to the pager but kept hidden, as changeViewType also does.
        mTabs.setupWithViewPager(mPager);
        mTabs.setVisibility(View.GONE);

        settings = getSharedPreferences("todo_preference", MODE_PRIVATE);
        // Restores the page saved in onStop; the page listener is added only at the end of
        // onCreate, so this call does not fire onPageSelected.
        mPager.setCurrentItem(settings.getInt("td_pref_key_current_tree", 0));
        mHideCompleted = settings.getBoolean("td_pref_key_hide_completed", false);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the editor in add mode with no task attached.
                startEditTaskActivity(TaskEditActivity.ADD_TASK, null);
            }
        });

        if (retained != null) {
            // After rotation in the tree view, rebuilds the action mode from the selection the
            // retained adapter still holds.
            if (!byDueDate) onSelectChange(mPagerAdapter.getSelectedTask(mPager.getCurrentItem()), mPagerAdapter.getTask(mPager.getCurrentItem()));

            final int positionItem = retained.positionItem;
            final int positionTop = retained.positionTop;
            // Waits 300 ms and then posts again to the tree so the scroll is set after the list is
            // laid out; e.g. item 12 with top -40 puts item 12's top 40 px above the list's top.
            // In the due-date view no tree is found and nothing happens.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final TreeViewList tasksTree = findViewById(R.id.todo_tree);
                    if (tasksTree != null) {
                        tasksTree.post(new Runnable() {
                            @Override
                            public void run() {
                                tasksTree.setSelectionFromTop(positionItem, positionTop);
                            }
                        });
                    }
                }
            }, 300);
        }

        // Added after the initial page is set so the restore in onCreate does not run the
        // selection logic twice.
        mPager.addOnPageChangeListener(onPageChangeListener);
    }

    @Override
    public void onSelectChange(List<ETask> selectedTasks, List<ETask> taskList) {
        // The first selection starts the action mode and later ones only retitle it, e.g. 3
        // selected of 10 tasks gives "3/10"; an empty selection finishes the mode, whose destroy
        // callback clears mActionMode.
        if (selectedTasks.size() > 0) {
            if (mActionMode == null) mActionMode = mToolbar.startActionMode(mActionModeCallback);
            if (mPager.getAdapter() instanceof TasksPagerAdapter) {
                mActionMode.setTitle(String.format("%d/%d", selectedTasks.size(), countTask(taskList)));
            } else {
                mActionMode.setTitle(String.format("%d/%d", selectedTasks.size(), taskList.size()));
            }
        } else {
            if (mActionMode != null) mActionMode.finish();
        }
    }

    /**
     * Returns the plain size of the list, the same total the due-date branch uses.
     */
    int countTask(List<ETask> taskList) {
        return taskList.size();
    }

    /* Creates the menu items */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.td_main_menu, menu);
        super.onCreateOptionsMenu(menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // The search field is wired to this activity's searchable configuration and stays expanded
        // inside its menu item.
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Collapses the search item on submit; returning false lets SearchView carry out
                // its default submit handling.
                MenuItemCompat.collapseActionView(menu.findItem(R.id.menu_search));

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The title tells what the item will do next, so it reads "unhide" while completed tasks
        // are hidden.
        menu.findItem(R.id.menu_hide).setTitle(getString(mHideCompleted ? R.string.td_unhide_completed : R.string.td_hide_completed));

        SharedPreferences settings = getSharedPreferences("todo_preference", MODE_PRIVATE);
        boolean byDueDate = settings.getBoolean("td_pref_key_view_type_by_due_date", false);
        // Re-read from preferences so the check mark matches the view chosen in any way.
        menu.findItem(R.id.menu_by_due_date).setChecked(byDueDate);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();

            return true;
        } else if (item.getItemId() == R.id.menu_sort) {
            sortTasks();

            return true;
        } else if (item.getItemId() == R.id.menu_by_due_date) {
            // Checkable menu items do not toggle themselves, so the new state is set here before
            // it is applied; -1 makes changeViewType store view type 1.
            item.setChecked(!item.isChecked());

            changeViewType(-1, item.isChecked());

            return true;
        } else if (item.getItemId() == R.id.menu_hide) {
            changeStatusOfHiddenOfTasks();

            return true;
        } else if (item.getItemId() == R.id.menu_clear) {
            clearCompleted();

            return true;
        } else if (item.getItemId() == R.id.menu_filter) {
            // The dialog saves the filter itself; the listener only refreshes the lists.
            FilterDialog dialog = FilterDialog.newInstance(FilterDialog.TODO);
            dialog.setOnFilterChangeListener(new FilterDialog.OnFilterChangeListener() {
                @Override
                public void onChange() {
                    updateActivity();
                }
            });
            dialog.show(getSupportFragmentManager(), "sort_dialog");

            return true;
        } else if (item.getItemId() == R.id.menu_manage_categories) {
            Intent intent = new Intent(this, CategoriesManagerActivity.class);
            // The category result is handled in onActivityResult, where only RESULT_OK refreshes.
            startActivityForResult(intent, CategoriesManagerActivity.REQUEST_CATEGORY);

            return true;
        } else if (item.getItemId() == R.id.menu_settings) {
            Intent intent = new Intent(this, EpimPreferenceActivity.class);
            // Settings matter only through the theme or language extras checked in
            // onActivityResult.
            startActivityForResult(intent, EpimPreferenceActivity.EPIM_PREF_REQUEST);

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /*  Starts TaskEditActivity with the task to edit (operation 1) or to add a sibling of (0). */
    private void startEditTaskActivity(int operation, ETask task) {
        Intent intent = new Intent(this, TaskEditActivity.class);
        intent.putExtra("operation", operation);
        // The task extra is added only when a task is given, as for "add as sibling".
        if (task != null) intent.putExtra("task_object", task);

        // 17 is the request code onActivityResult matches for the task editor.
        startActivityForResult(intent, 17);
    }

    /* This method is used for remove some task (include subtree of it) from db */
    private void deleteTasks(final List<ETask> taskList) {
        // Nothing is deleted unless the user confirms in the dialog.
        DeleteDialog dialog = new DeleteDialog(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                for (ETask task : taskList) {
                    // Each task is deleted with its subtree; reminders are rescheduled only for
                    // tasks that have reminder times, and widgets are updated after every task.
                    mDBHelper.deleteTaskWithChildren(task, false);
                    updateReminderReceiver(task);
                    WidgetsManager.updateToDoWidgets(getApplicationContext());
                }
                // The tree adapter keeps its own selection list, so it is cleared here; the
                // due-date adapter's selection is cleared by onDestroyActionMode when the mode
                // finishes.
                if (mPager.getAdapter() instanceof TasksPagerAdapter) {
                    ((TasksPagerAdapter) mPager.getAdapter()).clearSelectedTaskList();
                }

                // deleteTasks is only reached from the action mode, so the mode exists here;
                // clearing the field again covers the case where the destroy callback did not run.
                mActionMode.finish();
                mActionMode = null;

                updateActivity();
            }
        });
        dialog.setMessage(getText(R.string.td_sure_to_delete_selected));
        dialog.show();
    }

    /**
     * Only tasks whose completion differs from the requested state are written, so a list already
     * in that state causes no writes and no refresh.
     */
    private void markCompleted(List<ETask> taskList, boolean completed){
        boolean updated = false;
        for (ETask task: taskList) {
            if (task.isCompleted() != completed) {
                // Children change together with the parent in the database, while only the given
                // object is updated in memory.
                mDBHelper.changeCompletionTaskWithChildren(task.getId(), completed);
                task.setCompleted(completed);
                // Completing a recurring task creates the next occurrence, then saves this one
                // without recurrence so it cannot spawn another; e.g. a weekly task marked done
                // yields next week's task and a plain completed one.
                if (completed && task.getRecurrence().getType() != TRecurrence.TYPE_NONE) {
                    mDBHelper.createNextTaskFromSeries(task);
                    task.getRecurrence().setType(TRecurrence.TYPE_NONE);
                    mDBHelper.updateTask(task, true);
                }
                updateReminderReceiver(task);
                WidgetsManager.updateToDoWidgets(getApplicationContext());

                updated = true;
            }
        }
        // One refresh after the loop instead of one per task.
        if (updated) {
            updateActivity();
        }
    }

    /**
     * Sends ReminderReceiver an explicit broadcast with operation "0".
     */
    private void updateReminderReceiver() {
        Intent intent = new Intent(this, ReminderReceiver.class);
        intent.putExtra("operation", "0");
        sendBroadcast(intent);
    }

    private void updateReminderReceiver(ETask task) {
        // Tasks with no reminder times need no reminder update.
        if (task.getRemindersTime().size() > 0)
            updateReminderReceiver();
    }

    private void sortTasks() {
        final SharedPreferences settings = getSharedPreferences("todo_preference", MODE_PRIVATE);
        // The stored order defaults to title order; the dialog is also told whether an account is
        // set.
        int orderBy = settings.getInt("td_pref_key_order_by", ToDoPreferenceFragment.SORT_BY_TITLE_DOWN);
        boolean isSynced = settings.getString("td_pref_key_account", null) != null;
        SortDialog dialog = SortDialog.newInstance(orderBy, isSynced, false, true);
        dialog.setCallback(new SortDialog.OnSortedListener() {
            @Override
            public void onSorted(int orderBy) {
                SharedPreferences settings = getSharedPreferences("todo_preference", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // Saved with commit so updateActivity already reads the new order.
                editor.putInt("td_pref_key_order_by", orderBy);
                editor.commit();

                updateActivity();
            }
        });
        dialog.show(getSupportFragmentManager(), "sort_dialog");
    }

    /**
     * Builds a dialog with the view-type list from resources plus a "by due date" check box that
     * starts from the stored flag.
     */
    private void viewType() {
        SharedPreferences settings = getSharedPreferences("todo_preference", MODE_PRIVATE);
        final boolean byDueDate = settings.getBoolean("td_pref_key_view_type_by_due_date", false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.td_view));

        // Built with 1, so the second row is shown as checked.
        final ViewAdapter adapter = new ViewAdapter(this, 1, getResources().getStringArray(R.array.td_view_types));

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.td_view_type_by_due_date, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final CheckedTextView checkedTextView = view.findViewById(R.id.by_due_date);
        checkedTextView.setText(R.string.td_by_due_date_view);
        checkedTextView.setChecked(byDueDate);
        // The row toggles its own check mark; the value is read only when the dialog is confirmed.
        checkedTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkedTextView.setChecked(!checkedTextView.isChecked());
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // OK keeps the view type as -1, which changeViewType turns into 1.
                changeViewType(-1, checkedTextView.isChecked());
            }
        });
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Tapping a row applies that row's index as the view type together with the check
                // box state.
                changeViewType(which, checkedTextView.isChecked());
            }
        });
        builder.setView(view);
        builder.show();
    }

    /**
     * Stores the view type and due-date flag, swaps the pager's adapter to match and only in the
     * tree view passes the view type to the adapter.
     */
    private void changeViewType(int view, boolean byDueDate) {
        SharedPreferences settings = getSharedPreferences("todo_preference", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // -1 means "no row chosen" and falls back to view type 1.
        if (view == -1) {
            view = 1;
        }
        editor.putInt("td_pref_key_view_type", view);
        editor.putBoolean("td_pref_key_view_type_by_due_date", byDueDate);

        if (byDueDate) {
            mPager.setAdapter(mPagerAdapter2);
        } else {
            mPager.setAdapter(mPagerAdapter);
            mPagerAdapter.setViewType(view);
        }
        mTabs.setVisibility(View.GONE);

        // The manual order is reset to the title order on every view change.
        if (settings.getInt("td_pref_key_order_by", ToDoPreferenceFragment.SORT_BY_TITLE_DOWN) == ToDoPreferenceFragment.SORT_MANUALLY) {
            editor.putInt("td_pref_key_order_by", ToDoPreferenceFragment.SORT_BY_TITLE_DOWN);
        }
        // One commit writes the view type, the flag and any order reset together.
        editor.commit();
    }

    /*  Hides or unhides completed tasks. */
    private void changeStatusOfHiddenOfTasks() {
        // The menu title follows on the next onPrepareOptionsMenu.
        mHideCompleted = !mHideCompleted;
        SharedPreferences settings = getSharedPreferences("todo_preference", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("td_pref_key_hide_completed", mHideCompleted);
        editor.commit();
        updateActivity();
    }

    /*  Removes completed tasks from db. */
    private void clearCompleted() {
        DeleteDialog dialog = new DeleteDialog(this, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Only a true result from the database refreshes the list and widgets.
                if (mDBHelper.deleteCompletedTasks(false)) {
                    updateActivity();
                    WidgetsManager.updateToDoWidgets(getApplicationContext());
                }
            }
        });
        dialog.setMessage(getText(R.string.td_sure_to_delete_completed).toString());
        dialog.show();
    }

    /**
     * Takes the tree list's first visible row and its pixel offset, notifies both adapters, then
     * scrolls back; e.g. row 5 at top -20 stays row 5 at -20. Without a tree list, 0 and 0 are
     * used and no scroll is restored.
     */
    private void updateActivity() {
        mTabs.getSelectedTabPosition();
        int index;
        int top;

        final TreeViewList tasksTree = findViewById(R.id.todo_tree);
        if (tasksTree != null) {
            index = tasksTree.getFirstVisiblePosition();
            final View v = tasksTree.getChildAt(0);
            top = (v == null) ? 0 : (v.getTop());
        } else {
            index = 0;
            top = 0;
        }

        mPagerAdapter2.notifyDataSetChanged();
        // Both adapters are notified whichever one the pager currently shows.
        mPagerAdapter.notifyDataSetChanged();

        // The tree is looked up again after the notify calls before the saved position is applied.
        final TreeViewList tasksTree2 = findViewById(R.id.todo_tree);
        if (tasksTree2 != null) {
            tasksTree2.setSelectionFromTop(index, top);
        }

        // A refresh covers any update a broadcast deferred.
        flagToUpdate = false;
    }

    /**
     * Carries the tree adapter, scroll position and pending-update flag from one instance to the
     * next across a configuration change; the due-date adapter is not kept.
     */
    private class LastConfiguration {
        TasksPagerAdapter pagerAdapter;
        int positionItem;
        int positionTop;
        boolean flagToUpdate;

        public LastConfiguration(TasksPagerAdapter pagerAdapter, int positionItem, int positionTop, boolean flagToUpdate) {
            this.pagerAdapter = pagerAdapter;
            this.positionItem = positionItem;
            this.positionTop = positionTop;
            this.flagToUpdate = flagToUpdate;
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // After a theme or language change nothing is retained, so the next onCreate starts with a
        // new adapter.
        if (clearRecreate)
            return null;

        int index;
        int top;

        // The scroll position is taken the same way as in updateActivity and reapplied by the
        // delayed runnable in onCreate.
        final TreeViewList tasksTree = findViewById(R.id.todo_tree);
        if (tasksTree != null) {
            index = tasksTree.getFirstVisiblePosition();
            final View v = tasksTree.getChildAt(0);
            top = (v == null) ? 0 : (v.getTop());
        } else {
            index = 0;
            top = 0;
        }

        return new LastConfiguration(mPagerAdapter, index, top, flagToUpdate);
    }


    @Override
    protected void onStart() {
        // receivers from an earlier start are still registered until onDestroy
        if (contentReceiver != null) {
            unregisterReceiver(contentReceiver);
            contentReceiver = null;
        }
        if (reminderReceiver != null) {
            unregisterReceiver(reminderReceiver);
            reminderReceiver = null;
        }

        // A broadcast whose extras hold EXTRA_UPDATE_JUST_NOW set to false only marks the list
        // stale; any other broadcast, including one with no extras, refreshes at once.
        contentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                if (bundle != null && !bundle.getBoolean(EXTRA_UPDATE_JUST_NOW, true)) {
                    flagToUpdate = true;

                    return;
                }

                updateActivity();
            }
        };
        registerReceiver(contentReceiver, new IntentFilter(ACTION_CONTENT_CHANGED));

        reminderReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateActivity();
            }
        };
        // Deleting a reminder elsewhere refreshes the list.
        registerReceiver(reminderReceiver, new IntentFilter("epim_todo_reminder_deleted"));

        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only the sync receiver is released per pause; the other receivers stay registered while
        // the activity is stopped.
        if (syncReceiver != null) {
            unregisterReceiver(syncReceiver);
            syncReceiver = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Applies an update that a broadcast deferred while the activity was away.
        if (flagToUpdate) {
            updateActivity();
        }
    }

    @Override
    protected void onStop() {
        SharedPreferences settings = getSharedPreferences("todo_preference", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Saved with apply and read back in onCreate to reopen the same page.
        editor.putInt("td_pref_key_current_tree", mPager.getCurrentItem());
        editor.apply();

        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                // Any returned activity can request a recreate through these extras, not just
                // settings.
                if (bundle.getBoolean("theme_changed", false)
                        || bundle.getBoolean("language_changed", false)) {
                    // Set before recreate so the retained configuration is dropped.
                    clearRecreate = true;
                    // Posting with a 1 ms delay lets this callback return before the activity is
                    // recreated.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recreate();
                        }
                    }, 1);
                }
            }
        }

        // 17 is the task editor. Settings (112) matters only through the recreate extras above.
        if ((requestCode == CategoriesManagerActivity.REQUEST_CATEGORY) && (resultCode == RESULT_OK)) {
            updateActivity();

        } else if (requestCode == 17) {
            // Returning from the editor closes the selection mode whatever the result; only
            // RESULT_OK refreshes.
            if (mActionMode != null) {
                mActionMode.finish();
                mActionMode = null;
            }

            if (resultCode == RESULT_OK) {
                updateActivity();
            }
        } else if (requestCode == PreviewTaskActivity.REQUEST_PREVIEW_TASK) {
            if (resultCode == RESULT_OK) {
                updateActivity();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Both receivers registered in onStart are released here.
        if (reminderReceiver != null) {
            unregisterReceiver(reminderReceiver);
            reminderReceiver = null;
        }
        if (contentReceiver != null) {
            unregisterReceiver(contentReceiver);
            contentReceiver = null;
        }

        // The tree adapter may be handed to the next instance, so it must stop referring to this
        // one.
        mPagerAdapter.setOnSelectionChangeListener(null);
        mPagerAdapter.setActivity(null);

        mPager.clearOnPageChangeListeners();

        super.onDestroy();
    }

    /**
     * Single-choice rows whose check mark comes from viewType instead of the list's own checked
     * position; with viewType 1 only the second row is checked.
     */
    private final class ViewAdapter extends ArrayAdapter<String> {
        private int viewType;

        public ViewAdapter(Context context, int viewType, String[] objects) {
            super(context, android.R.layout.simple_list_item_single_choice, objects);
            this.viewType = viewType;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            CheckedTextView checkedTextView = (CheckedTextView) view;
            checkedTextView.setChecked(position == viewType);

            return view;
        }
    }

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.td_menu_select, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu is not changed after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            MultipleSelection adapter;
            List<ETask> selectedTasks;
            // In the due-date view the selection lives in the RecyclerView adapter inside the
            // current page's fragment view; in the tree view it comes from the tree adapter for
            // the current page.
            if (mPager.getAdapter() instanceof TasksPagerAdapter2) {
                View v = ((TasksPagerAdapter2)mPager.getAdapter()).mFragmentList.get(mPager.getCurrentItem()).getView();
                RecyclerView taskList = v.findViewById(R.id.task_list);
                adapter = (DueDateAdapter) taskList.getAdapter();
                selectedTasks =  ((DueDateAdapter) adapter).getSelected();
            } else {
                selectedTasks = ((TasksPagerAdapter) mPager.getAdapter()).getSelectedTask(mPager.getCurrentItem());
                adapter = ((TasksPagerAdapter) mPager.getAdapter()).treeViewAdapters.get(mPager.getCurrentItem());
            }

            if (item.getItemId() == R.id.menu_mark_completed) {
                markCompleted(selectedTasks, markAsCompleted);
                // The next tap on this item does the opposite.
                markAsCompleted = !markAsCompleted;

                return true;
            } else if (item.getItemId() == R.id.menu_delete) {
                deleteTasks(selectedTasks);

                return true;
            } else if (item.getItemId() == R.id.menu_select_all) {
                adapter.selectAll();

                return true;
            } else if (item.getItemId() == R.id.menu_select_none) {
                adapter.selectNone();

                return true;
            } else if (item.getItemId() == R.id.menu_add_as_sibling) {
                // The last task in the selected list is the one the new task is added beside.
                ETask task = selectedTasks.get(selectedTasks.size() - 1);

                startEditTaskActivity(TaskEditActivity.ADD_TASK, task);
                return true;
            } else {
                return false;
            }
        }

        // Clears the selection in the adapter of the current page, then resets the mode state so
        // the next selection starts a new mode that marks as completed.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            MultipleSelection adapter;
            if (mPager.getAdapter() instanceof TasksPagerAdapter2) {
                View v = ((TasksPagerAdapter2)mPager.getAdapter()).mFragmentList.get(mPager.getCurrentItem()).getView();
                RecyclerView taskList = v.findViewById(R.id.task_list);
                adapter = (DueDateAdapter) taskList.getAdapter();
            } else {
                adapter = ((TasksPagerAdapter) mPager.getAdapter()).treeViewAdapters.get(mPager.getCurrentItem());
            }

            adapter.selectNone();

            mActionMode = null;
            markAsCompleted = true;
        }
    };
}
