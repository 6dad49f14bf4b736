/*
 * A Tool whose action view is a single icon and whose detailed view is a grid of named items kept
 * in ItemAdapter. Items are found by name for pressed, disabled and icon changes, and each change
 * notifies the adapter. A DataSetObserver answers each notification by recomputing the grid's
 * column count, once createDetailsView has built the grid. A click on an enabled item toggles its
 * pressed state and passes its name to the listener. The detailed view's width and gravity depend
 * on the toolbar's width and orientation.
 */
package com.bralelio.appimage.tools;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralelio.appimage.R;

import java.util.ArrayList;
import java.util.List;

public class ToolsPane extends Tool {
    public interface ToolsPaneListener {
        void onItemClicked(String name);
    }

    /**
     * Read from resources, then lowered to 2 for good if createDetailsView centers a narrow pane.
     */
    private int mMaxCols;
    private final int mIconRes;
    private final int mLabelRes;

    private ToolsPaneListener mListener;
    private final ItemAdapter mAdapter;
    private GridView mGrid;
    /**
     * -1 means unset; any other value only makes the pane centered, and the value itself is not
     * used as the gravity.
     */
    private int mForcedGravity = -1;

    public ToolsPane(
            Context context, ToolsDetailedView toolbar, int iconRes, int labelRes, ToolsPaneListener listener) {
        super(context, toolbar);
        mIconRes = iconRes;
        mLabelRes = labelRes;
        mListener = listener;
        mMaxCols = context.getResources().getInteger(R.integer.tools_pane_max_cols);
        mAdapter = new ItemAdapter();
        // Keeps the column count in step with the item count; mGrid is null until
        // createDetailsView runs, so earlier changes are skipped.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                if (mGrid != null) {
                    mGrid.setNumColumns(calcColumnCount());
                }
            }
        });
    }

    public void setToolsPaneListener(ToolsPaneListener listener) {
        mListener = listener;
    }

    public void addItem(String name, int iconRes, int labelRes) {
        // A pressed icon of 0 means getView always shows iconRes for this item.
        mAdapter.addItem(name, iconRes, 0, labelRes, false);
    }

    public void addItem(String name, int iconRes, int pressedIconRes, int labelRes, boolean pressed) {
        mAdapter.addItem(name, iconRes, pressedIconRes, labelRes, pressed);
    }

    public void clear() {
        mAdapter.clear();
    }

    public void setItemPressed(String name, boolean pressed) {
        mAdapter.setPressed(name, pressed);
    }

    public boolean isItemPressed(String name) {
        return mAdapter.isPressed(name);
    }

    public void setItemDisabled(String name, boolean disabled) {
        mAdapter.setDisabled(name, disabled);
    }

    public void setItemIcon(String name, Bitmap icon) {
        mAdapter.setItemIcon(name, icon);
    }

    public void setForcedGravity(int forcedGravity) {
        mForcedGravity = forcedGravity;
    }

    @Override
    protected View createActionView() {
        final Context context = getContext();
        ImageView iv = new ImageView(context);
        iv.setImageResource(mIconRes);
        iv.setScaleType(ImageView.ScaleType.CENTER);
        iv.setContentDescription(context.getString(mLabelRes));
        return iv;
    }

    @Override
    protected View createDetailsView() {
        final Context context = getContext();
        final Resources res = context.getResources();
        final LayoutInflater inflater = LayoutInflater.from(context);
        final FrameLayout.LayoutParams lp;
        if (mToolbar != null) {
            final int maxWidth = res.getDimensionPixelSize(R.dimen.tool_expanded_width);
            final int actualWidth = mToolbar.getViewState().getViewExtents().width();
            // Width is the toolbar extent capped at tool_expanded_width; with a cap of 400, an
            // extent of 300 gives 300 and an extent of 500 gives 400.
            lp = new FrameLayout.LayoutParams(actualWidth < maxWidth ? actualWidth : maxWidth,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
            // An extent wider than the cap, or a vertical toolbar, centers the pane; an extent
            // equal to the cap on a horizontal toolbar stays at the top unless a forced gravity is
            // set.
            if (mToolbar.getOrientation() == LinearLayout.VERTICAL || actualWidth > maxWidth) {
                // If the tools are vertically stacked or if this pane is full-length, center
                // this tools pane.
                if (actualWidth < maxWidth) {
                    // A narrow pane in a vertical toolbar wraps its content and is limited to two
                    // columns.
                    lp.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                    mMaxCols = 2;
                }
                lp.gravity = Gravity.CENTER;
            }
        } else {
            // Without a toolbar the pane wraps its content and is centered.
            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        }
        if (mForcedGravity != -1) {
            lp.gravity = Gravity.CENTER;
        }
        // Inflated without a parent, so its layout params come only from lp.
        final View root = inflater.inflate(R.layout.sketch_tools_pane, null);
        root.setLayoutParams(lp);
        mGrid = (GridView) root.findViewById(R.id.pane_grid);
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final String name = mAdapter.getItemName(position);
                // Disabled items ignore clicks, and the toggle happens even when no listener is
                // set.
                if (!mAdapter.isDisabled(name)) {
                    // Toggle the pressed state before notifying the listener.
                    mAdapter.setPressed(name, !mAdapter.isPressed(name));
                    if (mListener != null && name != null) {
                        mListener.onItemClicked(name);
                    }
                }
            }
        });

        // Set before the adapter is attached; later item changes update it through the observer.
        mGrid.setNumColumns(calcColumnCount());
        mGrid.setAdapter(mAdapter);
        return root;
    }

    @Override
    public void onFullyVisible() {
        super.onFullyVisible();
        // Refreshing the adapter redraws the items and, through the observer, recounts the
        // columns.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Determine the number of columns of the grid. See {@link #mMaxCols}.
     */
    private int calcColumnCount() {
        // Up to mMaxCols items sit in one row; beyond that the count is rounded up to even and
        // halved, capped at mMaxCols. With mMaxCols 4, 3 items give 3 columns, 5 give 6/2 = 3, 7
        // give 4, and 10 give min(4, 5) = 4. No items give 0.
        final int count = mAdapter.getCount();
        return (count > mMaxCols ? Math.min(mMaxCols, (count % 2 == 0 ? count : count + 1) / 2) :
                count);
    }

    private class Item {
        /**
         * Each item gets a fresh id, which backs hasStableIds.
         */
        final int id = View.generateViewId();
        final int iconRes;
        final String name;
        final int labelRes;
        final int pressedIconRes;
        boolean pressed;
        boolean disabled;
        Bitmap bitmap;

        Item(String _name, int _iconRes, int _pressedIconRes, int _labelRes, boolean _pressed) {
            name = _name;
            iconRes = _iconRes;
            pressedIconRes = _pressedIconRes;
            labelRes = _labelRes;
            pressed = _pressed;
        }
    }

    private class ItemAdapter extends BaseAdapter {
        private final List<Item> mItems = new ArrayList<>();

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mItems.get(position).id;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates the row once and caches its icon and label in the tag, so recycled rows
            // skip the lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.sketch_tools_pane_item, parent, false);

                VH vh = new VH();
                vh.icon = (ImageView) convertView.findViewById(R.id.icon);
                vh.label = (TextView) convertView.findViewById(R.id.label);
                convertView.setTag(vh);
            }

            final VH vh = (VH) convertView.getTag();
            final Item item = mItems.get(position);
            // Icon precedence is a set bitmap, then the pressed icon if the item is pressed and
            // that icon is nonzero, then iconRes.
            if (item.bitmap != null) {
                vh.icon.setImageBitmap(item.bitmap);
            } else if (item.pressed && item.pressedIconRes != 0) {
                vh.icon.setImageResource(item.pressedIconRes);
            } else {
                vh.icon.setImageResource(item.iconRes);
            }
            vh.label.setText(item.labelRes);
            // Both branches set alpha and enabled because a recycled row may carry another item's
            // state.
            if (item.disabled) {
                convertView.setAlpha(0.3f);
                convertView.setEnabled(false);
            } else {
                convertView.setAlpha(1f);
                convertView.setEnabled(true);
            }
            return convertView;
        }

        void addItem(String name, int iconRes, int pressedIconRes, int labelRes, boolean pressed) {
            mItems.add(new Item(name, iconRes, pressedIconRes, labelRes, pressed));
            notifyDataSetChanged();
        }

        void clear() {
            mItems.clear();
            notifyDataSetChanged();
        }

        void setItemIcon(String name, Bitmap icon) {
            // Changes only the first item with this name, as setPressed does; the adapter is
            // notified even when nothing matches.
            for (Item i : mItems) {
                // Item names must be non-null, since every lookup calls equals on them.
                if (i.name.equals(name)) {
                    i.bitmap = icon;
                    break;
                }
            }
            notifyDataSetChanged();
        }

        String getItemName(int position) {
            return mItems.get(position).name;
        }

        void setPressed(String name, boolean pressed) {
            for (Item i : mItems) {
                if (i.name.equals(name)) {
                    i.pressed = pressed;
                    break;
                }
            }
            notifyDataSetChanged();
        }

        public void setDisabled(String name, boolean disabled) {
            // Unlike the other setters this has no break, so every item sharing the name changes.
            for (Item i : mItems) {
                if (i.name.equals(name)) {
                    i.disabled = disabled;
                }
            }
            notifyDataSetChanged();
        }

        boolean isPressed(String name) {
            for (Item i : mItems) {
                if (i.name.equals(name)) {
                    return i.pressed;
                }
            }
            // An unknown name reads as not pressed.
            return false;
        }

        public boolean isDisabled(String name) {
            for (Item i : mItems) {
                if (i.name.equals(name)) {
                    return i.disabled;
                }
            }
            // An unknown name reads as enabled.
            return false;
        }

        class VH {
            ImageView icon;
            TextView label;
        }
    }

    @Override
    public String getToolName() {
        // The same fixed name for every pane, whatever its items.
        return "Pane";
    }
}
