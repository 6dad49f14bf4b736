/*
 * Backs a list of user suggestions, drawing each row's display name, user name and avatar, or one
 * blank placeholder row after showAsEmpty. setData and showAsEmpty replace the rows, and
 * showProgress and hideProgress toggle a spinner that only row 0 shows; each call that changes
 * something refreshes the list. Rows are recycled through a ViewHolder that remembers which avatar
 * URL it last requested. Stale image loads are cancelled by that URL, and late results are dropped
 * by checking the avatar's tag.
 */
package com.bralelio.appimage.feed;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.collaboration.CollabServer;
import com.bralelio.appimage.utils.CachedLoader;
import com.bralelio.appimage.utils.ImageLoader;
import com.bralelio.appimage.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class UserSuggestionsAdapter extends BaseAdapter{

    /**
     * Shared loader; requests are keyed by the thumbnail URL, and that key is also what cancel
     * takes.
     */
    private final ImageLoader mImageLoader;

    /**
     * When true, only the row at position 0 shows its spinner.
     */
    private boolean mShowProgress;

    /**
     * Created in the constructor and only cleared or appended to afterwards, never reassigned.
     */
    private ArrayList<Item> mItems;

    public UserSuggestionsAdapter(ImageLoader imageLoader){
        super();
        this.mImageLoader = imageLoader;
        mItems = new ArrayList<Item>();
    }

    @Override
    public int getCount(){
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public Object getItem(final int position){
        // Positions at or past the end give null; with 3 items, position 3 returns null instead of
        // throwing.
        return mItems != null && mItems.size() > position ? mItems.get(position) : null;
    }

    @Override
    public long getItemId(int position){
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Child views are looked up once per inflated row and cached in the tag for later rebinds.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.commentator_list_row, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.avatar = (ImageView)convertView.findViewById(R.id.avatar);
            holder.name = (TextView)convertView.findViewById(R.id.name);
            holder.userName = (TextView)convertView.findViewById(R.id.user_name);
            holder.progress = (ProgressBar)convertView.findViewById(R.id.progress);
            convertView.setTag(holder);
        }
        final ViewHolder vh = (ViewHolder)convertView.getTag();
        // Indexes directly, unlike getItem, so position must be within the current list.
        final Item item = mItems.get(position);

        // The placeholder row blanks both texts and hides the avatar while keeping its space.
        if(item.emptyItem){
            vh.name.setText("");
            vh.userName.setText("");
            vh.avatar.setVisibility(View.INVISIBLE);
        }else{
            vh.name.setText(item.userSuggestion.user.name);
            vh.userName.setText(item.userSuggestion.user.getUIUserName());
            vh.avatar.setVisibility(View.VISIBLE);

            final String key = item.userSuggestion.user.thumbUrl;
            // No thumbnail: cancel whatever this recycled row was loading, show the default avatar
            // and clear the key and tag so a late result is ignored.
            if (StringUtils.isEmpty(key)) {
                if (StringUtils.isNotEmpty(vh.imageKey)) {
                    mImageLoader.cancel(vh.imageKey);
                }
                vh.avatar.setImageResource(R.drawable.default_avatar_small_40dp);
                vh.imageKey = null;
                vh.avatar.setTag(null);
            } else if (!key.equals(vh.imageKey)) {
                if (StringUtils.isNotEmpty(vh.imageKey)) {
                    mImageLoader.cancel(vh.imageKey);
                }
                vh.avatar.setImageResource(R.drawable.default_avatar_small_40dp);
                vh.imageKey = key;
                vh.avatar.setTag(key);
                mImageLoader.load(key, Uri.parse(key), new CachedLoader.LoaderListener<Bitmap>() {
                    @Override
                    public void onLoadResult(final Bitmap result) {
                        // The row may have been rebound since; a result for user A's URL is
                        // dropped once the tag holds user B's URL.
                        if (result != null && vh.avatar != null && key.equals(vh.avatar.getTag())) {
                            vh.avatar.setImageBitmap(result);
                        }
                    }
                });
            }
        }
        // Set on every bind, so a recycled row that was at position 0 loses the spinner elsewhere.
        vh.progress.setVisibility(mShowProgress && position == 0 ? View.VISIBLE : View.GONE);

        return convertView;
    }

    /**
     * data must not be null; each suggestion becomes a normal row in the given order.
     */
    public void setData(final List<UserSuggestion> data){
        mItems.clear();
        for(final UserSuggestion item : data){
            mItems.add(new Item(item));
        }
        notifyDataSetChanged();
    }

    /**
     * Leaves exactly one placeholder row, so the count is 1 and the spinner can still appear on
     * it.
     */
    public void showAsEmpty(){
        mItems.clear();
        mItems.add(new Item());
        notifyDataSetChanged();
    }

    /**
     * Refreshes only on a real change; repeated calls do nothing.
     */
    public void showProgress(){
        if(!mShowProgress){
            mShowProgress = true;
            notifyDataSetChanged();
        }
    }

    public void hideProgress(){
        if(mShowProgress){
            mShowProgress = false;
            notifyDataSetChanged();
        }
    }

    /**
     * Null for out-of-range positions and for the placeholder row, whose suggestion is null.
     */
    public UserSuggestion getUserSuggestionAtPosition(final int position){
        final Item item = (Item) getItem(position);
        return item != null ? item.userSuggestion : null;
    }


    private static class ViewHolder{
        ImageView avatar;
        TextView name;
        TextView userName;
        ProgressBar progress;
        /**
         * URL of the last avatar load started for this row, or null when the default avatar is
         * shown.
         */
        String imageKey;
    }

    /**
     * Either wraps a suggestion or, with the no-argument constructor, marks the placeholder row.
     */
    private static class Item{

        final UserSuggestion userSuggestion;
        final boolean emptyItem;

        public Item(final UserSuggestion us){
            this.userSuggestion = us;
            emptyItem = false;
        }

        public Item(){
            this.userSuggestion = null;
            emptyItem = true;
        }
    }

    public static class UserSuggestion{
        final CollabServer.User user;
        final int filterStart;
        final int filterLength;

        public UserSuggestion(final CollabServer.User user, final int filterStart, final int filterLength){
            this.user = user;
            this.filterStart = filterStart;
            this.filterLength = filterLength;
        }
    }

}
