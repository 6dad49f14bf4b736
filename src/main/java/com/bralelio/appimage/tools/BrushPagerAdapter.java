/*
 * Splits the brush list into ViewPager pages, each a GridLayout of up to rows × columns icons.
 * Tapping an icon selects that brush in BrushManager, moves the highlight and notifies the
 * listener. The first grid built installs a one-shot layout check. In multi-window or screen-zoom
 * mode, if the columns overflow the grid width, the check reduces the column count, recomputes the
 * page count, rebuilds every live grid and reports the change; otherwise it centers the grids with
 * start padding. Live grids are tracked in mGrids by position, and mPadding carries the computed
 * padding to grids built later.
 */
package com.bralelio.appimage.tools;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.drawing.BrushManager;
import com.bralelio.appimage.drawing.BrushStroke;
import com.bralelio.appimage.utils.SystemUIUtils;

import java.util.List;

public class BrushPagerAdapter extends PagerAdapter {
    private final Context mContext;
    private final BrushManager mBrushManager;
    /**
     * Grids currently attached to the pager, keyed by position. instantiateItem adds them,
     * destroyItem removes them, and the layout check walks them.
     */
    private final SparseArray<GridLayout> mGrids = new SparseArray<>();
    private final BrushAdapterListener mListener;
    /**
     * Page capacity, rows × columns; it shrinks if the layout check reduces the columns.
     */
    private int mNbrBrushesPerPage;
    private int mNbrCols;
    /**
     * Lets only the first grid built install the layout check.
     */
    private boolean mFirstLayout = true;
    private int mNbrPages;
    /**
     * View whose icon carries the selected background, so the next tap can clear it even when it
     * sits on another page.
     */
    private View mSelectedBrushIcon;
    /**
     * Start padding that centers the grids; 0 until the layout check computes it.
     */
    private int mPadding;

