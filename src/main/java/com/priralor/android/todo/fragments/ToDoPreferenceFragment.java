/*
 * Hosts the to-do settings screen backed by the shared preference file PREF_FILE_NAME, and defines
 * the preference keys and sort codes the other to-do classes use. onCreate points the
 * PreferenceManager at that file, creates the default notification channel on Android O and later,
 * and calls initPref. initPref loads the preference XML, attaches listeners and fills in
 * summaries. onPreferenceChange keeps summaries in step with new values and, for auto-delete,
 * cancels or reschedules the AutoDeleteCompletedReceiver alarm or asks to delete completed tasks
 * at once. Two static helpers read the same file for callers outside this screen.
 */
package com.priralor.android.todo.fragments;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.provider.Settings;

import com.priralor.android.outlooksyncm.R;
import com.priralor.android.outlooksyncm.dialogs.DeleteDialog;
import com.priralor.android.outlooksyncm.utils.NotificationUtil;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.receivers.AutoDeleteCompletedReceiver;

import java.util.GregorianCalendar;

public class ToDoPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
    public static final String PREF_FILE_NAME = "todo_preference";
    public static final String GOOGLE_ACCOUNT = "td_pref_key_account";
    public static final String LAST_SYNC_DATE = "td_pref_key_last_sync_date";
    public static final String GOOGLE_LIST_ID = "td_pref_key_google_list_id";
    public static final String CURRENT_TREE = "td_pref_key_current_tree";
    public static final String TIME_DELETE_COMPLETED = "td_pref_key_time_delete_completed";
    public static final String VIEW_TYPE = "td_pref_key_view_type";
    public static final String VIEW_TYPE_BY_DUE_DATE = "td_pref_key_view_type_by_due_date";
    public static final String ORDER_BY = "td_pref_key_order_by";
    public static final String HIDE_COMPLETED = "td_pref_key_hide_completed";
    public static final String LAST_SYNC_ACCOUNT = "td_pref_key_last_sync_account";
    public static final String GOOGLE_SYNC_FLAG = "td_pref_key_google_sync_flag";

    public static final int CONSOLIDATED_VIEW = 1;

    /**
     * Task list sorting.
     */
    public static final int SORT_BY_GOOGLE = 0;
    /**
     * The sign carries the direction and the magnitude the column: each UP code is the negative of
     * its DOWN code, so SortDialog reverses a sort by negating it and compares columns with
     * Math.abs. SORT_BY_GOOGLE (0), SORT_MANUALLY (5) and SORT_AS_IN_THE_APP (6) have no
     * direction.
     */
    public static final int SORT_BY_TITLE_UP = -1;
    public static final int SORT_BY_TITLE_DOWN = 1;
    public static final int SORT_BY_START_DATE_UP = -2;
    public static final int SORT_BY_START_DATE_DOWN = 2;
    public static final int SORT_BY_DUE_DATE_UP = -3;
    public static final int SORT_BY_DUE_DATE_DOWN = 3;
    public static final int SORT_AS_IN_THE_APP = 6;
    public static final int SORT_BY_PRIORITY_UP = -4;
    public static final int SORT_BY_PRIORITY_DOWN = 4;
    public static final int SORT_MANUALLY = 5;
    public static final int SORT_BY_TIME_UP = -7;
    public static final int SORT_BY_TIME_DOWN = 7;

    // default values
    public static final long PREF_REMINDER_REPEAT_INTERVAL_DEFAULT = -1;

    private ListPreference mAutoDeletePref;
    private ListPreference mMaxLinesNotesPref;
    /**
     * mRingtone and mVibration are looked up only below Android O, and mRingtoneConfig only from O
     * on; the ones not looked up stay null.
     */
    private RingtonePreference mRingtone;
    private CheckBoxPreference mVibration;
    private ListPreference mReminderRepeatInterval;
    private Preference mRingtoneConfig;

    private ProgressDialog mProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // keep the instance across configuration changes
        setRetainInstance(true);
        PreferenceManager pm = getPreferenceManager();
        // The name must be set before initPref loads the XML, so the preferences it creates read
        // and write PREF_FILE_NAME instead of the default file.
        pm.setSharedPreferencesName(PREF_FILE_NAME);

        mProgress = new ProgressDialog(getActivity());
        mProgress.setMessage(getString(R.string.message_connecting));

        // The channel is created only on a fresh creation, not when restoring from saved state,
        // and only on API levels that have channels.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationUtil.createDefaultNotificationChannel(getActivity(),
                    getActivity().getResources().getColor(R.color.app_background_color),
                    Uri.parse(Settings.System.DEFAULT_NOTIFICATION_URI.toString()),
                    true);
        }

        initPref();
    }

    @SuppressWarnings("deprecation")
    private void initPref() {
        PreferenceManager pm = getPreferenceManager();
        pm.setSharedPreferencesName(PREF_FILE_NAME);
        // Comes after the file name is set, since each created preference takes its stored value
        // from that file.
        addPreferencesFromResource(R.xml.td_settings);

        SharedPreferences sp = pm.getSharedPreferences();
        mAutoDeletePref = (ListPreference) findPreference(getString(R.string.td_settings_key_auto_delete));
        mAutoDeletePref.setOnPreferenceChangeListener(this);
        // List summaries show the label of the selected entry; onPreferenceChange keeps them
        // current.
        mAutoDeletePref.setSummary(mAutoDeletePref.getEntry());

        mMaxLinesNotesPref = (ListPreference) findPreference(getString(R.string.td_settings_key_max_lines_notes));
        mMaxLinesNotesPref.setOnPreferenceChangeListener(this);
        mMaxLinesNotesPref.setSummary(mMaxLinesNotesPref.getEntry());

        // From Android O, sound and vibration belong to the notification channel, so this entry
        // opens the system settings for the default channel instead of storing values.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mRingtoneConfig = findPreference(getString(R.string.epim_settings_key_ringtone_v26));
            mRingtoneConfig.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent notificationSettings = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    notificationSettings.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                    notificationSettings.putExtra(Settings.EXTRA_CHANNEL_ID, getActivity().getString(R.string.default_notification_channel_id));
                    startActivity(notificationSettings);
                    return true;
                }
            });
        } else {
            mVibration = (CheckBoxPreference) findPreference(getString(R.string.epim_settings_key_vibrate));
            mVibration.setOnPreferenceChangeListener(this);

            mRingtone = (RingtonePreference) findPreference(getString(R.string.epim_settings_key_ringtone));
            mRingtone.setOnPreferenceChangeListener(this);
            // The stored ringtone URI is resolved for the summary; when nothing resolves, the
            // summary from the XML stays.
            Uri uri = Uri.parse(sp.getString(mRingtone.getKey(), ""));
            Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), uri);
            if (ringtone != null) {
                mRingtone.setSummary(ringtone.getTitle(getActivity()));
            }
        }

        mReminderRepeatInterval = (ListPreference) findPreference(getString(R.string.epim_settings_key_reminder_repeat_interval));
        mReminderRepeatInterval.setOnPreferenceChangeListener(this);
        mReminderRepeatInterval.setSummary(mReminderRepeatInterval.getEntry());
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        // Each branch stores its value through setValueIndex, and returning true at the end also
        // lets the framework persist newValue.
        if (mAutoDeletePref.equals(preference)) {
            String value = (String) newValue;
            // findIndexOfValue maps the stored value string to its position in the list, and the
            // entry at that index becomes the summary.
            mAutoDeletePref.setSummary(mAutoDeletePref.getEntries()[mAutoDeletePref.findIndexOfValue(value)]);
            mAutoDeletePref.setValueIndex(mAutoDeletePref.findIndexOfValue(value));

            SharedPreferences pref = getActivity().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = pref.edit();
            ed.putLong(TIME_DELETE_COMPLETED, 0);
            ed.commit();

            AlarmManager am = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(getActivity(), AutoDeleteCompletedReceiver.class);
            // A PendingIntent for the same receiver with request code 0 matches one created
            // earlier, so cancel removes any alarm left over from the previous setting before a
            // new one is set.
            PendingIntent pi = PendingIntent.getBroadcast(getActivity(), 0, i, PendingIntent.FLAG_ONE_SHOT);
            am.cancel(pi);

            // The value is a delay in milliseconds added to now, so 86400000 fires the alarm 24
            // hours later. 0 asks to delete completed tasks right away, and a negative value
            // schedules nothing.
            long auto_delete = Long.parseLong(value);
            if (auto_delete > 0) {
                GregorianCalendar calendar = new GregorianCalendar();
                am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + auto_delete, pi);
            } else if (auto_delete == 0) {
                clearCompleted();
            }

        } else if (mMaxLinesNotesPref.equals(preference)) {
            String value = (String) newValue;

            if (!value.equals(mMaxLinesNotesPref.getSummary())) {
                mMaxLinesNotesPref.setSummary(mMaxLinesNotesPref.getEntries()[mMaxLinesNotesPref.findIndexOfValue(value)]);
                mMaxLinesNotesPref.setValueIndex(mMaxLinesNotesPref.findIndexOfValue(value));
                Intent intent = new Intent("todotree_content_changed");
                intent.putExtra("contents_changed", false);
                getActivity().sendBroadcast(intent);
            }
        } else if (mRingtone != null && mRingtone.equals(preference)) {
            // mRingtone is null from Android O on, hence the null check before equals; the summary
            // changes only when the new URI resolves to a ringtone.
            Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), Uri.parse((String) newValue));
            if (ringtone != null) {
                mRingtone.setSummary(ringtone.getTitle(getActivity()));
            }
        } else if (mReminderRepeatInterval.equals(preference)) {
            String value = (String) newValue;
            // Same summary-and-index update as the auto-delete branch, without any further action.
            mReminderRepeatInterval.setSummary(mReminderRepeatInterval.getEntries()[mReminderRepeatInterval.findIndexOfValue(value)]);
            mReminderRepeatInterval.setValueIndex(mReminderRepeatInterval.findIndexOfValue(value));
        }

        return true;
    }

    private void clearCompleted() {
        // The activity is captured once because the confirmation callback runs later.
        final Context context = getActivity();

        // Tasks are deleted only after the user confirms in DeleteDialog, and the broadcast goes
        // out only when deleteCompletedTasks returns true.
        DeleteDialog deleteDialog = new DeleteDialog(context, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                DBTasksHelper dbTasksHelper = DBTasksHelper.getInstance(context);
                if (dbTasksHelper.deleteCompletedTasks(false)) {
                    Intent intent = new Intent("todotree_content_changed");
                    intent.putExtra("contents_changed", false);
                    context.sendBroadcast(intent);
                }
            }

        });
        deleteDialog.setMessage(getText(R.string.td_sure_to_delete_completed));
        deleteDialog.show();
    }

    /**
     * Reads the auto-delete list value as text and parses it; "0" means completed tasks are
     * deleted immediately, so only then does this return true. An unset value falls back to "-1"
     * and gives false, and a non-numeric value makes Long.parseLong throw NumberFormatException.
     */
    public static boolean deleteCompletedRightNow(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        String value = pref.getString(context.getString(R.string.td_settings_key_auto_delete), "-1");

        long auto = Long.parseLong(value);
        return auto == 0;
    }

    /**
     * The inverse of HIDE_COMPLETED, which defaults to false, so completed tasks count as shown
     * when the setting was never stored.
     */
    public static boolean showCompleted(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        return !pref.getBoolean(HIDE_COMPLETED, false);
    }
}
