/*
 * Shows a list in a dialog whose rows can be dragged to reorder them. The caller's adapter and
 * drop listener go straight onto the DragSortListView, so the caller's code handles each drop. OK
 * runs the caller's onChange listener, and Cancel just closes the dialog.
 */
package com.priralor.android.outlooksyncm.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.priralor.android.outlooksyncm.R;
import com.mobeta.android.dslv.DragSortListView;

public class ChangeOrderDialog extends DialogFragment {

  protected ListAdapter mAdapter;
  protected DragSortListView.DropListener mDropListener;
  protected DialogInterface.OnClickListener mOnChange;

  /**
   * Leaves the adapter and both listeners null; the other constructor supplies them.
   */
  public ChangeOrderDialog() {
  }

  public ChangeOrderDialog(ListAdapter adapter, DragSortListView.DropListener dropListener,
                           DialogInterface.OnClickListener onChange) {
    mAdapter = adapter;
    mDropListener = dropListener;
    mOnChange = onChange;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    LayoutInflater inflater = getActivity().getLayoutInflater();
    View root = inflater.inflate(R.layout.dslv_main, null);
    DragSortListView listView = root.findViewById(android.R.id.list);

    listView.setDropListener(mDropListener);
    listView.setAdapter(mAdapter);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.change_order_label)
        .setView(root)
        .setCancelable(true)
        .setNegativeButton(R.string.cancel, null)
        .setPositiveButton(R.string.ok, mOnChange);
    return builder.create();
  }
}
