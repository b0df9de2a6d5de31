package com.priralor.android.todo.adapters;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.priralor.android.todo.fragments.ToDoByDueDateFragment;

import java.util.Set;

public class TasksPagerAdapter2 extends FragmentStatePagerAdapter {
    private final int CONSOLIDATE_PAGE_COUNT = 1;

    private int mViewType;
    private boolean mByDueDate;
    public SparseArray<Fragment> mFragmentList;

    private final FragmentManager mFragmentManager;

    public TasksPagerAdapter2(FragmentManager fm, int viewType, boolean showByDueDate) {
        super(fm);

        mViewType = viewType;
        mByDueDate = showByDueDate;
        mFragmentList = new SparseArray<>();
        mFragmentManager = fm;
    }

    /**
     * The superclass restores the fragments first; this loop then records them by page index so
     * mFragmentList matches after a configuration change.
     */
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        super.restoreState(state, loader);
        if (state != null) {
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(loader);
            Set<String> keys = bundle.keySet();

            for (String key: keys) {
                if (key.startsWith("f")) {
                    // A key such as f0 gives index 0. A non-numeric suffix after f would make
                    // parseInt throw.
                    int index = Integer.parseInt(key.substring(1));
                    Fragment f = mFragmentManager.getFragment(bundle, key);
                    if (f != null) {
                        mFragmentList.put(index, f);
                    }
                }
            }
        }

    }

    /**
     * Each call creates a new fragment and overwrites any earlier entry for that position.
     * Negative positions yield null.
     */
    @Override
    public Fragment getItem(int position) {
        if (position >= 0) {

            Fragment fragment = ToDoByDueDateFragment.newInstance(mViewType);
            mFragmentList.put(position, fragment);

            return fragment;
        }
        return null;
    }

    @Override
    public int getCount() {
        return CONSOLIDATE_PAGE_COUNT;
    }

    public boolean byDueDate() {
        return mByDueDate;
    }

    /**
     * Only an actual change triggers a rebuild, so repeated calls with the same value leave the
     * page alone.
     */
    public void showByDueDate(boolean byDueDate) {
        if (mByDueDate != byDueDate) {
            mByDueDate = byDueDate;
            notifyDataSetChanged();
        }
    }

    /**
     * POSITION_NONE makes every notifyDataSetChanged destroy the current fragment and call getItem
     * again.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }
}
