package com.priralor.android.todo.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.priralor.android.outlooksyncm.managers.WidgetsManager;
import com.priralor.android.todo.database.DBTasksHelper;

/**
 * Fired by the alarm ToDoPreferenceFragment sets for the chosen "auto delete completed" delay:
 * soft-deletes the completed tasks and tells the list and the widgets.
 */
public class AutoDeleteCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DBTasksHelper.getInstance(context).deleteCompletedTasks(false)) {
            Intent changed = new Intent("todotree_content_changed");
            changed.putExtra("contents_changed", false);
            context.sendBroadcast(changed);
            WidgetsManager.updateToDoWidgets(context);
        }
    }
}
