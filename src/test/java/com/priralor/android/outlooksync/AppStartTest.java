package com.priralor.android.outlooksync;

import android.app.Application;
import android.content.Intent;

import com.priralor.android.outlooksync.interfaces.MainActivity;
import com.priralor.android.outlooksyncm.OASApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start as the host does it: the manifest's launcher entry, its Application, its extra. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherOpensMainActivityWithDrawerAndItsModuleExtra() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof OASApplication);
        // getLaunchIntentForPackage resolves the MAIN/LAUNCHER entry of the manifest, so a
        // manifest change shows up here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        launch.putExtra(MainActivity.LAUNCH_MODULE, "todo");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertNotNull(main.findViewById(R.id.drawer_layout));
        // isShown needs the view and all of its ancestors visible; this test sets up no WiFi
        // connection, so the no-WiFi section is expected.
        assertTrue(main.findViewById(R.id.main_fragment_no_wifi_section).isShown());
        // Robolectric records the activity started by the module extra on the application instead
        // of running it.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(com.priralor.android.outlooksync.interfaces.ToDoMainActivity.class.getName(),
                next.getComponent().getClassName());
    }
}
