package com.priralor.android.outlooksyncm.managers;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import com.priralor.android.outlooksyncm.appwidget.WidgetUtil;
import com.priralor.android.outlooksyncm.appwidget.providers.NotesWidgetProvider;
import com.priralor.android.outlooksyncm.appwidget.providers.ToDoWidgetProvider;

/**
 * Rebuilds every placed widget of one kind after its data changed. The update services read an
 * empty id list as "all widgets of this provider".
 */
public class WidgetsManager {

    public static void updateToDoWidgets(Context context) {
        if (WidgetUtil.checkWidgetExist(ToDoWidgetProvider.class, context)) {
            Intent intent = new Intent(context, ToDoWidgetProvider.UpdateService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[0]);
            context.startService(intent);
        }
    }

    public static void updateNoteWidgets(Context context) {
        if (WidgetUtil.checkWidgetExist(NotesWidgetProvider.class, context)) {
            Intent intent = new Intent(context, NotesWidgetProvider.UpdateWidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[0]);
            context.startService(intent);
        }
    }
}
