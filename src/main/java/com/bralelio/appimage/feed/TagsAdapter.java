/*
 * An adapter that shows a hashtag list, always with the dense row layout, for any ListView it is
 * attached to. setTags replaces the list reference and notifies observers. Rows show the name with
 * a "#" prefix and a count, and the count is left blank when negative. Item ids are positions.
 */
package com.bralelio.appimage.feed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bralelio.appimage.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/*
 * 标签适配器
 */
class TagsAdapter extends BaseAdapter {

    private List<Hashtag> mTags = new ArrayList<>();

    @Override
    public int getCount() {
        return mTags.size();
    }

    @Override
    public Hashtag getItem(int position) {
        return mTags.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    void setTags(List<Hashtag> tags) {
        // The given list is stored as passed, so later changes to it show up after the next
        // notify.
        mTags = tags;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused. A new row is inflated only when none is offered.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.tag_list_item_dense, parent, false);
        }
        TextView name = (TextView) convertView.findViewById(R.id.name);
        TextView count = (TextView) convertView.findViewById(R.id.count);
        Hashtag tag = getItem(position);
        name.setText("#" + tag.name);
        // A negative count shows nothing. Otherwise the count is formatted with the default
        // locale's digit grouping.
        count.setText((tag.count >= 0) ? NumberFormat.getInstance().format(tag.count) : "");
        return convertView;
    }
}
