/*
 * Supplies the rows of a home-screen widget's notes list. The constructor reads the widget id from
 * the launching intent and loads that widget's sort and max-lines preferences. onDataSetChanged
 * rereads the sort preference and refills the cached list from the note repository in that order.
 * getCount, getViewAt and getItemId all read that one list. Each row shows a note's plain text,
 * capped at the configured line count, and carries a fill-in intent with an open operation and the
 * note id, which the widget host merges into the list's click template.
 */
package com.priralor.android.outlooksyncm.appwidget.services;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.priralor.android.notes.database.DBNotesHelper;
import com.priralor.android.notes.database.repository.NoteRepository;
import com.priralor.android.notes.models.Note;
import com.priralor.android.outlooksyncm.R;
import com.priralor.android.outlooksyncm.appwidget.activities.NotesWidgetConfigureActivity;
import com.priralor.android.outlooksyncm.appwidget.providers.NotesWidgetProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance serves one widget id; mItems is the single list shared by the count, row and id
 * callbacks.
 */
class NotesListViewFactory implements RemoteViewsService.RemoteViewsFactory {
    private Context mContext;
    private List<Note> mItems;

    private final NoteRepository mNoteRepository;
    private final DBNotesHelper mDBNotesHelper;

    private int mSortBy;
    private int mAppWidgetId;
    private int mMaxLines;

    public NotesListViewFactory(Context context, Intent intent) {
        mContext = context;
        // When the extra is missing the id becomes INVALID_APPWIDGET_ID, and the preference
        // lookups below use that id as it is.
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        mSortBy = NotesWidgetConfigureActivity.loadSortByPref(mContext, mAppWidgetId);
        // The max-lines value is read only here. A change to it therefore shows only after a new
        // factory is built, while the sort order is reread on every data refresh.
        mMaxLines = NotesWidgetConfigureActivity.loadMaxLinesPref(mContext, mAppWidgetId);

        // The list is created here as well as in onCreate, so getCount returns 0 rather than
        // failing if the host asks before onCreate.
        mItems = new ArrayList<>();

        mDBNotesHelper = DBNotesHelper.getInstance(context);
        mNoteRepository = mDBNotesHelper.getNoteRepository();
    }

    @Override
    public void onCreate() {
        mItems = new ArrayList<>();
    }

    @Override
    public void onDataSetChanged() {
        mSortBy = NotesWidgetConfigureActivity.loadSortByPref(mContext, mAppWidgetId);
        // 4 means "use the sort order of the notes module"
        if (mSortBy == 4) {
            SharedPreferences preferences = mContext.getSharedPreferences("note_preference", Context.MODE_PRIVATE);
            // Falls back to order 1 when the notes module has stored no order. The resolved value,
            // not 4, is what reaches getSorted.
            mSortBy = preferences.getInt("nt_pref_key_order_by", 1);
        }
        // The same list object is cleared and refilled rather than replaced, so every callback
        // keeps reading one shared instance.
        mItems.clear();
        mItems.addAll(mNoteRepository.getSorted(mSortBy));
    }

    @Override
    public void onDestroy() {
        mItems.clear();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews rowView = new RemoteViews(mContext.getPackageName(), R.layout.wd_notes_widget_listview_item);
        // A position past the end, for example after a refresh shrank the list, yields a bare row
        // layout instead of an IndexOutOfBoundsException.
        if(mItems.size() > position){
            Note note = mItems.get(position);

            // Clearing the frame before adding means a row view reused by the host ends up with
            // exactly one indent child, not one per bind.
            rowView.removeAllViews(R.id.indent_frame);
            RemoteViews indent = new RemoteViews(mContext.getPackageName(), R.layout.indent_1);
            rowView.addView(R.id.indent_frame, indent);

            rowView.setTextViewText(R.id.tree_item_description, note.getPlainText());
            // setMaxLines is invoked by name on the TextView, so the configured cap applies to
            // each row's text.
            rowView.setInt(R.id.tree_item_description, "setMaxLines", mMaxLines);

            rowView.setTextColor(R.id.tree_item_description, Color.parseColor("#333333"));

            Intent intent = new Intent();
            intent.putExtra("operation", NotesWidgetProvider.UpdateWidgetService.OPERATION_OPEN);
            intent.putExtra("note_id", note.getId());
            rowView.setOnClickFillInIntent(R.id.notes_widget_listview_item_layout, intent);
        }
        return rowView;
    }

    @Override
    public RemoteViews getLoadingView() {
        return new RemoteViews(mContext.getPackageName(), R.layout.wd_notes_widget_listview_item);
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Returns -1 for out-of-range positions. Since hasStableIds is true, real rows are
        // identified by note id across refreshes.
        if(mItems.size() > position){
            Note note = mItems.get(position);
            return note.getId();
        }
        return -1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
