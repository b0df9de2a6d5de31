/*
 * Column names shared by tables, adding a global id beside _id.
 */
package com.priralor.android.outlooksyncm;

import android.provider.BaseColumns;

public interface EPIMBaseColumns extends BaseColumns {

    public static final String GLOBAL_ID = "global_id";
}
