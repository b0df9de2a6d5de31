package com.priralor.android.notes.activities;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.priralor.android.notes.database.DBNotesHelper;
import com.priralor.android.notes.models.Note;
import com.priralor.android.outlooksyncm.R;
import com.priralor.android.outlooksyncm.dialogs.DeleteDialog;
import com.priralor.android.outlooksyncm.managers.WidgetsManager;

import java.util.List;

public class SearchActivity extends AppCompatActivity {
    public static final String TAG = "NotesSearchActivity";
    private ListView mList;
    private List<Note> mNotes;

    private DBNotesHelper mDBHelper;

    private BroadcastReceiver contentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only marks the list stale; the reload waits for onResume.
            flagToUpdate = true;
        }
    };

    private SearchView mSearchView;
    private String mQuery;

    /** Holds the results, the scroll position and the pending-refresh flag across a configuration change. */
    private class LastConfiguration {
        List<Note> list;
        boolean flagToUpdate;
        int positionFocus;
        String query;

        public LastConfiguration(int positionFocus, List<Note> list, boolean flagToUpdate, String query) {
            this.positionFocus = positionFocus;
            this.list = list;
            this.flagToUpdate = flagToUpdate;
            this.query = query;
        }
    }

    private int positionFocus;
    private boolean flagToUpdate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nt_search_view);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP |
                ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_TITLE);

        mDBHelper = DBNotesHelper.getInstance(this);
        mList = findViewById(R.id.notes_list);

        // After a configuration change the retained results are shown without a new query.
        LastConfiguration config = (LastConfiguration) getLastCustomNonConfigurationInstance();
        if (config != null) {
            positionFocus = config.positionFocus;
            mNotes = config.list;
            flagToUpdate = config.flagToUpdate;
            mQuery = config.query;
            if (mNotes != null) {
                updateForm();
            }
        } else {
            positionFocus = 0;
            flagToUpdate = false;
            doSearchQuery(getIntent());
        }
        registerReceiver(contentReceiver, new IntentFilter(NotesMainActivity.ACTION_CONTENT_CHANGED));
    }

    @Override
    protected void onResume() {
        if (flagToUpdate && mQuery != null) {
            flagToUpdate = false;
            updateActivity();
        }
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        doSearchQuery(intent);
    }

    private void doSearchQuery(Intent queryIntent) {
        // A non-search intent leaves mNotes null, which onCreateOptionsMenu checks for.
        if (!Intent.ACTION_SEARCH.equals(queryIntent.getAction())) {
            Log.i(TAG, "intent NOT for search");
            return;
        }
        mQuery = queryIntent.getStringExtra(SearchManager.QUERY);
        updateActivity();
    }

    private void updateForm() {
        mList.setAdapter(new NotesMainActivity.NotesAdapter(this, mNotes));
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startEditActivity(mNotes.get(position));
            }
        });
        mList.setEmptyView(findViewById(R.id.empty_list_view));
        registerForContextMenu(mList);

        if (!mNotes.isEmpty()) {
            mList.setSelection(Math.min(positionFocus, mList.getCount() - 1));
        }
    }

    private void updateActivity() {
        mNotes = mDBHelper.searchNotes(mQuery);
        updateForm();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.nt_context_menu, menu);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        menu.setHeaderTitle(mNotes.get(info.position).getPlainText());
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        if (item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo) {
            Note note = mNotes.get(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
            if (item.getItemId() == R.id.nt_cmenu_edit_note) {
                startEditActivity(note);
            } else if (item.getItemId() == R.id.nt_cmenu_delete_note) {
                deleteNote(note);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.nt_menu_search, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        mSearchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
        // The search field opens expanded, so typing can start at once.
        MenuItemCompat.expandActionView(menu.findItem(R.id.menu_search));
        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.menu_search), new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search action closes the whole screen.
                SearchActivity.this.finish();
                return false;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return false;
            }
        });

        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        mSearchView.setIconifiedByDefault(true);
        mSearchView.setIconified(false);
        mSearchView.setQueryRefinementEnabled(true);
        mSearchView.setQuery(mQuery, false);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // false lets the SearchView send a search intent to this activity
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                mQuery = newText;
                // Blank text keeps the previous results on screen.
                if ((newText != null) && (newText.trim().length() != 0)) {
                    updateActivity();
                }
                return true;
            }
        });

        // With no results, the soft keyboard is shown so a query can be typed.
        if ((mNotes != null) && (!mNotes.isEmpty())) {
            mSearchView.clearFocus();
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.menu_search) {
            onSearchRequested();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSearchRequested() {
        mSearchView.setIconified(false);
        mSearchView.setQuery(mQuery, false);
        return true;
    }

    private void startEditActivity(Note note) {
        Intent intent = new Intent(this, NoteEditActivity.class);
        intent.putExtra(NoteEditActivity.OPERATION, NoteEditActivity.EDIT_NOTE);
        intent.putExtra(NoteEditActivity.NOTE_ID, note.getId());
        startActivityForResult(intent, 17);
    }

    private void deleteNote(final Note note) {
        DeleteDialog dialog = new DeleteDialog(this, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mDBHelper.getNoteRepository().delete(note, true);
                WidgetsManager.updateNoteWidgets(getApplicationContext());
                updateActivity();
                updateMainContent();
            }
        });
        dialog.setMessage(getText(R.string.nt_sure_delete_note));
        dialog.show();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return new LastConfiguration(mList.getFirstVisiblePosition(), mNotes, flagToUpdate, mQuery);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 17 && resultCode == RESULT_OK) {
            updateActivity();
            updateMainContent();
        }
    }

    /* Tells the notes list to reload when it is shown again. */
    private void updateMainContent() {
        Intent intent = new Intent(NotesMainActivity.ACTION_CONTENT_CHANGED);
        intent.putExtra(NotesMainActivity.EXTRA_UPDATE_JUST_NOW, false);
        sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(contentReceiver);
        super.onDestroy();
    }
}
