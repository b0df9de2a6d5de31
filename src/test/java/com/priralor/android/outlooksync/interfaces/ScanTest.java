/*
 * Tests MainActivity's PC discovery against a PcStandInRun server and against multicast
 * announcements sent from this JVM. setUp resets the databases, grants permissions, puts the
 * device on WiFi and sets scan_timeout to 3 before any activity is built. scanResult polls the
 * main looper until the PC-list or the oops section becomes visible. announce keeps sending
 * datagrams on a background thread, so a scan that starts later still hears them. The outcome of a
 * sync is read from the text that PcStandInRun.finish returns and from the last_good_port left in
 * preferences.
 */
package com.priralor.android.outlooksync.interfaces;

import android.app.AlertDialog;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priralor.android.client.CommandManager;
import com.priralor.android.outlooksync.R;
import com.priralor.android.pcsync.PcStandInRun;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Finding the PC on the WiFi network: the stand-in announces itself on the scan's multicast group
 * (the test JVM runs in a network namespace with only loopback, see tools/netns).
 */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * Per-test directory handed to PcStandInRun; the rule deletes it after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Runs before any activity is built in the test.
        PcStandInRun.freshDatabases();
        app = RuntimeEnvironment.getApplication();
        PcStandInRun.grantPermissions(app);
        PcStandInRun.onWifi(app);
        // the shortest scan time the sync settings offer
        app.getSharedPreferences("AndroidClient", 0).edit().putInt("scan_timeout", 3).commit();
    }

    /** Runs the main looper until the scan has shown its result; the section shown. */
    static View scanResult(View fragment) throws Exception {
        View list = fragment.findViewById(R.id.main_fragment_pc_list_section);
        View oops = fragment.findViewById(R.id.main_fragment_oops_section);
        // At most 400 rounds of 50 ms, about 20 s, well beyond the 3-second scan_timeout set in
        // setUp; the loop ends as soon as either section is visible.
        for (int i = 0; i < 400 && list.getVisibility() != View.VISIBLE && oops.getVisibility() != View.VISIBLE; i++) {
            // Sleeping lets the scan's background work progress in real time, and idling then runs
            // whatever that work posted to the main thread.
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Returns null when neither section showed in time, so a caller's getId() then throws
        // instead of asserting.
        return list.getVisibility() == View.VISIBLE ? list : oops.getVisibility() == View.VISIBLE ? oops : null;
    }

    static View mainFragment(MainActivity activity) {
        // Both sections sit under the same root view, so any of their views leads to the one the
        // tests search from.
        return activity.findViewById(R.id.main_fragment_pc_list_section).getRootView();
    }

    /** Announces MESSAGE on the scan's group (TTL 0) every 300 ms for 10 s. */
    static void announce(String message) {
        Thread t = new Thread(() -> {
            try (MulticastSocket socket = new MulticastSocket()) {
                // A TTL of 0 keeps the datagrams on this host, which is all the loopback-only
                // namespace can deliver.
                socket.setTimeToLive(0);
                byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
                // 33 sends 300 ms apart span about 10 s, so a 3-second scan that starts in that
                // window hears several of them.
                for (int i = 0; i < 33; i++, Thread.sleep(300))
                    socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName("224.15.1.80"), 10101));
            } catch (Exception ignored) {
            }
        });
        // A daemon thread doesn't keep the JVM alive after the test; any send error ends it
        // silently through the catch block.
        t.setDaemon(true);
        t.start();
    }

    @Test
    public void scanListsTheAnnouncingPcAndATapSyncsWithIt() throws Exception {
        // addressed to this device (listed without the tag), and to another device (not listed)
        String device = CommandManager.DeviceUuidFactory.getDeviceUuid(app).toString();
        // The announcement is tagged with this device's UUID in upper case; the row must show only
        // the name before the $UUID$ tag.
        PcStandInRun pc = new PcStandInRun(tmp.getRoot(), "--kinds", "tasks", "--announce", "Office-PC$UUID$" + device.toUpperCase());
        // Tagged with a random UUID, so it is meant for another device and must not be listed.
        announce("127.0.0.1:1 Other-PC$UUID$" + UUID.randomUUID());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(R.id.main_fragment_pc_list_section, scanResult(mainFragment(activity)).getId());
        ViewGroup rows = activity.findViewById(R.id.main_fragment_pc_list);
        // Exactly one row: the announcement for the other device is left out.
        assertEquals(1, rows.getChildCount());
        View row = rows.getChildAt(0);
        assertEquals("Office-PC", ((TextView) row.findViewById(R.id.pc_item_name)).getText().toString());
        // pc.port is the port the server listens on, and the row shows it together with the
        // loopback address.
        assertEquals("127.0.0.1:" + pc.port, ((TextView) row.findViewById(R.id.pc_item_ip)).getText().toString());

        row.findViewById(R.id.pc_list_item).performClick();
        // The sync's outcome is read from the server's printed output.
        String printed = pc.finish();
        assertTrue(printed, printed.contains("phone connected") && printed.contains("DONE sent"));
        // A successful sync stores the port it used as last_good_port.
        assertEquals(pc.port, app.getSharedPreferences("AndroidClient", 0).getInt("last_good_port", 0));
    }

    @Test
    public void withNoAnnouncementTheOopsSectionShows() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no announcement sent, the scan ends in the oops section.
        assertEquals(R.id.main_fragment_oops_section, scanResult(mainFragment(activity)).getId());
    }

    @Test
    public void lastGoodAddressSyncsWithoutAScan() throws Exception {
        // a scan would find it too
        PcStandInRun pc = new PcStandInRun(tmp.getRoot(), "--kinds", "tasks", "--announce", "Office-PC");
        // With a stored last-good address, building the activity connects to it directly.
        app.getSharedPreferences("AndroidClient", 0).edit().putString("last_good_ip", "127.0.0.1")
                .putInt("last_good_port", pc.port).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String printed = pc.finish();

        assertTrue(printed, printed.contains("phone connected") && printed.contains("DONE sent"));
        // no scan ran: it would have listed the announcing PC
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.main_fragment_pc_list_section).getVisibility());
    }

    @Test
    public void aFailedLastGoodAddressScansAfterTheErrorIsDismissed() throws Exception {
        PcStandInRun pc = new PcStandInRun(tmp.getRoot(), "--kinds", "tasks", "--announce", "Office-PC");
        int gone;
        // Binding port 0 takes a free port, and closing the socket leaves nothing listening there,
        // so connecting to it fails.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            gone = free.getLocalPort();
        }
        app.getSharedPreferences("AndroidClient", 0).edit().putString("last_good_ip", "127.0.0.1")
                .putInt("last_good_port", gone).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Up to 100 rounds of 20 ms for the failed connection to post its error dialog.
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.ac_connection_error_unable), shadowOf(error).getMessage().toString());
        View fragment = mainFragment(activity);
        // While the error is up, no scan has listed anything yet.
        assertNotEquals(View.VISIBLE, fragment.findViewById(R.id.main_fragment_pc_list_section).getVisibility());

        // Dismissing the error is what lets the scan run and find the announcing server.
        error.dismiss();
        ShadowLooper.idleMainLooper();
        assertEquals(R.id.main_fragment_pc_list_section, scanResult(fragment).getId());
        ((ViewGroup) activity.findViewById(R.id.main_fragment_pc_list)).getChildAt(0).performClick();
        pc.finish();
        // The sync after the scan replaces the stored port that failed with the server's port.
        assertEquals(pc.port, app.getSharedPreferences("AndroidClient", 0).getInt("last_good_port", 0));
    }
}
