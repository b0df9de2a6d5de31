/*
 * Drives a home-screen notes widget. buildUpdate assembles a RemoteViews with header and list
 * backgrounds whose alpha comes from a per-widget transparency setting, click intents for adding a
 * note and opening the main notes screen, and a list adapter served by NotesListViewService.
 * onUpdate builds and pushes these views for every widget of this provider. UpdateWidgetService
 * does the same when started, or, when the start intent carries OPERATION_OPEN for a valid widget,
 * opens that note for editing instead. The list's items reach the service through a per-widget
 * PendingIntent template. onDeleted drops the stored configuration of removed widgets.
 */
package com.priralor.android.outlooksyncm.appwidget.providers;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import com.priralor.android.notes.activities.NoteEditActivity;
import com.priralor.android.notes.activities.NotesMainActivity;
import com.priralor.android.outlooksyncm.R;
import com.priralor.android.outlooksyncm.appwidget.activities.NotesWidgetConfigureActivity;
import com.priralor.android.outlooksyncm.appwidget.services.NotesListViewService;

public class NotesWidgetProvider extends AppWidgetProvider
{
    /**
     * Started (not bound) service that handles one request per start and then stops itself.
     */
    public static class UpdateWidgetService extends Service
    {
        public static final String OPERATION = "operation";
        public static final int OPERATION_OPEN = 100;

        /**
         * Only the RGB parts of these colors are used; buildUpdate replaces their alpha with the
         * transparency-derived value.
         */
        private final int headerColor = Color.parseColor("#995db1");
        private final int backgroundColorLight = Color.parseColor("#FFFFFF");
        private final int backgroundColorDark = Color.parseColor("#32363B");

        /**
         * Read by buildUpdate: when true the block_view is hidden. onUpdate creates instances with
         * new, which never run onCreate, so there the initializer's true is what applies.
         */
        private boolean mSubscribed = true;

        @Override
        public void onCreate()
        {
            super.onCreate();
            mSubscribed = true;
        }

        @Override
        public IBinder onBind(Intent intent)
        {
            // Returning null means the service can only be started, never bound.
            return null;
        }

        @Override
        public void onDestroy()
        {
            super.onDestroy();
        }

        @Override
        public int onStartCommand(Intent intent, int flag, int startId)
        {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

            int[] allWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

            // An absent or empty id array falls back to every widget placed for this provider.
            if (allWidgetIds == null || allWidgetIds.length == 0)
            {
                allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, NotesWidgetProvider.class));
            }

            boolean generalUpdate = true;

            Bundle data = intent.getExtras();
            if (data != null)
            {
                // Bundle.getInt returns 0 when the key is absent, which equals
                // INVALID_APPWIDGET_ID, so an intent without a widget id never takes the open-note
                // branch.
                int widgetId = data.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);

