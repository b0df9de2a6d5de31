/*
 * Runs one scheduled Wi-Fi sync as a job. onStartJob skips the work unless a previous sync time is
 * stored; otherwise it builds an AndroidClient and a WinEpimSyncTask and lets the task run
 * asynchronously. While the client works, its listener records whether tasks or notes were
 * queried. When the task completes, the task listener saves times and the last good address,
 * triggers reminder recalculation, broadcasts changes for what was synced, refreshes widgets and
 * ends the job. onStopJob detaches the listener and cancels the task.
 */
package com.priralor.android.outlooksync.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.priralor.android.client.AndroidClient;
import com.priralor.android.client.CommandManager;
import com.priralor.android.outlooksyncm.managers.WidgetsManager;
import com.priralor.android.outlooksyncm.receivers.ReminderReceiver;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class WiFiSyncJobService extends JobService {

    /**
     * Static, so all instances share it; onStartJob sets it and the task listener reads it to end
     * the job.
     */
    private static JobParameters jobParameters;

    public static final int JOB_ID = 1001;

    private WiFiSyncService.WinEpimSyncTask syncTask;
    private AndroidClient androidClient;
    /**
     * These are reset on each connection, set by command callbacks and read once the task
     * completes; volatile makes a write on one thread visible to another.
     */
    private volatile boolean tasksSynced;
    private volatile boolean notesSynced;

    private WiFiSyncService.WinEpimSyncTaskListener winEpimSyncTaskListener = new WiFiSyncService.WinEpimSyncTaskListener() {
        @Override
        public void onPostExecute(final List<Object> result) {
            SharedPreferences.Editor editor = getApplicationContext().
                    getSharedPreferences("android_client_preference", MODE_PRIVATE).edit();
            editor.putLong("ac_pref_key_last_auto_sync_time",
                    (new GregorianCalendar()).getTimeInMillis());
            // result holds an address string at index 0 and a port Integer at index 1; for
            // example, [addr, 8080] stores both, while null or a shorter list keeps the previous
            // values.
            if ((result != null) && (result.size() >= 2)) { // save addr and port if successfully connected
                editor.putString("ac_pref_key_last_good_ip", (String) result.get(0));
                editor.putInt("ac_pref__key_last_good_port", (Integer) result.get(1));
            }
            editor.apply();

            // This is also sent from the client's OnDone, so ReminderReceiver can get operation
            // "0" more than once per sync.
            Intent intentRecalculate = new Intent(getApplicationContext(), ReminderReceiver.class);
            intentRecalculate.putExtra("operation", "0");
            getApplicationContext().sendBroadcast(intentRecalculate);

            // The last sync time (what the task's interval check reads) only for a sync done.
            if ((result != null) && (result.size() >= 2)) editor.putLong("ac_pref_key_last_sync_time", new Date().getTime()).apply();
            if (tasksSynced) {
                getApplicationContext().sendBroadcast(new Intent("todotree_content_changed"));
                WidgetsManager.updateToDoWidgets(getApplicationContext().getApplicationContext());
            }
            if (notesSynced) {
                getApplicationContext().sendBroadcast(new Intent("notes_content_changed"));
                WidgetsManager.updateNoteWidgets(getApplicationContext());
            }
            Log.d("WifiReceiver", "finish_job");

            // false tells the scheduler not to reschedule; the params are the ones stored by
            // onStartJob.
            jobFinished(jobParameters, false);
        }

        @Override
        public void onCancelled(final List<Object> result) {
            // Disconnects the client first, then records the same auto sync time and address as a
            // completed run.
            shutDownService();
            SharedPreferences.Editor editor = getApplicationContext().
                    getSharedPreferences("android_client_preference", MODE_PRIVATE).edit();
            editor.putLong("ac_pref_key_last_auto_sync_time",
                    (new GregorianCalendar()).getTimeInMillis());
            if ((result != null) && (result.size() >= 2)) { // save addr and port if successfully connected
                editor.putString("ac_pref_key_last_good_ip", (String) result.get(0));
                editor.putInt("ac_pref__key_last_good_port", (Integer) result.get(1));
            }
            editor.apply();
        }
    };

    protected final AndroidClient.ClientEventsListener clientListener = new AndroidClient.ClientEventsListener() {
        @Override
        public void OnConnected() {
            tasksSynced = false;
            notesSynced = false;
        }

        @Override
        public void OnDisconnected() {
        }

        @Override
        public void OnLostConnection() {
        }

        @Override
        public void OnCommandReceived(int cType) {
            // cType is used as a CommandType ordinal, and an out-of-range value throws
            // ArrayIndexOutOfBoundsException; other command types leave both flags unchanged.
            CommandManager.CommandType commandType = CommandManager.CommandType.values()[cType];
            switch (commandType) {
                case SERVER_QUERIES_TASKS:
                    tasksSynced = true;
                    break;
                case SERVER_QUERIES_NOTES:
                    notesSynced = true;
                    break;
            }
        }

        @Override
        public void OnError(final String path) {
        }

        @Override
        public void OnDone() {
            Intent intentRecalculate = new Intent(getApplicationContext(), ReminderReceiver.class);
            intentRecalculate.putExtra("operation", "0");
            sendBroadcast(intentRecalculate);
        }
    };

    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.d("WifiReceiver", "start_job");
        jobParameters = params;
        SharedPreferences settings = getApplicationContext().getSharedPreferences("android_client_preference",
                MODE_PRIVATE);
        long lastSyncTime = settings.getLong("ac_pref_key_last_sync_time", 0);

        // A missing key reads as 0, so a device that has never completed a sync skips the job and
        // stops WiFiSyncService.
        if (lastSyncTime > 0) {
            androidClient = new AndroidClient(getApplicationContext(), true, clientListener);
            syncTask = new WiFiSyncService.WinEpimSyncTask(getApplicationContext(), winEpimSyncTaskListener, androidClient);
            syncTask.execute();
        } else {
            jobFinished(params, false);
            WiFiSyncService.stop(getApplicationContext());
        }
        // true tells the scheduler that work continues until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        Log.d("WifiReceiver", "stop_job");
        if (syncTask != null) {
            // The listener is cleared before cancelling, so the task's completion no longer
            // reaches this service; cancel(false) does not interrupt a running task.
            syncTask.setWinEpimSyncTaskListener(null);
            syncTask.cancel(false);
            syncTask = null;
        }
        // true asks the scheduler to reschedule the job.
        return true;
    }

    private void shutDownService() {
        Log.d("WifiReceiver", "shutDownService");
        // Setting the client to null makes repeated calls do nothing.
        if (androidClient != null) {
            androidClient.disconnect();
            androidClient = null;
        }
    }
}
