/*
 * Holds the app's current theme in a static field that starts as LIGHT, and maps it to style
 * resources for activities and action bars. Each Theme id equals its position in the enum, and
 * valueOfID relies on that.
 */
package com.priralor.android.outlooksyncm.managers;

import com.priralor.android.outlooksyncm.R;

public class ThemeManager {
    public final static String EXTRA_THEME_CHANGED = "theme_changed";

    public static final Theme DEFAULT_THEME = Theme.LIGHT;
    /**
     * Static field shared across the process; this class only holds it in memory.
     */
    private static Theme theme = DEFAULT_THEME;

    public enum Theme {
        DARK(0),
        LIGHT(1);

        private int id;

        Theme(int id) {
            this.id = id;
        }

        public static Theme valueOfID(int id) {
            // Indexes values() directly, which matches the ids only because DARK=0 and LIGHT=1
            // follow declaration order; an id outside 0..1 throws ArrayIndexOutOfBoundsException.
            return Theme.values()[id];
        }

        public int getId() {
            return id;
        }
    }

    public static Theme getTheme() {
        return theme;
    }

    public static void setTheme(Theme theme) {
        ThemeManager.theme = theme;
    }

    public static int getThemeRes() {
        // Any value other than LIGHT, including null if one was set, maps to the dark style.
        return theme == Theme.LIGHT ? R.style.Theme_LightTheme : R.style.Theme_DarkTheme;
    }

    public static int getActionBarThemeRes() {
        return theme == Theme.LIGHT ? R.style.Theme_LightTheme_ActionBar : R.style.Theme_DarkTheme_ActionBar;
    }
}
