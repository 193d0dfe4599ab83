/*
 * Lays a zero-height header text above the rows and a tappable footer text below them, and drives
 * both from touch and scroll events. A downward drag while the first row is visible grows the
 * header to half the finger travel. Releasing at or past triggerHeight calls startRefresh;
 * releasing short of it collapses the header. The refreshing and loading flags block a second
 * onRefresh or onLoadMore until the caller's stopRefresh or stopLoadMore clears them, so every
 * started load must end with its stop call. updateHeader is the only place that sets the header's
 * text and height.
 */
package cn.cyvinex.mappy.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView with pull-to-refresh and load-more. Pulling the top down past 60dp fires onRefresh;
 * scrolling to the end of the list or tapping the footer fires onLoadMore. The callers end either
 * with stopRefresh / stopLoadMore.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private IXListViewListener listener;
    private final TextView headerText;
    private final TextView footerText;
    /**
     * Pixel heights come from the screen density. With density 2.0 the release threshold is 120 px
     * and barHeight, the height held while refreshing, is 100 px; the footer is barHeight tall as
     * well.
     */
    private final int triggerHeight;
    private final int barHeight;
    private boolean pullRefreshEnabled = true;
    private boolean pullLoadEnabled = true;
    private boolean refreshing;
    private boolean loading;
    private String refreshTime;
    /**
     * -1 means no gesture start is known. UP and CANCEL reset it, and a MOVE that arrives without
     * a DOWN takes its own position as the start.
     */
    private float downY = -1;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        triggerHeight = (int) (60 * density);
        barHeight = (int) (50 * density);

        LinearLayout header = new LinearLayout(context);
        headerText = new TextView(context);
        headerText.setGravity(Gravity.CENTER);
        header.addView(headerText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        addHeaderView(header, null, false);

        LinearLayout footer = new LinearLayout(context);
        footerText = new TextView(context);
        footerText.setGravity(Gravity.CENTER);
        footerText.setText("查看更多");
        footerText.setOnClickListener(v -> startLoadMore());
        footer.addView(footerText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, barHeight));
        addFooterView(footer, null, false);

        super.setOnScrollListener(this);
        updateHeader(0);
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnabled = enable;
        if (!enable) updateHeader(0);
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnabled = enable;
        footerText.setVisibility(enable ? VISIBLE : GONE);
    }

    /** Time of the last completed load, shown under the pull text. */
    public void setRefreshTime(String time) {
        refreshTime = time;
        // Passes the current height so only the text changes; a pulled or refreshing header keeps
        // its size.
        updateHeader(headerText.getLayoutParams().height);
    }

    public void stopRefresh() {
        refreshing = false;
        updateHeader(0);
    }

    public void stopLoadMore() {
        loading = false;
        footerText.setText("查看更多");
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (downY < 0) downY = ev.getRawY();
                float dy = ev.getRawY() - downY;
                if (pullRefreshEnabled && !refreshing && getFirstVisiblePosition() == 0 && dy > 0) {
                    // The header grows at half the drag. With density 2.0, a 240 px drag gives 120
                    // px, which reaches triggerHeight and switches the text to the release hint.
                    updateHeader((int) (dy / 2));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                downY = -1;
                if (pullRefreshEnabled && !refreshing) {
                    // The height reached by the last move decides: at or past the threshold the
                    // refresh starts, and below it the header snaps back to 0.
                    if (headerText.getLayoutParams().height >= triggerHeight) {
                        startRefresh();
                    } else {
                        updateHeader(0);
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only after a scroll has settled at the end of a list taller than the screen, so a short
        // list or a pull-down does not load by itself (the footer tap still does).
        if (scrollState == SCROLL_STATE_IDLE && !refreshing && canScrollVertically(-1)
                && getLastVisiblePosition() >= getCount() - 1) {
            startLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    private void startRefresh() {
        refreshing = true;
        // Holds the header at barHeight while refreshing. Because refreshing is already true,
        // updateHeader shows the refreshing text even though this height is below the threshold.
        updateHeader(barHeight);
        if (listener != null) listener.onRefresh();
    }

    private void startLoadMore() {
        // Ignores repeats from a second scroll-end or footer tap until stopLoadMore clears
        // loading.
        if (!pullLoadEnabled || loading) return;
        loading = true;
        footerText.setText("正在加载...");
        if (listener != null) listener.onLoadMore();
    }

    /** Header height follows the pull; its text tells whether releasing will refresh. */
    private void updateHeader(int height) {
        String text = refreshing ? "正在刷新..." : (height >= triggerHeight ? "松开刷新数据" : "下拉刷新");
        if (refreshTime != null) text += "\n最近更新: " + refreshTime;
        headerText.setText(text);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerText.getLayoutParams();
        if (lp.height != height) {
            lp.height = height;
            headerText.setLayoutParams(lp);
        }
    }
}
