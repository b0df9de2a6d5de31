/*
 * Abstract SQLite open helper that carries a Cupboard instance and wraps it for entity access. It
 * supports lookups by row id or by global id, and whole-table, selection or paged queries whose
 * cursors are turned into entity lists. It also supports single and bulk puts. Each method takes
 * the database to run against, so the caller picks the handle and any transaction around the call.
 * Subclasses still supply the schema create and upgrade callbacks that SQLiteOpenHelper requires.
 */
package com.priralor.android.outlooksyncm;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.collection.LongSparseArray;

import java.util.Collection;
import java.util.List;

import nl.qbusict.cupboard.Cupboard;

public abstract class EPIMSQLiteOpenHelper extends SQLiteOpenHelper {

    private Cupboard cupboard;

    /**
     * Wraps a name in single quotes for use as a table name in raw SQL; for example, Contact
     * becomes 'Contact'.
     */
    public static String quoteTable(String tableName) {
        return "'" + tableName + "'";
    }

    public EPIMSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, Cupboard cupboard) {
        super(context, name, factory, version);
        this.cupboard = cupboard;
    }

    /**
     * @param globalId specified identifier.
     * @param entityClass specified class of searching entity.
     * @return Id of specified global id.
     * @throws RuntimeException if can't resolve global id.
     */
    public <T extends EPIMBaseObject> Long resolveGlobalId(long globalId, Class<T> entityClass, SQLiteDatabase db) {
        // Reads only the _id column of at most one row whose global_id matches. The id is written
        // into the selection as a decimal literal, not as a bound argument.
        Cursor cursor = cupboard.withDatabase(db).query(entityClass)
                .withSelection(EPIMBaseColumns.GLOBAL_ID + "=" + Long.toString(globalId))
                .withProjection("_id")
                .limit(1)
                .getCursor();
        // The finally block closes the cursor on both the return path and the exception path.
        try {
            if (!cursor.moveToFirst()) {
                throw new RuntimeException(String.format("Can't resolve global id = '%s'", globalId));
            }
            return cursor.getLong(cursor.getColumnIndex("_id"));
        } finally {
            cursor.close();
        }
    }

    public <T extends EPIMBaseObject> T get(Class<T> entityClass, SQLiteDatabase db, long id) {
        return cupboard.withDatabase(db).get(entityClass, id);
    }

    /**
     * @return all objects of the table.
     */
    public <T extends EPIMBaseObject> List<T> query(Class<T> entityClass, SQLiteDatabase db) {
        // The cursor goes straight to Cupboard's list conversion, which builds one entity per row.
        Cursor cursor = cupboard.withDatabase(db).query(entityClass).getCursor();
        return cupboard.withCursor(cursor).list(entityClass);
    }

    /**
     * @return all objects specified by selection.
     */
    public <T extends EPIMBaseObject> List<T> query(Class<T> entityClass, SQLiteDatabase db, String selection) {
        Cursor cursor = cupboard.withDatabase(db).query(entityClass).withSelection(selection).getCursor();
        return cupboard.withCursor(cursor).list(entityClass);
    }

    /**
     * @param offset      the result offset
     * @param rowcount the maximum number of rows to be returned
     * @return all objects of the table limited by offset and rowcount.
     */
    public <T extends EPIMBaseObject> List<T> query(Class<T> entityClass, SQLiteDatabase db, int offset, int rowcount) {
        // For example, offset 20 with rowcount 10 returns at most 10 rows starting after the first
        // 20. No ordering is applied, so which rows those are is up to SQLite.
        Cursor cursor = cupboard.withDatabase(db).query(entityClass).offset(offset).limit(rowcount).getCursor();
        return cupboard.withCursor(cursor).list(entityClass);
    }

    public <T extends EPIMBaseObject> long put(T obj, SQLiteDatabase db) {
        return cupboard.withDatabase(db).put(obj);
    }

    public <T extends EPIMBaseObject> void put(Collection<T> objs, SQLiteDatabase db) {
        cupboard.withDatabase(db).put(objs);
    }

    public <T extends EPIMBaseObject> LongSparseArray<T> getSparseArray(Collection<T> objs) {
        // Every object needs a non-null id, because the id is unboxed to a long key. When two
        // objects share an id, the later one replaces the earlier one.
        LongSparseArray sparseArray = new LongSparseArray<T>(objs.size());
        for (T obj: objs) {
            sparseArray.put(obj.getId(), obj);
        }
        return sparseArray;
    }
}
