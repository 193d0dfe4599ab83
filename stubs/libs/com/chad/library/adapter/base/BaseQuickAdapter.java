// Stand-in for BaseQuickAdapter of the BaseRecyclerViewAdapterHelper library (com.chad.library,
// 2.9.x API), written from the app's callers.
package com.chad.library.adapter.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.loadmore.LoadMoreView;
import com.chad.library.adapter.base.util.MultiTypeDelegate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A RecyclerView adapter over a list: data rows (one layout, or one per type through a
 * MultiTypeDelegate) followed by an optional load-more footer. Binding the last data row asks
 * the load-more listener for the next page, once per page.
 */
public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {

    /**
     * The load-more footer is the only extra row here. The library also has header, footer and
     * empty views with their own view types, and shifts click and span positions by the header
     * count.
     */
    public static final int LOADING_VIEW = 0x10000222;

    protected Context mContext;
    protected LayoutInflater mLayoutInflater;
    protected List<T> mData;
    protected int mLayoutResId;

    private MultiTypeDelegate<T> mMultiTypeDelegate;
    /**
     * This is null until setLoadMoreView is called, and footerShown stays false while it is null.
     * So a listener alone shows no footer but still gets page requests, unlike the library, which
     * starts with a default load-more view.
     */
    private LoadMoreView mLoadMoreView;
    private RequestLoadMoreListener mLoadMoreListener;
    private RecyclerView mRecyclerView;
    private int mLoadMoreStatus = LoadMoreView.STATUS_DEFAULT;
    private boolean mLoadMoreEndGone;
    /** Data size when the last page was requested, so a page is asked for only once. */
    private int mRequestedAtSize = -1;
    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;
    private SpanSizeLookup mSpanSizeLookup;

    public interface RequestLoadMoreListener {
        void onLoadMoreRequested();
    }

    public interface OnItemClickListener {
        void onItemClick(BaseQuickAdapter adapter, View view, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position);
    }

    public interface SpanSizeLookup {
        int getSpanSize(GridLayoutManager gridLayoutManager, int position);
    }

    public BaseQuickAdapter(int layoutResId, List<T> data) {
        mData = data == null ? new ArrayList<T>() : data;
        mLayoutResId = layoutResId;
    }

    public BaseQuickAdapter(List<T> data) {
        this(0, data);
    }

    public BaseQuickAdapter(int layoutResId) {
        this(layoutResId, null);
    }

    protected abstract void convert(K helper, T item);

    public List<T> getData() {
        return mData;
    }

    public T getItem(int position) {
        return position >= 0 && position < mData.size() ? mData.get(position) : null;
    }

    /** Replaces the list and resets load-more to idle, so paging starts over. */
    public void setNewData(List<T> data) {
        mData = data == null ? new ArrayList<T>() : data;
        mLoadMoreStatus = LoadMoreView.STATUS_DEFAULT;
        mLoadMoreEndGone = false;
        mRequestedAtSize = -1;
        notifyDataSetChanged();
    }

    public void addData(Collection<? extends T> newData) {
        int before = getItemCount();
        int oldSize = mData.size();
        mData.addAll(newData);
        int inserted = getItemCount() - before;
        if (inserted > 0) notifyItemRangeInserted(oldSize, inserted);
    }

    public void setMultiTypeDelegate(MultiTypeDelegate<T> delegate) {
        mMultiTypeDelegate = delegate;
    }

    public MultiTypeDelegate<T> getMultiTypeDelegate() {
        return mMultiTypeDelegate;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mOnItemLongClickListener = listener;
    }

    public void setSpanSizeLookup(SpanSizeLookup lookup) {
        mSpanSizeLookup = lookup;
    }

    // ---- load more

    public void setLoadMoreView(LoadMoreView loadMoreView) {
        mLoadMoreView = loadMoreView;
    }

    /** A null listener switches load-more off (no footer, no requests). */
    public void setOnLoadMoreListener(RequestLoadMoreListener listener, RecyclerView recyclerView) {
        boolean shown = footerShown();
        mLoadMoreListener = listener;
        mRecyclerView = recyclerView;
        mLoadMoreStatus = LoadMoreView.STATUS_DEFAULT;
        mRequestedAtSize = -1;
        updateFooter(shown);
    }

    public void loadMoreComplete() {
        setLoadMoreStatus(LoadMoreView.STATUS_DEFAULT);
    }

    public void loadMoreFail() {
        setLoadMoreStatus(LoadMoreView.STATUS_FAIL);
    }

    public void loadMoreEnd() {
        loadMoreEnd(false);
    }

    /** Shows the end view, or removes the footer when gone is true. */
    public void loadMoreEnd(boolean gone) {
        boolean shown = footerShown();
        mLoadMoreEndGone = gone;
        mLoadMoreStatus = LoadMoreView.STATUS_END;
        updateFooter(shown);
    }

    private void setLoadMoreStatus(int status) {
        boolean shown = footerShown();
        mLoadMoreStatus = status;
        updateFooter(shown);
    }

    private boolean footerShown() {
        return mLoadMoreListener != null && mLoadMoreView != null && !mData.isEmpty()
                && !(mLoadMoreStatus == LoadMoreView.STATUS_END && mLoadMoreEndGone);
    }

    private void updateFooter(boolean wasShown) {
        boolean shown = footerShown();
        int position = mData.size();
        if (wasShown && shown) notifyItemChanged(position);
        else if (wasShown) notifyItemRemoved(position);
        else if (shown) notifyItemInserted(position);
    }

    /** Called when the last data row is bound: asks for the next page once, posted. */
    private void autoLoadMore() {
        // Unlike the library, a page is not asked for twice at the same data size. After
        // loadMoreComplete with nothing added, rebinding the last row stays quiet until the size
        // changes, or until setNewData or setOnLoadMoreListener resets the mark to -1.
        if (mLoadMoreListener == null || mLoadMoreStatus != LoadMoreView.STATUS_DEFAULT
                || mRequestedAtSize == mData.size()) return;
        mLoadMoreStatus = LoadMoreView.STATUS_LOADING;
        mRequestedAtSize = mData.size();
        Runnable request = () -> {
            if (mLoadMoreListener != null && mLoadMoreStatus == LoadMoreView.STATUS_LOADING) {
                // The footer may have been bound before the status changed: redraw it first.
                if (footerShown()) notifyItemChanged(mData.size());
                mLoadMoreListener.onLoadMoreRequested();
            }
        };
        if (mRecyclerView != null) mRecyclerView.post(request);
        else new Handler(Looper.getMainLooper()).post(request);
    }

    // ---- RecyclerView.Adapter

    @Override
    public int getItemCount() {
        return mData.size() + (footerShown() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position >= mData.size()) return LOADING_VIEW;
        return mMultiTypeDelegate != null ? mMultiTypeDelegate.getDefItemViewType(mData, position) : 0;
    }

    @Override
    @SuppressWarnings("unchecked")
    public K onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        mLayoutInflater = LayoutInflater.from(mContext);
        if (viewType == LOADING_VIEW) {
            final K holder = (K) new BaseViewHolder(mLayoutInflater.inflate(mLoadMoreView.getLayoutId(), parent, false));
            holder.itemView.setOnClickListener(v -> {
                // A tap on the failed footer retries the same page.
                if (mLoadMoreStatus == LoadMoreView.STATUS_FAIL && mLoadMoreListener != null) {
                    setLoadMoreStatus(LoadMoreView.STATUS_LOADING);
                    mLoadMoreListener.onLoadMoreRequested();
                }
            });
            return holder;
        }
        int layout = mMultiTypeDelegate != null ? mMultiTypeDelegate.getLayoutId(viewType) : mLayoutResId;
        final K holder = (K) new BaseViewHolder(mLayoutInflater.inflate(layout, parent, false));
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener(v -> {
                int position = holder.getLayoutPosition();
                if (position != RecyclerView.NO_POSITION && mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(this, v, position);
                }
            });
        }
        if (mOnItemLongClickListener != null) {
            holder.itemView.setOnLongClickListener(v -> {
                int position = holder.getLayoutPosition();
                return position != RecyclerView.NO_POSITION && mOnItemLongClickListener != null
                        && mOnItemLongClickListener.onItemLongClick(this, v, position);
            });
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(K holder, int position) {
        if (holder.getItemViewType() == LOADING_VIEW) {
            mLoadMoreView.convert(holder, mLoadMoreStatus);
            return;
        }
        convert(holder, mData.get(position));
        if (position == mData.size() - 1) autoLoadMore();
    }

    /** Footer rows span the whole grid; data rows use the SpanSizeLookup when one is set. */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            final GridLayoutManager grid = (GridLayoutManager) manager;
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (getItemViewType(position) == LOADING_VIEW) return grid.getSpanCount();
                    return mSpanSizeLookup != null ? mSpanSizeLookup.getSpanSize(grid, position) : 1;
                }
            });
        }
    }
}
