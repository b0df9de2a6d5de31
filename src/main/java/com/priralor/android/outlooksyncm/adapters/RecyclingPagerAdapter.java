package com.priralor.android.outlooksyncm.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * PagerAdapter built on views like a list adapter: a destroyed page's view goes through
 * recycleView and is offered again as convertView to the next getView.
 */
public abstract class RecyclingPagerAdapter extends PagerAdapter {
    private final List<View> mRecycledViews = new ArrayList<>();

    public abstract View getView(int position, View convertView, ViewGroup container);

    public void recycleView(View convertView) {
        mRecycledViews.add(convertView);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View convertView = mRecycledViews.isEmpty() ? null : mRecycledViews.remove(mRecycledViews.size() - 1);
        View view = getView(position, convertView, container);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        recycleView(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
