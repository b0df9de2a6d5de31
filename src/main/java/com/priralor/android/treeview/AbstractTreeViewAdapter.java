package com.priralor.android.treeview;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * List adapter over the visible nodes of a TreeStateManager: new rows come from getNewChildView,
 * recycled ones go through updateView, both are indented by calculateIndentation.
 */
public abstract class AbstractTreeViewAdapter<T> extends BaseAdapter {
    protected final TreeStateManager<T> treeStateManager;
    private final Activity activity;

    public AbstractTreeViewAdapter(Activity activity, TreeStateManager<T> treeStateManager, int numberOfLevels) {
        this.activity = activity;
        this.treeStateManager = treeStateManager;
        treeStateManager.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    protected Activity getActivity() {
        return activity;
    }

    public abstract View getNewChildView(TreeNodeInfo<T> treeNodeInfo);

    public abstract View updateView(View view, TreeNodeInfo<T> treeNodeInfo);

    protected abstract int calculateIndentation(TreeNodeInfo<T> node);

    public abstract void onCollapsed(TreeNodeInfo<T> treeNodeInfo);

    public abstract void onExpanded(TreeNodeInfo<T> treeNodeInfo);

    @Override
    public int getCount() {
        return treeStateManager.getVisibleList().size();
    }

    @Override
    public Object getItem(int position) {
        return getTreeId(position);
    }

    public T getTreeId(int position) {
        return treeStateManager.getVisibleList().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TreeNodeInfo<T> nodeInfo = treeStateManager.getNodeInfo(getTreeId(position));
        View view = convertView == null ? getNewChildView(nodeInfo) : updateView(convertView, nodeInfo);
        decorateItem(view, nodeInfo);
        return view;
    }

    /**
     * Indents the row by its level.
     */
    public void decorateItem(View view, TreeNodeInfo<T> node) {
        view.setPadding(calculateIndentation(node), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
    }

    /**
     * Row taps: nodes are always shown expanded, so a tap changes nothing in the tree.
     */
    public void handleItemClick(View view, Object id) {
    }

    /**
     * Called while a row is dragged past its neighbour (direction 0 down, 1 up): the two nodes
     * exchange places.
     */
    public void swapElements(int indexOne, int indexTwo, int direction) {
        treeStateManager.swapNodes(indexOne, indexTwo);
    }

    public void refresh() {
        treeStateManager.refresh();
    }
}
