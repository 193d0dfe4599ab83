/*
 * Holds four pixel offsets fixed at construction and applies them in getItemOffsets.
 */
package cn.cyvinex.mappy.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The same offsets around every item; negative values let neighbours overlap.
 */
public class RecyclerViewSpacesItemDecoration extends RecyclerView.ItemDecoration {

    private final int left, top, right, bottom;

    public RecyclerViewSpacesItemDecoration(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The position is ignored, so edge items get the offsets too. Neighbouring sides add up:
        // right 8 on one item plus left 8 on the next gives a 16 px gap.
        outRect.set(left, top, right, bottom);
    }
}
