/*
 * Tests the reminder alarm path. Tasks with reminders are added, an intent carrying an operation
 * extra is delivered to ReminderReceiver, and the test reads the posted notification, its channel
 * and the next armed alarm from Robolectric's shadows. "1" is the alerting alarm and "0" a silent
 * refresh; an intent with no extra is used to re-check after a task is completed.
 * NotificationDeleteReceiver is checked as the notification's delete target, and time-change and
 * boot broadcasts must arm the alarm again. Each test starts on fresh databases.
 */
package com.priralor.android.outlooksyncm.receivers;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.priralor.android.outlooksyncm.R;
import com.priralor.android.outlooksyncm.activities.RemindersActivity;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.models.ETask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.GregorianCalendar;
import java.util.List;

import static com.priralor.android.outlooksyncm.WidgetsTestSupport.addTask;
import static com.priralor.android.outlooksyncm.WidgetsTestSupport.freshDatabases;
import static com.priralor.android.outlooksyncm.WidgetsTestSupport.idle;
import static com.priralor.android.outlooksyncm.WidgetsTestSupport.receive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReminderReceiverTest {
    /**
     * One hour in milliseconds; addTask takes offsets from now, and negative ones give reminders
     * that are already due.
     */
    private static final long HOUR = 3600000L;
    private Application app;
    private NotificationManager nm;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        freshDatabases();
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private Intent alarm(String operation) {
        Intent i = new Intent(app, ReminderReceiver.class);
        // Leaving the extra out when operation is null tests how the receiver handles an intent
        // without one.
        if (operation != null) i.putExtra(ReminderReceiver.OPERATION, operation);
        return i;
    }

    private Notification only() {
        List<Notification> all = shadowOf(nm).getAllNotifications();
        // Exactly one notification must be posted, since all due reminders share a single one.
        assertEquals(1, all.size());
        return all.get(0);
    }

    /** The alarm shows one notification for all due reminders and arms the next one. */
    @Test
    public void alarmNotifiesDueRemindersAndArmsTheNext() throws Exception {
        // Three reminders are in the past, 60 min, 1 min and 2 min ago, and one is two hours
        // ahead. The title names Water plants, the last added of the due ones and neither the
        // newest nor the oldest reminder, and the text counts the other two.
        addTask(app, "Pay rent", -HOUR);
        addTask(app, "Buy milk", -60000);
        addTask(app, "Water plants", -120000);
        ETask later = addTask(app, "Dentist", 2 * HOUR);

        receive(new ReminderReceiver(), alarm("1"));

        Notification n = only();
        assertEquals("Reminder: Water plants", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("and 2 more", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // sound and vibration of the to-do settings (defaults: on) go to the channel
        NotificationChannel channel = nm.getNotificationChannel(n.getChannelId());
        assertTrue(channel.shouldVibrate());
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, channel.getSound());
        // GROUP_ALERT_ALL lets this alarm's notification alert; the refresh test expects
        // GROUP_ALERT_SUMMARY instead.
        assertEquals(Notification.GROUP_ALERT_ALL, n.getGroupAlertBehavior());
        assertEquals(RemindersActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(NotificationDeleteReceiver.class.getName(),
                shadowOf(n.deleteIntent).getSavedIntent().getComponent().getClassName());

        ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
        // The next alarm must fall at Dentist's first reminder time, and its intent carries
        // operation "1" again, so the next firing alerts as well.
        assertEquals(later.getRemindersTime().get(0).getTimeInMillis(), next.getTriggerAtMs());
        assertEquals("1", shadowOf(next.operation).getSavedIntent().getStringExtra("operation"));
    }

    /** A silent refresh ("0") with one task due shows its time; with nothing due the notification goes. */
    @Test
    public void refreshShowsOneTaskTimeAndNothingDueCancels() throws Exception {
        GregorianCalendar due = new GregorianCalendar();
        due.add(GregorianCalendar.DAY_OF_YEAR, 1);
        // The reminder was a minute ago but the due time is tomorrow, so the text must show the
        // due day using the "tomorrow" string.
        ETask task = addTask(app, "Call mum", -60000);
        task.setDueTime(due);
        DBTasksHelper.getInstance(app).updateTask(task, false);

        receive(new ReminderReceiver(), alarm("0"));
        Notification n = only();
        assertEquals("Reminder: Call mum", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
                .contains(app.getString(R.string.tomorrow)));
        // the channel's sound and vibration stay off for a refresh
        assertEquals(Notification.GROUP_ALERT_SUMMARY, n.getGroupAlertBehavior());

        // Completing the task leaves nothing due, so the next check must take the notification
        // down instead of updating it.
        DBTasksHelper.getInstance(app).changeCompletionTaskWithChildren(task.getId(), true);
        receive(new ReminderReceiver(), alarm(null));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    /** The repeat interval of the to-do settings re-arms sooner than the next reminder. */
    @Test
    public void repeatIntervalComesBeforeALaterReminder() throws Exception {
        // Stores a repeat interval of 300000 ms (five minutes) under the settings key; commit()
        // writes synchronously before the receiver reads it.
        app.getSharedPreferences("todo_preference", Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.epim_settings_key_reminder_repeat_interval), "300000").commit();
        addTask(app, "Stretch", -60000);
        addTask(app, "Meeting", HOUR);

        // The start time is taken before receiving, so the window below brackets the receiver's
        // own reading of the clock: 5 min to 5 min 10 s later, well before Meeting's hour.
        long start = System.currentTimeMillis();
        receive(new ReminderReceiver(), alarm("1"));

        // Just one alarm is scheduled, the repeat, and no second one for Meeting.
        assertEquals(1, alarms.getScheduledAlarms().size());
        long at = alarms.getNextScheduledAlarm().getTriggerAtMs();
        assertTrue(at >= start + 300000 && at < start + 310000);
    }

    /** Swiping the notification away drops the past reminders and removes it. */
    @Test
    public void swipingTheNotificationDismissesTheReminders() throws Exception {
        addTask(app, "Pay rent", -HOUR);
        addTask(app, "Buy milk", -60000);
        receive(new ReminderReceiver(), alarm("1"));
        PendingIntent delete = only().deleteIntent;

        // The delete intent's saved intent is delivered straight to the receiver, as a swipe would
        // send it.
        receive(new NotificationDeleteReceiver(), shadowOf(delete).getSavedIntent());
        idle();

        // No reminders come back for the current time, so the past ones were dropped.
        assertTrue(DBTasksHelper.getInstance(app).getTasksWithReminder(new GregorianCalendar()).isEmpty());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        boolean refreshed = false;
        for (Intent i : shadowOf(app).getBroadcastIntents())
            refreshed |= NotificationDeleteReceiver.TODO_REMINDER_DELETED.equals(i.getAction());
        assertTrue(refreshed);
    }

    /** After a clock change or a reboot the next reminder's alarm is set again. */
    @Test
    public void timeChangeAndBootRearmTheAlarm() throws Exception {
        ETask task = addTask(app, "Dentist", 2 * HOUR);
        // The task's first reminder time is the trigger each re-armed alarm must have.
        long at = task.getRemindersTime().get(0).getTimeInMillis();

        for (String action : new String[]{Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_BOOT_COMPLETED}) {
            // sendBroadcast reaches the receivers registered for the action, so the app's own
            // handling is what re-arms the alarm.
            app.sendBroadcast(new Intent(action));
            idle();
            // taken off the list, so each action must set it again
            ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
            assertNotNull(action, next);
            assertEquals(at, next.getTriggerAtMs());
            // The re-armed alarm must target ReminderReceiver itself.
            assertEquals(ReminderReceiver.class.getName(),
                    shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
        }
    }
}
