package com.priralor.android.outlooksyncm.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.priralor.android.outlooksyncm.R;
import com.priralor.android.outlooksyncm.adapters.ReminderAdapter;
import com.priralor.android.outlooksyncm.managers.WidgetsManager;
import com.priralor.android.outlooksyncm.receivers.NotificationDeleteReceiver;
import com.priralor.android.outlooksyncm.receivers.ReminderReceiver;
import com.priralor.android.todo.activities.PreviewTaskActivity;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.models.ETask;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * Opened from the reminder notification: lists the tasks whose reminders are due. A row opens the
 * task preview, its checkbox completes the task, the context menu dismisses or postpones one
 * task's reminders and the buttons do it for all of them.
 */
public class RemindersActivity extends AppCompatActivity {

    private static final int MENU_DISMISS = 1;
    private static final int MENU_POSTPONE = 2;

    private DBTasksHelper dbHelper;
    private ArrayList<ETask> mTasks;
    private ListView mList;
    private Spinner mPostponeSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widgets_reminders);
        setTitle(R.string.widgets_reminders_label);

        dbHelper = DBTasksHelper.getInstance(this);
        mList = findViewById(R.id.widgets_reminders_list);
        mPostponeSpinner = findViewById(R.id.widgets_postpone_spinner);

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(RemindersActivity.this, PreviewTaskActivity.class);
                intent.putExtra("task_id", id);
                startActivity(intent);
            }
        });
        registerForContextMenu(mList);

        findViewById(R.id.widgets_dismiss_all_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dbHelper.updateReminders(System.currentTimeMillis(), 0L);
                remindersChanged();
            }
        });
        findViewById(R.id.widgets_postpone_all_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long now = System.currentTimeMillis();
                dbHelper.updateReminders(now, now + getPostponeMillis());
                remindersChanged();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded each time, so a task changed in the preview leaves or stays in the list.
        loadTasks();
    }

    /**
     * A new adapter each time, so no recycled row carries the checkbox state of a removed task.
     */
    private void loadTasks() {
        mTasks = dbHelper.getTasksWithReminder(new GregorianCalendar());
        mList.setAdapter(new ReminderAdapter(this, mTasks, mCheckedListener));
    }

    private final CompoundButton.OnCheckedChangeListener mCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            ETask task = (ETask) buttonView.getTag();
            dbHelper.changeCompletionTaskWithChildren(task.getId(), isChecked);
            // As in the other to-do screens, a completed recurring task makes its next occurrence.
            if (isChecked && task.getRecurrence().getType() != 0) {
                dbHelper.createNextTaskFromSeries(task);
                task.getRecurrence().setType(0);
                dbHelper.updateTask(task, true);
            }
            Intent intent = new Intent("todotree_content_changed");
            intent.putExtra("contents_changed", false);
            sendBroadcast(intent);
            sendBroadcast(new Intent("start_sync"));
            updateReminderReceiver();
            WidgetsManager.updateToDoWidgets(getApplicationContext());
            mList.post(new Runnable() {
                @Override
                public void run() {
                    loadTasks();
                }
            });
        }
    };

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, MENU_DISMISS, 0, R.string.widgets_dismiss);
        menu.add(0, MENU_POSTPONE, 1, R.string.widgets_postpone);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        ETask task = mTasks.get(info.position);
        long now = System.currentTimeMillis();
        if (item.getItemId() == MENU_DISMISS) {
            dbHelper.updateReminder(task, now, 0L);
        } else if (item.getItemId() == MENU_POSTPONE) {
            dbHelper.updateReminder(task, now, now + getPostponeMillis());
        } else {
            return super.onContextItemSelected(item);
        }
        remindersChanged();
        return true;
    }

    private long getPostponeMillis() {
        int[] minutes = getResources().getIntArray(R.array.widgets_postpone_minutes);
        return minutes[mPostponeSpinner.getSelectedItemPosition()] * 60000L;
    }

    /**
     * Same refresh as NotificationDeleteReceiver; the screen closes once no reminder is left.
     */
    private void remindersChanged() {
        sendBroadcast(new Intent(NotificationDeleteReceiver.TODO_REMINDER_DELETED));
        updateReminderReceiver();
        loadTasks();
        if (mTasks.isEmpty()) {
            finish();
        }
    }

    private void updateReminderReceiver() {
        Intent intent = new Intent(this, ReminderReceiver.class);
        intent.putExtra(ReminderReceiver.OPERATION, ReminderReceiver.OPERATION_UPDATE);
        sendBroadcast(intent);
    }
}
