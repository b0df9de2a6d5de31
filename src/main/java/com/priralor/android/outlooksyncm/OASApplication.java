/*
 * Application class that applies the saved theme at startup. It also installs a process-wide
 * uncaught exception handler that records IllegalFormatConversionException crashes in the
 * epim_preference store, then passes every exception on to the handler that was installed before
 * it. isBrokenSamsungDevice reads that recorded flag and reports true only on Samsung devices
 * running API levels Lollipop through Lollipop MR1.
 */
package com.priralor.android.outlooksyncm;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;

import com.priralor.android.outlooksyncm.managers.ThemeManager;

import java.util.IllegalFormatConversionException;

public class OASApplication extends Application implements BrokenSamsungDevice {

    public static final String PREF_BROKEN_SAMSUNG_DEV = "broken_samsung_dev";

    @Override
    public void onCreate() {
        initTheme();
        super.onCreate();
        // The constructor registers the handler itself, so no reference to the instance needs to
        // be kept.
        new MyExceptionHandler();
    }

    private void initTheme() {
        SharedPreferences sp = getSharedPreferences("epim_preference", MODE_PRIVATE);
        // The theme setting is stored as a string and parsed. A missing value gives theme id 1,
        // and a non-numeric value throws NumberFormatException.
        int eventViewTheme = Integer.valueOf(sp.getString(getString(R.string.epim_settings_key_theme), "1"));
        ThemeManager.setTheme(ThemeManager.Theme.valueOfID(eventViewTheme));
    }

    private class MyExceptionHandler implements Thread.UncaughtExceptionHandler {

        /**
         * Captured when the handler is constructed, before it replaces the default, so this field
         * holds the previous handler to delegate to.
         */
        private final Thread.UncaughtExceptionHandler rootHandler =
                Thread.getDefaultUncaughtExceptionHandler();

        public MyExceptionHandler() {
            Thread.setDefaultUncaughtExceptionHandler(this);
        }

        @Override
        public void uncaughtException(final Thread thread, final Throwable ex) {
            if (ex instanceof IllegalFormatConversionException) {
                // remember that this device fails on format conversions
                SharedPreferences epimPrefs = getSharedPreferences("epim_preference", MODE_PRIVATE);
                // commit writes synchronously, so the flag is stored before the previous handler
                // runs.
                epimPrefs.edit().putBoolean(PREF_BROKEN_SAMSUNG_DEV, true).commit();
            }
            // Every exception, recorded or not, continues to the earlier handler.
            rootHandler.uncaughtException(thread, ex);
        }
    };

    @Override
    public boolean isBrokenSamsungDevice() {
        SharedPreferences epimPrefs = getSharedPreferences("epim_preference", MODE_PRIVATE);
        boolean isBroken = Build.MANUFACTURER.equalsIgnoreCase("samsung") &&
                epimPrefs.getBoolean(PREF_BROKEN_SAMSUNG_DEV, false);
        // For example, a Samsung device with the flag set returns true on API 22 and false on API
        // 23.
        return(isBroken && isBetweenAndroidVersions(Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.LOLLIPOP_MR1));
    }

    private static boolean isBetweenAndroidVersions(int min, int max) {
        return Build.VERSION.SDK_INT >= min && Build.VERSION.SDK_INT <= max;
    }
}
