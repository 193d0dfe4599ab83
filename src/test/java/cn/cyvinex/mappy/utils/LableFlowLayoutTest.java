/*
 * Measures three 120 x 40 labels with 10 px right margins in a layout 300 px wide and checks where
 * each one lands.
 */
package cn.cyvinex.mappy.utils;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** LableFlowLayout: topic labels go left to right and wrap when the next one does not fit. */
@RunWith(RobolectricTestRunner.class)
public class LableFlowLayoutTest {

    @Test
    public void labelsWrapToANewRow() {
        LableFlowLayout flow = new LableFlowLayout(RuntimeEnvironment.getApplication(), null);
        for (int i = 0; i < 3; i++) {
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(120, 40);
            lp.rightMargin = 10;
            flow.addView(new View(RuntimeEnvironment.getApplication()), lp);
        }
        flow.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        flow.layout(0, 0, 300, flow.getMeasuredHeight());
        // Each label takes 120 + 10 = 130 px, so two fit in 300 (260 used) but the third would
        // need 390 and wraps. That gives two rows of 40 and a height of 80, with the second label
        // at left 130 and the third at left 0, top 40.
        assertEquals(80, flow.getMeasuredHeight());
        assertEquals(130, flow.getChildAt(1).getLeft());
        assertEquals(0, flow.getChildAt(2).getLeft());
        assertEquals(40, flow.getChildAt(2).getTop());
    }
}
