package com.priralor.android.outlooksyncm;

import java.util.List;

/**
 * Listener that should be implemented to get notification about selection change.
 *
 */
public interface OnSelectionChangeListener<T> {
    /**
     * Receives the items that became selected and the items that were deselected.
     */
    public void onSelectChange(List<T> selectedItems, List<T> deselectedItems);
}
