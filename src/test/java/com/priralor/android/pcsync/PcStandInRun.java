package com.priralor.android.pcsync;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import com.priralor.android.notes.database.DBNotesHelper;
import com.priralor.android.todo.database.DBTasksHelper;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.ToolProvider;

import static org.robolectric.Shadows.shadowOf;

/** Runs stubs/pc/PcStandIn.java as a subprocess on a free 127.0.0.1 port, for one session. */
public class PcStandInRun {
    public final File in, out;
    public final int port;
    private final Process process;
    private final StringBuffer output = new StringBuffer();

    public PcStandInRun(File dir, String... options) throws Exception {
        in = new File(dir, "in");
        out = new File(dir, "out");
        in.mkdirs();
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = probe.getLocalPort();
        }
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", compiled().getPath(), "PcStandIn", "--port", "" + port, "--in", in.getPath(), "--out", out.getPath(), "--once"));
        cmd.addAll(Arrays.asList(options));
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroyForcibly)); // none outlives a failed test
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String first = reader.readLine();
        if (first == null || !first.contains("listening")) throw new IllegalStateException("stand-in: " + first);
        new Thread(() -> {
            try {
                for (String line; (line = reader.readLine()) != null; ) output.append(line).append('\n');
            } catch (Exception ignored) {
            }
        }).start();
    }

    private static File classes;

    /** The host's part: the user granted what the app asks for. */
    public static void grantPermissions(Application app) throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
    }

    /** The host's part: as on a phone, the external storage and the app's folder on it are mounted. */
    public static void mountStorage(Application app) {
        ShadowEnvironment.setExternalStorageState(Environment.getExternalStorageDirectory(), Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(app.getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
    }

    /** The host's part: the phone is on the WiFi network "Office" with the address 127.0.0.1. */
    public static void onWifi(Application app) throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("\"Office\"");
        shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    /** The to-do and notes helpers are process-wide singletons: each test starts on new databases. */
    public static void freshDatabases() {
        ReflectionHelpers.setStaticField(DBTasksHelper.class, "mDbHelper", null);
        ReflectionHelpers.setStaticField(DBNotesHelper.class, "mDbHelper", null);
    }

    /** The stand-in compiled once per test run. */
    private static synchronized File compiled() throws Exception {
        if (classes == null) {
            File dir = Files.createTempDirectory("pcstandin").toFile();
            if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), "stubs/pc/PcStandIn.java") != 0)
                throw new IllegalStateException("stubs/pc/PcStandIn.java does not compile");
            classes = dir;
        }
        return classes;
    }

    /** Puts an item file the stand-in sends as an edit. */
    public void in(String kind, String name, String xml) throws Exception {
        File dir = new File(in, kind);
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    public String finish() throws Exception {
        return finish(null);
    }

    /**
     * Runs the main looper, one task at a time (afterEachTask after each), until the stand-in has
     * ended its session or 60 s have passed; returns what it printed.
     */
    public String finish(Runnable afterEachTask) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 60000;
        for (boolean alive = true; alive || !looper.isIdle(); ) {
            alive &= process.isAlive() && System.currentTimeMillis() < end;
            if (!alive) Thread.sleep(300);
            while (!looper.isIdle()) {
                looper.runOneTask();
                if (afterEachTask != null) afterEachTask.run();
            }
            Thread.sleep(10);
        }
        process.destroy();
        return output.toString();
    }
}
