/*
 * Builds the to-do reminder notification and keeps one exact wake-up alarm aimed back at this
 * receiver. Each broadcast runs on a background thread, which queries the tasks with reminders due
 * now and then posts or clears the notification. It then schedules the next alarm at either now
 * plus the repeat interval or the next stored reminder. Alarms scheduled here carry
 * OPERATION_ALARM, and only those post with sound. A broadcast without the extra, such as the one
 * from NotificationDeleteReceiver, refreshes silently.
 */
package com.priralor.android.outlooksyncm.receivers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.priralor.android.outlooksyncm.R;
import com.priralor.android.outlooksyncm.activities.RemindersActivity;
import com.priralor.android.outlooksyncm.utils.NotificationUtil;
import com.priralor.android.todo.activities.PreviewTaskActivity;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.fragments.ToDoPreferenceFragment;
import com.priralor.android.todo.models.ETask;

import java.util.GregorianCalendar;

public class ReminderReceiver extends BroadcastReceiver {
    private static final String TAG = "ReminderReceiver";
    /**
     * Serves as both the alarm request code and the notification ID, and +1 and +2 give the other
     * PendingIntents their own codes. TimeChangeReceiver uses the same value, so its alarm
     * replaces this one.
     */
    private static final int PRIVATE_CODE = 5509034;

    public static final String OPERATION = "operation";
    public static final String OPERATION_ALARM = "1";
    public static final String OPERATION_UPDATE = "0";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The query and notification work run on a new thread instead of directly in onReceive,
        // which the system calls on the main thread.
        Thread th = new Thread() {
            public void run() {
                // check operation, only an alarm plays sound
                String operation = intent.getStringExtra(OPERATION);

                // check db and alarms
                GregorianCalendar dueDate = new GregorianCalendar();
                DBTasksHelper dbHelper = DBTasksHelper.getInstance(context);
                Cursor tasks = dbHelper.getTasksWithReminderCursor(dueDate);
                int reminderTasksCount = tasks.getCount();
                // if there are tasks then set notification
                ETask task = null;
                if (reminderTasksCount > 0) {
                    boolean noSound = (operation == null || !(operation.equals(OPERATION_ALARM)));
                    // The notification names the cursor's last row, while the row count sets the
                    // secondary text. If moveToLast fails, task stays null and the title has no
                    // subject.
                    if (tasks.moveToLast()) {
                        task = dbHelper.provideTask(tasks, null);
                    }
                    sendNotification(context, task, reminderTasksCount, noSound);
                }
                else {
                    // there are no tasks
                    // delete notifications
                    deleteNotifications(context);
                }
                tasks.close();

                SharedPreferences defaultSettings = context.getSharedPreferences("todo_preference", Context.MODE_PRIVATE);
                long currentTime = dueDate.getTimeInMillis();
                // The interval is a string preference in milliseconds added to now. For example,
                // now 1,000,000 plus 300,000 gives 1,300,000. A non-numeric string makes
                // Long.parseLong throw NumberFormatException here, so no alarm is set.
                long repeatTime = currentTime + Long.parseLong(defaultSettings.getString(context.getString(R.string.epim_settings_key_reminder_repeat_interval), String.valueOf(ToDoPreferenceFragment.PREF_REMINDER_REPEAT_INTERVAL_DEFAULT)));
                long alarmTime = dbHelper.getNextReminderTime(dueDate);
                // Zero or negative means there is no upcoming reminder, and -1 lets the next test
                // treat both cases as none.
                if (alarmTime <= 0) {
                    alarmTime = -1;
                }
                // The repeat is chosen only while a task is shown, the repeat is still in the
                // future, and it comes before the next reminder or there is none. For example, a
                // repeat at 1,300,000 against a reminder at 2,000,000 schedules 1,300,000. With an
                // interval of 0, repeatTime equals now, fails the future check, and the reminder
                // is used instead.
                if (((alarmTime < 0) || (repeatTime < alarmTime))
                        && ((repeatTime > dueDate.getTimeInMillis()) && (task != null))) {
                    setNextAlarm(context, repeatTime);
                }
                else {
                    // If the next reminder is not after now, no alarm is scheduled and any pending
                    // one is left as it is.
                    if (alarmTime > dueDate.getTimeInMillis()) {
                        setNextAlarm(context, alarmTime);
                    }
                }
            }
        };
        th.start();
    }

    private static void setNextAlarm(Context context, long timeMillis) {
        // Cancelling before setting keeps a single pending alarm for this receiver.
        deleteAlarm(context);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.putExtra(OPERATION, OPERATION_ALARM);
        PendingIntent pi = PendingIntent.getBroadcast(context, PRIVATE_CODE, intent, PendingIntent.FLAG_ONE_SHOT);
        // From API 23 the alarm may fire during Doze. On API 19 to 22 setExact is needed because
        // plain set may be deferred and batched there.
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

        // This must build the same component and request code as setNextAlarm, because cancel
        // matches PendingIntents on those and ignores extras.
        am.cancel(pi);
    }

    private static void deleteNotifications(Context context) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Clears every notification this app has posted, not only the reminder.
        notificationManager.cancelAll();
    }

