/*
 * A Moshi adapter that converts between TRecurrence and its flat JSON form, RecurrenceJson. Both
 * dates are stored as epoch milliseconds, and all other values are copied through unchanged.
 */
package com.priralor.android.todo.backup.jsonadapters;

import com.priralor.android.todo.backup.models.RecurrenceJson;
import com.priralor.android.todo.models.TRecurrence;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

import java.util.GregorianCalendar;

public class ReccurenceJsonAdapter {

    @FromJson
    TRecurrence fromJson(RecurrenceJson json) {
        // Rebuilt calendars use the device's default time zone, so the instant is kept but the
        // zone it was saved in is not.
        GregorianCalendar startCal = new GregorianCalendar();
        startCal.setTimeInMillis(json.startDate);

        GregorianCalendar endCal = new GregorianCalendar();
        endCal.setTimeInMillis(json.rangeEndDate);

        return new TRecurrence(json.type, startCal, json.recurrenceType, json.number, json.day, json.weekMask, json.weekNumber, json.weekDay,
                json.month, json.rangeType, json.occurrences, endCal);
    }

    @ToJson
    RecurrenceJson toJson(TRecurrence recurrence) {
        // Both getStartDate and getEndDate are read, so every written recurrence carries both
        // timestamps.
        return new RecurrenceJson(recurrence.getType(),
                recurrence.getStartDate().getTimeInMillis(),
                recurrence.getRecurrenceType(),
                recurrence.getNumber(),
                recurrence.getDay(),
                recurrence.getWeekMask(),
                recurrence.getWeekNumber(),
                recurrence.getWeekDay(),
                recurrence.getMonth(),
                recurrence.getRangeType(),
                recurrence.getOccurrences(),
                recurrence.getEndDate().getTimeInMillis());
    }
}
