package com.priralor.android.client;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.priralor.android.outlooksync.interfaces.MainActivity;
import com.priralor.android.pcsync.PcStandInRun;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.models.ETask;
import com.priralor.android.todo.models.ETaskSync;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClientSyncTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("\"Office\"");
        shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    private PcStandInRun pcAtLastGoodAddress(String... options) throws Exception {
        PcStandInRun pc = new PcStandInRun(tmp.getRoot(), options);
        app.getSharedPreferences("AndroidClient", 0).edit().putString("last_good_ip", "127.0.0.1")
                .putInt("last_good_port", pc.port).commit();
        return pc;
    }

    @Test
    public void syncTasks() throws Exception {
        DBTasksHelper db = DBTasksHelper.getInstance(app);
        ETask task = new ETask(null, null);
        task.setSubject("Phone task");
        task.setCategory(db.getCategoryRepository().get(1));
        db.addTask(task);
        PcStandInRun pc = pcAtLastGoodAddress("--kinds", "tasks");
        pc.in("tasks", "1.xml", "<task><operation>0</operation><title>PC task</title></task>");

        Robolectric.buildActivity(MainActivity.class).setup();
        String printed = pc.finish();
        System.out.println(printed);

        assertTrue(printed, printed.contains("phone task: id="));
        assertTrue(printed, printed.contains("title=Phone task"));
        List<ETaskSync> tasks = db.getAllSyncTasks(null);
        boolean found = false;
        for (ETaskSync t : tasks) found |= "PC task".equals(t.getSubject());
        assertTrue(found);
        assertEquals(app.getString(com.priralor.android.outlooksyncm.R.string.ac_synchronization_successful), ShadowToast.getTextOfLatestToast());
    }
}
