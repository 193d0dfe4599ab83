// Stand-in for ConsecutiveScrollerLayout of the ConsecutiveScroller library
// (com.donkingliang.consecutivescroller), written from the app's callers.
package com.donkingliang.consecutivescroller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

/**
 * A vertical container that scrolls all its children as one column. Children with a
 * match_parent height get the height left below the sticky offset and the sticky children, so
 * once the header above them has scrolled away they fill the view; a scrolling child inside
 * (RecyclerView...) first scrolls this layout through nested scrolling, then itself.
 * Children marked app:layout_isSticky="true" stay pinned at the sticky offset.
 */
public class ConsecutiveScrollerLayout extends ViewGroup {

    public interface OnScrollChangeListener {
        void onScrollChange(View v, int scrollY, int oldScrollY);
    }

    private final OverScroller scroller;
    private final int touchSlop;
    private final int minFling;
    private final int maxFling;
    private VelocityTracker velocityTracker;
    private OnScrollChangeListener listener;
    private int stickyOffset;
    private int scrollRange;
    private int lastY;
    private boolean dragging;
    private boolean nestedScrolling;

    public ConsecutiveScrollerLayout(Context context) {
        this(context, null);
    }

    public ConsecutiveScrollerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        minFling = config.getScaledMinimumFlingVelocity();
        maxFling = config.getScaledMaximumFlingVelocity();
        setChildrenDrawingOrderEnabled(true);
    }

    public void setStickyOffset(int offset) {
        stickyOffset = offset;
        requestLayout();
    }

    public void setOnVerticalScrollChangeListener(OnScrollChangeListener l) {
        listener = l;
    }

    // ---- measure and layout

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int stickyHeight = 0;
        for (int pass = 0; pass < 2; pass++) {
            // Pass 0 measures the content-sized children, pass 1 the match_parent ones.
            int fill = Math.max(0, height - getPaddingTop() - getPaddingBottom() - stickyOffset - stickyHeight);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                boolean fills = lp.height == LayoutParams.MATCH_PARENT;
                if (child.getVisibility() == GONE || fills != (pass == 1)) continue;
                int childWidth = getChildMeasureSpec(widthMeasureSpec,
                        getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin, lp.width);
                int childHeight = fills
                        ? MeasureSpec.makeMeasureSpec(Math.max(0, fill - lp.topMargin - lp.bottomMargin), MeasureSpec.EXACTLY)
                        : lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                child.measure(childWidth, childHeight);
                if (lp.isSticky) stickyHeight += child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int left = getPaddingLeft() + lp.leftMargin;
            top += lp.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            top += child.getMeasuredHeight() + lp.bottomMargin;
        }
        scrollRange = Math.max(0, top + getPaddingBottom() - (b - t));
        scrollTo(0, getScrollY());
        updateSticky();
    }

    // ---- scrolling

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(0, Math.max(0, Math.min(y, scrollRange)));
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return direction > 0 ? getScrollY() < scrollRange : getScrollY() > 0;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        updateSticky();
        if (listener != null) listener.onScrollChange(this, t, oldt);
    }

    /** Keeps every sticky child at or below the sticky offset. */
    private void updateSticky() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (((LayoutParams) child.getLayoutParams()).isSticky) {
                // Each sticky child is pinned on its own, so two sticky children that have both
                // scrolled past the offset overlap at it. In the library, the next sticky child
                // pushes the current one up and out.
                child.setTranslationY(Math.max(0, stickyOffset - (child.getTop() - getScrollY())));
            }
        }
    }

    /** Sticky children are drawn (and so touched) above the others. */
    @Override
    protected int getChildDrawingOrder(int childCount, int drawingPosition) {
        int plain = 0;
        for (int i = 0; i < childCount; i++) {
            if (!((LayoutParams) getChildAt(i).getLayoutParams()).isSticky) plain++;
        }
        boolean wantSticky = drawingPosition >= plain;
        int n = wantSticky ? drawingPosition - plain : drawingPosition;
        for (int i = 0; i < childCount; i++) {
            if (((LayoutParams) getChildAt(i).getLayoutParams()).isSticky == wantSticky && n-- == 0) return i;
        }
        return drawingPosition;
    }

    private void fling(int velocityY) {
        scroller.fling(0, getScrollY(), 0, velocityY, 0, 0, 0, scrollRange);
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(0, scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    // ---- own dragging (on children that do not scroll themselves)

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (velocityTracker != null) velocityTracker.clear();
        }
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = y;
                dragging = false;
                scroller.abortAnimation();
                break;
            case MotionEvent.ACTION_MOVE:
                // A child that started a nested scroll drives this layout itself.
                if (!nestedScrolling && Math.abs(y - lastY) > touchSlop && canScrollVertically(lastY - y)) {
                    dragging = true;
                    lastY = y;
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = y;
                scroller.abortAnimation();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(y - lastY) > touchSlop) {
                    dragging = true;
                    lastY = y;
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    scrollBy(0, lastY - y);
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging && velocityTracker != null) {
                    velocityTracker.computeCurrentVelocity(1000, maxFling);
                    int velocity = (int) -velocityTracker.getYVelocity();
                    if (Math.abs(velocity) > minFling) fling(velocity);
                }
                dragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return true;
    }

    // ---- nested scrolling: this layout scrolls first going down, the child first going up

    @Override
    public boolean onStartNestedScroll(View child, View target, int axes) {
        return (axes & SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int axes) {
        super.onNestedScrollAccepted(child, target, axes);
        nestedScrolling = true;
        scroller.abortAnimation();
    }

    @Override
    public void onStopNestedScroll(View target) {
        super.onStopNestedScroll(target);
        nestedScrolling = false;
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        if (dy > 0) {
            int used = Math.min(dy, scrollRange - getScrollY());
            if (used > 0) {
                scrollBy(0, used);
                consumed[1] = used;
            }
        }
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        if (dyUnconsumed < 0) scrollBy(0, Math.max(dyUnconsumed, -getScrollY()));
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        if (velocityY > 0 && getScrollY() < scrollRange) {
            fling((int) velocityY);
            return true;
        }
        return false;
    }

    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        if (velocityY < 0 && !target.canScrollVertically(-1)) {
            fling((int) velocityY);
            return true;
        }
        return false;
    }

    // ---- layout params

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    /** Margins plus the app:layout_isSticky flag, read by name from the layout XML. */
    public static class LayoutParams extends MarginLayoutParams {
        public boolean isSticky;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            // Only layout_isSticky is read, matched by attribute name in any namespace. The
            // library's other child attributes, such as layout_isConsecutive, have no effect in
            // this stub.
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("layout_isSticky".equals(attrs.getAttributeName(i))) {
                    isSticky = attrs.getAttributeBooleanValue(i, false);
                }
            }
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            if (source instanceof MarginLayoutParams) {
                MarginLayoutParams m = (MarginLayoutParams) source;
                setMargins(m.leftMargin, m.topMargin, m.rightMargin, m.bottomMargin);
            }
        }
    }
}
