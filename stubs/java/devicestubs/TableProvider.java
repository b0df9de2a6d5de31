// Stand-in helper for the device's own content providers (contacts, calendar), which Robolectric
// does not have: a ContentProvider over one SQLite database where content://AUTHORITY/TABLE is a
// whole table and content://AUTHORITY/TABLE/# one row. Query parameters (the sync-adapter ones)
// are ignored. See ContactsStandInProvider and CalendarStandInProvider.
package devicestubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.List;

abstract class TableProvider extends ContentProvider {
    protected SQLiteOpenHelper helper;

    /** File name of the database and the CREATE statements of its tables, views and triggers. */
    protected abstract String databaseName();
    protected abstract String[] schema();

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), databaseName(), null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : schema()) db.execSQL(sql);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The table a URI names, or null for an unknown path. */
    protected String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.isEmpty() || (path.size() == 2 && rowId(uri) < 0) || path.size() > 2) return null;
        for (String sql : schema()) {
            if (sql.startsWith("CREATE TABLE " + path.get(0) + " ")) return path.get(0);
        }
        return null;
    }

    /** The table or view a query on this table reads; a view may add joined columns. */
    protected String readTable(String table) {
        return table;
    }

    /** The row id of TABLE/#, or -1. */
    protected static long rowId(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.size() < 2 || !path.get(1).matches("\\d+")) return -1;
        return Long.parseLong(path.get(1));
    }

    /** The selection narrowed to the row the URI names, if it names one. */
    protected static String where(Uri uri, String selection) {
        long id = rowId(uri);
        if (id < 0) return selection;
        return DatabaseUtils.concatenateWhere("_id = " + id, selection);
    }

    protected static Uri withoutQuery(Uri uri) {
        return uri.buildUpon().clearQuery().build();
    }

    private static IllegalArgumentException unknown(Uri uri) {
        return new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        if (table == null) throw unknown(uri);
        return helper.getReadableDatabase().query(readTable(table), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        if (table == null || rowId(uri) >= 0) throw unknown(uri);
        long id = helper.getWritableDatabase().insertOrThrow(table, "_id", values);
        return ContentUris.withAppendedId(withoutQuery(uri), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = table(uri);
        if (table == null) throw unknown(uri);
        return helper.getWritableDatabase().update(table, values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        if (table == null) throw unknown(uri);
        return helper.getWritableDatabase().delete(table, where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
