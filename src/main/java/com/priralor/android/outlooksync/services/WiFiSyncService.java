/*
 * Runs an automatic Wi-Fi sync with a desktop server. A background task first tries the stored
 * last-good address and port; failing that, it listens for multicast announcements on the local
 * network, connects through AndroidClient and returns the address it reached. The static start and
 * stop methods either manage a periodic unmetered-network job (Lollipop and later) or, on older
 * versions, register a Wi-Fi state receiver and start the service directly. onStartCommand builds
 * a fresh client and task only after an earlier sync and only when no task is running. The task's
 * listener saves the server address, broadcasts reminder and content-change notices, then stops
 * the service, and onDestroy re-arms an alarm when auto sync is on.
 */
package com.priralor.android.outlooksync.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.priralor.android.client.AndroidClient;
import com.priralor.android.client.CommandManager;
import com.priralor.android.outlooksync.R;
import com.priralor.android.outlooksync.receivers.WifiReceiver;
import com.priralor.android.outlooksyncm.managers.WidgetsManager;
import com.priralor.android.outlooksyncm.receivers.ReminderReceiver;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.openudid.OpenUDID_manager;

public class WiFiSyncService extends Service
{
    /**
     * start and stop both find the periodic job by this id, so they must share it for the
     * duplicate check and the cancel to match.
     */
    public static final int JOB_ID = 1001;


    /**
     * clientListener sets these while a connection is open and onPostExecute reads them
     * afterwards; volatile makes the writes visible across threads. OnConnected resets both to
     * false for every connection.
     */
    private volatile boolean tasksSynced, notesSynced;

    /**
     * The task now or last executed; onStartCommand checks its status to avoid a second concurrent
     * run, and onDestroy cancels it.
     */
    private WinEpimSyncTask syncTask;

    /**
     * Replaced for every new task in onStartCommand and shared with that task; shutDownService
     * disconnects it and drops the reference.
     */
    private AndroidClient androidClient;

    /**
     * The result list holds [address String, port Integer] after a successful connection. It is
     * empty when nothing connected or scanning is unsupported, and null when the interval has not
     * elapsed, several servers answered, or memory ran out.
     */
    public static class WinEpimSyncTask extends AsyncTask<Void, Void, List<Object>>
    {
        /**
         * Starts from the preference and is cleared only when connecting to the stored address
         * throws, which lets the multicast scan run in the same pass.
         */
        private boolean useLastGoodIP;
        private String lastGoodIP;
        private int lastGoodPort;
        private WinEpimSyncTaskListener winEpimSyncTaskListener;
        private WifiManager wifiManager;
        private String uuidStr;
        private long interval;
        private long lastSyncTime;
        private AndroidClient androidClient;

        /**
         * All settings are read here, on the calling thread, so doInBackground works from fixed
         * values.
         */
        public WinEpimSyncTask(Context context, WinEpimSyncTaskListener listener, AndroidClient androidClient)
        {
            this.androidClient = androidClient;
            OpenUDID_manager.sync(context);
            SharedPreferences preferences = context.getSharedPreferences("android_client_preference", Service.MODE_PRIVATE);
            useLastGoodIP = preferences.getBoolean("ac_pref_key_use_last_ip", true);
            lastGoodIP = preferences.getString("ac_pref_key_last_good_ip", "");
            lastGoodPort = preferences.getInt("ac_pref__key_last_good_port", 0);
            winEpimSyncTaskListener = listener;
            wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            uuidStr = CommandManager.DeviceUuidFactory.getDeviceUuid(context).toString();

            // The interval is stored as a string of milliseconds and defaults to 30 minutes.
            interval = Long.parseLong(preferences.getString(context.getString(R.string.ac_settings_key_auto_sync_interval), "1800000"));
            lastSyncTime = preferences.getLong("ac_pref_key_last_sync_time", 0);

            // Clamped to at least 900000 ms, the same floor used in start and onDestroy; a stored
            // "600000" becomes 900000, while the default "1800000" is kept.
            if (interval < 15 * 60 * 1000)
                interval = 15 * 60 * 1000;
        }

        /**
         * onDestroy calls this with null before cancelling, so a late callback never reaches a
         * destroyed service.
         */
        public void setWinEpimSyncTaskListener(WinEpimSyncTaskListener winEpimSyncTaskListener)
        {
            this.winEpimSyncTaskListener = winEpimSyncTaskListener;
        }

