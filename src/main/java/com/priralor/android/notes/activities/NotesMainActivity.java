package com.priralor.android.notes.activities;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mobeta.android.dslv.DragSortListView;
import com.priralor.android.notes.database.DBNotesHelper;
import com.priralor.android.notes.database.repository.NoteRepository;
import com.priralor.android.notes.dialogs.SortDialog;
import com.priralor.android.notes.fragments.NotesPreferenceFragment;
import com.priralor.android.notes.models.Note;
import com.priralor.android.outlooksyncm.R;
import com.priralor.android.outlooksyncm.activities.EpimPreferenceActivity;
import com.priralor.android.outlooksyncm.dialogs.ChangeOrderDialog;
import com.priralor.android.outlooksyncm.dialogs.DeleteDialog;
import com.priralor.android.outlooksyncm.managers.WidgetsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Notes Main Activity: the list of notes in the chosen order.
 */
public class NotesMainActivity extends AppCompatActivity {
    public static final String ACTION_CONTENT_CHANGED = "notes_content_changed";
    public static final String EXTRA_UPDATE_JUST_NOW = "contents_changed";
    public static final String PREF_ORDER_BY = "nt_pref_key_order_by";

    private ListView mList;
    private List<Note> mNotes;
    private NoteRepository mNoteRepository;
    private BroadcastReceiver contentReceiver;
    private boolean flagToUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.nt_main_activity);
        setTitle(R.string.nt_app_label);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mNoteRepository = DBNotesHelper.getInstance(this).getNoteRepository();

        mList = findViewById(R.id.notes_list);
        mList.setEmptyView(findViewById(R.id.empty_list_view));
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startEditNoteActivity(mNotes.get(position));
            }
        });
        registerForContextMenu(mList);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startEditNoteActivity(null);
            }
        });

        contentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only an explicit false defers the refresh to onResume.
                if (!intent.getBooleanExtra(EXTRA_UPDATE_JUST_NOW, true)) {
                    flagToUpdate = true;
                    return;
                }
                updateActivity();
            }
        };
        registerReceiver(contentReceiver, new IntentFilter(ACTION_CONTENT_CHANGED));

        updateActivity();
    }

    /** The notes' settings file, shared with the editor and the notes widget. */
    static SharedPreferences getSettings(Context context) {
        return context.getSharedPreferences(NotesPreferenceFragment.PREF_FILE_NAME, MODE_PRIVATE);
    }

    static int getMaxLines(Context context) {
        return Integer.parseInt(getSettings(context).getString(
                context.getString(R.string.nt_settings_key_max_lines_notes), "2"));
    }

    private int getOrderBy() {
        return getSettings(this).getInt(PREF_ORDER_BY, 1);
    }

    private void updateActivity() {
        mNotes = mNoteRepository.getSorted(getOrderBy());
        mList.setAdapter(new NotesAdapter(this, mNotes));
        flagToUpdate = false;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.nt_main_menu, menu);
        super.onCreateOptionsMenu(menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                MenuItemCompat.collapseActionView(menu.findItem(R.id.menu_search));
                // false lets the SearchView start the searchable activity
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The order can be changed by hand only in the manual sort.
        menu.findItem(R.id.nt_menu_change_order).setVisible(getOrderBy() == 3);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.menu_sort) {
            sortNotes();
            return true;
        } else if (item.getItemId() == R.id.nt_menu_change_order) {
            changeOrder();
            return true;
        } else if (item.getItemId() == R.id.menu_settings) {
            startActivityForResult(new Intent(this, EpimPreferenceActivity.class), EpimPreferenceActivity.EPIM_PREF_REQUEST);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.nt_context_menu, menu);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        menu.setHeaderTitle(mNotes.get(info.position).getPlainText());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo) {
            Note note = mNotes.get(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
            if (item.getItemId() == R.id.nt_cmenu_edit_note) {
                startEditNoteActivity(note);
            } else if (item.getItemId() == R.id.nt_cmenu_delete_note) {
                deleteNote(note);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /* Starts NoteEditActivity; a null note creates a new one. */
    private void startEditNoteActivity(Note note) {
        Intent intent = new Intent(this, NoteEditActivity.class);
        if (note == null) {
            intent.putExtra(NoteEditActivity.OPERATION, NoteEditActivity.ADD_NOTE);
        } else {
            intent.putExtra(NoteEditActivity.OPERATION, NoteEditActivity.EDIT_NOTE);
            intent.putExtra(NoteEditActivity.NOTE_ID, note.getId());
        }
        startActivityForResult(intent, 17);
    }

    private void deleteNote(final Note note) {
        DeleteDialog dialog = new DeleteDialog(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mNoteRepository.delete(note, true);
                WidgetsManager.updateNoteWidgets(getApplicationContext());
                updateActivity();
            }
        });
        dialog.setMessage(getText(R.string.nt_sure_delete_note));
        dialog.show();
    }

    private void sortNotes() {
        SortDialog dialog = new SortDialog(this, new SortDialog.OnSortedListener() {
            @Override
            public void onSorted(int orderBy) {
                // commit is synchronous, so the reload below sees the new order.
                getSettings(NotesMainActivity.this).edit().putInt(PREF_ORDER_BY, orderBy).commit();
                updateActivity();
                // widgets in "as in the app" mode follow this order
                WidgetsManager.updateNoteWidgets(getApplicationContext());
            }
        }, getOrderBy());
        dialog.show();
    }

    /* Lets the notes be dragged into a new order, saved as their positions on OK. */
    private void changeOrder() {
        final NotesAdapter adapter = new NotesAdapter(this, new ArrayList<>(mNoteRepository.getSorted(3)));
        DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                Note note = adapter.getItem(from);
                adapter.remove(note);
                adapter.insert(note, to);
            }
        };
        ChangeOrderDialog dialog = new ChangeOrderDialog(adapter, dropListener, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    mNoteRepository.updatePosition(adapter.getItem(i).getId(), i);
                }
                updateActivity();
                WidgetsManager.updateNoteWidgets(getApplicationContext());
            }
        });
        dialog.show(getSupportFragmentManager(), "change_order_dialog");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Picks up a change announced with EXTRA_UPDATE_JUST_NOW false, e.g. a new max lines.
        if (flagToUpdate) {
            updateActivity();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null && (data.getBooleanExtra("theme_changed", false)
                || data.getBooleanExtra("language_changed", false))) {
            // Posted so recreate() runs after onActivityResult has returned.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    recreate();
                }
            });
        }

        if (requestCode == 17 && resultCode == RESULT_OK) {
            updateActivity();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(contentReceiver);
        super.onDestroy();
    }

    /**
     * Shows each note's text, cut to the "max lines" setting.
     */
    static class NotesAdapter extends ArrayAdapter<Note> {
        private final int mMaxLines;

        NotesAdapter(Context context, List<Note> notes) {
            super(context, android.R.layout.simple_list_item_1, notes);
            mMaxLines = getMaxLines(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
            view.setText(getItem(position).getPlainText());
            view.setMaxLines(mMaxLines);
            view.setEllipsize(TextUtils.TruncateAt.END);
            return view;
        }
    }
}
