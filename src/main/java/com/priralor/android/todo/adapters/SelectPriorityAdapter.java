package com.priralor.android.todo.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priralor.android.outlooksyncm.R;
import com.priralor.android.todo.models.Priority;

/**
 * Priority spinner: HIGH, MEDIUM, LOW, each row with its icon from priority_images and its label
 * from td_priority_labels (indexed by the priority id).
 */
public class SelectPriorityAdapter extends ArrayAdapter<Priority> {

    private final String[] mLabels;
    private final TypedArray mImages;

    public SelectPriorityAdapter(Context context) {
        super(context, R.layout.td_category_item, Priority.values());
        mLabels = context.getResources().getStringArray(R.array.td_priority_labels);
        mImages = context.getResources().obtainTypedArray(R.array.priority_images);
    }

    /**
     * Index in priority_images of a priority id: the images run from the highest stored value
     * (DBTasksHelper stores ids 4 and 5 as 2 and 3, id 3 as -2, the rest as -(id - 1)) at index 0
     * down to the lowest at index 4, so index = 2 - stored value.
     */
    public static int recalcId(int priorityId) {
        int stored;
        if (priorityId == 3) {
            stored = -2;
        } else if (priorityId == 4) {
            stored = 2;
        } else if (priorityId == 5) {
            stored = 3;
        } else {
            stored = -(priorityId - 1);
        }
        return 2 - stored;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    private View bind(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.td_category_item, parent, false);
        }
        Priority priority = getItem(position);
        ((ImageView) convertView.findViewById(R.id.category_item_img))
                .setImageResource(mImages.getResourceId(recalcId(priority.getId()), 0));
        ((TextView) convertView.findViewById(R.id.category_item_text)).setText(mLabels[priority.getId()]);
        return convertView;
    }
}
