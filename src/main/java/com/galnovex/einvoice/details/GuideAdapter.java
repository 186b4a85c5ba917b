/*
 * Pages a fixed list of ready-made Views in a ViewPager: instantiateItem adds the page's View to
 * the container and returns that View as the page key, and destroyItem removes it again.
 */
package com.galnovex.einvoice.details;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * 引导页的ViewPager适配器，每页是给定列表中的一个View
 */
public class GuideAdapter extends PagerAdapter {

    private ArrayList<View> views;

    public GuideAdapter(ArrayList<View> views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity is enough because the key returned by instantiateItem is the View itself.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
