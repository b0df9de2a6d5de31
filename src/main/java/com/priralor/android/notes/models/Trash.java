/*
 * Record of a deleted item: its drive_id value and the time it was deleted, mapped to the drive_id
 * and deleted columns, added to the local id from EPIMBaseObject. The empty constructor leaves the
 * id null and the time 0. The full constructor passes the id through checkStringNonNull.
 */
package com.priralor.android.notes.models;

import com.priralor.android.outlooksyncm.EPIMBaseObject;

import nl.qbusict.cupboard.annotation.Column;

public class Trash extends EPIMBaseObject{

    @Column("drive_id")
    private String driveId;
    @Column("deleted")
    private long deleteTime;


    public Trash() {
    }

    public Trash(Long localId, String driveId, long deleteTime) {
        init(localId);
        this.driveId = checkStringNonNull(driveId);
        this.deleteTime = deleteTime;
    }

    public String getDriveId() {
        return driveId;
    }

    public void setDriveId(String driveId) {
        this.driveId = driveId;
    }

    public long getDeleteTime() {
        return deleteTime;
    }

    public void setDeleteTime(long deleteTime) {
        this.deleteTime = deleteTime;
    }
}
