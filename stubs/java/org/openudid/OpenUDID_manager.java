// Stand-in for the OpenUDID library (org.openudid, not served by any registry here): keeps one
// random id per installation in the app's shared preferences. Only the members the app calls.
package org.openudid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class OpenUDID_manager {
    private static final String PREFS_NAME = "openudid_prefs";
    private static final String PREF_KEY = "openudid";

    private static String openUDID;

    /** Loads the id kept in the preferences, making and keeping one on the first call. */
    public static synchronized void sync(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        openUDID = prefs.getString(PREF_KEY, null);
        if (openUDID == null) {
            openUDID = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(PREF_KEY, openUDID).apply();
        }
    }

    /** The id loaded by {@link #sync(Context)}, or null before it. */
    public static synchronized String getOpenUDID() {
        return openUDID;
    }
}
