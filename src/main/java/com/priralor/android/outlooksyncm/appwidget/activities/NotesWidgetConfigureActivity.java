/*
 * Configuration screen for a notes widget. It reads the widget id from the launching intent and
 * loads that widget's transparency, sort order and line count from a private preference file. The
 * user edits them through two spinners and a sort dialog. On OK it writes them back, asks the
 * provider's update service to refresh that id, and marks the widget configured in the general
 * preference file that WidgetUtil checks. The static load, save and delete helpers all build keys
 * as "id_" + widget id + suffix, so reads and writes stay in step only while they share the suffix
 * constants.
 */
package com.priralor.android.outlooksyncm.appwidget.activities;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.priralor.android.notes.dialogs.SortDialog;
import com.priralor.android.outlooksyncm.R;
import com.priralor.android.outlooksyncm.appwidget.providers.NotesWidgetProvider;
import com.priralor.android.outlooksyncm.managers.LanguageManager;
import com.priralor.android.outlooksyncm.managers.ThemeManager;

import java.util.Arrays;

/**
 * The configuration screen for the {@link NotesWidgetProvider NotesWidgetProvider} AppWidget.
 */
public class NotesWidgetConfigureActivity extends AppCompatActivity {

    /**
     * Key suffixes appended after "id_" and the widget id; for widget 7 the transparency key
     * becomes "id_7_widget_pref_key_transparency".
     */
    public static final String PREF_TRANSPARENCY = "_widget_pref_key_transparency";
    public static final String PREF_SORT_BY = "_widget_pref_key_sort_by";
    public static final String PREF_MAX_LINES = "_widget_pref_key_max_lines";

    private static final String PREF_PREFIX_KEY = "id_";
    /**
     * Used when no value is saved. The spinner preselects it by binary search in
     * transparencyValues, so it is only found if that array contains it and is sorted ascending.
     */
    public static final int DEFAULT_TRANSPARENCY = 20;
    public static final String PREF_FILE_NAME = "notes_widget_preference";

    /**
     * Parallel to the epim_transparency display strings: spinner position i maps to
     * transparencyValues[i], so both arrays must have the same length and order.
     */
    private int[] transparencyValues;
    /**
     * Line counts kept as strings because they come from a string resource; they are parsed to
     * ints on selection and stored as ints.
     */
    private String[] mMaxLinesValues;

    private int mTransparency;
    private int mSortBy;
    private int mMaxLines;

    private TextView mSortByTextView;

    /**
     * Stays INVALID_APPWIDGET_ID until onCreate finds the id extra; every key and result below
     * depends on it.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * The order matters. Preferences are committed first, and commit writes synchronously, so the
     * new values are on disk before the refresh is requested. The configured flag is then set, and
     * finally RESULT_OK with the id tells the host to keep the widget.
     */
    View.OnClickListener mOKClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            final Context context = NotesWidgetConfigureActivity.this;

            // When the button is clicked, save the configuration in the shared preferences
            saveConfig();

            // It is the responsibility of the configuration activity to update the app widget
            Context c = getApplicationContext();
            final Intent intent = new Intent();
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            int[] appWidgetIds = new int[] {mAppWidgetId};
            Intent refreshIntent = new Intent(c, NotesWidgetProvider.UpdateWidgetService.class);
            refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            c.startService(refreshIntent);

