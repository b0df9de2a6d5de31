/*
 * Process-wide singleton that opens the notes SQLite database through Cupboard and hands out
 * repositories that all share one writable connection. A static block registers Note and Trash
 * before any instance exists, so onCreate can create their tables and then add unique indexes on
 * global_id and drive_id. getInstance builds the helper from the application context, and the
 * constructor opens the writable database at once. That first open runs table creation or upgrade.
 * searchNotes queries the shared connection directly.
 */
package com.priralor.android.notes.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.priralor.android.notes.database.columns.DBNoteColumns;
import com.priralor.android.notes.database.repository.NoteRepository;
import com.priralor.android.notes.models.Note;
import com.priralor.android.notes.models.Trash;
import com.priralor.android.outlooksyncm.EPIMSQLiteOpenHelper;
import com.priralor.android.outlooksyncm.SQLiteBaseObjectRepository;

import java.util.ArrayList;
import java.util.List;

import nl.qbusict.cupboard.Cupboard;
import nl.qbusict.cupboard.CupboardBuilder;

public class DBNotesHelper extends EPIMSQLiteOpenHelper {

    // DB data
    private static final String DATABASE_NAME = "notesdb";
    /**
     * onUpgrade only lets Cupboard upgrade tables, so indexes added in onCreate are not created
     * for databases that already exist.
     */
    private static final int DATABASE_VERSION = 1;
    private static Cupboard cupboard;

    /**
     * Static and set once in the constructor, so every repository this helper returns works on the
     * same connection.
     */
    private static SQLiteDatabase mDatabase;
    private static DBNotesHelper mDbHelper;

    private final Context mContext;

    static {
        // register our models
        cupboard = new CupboardBuilder().useAnnotations().build();
        cupboard.register(Note.class);
        cupboard.register(Trash.class);
    }

    /**
     * Synchronized so concurrent first calls build only one helper; later calls ignore the context
     * they pass.
     */
    public static synchronized DBNotesHelper getInstance(Context context) {
        if (mDbHelper == null) {
            // The application context is kept instead of the caller's, so no Activity is held for
            // the life of the process.
            mDbHelper = new DBNotesHelper(context.getApplicationContext());
        }

        return mDbHelper;
    }

    private DBNotesHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION, cupboard);

        mContext = context;
        // Opening here triggers onCreate or onUpgrade immediately, on whatever thread first calls
        // getInstance.
        mDatabase = this.getWritableDatabase();
    }

    // creating used tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        cupboard.withDatabase(db).createTables();
        // The indexes must follow createTables because they refer to its tables; being unique,
        // they reject a second row with the same global_id or drive_id, though rows with NULL in
        // the column are still allowed.
        createGlobalIdIndexes(db);
        createDriveIdIndexes(db);

        setDefaultData(db);
    }

    private void createGlobalIdIndexes(SQLiteDatabase db){
        // The index name and table name both come from the class simple name, giving for example
        // Note_global_id_constraint on the quoted Note table.
        db.execSQL("create unique index " + Note.class.getSimpleName() + "_global_id_constraint on "
                + quoteTable(Note.class.getSimpleName()) + "(global_id);");
    }

    private void createDriveIdIndexes(SQLiteDatabase db){
        db.execSQL("create unique index " + Note.class.getSimpleName() + "_drive_id_constraint on "
                + quoteTable(Note.class.getSimpleName()) + "(drive_id);");
        db.execSQL("create unique index " + Trash.class.getSimpleName() + "_drive_id_constraint on "
                + quoteTable(Trash.class.getSimpleName()) + "(drive_id);");
    }

    // upgrading used tables
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        cupboard.withDatabase(db).upgradeTables();
    }

    /**
     * Each call builds a new repository object, but all share mDatabase and the static Cupboard
     * instance.
     */
    public NoteRepository getNoteRepository() {
        return new NoteRepository(mContext, mDatabase, cupboard);
    }

    public SQLiteBaseObjectRepository<Trash> getTrashRepository() {
        return new SQLiteBaseObjectRepository<>(mContext, Trash.class, mDatabase, cupboard);
    }

    private void setDefaultData(SQLiteDatabase db) {

    }

    public List<Note> searchNotes(String keyword) {
        // The keyword is bound as an argument wrapped in percent signs, so "abc" becomes "%abc%"
        // and matches anywhere in plaintext; percent or underscore inside the keyword still act as
        // LIKE wildcards.
        Cursor cursor = mDatabase.query(true, Note.class.getSimpleName(), null, DBNoteColumns.PLAIN_TEXT + " LIKE ?", new String[]{"%" + keyword + "%"}, null, null, null, null);

        List<Note> ret = new ArrayList<>();
        try {
            // Rows are copied inside try so the cursor is closed even if mapping a row throws.
            for (Note note : cupboard.withCursor(cursor).list(Note.class)) {
                ret.add(note);
            }

        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return ret;
    }


}
