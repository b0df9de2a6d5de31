/*
 * Column names for event reminder rows, with the standard _ID and _COUNT names inherited from
 * BaseColumns.
 */
package com.priralor.android.todo.database.columns;

import android.provider.BaseColumns;

public class DBEventReminderColumns implements BaseColumns {

        public static final String EVENT_ID = "eventId";
        public static final String REMINDER = "reminder";
        public static final String REMINDER_TIME = "reminder_time";
        public static final String REMINDER_TIME_UTC = "reminder_time_utc";
        public static final String ALL_DAY_TASK = "all_day_task";
    }
