/*
 * A sync starts with allIdsXML or allDataXML; each call builds one portion of at most 250 id-only
 * notes or AndroidClient.MAX_ITEMS_COUNT full notes, read in _id order from offset lastIndex, and
 * nextPortion repeats whichever kind idsOnly records. CommandManager creates one instance lazily
 * and keeps it between commands. A portion marked FINISHED calls reset(), so the next query opens
 * a new sync. editNotes applies create, update and delete operations from the PC and reports
 * codes, 0 for success and -1 for failure.
 */
package com.priralor.android.pcsync.managers;

import android.content.Context;

import com.priralor.android.notes.database.DBNotesHelper;
import com.priralor.android.notes.database.repository.NoteRepository;
import com.priralor.android.notes.models.Note;
import com.priralor.android.notes.specifications.NoteByGlobalIdList;
import com.priralor.android.outlooksyncm.SQLiteRepository;
import com.priralor.android.pcsync.models.AndroidClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.w3c.dom.Node;

/**
 * Pages notes out to the PC as XML and applies the PC's edits. lastIndex, noteCount, syncStep,
 * idsOnly and noteIds describe one sync in progress, and reset() clears them.
 */
public class NotesManager {
    /**
     * Shared by all instances; each constructor sets it to UTC, so every updated time is sent in
     * UTC.
     */
    private static SimpleDateFormat timeFormat = new SimpleDateFormat(CommandManager.timePattern);
    private static int SHEET_MAX_INDEX = 9999;

    private Context mContext;
    private DBNotesHelper mDbHelper;
    private NoteRepository mNoteRepository;

    private int lastIndex = 0;
    /**
     * -1 means the total has not been read yet; allNotesXML loads it once per sync and reset()
     * restores -1.
     */
    private long noteCount = -1;
    private boolean idsOnly;
    private static int MAX_ID_ITEMS_COUNT = 250;

    /**
     * Counts the portions served in the current sync; 0 means the next query begins a new one.
     */
    int syncStep = 0;
    private ArrayList<NoteData> noteIds;

    public NotesManager(Context context) {
        mDbHelper = DBNotesHelper.getInstance(context);
        mNoteRepository = mDbHelper.getNoteRepository();
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        mContext = context;
        idsOnly = false;
    }

    public String nextPortion() {
        if (idsOnly) {
            return allIdsXML();
        } else {
            return allDataXML(null);
        }
    }

    public String allIdsXML() {
        StringBuilder builder = new StringBuilder();
        // On the first portion any unfinished earlier sync is cleared before idsOnly is set, so
        // nextPortion keeps returning ids.
        if (syncStep == 0) {
            reset();
            idsOnly = true;
        }
        syncStep++;

        allNotesXML(false, builder);

        return builder.toString();
    }

    public String allDataXML(ArrayList<NoteData> list) {
        // Only the first portion takes the list; later portions keep using it, and a null list
        // means all notes are paged.
        if (syncStep == 0) {
            this.noteIds = list;
        }
        StringBuilder xml = new StringBuilder();
        syncStep++;

        allNotesXML(xml);

        return xml.toString();
    }

    public void allNotesXML(StringBuilder xml) {
        allNotesXML(true, xml);
    }

    public void allNotesXML(boolean manyData, StringBuilder xml) {
        //create xml
        xml.append(CommandManager.XML_HEADER);
        xml.append("<command>\n");
        xml.append("\t<type>").append(CommandManager.CommandType.TRANSFER_NOTES.ordinal()).append("</type>\n");

        List<Note> notes = null;

        if (noteCount < 0) {
            noteCount = mNoteRepository.getItemCount();
        }

        //data
        if (noteIds != null) {
            List<Long> noteIdList = new ArrayList<>(noteIds.size());

            for (NoteData noteData : noteIds) {
                noteIdList.add(noteData.globalId);
            }

            notes = mNoteRepository.get(new NoteByGlobalIdList(SQLiteRepository.getCommaSeparatedIdList(noteIdList)));
            noteCount = notes.size();
        } else {
            // Pages by offset: with 600 notes and ids only, portions hold 250, 250 and 100 notes,
            // the first two marked NOT_FINISHED and the third FINISHED.
            if (manyData)
                notes = mNoteRepository.get(lastIndex, AndroidClient.MAX_ITEMS_COUNT, "_id");
            else
                notes = mNoteRepository.get(lastIndex, MAX_ID_ITEMS_COUNT, "_id");
        }

        mDbHelper.getSparseArray(notes);

        // The total is sent only in the first portion, while lastIndex is still 0.
        if (lastIndex == 0) {
            xml.append("\t<count>").append(noteCount).append("</count>\n");
        }
        if ((notes != null) && (notes.size() > 0)) {
            xml.append("\t<notes>\n");
            for (Note note : notes) {
                xml.append("\t\t<note>\n");
                xml.append("\t\t\t<id>").append(note.getGlobalId()).append("</id>\n");
                xml.append("\t\t\t<updated>").append(timeFormat.format(new Date(note.getLastChanged()))).append("</updated>\n");
                if (manyData) {
                    xml.append("\t\t\t\t\t<plainText>").append(CommandManager.prepareToXML(note.getPlainText())).append("</plainText>\n");
                }
                xml.append("\t\t</note>\n");
            }

            lastIndex += notes.size();

            xml.append("\t</notes>\n");
        }

        // With no notes at all, noteCount and lastIndex are both 0, so the single portion is
        // FINISHED and the state is cleared.
        if (lastIndex < noteCount) {
            xml.append("\t<id>").append(CommandManager.TransferCommand.NOT_FINISHED.ordinal()).append("</id>\n");
            xml.append("</command>");
        } else {
            xml.append("\t<id>").append(CommandManager.TransferCommand.FINISHED.ordinal()).append("</id>\n");
            xml.append("</command>");
            reset();
        }
    }

