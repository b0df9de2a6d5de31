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

import com.priralor.android.outlooksyncm.R;
import com.priralor.android.outlooksyncm.appwidget.activities.ToDoWidgetConfigActivity;
import com.priralor.android.outlooksyncm.appwidget.services.ToDoListViewService;
import com.priralor.android.outlooksyncm.receivers.ReminderReceiver;
import com.priralor.android.todo.activities.PreviewTaskActivity;
import com.priralor.android.todo.activities.TaskEditActivity;
import com.priralor.android.todo.activities.ToDoMainActivity;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.models.ETask;

public class ToDoWidgetProvider extends AppWidgetProvider
{
    private static final String TAG = "ToDoWidgetProvider";

    /**
     * Only the RGB parts are used; buildUpdate supplies the alpha from the widget's transparency
     * setting.
     */
    private static final int headColor = Color.parseColor("#995db1");
    private static final int backgroundColorLight = Color.parseColor("#FFFFFF");

    public ToDoWidgetProvider() {
        super();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Built here, as UpdateService does: a service start is refused while the app is in the
        // background (Android 8+), which it is when the periodic update arrives.
        for (int wId : appWidgetIds) {
            // Unlike the notes provider, only the ids passed in are refreshed. buildUpdate runs on
            // a service object the system never started, relying only on the passed context and
            // the field initializers.
            appWidgetManager.updateAppWidget(wId, new UpdateService().buildUpdate(context, wId));
            appWidgetManager.notifyAppWidgetViewDataChanged(wId, R.id.tasks_list);
        }
    }

    /**
     * Started service that handles one request per start; the constants below are the extra keys
     * and values its start intents carry.
     */
    public static class UpdateService extends Service {
        public static final String OPERATION = "operation";
        public static final String TASK_ID = "task_id";
        public static final String COMPLETION = "completion";

        /**
         * Values of the COMPLETION extra; anything other than COMPLETED is treated as not
         * completed.
         */
        public static final int NOT_COMPLETED = 0;
        public static final int COMPLETED = 1;

        public static final int OPERATION_CHANGE_TASK_COMPLETION = 33;
        /*
         * this operation opens Task preview for selected task
         */
        public static final int OPERATION_OPEN_PREVIEW = 44;

        /**
         * Read by buildUpdate: when true the block_view is hidden. The initializer covers
         * instances created with new, which never run onCreate.
         */
        private boolean mSubscribed = true;

        @Override
        public void onCreate() {
            super.onCreate();
            mSubscribed = true;
        }

        @Override
        public int onStartCommand(Intent intent, int flag, int startId) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

            int[] allWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            // An absent or empty id array falls back to every widget placed for this provider.
            if (allWidgetIds == null || allWidgetIds.length == 0) {
                allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(
                        this, ToDoWidgetProvider.class));
            }

            boolean generalUpdate = true;

