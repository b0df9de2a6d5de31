/*
 * Column names for the recurrence values that RecurrenceJson and TRecurrence carry. Several SQL
 * names differ from their constant names, so queries should always use the constants.
 */
package com.priralor.android.todo.database.columns;

import android.provider.BaseColumns;

public class DBRecurrenceColumns implements BaseColumns {
        public static final String RECURRENCE_REPEAT_TYPE = "repeat_type";
        public static final String RECURRENCE_NUMBER = "number";
        public static final String RECURRENCE_DAY = "nday";
        public static final String RECURRENCE_WEEK_DAY = "nweekday";
        public static final String RECURRENCE_WEEK_MASK = "weekmask";
        public static final String RECURRENCE_WEEK_NUMBER = "weeknumber";
        public static final String RECURRENCE_MONTH = "nmonth";
        /**
         * The constant is RECURRENCE_RANGE, but the stored column is "repeat_end_type".
         */
        public static final String RECURRENCE_RANGE = "repeat_end_type";
        public static final String RECURRENCE_OCCUR = "occur_count";
        public static final String RECURRENCE_END = "end_date";
    }
