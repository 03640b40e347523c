// Stand-in for the unserved library loopingviewpager (com.asksira.loopingviewpager): written from this app's calls.
package com.asksira.loopingviewpager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

/**
 * Pages over a list of items, each inflated and bound by the subclass. When infinite and holding
 * more than one item, a copy of the last item comes first and a copy of the first item comes last,
 * so LoopingViewPager can wrap around.
 */
public abstract class LoopingPagerAdapter<T> extends PagerAdapter {
    private static final int VIEW_TYPE = 0;

    protected Context context;
    protected ArrayList<T> itemList;
    private final boolean isInfinite;

    public LoopingPagerAdapter(Context context, ArrayList<T> itemList, boolean isInfinite) {
        this.context = context;
        this.itemList = itemList;
        this.isInfinite = isInfinite;
    }

    protected abstract View inflateView(int viewType, int position);

    protected abstract void bindView(View convertView, int position, int viewType);

    @Override
    public int getCount() {
        return isLooping() ? itemList.size() + 2 : itemList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        int listPosition = getListPosition(position);
        View view = inflateView(VIEW_TYPE, listPosition);
        bindView(view, listPosition, VIEW_TYPE);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    boolean isLooping() {
        return isInfinite && itemList.size() > 1;
    }

    int getListCount() {
        return itemList.size();
    }

    /**
     * The item index shown at a pager position.
     */
    int getListPosition(int position) {
        if (!isLooping()) {
            return position;
        }
        return (position - 1 + itemList.size()) % itemList.size();
    }
}
