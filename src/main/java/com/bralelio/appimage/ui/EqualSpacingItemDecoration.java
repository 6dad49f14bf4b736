/*
 * Computes RecyclerView item offsets so grid cells have equal gaps and header rows have the full
 * spacing on every side. An optional callback maps each adapter position to whether it is a header
 * and its index within the grid. Without the callback, or when it returns null, the adapter
 * position itself is used as a non-header grid index.
 */
package com.bralelio.appimage.ui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bralelio.appimage.utils.CollectionUtils;

public class EqualSpacingItemDecoration extends RecyclerView.ItemDecoration
{
    private int mSpanCount;
    private int mSpacing;
    private boolean mIncludeEdge;
    private CollectionUtils.Function<Integer, ItemInfo> mGetDecorationItem;

    public static class ItemInfo {
        boolean header;
        int gridPos;

        public ItemInfo(boolean header, int gridPos) {
            this.header = header;
            this.gridPos = gridPos;
        }
    }

    public EqualSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge, CollectionUtils.Function<Integer, ItemInfo> getDecorationItem) {
        mSpanCount = spanCount;
        mSpacing = spacing;
        mIncludeEdge = includeEdge;
        mGetDecorationItem = getDecorationItem;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);

        boolean header = false;
        int gridPos = position;

        // Determine our unadjusted position in the grid.
        ItemInfo itemInfo = null;
        if (mGetDecorationItem != null) {
            itemInfo = mGetDecorationItem.apply(position);
        }

        if (itemInfo != null) {
            header = itemInfo.header;
            gridPos = itemInfo.gridPos;
        }

        if (header) {
            outRect.left = mSpacing;
            outRect.right = mSpacing;
            outRect.top = mSpacing;
            outRect.bottom = mSpacing;
        } else {
            // Column widths divide the spacing with integer arithmetic, so gaps can differ by a
            // pixel when spacing is not a multiple of spanCount.
            int column = gridPos % mSpanCount;

            if (mIncludeEdge) {
                // With spanCount 3 and spacing 30, the columns get left/right 30/10, 20/20 and
                // 10/30. Each inner gap then sums to 30, matching the outer edges. Only the first
                // row gets a top inset, and every row gets a bottom inset.
                outRect.left = mSpacing - column * mSpacing / mSpanCount;
                outRect.right = (column + 1) * mSpacing / mSpanCount;

                if (gridPos < mSpanCount) {
                    outRect.top = mSpacing;
                }
                outRect.bottom = mSpacing;
            } else {
                // Same example without edges gives 0/20, 10/10 and 20/0, so inner gaps are 30 and
                // the outer edges are 0. Rows after the first get a top inset.
                outRect.left = column * mSpacing / mSpanCount;
                outRect.right = mSpacing - (column + 1) * mSpacing / mSpanCount;
                if (gridPos >= mSpanCount) {
                    outRect.top = mSpacing;
                }
            }
        }

    }
}