        @Override
        protected List<Object> doInBackground(Void... param)
        {
            boolean isConnected = false;
            String winServer = null;
            int port = 0;
            List<Object> result = new ArrayList<Object>();

            // Throttle: with the last sync at 10:00 and a 30-minute interval, a run at 10:20 sees
            // 20 < 30 minutes and returns null. The listener then saves nothing but still
            // broadcasts and stops the service.
            if (System.currentTimeMillis() - lastSyncTime < interval)
            {
                return null;
            }

            try
            {
                // A fixed 2.5 second pause comes before any network attempt; an interruption is
                // only logged.
                Thread.sleep(2500);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            // The fast path needs the preference on, a non-empty stored address and a positive
            // port.
            if (useLastGoodIP && !TextUtils.isEmpty(lastGoodIP) && lastGoodPort > 0)
            {
                try
                {
                    Log.d("WifiReceiver", "sync_last_good_ip");
                    // While the client is busy the attempt is skipped without clearing
                    // useLastGoodIP, so the scan below is skipped as well and an empty result is
                    // returned.
                    if (!androidClient.isInProgress())
                    {
                        // A false return, unlike an exception, leaves useLastGoodIP true, so the
                        // scan is skipped and the empty result is returned.
                        isConnected = androidClient.connect(lastGoodIP, lastGoodPort);

                        if (isConnected)
                        {
                            useLastGoodIP = true;
                            result.add(lastGoodIP);
                            result.add(lastGoodPort);
                            Log.d("WifiReceiver", "sync_last_good_ip_success");
                            return result;
                        }
                    }
                }
                catch (Exception e)
                {
                    // Clearing the flag opens the scan branch below, which runs after a short 500
                    // ms pause.
                    useLastGoodIP = false;
                    Log.d("WifiReceiver", "sync_last_good_ip_exception");
                    try
                    {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException ex)
                    {
                        ex.printStackTrace();
                    }
                }
                catch (OutOfMemoryError e)
                {
                    // cancel(false) makes AsyncTask call onCancelled(null) instead of
                    // onPostExecute.
                    cancel(false);
                    return null;
                }
                finally
                {
                    // This finally block also runs after the return above, so a successful
                    // connection is disconnected before the result is delivered.
                    if (isConnected)
                    {
                        androidClient.disconnect();
                    }
                }
            }

            // Scanning runs only when the client is idle and the fast path is not in effect: the
            // preference is off, no address is stored, or the stored address threw.
            if (!androidClient.isInProgress() &&
                    !(useLastGoodIP && lastGoodIP.length() > 0 && lastGoodPort > 0))
            {
                WifiInfo wInfo = wifiManager.getConnectionInfo();
                ArrayList<CharSequence> arrayListServersNames;
                try {
                    arrayListServersNames = scanForServers(wifiManager, wInfo, uuidStr);
                }
                catch (UnsupportedOperationException ex)
                {
                    return new ArrayList<>();
                }

                if (arrayListServersNames != null && arrayListServersNames.size() > 0)
                {
                    if (arrayListServersNames.size() == 1)
                    {
                        String strServer = arrayListServersNames.get(0).toString();
                        strServer = strServer.substring(0, strServer.indexOf(' '));
                        String[] words = strServer.split("\\:");
                        if (words.length >= 2)
                        {
                            try
                            {
                                port = Integer.parseInt(words[1]);
                                winServer = words[0];
                            }
                            catch (NumberFormatException e)
                            {
                                port = 0;
                                winServer = null;
                            }
                        }
                        // Accepts ports 1 to 65535 with a non-empty host; a parse failure or an
                        // entry without a colon leaves port 0 and stops here.
                        if (port <= 0 || port > 65535 || TextUtils.isEmpty(winServer))
                        {
                            port = 0;
                            winServer = null;
                            Log.d("WifiReceiver", "no_server_found");
                        }
                    }
                    else
                    {
                        // With more than one distinct server, none is chosen and null is returned.
                        Log.d("WifiReceiver", "too_many_servers_found");
                        return null;
                    }
                }
                else
                {
                    Log.d("WifiReceiver", "no_server_found");
                }

                if (port > 0 && !TextUtils.isEmpty(winServer))
                {
                    Log.d("WifiReceiver", "sync_with_find_server");
                    try
                    {
                        // The result is filled only when connect returns true; the finally block
                        // disconnects right after.
                        isConnected = androidClient.connect(winServer, port);
                        if (isConnected)
                        {
                            useLastGoodIP = true;
                            result.clear();
                            result.add(winServer);
                            result.add(port);
                        }
                        Log.d("WifiReceiver", "sync_success");
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        Log.d("WifiReceiver", "sync_exception");
                    }
                    finally
                    {
                        if (isConnected)
                        {
                            androidClient.disconnect();
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<Object> result)
        {
            // Runs on the main thread and forwards to the listener only while one is attached.
            super.onPostExecute(result);

            if (winEpimSyncTaskListener != null)
            {
                winEpimSyncTaskListener.onPostExecute(result);
            }
        }

        @Override
        protected void onCancelled(List<Object> result)
        {
            // Called instead of onPostExecute once the task has been cancelled.
            super.onCancelled(result);

            if (winEpimSyncTaskListener != null)
            {
                winEpimSyncTaskListener.onCancelled(result);
            }
        }

        private ArrayList<CharSequence> scanForServers(WifiManager wifiManager, WifiInfo wifiInfo, String uuidStr)
        {
            Log.d("WifiReceiver", "scan_for_servers");

            ArrayList<CharSequence> arrayListServersNames = new ArrayList<>();

            if (wifiManager == null || wifiInfo == null)
            {
                return arrayListServersNames;
            }

            if (wifiInfo.getSSID() == null)
            {
                return arrayListServersNames;
            }

            // Only a completed supplicant handshake means the device is on a network it can listen
            // on.
            if (wifiInfo.getSupplicantState() != SupplicantState.COMPLETED)
            {
                return arrayListServersNames;
            }

            arrayListServersNames.clear();

            // Android Wi-Fi drops multicast packets unless a multicast lock is held; the finally
            // block releases it.
            WifiManager.MulticastLock multicastLock = wifiManager.createMulticastLock("MCL");
            multicastLock.acquire();

            MulticastSocket commsSocket = null;

            try
            {
                commsSocket = new MulticastSocket(10101);
                commsSocket.joinGroup(InetAddress.getByName("224.15.1.80"));

                long startTime = new Date().getTime();
                // Each receive blocks for up to 10 seconds, and a timeout throws and ends the
                // loop. A packet at 9.9 s still passes the check, so one more receive can wait
                // until about 19.9 s.
                while (new Date().getTime() - startTime <= 10000)
                {
                    // DatagramPacket discards any bytes past the 100-byte buffer, so longer
                    // announcements are cut off.
                    byte[] bytes = new byte[100];
                    DatagramPacket packet = new DatagramPacket(bytes, 100);
                    commsSocket.setSoTimeout(10000);
                    commsSocket.receive(packet);

                    // Decoded with the platform default charset and trimmed; the contains check
                    // counts repeated announcements once.
                    String curServerName = new String(packet.getData(), 0, packet.getLength()).trim();
                    if (!arrayListServersNames.contains(curServerName))
                    {
                        arrayListServersNames.add(curServerName);
                    }
                }
            }
            catch (Exception e1)
            {
                // a receive timeout ends the scan
            }
            finally
            {
                if (commsSocket != null)
                {
                    try
                    {
                        commsSocket.close();
                    }
                    catch (Exception ignored)
                    {
                    }
                }
                multicastLock.release();
            }

            // Walking backwards lets remove(i) run without shifting entries not yet visited.
            for (int i = arrayListServersNames.size() - 1; i >= 0; i --)
            {
                String serverName = arrayListServersNames.get(i).toString();
                String uuidToCompare;
                int deviceTagIdx = serverName.indexOf("$UUID$");
                if (deviceTagIdx >= 0)
                {
                    uuidToCompare = serverName.substring(deviceTagIdx + 6);
                    serverName = serverName.subSequence(0, deviceTagIdx).toString();

                    if (!uuidStr.equalsIgnoreCase(uuidToCompare))
                    {
                        arrayListServersNames.remove(i);
                        continue;
                    }
                    else
                    {
                        arrayListServersNames.set(i, serverName);
                    }
                }

                if (serverName.indexOf(' ') < 0)
                {
                    serverName = serverName + " (no name)";
                    arrayListServersNames.set(i, serverName);
                }
            }

            return arrayListServersNames;
        }
    }

    /**
     * WinEpimSyncTask calls both methods from its AsyncTask callbacks on the main thread.
     */
    public interface WinEpimSyncTaskListener
    {
        void onPostExecute(List<Object> result);

        void onCancelled(List<Object> result);
    }

    private WinEpimSyncTaskListener winEpimSyncTaskListener = new WinEpimSyncTaskListener()
    {
        @Override
        public void onPostExecute(List<Object> result)
        {
            SharedPreferences preferences = getApplicationContext().getSharedPreferences("android_client_preference", Service.MODE_PRIVATE);
            // Only a result holding an address and a port is saved; a null or empty result skips
            // saving, but the broadcasts and stopSelf still happen. The last_sync_time written
            // here drives the throttle of the next task.
            if (result != null && result.size() >= 2)
            {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putLong("ac_pref_key_last_auto_sync_time", new GregorianCalendar().getTimeInMillis());
                editor.putString("ac_pref_key_last_good_ip", (String) result.get(0));
                // The port was added as a boxed Integer, and this cast unboxes it.
                editor.putInt("ac_pref__key_last_good_port", (int) result.get(1));
                editor.putLong("ac_pref_key_last_sync_time", System.currentTimeMillis());
                editor.apply();
            }

            // Sends ReminderReceiver operation "0" whenever a task finishes, whatever the result.
            Intent intentRecalculate = new Intent(getApplicationContext(), ReminderReceiver.class);
            intentRecalculate.putExtra("operation", "0");
            getApplicationContext().sendBroadcast(intentRecalculate);

            // These flags tell whether the server queried tasks or notes during this connection,
            // so only the affected widgets are refreshed.
            if (tasksSynced)
            {
                getApplicationContext().sendBroadcast(new Intent("todotree_content_changed"));
                WidgetsManager.updateToDoWidgets(getApplicationContext().getApplicationContext());
            }

            if (notesSynced)
            {
                getApplicationContext().sendBroadcast(new Intent("notes_content_changed"));
                WidgetsManager.updateNoteWidgets(getApplicationContext());
            }

            Log.d("WifiReceiver", "finish_job");
            // stopSelf leads to onDestroy, which sets the next alarm.
            stopSelf();
        }

        @Override
        public void onCancelled(List<Object> result)
        {
            // Reached when the task cancels itself; onDestroy detaches the listener before its own
            // cancel, so that path skips this method. Only the auto-sync time is always written,
            // and the service is not stopped here.
            shutDownService();

            SharedPreferences preferences = getApplicationContext().getSharedPreferences("android_client_preference", Service.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("ac_pref_key_last_auto_sync_time", new GregorianCalendar().getTimeInMillis());
            if (result != null && result.size() >= 2)
            {
                editor.putString("ac_pref_key_last_good_ip", (String) result.get(0));
                editor.putInt("ac_pref__key_last_good_port", (int) result.get(1));
            }
            editor.apply();
        }
    };



    protected final AndroidClient.ClientEventsListener clientListener = new AndroidClient.ClientEventsListener()
    {
        @Override
        public void OnConnected()
        {
            tasksSynced = false;
            notesSynced = false;
        }

        @Override
        public void OnDisconnected()
        {

        }

        @Override
        public void OnCommandReceived(int cType)
        {
            // cType is used as an ordinal into CommandType.values(); only two command types set a
            // flag.
            switch (CommandManager.CommandType.values()[cType])
            {
                case SERVER_QUERIES_TASKS:
                    tasksSynced = true;
                    break;

                case SERVER_QUERIES_NOTES:
                    notesSynced = true;
                    break;
            }
        }

        @Override
        public void OnError(final String error)
        {
        }

        @Override
        public void OnLostConnection()
        {
        }

        @Override
        public void OnDone() {
            // Sends the same reminder broadcast as the task listener, here when the client reports
            // it is done.
            Intent intentRecalculate = new Intent(getApplicationContext(), ReminderReceiver.class);
            intentRecalculate.putExtra("operation", "0");
            sendBroadcast(intentRecalculate);
        }
    };

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    /**
     * Does nothing unless a sync has succeeded before and the auto-sync setting is on.
     */
    public static void start(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences("android_client_preference", Service.MODE_PRIVATE);
        if (preferences.getLong("ac_pref_key_last_sync_time", 0) > 0
                && preferences.getBoolean(context.getString(R.string.ac_settings_key_auto_sync), false))
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                // schedule replaces a job with the same id, so checking first keeps an existing
                // job's period from being restarted.
                boolean jobExists = false;
                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                // getPendingJob exists only from API 24, so older versions search the full pending
                // list.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                {
                    final List<JobInfo> allPendingJobs = jobScheduler.getAllPendingJobs();
                    for (int i = allPendingJobs.size() - 1; i >= 0; i--)
                    {
                        JobInfo jobInfo = allPendingJobs.get(i);
                        if (jobInfo.getId() == JOB_ID)
                        {
                            jobExists = true;
                            break;
                        }
                    }
                }
                else
                {
                    if (jobScheduler.getPendingJob(JOB_ID) != null)
                    {
                        jobExists = true;
                    }
                }

                if (!jobExists)
                {
                    long interval = Long.parseLong(preferences.getString(context.getString(R.string.ac_settings_key_auto_sync_interval), "1800000"));
                    if (interval < 15 * 60 * 1000)
                    {
                        interval = 15 * 60 * 1000;
                    }
                    ComponentName componentName = new ComponentName(context, WiFiSyncJobService.class);
                    JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, componentName);
                    // The job runs only on an unmetered network, repeats at the clamped interval
                    // and persists across reboots.
                    builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
                    builder.setPeriodic(interval);
                    builder.setPersisted(true);
                    jobScheduler.schedule(builder.build());
                }
            }
                else
            {
                // Before Lollipop, a receiver watches later Wi-Fi state changes.
                IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                WifiReceiver receiver = new WifiReceiver();
                context.registerReceiver(receiver, filter);

                //check if we are already connected
                ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = null;
                if (connManager != null)
                {
                    activeNetwork = connManager.getActiveNetworkInfo();
                }

                if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI &&
                        context.getSharedPreferences("android_client_preference", Service.MODE_PRIVATE).getBoolean(context.getString(R.string.ac_settings_key_auto_sync), false))
                {
                    // Starts at once only if Wi-Fi has a completed handshake and a non-zero IP
                    // address.
                    WifiInfo wInfo = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
                    if (wInfo.getSSID() != null &&
                            wInfo.getSupplicantState() == SupplicantState.COMPLETED &&
                            wInfo.getIpAddress() != 0)
                    {
                        context.getApplicationContext().startService(new Intent(context.getApplicationContext(), WiFiSyncService.class));
                    }
                }
            }
        }
    }

