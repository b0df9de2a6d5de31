/*
 * Repository for entities that carry row ids, adding id-based helpers on top of the generic SQLite
 * repository. One helper indexes a list of entities by id. The other fetches only the ids of rows
 * that match a selection, without loading whole entities.
 */
package com.priralor.android.outlooksyncm;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.collection.LongSparseArray;

import java.util.ArrayList;
import java.util.List;

import nl.qbusict.cupboard.Cupboard;

public class SQLiteBaseObjectRepository<T extends EPIMBaseObject> extends SQLiteRepository<T> {

    public SQLiteBaseObjectRepository(Context context, Class<T> entityClass, SQLiteDatabase db, Cupboard cupboard) {
        super(context, entityClass, db, cupboard);
    }

    /**
     * Returns the entities keyed by their id.
     */
    public LongSparseArray<T> getSparseArray(List<? extends T> entities) {
        // Each entity needs a non-null id, because the id is unboxed for the key. When ids repeat,
        // the last entity wins.
        LongSparseArray sparseArray = new LongSparseArray<T>(entities.size());
        for (T entity: entities) {
            sparseArray.put(entity.getId(), entity);
        }
        return sparseArray;
    }

    /**
     * @return List of Id's of the entities matching the specification.
     */
    public List<Long> getId(Specification spec) {
        // An empty list is returned when no row matches. The list is only resized once the row
        // count is known.
        List<Long> result = new ArrayList<Long>(0);

        // Projects only the _id column, so rows are never converted into entities.
        Cursor cursor = mDatabaseCompartment.query(mEntityClass)
                .withSelection(spec.getSelection())
                .withProjection(EPIMBaseColumns._ID)
                .getCursor();
        try {
            if (cursor.moveToFirst()) {
                result = new ArrayList<Long>(cursor.getCount());
                int columnIndex =  cursor.getColumnIndex(EPIMBaseColumns._ID);
                // The do-while reads the first row, which moveToFirst already positioned, before
                // advancing.
                do {
                    result.add(cursor.getLong(columnIndex));
                } while(cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return result;
    }

}
