/*
 * Robolectric tests that drive the notes module the way a user would, always starting from
 * MainActivity with launch_module=notes. openNotes fills the shared fields app, listController and
 * list, and the other helpers act on them: tapping the add button, typing into the editor, picking
 * menu items, and handing the editor's result back. Each check compares what the list adapter
 * holds (shown) with what the repository returns (stored), so the screen and the database are
 * checked together. setUp clears the DBNotesHelper singleton so each test works with a new helper.
 */
package com.priralor.android.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.mobeta.android.dslv.DragSortListView;
import com.priralor.android.notes.activities.NoteEditActivity;
import com.priralor.android.notes.activities.NotesMainActivity;
import com.priralor.android.notes.database.DBNotesHelper;
import com.priralor.android.notes.models.Note;
import com.priralor.android.outlooksync.interfaces.MainActivity;
import com.priralor.android.outlooksync.interfaces.NotesSearchActivity;
import com.priralor.android.outlooksyncm.R;
import com.priralor.android.outlooksyncm.appwidget.providers.NotesWidgetProvider;
import com.priralor.android.outlooksyncm.appwidget.services.NotesListViewService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The notes module's jobs, each from the app's start: MainActivity with launch_module=notes.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesJobsTest {
    /**
     * Used for shared preferences, broadcasts and the shadow queues of started activities and
     * services that the helpers pop from.
     */
    private Application app;
    /**
     * Set by openNotes and null before it runs; tests pause, resume, restart or recreate it to
     * drive the list's lifecycle.
     */
    private ActivityController<? extends Activity> listController;
    /**
     * The same activity as listController.get(), cast once; manualOrder replaces it when it calls
     * openNotes a second time.
     */
    private NotesMainActivity list;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the helper is a process-wide singleton holding the previous test's (closed) database
        ReflectionHelpers.setStaticField(DBNotesHelper.class, "mDbHelper", null);
    }

    /** Starts the app with launch_module=notes and the notes list it opens. */
    private void openNotes() {
        // The extra tells MainActivity which module to open; setup() runs create, start and
        // resume, so its start requests are queued on the shadow application.
        Intent launch = new Intent(app, MainActivity.class).putExtra("launch_module", "notes");
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        Intent next;
        // The loop body is empty because the condition does the work: each call pops one queued
        // intent. Intents for other activities are dropped, and the loop stops at the first
        // NotesMainActivity intent, or at null once the queue is empty.
        while ((next = shadowOf(app).getNextStartedActivity()) != null
                && !next.getComponent().getClassName().endsWith("NotesMainActivity")) {
        }
        // A null here means the queue ran out before any intent for NotesMainActivity appeared.
        assertNotNull("MainActivity opens the notes", next);
        listController = start(next);
        list = (NotesMainActivity) listController.get();
    }

    private ActivityController<? extends Activity> start(Intent intent) {
        try {
            // The class comes from the intent's component, so one helper can start any captured
            // intent; asSubclass fails with ClassCastException if the class is not an Activity.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
            // Runs the tasks that the started activity has posted, so assertions see their
            // finished effects.
            ShadowLooper.idleMainLooper();
            return c;
        } catch (ClassNotFoundException e) {
            // A class name that does not resolve becomes a test failure instead of a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    /** Opens the editor the way the given activity just started it. */
    private NoteEditActivity nextEditor(Activity from) {
        // Pops the latest start-for-result recorded on from, so each started editor can be taken
        // only once; this fails if nothing was started.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(NoteEditActivity.class.getName(), intent.getComponent().getClassName());
        // The editor is built from the very intent it was started with, so returnTo can match
        // editor.getIntent() to the pending request.
        return (NoteEditActivity) start(intent).get();
    }

    /** Hands the finished editor's result back to the activity that started it. */
    private void returnTo(Activity from, NoteEditActivity editor) {
        // A result can be handed back only after the editor has finished itself, for example
        // through Done, revert or delete.
        assertTrue(editor.isFinishing());
        // Delivers the editor's result code and data to from, as the framework would when the
        // editor closes.
        shadowOf(from).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /**
     * Sets the text directly on rtEditText; no key events are sent.
     */
    private NoteEditActivity type(NoteEditActivity editor, String text) {
        ((EditText) editor.findViewById(R.id.rtEditText)).setText(text);
        return editor;
    }

    /** Adds a note as the user does: the list's add button, text, Done. */
    private void addNote(String text) {
        // a second passes between the user's notes
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The one-second idle above gives each note a later time, so the last-updated sort in
        // sortNotes sees beta, alpha, Gamma in the order they were added.
        list.findViewById(R.id.fab).performClick();
        NoteEditActivity editor = type(nextEditor(list), text);
        shadowOf(editor).clickMenuItem(R.id.nt_menu_done);
        // Returning the result is what lets the list reload after a RESULT_OK.
        returnTo(list, editor);
    }

    private ListView listView(Activity activity) {
        return activity.findViewById(R.id.notes_list);
    }

    /**
     * Reads note texts from the adapter instead of the drawn rows, so rows that are not laid out
     * still count; a missing adapter gives an empty list.
     */
    private List<String> shown(Activity activity) {
        ListAdapter adapter = listView(activity).getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            texts.add(((Note) adapter.getItem(i)).getPlainText());
        }
        return texts;
    }

    /**
     * Builds a fresh row view through the adapter with no convertView; the cast relies on the
     * row's root view being a TextView.
     */
    private TextView row(Activity activity, int position) {
        ListView listView = listView(activity);
        return (TextView) listView.getAdapter().getView(position, null, listView);
    }

    /**
     * The tests pass 1, which gives titles in A to Z order, for example "apple juice" before
     * "apple pie" in searchNotes.
     */
    private List<String> stored(int order) {
        List<String> texts = new ArrayList<>();
        for (Note note : DBNotesHelper.getInstance(app).getNoteRepository().getSorted(order)) {
            texts.add(note.getPlainText());
        }
        return texts;
    }

    /**
     * A depth-first search that checks root before its children and returns the first match in
     * child order, or null if nothing matches.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void confirmDelete() {
        // The delete confirmation is an androidx AlertDialog, which ShadowAlertDialog does not
        // track, so the latest dialog is taken from ShadowDialog and cast.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.nt_sure_delete_note),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // In this dialog the negative button is the one that deletes; deleteNote's stored checks
        // depend on it.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Picks entry `position` of the notes SortDialog opened from the list's menu. */
    private void sortBy(int position) {
        shadowOf(list).clickMenuItem(R.id.menu_sort);
        // The sort dialog is a platform AlertDialog, so ShadowAlertDialog can return it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The choices list has no id to look up, so it is found by walking the dialog's views.
        ListView choices = find(dialog.getWindow().getDecorView(), ListView.class);
        // The position serves as both index and id; the view argument is null because the dialog's
        // listener is expected not to use it.
        choices.performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    /** Long-presses a row and picks "Delete" in its context menu, then confirms. */
    private void longPressDelete(Activity activity, int position) {
        ListView listView = listView(activity);
        // getChildAt counts only visible children, so the adapter position is shifted by the first
        // visible one; the assertion checks that a long-click handler consumed the press.
        assertTrue(listView.getChildAt(position - listView.getFirstVisiblePosition()).performLongClick());
        ShadowLooper.idleMainLooper();
        // Entry 1 of the row's context menu is Delete.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        confirmDelete();
    }

    // ---------------------------------------------------------------------------------------------

    /** The list shows the notes cut to "max lines", reloads on RESULT_OK and on the broadcast. */
    @Test
    public void notesList() {
        openNotes();
        // The adapter exists even before any note is added and holds zero items.
        assertEquals(0, listView(list).getAdapter().getCount());
        addNote("one\ntwo\nthree\nfour");
        assertEquals(List.of("one\ntwo\nthree\nfour"), shown(list));
        // default "max lines" is 2
        assertEquals(2, row(list, 0).getMaxLines());

        // a change announced as not urgent waits for the list to come back
        DBNotesHelper.getInstance(app).getNoteRepository().put(new Note(null, null, 0, "synced", null));
        // With the list paused, the broadcast below marks the change as not urgent, so the list
        // should not reload yet.
        listController.pause();
        app.sendBroadcast(new Intent("notes_content_changed").putExtra("contents_changed", false));
        ShadowLooper.idleMainLooper();
        // The note put into the repository is not shown while the list is paused; the reload
        // happens only on resume.
        assertEquals(1, shown(list).size());
        listController.resume();
        assertEquals(2, shown(list).size());

        // a plain one (e.g. after a sync) reloads at once
        DBNotesHelper.getInstance(app).getNoteRepository().put(new Note(null, null, 0, "more", null));
        // Without the contents_changed extra, the list reloads while it is in the foreground.
        app.sendBroadcast(new Intent("notes_content_changed"));
        ShadowLooper.idleMainLooper();
        assertEquals(3, shown(list).size());

        // tapping a note opens it in the editor
        listView(list).performItemClick(null, 0, 0);
        Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
        // Tapping a row starts the editor in edit mode with the id of the note in that row.
        assertEquals(NoteEditActivity.EDIT_NOTE, edit.getIntExtra(NoteEditActivity.OPERATION, -1));
        assertEquals((long) ((Note) listView(list).getAdapter().getItem(0)).getId(), edit.getLongExtra(NoteEditActivity.NOTE_ID, -1));
    }

    /** A new note is saved with its text; an empty one is not. */
    @Test
    public void createNote() {
        openNotes();
        addNote("Buy milk");
        // A successful save is confirmed with the nt_note_saved toast.
        assertEquals(app.getString(R.string.nt_note_saved), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Buy milk"), stored(1));

        // A second editor is opened and left empty to check that empty notes are rejected.
        list.findViewById(R.id.fab).performClick();
        NoteEditActivity editor = nextEditor(list);
        // A new note's editor is titled nt_add_note; editNote checks that an existing note's
        // editor gets nt_rename_note.
        assertEquals(app.getString(R.string.nt_add_note), editor.getTitle().toString());
        shadowOf(editor).clickMenuItem(R.id.nt_menu_done);
        assertEquals(app.getString(R.string.nt_note_not_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
        // An empty new note ends as RESULT_CANCELED and the stored list does not change.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertEquals(List.of("Buy milk"), stored(1));
    }

    /** An edit is saved, a cleared text refused, revert cancels; the font size setting applies. */
    @Test
    public void editNote() {
        openNotes();
        addNote("draft");
        // The font size is written before the editor opens, so the editor picks it up when it is
        // created.
        app.getSharedPreferences("note_preference", 0).edit()
                .putString(app.getString(R.string.nt_settings_key_font_sizes), "20").commit();

        listView(list).performItemClick(null, 0, 0);
        NoteEditActivity editor = nextEditor(list);
        EditText text = editor.findViewById(R.id.rtEditText);
        assertEquals("draft", text.getText().toString());
        assertEquals(app.getString(R.string.nt_rename_note), editor.getTitle().toString());
        // The expected size uses the editor's own point-to-pixel conversion; the 0.01 tolerance
        // allows for float rounding.
        assertEquals(editor.convertPtToPx(20), text.getTextSize(), 0.01);
        // This guards the check above against a conversion that does not grow with the size.
        assertTrue(editor.convertPtToPx(20) > editor.convertPtToPx(12));

        type(editor, "");
        shadowOf(editor).clickMenuItem(R.id.nt_menu_done);
        assertEquals(app.getString(R.string.nt_note_name_empty), ShadowToast.getTextOfLatestToast());
        // Clearing the text of an existing note shows nt_note_name_empty and leaves the editor
        // open.
        assertFalse(editor.isFinishing());

        type(editor, "final text");
        shadowOf(editor).clickMenuItem(R.id.nt_menu_done);
        returnTo(list, editor);
        assertEquals(List.of("final text"), stored(1));
        assertEquals(List.of("final text"), shown(list));

        listView(list).performItemClick(null, 0, 0);
        editor = type(nextEditor(list), "thrown away");
        // Revert drops the typed text: the editor finishes with RESULT_CANCELED and the stored
        // text stays "final text".
        shadowOf(editor).clickMenuItem(R.id.nt_menu_revert);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertEquals(List.of("final text"), stored(1));
    }

    /** Delete from the editor and from the list; the placed notes widget is refreshed. */
    @Test
    public void deleteNote() {
        // Places a notes widget so that deleting a note has a widget to refresh.
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(NotesWidgetProvider.class, R.layout.wd_notes_widget);
        // Marks that widget as configured in epim_preference, using a key built from its id, for
        // example appwidget5_configured for id 5.
        app.getSharedPreferences("epim_preference", 0).edit().putBoolean("appwidget" + widgetId + "_configured", true).commit();
        openNotes();
        addNote("a");
        addNote("b");
        addNote("c");
        // The empty loop drains the services started while the notes were added, so the next
        // service popped comes from the delete.
        while (shadowOf(app).getNextStartedService() != null) {
        }

        // Row 0 is "a", because the default order is by title.
        listView(list).performItemClick(null, 0, 0);
        NoteEditActivity editor = nextEditor(list);
        shadowOf(editor).clickMenuItem(R.id.nt_menu_delete_note);
        confirmDelete();
        // The editor finishes after the confirmed delete, and its result reloads the list.
        returnTo(list, editor);
        assertEquals(List.of("b", "c"), stored(1));
        assertEquals(List.of("b", "c"), shown(list));
        Intent refresh = shadowOf(app).getNextStartedService();
        assertNotNull("the widgets are refreshed", refresh);
        // The widget refresh is sent as a start of NotesWidgetProvider.UpdateWidgetService.
        assertEquals(new ComponentName(app, NotesWidgetProvider.UpdateWidgetService.class), refresh.getComponent());

        // Position 1 in [b, c] is "c", so only "b" is left.
        longPressDelete(list, 1);
        assertEquals(List.of("b"), stored(1));
        assertEquals(List.of("b"), shown(list));
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    /** The sort is kept as nt_pref_key_order_by and used by the list and the widget "as in the app". */
    @Test
    public void sortNotes() {
        openNotes();
        addNote("beta");
        addNote("alpha");
        addNote("Gamma");
        // The default order is by title and ignores case, so "Gamma" comes after "beta".
        assertEquals(List.of("alpha", "beta", "Gamma"), shown(list));

        sortBy(0);   // title again: Z to A
        // Choosing title again reverses it, and the preference stores -1 for title Z to A.
        assertEquals(-1, app.getSharedPreferences("note_preference", 0).getInt("nt_pref_key_order_by", 0));
        assertEquals(List.of("Gamma", "beta", "alpha"), shown(list));

        // the notes widget in its default "as in the app" mode follows the list
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(NotesListViewService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
        // Calls onCreate and then onDataSetChanged, as a widget host would, before the factory is
        // asked for items.
        factory.onCreate();
        factory.onDataSetChanged();
        assertEquals(3, factory.getCount());
        // The first and last ids are compared to show that the widget uses the list's current
        // order.
        assertEquals((long) ((Note) listView(list).getAdapter().getItem(0)).getId(), factory.getItemId(0));
        assertEquals((long) ((Note) listView(list).getAdapter().getItem(2)).getId(), factory.getItemId(2));

        // The notes were added a second apart as beta, alpha, Gamma, so oldest first keeps that
        // order.
        sortBy(1);   // last updated, oldest first
        assertEquals(List.of("beta", "alpha", "Gamma"), shown(list));
        // Choosing the same entry again flips the direction, which is stored as -2.
        sortBy(1);   // newest first
        assertEquals(List.of("Gamma", "alpha", "beta"), shown(list));
        assertEquals(-2, app.getSharedPreferences("note_preference", 0).getInt("nt_pref_key_order_by", 0));
    }

    /** Manual sort; the order set with ChangeOrderDialog is saved and survives a restart. */
    @Test
    public void manualOrder() {
        openNotes();
        addNote("a");
        addNote("b");
        addNote("c");
        // Entry 2 selects the manual order, which is stored as 3.
        sortBy(2);
        assertEquals(3, app.getSharedPreferences("note_preference", 0).getInt("nt_pref_key_order_by", 0));

        shadowOf(list).clickMenuItem(R.id.nt_menu_change_order);
        ShadowLooper.idleMainLooper();
        // The order dialog is a support DialogFragment registered under the tag
        // change_order_dialog.
        DialogFragment fragment = (DialogFragment) list.getSupportFragmentManager()
                .findFragmentByTag("change_order_dialog");
        DragSortListView dslv = fragment.getDialog().findViewById(android.R.id.list);
        List<String> before = new ArrayList<>();
        // Records the order the dialog starts with, so the expected result does not depend on how
        // the notes were sorted before.
        for (int i = 0; i < dslv.getInputAdapter().getCount(); i++) {
            before.add(((Note) dslv.getInputAdapter().getItem(i)).getPlainText());
        }
        // Moves the first item to the end: [x, y, z] becomes [y, z, x], which is how expected is
        // built below.
        dslv.moveItem(0, 2);
        ((androidx.appcompat.app.AlertDialog) fragment.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        List<String> expected = List.of(before.get(1), before.get(2), before.get(0));
        assertEquals(expected, shown(list));

        // a restart of the app shows the same order
        listController.pause().stop().destroy();
        // Cleared as in setUp, so the reopened list gets a new helper and has to read the saved
        // order back.
        ReflectionHelpers.setStaticField(DBNotesHelper.class, "mDbHelper", null);
        openNotes();
        assertEquals(expected, shown(list));
    }

    /** The order dialog stays over a rotation: the list and its dialog are made again. */
    @Test
    public void orderDialogSurvivesRotation() {
        openNotes();
        shadowOf(list).clickMenuItem(R.id.nt_menu_change_order);
        ShadowLooper.idleMainLooper();
        // recreate() destroys the activity and builds it again from its saved state, as a rotation
        // does; the fragment manager should bring back the tagged dialog.
        FragmentActivity rotated = (FragmentActivity) listController.recreate().get();
        ShadowLooper.idleMainLooper();
        assertNotNull(rotated.getSupportFragmentManager().findFragmentByTag("change_order_dialog"));
    }

    /** Search by ACTION_SEARCH and by typing; tap edits, long-press deletes; results kept over rotation. */
    @Test
    public void searchNotes() {
        openNotes();
        addNote("apple pie");
        addNote("apple juice");
        addNote("banana");

        // An explicit ACTION_SEARCH with the query "apple" matches two of the three notes.
        Intent search = new Intent(Intent.ACTION_SEARCH).setClass(app, NotesSearchActivity.class)
                .putExtra(SearchManager.QUERY, "apple");
        ActivityController<? extends Activity> controller = start(search);
        Activity activity = controller.get();
        assertEquals(2, shown(activity).size());

        // The appcompat SearchView is found by walking the window's views.
        SearchView searchView = find(activity.getWindow().getDecorView(), SearchView.class);
        // With submit set to false, only the text change happens; the results still narrow to
        // "banana".
        searchView.setQuery("banan", false);
        assertEquals(List.of("banana"), shown(activity));

        // kept over rotation, not searched again from the intent
        activity = controller.recreate().get();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("banana"), shown(activity));

        listView(activity).performItemClick(null, 0, 0);
        // Edits started from the search results return to the search activity, which then shows
        // the new text.
        NoteEditActivity editor = type(nextEditor(activity), "banana split");
        shadowOf(editor).clickMenuItem(R.id.nt_menu_done);
        returnTo(activity, editor);
        assertEquals(List.of("banana split"), shown(activity));

        longPressDelete(activity, 0);
        assertEquals(0, shown(activity).size());
        // Deleting from the search results removes only "banana split" from the repository.
        assertEquals(List.of("apple juice", "apple pie"), stored(1));
    }

    /** The notes settings (font size, max lines) from the app's settings; the list follows at once. */
    @Test
    public void notesSettings() {
        openNotes();
        addNote("1\n2\n3\n4\n5\n6");
        shadowOf(list).clickMenuItem(R.id.menu_settings);
        // The list's settings menu item starts the app-wide settings for a result; that intent is
        // taken and started here.
        ActivityController<? extends Activity> epim = start(shadowOf(list).getNextStartedActivityForResult().intent);
        PreferenceFragment epimFragment = (PreferenceFragment) epim.get().getFragmentManager().findFragmentByTag("EpimPreferenceFragment");
        click(epimFragment, app.getString(R.string.epim_settings_key_note));
        // Tapping the notes entry starts NotesPreferenceActivity with a plain start, not for a
        // result.
        Intent settingsIntent = shadowOf(epim.get()).getNextStartedActivity();
        assertTrue(settingsIntent.getComponent().getClassName().endsWith("NotesPreferenceActivity"));
        // The list is paused and stopped, as it would be while settings are in front of it.
        listController.pause().stop();

        Activity settings = start(settingsIntent).get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("NotesPreferenceFragment");
        choose(fragment, app.getString(R.string.nt_settings_key_max_lines_notes), "5");
        choose(fragment, app.getString(R.string.nt_settings_key_font_sizes), "16");
        ListPreference fontSize = (ListPreference) fragment.findPreference(app.getString(R.string.nt_settings_key_font_sizes));
        // After the value "16" is chosen, the summary shows its entry, which is at index 2.
        assertEquals(fontSize.getEntries()[2], fontSize.getSummary());

        // restart() followed by resume() brings the list back, and it applies the new max lines at
        // once.
        listController.restart().resume();
        assertEquals(5, row(list, 0).getMaxLines());
        listView(list).performItemClick(null, 0, 0);
        NoteEditActivity editor = nextEditor(list);
        assertEquals(editor.convertPtToPx(16), ((EditText) editor.findViewById(R.id.rtEditText)).getTextSize(), 0.01);
    }

    /**
     * Walks the screen's root adapter and taps the first item that is a Preference with the given
     * key, passing its index as position and id. A key that is not found fails the test.
     */
    private static void click(PreferenceFragment fragment, String key) {
        PreferenceScreen screen = fragment.getPreferenceScreen();
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            Object item = screen.getRootAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                screen.onItemClick(null, null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** The user opens the list preference and picks the entry with that value. */
    private static void choose(PreferenceFragment fragment, String key, String value) {
        click(fragment, key);
        ListPreference pref = (ListPreference) fragment.findPreference(key);
        // The click above opened the ListPreference's dialog, which is a platform AlertDialog.
        AlertDialog dialog = (AlertDialog) pref.getDialog();
        // The item index comes from findIndexOfValue; it is -1 when no entry has that value.
        shadowOf(dialog).clickOnItem(pref.findIndexOfValue(value));
        ShadowLooper.idleMainLooper();
        assertEquals(value, pref.getValue());
        // Picking an entry closes the dialog, so getDialog() returns null again.
        assertNull(pref.getDialog());
    }
}
