package com.priralor.android.treeview;

import android.content.Context;
import android.util.AttributeSet;

import com.priralor.android.outlooksyncm.widgets.SwapListView;

/**
 * List of an AbstractTreeViewAdapter's rows; rows dragged by their R.id.drag handle are moved
 * through the adapter's swapElements, and the swap listener hears when the drag ends.
 */
public class TreeViewList extends SwapListView {

    public interface OnSwapListener {
        void onSwapEnd();
    }

    private OnSwapListener mSwapListener;

    public TreeViewList(Context context) {
        super(context);
    }

    public TreeViewList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TreeViewList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSwapListener(OnSwapListener listener) {
        mSwapListener = listener;
    }

    @Override
    protected void onSwap(int firstPosition, int secondPosition, int direction) {
        ((AbstractTreeViewAdapter<?>) getAdapter()).swapElements(firstPosition, secondPosition, direction);
    }

    @Override
    protected void onSwapEnd() {
        if (mSwapListener != null) {
            mSwapListener.onSwapEnd();
        }
    }
}
