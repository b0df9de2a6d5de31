/*
 * Column names for the Note table, used in raw SQL ordering and filtering and as ContentValues
 * keys alongside those from EPIMBaseColumns.
 */
package com.priralor.android.notes.database.columns;

import com.priralor.android.outlooksyncm.EPIMBaseColumns;

public class DBNoteColumns implements EPIMBaseColumns {
    public static final String PLAIN_TEXT = "plaintext";
    public static final String POSITION = "position";
    public static final String DRIVE_ID = "drive_id";
    public static final String UPDATED = "updated";
}
