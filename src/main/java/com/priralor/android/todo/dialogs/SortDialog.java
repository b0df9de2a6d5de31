package com.priralor.android.todo.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.priralor.android.outlooksyncm.R;
import com.priralor.android.todo.fragments.ToDoPreferenceFragment;

import java.util.ArrayList;

public class SortDialog extends DialogFragment {
    /**
     * An arrow marks the direction of the active column; the check mark marks an active option
     * that has no direction.
     */
    public static final String UP_ARROW = "\u2191";
    public static final String DOWN_ARROW = "\u2193";
    public static final String CHECK_MARK = "\u2713";

    private final static String SORT_BY = "SortBy";
    private final static String WIDGET = "Widget";
    private final static String WITH_MANUAL = "WithManual";
    private final static String WITH_GOOGLE = "WithGoogle";

    /**
     * Row labels in display order; sortSelected depends on exactly this order to map a tapped
     * position back to a sort code.
     */
    private ArrayList<String> mItems;
    private OnSortedListener mCallback;

    /**
     * Starts as the code passed to newInstance; sortSelected replaces or negates it and hands the
     * result to the listener.
     */
    private int mSortBy;
    private boolean mWithGoogle;
    private boolean mWidget;
    private boolean mWithManual;

    /**
     * The flags go into the arguments bundle, so onCreate can read them again when the system
     * recreates the fragment.
     */
    public static SortDialog newInstance(int sortBy, boolean withGoogle, boolean widget, boolean withManual) {

        SortDialog sortDialog = new SortDialog();
        Bundle args = new Bundle();
        args.putInt(SORT_BY, sortBy);
        args.putBoolean(WITH_GOOGLE, withGoogle);
        args.putBoolean(WIDGET, widget);
        args.putBoolean(WITH_MANUAL, withManual);
        sortDialog.setArguments(args);
        return sortDialog;
    }

    public interface OnSortedListener {
        void onSorted(int sortBy);
    }

