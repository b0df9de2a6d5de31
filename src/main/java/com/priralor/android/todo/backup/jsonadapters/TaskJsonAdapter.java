/*
 * A Moshi adapter that converts between ETask and TaskJson. Optional start and due times become
 * nullable epoch-millisecond values, and reminder calendars become a list of milliseconds. The
 * recurrence is rebuilt the same way ReccurenceJsonAdapter does it. Only the category id goes into
 * the JSON, and ImportExportTodo.addTask later swaps it for the local id.
 */
package com.priralor.android.todo.backup.jsonadapters;

import com.priralor.android.todo.backup.models.RecurrenceJson;
import com.priralor.android.todo.backup.models.TaskJson;
import com.priralor.android.todo.models.Category;
import com.priralor.android.todo.models.ETask;
import com.priralor.android.todo.models.TRecurrence;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class TaskJsonAdapter {

    @FromJson
    ETask fromJson(TaskJson json) {
        // A null timestamp stays a null calendar, so a task without a start or due time
        // round-trips as null, not as the epoch.
        GregorianCalendar startTimeCalendar = null;
        if (json.startTime != null) {
            startTimeCalendar = new GregorianCalendar();
            startTimeCalendar.setTimeInMillis(json.startTime);
        }

        GregorianCalendar dueTimeCalendar = null;
        if (json.dueTime != null) {
            dueTimeCalendar = new GregorianCalendar();
            dueTimeCalendar.setTimeInMillis(json.dueTime);
        }

        // A missing reminder list becomes an empty list, so a task without reminders is never
        // passed a null list.
        List<GregorianCalendar> reminders = new ArrayList<>();
        if (json.reminderTime != null) {
            for (Long reminderTime : json.reminderTime) {
                GregorianCalendar reminder = new GregorianCalendar();
                reminder.setTimeInMillis(reminderTime);
                reminders.add(reminder);
            }
        }

        GregorianCalendar startCal = new GregorianCalendar();
        startCal.setTimeInMillis(json.recurrence.startDate);

        GregorianCalendar endCal = new GregorianCalendar();
        endCal.setTimeInMillis(json.recurrence.rangeEndDate);

        TRecurrence recurrence = new TRecurrence(json.recurrence.type, startCal,
                json.recurrence.recurrenceType, json.recurrence.number,
                json.recurrence.day, json.recurrence.weekMask,
                json.recurrence.weekNumber, json.recurrence.weekDay,
                json.recurrence.month, json.recurrence.rangeType,
                json.recurrence.occurrences, endCal);

        // The category carries only the backup's id at this point; addTask replaces it using the
        // map built from the backup's categories.
        return new ETask(json.id, json.globalId, "", "",
                json.subject, startTimeCalendar, json.enableStartTime, dueTimeCalendar,
                json.enableDueTime, json.completion, json.priority, reminders,
                recurrence, json.notes, json.position, new Category(json.categoryId, null));
    }

    @ToJson
    TaskJson toJson(ETask task) {
        RecurrenceJson recurrence = new ReccurenceJsonAdapter().toJson(task.getRecurrence());

        List<Long> reminderTime = new ArrayList<>();
        Long startTime = null;
        if (task.getStartTime() != null) {
            startTime = task.getStartTime().getTimeInMillis();
        }

        Long dueTime = null;
        if (task.getDueTime() != null) {
            dueTime = task.getDueTime().getTimeInMillis();
        }

        // Null entries are skipped, so reminders [cal, null, cal] are written as two timestamps.
        if (task.getRemindersTime() != null) {
            for (GregorianCalendar time : task.getRemindersTime()) {
                if (time != null) {
                    reminderTime.add(time.getTimeInMillis());
                }
            }
        }

        // The task's index is written as position, and fromJson passes position back to ETask.
        return new TaskJson(task.getId(), task.getGlobalId(),
                task.getSubject(), startTime,
                task.isEnabledStartTime(), dueTime, task.isEnabledDueTime(),
                task.getCompletion(), task.getPriority(), task.getCategory().getId(),
                reminderTime, recurrence,
                task.getNotes(), task.getIndex());
    }
}
