package cn.cyvinex.mappy.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.cyvinex.mappy.R;
import host.Host;

/** NoScrollViewPager, as MainActivity's tab pager: a swipe keeps the page, a tab button changes it. */
@RunWith(RobolectricTestRunner.class)
public class NoScrollViewPagerTest {

    @Test
    public void swipeKeepsThePageTabSwitchesIt() {
        Host.signedIn("13900000021", "Ann");
        Activity main = Host.follow(Host.launch(), 10000);
        NoScrollViewPager pager = main.findViewById(R.id.ms_main_viewpager);
        assertEquals(1, pager.getCurrentItem());
        main.findViewById(R.id.ms_main_world).performClick();
        assertEquals(0, pager.getCurrentItem());

        // A fast right-to-left swipe over most of the width, which pages on to the next tab in a ViewPager.
        long t = SystemClock.uptimeMillis();
        float w = pager.getWidth(), y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
        for (int i = 1; i <= 5; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.9f - 0.15f * i), y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, w * 0.15f, y, 0));
        assertEquals(0, pager.getCurrentItem());
    }
}
