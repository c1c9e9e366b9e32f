package com.evberix.liangdawang.adapter.home;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Looping pager adapter: with more than one item the pager gets a very large page count, starts
 * in its middle on the first item, and page p shows item p % size, so either direction wraps.
 */
public abstract class LoopVPAdapter<T> extends PagerAdapter {

    private static final int LOOP_COUNT = 10000;

    protected Context mContext;
    private List<T> mData;

    public LoopVPAdapter(Context context, List<T> data, ViewPager viewPager) {
        this.mContext = context;
        this.mData = data;
        viewPager.setAdapter(this);
        if (data.size() > 1) {
            viewPager.setCurrentItem(LOOP_COUNT / 2 - (LOOP_COUNT / 2) % data.size(), false);
        }
    }

    /**
     * 生成一页的视图
     */
    protected abstract View getItemView(T object);

    @Override
    public int getCount() {
        return mData.size() > 1 ? LOOP_COUNT : mData.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = getItemView(mData.get(position % mData.size()));
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
