/*
 * Shows task search results in a list and keeps that list in step with the task database. A query
 * arrives through an ACTION_SEARCH intent or through live typing in the action-bar SearchView.
 * Either way it lands in mQuery and goes to updateActivity, which queries DBTasksHelper and
 * rebuilds the adapter through updateForm. Checkbox toggles, context-menu actions and returning
 * child activities write to the database, reload the list and broadcast a content-changed and a
 * sync request. The results, query and scroll position survive configuration changes through
 * LastConfiguration.
 */
package com.priralor.android.todo.activities;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.priralor.android.outlooksyncm.R;
import com.priralor.android.outlooksyncm.dialogs.DeleteDialog;
import com.priralor.android.outlooksyncm.receivers.ReminderReceiver;
import com.priralor.android.todo.adapters.SearchListAdapter;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.fragments.ToDoPreferenceFragment;
import com.priralor.android.todo.models.ETask;
import com.priralor.android.todo.models.TRecurrence;

import java.util.List;

public class SearchActivity extends AppCompatActivity {
    public static final String TAG = "SearchActivity";
    private ListView mList;
    private List<ETask> mTasks;
    private boolean mHideCompleted;
    private int activeTextColor;

    private DBTasksHelper mDBHelper;

    /**
     * Reloads the results and rebuilds the list as soon as a reminder-deletion broadcast arrives.
     * It is registered in onStart.
     */
    private BroadcastReceiver reminderReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            updateActivity();
            updateForm();
        }
    };

    /**
     * Only marks a refresh as pending, and onResume carries it out. This activity registers for
     * the same action it sends from updateMainContent, so its own edits also set the flag.
     */
    private BroadcastReceiver contentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            flagToUpdate = true;
        }
    };

    private SearchView mSearchView;
    private String mQuery;

    /**
     * Holds the results, the query, the scroll position and the pending-refresh flag across a
     * configuration change.
     */
    private class LastConfiguration {
         List<ETask> list;
         boolean flagToUpdate;
         int positionFocus;
         String query;

        public LastConfiguration(int positionFocus, List<ETask> list, boolean flagToUpdate, String query) {
            this.positionFocus = positionFocus;
            this.list = list;
            this.flagToUpdate = flagToUpdate;
            this.query = query;
        }
    }

    /**
     * List index to select after the list is rebuilt. updateForm clamps it to the last row, so a
     * stale value past the end is harmless.
     */
    private int positionFocus;
    /**
     * Set by contentReceiver and carried across configuration changes so that a pending refresh is
     * not lost.
     */
    private boolean flagToUpdate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.td_search_view);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP |
                ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_TITLE);


        mDBHelper = DBTasksHelper.getInstance(this);

        // Reads the themed text colour used for unchecked rows. If the theme lacks the attribute,
        // it falls back to opaque black, and the TypedArray is recycled once the value is copied
        // out.
        int[] attrs = new int[] { R.attr.activeText_color };
        TypedArray arr = getTheme().obtainStyledAttributes(attrs);
        activeTextColor = arr.getColor(0, 0xFF000000);
        arr.recycle();

        // This uses the same preference file and key that changeStatusOfHiddenOfTasks writes.
        SharedPreferences pref = getSharedPreferences(ToDoPreferenceFragment.PREF_FILE_NAME, MODE_PRIVATE);
        mHideCompleted = pref.getBoolean("td_pref_key_hide_completed", false);

        // Runs before the retained state is restored so that mList already exists when updateForm
        // is called.
        initForm();

        // After a configuration change, the retained list, query and position are reused without
        // querying the database again.
        LastConfiguration config = (LastConfiguration) getLastCustomNonConfigurationInstance();
        if (config != null) {
            positionFocus = config.positionFocus;
            mTasks = config.list;
            flagToUpdate = config.flagToUpdate;
            mQuery = config.query;
            // mTasks is null if the previous instance never ran a search. updateForm needs a
            // non-null list, so it is skipped in that case.
            if (mTasks != null) updateForm();
        } else {
            positionFocus = 0;
            flagToUpdate = false;
            // A fresh start takes its query from the launching intent.
            doSearchQuery(getIntent());
        }
    }

    @Override
    protected void onStart() {
        this.registerReceiver(contentReceiver, new IntentFilter("todotree_content_changed"));
        this.registerReceiver(reminderReceiver, new IntentFilter("epim_todo_reminder_deleted"));
        super.onStart();
    }

    @Override
    protected void onResume() {
        // The flag is cleared before reloading, so one pending change causes one reload.
        if (flagToUpdate) {
            flagToUpdate = false;
            updateActivity();
            updateForm();
        }
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new search intent replaces mQuery and reloads. Other intents leave the current results
        // untouched.
        doSearchQuery(intent);
    }

    private void doSearchQuery(Intent queryIntent) {
        String queryAction = queryIntent.getAction();
        // On first creation this early return leaves mTasks null.
        if (!Intent.ACTION_SEARCH.equals(queryAction)) {
            // handle all other Intent you may using
            // with this Activity
            Log.i(TAG, "intent NOT for search");
            return;
        }

        // The SearchManager provides the basics intent string.
        mQuery = queryIntent.getStringExtra(SearchManager.QUERY);
        updateActivity();
    }

    private void initForm() {
        mList = findViewById(R.id.tasks_list);
    }

    /**
     * Rebuilds the adapter from mTasks on every call and rewires the item click and context menu.
     * It requires mTasks to be non-null. Example: with positionFocus 7 and three rows, the
     * selection becomes row 2.
     */
    private void updateForm() {
        if (mList == null) {
            initForm();
        }
        SearchListAdapter adapter = new SearchListAdapter(this, onCheckedChangeListener, mTasks);
        mList.setAdapter(adapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The click position indexes mTasks directly, which holds because the adapter was
                // built from that same list.
                startPreviewActivity(mTasks.get(position));
            }
        });
        mList.setEmptyView(findViewById(R.id.empty_list_view));
        registerForContextMenu(mList);

        // This is skipped on an empty list, because getCount() - 1 would give -1.
        if (!mTasks.isEmpty()) {
            mList.setSelection(Math.min(positionFocus, mList.getCount() - 1));
        }
    }

    private void updateActivity() {
        // Results are always sorted with SORT_BY_TITLE_DOWN and filtered by the hide-completed
        // setting. mQuery can still be null here when no query has been received.
        mTasks = mDBHelper.searchTasks(mQuery, ToDoPreferenceFragment.SORT_BY_TITLE_DOWN, mHideCompleted);
        updateForm();
    }

    /**
     * Sends an explicit broadcast to ReminderReceiver with operation "0". It is used after a
     * completion change touches a task that has reminders.
     */
    private void updateReminderReceiver() {
        Intent start = new Intent(this, ReminderReceiver.class);
        start.putExtra("operation", "0");
        sendBroadcast(start);
    }

    /**
     * Each checkbox carries its ETask as its tag and sits in a LinearLayout beside the description
     * view. That layout is what the casts below rely on.
     */
    private final CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            LinearLayout layout = (LinearLayout) buttonView.getParent();
            ETask task = (ETask) buttonView.getTag();

            TextView descriptionView = layout.findViewById(R.id.tree_item_description);
            // A task with an empty subject keeps its text styling, but its completion is still
            // saved below.
            if (task.getSubject().length() > 0) {
                if (isChecked){
                    SpannableString spannable = new SpannableString(task.getSubject());
                    spannable.setSpan(new StrikethroughSpan(), 0, spannable.length(), 0);
                    descriptionView.setText(spannable);
                    descriptionView.setTextColor(getResources().getColor(android.R.color.darker_gray));
                } else {
                    descriptionView.setText(task.getSubject());
                    descriptionView.setTextColor(activeTextColor);
                }
            }
            task.setCompleted(isChecked);
            // The change is written for the task and all of its children, not just the visible
            // row.
            mDBHelper.changeCompletionTaskWithChildren(task.getId(), isChecked);
            if (task.isCompleted()) {
                // The recurrence check only happens when the task becomes completed, so unchecking
                // never creates an occurrence.
                boolean isRecurred = (task.getRecurrence().getType() != TRecurrence.TYPE_NONE);

                if (isRecurred) {
                    // Creates the next occurrence, then stores this instance as non-recurring.
                    // Checking the same row again then sees TYPE_NONE and does not create another
                    // occurrence.
                    mDBHelper.createNextTaskFromSeries(task);
                    task.getRecurrence().setType(TRecurrence.TYPE_NONE);
                    mDBHelper.updateTask(task, true);
                }

                // Reloads only when a new occurrence was added or deleteCompletedRightNow returns
                // true. Otherwise the row keeps its strikethrough in place.
                if ((isRecurred) || (ToDoPreferenceFragment.deleteCompletedRightNow(getApplicationContext()))) {
                    updateActivity();
                }
            }
            // Broadcasts on every toggle, including unchecking.
            updateMainContent();
            if (mDBHelper.existingTaskOrChildrenReminder(task.getId())) {
                updateReminderReceiver();
            }
        }
    };

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.td_simle_tasks_context_menu, menu);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // info.position indexes mTasks in the same way as the click handler.
        menu.setHeaderTitle(mTasks.get(info.position).getSubject());
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        ContextMenu.ContextMenuInfo info = item.getMenuInfo();

        // Any item from a list row's menu is reported as handled, even an id matched by neither
        // branch.
        if (info instanceof AdapterView.AdapterContextMenuInfo) {
            AdapterView.AdapterContextMenuInfo listInfo = (AdapterView.AdapterContextMenuInfo) info;

            ETask task = mTasks.get(listInfo.position);
            if (item.getItemId() == R.id.td_cmenu_edit_task) {
                startEditActivity(task);
            } else if (item.getItemId() == R.id.td_cmenu_delete_task) {
                deleteTask(task);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.td_menu_search, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        mSearchView = (SearchView)MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
        // The search item starts expanded. Collapsing it closes this screen through the listener
        // below.
        MenuItemCompat.expandActionView(menu.findItem(R.id.menu_search));
        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.menu_search), new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                SearchActivity.this.finish();
                return false; // Return true to collapse action view
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return false; // Return true to expand action view
            }
        });

        // Links the view to this component's searchable configuration. onQueryTextSubmit returns
        // false, so a submitted query is left to that default handling.
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        mSearchView.setIconifiedByDefault(true);
        mSearchView.setIconified(false);
        mSearchView.setQueryRefinementEnabled(true);
        mSearchView.setQuery(mQuery, false);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                                               @Override
                                               public boolean onQueryTextSubmit(String query) {
                                                   return false;
                                               }

                                               @Override
                                               public boolean onQueryTextChange(String newText) {
                                                   // Every change is stored, but only non-blank text
                                                   // reloads. Example: deleting "ab" back to "" leaves
                                                   // the results for "a" on screen while mQuery becomes
                                                   // empty.
                                                   mQuery = newText;
                                                   if ((newText != null) && (newText.trim().length() != 0)) {
                                                       updateActivity();
                                                   }
                                                   return true;
                                               }
                                           }
        );

        // Hides the keyboard when there are results to look at. On an empty or missing list it
        // asks for the keyboard to be shown instead.
        if ((mTasks != null) && (!mTasks.isEmpty())) {
            mSearchView.clearFocus();
        } else {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning true consumes the close request, so the close button does not iconify
                // the view.
                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_hide);
        // The menu title names the action that the next tap performs, based on the current
        // mHideCompleted value.
        String title = getString(mHideCompleted ?
                R.string.td_unhide_completed : R.string.td_hide_completed);
        item.setTitle(title);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected (final MenuItem item){
        if (item.getItemId() == R.id.menu_search) {
            onSearchRequested();
            return true;
        } else if (item.getItemId() == R.id.menu_hide) {
            // The toggle saves the setting and reloads, and updateMainContent then tells the rest
            // of the app.
            changeStatusOfHiddenOfTasks();
            updateMainContent();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onSearchRequested() {
        mSearchView.setIconified(false);
        mSearchView.setQuery(mQuery, false);
        return true;
    }


    /**
     * Flips the setting and writes it synchronously with commit under the key that onCreate reads,
     * then reloads the results with the new filter.
     */
    private void changeStatusOfHiddenOfTasks() {
        mHideCompleted = !mHideCompleted;

        SharedPreferences pref = getSharedPreferences(ToDoPreferenceFragment.PREF_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("td_pref_key_hide_completed", mHideCompleted);
        editor.commit();

        updateActivity();
    }

    private void startEditActivity(ETask task) {
        Intent intent = new Intent(this, TaskEditActivity.class);

        intent.putExtra("operation", TaskEditActivity.EDIT_TASK);
        intent.putExtra("task_object", task);
        // Request code 17 is the one onActivityResult checks for edits.
        startActivityForResult(intent, 17);
    }

    private void startPreviewActivity(ETask task) {
        Intent intent = new Intent(this, PreviewTaskActivity.class);

        intent.putExtra("task_object", task);
        startActivityForResult(intent, PreviewTaskActivity.REQUEST_PREVIEW_TASK);
    }

    private void deleteTask(final ETask task) {
        DeleteDialog deleteDialog = new DeleteDialog(SearchActivity.this,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        // Runs only when the dialog's confirm button is pressed. It removes the
                        // task with its children, then reloads and broadcasts.
                        mDBHelper.deleteTaskWithChildren(task.getId(), false);

                        updateActivity();
                        updateMainContent();
                    }
                });

        deleteDialog.setMessage(String.format(getText(R.string.td_sure_to_delete).toString(), task.getSubject()));
        deleteDialog.show();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Stores the first visible index plus one. Example: first visible row 4 is saved as 5,
        // which updateForm later clamps to the list size. Without a list, 0 is stored.
        int pos = 0;
        if (mList != null) {
            pos = mList.getFirstVisiblePosition() + 1;
        }

        return new LastConfiguration(pos, mTasks, flagToUpdate, mQuery);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 17 matches the request from startEditActivity.
        if (requestCode == 17) {
            if (resultCode == RESULT_OK) {
                updateActivity();
                updateMainContent();
            }
        }
        if (requestCode == PreviewTaskActivity.REQUEST_PREVIEW_TASK) {
            if (resultCode == RESULT_OK) {
                updateActivity();
                updateMainContent();
            }
        }
    }


    /**
     * Sends the content-changed action with contents_changed false, followed by a sync request.
     * contentReceiver here also receives the first broadcast.
     */
    private void updateMainContent() {
        Intent intent = new Intent("todotree_content_changed");
        intent.putExtra("contents_changed", false);
        sendBroadcast(intent);
        sendBroadcast(new Intent("start_sync"));
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registrations in onStart, so both receivers stay active while the
        // activity is stopped.
        this.unregisterReceiver(reminderReceiver);
        this.unregisterReceiver(contentReceiver);
        super.onDestroy();
    }
}
