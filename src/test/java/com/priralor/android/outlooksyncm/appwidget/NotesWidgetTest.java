/*
 * Robolectric tests of the notes home-screen widget. Each test places a widget through the shadow
 * AppWidgetManager and runs its configuration activity with chosen transparency and line-count
 * spinners. The started update services are then executed, and the rendered widget and the
 * RemoteViews factory rows are inspected. setUp resets the databases and stores three notes, the
 * first spanning four lines, so the list order and the line limit can be checked. The tests cover
 * row and button taps, a cancelled configuration, and a note saved in the editor reaching the
 * placed widget.
 */
package com.priralor.android.outlooksyncm.appwidget;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.RemoteViewsService;
import android.widget.Spinner;
import android.widget.TextView;

import com.priralor.android.notes.activities.NoteEditActivity;
import com.priralor.android.notes.activities.NotesMainActivity;
import com.priralor.android.notes.database.DBNotesHelper;
import com.priralor.android.notes.models.Note;
import com.priralor.android.outlooksyncm.R;
import com.priralor.android.outlooksyncm.appwidget.activities.NotesWidgetConfigureActivity;
import com.priralor.android.outlooksyncm.appwidget.providers.NotesWidgetProvider;
import com.priralor.android.outlooksyncm.appwidget.services.NotesListViewService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;

