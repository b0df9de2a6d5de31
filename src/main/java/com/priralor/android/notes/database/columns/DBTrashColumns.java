/*
 * Column names for the Trash table, whose drive_id carries a unique index created in
 * DBNotesHelper.
 */
package com.priralor.android.notes.database.columns;

import android.provider.BaseColumns;

/**
 * Columns used for deleted notes.
 *
 */
public class DBTrashColumns implements BaseColumns {
    public static final String DRIVE_ID = "drive_id";
    public static final String DELETED = "deleted";
}
