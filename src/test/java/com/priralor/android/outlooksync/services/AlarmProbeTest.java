package com.priralor.android.outlooksync.services;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import com.priralor.android.outlooksync.R;
import com.priralor.android.pcsync.PcStandInRun;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmProbeTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    @Test public void probe() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("android_client_preference", 0);
        prefs.edit().putBoolean(app.getString(R.string.ac_settings_key_auto_sync), true).putLong("ac_pref_key_last_sync_time", 1).commit();
        WiFiSyncService.start(app);
        // user turns auto sync off
        prefs.edit().putBoolean(app.getString(R.string.ac_settings_key_auto_sync), false).commit();
        WiFiSyncService.stop(app);
        Robolectric.buildService(WiFiSyncService.class).create().destroy();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        System.out.println("PROBE alarm after stop with auto sync off: " + alarm);
        if (alarm == null) return;
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        PcStandInRun pc = new PcStandInRun(tmp.getRoot(), "--kinds", "tasks");
        prefs.edit().putString("ac_pref_key_last_good_ip", "127.0.0.1").putInt("ac_pref__key_last_good_port", pc.port).commit();
        Robolectric.buildService(WiFiSyncService.class, fired).create().startCommand(0, 1);
        System.out.println("PROBE stand-in: " + pc.finish());
    }
}