    public String editNotes(ArrayList<NoteData> notes) {
        StringBuilder ret = new StringBuilder();
        // Depends on CommandManager.winVersionNum from the PC's WIN_INFO; from version 7.0 on,
        // only failed operations get a status.
        if (CommandManager.winVersionNum >= 7.0f) {
            for (NoteData note : notes) {
                int code = 0;
                switch (note.operation) {
                    case CREATE:
                        code = createNote(note);
                        break;
                    case UPDATE:
                        code = updateNote(note);
                        break;
                    case DELETE:
                        code = deleteNote(note);
                        break;
                }
                if (code < 0) {//добавляем запись только при ошибке
                    ret.append("\t\t<status>\n")
                            .append("\t\t\t<opNum>").append(note.opNum).append("</opNum>\n")
                            .append("\t\t\t<code>").append(code).append("</code>\n");

                    ret.append("\t\t</status>\n");
                }
            }
        } else
            for (NoteData note : notes) {
                ret.append("\t\t<status>\n")
                        .append("\t\t\t<opNum>").append(note.opNum).append("</opNum>\n");
                switch (note.operation) {
                    case CREATE:
                        ret.append("\t\t\t<code>").append(createNote(note)).append("</code>\n")
                                .append("\t\t\t<id>").append(note.note.getGlobalId()).append("</id>\n");
                        break;
                    case UPDATE:
                        ret.append("\t\t\t<code>").append(updateNote(note)).append("</code>\n");
                        break;
                    case DELETE:
                        ret.append("\t\t\t<code>").append(deleteNote(note)).append("</code>\n");
                        break;
                }

                ret.append("\t\t</status>\n");
            }

        return ret.toString();
    }

    private int createNote(NoteData noteData) {
        Long id = mNoteRepository.put(noteData.note);
        // The repository's returned id below 1 is reported as failure.
        if (id < 1) {
            return -1;
        }
        return 0;
    }

    private int updateNote(NoteData noteData) {
        try {
            noteData.note.resolveGlobalId(mDbHelper);
            // the PC sends no position, so the note keeps its place in the list
            noteData.note.setPosition(mNoteRepository.get(noteData.note.getId()).getPosition());
        } catch (RuntimeException e) {
            return -1;
        }

        // Success means at least one row was updated.
        if (mNoteRepository.update(noteData.note) > 0){
            return 0;
        }

        return -1;
    }

    private int deleteNote(NoteData noteData) {
        try {
            noteData.note.resolveGlobalId(mDbHelper);
            mNoteRepository.delete(noteData.note, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public void reset() {
        noteIds = null;
        lastIndex = 0;
        noteCount = -1;
        syncStep = 0;
        idsOnly = false;
    }

    /*==============================  inner classes =======================================*/
    public static class NoteData {
        public int opNum;
        public CommandManager.Operation operation;
        public Long globalId = null;

        public Note note;

        /**
         * Reads one note element of a PC command; id and plainText are optional, and a non-numeric
         * value or an operation number outside Operation's range throws.
         */
        public NoteData(Node doc) throws Exception {
            Node node;
            node = CommandManager.getChild(doc, "id");
            if (node != null) {
                globalId = Long.parseLong(node.getFirstChild().getNodeValue());
            }

            node = CommandManager.getChild(doc, "operation");
            // Without an operation the entry carries only globalId, leaving operation and note
            // null, the form used in a list of notes to read.
            if (node == null) return;

            operation = CommandManager.Operation.values()[Integer.parseInt(node.getFirstChild().getNodeValue())];
            node = CommandManager.getChild(doc, "opNum");
            if (node != null) {
                opNum = Integer.parseInt(node.getFirstChild().getNodeValue());
            } else {
                // Once an operation is given, opNum is required, since statuses are matched to
                // operations by it.
                throw new Exception("No opNum");
            }

            // The first constructor argument is null and the PC's id becomes the note's global id.
            note = new Note(null, globalId);

            if (CommandManager.getChild(doc, "plainText") != null) {
                note.setPlainText(CommandManager.getChildValue(doc, "plainText"));
            }

        }

    }
}