    public void setCallback(OnSortedListener callback) {
        mCallback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSortBy = getArguments().getInt(SORT_BY);
        mWithGoogle = getArguments().getBoolean(WITH_GOOGLE);
        mWithManual = getArguments().getBoolean(WITH_MANUAL);
        mWidget = getArguments().getBoolean(WIDGET);

        mItems = new ArrayList<String>();
        String asInTheApp = getString(R.string.td_as_in_the_app);
        String sortGoogle = getString(R.string.td_sort_google);
        String title = getString(R.string.title_label);
        String startDate = getString(R.string.start_date_label);
        String dueDate = getString(R.string.due_date_label);
        String priority = getString(R.string.priority_label);
        String manually = getString(R.string.td_manually_label);
        String timeLabel = getString(R.string.td_sort_time);
        // Only the row that matches the current code gets a marker; an unknown code leaves every
        // label plain.
        switch (mSortBy) {
            case ToDoPreferenceFragment.SORT_BY_GOOGLE:
                sortGoogle = sortGoogle + " " + CHECK_MARK;
                break;
            case ToDoPreferenceFragment.SORT_BY_TITLE_UP:
                title = title + " " + UP_ARROW;
                break;
            case ToDoPreferenceFragment.SORT_BY_TITLE_DOWN:
                title = title + " " + DOWN_ARROW;
                break;
            case ToDoPreferenceFragment.SORT_BY_START_DATE_UP:
                startDate = startDate + " " + UP_ARROW;
                break;
            case ToDoPreferenceFragment.SORT_BY_START_DATE_DOWN:
                startDate = startDate + " " + DOWN_ARROW;
                break;
            case ToDoPreferenceFragment.SORT_BY_DUE_DATE_UP:
                dueDate = dueDate + " " + UP_ARROW;
                break;
            case ToDoPreferenceFragment.SORT_BY_DUE_DATE_DOWN:
                dueDate = dueDate + " " + DOWN_ARROW;
                break;
            case ToDoPreferenceFragment.SORT_AS_IN_THE_APP:
                asInTheApp = asInTheApp + " " + CHECK_MARK;
                break;
            case ToDoPreferenceFragment.SORT_BY_PRIORITY_UP:
                priority = priority + " " + UP_ARROW;
                break;
            case ToDoPreferenceFragment.SORT_BY_PRIORITY_DOWN:
                priority = priority + " " + DOWN_ARROW;
                break;
            case ToDoPreferenceFragment.SORT_BY_TIME_UP:
                timeLabel = timeLabel + " " + UP_ARROW;
                break;
            case ToDoPreferenceFragment.SORT_BY_TIME_DOWN:
                timeLabel = timeLabel + " " + DOWN_ARROW;
                break;
            case ToDoPreferenceFragment.SORT_MANUALLY:
                manually = manually + " " + CHECK_MARK;
                break;
            default:
                //should not happen
                break;
        }

        // Optional rows sit at the ends of the list: as-in-the-app first (widget only), then
        // Google (withGoogle only), then the fixed rows from title to time, and manually last
        // (withManual only). sortSelected's arithmetic assumes this layout.
        if (mWidget) {
            mItems.add(asInTheApp);
        }
        if (mWithGoogle) {
            mItems.add(sortGoogle);
        }
        mItems.add(title);
        mItems.add(startDate);
        mItems.add(dueDate);
        mItems.add(priority);
        mItems.add(timeLabel);
        if (mWithManual) {
            mItems.add(manually);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The list is the dialog's whole content, so a tap applies the choice and closes the
        // dialog at once; there is no OK button, and Cancel only dismisses.
        ListView listView = new ListView(getActivity());
        listView.setAdapter(new ArrayAdapter(getActivity(),
                android.R.layout.simple_list_item_1, mItems));
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                sortSelected(position);
                SortDialog.this.dismiss();
            }
        });
        listView.setDivider(null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.sort_label)
                .setView(listView)
                .setNegativeButton(R.string.cancel, null);
        return builder.create();
    }

    /**
     * Undoes each optional row's offset in turn, then swaps time and manually. Example without the
     * widget but with Google: position 5 (time) is not shifted, gets no skip because 5 < 6, and
     * swaps to 7 = SORT_BY_TIME_DOWN; position 6 (manually) skips to 7 and swaps to 5 =
     * SORT_MANUALLY.
     */
    private void sortSelected(int which) {

        // With the widget row at position 0, that row becomes 6 with Google, or 5 without Google,
        // which the later increment raises to 6; either way it ends as SORT_AS_IN_THE_APP. Other
        // positions move down by one, except the last row (7 with Google, 6 without), which the
        // later steps turn into SORT_MANUALLY.
        if (mWidget) {
            if (which == 0) {
                if (mWithGoogle) {
                    which = ToDoPreferenceFragment.SORT_AS_IN_THE_APP;
                } else {
                    which = ToDoPreferenceFragment.SORT_MANUALLY;
                }
            } else {
                if (mWithGoogle && which < ToDoPreferenceFragment.SORT_BY_TIME_DOWN
                        || which < ToDoPreferenceFragment.SORT_AS_IN_THE_APP) {
                    which--;
                }
            }
        }

        // Without a Google row, title sits at position 0 instead of 1, so every position moves up
        // by one.
        if (!mWithGoogle) {
            which++;
        }

        // Code 6 is SORT_AS_IN_THE_APP, which has no row outside the widget, so positions from 6
        // upward step over it.
        if (!mWidget && which >= ToDoPreferenceFragment.SORT_AS_IN_THE_APP) {
            which++;
        }

        // The rows list time before manually, but their codes are 7 and 5, so the two values are
        // exchanged here.
        if (which == ToDoPreferenceFragment.SORT_MANUALLY) {
            which = ToDoPreferenceFragment.SORT_BY_TIME_DOWN;
        } else if (which == ToDoPreferenceFragment.SORT_BY_TIME_DOWN) {
            which = ToDoPreferenceFragment.SORT_MANUALLY;
        }

        // Codes 5 and 6 have no direction and are taken as they are. Picking the column already in
        // use negates the code: with TITLE_DOWN (1) active, a tap on title gives 1, which equals
        // |1|, so the result is -1; a second tap returns it to 1. A newly picked column starts
        // with its positive code. Google (0) negated stays 0.
        if (which >= ToDoPreferenceFragment.SORT_MANUALLY && which < ToDoPreferenceFragment.SORT_BY_TIME_DOWN) {
            mSortBy = which;
        } else  if (which == Math.abs(mSortBy)) {
            // reverse the sort direction
            mSortBy = -mSortBy;
        } else {
            mSortBy = which;
        }

        mCallback.onSorted(mSortBy);
    }
}
