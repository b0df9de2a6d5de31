/*
 * Configuration screen for a to-do widget. It reads the widget id from the launching intent,
 * prepares a result intent carrying that id, and loads five per-widget settings from a private
 * preference file: transparency, sort code, show-completed, by-due-date and max lines. The user
 * edits them through spinners, check boxes and a sort dialog fragment. On OK it commits them, asks
 * the provider's update service to refresh that id, then sets RESULT_OK and the configured flag
 * that WidgetUtil reads. Keys follow "id_" + widget id + suffix in a file separate from the notes
 * widget's, and each key must be read with the same type it was written with.
 */
package com.priralor.android.outlooksyncm.appwidget.activities;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.priralor.android.outlooksyncm.R;
import com.priralor.android.outlooksyncm.appwidget.providers.ToDoWidgetProvider;
import com.priralor.android.outlooksyncm.managers.LanguageManager;
import com.priralor.android.outlooksyncm.managers.ThemeManager;
import com.priralor.android.todo.dialogs.SortDialog;
import com.priralor.android.todo.fragments.ToDoPreferenceFragment;

import java.util.Arrays;

public class ToDoWidgetConfigActivity extends AppCompatActivity {

    public static final String PREF_TRANSPARENCY = "_widget_pref_key_transparency";
    public static final String PREF_SORT_BY = "_widget_pref_key_sort_by";
    public static final String PREF_MAX_LINES = "_widget_pref_key_max_lines";
    public static final String PREF_SHOW_COMPLETED = "_widget_pref_key_show_completed";
    public static final String PREF_BY_DUE_DATE = "_widget_pref_key_by_due_date";

    private static final String PREF_PREFIX_KEY = "id_";
    public static final int DEFAULT_TRANSPARENCY = 20;
    /**
     * Resolved in onCreate from the theme setting string, with "0" as the fallback.
     */
    private ThemeManager.Theme mTheme;

    private int[] transparencyValues;
    /**
     * Max lines stay strings end to end, unlike the notes screen; they are stored with the String
     * savePref and read with the String loadPref.
     */
    private String[] maxLinesValues;

    private int mTransparency;
    private int mSortBy;
    private boolean mShowCompleted;
    private boolean mByDueDate;
    private String mMaxLines;

    private TextView mSortByTextView;

    /**
     * Built in onCreate with the widget id and reused for both the cancelled and the OK result.
     */
    private Intent resultValue;

    static public final String PREF_FILE_NAME = "todo_widget_preference";

    /**
     * Must appear in td_max_lines_notes for the spinner preselection to find it.
     */
    public static final String DEFAULT_MAX_LINES = "1";

    public static final boolean DEFAULT_SHOW_COMPLETED = true;

    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Settings are saved before the refresh service starts. finishConfigure then sets RESULT_OK
     * and the configured flag before the activity closes.
     */
    View.OnClickListener mOKClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            saveConfig();

            int[] appWidgetIds = new int[] {mAppWidgetId};
            Intent refreshIntent = new Intent(ToDoWidgetConfigActivity.this, ToDoWidgetProvider.UpdateService.class);
            refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            ToDoWidgetConfigActivity.this.startService(refreshIntent);

