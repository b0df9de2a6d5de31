/*
 * When the reminder notification is dismissed, a background thread calls updateReminders in the
 * tasks database with the current time and 0. It then broadcasts a to-do list refresh and triggers
 * ReminderReceiver. Both broadcasts are sent after the database update, so their receivers read
 * the updated reminders.
 */
package com.priralor.android.outlooksyncm.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.priralor.android.todo.database.DBTasksHelper;

public class NotificationDeleteReceiver extends BroadcastReceiver {

    public static final String TODO_REMINDER_DELETED = "epim_todo_reminder_deleted";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Thread th = new Thread() {
            public void run() {
                DBTasksHelper dbHelper = DBTasksHelper.getInstance(context);
                dbHelper.updateReminders(System.currentTimeMillis(), 0L);
                context.sendBroadcast(new Intent(TODO_REMINDER_DELETED)); // refresh todolist
                context.sendBroadcast(new Intent(context, ReminderReceiver.class));    // reset reminder
            }
        };
        th.start();
    }
}
