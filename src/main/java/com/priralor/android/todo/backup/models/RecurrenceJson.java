/*
 * The JSON form of a task's recurrence, which the recurrence and task adapters use. It holds the
 * same values as TRecurrence, with both calendar dates flattened to epoch milliseconds.
 */
package com.priralor.android.todo.backup.models;

import com.priralor.android.todo.models.TRecurrence;

public class RecurrenceJson {

    public int type;
    /**
     * Epoch milliseconds; the adapters turn this and rangeEndDate back into calendars in the
     * default time zone.
     */
    public Long startDate;
    public TRecurrence.RecurrenceType recurrenceType;
    /**
     * The byte values are copied straight from the TRecurrence getters and passed back to its
     * constructor on import.
     */
    public byte number;
    public byte day;
    public byte weekMask;
    public byte weekNumber;
    public byte weekDay;
    public byte month;
    public TRecurrence.RangeType rangeType;
    public int occurrences;
    public Long rangeEndDate;

    public RecurrenceJson(int type, Long startDate, TRecurrence.RecurrenceType recurrenceType, byte number,
                          byte day, byte weekMask, byte weekNumber, byte weekDay, byte month,
                          TRecurrence.RangeType rangeType, int occurrences, Long rangeEndDate) {
        this.type = type;
        this.startDate = startDate;
        this.recurrenceType = recurrenceType;
        this.number = number;
        this.day = day;
        this.weekMask = weekMask;
        this.weekNumber = weekNumber;
        this.weekDay = weekDay;
        this.month = month;
        this.rangeType = rangeType;
        this.occurrences = occurrences;
        this.rangeEndDate = rangeEndDate;
    }
}
