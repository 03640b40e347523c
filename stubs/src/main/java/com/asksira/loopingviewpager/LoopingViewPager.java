// Stand-in for the unserved library loopingviewpager (com.asksira.loopingviewpager): written from this app's calls.
package com.asksira.loopingviewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager over a LoopingPagerAdapter that wraps from its last item to its first and back when
 * the adapter is infinite, and reports the indicator page (the item index) as pages scroll and change.
 */
public class LoopingViewPager extends ViewPager {

    /**
     * Told the item index being shown and how far it has scrolled toward the next one.
     */
    public interface IndicatorPageChangeListener {
        /**
         * The item at position is progress (0 to 1) of the way toward the next item.
         */
        void onIndicatorProgress(int position, float progress);

        void onIndicatorPageChange(int newIndicatorPosition);
    }

    private IndicatorPageChangeListener indicatorPageChangeListener;

    public LoopingViewPager(Context context) {
        this(context, null);
    }

    public LoopingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (indicatorPageChangeListener != null) {
                    indicatorPageChangeListener.onIndicatorProgress(getLoopingAdapter().getListPosition(position), positionOffset);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (indicatorPageChangeListener != null) {
                    indicatorPageChangeListener.onIndicatorPageChange(getLoopingAdapter().getListPosition(position));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Once settled on a copy at either end, jump to the item it copies.
                if (state == SCROLL_STATE_IDLE && getLoopingAdapter().isLooping()) {
                    int last = getLoopingAdapter().getCount() - 1;
                    if (getCurrentItem() == 0) {
                        setCurrentItem(last - 1, false);
                    } else if (getCurrentItem() == last) {
                        setCurrentItem(1, false);
                    }
                }
            }
        });
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        if (getLoopingAdapter().isLooping()) {
            setCurrentItem(1, false);
        }
    }

    public int getIndicatorCount() {
        return getLoopingAdapter().getListCount();
    }

    public void setIndicatorPageChangeListener(IndicatorPageChangeListener indicatorPageChangeListener) {
        this.indicatorPageChangeListener = indicatorPageChangeListener;
    }

    private LoopingPagerAdapter<?> getLoopingAdapter() {
        return (LoopingPagerAdapter<?>) getAdapter();
    }
}
