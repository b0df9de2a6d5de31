/*
 * Applies a locale to the given context's resources. updateLanguage picks the locale from an
 * explicit argument, or from the "epim_pref_key_lang" value in the "epim_preference" shared
 * preferences, turns the string into a Locale through parseLocale, and writes it into the resource
 * Configuration so later resource lookups use it.
 */
package com.priralor.android.outlooksyncm.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import java.util.Locale;

public class LanguageManager {

    public final static String EXTRA_LANGUAGE_CHANGED = "language_changed";

    public static final String TAG = "LanguageManager";

    public static void updateLanguage(Context ctx, String lang) {
        String lang_pref = "";
        Locale newLocale = Locale.getDefault();
        try {
            SharedPreferences pref = ctx.getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
            // When the key is absent, the default locale's string (e.g. "en_US") is returned,
            // which parses back to that same locale.
            lang_pref = pref.getString("epim_pref_key_lang", newLocale.toString());
        } catch (Exception e) {
            Log.i(TAG, "Can't find EPIM preferences!");
            lang_pref = "";
        }

        // A null lang falls back to the stored preference, an empty lang keeps the default locale,
        // and any other value overrides both. If reading preferences failed, lang_pref is empty
        // and the default locale stays.
        if (lang == null) {
            if (lang_pref.length() != 0 ) {
                newLocale = parseLocale(lang_pref);
            }
        } else if (lang.length() != 0 ) {
            newLocale = parseLocale(lang);
        }

        Resources res = ctx.getResources();
        Configuration config = res.getConfiguration();
        config.locale = newLocale;
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    public static Locale parseLocale(String lang) {
        // Splits on underscore: "pt_BR" gives language "pt" and country "BR", and "de" gives a
        // language-only locale. Any parts after the second are ignored.
        String[] locale = lang.split("\\_");
        if (locale.length == 1) {
            return new Locale(locale[0]);
        } else {
            return new Locale(locale[0], locale[1]);
        }
    }

}
