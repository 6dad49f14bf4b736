/*
 * Binds a list of DrawerItem entries to navigation-drawer rows. Each item's ItemType ordinal
 * serves as its view type. Icon rows and plain rows share one layout and reuse a ViewHolder, while
 * dividers use their own layout with no holder. Dividers and header items report as disabled, so
 * they can't be selected.
 */
package com.bralelio.appimage.dashboard.drawer;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bralelio.appimage.R;

import java.util.List;

/**
 * Adapter for drawer navigation view.
 */
public class DrawerAdapter extends ArrayAdapter<DrawerItem> {
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * The same list instance is handed to the superclass, so getItem and getView index the same
     * entries.
     */
    private List<DrawerItem> mDrawerItems;

    public DrawerAdapter(Context context, List<DrawerItem> drawerItems) {
        super(context, 0, drawerItems);
        mContext = context;
        mDrawerItems = drawerItems;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mDrawerItems.size();
    }

    @Override
    public int getViewTypeCount() {
        // One view type per ItemType constant keeps the ordinals from getItemViewType between 0
        // and count minus 1, as the list view requires.
        return DrawerItem.ItemType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getType().ordinal();
    }

    @Override
    public boolean isEnabled(int position) {
        // Divider and header rows can't be clicked or selected.
        return getItemViewType(position) != DrawerItem.ItemType.DIVIDER.ordinal() &&
                !getItem(position).isHeader();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        ViewHolder holder = null;
        View itemView = convertView;

        DrawerItem item = mDrawerItems.get(position);

        Resources r = mContext.getResources();

        // The list view only hands back recycled views of the same type, so a new view is inflated
        // only here. Divider rows get no tag, which leaves holder null for them when they are
        // reused as well.
        if (convertView == null) {
            if (type == DrawerItem.ItemType.WITH_ICON.ordinal() ||
                    type == DrawerItem.ItemType.WITHOUT_ICON.ordinal()) {
                itemView = mInflater.inflate(R.layout.drawer_item_navigation, parent, false);
                holder = new ViewHolder();
                holder.title = (TextView) itemView.findViewById(R.id.navigation_item_text);
                holder.icon = (ImageView) itemView.findViewById(R.id.navigation_item_icon);
                holder.progress = (ProgressBar) itemView.findViewById(R.id.navigation_item_progress);
                holder.beta = itemView.findViewById(R.id.navigation_item_beta);

                itemView.setId(item.getId());
                itemView.setTag(holder);
            } else if (type == DrawerItem.ItemType.DIVIDER.ordinal()) {
                itemView = mInflater.inflate(R.layout.drawer_item_divider, parent, false);
                itemView.setId(item.getId());
            }
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Binding is skipped for dividers, since their layout has nothing to fill.
        if (holder != null && type != DrawerItem.ItemType.DIVIDER.ordinal()) {
            holder.title.setText(item.getTitle());

            if (type == DrawerItem.ItemType.WITHOUT_ICON.ordinal()) {
                holder.icon.setVisibility(View.GONE);
            } else {
                holder.icon.setVisibility(View.VISIBLE);
            }

            // For items with an active state, the icon is set as the background so its drawable
            // can follow the row's selected state, and the title uses a colour state list. The old
            // image is cleared because a recycled row may still hold one, and the other branch
            // clears the background for the same reason.
            if (item.useSelectedItemActiveState()) {
                holder.icon.setImageDrawable(null);
                holder.icon.setBackgroundResource(item.getIconResId());
                holder.title.setTextColor(r.getColorStateList(R.color.drawer_item_text_selector));
            } else {
                holder.icon.setBackgroundResource(0);
                holder.icon.setImageResource(item.getIconResId());
                holder.title.setTextColor(r.getColor(R.color.drawer_item_text_color));
            }

            // Header colour is set last so it overrides both colour choices above.
            if (item.isHeader()) {
                holder.title.setTextColor(r.getColor(R.color.drawer_item_header));
            }

            holder.progress.setVisibility(item.shouldShowProgress() ? View.VISIBLE : View.GONE);
            holder.beta.setVisibility(item.shouldShowBeta() ? View.VISIBLE : View.GONE);
        }

        return itemView;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returns false because dividers and headers are disabled, which makes the list view check
        // isEnabled for each row.
        return false;
    }

    static class ViewHolder {
        TextView title;
        ImageView icon;
        ProgressBar progress;
        View beta;
    }
}
