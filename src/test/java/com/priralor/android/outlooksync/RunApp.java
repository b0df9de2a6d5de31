package com.priralor.android.outlooksync;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priralor.android.pcsync.PcStandInRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on the Robolectric host (not a test: no *Test name, so the default run skips it).
 * Launches the MAIN/LAUNCHER activity as Android would, with an optional launch_module extra, then
 * the screen it opens, and prints the texts on screen. It plays the host's part only (permissions
 * granted, external storage mounted) and:
 *   -Dlaunch_module=todo|notes   the extra MainActivity reads
 *   -Dwifi=SSID                  the device is on that WiFi network (address 127.0.0.1)
 *   -Dpc=127.0.0.1:21114         the address the user last synced with (the app's own settings)
 *   -Dwait=SECONDS               let the app work that long (a scan, a sync) before printing
 *   -Dscreenshot=FILE.png        save a picture of the last screen
 * See README.md for the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        devicestubs.DeviceProviders.register(); // the phone's contacts and calendar providers
        PcStandInRun.grantPermissions(app); // the user granted what the app asks for
        PcStandInRun.mountStorage(app); // the phone's external storage is mounted
        String wifi = System.getProperty("wifi", "");
        if (!wifi.isEmpty()) {
            WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
            ShadowWifiInfo shadowInfo = shadowOf(wifiInfo);
            shadowInfo.setSSID(wifi);
            shadowInfo.setSupplicantState(SupplicantState.COMPLETED);
            shadowInfo.setInetAddress(java.net.InetAddress.getByName("127.0.0.1"));
            shadowOf((WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        }
        String pc = System.getProperty("pc", "");
        if (!pc.isEmpty()) {
            int colon = pc.lastIndexOf(':');
            app.getSharedPreferences("AndroidClient", 0).edit()
                    .putString("last_good_ip", pc.substring(0, colon))
                    .putInt("last_good_port", Integer.parseInt(pc.substring(colon + 1))).commit();
        }

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
        String module = System.getProperty("launch_module", "");
        if (!module.isEmpty()) launch.putExtra("launch_module", module);
        Activity activity = start(launch);
        // the screen the app opened from there, as Android would start it
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
            activity = start(next);
        }
        String shot = System.getProperty("screenshot", "");
        if (!shot.isEmpty()) {
            View root = activity.getWindow().getDecorView();
            int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File f = new File(shot).getAbsoluteFile();
            f.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screenshot " + w + "x" + h + " -> " + f);
        }
    }

    private static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
        ShadowLooper.idleMainLooper();
        long until = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("wait", "0"));
        while (System.currentTimeMillis() < until) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        System.out.println("== " + cls.getName() + " \"" + activity.getTitle() + "\"");
        print(activity.getWindow().getDecorView(), "  ");
        return activity;
    }

    private static void print(View v, String indent) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) System.out.println(indent + v.getClass().getSimpleName() + ": " + t);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent);
        }
    }
}