//=============================================================================================
//================================== Notifications ============================================
//=============================================================================================
    private static void sendNotification(Context context, Object task, int tasksCount, boolean noSound) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancelAll();

        int icon = R.drawable.notif;
        long when = System.currentTimeMillis();

        String tickerText = "";
        // instanceof is also false for null, which leaves the ticker empty and the title as just
        // the label and colon.
        boolean taskExists = task instanceof ETask;
        if (taskExists) {
            tickerText = ((ETask) task).getSubject();
        }
        String contentTitle = context.getString(R.string.reminder_label) + ": " + tickerText;
        CharSequence contentText = null;
        // With one task, the text is its start or due time, set only if one of them exists.
        // Otherwise the text stays null.
        if (tasksCount == 1) {
            String[] daysOfWeek = context.getResources().getStringArray(R.array.days_of_week);
            String[] daysOfWeekAbb = context.getResources().getStringArray(R.array.days_of_week_abb);
            String[] months = context.getResources().getStringArray(R.array.months);
            String[] monthsAbb = context.getResources().getStringArray(R.array.months_abb);

            String today = context.getString(R.string.today);
            String tomorrow = context.getString(R.string.tomorrow);
            String yesterday =  context.getString(R.string.yesterday);

            String startDateFormat = context.getString(R.string.td_format_start);
            String dueDateFormat = context.getString(R.string.td_format_due);

            java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context.getApplicationContext());

            if (taskExists && ((((ETask) task).getStartTime() != null) || ((ETask) task).getDueTime() != null)) {
                contentText = PreviewTaskActivity.getTimeText((ETask) task, monthsAbb, daysOfWeekAbb, months, daysOfWeek,
                        today, tomorrow, yesterday, startDateFormat, dueDateFormat, timeFormat);
            }
        }
        else if (tasksCount == 2) {
            contentText = context.getString(R.string.td_reminder_more_1);
        }
        else if (tasksCount > 2) {
            // The count leaves out the task named in the title, so 5 tasks give 4.
            contentText = String.format(context.getString(R.string.td_reminder_more), (tasksCount-1));
        }

        Intent notificationIntent = new Intent(context, RemindersActivity.class);
        // Separate request codes keep the tap and delete PendingIntents from overwriting each
        // other or the alarm.
        PendingIntent contentIntent = PendingIntent.getActivity(context, PRIVATE_CODE+1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // get delete intent to delete reminder
        Intent deleteIntent = new Intent(context, NotificationDeleteReceiver.class);
        // Dismissing the notification reaches NotificationDeleteReceiver, which updates the
        // reminders and re-triggers this receiver without an operation, so that post is silent.
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, PRIVATE_CODE + 2, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        SharedPreferences defaultSettings = context.getSharedPreferences("todo_preference", Context.MODE_PRIVATE);
        boolean vibrate = defaultSettings.getBoolean(context.getString(R.string.epim_settings_key_vibrate), true);
        // The ringtone is stored as a URI string, and the system default notification sound is
        // used when none is saved.
        Uri ringtone = Uri.parse(defaultSettings.getString(context.getString(R.string.epim_settings_key_ringtone), Settings.System.DEFAULT_NOTIFICATION_URI.toString()));

        NotificationCompat.Builder notificationBuilder = NotificationUtil.getNotificationBuilder(
                context,
                context.getResources().getColor(R.color.app_background_color),
                ringtone,
                vibrate);
        notificationBuilder
                .setSmallIcon(icon)
                .setColor(context.getResources().getColor(R.color.app_background_color))
                .setTicker(tickerText)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setWhen(when)
                .setDeleteIntent(deletePendingIntent);

        // A refresh posts silently: from Android 8 the channel's sound and vibration apply to
        // every post.
        notificationBuilder.setSilent(noSound);
        if (!noSound) {
            if (vibrate) {
                notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            } else {
                notificationBuilder.setVibrate(new long[]{0});
            }
            notificationBuilder.setLights(context.getResources().getColor(R.color.app_background_color), 1000, 5000);
            notificationBuilder.setSound(ringtone);
        }
        notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);

        notificationManager.notify(PRIVATE_CODE, notificationBuilder.build());
    }
}
