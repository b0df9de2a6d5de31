/*
 * Edits an existing category or creates a new one, chosen by the OPERATION extra. The name field
 * and the color picked in ColorPickerDialog are written into mCategory, and a copy taken at the
 * start lets back navigation tell whether anything differs. SavingAsyncTask updates the stored row
 * when the category has an id and inserts it otherwise, then shows a toast and finishes the
 * activity, whose result is RESULT_OK whenever changed is set. Across configuration changes the
 * category, its copy, the flag and the task are retained and reattached, as in the manager screen.
 */
package com.priralor.android.todo.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.priralor.android.outlooksyncm.R;
import com.priralor.android.outlooksyncm.dialogs.ColorPickerDialog;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.models.Category;

import nl.qbusict.cupboard.convert.EntityConverter;

public class CategoryEditActivity extends AppCompatActivity {
    /**
     * Intent extra keys and the two OPERATION values; with EDIT_CATEGORY the caller must also put
     * the Parcelable category under CATEGORY_OBJECT.
     */
    public static final String OPERATION = "operation";
    public static final String CATEGORY_OBJECT = "category_object";
    public static final String EDIT_CATEGORY = "edit_category";
    public static final String ADD_CATEGORY = "add_category";

    /**
     * Becomes the activity result in finish(): true after a save was started or after back
     * navigation found differences; the revert item resets it.
     */
    private boolean changed;

    private SavingAsyncTask savingTask;

    private EditText mName;
    private LinearLayout mColorLayout;
    private ImageView mColor;
    private Button mChangeBtn;

    private boolean isEditCategory;

    private Category mCategory;
    /**
     * Snapshot of the category before editing, compared with equals in onBackPressed to detect
     * unsaved changes; it is retained across recreation so earlier edits still count.
     */
    private Category mCopyCategory;

