package com.priralor.android.outlooksync.services;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.priralor.android.outlooksync.R;
import com.priralor.android.pcsync.PcStandInRun;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Automatic sync over WiFi: the periodic job, run as the system runs it (the test JVM's network is loopback only). */
@RunWith(RobolectricTestRunner.class)
public class AutoSyncTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs the job once and the main looper until its task has ended (the auto sync time is written). */
    static void runJob(SharedPreferences prefs) throws Exception {
        long before = prefs.getLong("ac_pref_key_last_auto_sync_time", 0);
        Thread.sleep(5);
        Robolectric.setupService(WiFiSyncJobService.class).onStartJob(null);
        for (int i = 0; i < 1200 && prefs.getLong("ac_pref_key_last_auto_sync_time", 0) == before; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertNotEquals(before, prefs.getLong("ac_pref_key_last_auto_sync_time", 0));
    }

    @Test
    public void jobSyncsSilentlyWithThePcItFindsThenWithTheAddressItStored() throws Exception {
        PcStandInRun.freshDatabases();
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("\"Office\"");
        shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // auto sync on (sync settings) and a sync an hour ago, as the sync screen records it
        SharedPreferences prefs = app.getSharedPreferences("android_client_preference", 0);
        long hourAgo = System.currentTimeMillis() - 3600000;
        prefs.edit().putBoolean(app.getString(R.string.ac_settings_key_auto_sync), true)
                .putLong("ac_pref_key_last_sync_time", hourAgo).commit();

        WiFiSyncService.start(app);
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(WiFiSyncService.JOB_ID);
        assertEquals(WiFiSyncJobService.class.getName(), job.getService().getClassName());
        assertEquals(1800000, job.getIntervalMillis());

        // no address stored by the job yet: it scans and syncs with the one PC announcing
        PcStandInRun pc = new PcStandInRun(tmp.newFolder(), "--kinds", "tasks", "--announce", "Office-PC");
        runJob(prefs);
        String printed = pc.finish();
        assertTrue(printed, printed.contains("phone connected") && printed.contains("DONE sent"));
        assertEquals(pc.port, prefs.getInt("ac_pref__key_last_good_port", 0));
        long synced = prefs.getLong("ac_pref_key_last_sync_time", 0);
        assertTrue(synced > hourAgo);
        List<String> sent = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) sent.add(i.getAction());
        assertTrue(sent.toString(), sent.contains("todotree_content_changed"));
        assertEquals(0, ShadowToast.shownToastCount());

        // within the interval it does nothing
        runJob(prefs);
        assertEquals(synced, prefs.getLong("ac_pref_key_last_sync_time", 0));

        // an interval later, the PC at the stored address (not announcing) gets the sync
        prefs.edit().putLong("ac_pref_key_last_sync_time", hourAgo).commit();
        PcStandInRun stored = new PcStandInRun(tmp.newFolder(), "--kinds", "tasks", "--port", "" + pc.port);
        runJob(prefs);
        printed = stored.finish();
        assertTrue(printed, printed.contains("phone connected") && printed.contains("DONE sent"));
        assertTrue(prefs.getLong("ac_pref_key_last_sync_time", 0) > hourAgo);
    }

    /** On systems without JobScheduler the service re-arms itself on destroy, but not once auto sync is off. */
    @Test
    public void theServiceReArmsItsAlarmOnlyWhileAutoSyncIsOn() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("android_client_preference", 0);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        prefs.edit().putBoolean(app.getString(R.string.ac_settings_key_auto_sync), false).commit();
        WiFiSyncService.stop(app);
        Robolectric.buildService(WiFiSyncService.class).create().destroy();
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        prefs.edit().putBoolean(app.getString(R.string.ac_settings_key_auto_sync), true).commit();
        Robolectric.buildService(WiFiSyncService.class).create().destroy();
        assertEquals(WiFiSyncService.class.getName(),
                shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
    }
}
