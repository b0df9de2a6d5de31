package com.priralor.android.outlooksyncm.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.priralor.android.outlooksyncm.R;

/**
 * ListView whose rows are reordered by dragging their R.id.drag handle: each time the finger
 * passes a neighbouring row, the two rows swap (direction 0 moving down, 1 moving up).
 */
public class SwapListView extends ListView {

    public interface SwapElement {
        void swap(int firstPosition, int secondPosition, int direction);
    }

    private int mDragPosition = INVALID_POSITION;

    public SwapListView(Context context) {
        super(context);
    }

    public SwapListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwapListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Swaps the rows at the two adjacent positions; the adapter does the work.
     */
    protected void onSwap(int firstPosition, int secondPosition, int direction) {
        ((SwapElement) getAdapter()).swap(firstPosition, secondPosition, direction);
    }

    /**
     * The dragged row has been dropped.
     */
    protected void onSwapEnd() {
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            int position = pointToPosition((int) ev.getX(), (int) ev.getY());
            if (position != INVALID_POSITION && isOnHandle(getChildAt(position - getFirstVisiblePosition()), ev)) {
                mDragPosition = position;
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragPosition == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                int position = pointToPosition((int) ev.getX(), (int) ev.getY());
                if (position != INVALID_POSITION) {
                    while (mDragPosition < position) {
                        onSwap(mDragPosition, mDragPosition + 1, 0);
                        mDragPosition++;
                    }
                    while (mDragPosition > position) {
                        onSwap(mDragPosition, mDragPosition - 1, 1);
                        mDragPosition--;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragPosition = INVALID_POSITION;
                onSwapEnd();
                break;
        }
        return true;
    }

    private boolean isOnHandle(View row, MotionEvent ev) {
        View handle = row == null ? null : row.findViewById(R.id.drag);
        if (handle == null || handle.getVisibility() != VISIBLE) {
            return false;
        }
        Rect rect = new Rect();
        handle.getHitRect(rect);
        // the handle's rectangle in list coordinates
        for (View parent = (View) handle.getParent(); parent != row; parent = (View) parent.getParent()) {
            rect.offset(parent.getLeft(), parent.getTop());
        }
        rect.offset(row.getLeft(), row.getTop());
        return rect.contains((int) ev.getX(), (int) ev.getY());
    }
}