                // A missing operation reads as -1, which leads to the general refresh.
                int operation = data.getInt(OPERATION, -1);
                if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID && operation == OPERATION_OPEN)
                {
                    Intent fillInIntent = new Intent(UpdateWidgetService.this, NoteEditActivity.class);
                    fillInIntent.putExtra("note_id", data.getLong("note_id"));
                    fillInIntent.putExtra(OPERATION, NoteEditActivity.EDIT_NOTE);
                    // NEW_TASK is required because the activity is started from a Service context
                    // rather than from an activity.
                    fillInIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(fillInIntent);
                    // Opening a note skips the widget refresh below.
                    generalUpdate = false;
                }
            }

            if (generalUpdate)
            {
                for (int wId : allWidgetIds)
                {
                    RemoteViews rv = buildUpdate(this, wId);
                    appWidgetManager.updateAppWidget(wId, rv);
                    // updateAppWidget only replaces the views; this call also makes the list's
                    // factory reload its data.
                    appWidgetManager.notifyAppWidgetViewDataChanged(wId, R.id.notes_list);
                }
            }
            // Called without a start id, so the service stops even if other start requests arrived
            // meanwhile.
            stopSelf();
            return START_NOT_STICKY;
        }

        public RemoteViews buildUpdate(Context context, int appWidgetId)
        {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.wd_notes_widget);

            // The stored setting is a percentage of transparency turned into an opacity from 0 to
            // 255, e.g. 30 gives (100 - 30) * 255 / 100 = 17850 / 100 = 178.
            int deltaAlpha = (100 - NotesWidgetConfigureActivity.loadTransparencyPref(context, appWidgetId)) * 255 / 100;

            // set background color for header
            int alpha = deltaAlpha;
            int red = Color.red(headerColor);
            int green = Color.green(headerColor);
            int blue = Color.blue(headerColor);
            // The computed alpha replaces the header color's own alpha.
            int argb = Color.argb(alpha, red, green, blue);
            views.setInt(R.id.header, "setBackgroundColor", argb);

            //set background color for list
            alpha = deltaAlpha;
            red = Color.red(backgroundColorLight);
            green = Color.green(backgroundColorLight);
            blue = Color.blue(backgroundColorLight);
            argb = Color.argb(alpha, red, green, blue);
            views.setInt(R.id.list_frame, "setBackgroundColor", argb);

            Intent newNoteIntent = new Intent(context, NoteEditActivity.class);
            newNoteIntent.putExtra(OPERATION, NoteEditActivity.ADD_NOTE);
            newNoteIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Using the widget id as the request code keeps each widget's add-note PendingIntent
            // separate; FLAG_CANCEL_CURRENT replaces any earlier one for that widget.
            PendingIntent newNotePendingIntent = PendingIntent.getActivity(
                    context, appWidgetId, newNoteIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
            views.setOnClickPendingIntent(R.id.add_image, newNotePendingIntent);

            Intent listsIntent = new Intent(context, NotesMainActivity.class);
            listsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The request code comes from the current time, truncated to int, so each build
            // creates a fresh PendingIntent instead of matching an earlier one.
            PendingIntent listsPendingIntent = PendingIntent.getActivity(context,
                    (int) System.currentTimeMillis(), listsIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
            views.setOnClickPendingIntent(R.id.lists_text, listsPendingIntent);

            // Set up the intent that starts the NotesListViewService, which will
            // provide the views for this collection.
            Intent intent = new Intent(context, NotesListViewService.class);
            // Add the app widget ID to the intent extras.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Intent equality ignores extras, so embedding the intent as its own data URI makes
            // each widget's intent distinct; otherwise every widget would share one adapter.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            // Instantiate the RemoteViews object for the app widget layout.
            views.setRemoteAdapter(R.id.notes_list, intent);
            // The empty view is displayed when the collection has no items.
            // It should be in the same layout used to instantiate the RemoteViews
            // object above.
            views.setEmptyView(R.id.notes_list, R.id.empty_view);

            // Set the UpdateWidgetService to be the PendingIntent template for the
            // collection.
            Intent pendingIntent = new Intent(context, UpdateWidgetService.class);
            pendingIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            pendingIntent.setData(Uri.parse(pendingIntent.toUri(Intent.URI_INTENT_SCHEME)));
            // FLAG_MUTABLE is needed so the fill-in intents from list items can merge their extras
            // into this template; the data URI keeps templates from different widgets apart.
            PendingIntent turnPendingIntent = PendingIntent.getService(context, appWidgetId, pendingIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            views.setPendingIntentTemplate(R.id.notes_list, turnPendingIntent);

            if (mSubscribed)
            {
                views.setViewVisibility(R.id.block_view, View.GONE);
            }

            return views;
        }

    }

    /**
     * Pushes only the bare inflated layout, with no colors, click intents or list adapter set.
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId)
    {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.wd_notes_widget);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        // The passed appWidgetIds are ignored; every widget of this provider is refreshed.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, NotesWidgetProvider.class));
        // Built here, as UpdateWidgetService does: a service start is refused while the app is in
        // the background (Android 8+), which it is when the periodic update arrives.
        for (int wId : allWidgetIds)
        {
            // buildUpdate runs on a service object the system never started; it uses only the
            // passed context and the object's field initializers.
            appWidgetManager.updateAppWidget(wId, new UpdateWidgetService().buildUpdate(context, wId));
            appWidgetManager.notifyAppWidgetViewDataChanged(wId, R.id.notes_list);
        }
    }

    @Override
    public void onEnabled(Context context)
    {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        for (int appWidgetId : appWidgetIds)
        {
            // Each removed widget's configuration is deleted by its id.
            NotesWidgetConfigureActivity.deleteConfig(context, appWidgetId);
        }
    }

    @Override
    public void onDisabled(Context context)
    {
        // Enter relevant functionality for when the last widget is disabled
    }
}
