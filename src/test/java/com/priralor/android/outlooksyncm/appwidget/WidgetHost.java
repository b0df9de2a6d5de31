package com.priralor.android.outlooksyncm.appwidget;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static com.priralor.android.outlooksyncm.WidgetsTestSupport.runStartedServices;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's part for a placed widget: showing the rows of its list and passing on taps. */
final class WidgetHost {
    private WidgetHost() {}

    /** The rows the list's factory supplies, turned into views. */
    static List<View> rows(Context c, RemoteViewsService.RemoteViewsFactory f) {
        List<View> rows = new ArrayList<>();
        FrameLayout parent = new FrameLayout(c);
        for (int i = 0; i < f.getCount(); i++) {
            RemoteViews rv = f.getViewAt(i);
            // the host's list adapter marks each row as a collection child (hidden API)
            ReflectionHelpers.callInstanceMethod(rv, "addFlags",
                    ReflectionHelpers.ClassParameter.from(int.class, ReflectionHelpers.getStaticField(RemoteViews.class, "FLAG_WIDGET_IS_COLLECTION_CHILD")));
            rows.add(rv.apply(c, parent));
        }
        return rows;
    }

    /** Puts the rows into the widget's list, as the host's list adapter does. */
    static ListView show(View widget, int listId, final List<View> rows) {
        ListView lv = widget.findViewById(listId);
        lv.setAdapter(new BaseAdapter() {
            public int getCount() { return rows.size(); }
            public Object getItem(int p) { return rows.get(p); }
            public long getItemId(int p) { return p; }
            public View getView(int p, View convert, ViewGroup parent) { return rows.get(p); }
        });
        shadowOf(lv).populateItems();
        return lv;
    }

    /** Taps a row; returns what the tap started in the end (an activity), after the app's services ran. */
    static Intent tapRow(View widget, int listId, List<View> rows, int position) throws Exception {
        ListView lv = show(widget, listId, rows);
        lv.performItemClick(rows.get(position), position, position);
        return afterTap();
    }

    /** Taps a view inside a row of the widget's list (e.g. a task's checkbox). */
    static Intent tapInRow(View widget, int listId, List<View> rows, int position, int viewId) throws Exception {
        show(widget, listId, rows);
        return click(rows.get(position), viewId);
    }

    /** Taps a view of the widget or of one of its rows. */
    static Intent click(View view, int id) throws Exception {
        view.findViewById(id).performClick();
        return afterTap();
    }

    private static Intent afterTap() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app).getNextStartedActivity();
    }
}
