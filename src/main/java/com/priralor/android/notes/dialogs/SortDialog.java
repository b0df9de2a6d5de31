/*
 * Dialog that lists sort choices and reports the chosen sort code through OnSortedListener. The
 * constructor builds one label per choice, marks the current code with an arrow or a check mark,
 * and shows the labels in a ListView. A tap turns the row into a code in sortSelected, calls back,
 * and closes the dialog. Codes 1 and 2 stand for text and time, with their negatives reversing
 * direction; 3 is manual order and 4 is the optional extra row.
 */
package com.priralor.android.notes.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.priralor.android.outlooksyncm.R;

import java.util.ArrayList;

public class SortDialog extends AlertDialog {

    public static final String UP_ARROW = "\u2191";     //up arrow
    public static final String DOWN_ARROW = "\u2193";   //down arrow
    public static final String CHECK_MARK = "\u2713";   //check mark
    /**
     * Current sort code; sortSelected flips its sign when the row for the same code is tapped
     * again.
     */
    private int mOrderBy;
    private final OnSortedListener mCallback;

    public SortDialog(Context context, OnSortedListener callback, int orderBy) {
        this(context, callback, orderBy, false);
    }

    /**
     * showTimeOrder adds a fourth row that maps to code 4.
     */
    public SortDialog(Context context, OnSortedListener callback, int orderBy, boolean showTimeOrder) {
        super(context);
        mCallback = callback;
        mOrderBy = orderBy;

        setTitle(R.string.nt_sort_by);

        //cancel button
        // A null listener still closes the dialog when Cancel is pressed.
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.cancel), (DialogInterface.OnClickListener) null);

        ArrayList<String> sortMethods = new ArrayList<>();
        String label;

        //sort by name
        label = context.getString(R.string.title_label);
        // Code 1 shows a down arrow and -1 an up arrow; any other code leaves the label unmarked.
        if (orderBy == 1) {
            label += " " + DOWN_ARROW;
        } else if (orderBy == -1) {
            label += " " + UP_ARROW;
        }
        sortMethods.add(label);

        //sort by time
        label = context.getString(R.string.nt_sort_time);
        if (orderBy == 2) {
            label += " " + DOWN_ARROW;
        } else if (orderBy == -2) {
            label += " " + UP_ARROW;
        }
        sortMethods.add(label);

        //sort manual
        label = context.getString(R.string.nt_manually_label);
        if (orderBy == 3) {
            label += " " + CHECK_MARK;
        }
        sortMethods.add(label);

        // The fourth row exists only when showTimeOrder is true, so list position 3 can only be
        // tapped in that case.
        if (showTimeOrder) {
            label = context.getString(R.string.td_as_in_the_app);
            if (orderBy == 4) {
                label += " " + CHECK_MARK;
            }
            sortMethods.add(label);
        }

        ArrayAdapter<String> sortMethodsAdapter = new ArrayAdapter<>(context,
                android.R.layout.simple_list_item_1, sortMethods);

        ListView sortMethodsListView = new ListView(context);
        sortMethodsListView.setAdapter(sortMethodsAdapter);
        sortMethodsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                sortSelected(position);
                // sortSelected runs first, so the listener receives the new code before the dialog
                // closes.
                dismiss();
            }
        });
        setView(sortMethodsListView);
    }

    /**
     * List positions are zero-based, so adding one turns rows 0 to 3 into codes 1 to 4. Rows for 3
     * and 4 always set that fixed code. Tapping the row that matches the current code in magnitude
     * flips its direction: with current 1, tapping row 0 gives pos 1, so the code becomes -1, and
     * tapping again gives 1. Tapping a different row starts at its positive code: with current -1,
     * tapping row 1 gives 2.
     */
    private void sortSelected(int pos) {
        pos++;
        if (pos == 3) {
            mOrderBy = 3;
        } else if (pos == 4) {
            mOrderBy = 4;
        } else if (pos == Math.abs(mOrderBy)) {
            mOrderBy = -mOrderBy;
        } else {
            mOrderBy = pos;
        }
        mCallback.onSorted(mOrderBy);
    }

    public interface OnSortedListener {
        public void onSorted(int orderBy);
    }

}
