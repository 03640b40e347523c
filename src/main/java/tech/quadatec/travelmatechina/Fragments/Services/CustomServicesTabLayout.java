package tech.quadatec.travelmatechina.Fragments.Services;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;

/**
 * CustomServicesTabLayout - custom tab layout, which sets the width of each tabs equal,
 * by the width of the screen
 */
public class CustomServicesTabLayout extends TabLayout {


    public CustomServicesTabLayout(Context context) {
        super(context);
    }

    public CustomServicesTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomServicesTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Minimum widths are set before super.onMeasure so that this same measure pass already uses
     * them.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // get tab strip holding the tab views
        ViewGroup root = (ViewGroup) getChildAt(0);
        int tabCount = root.getChildCount();
        // Skipping the zero-tab case avoids a division by zero below.
        if (tabCount > 0) {
            // Each tab gets an equal share of the whole screen width, not of this view's width.
            // For example, 1080 px over 3 tabs gives 360 px each. Integer division drops any
            // remainder.
            int widthOfTabs = getContext().getResources().getDisplayMetrics().widthPixels / tabCount;
            for (int i = 0; i < tabCount; i++) {
                View child = root.getChildAt(i);
                child.setMinimumWidth(widthOfTabs);
            }
        }

        // call super method
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