    public BrushPagerAdapter(Context context, BrushManager brushManager, BrushAdapterListener listener) {
        super();
        mContext = context;
        mBrushManager = brushManager;
        mListener = listener;
        int nbrRows = mContext.getResources().getInteger(R.integer.sketch_nbr_of_brush_picker_rows);
        int nbrBrushes = mBrushManager.getBrushes().size();
        mNbrCols = mContext.getResources().getInteger(R.integer.sketch_nbr_of_brush_picker_cols);
        mNbrBrushesPerPage = mNbrCols * nbrRows;
        // Rounds up. With 12 brushes per page and 26 brushes, ceil(26/12) = 3 pages, and the last
        // holds 2.
        mNbrPages = (int) Math.ceil((double) nbrBrushes / mNbrBrushesPerPage);
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {

        final LayoutInflater inflater = LayoutInflater.from(mContext);

        // Not attached while inflating; it is filled first and then added explicitly.
        final GridLayout layout = (GridLayout) inflater.inflate(R.layout.brush_grid, collection, false);
        initBrushPicker(layout, position);
        mGrids.put(position, layout);
        collection.addView(layout);
        return layout;
    }

    private void initBrushPicker(final GridLayout layout, int position) {
        List<BrushStroke.Config> brushList = mBrushManager.getBrushes();

        int pageID;
        // In right-to-left layouts the pages are mirrored: with 3 pages, position 0 shows page 2.
        if (SystemUIUtils.isRTL(mContext)) {
            pageID = getCount() - position - 1;
        } else {
            pageID = position;
        }

        // Global index of the first brush on this page, for example 24 for page 2 at 12 per page.
        int curIdx = pageID * mNbrBrushesPerPage;
        int nbrIterations = 0;

        layout.setColumnCount(mNbrCols);
        layout.setPaddingRelative(mPadding, 0, 0, 0);

        // Stops at page capacity or at the end of the list, so the last page may be partly filled.
        while (nbrIterations < mNbrBrushesPerPage && curIdx < brushList.size()) {
            final BrushStroke.Config b = brushList.get(curIdx);
            View content = LayoutInflater.from(mContext).inflate(R.layout.sketch_brush_icon, null);
            ImageView imageView = (ImageView) content.findViewById(R.id.icon);
            // The tag carries the global brush index that the click handler reads back.
            content.setTag(curIdx);
            imageView.setImageResource(b.iconResId);
            // Marks the brush that is already selected and remembers its view for the next tap.
            if (curIdx == mBrushManager.getSelectedBrushIndex()) {
                imageView.setBackgroundResource(R.drawable.sketch_brush_bg_selected);
                mSelectedBrushIcon = content;
            }
            content.setOnClickListener(view -> {
                int t = (Integer) view.getTag();
                // Tapping the selected brush changes nothing and does not notify the listener.
                if (t == mBrushManager.getSelectedBrushIndex()) {
                    return;
                }
                // Clears the previous highlight, which may be on a different grid.
                if (mSelectedBrushIcon != null) {
                    mSelectedBrushIcon.findViewById(R.id.icon).setBackground(null);
                }
                view.findViewById(R.id.icon).setBackgroundResource(R.drawable.sketch_brush_bg_selected);
                mSelectedBrushIcon = view;
                mBrushManager.setSelectedBrushIndex(t);
                if (mListener != null) {
                    mListener.onClick();
                }
            });
            content.setContentDescription(mContext.getResources().getString(R.string.sketch_description_brush_selected_txt));
            layout.addView(content);
            curIdx++;
            ++nbrIterations;
        }

        // Only the first grid built schedules the width check; rebuilt grids do not schedule it
        // again.
        if (mFirstLayout) {
            mFirstLayout = false;
            relayoutGridLayout(layout);
        }
    }

    // We need to check whether the brushgrid exceeds the tiles available space
    // If so we adjust the number of columns to fit.
    // Need to be done the first time the brush picker is made visible.
    private void relayoutGridLayout(final GridLayout layout) {
        // Removes itself on its first callback, so it runs once, after layout has given the views
        // real widths.
        final ViewTreeObserver.OnGlobalLayoutListener glLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Child 0's width is the unit for all the math, so an empty grid is skipped.
                if (layout.getChildCount() > 0) {
                    int ratio;
                    // Casts the context, so mContext must be an Activity here.
                    boolean isDoubleMode = SystemUIUtils.isInMultiWindowMode((Activity) mContext)
                            || SystemUIUtils.isScreenZoomOn(mContext);
                    // ratio only acts as a flag: nonzero means multi-window or screen zoom.
                    if (isDoubleMode) {
                        ratio = 1;
                    } else {
                        ratio = 0;
                    }
                    int nbrColumns = layout.getColumnCount();
                    int childWidth = layout.getChildAt(0).getWidth();
                    int gridWidth = layout.getWidth();

                    // In that mode an overflow drops columns to what fits: 5 columns of 120px need
                    // 600px, so a 500px grid gets floor(500/120) = 4. Otherwise every grid gets
                    // padding (gridWidth − mNbrCols×childWidth)/2, for example (720 − 600)/2 =
                    // 60px; the result is negative if the grid is narrower.
                    if (ratio != 0 && layout.getWidth() < (nbrColumns * childWidth)) {
                        nbrColumns = (int) Math.floor(layout.getWidth() / (double) childWidth);
                    } else {
                        for (int j = 0; j < mGrids.size(); j++) {
                            GridLayout ll = mGrids.get(mGrids.keyAt(j));
                            mPadding = (gridWidth - (mNbrCols * childWidth)) / 2;
                            ll.setPaddingRelative(mPadding, 0, 0, 0);
                        }
                    }
                    // Only when the column count changed: page size and page count are rederived
                    // from the grid's row count, and the padding is recomputed.
                    if (nbrColumns != layout.getColumnCount()) {
                        int nbrBrushes = mBrushManager.getBrushes().size();
                        // For example, 3 rows × 4 columns gives 12 per page, and 26 brushes then
                        // need 3 pages.
                        mNbrBrushesPerPage = layout.getRowCount() * nbrColumns;
                        mNbrPages = (int) Math.ceil((double) nbrBrushes / mNbrBrushesPerPage);
                        mNbrCols = nbrColumns;
                        mPadding = (gridWidth - (childWidth * mNbrCols)) / 2;
                        for (int i = 0; i < mGrids.size(); i++) {
                            int newPageId = mGrids.keyAt(i);
                            GridLayout grid = mGrids.get(newPageId);
                            // Children are removed before refilling so icons are not duplicated.
                            grid.removeAllViews();
                            initBrushPicker(grid, newPageId);
                        }
                        // Makes the pager re-read getCount after the page count change.
                        notifyDataSetChanged();
                        if (mListener != null) {
                            mListener.onPageCountChanged();
                        }
                    }
                }
            }
        };
        layout.getViewTreeObserver().addOnGlobalLayoutListener(glLayoutListener);
    }

    @Override
    public int getCount() {
        return mNbrPages;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
        // Drops the grid so a later layout check does not touch detached views.
        mGrids.delete(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object is the GridLayout itself, as returned by instantiateItem.
        return view == object;
    }

    /**
     * onClick follows a change of brush selection; onPageCountChanged follows a column reduction
     * by the layout check.
     */
    public interface BrushAdapterListener {
        void onClick();

        void onPageCountChanged();
    }
}
