/*
 * Shows the categories loaded from the database, opens CategoryEditActivity to add or edit one,
 * and deletes a category after the user confirms. Loading and deletion each run in an AsyncTask
 * that holds a reference to the activity. On a configuration change the activity detaches both
 * tasks and hands them, with the loaded list and the changed flag, to its next instance, which
 * reattaches them and shows their progress dialog again if they are still running. A finished
 * deletion, or an edit screen that returns RESULT_OK, starts a new load that rebuilds the list.
 * The changed flag becomes this activity's own result when it finishes.
 */
package com.priralor.android.todo.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.priralor.android.outlooksyncm.R;
import com.priralor.android.outlooksyncm.SpecificationUtil;
import com.priralor.android.outlooksyncm.dialogs.DeleteDialog;
import com.priralor.android.todo.adapters.CategoryManagerAdapter;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.models.Category;
import com.priralor.android.todo.specifications.CategoryDeleted;
import com.priralor.android.todo.specifications.CategoryWithNone;

import java.util.List;

public class CategoriesManagerActivity extends AppCompatActivity {
    public static final int REQUEST_CATEGORY = 1;

    private static final int REQUEST_CATEGORY_EDIT = 2;

    /**
     * Set once an edit returned RESULT_OK or a deletion completed; finish() turns it into
     * RESULT_OK for the caller, otherwise RESULT_CANCELED.
     */
    private boolean changed;

    private DeletionAsyncTask deletionTask;
    private LoadingAsyncTask loadingTask;

