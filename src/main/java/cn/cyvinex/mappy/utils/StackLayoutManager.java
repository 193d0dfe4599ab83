package cn.cyvinex.mappy.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Horizontal card stack: the focused card is in front at the left, the next cards sit behind it,
 * each a little smaller and peeking out to the right. Dragging slides the front card off to the
 * left and brings the next one forward; on release the stack settles on the nearest card.
 */
public class StackLayoutManager extends RecyclerView.LayoutManager {

    public interface OnCallback {
        /** The card in front changed while moving. */
        void onMoveing(int position);

        /** The stack came to rest on this card. */
        void onMoved(int position);
    }

    public interface OnStackListener {
        void onFocusAnimEnd();
    }

    private static final int BEHIND = 3;          // cards shown behind the front one
    private static final float SHRINK = 0.08f;    // scale lost per card behind
    private static final long ANIM_MS = 300;

    private final int peek;                       // px each card behind shows to the right
    private float pos;                            // front position, fractional while moving
    private int cardWidth;
    private int reported;                         // last front position reported
    private OnCallback callback;
    private ValueAnimator animator;

    public StackLayoutManager(Context context) {
        peek = (int) (16 * context.getResources().getDisplayMetrics().density);
    }

    public void onMovingLisener(OnCallback callback) {
        this.callback = callback;
    }

    /** Jumps to the card without animation and reports onMoved. */
    public void moveToPosition(int position) {
        cancel_anim();
        pos = clamp(position);
        reported = Math.round(pos);
        requestLayout();
        if (callback != null) callback.onMoved(reported);
    }

    /**
     * Animates to the card, then reports onMoved and listener.onFocusAnimEnd (listener may be
     * null).
     */
    public void smoothScrollToPosition(int position, OnStackListener listener) {
        cancel_anim();
        final int target = (int) clamp(position);
        animator = ValueAnimator.ofFloat(pos, target);
        animator.setDuration(ANIM_MS);
        animator.addUpdateListener(a -> {
            pos = (float) a.getAnimatedValue();
            report_moving();
            requestLayout();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator a) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator a) {
                if (cancelled) return;
                animator = null;
                pos = target;
                report_moving();
                requestLayout();
                if (callback != null) callback.onMoved(target);
                if (listener != null) listener.onFocusAnimEnd();
            }
        });
        animator.start();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (state.getItemCount() == 0) {
            removeAndRecycleAllViews(recycler);
            pos = 0;
            return;
        }
        pos = clamp(pos);
        fill(recycler);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getItemCount() == 0 || dx == 0) return 0;
        float unit = cardWidth > 0 ? cardWidth : Math.max(1, getWidth());
        float wanted = pos + dx / unit;
        float next = clamp(wanted);
        int consumed = next == wanted ? dx : Math.round((next - pos) * unit);
        pos = next;
        fill(recycler);
        report_moving();
        return consumed;
    }

    @Override
    public void onScrollStateChanged(int state) {
        if (state == RecyclerView.SCROLL_STATE_DRAGGING) {
            cancel_anim();
        } else if (state == RecyclerView.SCROLL_STATE_IDLE && animator == null && getItemCount() > 0) {
            smoothScrollToPosition(Math.round(pos), null);
        }
    }

    /** Lays out the cards from the back one to the front one, so the front card is drawn last. */
    private void fill(RecyclerView.Recycler recycler) {
        detachAndScrapAttachedViews(recycler);
        int count = getItemCount();
        int lo = (int) Math.floor(pos);
        int hi = Math.min(count - 1, (int) Math.ceil(pos) + BEHIND);
        int space = getWidth() - getPaddingLeft() - getPaddingRight();

        for (int i = hi; i >= lo; i--) {
            View view = recycler.getViewForPosition(i);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
            int w = getDecoratedMeasuredWidth(view) + lp.leftMargin + lp.rightMargin;
            int h = getDecoratedMeasuredHeight(view) + lp.topMargin + lp.bottomMargin;
            cardWidth = w;

            int base = getPaddingLeft() + Math.max(0, (space - w - BEHIND * peek) / 2);
            float r = i - pos;                    // <0: leaving to the left, >0: behind
            int left;
            float scale = 1f;
            float alpha = 1f;
            if (r <= 0) {
                left = base + Math.round(r * (w + peek));
            } else {
                left = base + Math.round(r * peek);
                scale = 1f - SHRINK * r;
                if (r > BEHIND - 1) alpha = Math.max(0f, BEHIND - r);
            }
            int top = getPaddingTop();
            layoutDecoratedWithMargins(view, left, top, left + w, top + h);
            // Shrinks towards the right edge, so each card behind peeks out on the right.
            view.setPivotX(view.getWidth());
            view.setPivotY(view.getHeight() / 2f);
            view.setScaleX(scale);
            view.setScaleY(scale);
            view.setAlpha(alpha);
        }

        for (RecyclerView.ViewHolder holder : new ArrayList<>(recycler.getScrapList())) {
            removeAndRecycleView(holder.itemView, recycler);
        }
    }

    private void report_moving() {
        int now = Math.round(pos);
        if (now != reported) {
            reported = now;
            if (callback != null) callback.onMoveing(now);
        }
    }

    private float clamp(float p) {
        int count = getItemCount();
        if (count == 0 || p < 0) return 0;
        return Math.min(p, count - 1);
    }

    private void cancel_anim() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }
}
