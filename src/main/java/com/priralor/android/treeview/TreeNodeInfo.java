package com.priralor.android.treeview;

/**
 * What the adapter knows about one visible node: the node itself and its depth.
 */
public class TreeNodeInfo<T> {
    private final T id;
    private final int level;

    public TreeNodeInfo(T id, int level) {
        this.id = id;
        this.level = level;
    }

    public T getId() {
        return id;
    }

    public int getLevel() {
        return level;
    }
}
