/*
 * Feeds a spinner of recurrence labels whose item ids are the map's keys, in insertion order. An
 * optional custom label can be appended, and it stays present across setValues calls.
 */
package com.priralor.android.todo.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.priralor.android.outlooksyncm.R;
import com.priralor.android.todo.models.TRecurrence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * Spinner of recurrence labels keyed by type id in map order; an optional custom entry can be
 * added under key TYPE_CUSTOM.
 */
public class SelectRecurrenceAdapter extends ArrayAdapter<String> {
    
    /**
     * Lets the owner react when the spinner redraws its closed view after the drop-down was
     * opened, usually when an entry was picked.
     */
    public interface onViewChangeListener {

        void onViewChange(int position);
    }
    private static String custom;

    private LinkedHashMap<Integer, String> mValues;
    private boolean isCustom;
    /**
     * Cleared when the drop-down is shown; the next getView fires the listener once and sets it
     * back. Without a listener the flag stays cleared.
     */
    private boolean isSelected;
    protected onViewChangeListener mViewChangeListener = null;
    
    public SelectRecurrenceAdapter(Context context, int textViewResourceId, LinkedHashMap<Integer, String> map) {
        super(context, textViewResourceId, new ArrayList<String>(map.values()));
        this.isSelected = true;
        this.mValues = map;
        this.custom = context.getResources().getString(R.string.recurrence_type_custom);
        this.isCustom = false;
    }
    
    public void setOnViewChangeListener(SelectRecurrenceAdapter.onViewChangeListener listener) {

        mViewChangeListener = listener;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!this.isSelected && mViewChangeListener != null) {
            this.mViewChangeListener.onViewChange(position);
            this.isSelected = true;
        }
        return super.getView(position, convertView, parent);
    }
    
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        this.isSelected = false;
        return super.getDropDownView(position, convertView, parent);
    }
    
    @Override
    public long getItemId(int position) {
        Integer[] keys = mValues.keySet().toArray(new Integer[0]);
        // Converts the position into the type key at the same place in map order. This relies on
        // the adapter's items and the map's values staying in the same order.
        return (int) keys[position];
    }

    public void setValues(LinkedHashMap<Integer, String> newValues) {
        this.mValues = newValues;
        Collection<String> list = newValues.values();
        if (!isEmpty()) {
            clear();
        }
        for (String val : list) {
            add(val);
        }
        // isCustom is reset first so that addCustomItem passes its guard and appends the custom
        // entry again, this time into the new map.
        if (this.isCustom) {
            this.isCustom = false;
            addCustomItem();
        }
        notifyDataSetChanged();
    }
    
    public void addCustomItem() {
        if (!this.isCustom) {
            add(this.custom);
            // A new key goes to the end of the LinkedHashMap, so its position matches the item
            // just added to the adapter.
            this.mValues.put(TRecurrence.TYPE_CUSTOM, this.custom);
            this.isCustom = true;
            notifyDataSetChanged();
        }
    }
    
    public void removeCustomItem() {
        if (this.isCustom) {
            // The label is removed by string equality, taking the first matching item in the
            // adapter.
            remove(this.custom);
            this.mValues.remove(Integer.valueOf(TRecurrence.TYPE_CUSTOM));
            this.isCustom = false;
            notifyDataSetChanged();
        }
    }
}
