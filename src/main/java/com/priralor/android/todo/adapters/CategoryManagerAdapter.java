/*
 * Shows categories as draggable rows and lets a SwapListView reorder them, writing each move to
 * the category repository. The rows come from mList, which drives getCount, getItem, getItemId and
 * getView. setList replaces mList and also refills the ArrayAdapter's own store. swap reorders two
 * entries in mList, adjusts their stored index values, saves both through the repository and then
 * refreshes the list.
 */
package com.priralor.android.todo.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priralor.android.outlooksyncm.R;
import com.priralor.android.outlooksyncm.widgets.SwapListView;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.database.repository.CategoryRepository;
import com.priralor.android.todo.models.Category;

import java.util.List;

public class CategoryManagerAdapter extends ArrayAdapter<Category> implements SwapListView.SwapElement {

    /**
     * Text colour for category names, read once from the theme attribute activeText_color; it
     * falls back to black when the theme does not define it.
     */
    private int activeTextColor;

    private Context mContext;
    private List<Category> mList;

    private CategoryRepository categoryRepository;

    public CategoryManagerAdapter(Context context, List<Category> list) {
        super(context, R.layout.cl_category_dropdown_item);
        mContext = context;
        mList = list;
        int[] attribute = new int[] {
                R.attr.activeText_color
        };
        TypedArray array = mContext.getTheme().obtainStyledAttributes(attribute);
        activeTextColor = array.getColor(0, Color.BLACK);
        // A TypedArray from obtainStyledAttributes must be recycled once its values have been
        // read.
        array.recycle();
        // Repository used by swap to save new positions.
        categoryRepository = DBTasksHelper.getInstance(context).getCategoryRepository();
    }

    /**
     * Caches the row's child views in the row's tag so recycled rows skip the findViewById
     * lookups.
     */
    class ViewHolder {

        public ImageView imageView;
        public TextView textView;
        public ImageView drag;
    }

    @Override
    public int getCount() {

        return mList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {

            convertView = LayoutInflater.from(getContext()).inflate(R.layout.cl_category_dropdown_item, parent, false);
            holder = new ViewHolder();
            holder.imageView = convertView.findViewById(R.id.category_item_img);
            holder.textView = convertView.findViewById(R.id.category_item_text);
            // The colour is set only when a row is first inflated, because it never changes
            // between categories.
            holder.textView.setTextColor(activeTextColor);
            holder.drag = convertView.findViewById(R.id.drag);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.imageView.setBackgroundColor(mList.get(position).getColor());
        holder.textView.setText(mList.get(position).getText());

        // A colour value of 0 hides the swatch entirely instead of drawing an empty box.
        if (mList.get(position).getColor() == 0) {
            holder.imageView.setVisibility(View.GONE);
        } else {
            holder.imageView.setVisibility(View.VISIBLE);
        }
        // The drag handle is shown on every row, so any category can be picked up for reordering.
        holder.drag.setVisibility(View.VISIBLE);
        return convertView;
    }

    @Override
    public Category getItem(int position) {

        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {

        return mList.get(position).getId();
    }

    /**
     * mList is replaced first, so getCount, and therefore isEmpty, already reflect the new list
     * when the old items are cleared.
     */
    public void setList(List<Category> objects) {
        mList = objects;
        if (!isEmpty()) {
            clear();
        }
        for (int i = 0; i < objects.size(); i++) {
            add(objects.get(i));
        }
        notifyDataSetChanged();
    }

    @Override
    public void swap(int firstPosition, int secondPosition, int direction) {
        // Example: if rows 2 and 3 hold indexes 5 and 6 and direction is 0, the first category
        // takes index 6 and the second drops to 5. The first category is then reinserted at
        // position 3.
        Category categoryFromPosition = getItem(firstPosition);
        Category categoryToPosition = getItem(secondPosition);
        // The original indexes are captured before either category is changed, because
        // moveCategory below needs the values from before the move.
        int fromIndex = categoryFromPosition.getIndex();
        int toIndex = categoryToPosition.getIndex();
        categoryFromPosition.setIndex(categoryToPosition.getIndex());
        if (direction == 0) {
            categoryToPosition.setIndex(categoryToPosition.getIndex() - 1);
            mList.remove(categoryFromPosition);
            mList.add(secondPosition, categoryFromPosition);
        } else {
            categoryToPosition.setIndex(categoryToPosition.getIndex() + 1);
            mList.remove(categoryToPosition);
            mList.add(firstPosition, categoryToPosition);
        }
        // Saves the moved category going from its old index to the target's old index, then saves
        // the neighbour's adjusted index.
        categoryRepository.moveCategory(categoryFromPosition.getId(), fromIndex, toIndex);
        categoryRepository.updateCategoryPosition(categoryToPosition.getId(), categoryToPosition.getIndex());
        notifyDataSetChanged();
    }
}
