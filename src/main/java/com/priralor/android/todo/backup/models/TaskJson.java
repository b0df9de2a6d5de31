/*
 * The JSON form of one task in a backup. TaskJsonAdapter fills it on export and turns it back into
 * an ETask on import, with times stored as nullable epoch milliseconds.
 */
package com.priralor.android.todo.backup.models;

import com.priralor.android.todo.models.Priority;

import java.util.List;

public class TaskJson {

    public Long id;
    public Long globalId;
    public String subject;
    /**
     * Null when the task has no start time; dueTime follows the same rule.
     */
    public Long startTime;
    public boolean enableStartTime;
    public Long dueTime;
    public boolean enableDueTime;
    public byte completion;
    public Priority priority;
    /**
     * This is the category id from the exporting database; import maps it to a local id instead of
     * trusting it.
     */
    public Long categoryId;
    /**
     * Never null when written by TaskJsonAdapter.toJson, which always builds a list, possibly
     * empty.
     */
    public List<Long> reminderTime;
    public RecurrenceJson recurrence;
    public String notes;
    public int position;

    public TaskJson(Long id, Long globalId, String subject, Long startTime, boolean enableStartTime,
        Long dueTime, boolean enableDueTime, byte completion, Priority priority, Long categoryId,
                    List<Long> reminderTime, RecurrenceJson recurrence,
                    String notes, int position) {
        this.id = id;
        this.globalId = globalId;
        this.subject = subject;
        this.startTime = startTime;
        this.enableStartTime = enableStartTime;
        this.dueTime = dueTime;
        this.enableDueTime = enableDueTime;
        this.completion = completion;
        this.priority = priority;
        this.categoryId = categoryId;
        this.reminderTime = reminderTime;
        this.recurrence = recurrence;
        this.notes = notes;
        this.position = position;
    }

}
