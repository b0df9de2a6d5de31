package com.priralor.android.todo.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.priralor.android.outlooksyncm.R;
import com.priralor.android.outlooksyncm.managers.WidgetsManager;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.fragments.ToDoPreferenceFragment;

/**
 * Fired by the alarm ToDoPreferenceFragment sets for the chosen "auto delete completed" delay:
 * soft-deletes the completed tasks, tells the list and the widgets, and sets the next alarm
 * while the setting stays above 0.
 */
public class AutoDeleteCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DBTasksHelper.getInstance(context).deleteCompletedTasks(false)) {
            // No extra: an open list refreshes at once, as after a sync.
            context.sendBroadcast(new Intent("todotree_content_changed"));
            WidgetsManager.updateToDoWidgets(context);
        }
        long delay = Long.parseLong(context.getSharedPreferences(ToDoPreferenceFragment.PREF_FILE_NAME, Context.MODE_PRIVATE)
                .getString(context.getString(R.string.td_settings_key_auto_delete), "-1"));
        if (delay > 0) {
            // The same receiver, request code and flag as ToDoPreferenceFragment's alarm.
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(context, AutoDeleteCompletedReceiver.class), PendingIntent.FLAG_ONE_SHOT);
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pi);
        }
    }
}
