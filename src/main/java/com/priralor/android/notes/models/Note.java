/*
 * Note record mapped to the columns position, updated, plaintext and drive_id, added to the local
 * and global ids kept by EPIMGlobalObject. Every constructor goes through init, which sets the ids
 * through the base class and passes the text through checkStringNonNull. put and update both set
 * lastChanged to the current time. update also writes that time into the column values and removes
 * drive_id, so an ordinary update leaves the stored drive_id as it is.
 */
package com.priralor.android.notes.models;

import android.content.ContentValues;

import com.priralor.android.outlooksyncm.EPIMGlobalObject;
import com.priralor.android.outlooksyncm.EPIMSQLiteOpenHelper;
import com.priralor.android.outlooksyncm.Storable;

import nl.qbusict.cupboard.annotation.Column;

public class Note extends EPIMGlobalObject implements Storable {
    @Column("position")
    protected int position;
    @Column("updated")
    protected long lastChanged;
    @Column("plaintext")
    private String plainText;
    @Column("drive_id")
    private String driveId;

    /**
     * Initializes current object with default values
     */
    public Note() {
        init(null, null, 0, null, null);
    }


    public Note(Long localId, Long globalId) {
        init(localId, globalId, 0, null, null);
    }

    public Note(Long localId, Long globalId, int position, String txtPlainText, String googleId) {
        init(localId, globalId, position, txtPlainText, googleId);
    }

    /**
     * The base init sets the two ids first. googleId is stored as given, null included, while the
     * text is passed through checkStringNonNull.
     */
    protected void init(Long localId, Long globalId, int position, String txtPlainText, String googleId) {
        init(localId, globalId);
        this.position = position;
        this.plainText = checkStringNonNull(txtPlainText);
        this.driveId = googleId;
    }

    @Override
    public Note clone() {
        // The copy takes the ids, position, text and drive id but not lastChanged, which stays 0
        // in the clone.
        return new Note(this.getId(), this.getGlobalId(), this.getPosition(), this.getPlainText(), this.getDriveId());
    }

    public String getDriveId() {
        return driveId;
    }

    public void setDriveId(String driveId) {
        this.driveId = driveId;
    }

    public int getPosition() {
        return position;
    }

    public long getLastChanged() {
        return this.lastChanged;
    }

    public void updateLastChanged() {
        // Milliseconds since the epoch, taken from the wall clock.
        this.lastChanged = System.currentTimeMillis();
    }

    public void setLastChanged(long lastChanged) {
        this.lastChanged = lastChanged;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getPlainText() {
        return plainText;
    }

    public void setPlainText(String plainText) {
        this.plainText = plainText;
    }

    public void resolveGlobalId(EPIMSQLiteOpenHelper openHelper) {
        super.resolveGlobalId(openHelper);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (!(o instanceof Note)) return false;

        Note note = (Note) o;

        // Check ID equality.
        if (note.getId() != null && this.getId() != null) {
            if (!note.getId().equals(this.getId())) return false;
        }
        // Check global ID equality.
        if ( note.getGlobalId() != this.getGlobalId()) {
            return false;
        }

        // Text is the last check; position, lastChanged and drive id play no part in equality.
        if (!note.getPlainText().equals(this.getPlainText())) {
            return false;
        }

        return true;
    }

    @Override
    public boolean put() {
        updateLastChanged();
        return true;
    }

    @Override
    public boolean update(ContentValues cv) {
        updateLastChanged();
        // The fresh time goes under the updated column. drive_id is removed so this update never
        // rewrites it.
        cv.put("updated", getLastChanged());
        cv.remove("drive_id");
        return true;
    }

    @Override
    public boolean delete() {
        return true;
    }
}
