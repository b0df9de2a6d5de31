/*
 * Keeps a tree in memory as ordered child lists per parent plus a child-to-parent map, with
 * parentless nodes in topLevel. Each mutator ends in changed(), which drops the cached visible
 * list and notifies observers. getVisibleList then rebuilds that list lazily in depth-first
 * pre-order. swapNodes takes positions in this flattened list.
 */
package com.priralor.android.treeview;

import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tree kept in memory: each node's children in order; every node is shown (nothing collapses).
 */
public class InMemoryTreeStateManager<T> implements TreeStateManager<T> {
    private final Map<T, List<T>> children = new HashMap<>();
    private final Map<T, T> parents = new HashMap<>();
    private final List<T> topLevel = new ArrayList<>();
    private final List<DataSetObserver> observers = new ArrayList<>();
    private List<T> visibleCache;

    @Override
    public synchronized void addAfterChild(T parent, T newChild, T afterChild) {
        List<T> siblings = childrenOf(parent);
        // A null afterChild appends. An afterChild not in the list gives indexOf -1, so index 0
        // puts newChild first.
        int index = afterChild == null ? siblings.size() : siblings.indexOf(afterChild) + 1;
        siblings.add(index, newChild);
        // Top-level nodes get no parents entry, and a missing entry is what marks a node as top
        // level.
        if (parent != null) {
            parents.put(newChild, parent);
        }
        changed();
    }

    @Override
    public synchronized void removeNodeRecursively(T node) {
        // Iterates a copy because the recursion removes each child from this list. Children go
        // before their parent, and each removed node fires changed().
        for (T child : new ArrayList<>(childrenOf(node))) {
            removeNodeRecursively(child);
        }
        // For a top-level node parents.remove returns null, so childrenOf yields topLevel.
        childrenOf(parents.remove(node)).remove(node);
        children.remove(node);
        changed();
    }

    @Override
    public synchronized void swapNodes(int positionOne, int positionTwo) {
        List<T> visible = getVisibleList();
        T one = visible.get(positionOne);
        T two = visible.get(positionTwo);
        List<T> siblingsOne = childrenOf(parents.get(one));
        List<T> siblingsTwo = childrenOf(parents.get(two));
        int indexOne = siblingsOne.indexOf(one);
        int indexTwo = siblingsTwo.indexOf(two);
        // Each node takes the other's slot and parent. Child lists stay keyed by node, so subtrees
        // move with them.
        siblingsOne.set(indexOne, two);
        siblingsTwo.set(indexTwo, one);
        T parentOne = parents.remove(one);
        T parentTwo = parents.remove(two);
        // Only non-null parents are stored, so a node moved to top level stays absent from
        // parents.
        if (parentTwo != null) {
            parents.put(one, parentTwo);
        }
        if (parentOne != null) {
            parents.put(two, parentOne);
        }
        changed();
    }

    @Override
    public synchronized List<T> getVisibleList() {
        if (visibleCache == null) {
            visibleCache = new ArrayList<>();
            addVisible(topLevel);
        }
        return visibleCache;
    }

    @Override
    public synchronized TreeNodeInfo<T> getNodeInfo(T node) {
        int level = 0;
        // Level counts ancestors: a top-level node is 0 and its child is 1.
        for (T parent = parents.get(node); parent != null; parent = parents.get(parent)) {
            level++;
        }
        return new TreeNodeInfo<>(node, level);
    }

    @Override
    public void refresh() {
        // Iterates a copy so an observer that registers another does not disturb the loop.
        for (DataSetObserver observer : new ArrayList<>(observers)) {
            observer.onChanged();
        }
    }

    @Override
    public synchronized void registerDataSetObserver(DataSetObserver observer) {
        observers.add(observer);
    }

    private List<T> childrenOf(T parent) {
        if (parent == null) {
            return topLevel;
        }
        List<T> list = children.get(parent);
        if (list == null) {
            // Creates and stores an empty list on the first lookup, so even a read adds a map
            // entry.
            list = new ArrayList<>();
            children.put(parent, list);
        }
        return list;
    }

    private void addVisible(List<T> nodes) {
        for (T node : nodes) {
            visibleCache.add(node);
            List<T> list = children.get(node);
            if (list != null) {
                addVisible(list);
            }
        }
    }

    private void changed() {
        visibleCache = null;
        refresh();
    }
}
