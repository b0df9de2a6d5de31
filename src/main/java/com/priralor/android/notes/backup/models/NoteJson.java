/*
 * Field holder that Moshi writes as one note in a backup; id and globalId are boxed so they can be
 * null, while position is a primitive int.
 */
package com.priralor.android.notes.backup.models;

/**
 * JSON model for notes.
 */
public class NoteJson {
    public Long id;
    public Long globalId;
    public int position;
    public String text;

    public NoteJson (Long id, Long globalId, int position, String text) {
        this.id = id;
        this.globalId = globalId;
        this.position = position;
        this.text = text;
    }

}
