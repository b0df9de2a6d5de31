/*
 * Activity that edits the text of one note: a new note or an existing one loaded by id, as chosen
 * by the OPERATION extra. onCreate sets the text size from the font preference. It then takes the
 * note from the retained LastConfiguration after a configuration change, or else builds a new note
 * or loads one, cloning a loaded note so edits can be detected. Done, back and up all go through
 * saveAll, which copies the EditText into the note and writes it to NoteRepository only when the
 * note is new or changed, then refreshes the note widgets. The changed flag, carried across
 * rotation, decides in finish whether the caller gets RESULT_OK or RESULT_CANCELED.
 */
package com.priralor.android.notes.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.priralor.android.notes.database.DBNotesHelper;
import com.priralor.android.notes.database.repository.NoteRepository;
import com.priralor.android.notes.fragments.NotesPreferenceFragment;
import com.priralor.android.notes.models.Note;
import com.priralor.android.outlooksyncm.R;
import com.priralor.android.outlooksyncm.dialogs.DeleteDialog;
import com.priralor.android.outlooksyncm.managers.WidgetsManager;

/**
 * This activity creates a new note or edits an existing one.
 */
public class NoteEditActivity extends BaseNoteEditActivity {
    /** Extra parameter for intent start this activity or restart in configuration changing.*/
    public static final String OPERATION = "operation";
    /** Extra parameter for intent start this activity or restart in configuration changing.*/
    public static final String NOTE_ID = "note_id";
    /** This code of operation is create new note.*/
    public static final int ADD_NOTE = 0;
    /** This code of operation is edit exist note.*/
    public static final int EDIT_NOTE = 1;
    /** for keep data in configuration change*/
    private class LastConfiguration {
        /**
         * Returned by onRetainCustomNonConfigurationInstance and read back in onCreate. This lets
         * the in-memory note, its clone and the changed flag outlive a rotation without reloading
         * from the database.
         */
        Note note;
        Note noteCopy;
        boolean changed;

        public LastConfiguration(Note note, Note noteCopy, boolean changed) {
            this.note = note;
            this.noteCopy = noteCopy;
            this.changed = changed;
        }
    }

    private DBNotesHelper mDbHelper;
    private NoteRepository mNoteRepository;
    private Note mNote;
    /**
     * Clone of the loaded note, compared in saveAll to decide whether a write is needed. It is
     * null when adding a note.
     */
    private Note mNoteCopy;
    /**
     * Text size in pixels, as returned by convertPtToPx.
     */
    private int mFontSize;

    private EditText mEditText;

