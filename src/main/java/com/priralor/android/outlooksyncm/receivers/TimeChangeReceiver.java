/*
 * On each broadcast, reads the next reminder time from the tasks database. If that time is later
 * than now, it replaces the pending alarm with an exact wake-up alarm that delivers
 * OPERATION_ALARM to ReminderReceiver. Unlike ReminderReceiver, it runs the query directly in
 * onReceive and posts no notification.
 */
package com.priralor.android.outlooksyncm.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.priralor.android.todo.database.DBTasksHelper;

import java.util.GregorianCalendar;

public final class TimeChangeReceiver extends BroadcastReceiver {

    private static final String TAG = "ReminderReceiver";
    /**
     * The request code and extra values match ReminderReceiver's. That way the PendingIntents
     * built here and there are equal, and one receiver's alarm replaces the other's instead of
     * adding a second.
     */
    private static final int PRIVATE_CODE = 5509034;
    public static final String OPERATION = "operation";
    public static final String OPERATION_ALARM = "1";
    public static final String OPERATION_UPDATE = "0";

    @Override
    public void onReceive(Context context, Intent intent) {

        GregorianCalendar dueDate = new GregorianCalendar();
        long nextReminderTime = DBTasksHelper.getInstance(context).getNextReminderTime(dueDate);
        // A time at or before now, including 0 or negative for none, leaves any existing alarm
        // untouched.
        if (nextReminderTime > dueDate.getTimeInMillis()) {
            setNextAlarm(context, nextReminderTime);
        }
    }

    private static void setNextAlarm(Context context, long timeMillis) {
        deleteAlarm(context);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.putExtra(OPERATION, OPERATION_ALARM);
        PendingIntent pi = PendingIntent.getBroadcast(context, PRIVATE_CODE, intent, PendingIntent.FLAG_ONE_SHOT);
        // The version branches mirror ReminderReceiver: exact and allowed during Doze from API 23,
        // exact from API 19, and plain set below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeMillis, pi);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, timeMillis, pi);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, timeMillis, pi);
        }
    }

    private static void deleteAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.putExtra(OPERATION, OPERATION_ALARM);
        PendingIntent pi = PendingIntent.getBroadcast(context, PRIVATE_CODE, intent, PendingIntent.FLAG_ONE_SHOT);

        am.cancel(pi);
    }
}
