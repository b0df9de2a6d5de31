/*
 * Column names for task rows. Other shared column names come from EPIMBaseColumns, which the class
 * implements.
 */
package com.priralor.android.todo.database.columns;

import com.priralor.android.outlooksyncm.EPIMBaseColumns;

public final class DBTaskColumns implements EPIMBaseColumns {
        public static final String TITLE = "title";
        /**
         * Start and due times are stored in "date_from" and "date_to", not in columns named after
         * the constants.
         */
        public static final String START_TIME = "date_from";
        public static final String ENABLE_START_TIME = "enable_start_time";
        public static final String DUE_TIME = "date_to";
        public static final String ENABLE_DUE_TIME = "enable_due_time";
        public static final String COMPLETION = "completion";
        public static final String PRIORITY = "priority";
        public static final String RECURRENCE_TYPE = "recurrence_type";
        public static final String NOTES = "notes";
        public static final String CATEGORY_ID = "category_id";
        public static final String POSITION = "position";


        public static final String GOOGLE_POS = "google_pos";
        public static final String DELETED = "deleted";
        public static final String GOOGLE_ID = "google_id";
        /**
         * LAST_CHANGED maps to "updated" here, while the category table uses "last_changed".
         */
        public static final String LAST_CHANGED = "updated";
    }