    /**
     * On Lollipop and later only the job is cancelled. On older versions stopping the service runs
     * onDestroy, which sets a new alarm if the auto-sync setting is still on.
     */
    public static void stop(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            {
                // cancel job
                final List<JobInfo> allPendingJobs = jobScheduler.getAllPendingJobs();
                for (int i = allPendingJobs.size() - 1; i >= 0; i--)
                {
                    JobInfo jobInfo = allPendingJobs.get(i);
                    if (jobInfo.getId() == JOB_ID)
                    {
                        jobScheduler.cancel(JOB_ID);
                        break;
                    }
                }
            }
            else
            {
                // for api level >= 24
                if (jobScheduler.getPendingJob(JOB_ID) != null)
                {
                    jobScheduler.cancel(JOB_ID);
                }
            }
        }
        else
        {
            context.getApplicationContext().stopService(new Intent(context.getApplicationContext(), WiFiSyncService.class));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        boolean showProgress = true;

        // sync only if a sync has been done before
        SharedPreferences settings = getApplicationContext().getSharedPreferences("android_client_preference", Service.MODE_PRIVATE);
        long lastSyncTime = settings.getLong("ac_pref_key_last_sync_time", 0);
        if (lastSyncTime > 0)
        {
            // A task still running keeps running; any other state gets a new client and task,
            // since an AsyncTask can execute only once.
            if (syncTask == null || syncTask.getStatus() != AsyncTask.Status.RUNNING)
            {
                androidClient = new AndroidClient(getApplicationContext(), showProgress, clientListener);
                syncTask = new WinEpimSyncTask(getApplicationContext(), winEpimSyncTaskListener, androidClient);
                syncTask.execute();
            }
        }
        else
        {
            // no previous sync - stop service
            stopSelf();
        }

        // START_NOT_STICKY: a killed service is not recreated; later runs come from the alarm, the
        // job or the receiver.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // The listener is detached before cancel so no callback reaches this destroyed service;
        // cancel(false) does not interrupt the worker thread.
        if (syncTask != null)
        {
            syncTask.setWinEpimSyncTaskListener(null);
            syncTask.cancel(false);
            syncTask = null;
        }

        SharedPreferences pref = getApplicationContext().getSharedPreferences("android_client_preference", Service.MODE_PRIVATE);
        long interval = Long.parseLong(pref.getString(getApplicationContext().getString(R.string.ac_settings_key_auto_sync_interval), "1800000"));

        if (interval < 15 * 60 * 1000)
            interval = 15 * 60 * 1000;

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);


        // The PendingIntent has request code 0 and the same intent each time, so a new alarm
        // replaces the pending one instead of adding another.
        if (pref.getBoolean(getString(R.string.ac_settings_key_auto_sync), false))
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, PendingIntent.getService(this, 0, new Intent(this, WiFiSyncService.class), 0));

        super.onDestroy();
    }

    /**
     * Disconnects the client and drops it; the next onStartCommand builds a new one.
     */
    private void shutDownService()
    {
        Log.d("WifiReceiver", "shutDownService");
        if (androidClient != null)
        {
            androidClient.disconnect();
            androidClient = null;
        }
    }

}