            Bundle data = intent.getExtras();
            if (data != null) {
                // A missing widget id reads as 0, which equals INVALID_APPWIDGET_ID, so neither
                // operation runs but the general refresh still does.
                int widgetId = data.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
                int operation = data.getInt(OPERATION, -1);
                if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    if (operation == OPERATION_CHANGE_TASK_COMPLETION) {
                        long taskId = data.getLong(TASK_ID);
                        // A missing value reads as -1, so the task is marked not completed.
                        int completion = data.getInt(COMPLETION, -1);
                        DBTasksHelper dbHelper = DBTasksHelper.getInstance(this);
                        // The completion state is applied to the task and its children in one
                        // call.
                        dbHelper.changeCompletionTaskWithChildren(taskId, completion == COMPLETED);
                        // The task is read back after the change; if no task exists with this id
                        // the recurrence step is skipped.
                        ETask eTask = dbHelper.getTask(taskId);
                        //if task has been completed and has a recurrence, create the next task of the series
                        if (eTask != null && completion == COMPLETED && eTask.getRecurrence().getType() != 0){
                            // The next task is created while the recurrence is still set, so it
                            // can carry the series on; clearing the type and saving afterwards
                            // stops this completed task from spawning another.
                            dbHelper.createNextTaskFromSeries(eTask);
                            eTask.getRecurrence().setType(0);
                            dbHelper.updateTask(eTask, true);
                            // Runs only when a series task was created, so reminders can take the
                            // new task into account.
                            updateReminderReceiver();
                        }

                    } else if (operation == OPERATION_OPEN_PREVIEW) {
                        Intent previewTaskIntent = new Intent(UpdateService.this,
                                PreviewTaskActivity.class);
                        previewTaskIntent.putExtra(TASK_ID, data.getLong(TASK_ID));

                        previewTaskIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(previewTaskIntent);
                        // Opening the preview skips the refresh; a completion change keeps
                        // generalUpdate true so the list shows the new state.
                        generalUpdate = false;
                    }
                }
            }

            if (generalUpdate){
                for (int wId : allWidgetIds) {
                    RemoteViews rv = buildUpdate(this, wId);
                    appWidgetManager.updateAppWidget(wId, rv);
                    appWidgetManager.notifyAppWidgetViewDataChanged(wId, R.id.tasks_list);
                }
            }
            // Stops only if startId is the most recent start, so a start that arrives during this
            // pass keeps the service alive.
            stopSelf(startId);

            return START_NOT_STICKY;
        }

        private void updateReminderReceiver(){

            // Explicit broadcast addressed to ReminderReceiver, carrying its update operation.
            Intent intent = new Intent(this, ReminderReceiver.class);
            intent.putExtra(ReminderReceiver.OPERATION, ReminderReceiver.OPERATION_UPDATE);
            sendBroadcast(intent);
        }

        public RemoteViews buildUpdate(Context context, int appWidgetId)
        {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.wd_todo_widget);
            //load transparency
            context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
            int defProgress = ToDoWidgetConfigActivity.DEFAULT_TRANSPARENCY;
            // The preference is a transparency percentage turned into opacity, e.g. 30 gives (100
            // - 30) * 255 / 100 = 178; an unset value uses the config screen's default.
            int deltaAlpha = (100 - ToDoWidgetConfigActivity.loadPref(context, appWidgetId, ToDoWidgetConfigActivity.PREF_TRANSPARENCY, defProgress)) * 255 / 100;

            // set background color for header
            int alpha = deltaAlpha;
            int red = Color.red(headColor);
            int green = Color.green(headColor);
            int blue = Color.blue(headColor);
            // The computed alpha replaces the header color's own alpha.
            int argb = Color.argb(alpha, red, green, blue);
            views.setInt(R.id.header, "setBackgroundColor", argb);

            Intent newTaskIntent = new NewTaskIntent(context, TaskEditActivity.class);
            newTaskIntent.putExtra(OPERATION, TaskEditActivity.ADD_TASK);
            newTaskIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The widget id as the request code keeps each widget's add-task PendingIntent
            // separate; FLAG_CANCEL_CURRENT replaces any earlier one.
            PendingIntent newTaskPendingIntent = PendingIntent.getActivity(
                    context, appWidgetId, newTaskIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
            views.setOnClickPendingIntent(R.id.add_image, newTaskPendingIntent);

            Intent listsIntent = new Intent(context, ToDoMainActivity.class);
            listsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The request code comes from the current time, truncated to int, so each build
            // creates a fresh PendingIntent.
            PendingIntent listsPendingIntent = PendingIntent.getActivity(context,
                    (int) System.currentTimeMillis(), listsIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
            views.setOnClickPendingIntent(R.id.lists_text, listsPendingIntent);

            //set list background color
            alpha = deltaAlpha;
            red = Color.red(backgroundColorLight);
            green = Color.green(backgroundColorLight);
            blue = Color.blue(backgroundColorLight);
            argb = Color.argb(alpha, red, green, blue);
            views.setInt(R.id.list_frame, "setBackgroundColor", argb);

            // Set up the intent that starts the ToDoListViewService, which will
            // provide the views for this collection.
            Intent intent = new Intent(context, ToDoListViewService.class);
            // Add the app widget ID to the intent extras.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Intent equality ignores extras, so the data URI built from the intent itself keeps
            // each widget's adapter intent distinct.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            // Instantiate the RemoteViews object for the app widget layout.
            views.setRemoteAdapter(R.id.tasks_list, intent);
            // The empty view is displayed when the collection has no items.
            // It should be in the same layout used to instantiate the RemoteViews
            // object above.
            views.setEmptyView(R.id.tasks_list, R.id.empty_view);

            // Set the UpdateService to be the PendingIntent template for the
            // collection.
            Intent pendingIntent = new Intent(context, UpdateService.class);
            pendingIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            pendingIntent.setData(Uri.parse(pendingIntent.toUri(Intent.URI_INTENT_SCHEME)));
            // FLAG_MUTABLE lets the list items' fill-in intents add the task id and operation that
            // onStartCommand reads.
            PendingIntent turnPendingIntent = PendingIntent.getService(context, appWidgetId, pendingIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            views.setPendingIntentTemplate(R.id.tasks_list, turnPendingIntent);

            // With the default true, the block_view is always hidden.
            if (mSubscribed)
            {
                views.setViewVisibility(R.id.block_view, View.GONE);
            }

            return views;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    /**
     * Intent subclass used for the new-task intent of the widget.
     */
    private static class NewTaskIntent extends Intent {
        /**
         * Forwards to the explicit-component Intent constructor, so the intent targets cls within
         * the app of packageContext.
         */
        public NewTaskIntent(Context packageContext, Class<?> cls) {
            super(packageContext, cls);
        }
    }
}
