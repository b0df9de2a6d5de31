/*
 * Reports whether at least one placed widget of the given provider class has finished
 * configuration, judged by a per-id boolean in the "epim_preference" file that the configuration
 * screens set on OK. Any id that lacks that flag is released from the widget host during the scan.
 */
package com.priralor.android.outlooksyncm.appwidget;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

public class WidgetUtil {

    public static boolean checkWidgetExist(Class widgetClass, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        AppWidgetHost host = new AppWidgetHost(context, 1);
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context,
                widgetClass));
        boolean widgetFound = false;
        for (int id: ids) {
            // The flag defaults to false, so an id whose OK step never ran counts as unconfigured.
            boolean isConfigured = prefs.getBoolean(String.format("appwidget%d_configured", id), false);
            if (isConfigured) {
                widgetFound = true;
            } else {
                // Release ids of widgets whose configuration was never completed
                host.deleteAppWidgetId(id);
            }
        }
        return widgetFound;
    }
}