import static com.priralor.android.outlooksyncm.WidgetsTestSupport.freshDatabases;
import static com.priralor.android.outlooksyncm.WidgetsTestSupport.runStartedServices;
import static com.priralor.android.outlooksyncm.appwidget.WidgetHost.click;
import static com.priralor.android.outlooksyncm.appwidget.WidgetHost.rows;
import static com.priralor.android.outlooksyncm.appwidget.WidgetHost.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotesWidgetTest {
    private Application app;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        freshDatabases();
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The first note has four lines so the configured line limit has something to cut. The
        // other two are single-line notes.
        for (String text : new String[]{"Apples\nred\ngreen\nyellow", "Cherries", "Bananas"})
            DBNotesHelper.getInstance(app).getNoteRepository().put(new Note(null, null, 0, text, null));
    }

    /** Places a notes widget as the launcher does and runs its configuration screen. */
    private int place(int transparencyIndex, String lines, boolean ok) throws Exception {
        // Creates the widget instance and its host view much as a launcher would, returning the
        // widget id the configuration screen works on.
        int id = widgets.createWidget(NotesWidgetProvider.class, R.layout.wd_notes_widget);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, NotesWidgetConfigureActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        ActivityController<NotesWidgetConfigureActivity> c =
                Robolectric.buildActivity(NotesWidgetConfigureActivity.class, configure).setup();
        Activity a = c.get();
        ((Spinner) a.findViewById(R.id.transparency_spinner)).setSelection(transparencyIndex);
        Spinner linesSpinner = a.findViewById(R.id.number_of_lines_spinner);
        String[] values = app.getResources().getStringArray(R.array.nt_number_of_lines_for_text);
        // Selects the lines spinner entry whose resource string equals the requested value. If no
        // entry matches, the spinner keeps its default.
        for (int i = 0; i < values.length; i++) if (values[i].equals(lines)) linesSpinner.setSelection(i);
        // Lets posted selection callbacks run before the button click reads the spinners.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        a.findViewById(ok ? R.id.ok_button : R.id.cancel_button).performClick();
        assertTrue(a.isFinishing());
        // OK must finish with RESULT_OK and cancel with RESULT_CANCELED. Either way the activity
        // must be finishing.
        assertEquals(ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        // Executes the services the configuration queued, so the widget host view is rebuilt
        // before the test reads it.
        runStartedServices();
        return id;
    }

    /**
     * Builds a fresh list service for the given widget id. onCreate and then onDataSetChanged must
     * both run before the factory can report rows or item ids.
     */
    private RemoteViewsService.RemoteViewsFactory factory(int id) {
        NotesListViewService service = Robolectric.buildService(NotesListViewService.class).create().get();
        RemoteViewsService.RemoteViewsFactory f = service.onGetViewFactory(
                new Intent(app, NotesListViewService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        f.onCreate();
        f.onDataSetChanged();
        return f;
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.tree_item_description)).getText().toString();
    }

    /** The configured widget is tinted, lists the notes in the app's order, and opens them. */
    @Test
    public void placedWidgetShowsAndOpensNotes() throws Exception {
        // Stores the note sort preference the widget reads. The expected row order below depends
        // on this value.
        app.getSharedPreferences("note_preference", Context.MODE_PRIVATE).edit()
                .putInt(NotesMainActivity.PREF_ORDER_BY, -1).commit();
        // Transparency index 5 with a one-line limit, confirmed with OK.
        int id = place(5, "1", true);

        View widget = widgets.getViewFor(id);
        // 50 % transparent: alpha 127
        assertEquals(127, ((ColorDrawable) widget.findViewById(R.id.header).getBackground()).getAlpha());
        assertEquals(127, ((ColorDrawable) widget.findViewById(R.id.list_frame).getBackground()).getAlpha());

        List<View> rows = rows(app, factory(id));
        List<String> texts = new ArrayList<>();
        for (View r : rows) texts.add(text(r));
        // This is the order expected for the stored sort preference, not the insertion order
        // Apples, Cherries, Bananas.
        assertEquals("[Cherries, Bananas, Apples\nred\ngreen\nyellow]", texts.toString());
        // the line limit chosen in the configuration
        assertEquals(1, ((TextView) rows.get(2).findViewById(R.id.tree_item_description)).getMaxLines());

        // Taps the second row, which is Bananas in the order asserted above, and returns the
        // intent the widget would launch.
        Intent open = tapRow(widget, R.id.notes_list, rows, 1);
        assertEquals(NoteEditActivity.class.getName(), open.getComponent().getClassName());
        // The note id is read from a new factory at the same position, so the tapped row's intent
        // must carry that note's database id.
        long bananas = factory(id).getItemId(1);
        assertEquals(bananas, open.getLongExtra("note_id", -1));
        assertEquals(1, open.getIntExtra("operation", -1));

        assertEquals(NoteEditActivity.class.getName(), click(widget, R.id.add_image).getComponent().getClassName());
        assertEquals(NotesMainActivity.class.getName(), click(widget, R.id.lists_text).getComponent().getClassName());
    }

    /** Cancel keeps nothing; the widget falls back to the defaults (20 %, 2 lines, app order). */
    @Test
    public void cancelledConfigurationSavesNothing() throws Exception {
        // Index 9 and five lines are chosen but then cancelled, so none of these choices may be
        // stored.
        int id = place(9, "5", false);
        assertEquals(NotesWidgetConfigureActivity.DEFAULT_TRANSPARENCY, NotesWidgetConfigureActivity.loadTransparencyPref(app, id));
        assertEquals(2, NotesWidgetConfigureActivity.loadMaxLinesPref(app, id));
        // The configured flag is stored in a separate preferences file keyed by widget id. It must
        // still be absent after a cancel.
        assertTrue(!app.getSharedPreferences("epim_preference", Context.MODE_PRIVATE).getBoolean("appwidget" + id + "_configured", false));
    }

    /** A note saved in the editor shows up in the placed widget. */
    @Test
    public void editedNoteReachesTheWidget() throws Exception {
        // A configured widget must exist before the edit, so the update triggered by saving the
        // note has a widget to rebuild.
        int id = place(2, "2", true);
        Intent add = new Intent(app, NoteEditActivity.class).putExtra("operation", 0);
        ActivityController<NoteEditActivity> c = Robolectric.buildActivity(NoteEditActivity.class, add).setup();
        ((EditText) c.get().findViewById(R.id.rtEditText)).setText("Dates");
        // Selecting the done item saves the note, and saving is expected to queue the notes widget
        // update service.
        c.get().onOptionsItemSelected(new RoboMenuItem(R.id.nt_menu_done));

        assertEquals(NotesWidgetProvider.UpdateWidgetService.class.getName(),
                shadowOf(app).peekNextStartedService().getComponent().getClassName());
        // Exactly one service is expected, the widget update, and running it refreshes the widget
        // data read next.
        assertEquals(1, runStartedServices());
        List<String> texts = new ArrayList<>();
        for (View r : rows(app, factory(id))) texts.add(text(r));
        // The collected texts are the failure message, so a miss shows what the widget did list.
        assertTrue(texts.toString(), texts.contains("Dates"));
    }
}
