package com.priralor.android.todo.dialogs;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.priralor.android.outlooksyncm.R;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.models.Category;
import com.priralor.android.todo.specifications.CategoryDeleted;

import java.util.ArrayList;
import java.util.List;

public class FilterDialog extends DialogFragment
{
    public static final int TODO = 1;
    public static final String SECTION = "section";

    private int section;
    /**
     * Categories as loaded. On OK they are compared against categoryList by index.
     */
    private List<Category> originalCategoryList;
    private List<Category> categoryList;
    private FilterListAdapter adapter;

    /**
     * True when every category is shown. It decides whether the neutral button reads clear all or
     * select all.
     */
    private boolean isAllSelected;

    private OnFilterChangeListener changeListener;

    public interface OnFilterChangeListener
    {
        void onChange();
    }

    public FilterDialog()
    {
        originalCategoryList = DBTasksHelper.getInstance(getContext()).getCategoryRepository().get(new CategoryDeleted(false));
        // Same size and order as the originals, holding copies, so index i in both lists is the
        // same category.
        categoryList = new ArrayList<>(originalCategoryList.size());
        for (Category category : originalCategoryList)
        {
            categoryList.add(Category.copy(category));
        }
    }

    public static FilterDialog newInstance(int section)
    {
        FilterDialog fragment = new FilterDialog();
        Bundle args = new Bundle();
        args.putInt(SECTION, section);
        fragment.setArguments(args);

        return fragment;
    }

    public void setOnFilterChangeListener(OnFilterChangeListener listener)
    {
        changeListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        ListView listView = new ListView(getContext());
        // Read here and not in the constructor, because newInstance sets the arguments only after
        // construction.
        section = getArguments().getInt(SECTION);
        listView.setAdapter(adapter = new FilterListAdapter(getContext(), categoryList));

        // Starts true and drops at the first hidden category. An empty list leaves it true, so the
        // button offers clear all.
        isAllSelected = true;
        for (Category category : categoryList)
        {
            if (section == TODO && !category.getToDoTaskVisibility())
            {
                isAllSelected = false;
                break;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.FilterDialogTheme);
        builder.setTitle(R.string.td_filter).setView(listView)
                .setNeutralButton(isAllSelected ? R.string.clear_all : R.string.select_all, null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Only categories whose flag changed are written, each as an update keyed by _id
                // with show_task_todo set to 1 or 0.
                for (int i = 0; i < categoryList.size(); i++)
                {
                    if (categoryList.get(i).getToDoTaskVisibility() != originalCategoryList.get(i).getToDoTaskVisibility())
                    {
                        ContentValues values = new ContentValues();
                        values.put("_id", categoryList.get(i).getId());
                        values.put("show_task_todo", categoryList.get(i).getToDoTaskVisibility() ? 1 : 0);
                        DBTasksHelper.getInstance(getContext()).getCategoryRepository().update(values);
                    }
                }

                // Called whenever OK is pressed, even if nothing changed.
                if (changeListener != null)
                {
                    changeListener.onChange();
                }
            }

        });

        return builder.create();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        AlertDialog dialog = (AlertDialog) getDialog();

        // The button exists only once the dialog is shown, which is why this wiring lives in
        // onStart rather than onCreateDialog.
        Button neutralButton = dialog.getButton(Dialog.BUTTON_NEUTRAL);
        neutralButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Flips the state and applies it to every copy. notifyDataSetChanged then re-binds
                // the visible rows so their checkboxes follow.
                isAllSelected = !isAllSelected;

                for (Category category : categoryList)
                {
                    if (section == TODO) category.setToDoTaskVisibility(isAllSelected);
                }

                adapter.notifyDataSetChanged();
            }
        });

    }

    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            // The row's category travels as the checkbox tag, which getView sets.
            Category category = (Category) buttonView.getTag();
            if (section == TODO)
            {
                category.setToDoTaskVisibility(isChecked);
            }

            // Unchecking one box is enough to clear isAllSelected. Checking one needs a full scan,
            // since other categories may still be hidden.
            if (isChecked)
            {
                isAllSelected = true;
                if (section == TODO)
                {
                    for (Category item : categoryList)
                    {
                        if (!item.getToDoTaskVisibility()) isAllSelected = false;
                    }
                }
            } else
            {
                isAllSelected = false;
            }

            Button neutralButton = ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_NEUTRAL);
            neutralButton.setText(isAllSelected ? R.string.clear_all : R.string.select_all);
        }
    };

    private class FilterListAdapter extends ArrayAdapter<Category>
    {
        public FilterListAdapter(Context context, List<Category> categoryList)
        {
            super(context, R.layout.cl_filter_item, categoryList);
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent)
        {
            View v = view;

            if (v == null)
            {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.cl_filter_item, null);
            }

            final Category category = getItem(position);
            if (category != null)
            {
                TextView name = v.findViewById(R.id.category_name);
                CheckBox cBox = v.findViewById(R.id.show_category);
                ImageView color = v.findViewById(R.id.category_color);

                // The tag is set before setChecked because a recycled checkbox still has
                // onCheckedChangeListener attached. Any callback it fires must see this row's
                // category.
                cBox.setTag(category);
                name.setText(category.getText());

                if (section == TODO) cBox.setChecked(category.getToDoTaskVisibility());

                color.setBackgroundColor(category.getColor());
                cBox.setOnCheckedChangeListener(onCheckedChangeListener);
            }

            return v;
        }
    }
}
