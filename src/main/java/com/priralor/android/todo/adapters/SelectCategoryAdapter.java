/*
 * Feeds a category spinner whose closed view shows the chosen category. Its drop-down lists every
 * category and ends with an extra row that opens CategoriesManagerActivity for a result. getCount
 * reports one more row than mList holds, and the last position is treated as that button in
 * getDropDownView, getItemId and isEnabled. setList replaces mList and refills the ArrayAdapter's
 * store, then refreshes the spinner.
 */
package com.priralor.android.todo.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priralor.android.outlooksyncm.R;
import com.priralor.android.todo.activities.CategoriesManagerActivity;
import com.priralor.android.todo.models.Category;

import java.util.List;

public class SelectCategoryAdapter extends ArrayAdapter<Category> {

    private Context mContext;
    private List<Category> mList;

    public SelectCategoryAdapter(Context context, List<Category> list) {
        super(context, R.layout.cl_category_te_item);
        mContext = context;
        mList = list;
    }

    /**
     * Caches a category row's swatch and label in the row's tag.
     */
    class ViewHolder {

        public ImageView imageView;
        public TextView textView;
    }

    @Override
    public int getCount() {

        // The extra position is the category-manager button, always the last row.
        return mList.size() + 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {

            convertView = LayoutInflater.from(getContext()).inflate(R.layout.td_category_item, parent, false);
            holder = new ViewHolder();
            holder.imageView = convertView.findViewById(R.id.category_item_img);
            holder.textView = convertView.findViewById(R.id.category_item_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.imageView.setBackgroundColor(mList.get(position).getColor());
        holder.textView.setText(mList.get(position).getText());

        // A colour of 0 hides the swatch.
        if (mList.get(position).getColor() == 0) {
            holder.imageView.setVisibility(View.GONE);
        } else {
            holder.imageView.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    @Override
    public View getDropDownView(final int position, View convertView, ViewGroup parent) {

        if (position != getCount() - 1) {
            ViewHolder holder;
            // The button row is inflated without a tag, so a recycled button view is thrown away
            // rather than cast to ViewHolder.
            if (convertView == null || convertView.getTag() == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.td_category_dropdown_item, parent, false);
                holder = new ViewHolder();
                holder.imageView = convertView.findViewById(R.id.category_item_img);
                holder.textView = convertView.findViewById(R.id.category_item_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.imageView.setBackgroundColor(mList.get(position).getColor());
            holder.textView.setText(mList.get(position).getText());
        } else {
            // Last row opens the category manager
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.cl_categories_manager_button, parent, false);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, CategoriesManagerActivity.class);
                    ((Activity) mContext).startActivityForResult(intent, CategoriesManagerActivity.REQUEST_CATEGORY);
                }
            });
        }
        return convertView;
    }

    @Override
    public long getItemId(int position) {

        if (position == getCount() - 1) {
            // The button row has no category, so its id is 0.
            return 0;
        }
        return mList.get(position).getId();
    }

    @Override
    public boolean isEnabled(int position) {
        if (position == getCount() - 1) {
            // Disabling the last row stops the spinner from selecting it; the click listener above
            // handles the tap instead.
            return false;
        }
        return super.isEnabled(position);
    }

    public void setList(List<Category> objects) {
        // Assigning mList first keeps getCount, and hence isEmpty, in step with the new list.
        mList = objects;
        if (!isEmpty()) {
            clear();
        }
        for (int i = 0; i < objects.size(); i++) {
            add(objects.get(i));
        }
        notifyDataSetChanged();
    }
}