    private InputMethodManager imm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cl_category_edit);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        Bundle arguments = getIntent().getExtras();
        // OPERATION must be present; any value other than EDIT_CATEGORY is handled as adding.
        String operation = arguments.getString(OPERATION);
        
        isEditCategory = operation.equals(EDIT_CATEGORY);
        if (isEditCategory) {
            setTitle(R.string.td_edit_category_label);
        } else {
            setTitle(R.string.td_add_category_label);
        }

        LastConfiguration conf = (LastConfiguration) getLastCustomNonConfigurationInstance();

        // Restore from the previous instance instead of rereading the intent, so changes made to
        // mCategory before recreation are kept.
        if (conf != null) {
            mCategory = conf.category;
            mCopyCategory = conf.copy;
            changed = conf.changed;
            savingTask = conf.saving;
            savingTask.attach(this);
            if (savingTask.isRunning()) {
                savingTask.showDialog();
            }
        } else {
            if (isEditCategory) {
                mCategory = arguments.getParcelable(CATEGORY_OBJECT);
            } else {
                // A newly built category; the saving task inserts it with put only while getId()
                // is null.
                mCategory = new Category(null, null, Color.BLUE, "", false, false, true, 0L, 2);
                setTitle(R.string.td_add_category_label);
            }
            mCopyCategory = Category.copy(mCategory);
            changed = false;
            savingTask = new SavingAsyncTask(this);
        }

        // initForm looks up the views and listeners first, because updateForm writes into those
        // views.
        initForm();
        updateForm();
    }

    private void initForm() {
        final FrameLayout layout = findViewById(R.id.category_edit_view);

        mName = findViewById(R.id.edit_name);
        // Shows the soft keyboard while the name field has focus and keeps it hidden otherwise.
        mName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                } else {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            }
        });
        // An empty name puts focus on the name field so the keyboard appears; otherwise focus goes
        // to the container so it stays hidden.
        if (mCategory.getText().length() == 0) {
            mName.requestFocus();
        } else {
            layout.requestFocus();
        }

        mColor = findViewById(R.id.ct_color);
        mColorLayout = findViewById(R.id.ct_color_layout);
        final CategoryEditActivity context = this;
        mChangeBtn = findViewById(R.id.ct_change_button);
        mChangeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ColorPickerDialog.OnColorChangedListener onColorChangedListener = new ColorPickerDialog.OnColorChangedListener() {
                    @Override
                    public void colorChanged(int color) {
                        // The color is written into mCategory at once, so back navigation sees it
                        // as a change even before saving.
                        mCategory.setColor(color);
                        mColor.setBackgroundColor(color);
                        // Tints the row with the chosen color at alpha 80 of 255, about 31
                        // percent; red 0xFFFF0000 becomes 0x50FF0000.
                        mColorLayout.setBackgroundColor(Color.argb(80, Color.red(color), Color.green(color), Color.blue(color)));
                        layout.requestFocus();
                    }
                };

                ColorPickerDialog dialog = new ColorPickerDialog(context, onColorChangedListener, mCategory.getColor());
                dialog.setTitle(R.string.td_category_pick_color_label);
                dialog.show();
            }
        });

        // A read-only category cannot be renamed or recolored, and the done item just finishes
        // without saving.
        if (mCategory.isReadOnly()) {
            mName.setEnabled(false);
            mChangeBtn.setEnabled(false);
        }
    }

    private void updateForm() {
        mName.setText(mCategory.getText());

        int color = mCategory.getColor();
        mColor.setBackgroundColor(color);
        mColorLayout.setBackgroundColor(Color.argb(80, Color.red(color), Color.green(color), Color.blue(color)));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Typed text reaches mCategory only here and in the saving task's onPreExecute; onBackPressed
     * calls it before comparing with the copy.
     */
    private void applyEditTextField() {
        mCategory.setText(mName.getText().toString());
    }

    private void hideSoftKeyboard() {
        imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.cl_menu_edit, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        hideSoftKeyboard();

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.menu_edit_done) {
            if (mCategory.isReadOnly()) {
                finish();
            } else {
                changed = true;
                // A task that has already started cannot be executed again, so it is detached and
                // replaced; a pending task is reused. Setting changed first makes the result
                // RESULT_OK once the task finishes the activity.
                if (savingTask.getStatus() != AsyncTask.Status.PENDING) {
                    savingTask.detach();
                    savingTask = new SavingAsyncTask(this);
                }
                savingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mCategory);
            }

            return true;
        } else if (item.getItemId() == R.id.menu_edit_revert) {
            // Nothing is written to the database, and the result becomes RESULT_CANCELED even
            // after earlier changes.
            changed = false;
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    @Deprecated
    public Object onRetainCustomNonConfigurationInstance() {
        // Dismisses the dialog of a running save and drops this instance, so the next one can
        // reattach the same task.
        savingTask.detach();

        return new LastConfiguration(mCategory, mCopyCategory, changed, savingTask);
    }

    @Override
    public void onBackPressed() {
        hideSoftKeyboard();

        applyEditTextField();
        // Any difference from the snapshot, in name or color, counts as a change.
        if (!mCategory.equals(mCopyCategory)) {
            changed = true;
        }
        if (changed) {
            // Back navigation waits for the save: the task finishes the activity in onPostExecute
            // instead of super.onBackPressed.
            savingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mCategory);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void finish() {
        // finish() is also reached through onBackPressed when nothing changed, giving
        // RESULT_CANCELED there.
        setResult(changed ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        super.finish();
    }

    private class LastConfiguration {
        Category category;
        Category copy;
        boolean changed;
        SavingAsyncTask saving;

        public LastConfiguration(Category category, Category copy, boolean changed, SavingAsyncTask saving) {
            this.category = category;
            this.copy = copy;
            this.changed = changed;
            this.saving = saving;
        }
    }

    /**
     * Saves one category argument off the UI thread, then shows a toast and finishes the attached
     * activity.
     */
    static class SavingAsyncTask extends AsyncTask<Category, Void, Void> {
        private CategoryEditActivity mActivity;
        private ProgressDialog mProgressDialog;
        private boolean isRunning;

        protected SavingAsyncTask(CategoryEditActivity activity) {
            attach(activity);
            isRunning = false;
        }

        public boolean isRunning() {
            return isRunning;
        }

        public void showDialog() {
            if (mActivity != null) {
                mProgressDialog = new ProgressDialog(mActivity);
                // The dialog text depends on the mode: one message when adding and another when
                // editing.
                String text = !mActivity.isEditCategory ?
                        mActivity.getResources().getString(R.string.message_saving) :
                        mActivity.getResources().getString(R.string.message_editing);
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

        public void attach(CategoryEditActivity activity){
            this.mActivity = activity;
        }

        @Override
        protected void onPreExecute() {
            // Copies the typed name into the category on the UI thread before the background step
            // writes it, so saving from the done item also picks up the current text.
            mActivity.mCategory.setText(mActivity.mName.getText().toString());
            isRunning = true;
            showDialog();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Category... params) {
            // An id means the row exists: the last-changed time is stamped in milliseconds, the
            // category is turned into ContentValues through the cupboard converter, and google_id
            // is removed so the update leaves that stored column as it is. Without an id, put
            // inserts the category.
            if (params[0].getId() != null) {
                params[0].setLastChanged(System.currentTimeMillis());
                EntityConverter converter = DBTasksHelper.cupboard.getEntityConverter(Category.class);
                ContentValues values = new ContentValues();
                converter.toValues(params[0], values);
                values.remove("google_id");
                DBTasksHelper.getInstance(mActivity).getCategoryRepository().update(values);
            } else {
                DBTasksHelper.getInstance(mActivity).getCategoryRepository().put(params[0]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread: dismisses the dialog, confirms with a toast, then finishes,
            // which sets the result from changed.
            mProgressDialog.dismiss();
            isRunning = false;
            Toast.makeText(mActivity, R.string.td_category_saved, Toast.LENGTH_SHORT).show();
            super.onPostExecute(aVoid);
            mActivity.finish();
        }
    }
}
