/*
 * Base for RecyclerView adapters whose items live in a SortedList of EPIMBaseObject, kept sorted
 * by mComparator when set and otherwise by the items' own compareTo. The SortedList callback
 * forwards structural changes to protected hooks that by default call the matching notifyItem
 * methods, so subclasses can override them. Items are identified by getId: stable ids are enabled,
 * getItemId returns the id, and areItemsTheSame and getItemPosition match by id. Mutating methods
 * synchronize on mLock, and the notifications they trigger run inside that lock on the calling
 * thread.
 */
package com.priralor.android.outlooksyncm.adapters;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.priralor.android.outlooksyncm.EPIMBaseObject;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Objects;

public abstract class SortedListAdapter <T extends EPIMBaseObject, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected Context mContext;
    protected SortedList<T> mObjects;
    protected Comparator<T> mComparator;
    /**
     * Guards the mutating methods only; reads such as getItem and getItemCount are not
     * synchronized.
     */
    private final Object mLock = new Object();

    public SortedListAdapter(Context context, Class<T> clazz) {
        mContext = context;
        setHasStableIds(true);

        mObjects = new SortedList<T>(clazz, new SortedList.Callback<T>() {
            @Override
            public int compare(T o1, T o2) {
                if (mComparator != null)
                    return mComparator.compare(o1, o2);
                else
                    return o1.compareTo(o2);
            }

            @Override
            public void onInserted(int position, int count) {
                SortedListAdapter.this.onInserted(position, count);
            }

            @Override
            public void onRemoved(int position, int count) {
                SortedListAdapter.this.onRemoved(position, count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                SortedListAdapter.this.onMoved(fromPosition, toPosition);
            }

            @Override
            public void onChanged(int position, int count) {
                SortedListAdapter.this.onChanged(position, count);
            }

            @Override
            public boolean areContentsTheSame(T oldItem, T newItem) {
                // When an add or update finds the same item by id, this decides whether onChanged
                // is reported.
                return oldItem.equals(newItem);
            }

            @Override
            public boolean areItemsTheSame(T item1, T item2) {
                // A null id never matches, so items without an id are always inserted as new
                // entries instead of replacing one.
                if (item1.getId() == null || item2.getId() == null)
                    return false;
                else
                    return item1.getId().equals(item2.getId());
            }
        });
    }

    /**
     * The given list keeps its own callback, so sorting and notifications follow that callback;
     * mComparator and the hooks below are used only if it calls them.
     */
    public SortedListAdapter(Context context, Class<T> clazz, SortedList<T> list) {
        mContext = context;
        setHasStableIds(true);

        mObjects = list;
    }

    protected void onInserted(int position, int count) {
        notifyItemRangeInserted(position, count);
    }

    protected void onRemoved(int position, int count) {
        notifyItemRangeRemoved(position, count);
    }

    protected void onMoved(int fromPosition, int toPosition) {
        notifyItemMoved(fromPosition, toPosition);

    }

    protected void onChanged(int position, int count) {
        notifyItemRangeChanged(position, count);
    }

    public void setComparator(Comparator<T> comparator) {
        // Runs when the comparator instance differs, or when no comparator was set, so passing
        // null twice still re-sorts.
        if (mComparator == null || mComparator != comparator) {
            mComparator = comparator;

            mObjects.beginBatchedUpdates();
            // Each pass re-places items one index at a time; a move can shift an item past indexes
            // already visited, so the pass is repeated once per item, n times n calls in all,
            // batched so moves are reported together.
            for (int i = 0; i < mObjects.size(); i++) {
                for (int j = 0; j < mObjects.size(); j++) {
                    mObjects.recalculatePositionOfItemAt(j);
                }
            }
            mObjects.endBatchedUpdates();

            notifyDataSetChanged();
        }
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public int getItemCount() {
        return  mObjects.size();
    }

    public T getItem(int position) {
        // Only the upper bound is checked: an index at or past the size gives null.
        if(mObjects.size() > position) {
            return mObjects.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // Returns -1 for an out-of-range position or an item with a null id.
        if(mObjects.size() > position && mObjects.get(position).getId() != null) {
            return mObjects.get(position).getId();
        } else {
            return -1;
        }
    }

    /**
     * Linear scan matching by id, independent of sort order; through Objects.equals an item with a
     * null id matches the first stored item whose id is null.
     */
    public int getItemPosition(T item) {
        for (int i = 0; i < mObjects.size(); i++) {
            if (Objects.equals(item.getId(), mObjects.get(i).getId())) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Searches using the current ordering, so it depends on the comparator, unlike
     * getItemPosition.
     */
    public int indexOf(T item) {
        return mObjects.indexOf(item);
    }

    /**
     * Returns the position at which the item now sits; an item with the same id replaces the
     * stored one.
     */
    public int add(T object) {
        synchronized (mLock) {
            return mObjects.add(object);
        }
    }

    /**
     * The item may move if its sort key changed, with the move reported through onMoved.
     */
    public void updateItemAt(int index, T item) {
        synchronized (mLock) {
            mObjects.updateItemAt(index, item);
        }
    }

    /**
     * Finds the stored item by id and replaces it there; when no item has that id, nothing
     * changes.
     */
    public void updateItem(T item) {
        synchronized (mLock) {
            int pos = getItemPosition(item);
            if (pos >= 0) {
                mObjects.updateItemAt(pos, item);
            }
        }
    }

    public void addAll(Collection<T> newObjects) {
        synchronized (mLock) {
            mObjects.addAll(newObjects);
        }
    }

    /**
     * Wraps the array and sorts it in through the collection overload.
     */
    public void addAll(T[] newObjects) {
        addAll(Arrays.asList(newObjects));
    }

    /**
     * Returns false when the item is not in the list.
     */
    public boolean remove(T object) {
        synchronized (mLock) {
            return mObjects.remove(object);
        }
    }

    public T removeItemAt(int index) {
        synchronized (mLock) {
            return mObjects.removeItemAt(index);
        }
    }

    public void clear() {
        synchronized (mLock) {
            mObjects.clear();
        }
    }

}
