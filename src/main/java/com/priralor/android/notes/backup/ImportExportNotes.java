/*
 * Backs up all notes to a JSON file and restores them from one, optionally passing the text
 * through SimpleCrypto with a password. Export reads every note from the NoteRepository in its
 * default order, wraps the list with a version number in a NoteData holder, and serializes it
 * through Moshi with NoteJsonAdapter before writing. Import reads the whole file into a string,
 * decrypts it when a password is given, and parses it back into NoteData. It then hands each note
 * to addNote, which inserts it or updates the row matched by global id.
 */
package com.priralor.android.notes.backup;

import android.content.Context;
import android.text.TextUtils;

import com.priralor.android.notes.backup.jsonadapters.NoteJsonAdapter;
import com.priralor.android.notes.database.DBNotesHelper;
import com.priralor.android.notes.database.repository.NoteRepository;
import com.priralor.android.notes.models.Note;
import com.priralor.android.outlooksyncm.crypto.SimpleCrypto;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ImportExportNotes {
    private NoteRepository noteRepository;

    private DBNotesHelper dbNotesHelper;

    /**
     * Written into every export; importFromJson parses it but does not act on it.
     */
    private static final int VERSION = 1;

    public ImportExportNotes (Context context) {
        this.dbNotesHelper = DBNotesHelper.getInstance(context);
        noteRepository = dbNotesHelper.getNoteRepository();
    }

    public int importFromJson(File dataFile, String password, File mediaDir) throws IOException  {
        Moshi moshi = new Moshi.Builder().add(new NoteJsonAdapter()).build();
        JsonAdapter<NoteData> jsonAdapter = moshi.adapter(NoteData.class);
        FileInputStream is;
        String json;
        NoteData data;

        is = new FileInputStream(dataFile);
        json = convertStreamToString(is);
        is.close();

        // Decryption has to come before parsing because an encrypted file holds ciphertext rather
        // than JSON; a null or empty password means the file is read as plain JSON.
        if (!TextUtils.isEmpty(password)) {
            json = SimpleCrypto.decrypt(password, json);
        }
        data = jsonAdapter.fromJson(json);

        if (data.notes != null) {
            for(Note note : data.notes){
                addNote(note);
            }
        }

        return 0;
    }

    public void addNote(Note note) {
        // If the lookup throws for any reason, the id is cleared so the note is inserted as a new
        // row rather than updating whatever id it carried.
        try {
            // look up an existing note sharing the same global id
            note.resolveGlobalId(dbNotesHelper);
        }
        catch (Exception e) {
            note.setId(null);
        }

        // The id left after resolveGlobalId decides the path: null means put, which inserts, and
        // non-null means update.
        if (note.getId() == null) {
            // insert new note
            noteRepository.put(note);
        }
        else {
            // update existing note
            noteRepository.update(note);
        }

    }

    public void exportToJson(File dataFile, String password) throws IOException  {
        Moshi moshi = new Moshi.Builder().add(new NoteJsonAdapter()).build();
        JsonAdapter<NoteData> jsonAdapter = moshi.adapter(NoteData.class);
        NoteData data = new NoteData();
        String json;
        FileWriter writer;

        data.version = VERSION;
        data.notes = noteRepository.get();

        // Opening the FileWriter replaces any existing contents of the file before the JSON is
        // built.
        writer = new FileWriter(dataFile);

        json = jsonAdapter.toJson(data);

        if (!TextUtils.isEmpty(password)) {
            json = SimpleCrypto.encrypt(password, json);
        }

        writer.append(json);
        writer.flush();
        writer.close();
    }

    /**
     * Top-level backup shape that Moshi reads and writes through its public fields, using
     * NoteJsonAdapter for each Note.
     */
    private static class NoteData {
        public int version;
        public List<Note> notes = new ArrayList<>();
    }

    /**
     * Joins the lines of the stream with a newline after each one, so line endings come out as
     * plain newlines and any non-empty input ends with one; the reader uses the platform default
     * charset, and closing it also closes the stream.
     */
    private String convertStreamToString(InputStream is)
            throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }
}
