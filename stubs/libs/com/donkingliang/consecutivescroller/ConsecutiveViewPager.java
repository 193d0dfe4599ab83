// Stand-in for ConsecutiveViewPager of the ConsecutiveScroller library
// (com.donkingliang.consecutivescroller), written from the app's callers.
package com.donkingliang.consecutivescroller;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/** A ViewPager placed inside a ConsecutiveScrollerLayout; the app uses only ViewPager members. */
public class ConsecutiveViewPager extends ViewPager {

    public ConsecutiveViewPager(Context context) {
        super(context);
    }

    public ConsecutiveViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