            // This key format must match the one WidgetUtil.checkWidgetExist reads; without this
            // flag that method releases the id.
            String key = String.format("appwidget%d_configured", mAppWidgetId);
            context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE)
                    .edit().putBoolean(key,true).commit();

            setResult(RESULT_OK, intent);
            finish();
        }
    };

    public NotesWidgetConfigureActivity() {
        super();
    }

    @Override
    public void onCreate(Bundle icicle) {
        // Language and theme are applied before super.onCreate and setContentView so the inflated
        // layout picks them up.
        LanguageManager.updateLanguage(getApplicationContext(), null);

        setTheme(ThemeManager.getThemeRes());
        super.onCreate(icicle);

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.wd_notes_widget_config);
        setTitle(R.string.ep_configure_widget);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // A missing extra yields INVALID_APPWIDGET_ID through the default argument.
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // Finishing here leaves the RESULT_CANCELED set above, so the host drops the
            // placement.
            finish();
            return;
        }

        Resources resources = getResources();
        // Both arrays are read once here and indexed by spinner position in initForm.
        transparencyValues = resources.getIntArray(R.array.epim_transparency_values);
        mMaxLinesValues = resources.getStringArray(R.array.nt_number_of_lines_for_text);

        SharedPreferences preferences = getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
        mTransparency = loadTransparencyPref(NotesWidgetConfigureActivity.this, mAppWidgetId);
        mSortBy = loadSortByPref(NotesWidgetConfigureActivity.this, mAppWidgetId);
        mMaxLines = loadMaxLinesPref(NotesWidgetConfigureActivity.this, mAppWidgetId);

        initForm();
    }

    /**
     * Each control is wired to its field, then preselected from the value loaded in onCreate.
     * Until OK is pressed, nothing is persisted.
     */
    private void initForm() {


        mSortByTextView = findViewById(R.id.sort_tv);
        Button mOkButton = findViewById(R.id.ok_button);
        Button mCancelButton = findViewById(R.id.cancel_button);


        Spinner transparencySpinner = findViewById(R.id.transparency_spinner);
        ArrayAdapter<String> transparencyAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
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
        // The index comes from binary search, which needs an ascending array; for an array {0, 20,
        // 40}, the default 20 gives index 1.
        int index = Arrays.binarySearch(transparencyValues, mTransparency);
        transparencySpinner.setSelection(index);


        mSortByTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = NotesWidgetConfigureActivity.this;
                // The current sort code is passed as the dialog's initial choice; the callback
                // updates both the field and the visible label.
                SortDialog sortDialog = new SortDialog(context, new SortDialog.OnSortedListener() {
                    @Override
                    public void onSorted(int sortBy) {
                        mSortBy = sortBy;
                        mSortByTextView.setText(SortOptionToString(context,mSortBy));
                    }
                }, mSortBy, true);

                sortDialog.show();
            }
        });
        // The initial label is set before any dialog opens, so it reflects the loaded or default
        // code.
        mSortByTextView.setText(SortOptionToString(this,mSortBy));


        Spinner maxLinesSpinner = findViewById(R.id.number_of_lines_spinner);

        ArrayAdapter<String> linesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
               getResources().getStringArray(R.array.nt_number_of_lines_for_text));
        linesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        maxLinesSpinner.setAdapter(linesAdapter);
        maxLinesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Each entry of nt_number_of_lines_for_text must be a plain integer, or parseInt
                // throws.
                mMaxLines = Integer.parseInt(mMaxLinesValues[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        // The int is turned back into a string and searched in the string array, which compares
        // lexicographically: "10" sorts before "2", so the search only works if the array is
        // sorted as strings.
        int indx = Arrays.binarySearch(mMaxLinesValues, String.valueOf(mMaxLines));
        maxLinesSpinner.setSelection(indx);




        mOkButton.setOnClickListener(mOKClickListener);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only finishes; the result stays RESULT_CANCELED from onCreate, and no
                // preference is written.
                finish();
            }
        });


    }

    // Read an int preference for this widget, falling back to the given default
    public static int loadPref(Context context, int appWidgetId, String prefKey, int defValue) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        // Same key scheme as savePref; a missing key returns defValue.
        return prefs.getInt(PREF_PREFIX_KEY + appWidgetId + prefKey, defValue);
    }

    // Read a long preference for this widget, falling back to the given default
    public static long loadPref(Context context, int appWidgetId, String prefKey, long defValue) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        // Long variant on the same key scheme; SharedPreferences throws ClassCastException if the
        // key holds an int, so it must only read keys written by the long savePref.
        return prefs.getLong(PREF_PREFIX_KEY + appWidgetId + prefKey, defValue);
    }


    public static int loadTransparencyPref(Context context, int appWidgetId) {
        return loadPref(context, appWidgetId, PREF_TRANSPARENCY, DEFAULT_TRANSPARENCY);
    }

    public static int loadSortByPref(Context context, int appWidgetId) {
        // Code 4 is shown by SortOptionToString as the "as in the app" label with a check mark.
        return loadPref(context, appWidgetId, PREF_SORT_BY, 4);
    }

    public static int loadMaxLinesPref(Context context, int appWidgetId) {
        return loadPref(context, appWidgetId, PREF_MAX_LINES, 2);
    }

    /**
     * Three separate synchronous commits. The int overload of savePref is chosen because all three
     * fields are ints.
     */
    private void saveConfig() {
        savePref(this, mAppWidgetId, NotesWidgetConfigureActivity.PREF_TRANSPARENCY, mTransparency);
        savePref(this, mAppWidgetId, NotesWidgetConfigureActivity.PREF_SORT_BY, mSortBy);
        savePref(this, mAppWidgetId, NotesWidgetConfigureActivity.PREF_MAX_LINES, mMaxLines);
    }

    /**
     * Removes only the three setting keys; the "appwidget%d_configured" flag in epim_preference is
     * not touched here.
     */
    public static void deleteConfig(Context context, int appWidgetId) {
        deletePref(context, appWidgetId, NotesWidgetConfigureActivity.PREF_TRANSPARENCY);
        deletePref(context, appWidgetId, NotesWidgetConfigureActivity.PREF_SORT_BY);
        deletePref(context, appWidgetId, NotesWidgetConfigureActivity.PREF_MAX_LINES);
    }

    // Write a preference value for this widget
    public static void savePref(Context context, int appWidgetId, String prefKey, long value) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).edit();
        prefs.putLong(PREF_PREFIX_KEY + appWidgetId + prefKey, value);
        prefs.commit();
    }
    public static void savePref(Context context, int appWidgetId, String prefKey, int value) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).edit();
        prefs.putInt(PREF_PREFIX_KEY + appWidgetId + prefKey, value);
        prefs.commit();
    }

    /**
     * Removing an absent key is a no-op, so deleting twice is harmless.
     */
    public static void deletePref(Context context, int appWidgetId, String prefKey) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).edit();
        prefs.remove(PREF_PREFIX_KEY + appWidgetId + prefKey);
        prefs.commit();
    }

    /**
     * Maps a notes sort code to a label. Negative codes take an up arrow, 1 and 2 a down arrow,
     * and 3 and 4 a check mark. For example, -2 gives the time label followed by "↑", and any
     * unlisted code returns null.
     */
    private String SortOptionToString(Context context, int sortBy) {
        String SORT_MANUALLY_ASC_STRING = context.getString(R.string.td_as_in_the_app)+" \u2713";
        String SORT_CREATED_DESC_STRING = context.getString(R.string.nt_sort_time)+" \u2193";
        String SORT_CREATED_ASC_STRING = context.getString(R.string.nt_sort_time)+" \u2191";
        String SORT_TITLE_DESC_STRING = context.getString(R.string.title_label)+" \u2193";
        String SORT_TITLE_ASC_STRING = context.getString(R.string.title_label)+" \u2191";
        String SORT_MANUALLY_DESC_STRING = context.getString(R.string.nt_manually_label)+" \u2713";

        String res;
        switch (sortBy) {
            case -2:
                res = SORT_CREATED_ASC_STRING;
                break;

            case -1:
                res = SORT_TITLE_ASC_STRING;
                break;

            case 1:
                res = SORT_TITLE_DESC_STRING;
                break;

            case 2:
                res = SORT_CREATED_DESC_STRING;
                break;

            case 3:
                res = SORT_MANUALLY_DESC_STRING;
                break;

            case 4:
                res = SORT_MANUALLY_ASC_STRING;
                break;

            default:
                res = null;
        }
        return res;
    }
}