            finishConfigure();
            finish();
        }
    };

    public ToDoWidgetConfigActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle icicle) {

        LanguageManager.updateLanguage(getApplicationContext(), null);

        setTheme(ThemeManager.getThemeRes());

        super.onCreate(icicle);

        // The result is cancelled early so that leaving before the id is known still cancels the
        // placement.
        setResult(RESULT_CANCELED);


        setContentView(R.layout.wd_todo_widget_config);

        this.setTitle(R.string.ep_configure_widget);

        transparencyValues = getResources().getIntArray(R.array.epim_transparency_values);
        // The same array feeds the spinner adapter, so positions line up.
        maxLinesValues = getResources().getStringArray(R.array.td_max_lines_notes);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If this activity was started with an intent without an app widget ID, finish with an error.
        resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        // Replaces the bare cancelled result with one that carries the widget id.
        setResult(RESULT_CANCELED, resultValue);
        // Without a valid id, the activity closes with the cancelled result just set.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
        transparencyValues = getResources().getIntArray(R.array.epim_transparency_values);

        SharedPreferences preferences = getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
        // The theme setting is stored as a string; a non-numeric value would make parseInt throw.
        mTheme = ThemeManager.Theme.valueOfID(Integer.parseInt(preferences.getString(getString(R.string.epim_settings_key_theme),"0")));

        // Each loadPref overload is picked by the default's type (int, int, boolean, boolean,
        // String), matching the types saveConfig writes; a mismatch would make SharedPreferences
        // throw ClassCastException.
        mTransparency = loadPref(ToDoWidgetConfigActivity.this, mAppWidgetId, PREF_TRANSPARENCY, DEFAULT_TRANSPARENCY);
        mSortBy = loadPref(ToDoWidgetConfigActivity.this, mAppWidgetId, PREF_SORT_BY, ToDoPreferenceFragment.SORT_AS_IN_THE_APP);
        mShowCompleted = loadPref(ToDoWidgetConfigActivity.this, mAppWidgetId, PREF_SHOW_COMPLETED, DEFAULT_SHOW_COMPLETED);
        mByDueDate = loadPref(ToDoWidgetConfigActivity.this, mAppWidgetId, PREF_BY_DUE_DATE, false);
        mMaxLines = loadPref(ToDoWidgetConfigActivity.this, mAppWidgetId, PREF_MAX_LINES, DEFAULT_MAX_LINES);
        initForm();
    }

    /**
     * Called only after saveConfig. The flag key must match WidgetUtil's format, or the widget is
     * treated as unconfigured and its id released.
     */
    private void finishConfigure() {
        setResult(RESULT_OK, resultValue);

        String key = String.format("appwidget%d_configured", mAppWidgetId);
        ToDoWidgetConfigActivity.this.getSharedPreferences("epim_preference", Context.MODE_PRIVATE).edit().putBoolean(key,true).commit();
    }

    /**
     * Each control is wired to its field, then preselected from the loaded values. Nothing is
     * persisted until OK is pressed.
     */
    private void initForm() {

        final Context context = this;



        Spinner transparencySpinner = this.findViewById(R.id.transparency_spinner);

        Spinner maxLinesSpinner = findViewById(R.id.max_lines_notes_spinner);

        mSortByTextView = this.findViewById(R.id.sort_tv);

        CheckBox cb = this.findViewById(R.id.check_show_completed);
        CheckBox dueDateCB = this.findViewById(R.id.check_by_due_date);

        Button mOkButton = this.findViewById(R.id.ok_button);
        Button mCancelButton = this.findViewById(R.id.cancel_button);



        ArrayAdapter<String> transparencyAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.epim_transparency));
        transparencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        transparencySpinner.setAdapter(transparencyAdapter);
        transparencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mTransparency = transparencyValues[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Binary search needs transparencyValues sorted ascending; a value not present gives a
        // negative index.
        int index = Arrays.binarySearch(transparencyValues, mTransparency);
        transparencySpinner.setSelection(index);



        mSortByTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = getSharedPreferences("todo_preference", Context.MODE_PRIVATE);
                String account = prefs.getString("td_pref_key_account", null);
                boolean isManuallySortEnable = account != null && account.length() > 0;

                // The dialog is created with the current sort code, and its callback is attached
                // afterwards; the callback updates both the field and the label.
                SortDialog sortDialog = SortDialog.newInstance(mSortBy, isManuallySortEnable, true, true);
                sortDialog.setCallback(new SortDialog.OnSortedListener() {
                    @Override
                    public void onSorted(int sortBy) {
                        mSortBy = sortBy;
                        mSortByTextView.setText(SortOptionToString(context, mSortBy));
                    }
                });
                sortDialog.show(getSupportFragmentManager(), "sort_dialog");
            }
        });
        // The initial label reflects the loaded code, or SORT_AS_IN_THE_APP by default.
        mSortByTextView.setText(SortOptionToString(this, mSortBy));


        // The listener is registered before setChecked; it fires only if the state changes and
        // then writes back the same value, so the field is unaffected.
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mShowCompleted = isChecked;
            }
        });
        cb.setChecked(mShowCompleted);


        dueDateCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mByDueDate = isChecked;
            }
        });
        dueDateCB.setChecked(mByDueDate);

        ArrayAdapter<String> showAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.td_max_lines_notes));
        showAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        maxLinesSpinner.setAdapter(showAdapter);
        maxLinesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // The stored value is the string itself, for example "1", not a parsed number.
                mMaxLines = maxLinesValues[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        // A string binary search: the array must be sorted lexicographically for the default "1"
        // or a saved value to be found.
        int indx = Arrays.binarySearch(maxLinesValues, mMaxLines);
        maxLinesSpinner.setSelection(indx);


        mOkButton.setOnClickListener(mOKClickListener);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only finishes; the result remains the cancelled intent with the id, and
                // no preference is written.
                finish();
            }
        });


    }

    /**
     * Five synchronous commits, one per key; overload resolution picks int, boolean or String from
     * each field's type.
     */
    private void saveConfig() {
        savePref(this, mAppWidgetId, ToDoWidgetConfigActivity.PREF_TRANSPARENCY, mTransparency);
        savePref(this, mAppWidgetId, ToDoWidgetConfigActivity.PREF_SORT_BY, mSortBy);
        savePref(this, mAppWidgetId, ToDoWidgetConfigActivity.PREF_SHOW_COMPLETED, mShowCompleted);
        savePref(this, mAppWidgetId, ToDoWidgetConfigActivity.PREF_BY_DUE_DATE, mByDueDate);
        savePref(this, mAppWidgetId, ToDoWidgetConfigActivity.PREF_MAX_LINES, mMaxLines);
    }

    // Write a preference value for this widget
    public static void savePref(Context context, int appWidgetId, String prefKey, boolean value) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).edit();
        prefs.putBoolean(PREF_PREFIX_KEY + appWidgetId + prefKey, value);
        prefs.commit();
    }

    public static void savePref(Context context, int appWidgetId, String prefKey, int value) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).edit();
        prefs.putInt(PREF_PREFIX_KEY + appWidgetId + prefKey, value);
        prefs.commit();
    }

    /**
     * String overload, used only for max lines here.
     */
    public static void savePref(Context context, int appWidgetId, String prefKey, String value) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).edit();
        prefs.putString(PREF_PREFIX_KEY + appWidgetId + prefKey, value);
        prefs.commit();
    }

    /**
     * Returns defValue when the key is absent for this widget.
     */
    public static boolean loadPref(Context context, int appWidgetId, String prefKey, boolean defValue) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(PREF_PREFIX_KEY + appWidgetId + prefKey, defValue);
    }

    public static String loadPref(Context context, int appWidgetId, String prefKey, String defValue) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        return prefs.getString(PREF_PREFIX_KEY + appWidgetId + prefKey, defValue);
    }

    /**
     * Int overload, used for transparency and sort code.
     */
    public static int loadPref(Context context, int appWidgetId, String prefKey, int defValue) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(PREF_PREFIX_KEY + appWidgetId + prefKey, defValue);
    }


    /**
     * Maps a to-do sort code to a label. Magnitude picks the field (1 title, 2 start date, 3 due
     * date, 4 priority, 7 created time), with negative codes getting "↑" and positive ones "↓".
     * Codes 5 and 6 are the manual labels and 0 the Google label, each with a check mark. For
     * example, -3 gives the due-date label with "↑", and any other code returns null. These codes
     * differ from the notes screen, where 4 means "as in the app".
     */
    private String SortOptionToString(Context context, int sortBy) {
        String SORT_MANUALLY_ASC_STRING = context.getString(R.string.td_as_in_the_app) + " \u2713";
        String SORT_MANUALLY_DESC_STRING = context.getString(R.string.td_manually_label) + " \u2713";
        String SORT_CREATED_DESC_STRING = context.getString(R.string.td_sort_time) + " \u2193";
        String SORT_CREATED_ASC_STRING = context.getString(R.string.td_sort_time) + " \u2191";
        String SORT_TITLE_DESC_STRING = this.getString(R.string.title_label) + " \u2193";
        String SORT_TITLE_ASC_STRING = this.getString(R.string.title_label) + " \u2191";
        String SORT_START_DATE_ASC_STRING = this.getString(R.string.start_date_label) + " \u2191";
        String SORT_START_DATE_DESC_STRING = this.getString(R.string.start_date_label) + " \u2193";
        String SORT_DUE_DATE_ASC_STRING = this.getString(R.string.due_date_label) + " \u2191";
        String SORT_DUE_DATE_DESC_STRING = this.getString(R.string.due_date_label) + " \u2193";
        String SORT_PRIORITY_ASC_STRING = this.getString(R.string.priority_label) + " \u2191";
        String SORT_PRIORITY_DESC_STRING = this.getString(R.string.priority_label) + " \u2193";
        String SORT_GOOGLE_STRING = this.getString(R.string.td_sort_google) + " \u2713";

        switch (sortBy) {
            case -1:
                return SORT_TITLE_ASC_STRING;

            case 1:
                return SORT_TITLE_DESC_STRING;

            case -2:
                return SORT_START_DATE_ASC_STRING;

            case 2:
                return SORT_START_DATE_DESC_STRING;

            case -3:
                return SORT_DUE_DATE_ASC_STRING;

            case 3:
                return SORT_DUE_DATE_DESC_STRING;

            case -4:
                return SORT_PRIORITY_ASC_STRING;

            case 4:
                return SORT_PRIORITY_DESC_STRING;

            case 6:
                return SORT_MANUALLY_ASC_STRING;

            case 5:
                return SORT_MANUALLY_DESC_STRING;

            case 7:
                return SORT_CREATED_DESC_STRING;

            case -7:
                return SORT_CREATED_ASC_STRING;

            case 0:
                return SORT_GOOGLE_STRING;

            default:
                return null;
        }
    }
}
