/*
 * Moshi adapter that converts between Note and the flat NoteJson shape, so a backup holds only id,
 * global id, position and text.
 */
package com.priralor.android.notes.backup.jsonadapters;

import com.priralor.android.notes.backup.models.NoteJson;
import com.priralor.android.notes.models.Note;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class NoteJsonAdapter {
    @FromJson Note fromJson(NoteJson noteJson) {
        // Only these four values are restored; null is passed as the fifth constructor argument.
        return new Note(noteJson.id, noteJson.globalId, noteJson.position, noteJson.text, null);
    }

    @ToJson NoteJson toJson(Note note) {
        // The plain-text form of the note is what goes into the text field.
        return new NoteJson(note.getId(), note.getGlobalId(), note.getPosition(), note.getPlainText());
    }

}