    // code of operation
    private int operation;
    // changed backup
    private boolean changed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.nt_note_edit);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle params = getIntent().getExtras();
        // The starting intent must carry extras. If OPERATION is absent, getInt returns 0, which
        // is ADD_NOTE.
        operation = params.getInt(OPERATION);

        // set title
        if (operation == ADD_NOTE) {
            setTitle(R.string.nt_add_note);
        } else {
            setTitle(R.string.nt_rename_note);
        }

        mDbHelper = DBNotesHelper.getInstance(this);
        mNoteRepository = mDbHelper.getNoteRepository();

        SharedPreferences preferences = getSharedPreferences(NotesPreferenceFragment.PREF_FILE_NAME, Context.MODE_PRIVATE);

        String[] initialFontValues = this.getResources().getStringArray(R.array.nt_font_size_values);
        // When no size is saved, the second entry of nt_font_size_values is used. The stored value
        // must parse as an int in the next step.
        String fontSize = preferences.getString(this.getString(R.string.nt_settings_key_font_sizes), initialFontValues[1]);


        mEditText = findViewById(R.id.rtEditText);
        mFontSize = Integer.parseInt(fontSize);
        mFontSize = convertPtToPx(mFontSize);
        // COMPLEX_UNIT_PX makes the view use the pixel value as is, with no further scaling.
        mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSize);

        // restore state of note after rotation
        LastConfiguration lastConfiguration =
                (LastConfiguration) getLastCustomNonConfigurationInstance();
        // After a rotation the retained note is reused, and setText is skipped, so the text is not
        // reloaded from the database over unsaved edits.
        if (lastConfiguration != null) {
            mNote = lastConfiguration.note;
            mNoteCopy = lastConfiguration.noteCopy;
            changed = lastConfiguration.changed;
        } else {
            if (operation == ADD_NOTE) {
                mNote = new Note(null, null);
            } else {
                long id = params.getLong(NOTE_ID);
                mNote = mNoteRepository.get(id);
                // The id matches no note. finish() runs with changed still false, so the caller
                // gets RESULT_CANCELED, and the early return skips the keyboard setup.
                if (mNote == null) {
                    // that note does not exist
                    finish();
                    return;
                }
                // The clone is taken before any edit, giving saveAll its baseline to compare
                // against.
                mNoteCopy = mNote.clone();

                mEditText.setText(mNote.getPlainText());
            }
            changed = false;
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    public int convertPtToPx(int pt) {
        DisplayMetrics dm = getDisplayMetrics();
        // Dividing points by 72 gives inches, multiplying by xdpi gives pixels, and the result is
        // scaled by getFontScale and rounded with +0.5. For example, 12 pt on a 320 xdpi screen at
        // font scale 1.0 gives 12*320*0.73/72 = 38.93, plus 0.5 is 39.43, truncated to 39 px.
        return (int) (pt * dm.xdpi * getFontScale() / 72 + 0.5);
    }

    private DisplayMetrics getDisplayMetrics() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics;
    }

    private float getFontScale() {
        // The system font scale multiplied by 0.73; at scale 1.0, text comes out at 73% of its
        // true point size.
        return 0.73f * this.getResources().getConfiguration().fontScale;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Copies the typed text into the in-memory note so it survives a rotation through
        // LastConfiguration. Nothing is written to the database here.
        if (mEditText != null) {
            mNote.setPlainText(mEditText.getText().toString());
        }
    }

    // ------------------------------------------------------------------------------------------
    // Menu
    // ------------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.nt_note_main_menu, menu);

        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Delete is offered only when editing an existing note.
        menu.findItem(R.id.nt_menu_delete_note).setVisible(operation == EDIT_NOTE);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.nt_menu_done) {
            done();
            return true;
        } else if (item.getItemId() == R.id.nt_menu_revert) {
            revert();
            return true;
        } else if (item.getItemId() == R.id.nt_menu_delete_note) {
            deleteNote();
            return true;
        } else if (item.getItemId() == android.R.id.home){
            // Up behaves like back, which saves through done().
            hideKeyboard();
            onBackPressed();
                    return true;
        }

        return false;
    }

    private void deleteNote() {
        DeleteDialog dialog = new DeleteDialog(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mNoteRepository.delete(mNote, true);
                // Setting changed makes finish report RESULT_OK after a deletion.
                changed = true;

                // обновим виджет на рабочем столе
                WidgetsManager.updateNoteWidgets(getApplicationContext());
                finish();
            }
        });
        dialog.setMessage(getText(R.string.nt_sure_delete_note).toString());
        dialog.show();
    }

    private boolean saveAll() {
        // change boolean flag (need save note or not)
        // and plain text of note

        String text = "";
        if (mEditText != null) {
            text = mEditText.getText().toString();
        }
        mNote.setPlainText(text);

        // A write is needed when the note has no id or when its text differs from the clone taken
        // at load.
        boolean isNeedSave = (mNote.getId() == null || !mNote.getPlainText().equals(mNoteCopy.getPlainText()));

        // For empty text, a new note is dropped and true is returned so the activity closes. An
        // existing note with empty text stays open with an error, and false is returned.
        if (TextUtils.isEmpty(mNote.getPlainText())) {
            if (operation == ADD_NOTE) {
                // Do not save empty note and go back
                Toast.makeText(this, R.string.nt_note_not_saved, Toast.LENGTH_SHORT).show();
                return true;
            } else {
                // rename empty note is error
                Toast.makeText(this, R.string.nt_note_name_empty, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        // Adding always writes, whether or not isNeedSave is true.
        if (operation == ADD_NOTE || isNeedSave) {
            mNoteRepository.put(mNote);
            changed = true;
            Toast.makeText(this, R.string.nt_note_saved, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * Saves note and exit
     */
    private void done() {
        // Widgets refresh and the activity closes only when saveAll returns true, so an existing
        // note that was emptied stays on screen.
        if (saveAll()) {
            WidgetsManager.updateNoteWidgets(getApplicationContext());
            hideKeyboard();
            finish();
        }
    }

    /**
     * No save note and exit
     */
    private void revert() {
        // Clearing changed makes finish report RESULT_CANCELED; the edited text is not written
        // anywhere.
        changed = false;
        hideKeyboard();
        finish();
    }

    @Override
    public void finish() {
        // Every exit calls this method, including the early finish in onCreate and the delete
        // callback, so the result code always comes from changed.
        setResult(changed ? RESULT_OK : RESULT_CANCELED);
        super.finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    private void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the EditText's window token, so mEditText must already be set.
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Keeping changed here means a save made before a rotation still yields RESULT_OK.
        return new LastConfiguration(mNote, mNoteCopy, changed);
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back never leaves without going through saveAll, so with an emptied existing note the
        // activity stays open.
        done();
    }
}