    /**
     * Data behind the list adapter, replaced by every completed load; click and context-menu
     * positions index straight into it, so it must be the same list the adapter was built from.
     */
    private List<Category> mCategoryList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cl_categories_manager);
        setTitle(R.string.td_categories_manager_label);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Non-null only when this instance was recreated and the previous one returned a
        // LastConfiguration from onRetainCustomNonConfigurationInstance.
        LastConfiguration conf = (LastConfiguration) getLastCustomNonConfigurationInstance();

        if (conf != null) {
            changed = conf.changed;
            loadingTask = conf.loading;
            // Attach first: showDialog does nothing while the task has no activity.
            loadingTask.attach(this);
            if (loadingTask.isRunning()) {
                loadingTask.showDialog();
            } else {
                // The load already finished, so the retained list is shown without querying again;
                // while a load is running, its onPostExecute calls initForm on this instance
                // instead.
                mCategoryList = conf.categoryList;
                initForm();
            }
            // The deletion task is reattached even when idle, so a later onPostExecute reaches
            // this instance and starts its reload here.
            deletionTask = conf.deletion;
            deletionTask.attach(this);
            if (deletionTask.isRunning()) {
                deletionTask.showDialog();
            }
        } else {
            changed = false;
            // On a fresh start only the load runs; the deletion task stays pending, so isRunning()
            // is false until a confirmed delete replaces it.
            loadingTask = new LoadingAsyncTask(this);
            deletionTask = new DeletionAsyncTask(this);
            loadingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Called again after every load, so each call builds a new adapter over the current
     * mCategoryList and re-registers the list for the context menu.
     */
    private void initForm() {
        ListView list = findViewById(R.id.categories_manager_list);
        list.setAdapter(new CategoryManagerAdapter(this, mCategoryList));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                startEditCategoryActivity(mCategoryList.get(position));
            }
        });
        list.setEmptyView(findViewById(R.id.empty_list_view));
        registerForContextMenu(list);
    }

    private void startEditCategoryActivity(Category category) {
        Intent i = new Intent(getApplicationContext(), CategoryEditActivity.class);
        i.putExtra(CategoryEditActivity.OPERATION, CategoryEditActivity.EDIT_CATEGORY);
        i.putExtra(CategoryEditActivity.CATEGORY_OBJECT, category);
        this.startActivityForResult(i, REQUEST_CATEGORY_EDIT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.cl_menu_categories_manager, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.menu_add_category) {
            Intent i = new Intent(getApplicationContext(), CategoryEditActivity.class);
            i.putExtra(CategoryEditActivity.OPERATION, CategoryEditActivity.ADD_CATEGORY);
            this.startActivityForResult(i, REQUEST_CATEGORY_EDIT);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (v.getId() == R.id.categories_manager_list) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.cl_context_menu_category_manager_item, menu);

            // The menu header reuses the name shown in the long-pressed row.
            menu.setHeaderTitle(((TextView) info.targetView.findViewById(R.id.category_item_text)).getText());
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position indexes mCategoryList for editing; info.id is the adapter's item id for
        // the row, and that is the value the deletion task passes to the repository's delete.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (item.getItemId() == R.id.edit_category) {
            startEditCategoryActivity(mCategoryList.get(info.position));
            return true;
        } else if (item.getItemId() == R.id.delete_category) {
            showAlertDialog(info.id, ((TextView) info.targetView.findViewById(R.id.category_item_text)).getText());
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void showAlertDialog(final long id, CharSequence name) {
        final CategoriesManagerActivity activity = this;
        DeleteDialog alert = new DeleteDialog(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only when no delete or load is running at the moment
                if (!deletionTask.isRunning() && !loadingTask.isRunning()) {
                    // A new task is made each time because an AsyncTask can be executed only once;
                    // the previous task, whether finished or never run, is simply replaced.
                    deletionTask = new DeletionAsyncTask(activity);
                    deletionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
                }
            }
        });
        alert.setMessage(String.format(getResources().getString(R.string.td_alert_delete_category), name));
        alert.show();
    }

    @Override
    @Deprecated
    public Object onRetainCustomNonConfigurationInstance() {
        // Detaching dismisses any visible progress dialog and drops the reference to this
        // instance; the next instance reattaches the same tasks in onCreate.
        loadingTask.detach();
        deletionTask.detach();

        return new LastConfiguration(changed, loadingTask, deletionTask, mCategoryList);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only edits that returned RESULT_OK trigger a reload; each reload needs a new
        // LoadingAsyncTask since a finished one cannot run again.
        if (requestCode == REQUEST_CATEGORY_EDIT && resultCode == Activity.RESULT_OK) {
            changed = true;
            loadingTask = new LoadingAsyncTask(this);
            loadingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void finish() {
        setResult(changed ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        super.finish();
    }

    /**
     * Everything the next instance needs after a configuration change: the flag, both tasks and
     * the current list.
     */
    private class LastConfiguration {
        boolean changed;
        LoadingAsyncTask loading;
        DeletionAsyncTask deletion;
        List<Category> categoryList;

        public LastConfiguration(boolean changed, LoadingAsyncTask loading, DeletionAsyncTask deletion, List<Category> categoryList) {
            this.changed = changed;
            this.loading = loading;
            this.deletion = deletion;
            this.categoryList = categoryList;
        }
    }

    /**
     * Static, so the task holds no implicit reference to an activity; mActivity is swapped through
     * attach and detach across recreation. It takes one argument, the category id to delete.
     */
    static class DeletionAsyncTask extends AsyncTask<Long, Void, Void> {
        private CategoriesManagerActivity mActivity;
        private ProgressDialog mProgressDialog;
        /**
         * True from onPreExecute to onPostExecute; the activity reads it to show the dialog again
         * after recreation and to refuse a new delete while this one or a load is running.
         */
        private boolean isRunning;

        protected DeletionAsyncTask(CategoriesManagerActivity activity) {
            attach(activity);
            isRunning = false;
        }

        public boolean isRunning() {
            return isRunning;
        }

        /**
         * Builds a new dialog on the currently attached activity each time; with no activity
         * attached nothing is shown.
         */
        public void showDialog() {
            if (mActivity != null) {
                mProgressDialog = new ProgressDialog(mActivity);
                String text = mActivity.getResources().getString(R.string.message_deleting);
                mProgressDialog.setMessage(text);
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }
        }

        public void detach(){
            if (isRunning) {
                mProgressDialog.dismiss();
            }
            this.mActivity = null;
        }

        public void attach(CategoriesManagerActivity managerActivity){
            this.mActivity = managerActivity;
        }

        @Override
        protected void onPreExecute() {
            isRunning = true;
            showDialog();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Long... params) {
            // The attached activity only serves as the Context for the database helper; only the
            // first argument is used.
            DBTasksHelper.getInstance(mActivity).getCategoryRepository().delete(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread; marks the activity changed and chains a new load so the list
            // reflects the deletion.
            mProgressDialog.dismiss();
            isRunning = false;
            mActivity.changed = true;
            mActivity.loadingTask = new LoadingAsyncTask(mActivity);
            mActivity.loadingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Same attach/detach and dialog handling as the deletion task, but its result becomes the
     * activity's list.
     */
    static class LoadingAsyncTask extends AsyncTask<Void, Void, List<Category>> {
        private CategoriesManagerActivity mActivity;
        private ProgressDialog mProgressDialog;
        private boolean isRunning;

        protected LoadingAsyncTask(CategoriesManagerActivity activity) {
            attach(activity);
            isRunning = false;
        }

        public boolean isRunning() {
            return isRunning;
        }

        public void showDialog() {
            if (mActivity != null) {
                mProgressDialog = new ProgressDialog(mActivity);
                String text = mActivity.getResources().getString(R.string.message_loading);
                mProgressDialog.setMessage(text);
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }
        }

        public void detach(){
            if (isRunning) {
                mProgressDialog.dismiss();
            }
            this.mActivity = null;
        }

        public void attach(CategoriesManagerActivity managerActivity){
            this.mActivity = managerActivity;
        }

        @Override
        protected void onPreExecute() {
            isRunning = true;
            showDialog();
            super.onPreExecute();
        }

        @Override
        protected List<Category> doInBackground(Void... params) {
            // Categories ordered by their position column ascending and filtered by both
            // specifications combined with and.
            return DBTasksHelper.getInstance(mActivity).getCategoryRepository().get("position ASC",
                    SpecificationUtil.and(new CategoryWithNone(false),  new CategoryDeleted(false)));
        }

        @Override
        protected void onPostExecute(List<Category> categoryList) {
            // The loaded list replaces the old one before initForm builds a new adapter over it.
            mActivity.mCategoryList = categoryList;

            mActivity.initForm();
            mProgressDialog.dismiss();
            isRunning = false;
            super.onPostExecute(categoryList);
        }
    }
}
