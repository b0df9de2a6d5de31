package com.priralor.android.treeview;

import android.database.DataSetObserver;

import java.util.List;

/**
 * Holds the nodes of a tree in display order and tells its observers when they change.
 */
public interface TreeStateManager<T> {

    /**
     * Adds newChild under parent (null: top level) right after afterChild (null: as the last one).
     */
    void addAfterChild(T parent, T newChild, T afterChild);

    /**
     * Removes the node and everything under it.
     */
    void removeNodeRecursively(T node);

    /**
     * Exchanges the places of two visible nodes.
     */
    void swapNodes(int positionOne, int positionTwo);

    List<T> getVisibleList();

    TreeNodeInfo<T> getNodeInfo(T node);

    /**
     * Tells the observers to redraw.
     */
    void refresh();

    void registerDataSetObserver(DataSetObserver observer);
}
