/*
 * Note-specific layer over the generic Cupboard-backed repository. It fixes the default listing
 * order, maps integer sort codes to ORDER BY clauses, and changes single columns through
 * ContentValues updates. Both single-argument deletes throw, so removals go through delete(Note,
 * boolean), which can first record the note's drive id in the Trash table.
 */
package com.priralor.android.notes.database.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.priralor.android.notes.database.columns.DBNoteColumns;
import com.priralor.android.notes.models.Note;
import com.priralor.android.notes.models.Trash;
import com.priralor.android.outlooksyncm.SQLiteBaseObjectRepository;

import java.util.List;

import nl.qbusict.cupboard.Cupboard;

public class NoteRepository extends SQLiteBaseObjectRepository<Note> {

    public NoteRepository(Context context, SQLiteDatabase database, Cupboard cupboard) {
        super(context, Note.class, database, cupboard);
    }

    @Override
    public List<Note> get() {
        // Sorting on the uppercased text makes the order ignore ASCII case; export uses this
        // order.
        return mDatabaseCompartment.query(mEntityClass).orderBy("UPPER(" + DBNoteColumns.PLAIN_TEXT + ") ASC").list();
    }

    public List<Note> getSorted(int sortType) {
        return mDatabaseCompartment.query(Note.class).orderBy(orderBy(sortType)).list();
    }

    public synchronized void clearGoogleId() {
        ContentValues values = new ContentValues();
        // The cast selects the String overload of put so the column is set to NULL.
        values.put(DBNoteColumns.DRIVE_ID, (String)null);
        update(values);
    }

    public synchronized int updateGoogleId(long id, String googleId) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put(DBNoteColumns.DRIVE_ID, googleId);
        return update(values);
    }

    public synchronized int updatePosition(long id, int position) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put(DBNoteColumns.POSITION, position);
        // Moving a note also stamps updated with the current time in milliseconds, which changes
        // its place under sort codes 2 and -2.
        values.put(DBNoteColumns.UPDATED, System.currentTimeMillis());
        return update(values);
    }

    @Override
    public synchronized int delete(long id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized int delete(Note entity) {
        throw new UnsupportedOperationException();
    }

    public synchronized int delete(Note note, boolean recordInTrash) {
        // With recordInTrash set and a non-empty drive id, a Trash row stamped with the current time is
        // written before the note is removed.
        if (recordInTrash && note.getDriveId() != null && !note.getDriveId().equals("")) {
            // The null id lets the database assign the Trash row's key.
            mDatabaseCompartment.put(new Trash(null, note.getDriveId(), System.currentTimeMillis()));
        }
        // The note row is removed whether or not a Trash row was written.
        return super.delete(note);
    }

    /**
     * Maps a sort code to an ORDER BY clause: 1 and -1 sort by uppercased text, 2 and -2 by
     * updated time, 3 by manual position. Any other code, such as 4 from SortDialog, falls through
     * to ascending text order.
     */
    private String orderBy(int sortType) {
        String order;

        switch (sortType) {
            case 1:
            default:
                order = "UPPER(" + DBNoteColumns.PLAIN_TEXT + ") ASC";
                break;
            case -1:
                order = "UPPER(" + DBNoteColumns.PLAIN_TEXT + ") DESC";
                break;
            case 2:
                order = DBNoteColumns.UPDATED + " ASC";
                break;
            case -2:
                order = DBNoteColumns.UPDATED + " DESC";
                break;
            case 3:
                // Notes with equal position list the higher _id first.
                order = DBNoteColumns.POSITION + " ASC, _id DESC";
                break;
        }

        return order;
    }

}
