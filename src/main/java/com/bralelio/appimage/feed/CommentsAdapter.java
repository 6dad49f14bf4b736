/*
 * Supplies rows for a ListView of comments. Each row shows the author's name, user name, relative
 * time and avatar, plus the comment text with user tags and hashtags turned into clickable spans.
 * setData and setUsers fill the comment list and a map of taggable users by id;
 * TagUtils.formatTags uses that map both when binding rows and in getCommentText. Rows are
 * recycled through a ViewHolder, so getView resets every listener, movement method and background
 * a previous comment may have set. Avatars load through the given ImageLoader, and the row's
 * current key is used to cancel stale loads and drop late results.
 */
package com.bralelio.appimage.feed;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.collaboration.CollabServer;
import com.bralelio.appimage.configuration.Constants;
import com.bralelio.appimage.profile.ProfileActivity;
import com.bralelio.appimage.utils.CachedLoader;
import com.bralelio.appimage.utils.DateUtils;
import com.bralelio.appimage.utils.ImageLoader;
import com.bralelio.appimage.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommentsAdapter extends BaseAdapter {

    private final List<Comment> mComments = new ArrayList<>();

    /**
     * Users by id, used to resolve tags. setData and setUsers only add entries and never remove
     * them, so users from earlier data stay resolvable.
     */
    private final HashMap<String, CollabServer.User> mUserMap = new HashMap<>();

    private final ImageLoader mLoader;

    /**
     * Shared by all rows. A long press on text sets it, and the next ACTION_UP consumes it, so
     * lifting the finger after a long press does not also fire a span or row click.
     */
    private boolean mTextLongClick;

    public CommentsAdapter(ImageLoader loader) {
        mLoader = loader;
    }

    @Override
    public int getCount() {
        return mComments.size();
    }

    @Override
    public Comment getItem(int position) {
        return mComments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The string id's hash serves as the long id ListView needs, so two ids with equal hash
        // codes share an item id.
        return mComments.get(position).id.hashCode();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.comments_list_row, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.avatar = (ImageView) view.findViewById(R.id.comment_row_avatar);
            viewHolder.name = (TextView) view.findViewById(R.id.comment_row_name);
            viewHolder.userName = (TextView) view.findViewById(R.id.comment_row_user_name);
            viewHolder.text = (TextView) view.findViewById(R.id.comment_row_text);
            viewHolder.time = (TextView) view.findViewById(R.id.comment_row_time);
            viewHolder.admin = (TextView) view.findViewById(R.id.comment_row_admin);

            viewHolder.adminColor =
                    ContextCompat.getColor(parent.getContext(), R.color.comment_admin_background);

            view.setTag(viewHolder);
        } else {
            view = convertView;
        }

        final ViewHolder viewHolder = (ViewHolder) view.getTag();

        final Comment comment = getItem(position);

        viewHolder.name.setText(comment.user.name);
        viewHolder.userName.setText(comment.user.getUIUserName());

        // We want to reset the movement method
        viewHolder.text.setMovementMethod(null);

        // Tags are resolved against mUserMap. A tap on a tag logs an analytics event, then opens
        // the user or hashtag screen.
        CharSequence newText = TagUtils.formatTags(comment.text, mUserMap,
                new TagUtils.TaggedTextListener() {
                    @Override
                    public void onUserClick(CollabServer.User user) {
                        Analytics.sendEvent("usertag_click", "comment");
                        TagUtils.launchUserActivity(viewHolder.text.getContext(), user.id);
                    }

                    @Override
                    public void onHashtagClick(String hashtag) {
                        Analytics.sendEvent("hashtag_click", "comment");
                        TagUtils.launchHashtagActivity(viewHolder.text.getContext(), hashtag);
                    }
                });
        viewHolder.text.setText(newText);

        if (comment.user.showAsAdmin) {
            // On official admin comments, process all web links
            Linkify.addLinks(viewHolder.text, Linkify.WEB_URLS);
        } else {
            // On non-admin comments, only process collab and feed links
            Linkify.addLinks(viewHolder.text, Constants.COLLABORATION_URL_PATTERN, null);
            Linkify.addLinks(viewHolder.text, Constants.FEED_URL_PATTERN, null);
        }

        // Admin rows get a badge and a tinted background. The else branch clears both because the
        // row may be recycled from an admin comment.
        if (comment.user.showAsAdmin) {
            viewHolder.admin.setVisibility(View.VISIBLE);
            view.setBackgroundColor(viewHolder.adminColor);
        } else {
            viewHolder.admin.setVisibility(View.GONE);
            view.setBackground(null);
        }

        boolean noClickable;
        // The check runs after linkifying. Only text holding clickable or user spans gets
        // LinkMovementMethod and the touch handling below; otherwise the text view's click
        // handling is turned off.
        if (viewHolder.text.getText() instanceof Spanned) {
            Spanned text = (Spanned) viewHolder.text.getText();
            boolean linked = text.getSpans(0, text.length(), ClickableSpan.class).length > 0;
            boolean usertagged = text.getSpans(0, text.length(), UserSpan.class).length > 0;

            noClickable = !(linked || usertagged);
            if (!noClickable) {
                viewHolder.text.setMovementMethod(LinkMovementMethod.getInstance());

                viewHolder.text.setFocusable(false);
                viewHolder.text.setFocusableInTouchMode(false);

                // Through a combination of OnTouchListener and the long press listener,
                // we should have clicks for spans, along with long holds and selections.
                viewHolder.text.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        mTextLongClick = true;
                        // Not consumed, so the default long-press handling still runs.
                        return false;
                    }
                });

                // Captured for this binding, so the click listener below reports the id of the
                // comment shown now.
                final long itemId = getItemId(position);
                viewHolder.text.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        int action = event.getAction();

                        // An ACTION_UP that ends a long press is swallowed, so LinkMovementMethod
                        // does not open a span. A new ACTION_DOWN clears the flag for the next
                        // gesture, and every other event goes to the view's own onTouchEvent.
                        if (mTextLongClick && action == MotionEvent.ACTION_UP) {
                            mTextLongClick = false;
                            return true;
                        }

                        if (action == MotionEvent.ACTION_DOWN) {
                            mTextLongClick = false;
                        }
                        return view.onTouchEvent(event);
                    }
                });
                // A tap outside any span is forwarded to the ListView's item click listener.
                // Header rows are added to the position because the adapter position leaves them
                // out, e.g. position 2 with one header is reported as 3.
                viewHolder.text.setOnClickListener(new View.OnClickListener() {
                    @Override
                        public void onClick(View v) {
                        if (parent instanceof ListView) {
                            ListView listView = (ListView) parent;
                            AdapterView.OnItemClickListener listener =
                                    listView.getOnItemClickListener();
                            if (listener != null) {
                                listener.onItemClick(listView, view,
                                        position + listView.getHeaderViewsCount(), itemId);
                            }
                        }
                    }
                });
            }
        } else {
            noClickable = true;
        }

        if (noClickable) {
            // Clears handlers left by a recycled row that had links, so a plain comment does not
            // keep its old listeners.
            viewHolder.text.setOnLongClickListener(null);
            viewHolder.text.setOnTouchListener(null);
            viewHolder.text.setClickable(false);
            viewHolder.text.setLongClickable(false);
        }

        viewHolder.time.setText(DateUtils.getRelativeTimeString(view.getContext(), comment.createdDate));

        String imageKey = comment.user.thumbUrl;
        // A new load starts only when the key changed, so a recycled row showing the same avatar
        // keeps its bitmap. The previous key's load is cancelled first.
        if (StringUtils.isNotEmpty(imageKey) && !imageKey.equals(viewHolder.imageKey)) {
            if (StringUtils.isNotEmpty(viewHolder.imageKey)) {
                mLoader.cancel(viewHolder.imageKey);
            }

            viewHolder.imageKey = imageKey;
            // Show the default avatar until the image is loaded
            viewHolder.avatar.setImageResource(R.drawable.default_avatar_small_40dp);
            // Make sure the view has the new key
            viewHolder.avatar.setTag(imageKey);

            // We do the comparison check here again as the ImageLoader task may have run the code
            // immediately because the image was already cached.
            mLoader.load(imageKey, Uri.parse(imageKey), new CachedLoader.LoaderListener<Bitmap>() {
                @Override
                public void onLoadResult(Bitmap bitmap) {
                    // The result is applied only if the avatar still carries this key; a row
                    // rebound to another comment meanwhile ignores it. A null bitmap leaves the
                    // default avatar.
                    if (bitmap != null
                            && viewHolder.avatar != null
                            && imageKey.equals(viewHolder.avatar.getTag())) {
                        viewHolder.avatar.setImageBitmap(bitmap);
                    }
                }
            });
        } else if (StringUtils.isEmpty(imageKey)) {
            // With no thumbnail, any pending load is cancelled and both keys are cleared. A later
            // comment with a thumbnail then starts a fresh load.
            if (StringUtils.isNotEmpty(viewHolder.imageKey)) {
                mLoader.cancel(viewHolder.imageKey);
            }

            viewHolder.imageKey = null;
            viewHolder.avatar.setTag(null);
            viewHolder.avatar.setImageResource(R.drawable.default_avatar_small_40dp);
        }

        // The listener is replaced on each bind, so a tap opens the profile of the comment now
        // shown, passing its user id as "user_id".
        viewHolder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(viewHolder.avatar.getContext(), ProfileActivity.class);
                intent.putExtra("user_id", comment.user.id);
                viewHolder.avatar.getContext().startActivity(intent);
            }
        });

        return view;
    }

    /**
     * Linear search by id that returns null when nothing matches. id must be non-null, since
     * equals is called on it.
     */
    public Comment getItem(String id) {
        final int count = getCount();
        for (int i = 0; i < count; i++) {
            final Comment item = getItem(i);
            if (item != null) {
                if (id.equals(item.id)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Gives the text with tags formatted but no click handling (null listener). Returns null when
     * the comment is missing or its text is empty.
     */
    public String getCommentText(String id) {
        Comment item = getItem(id);

        if (item == null || StringUtils.isEmpty(item.text)) {
            return null;
        }

        return TagUtils.formatTags(item.text, mUserMap, null).toString();
    }

    /**
     * Replaces the comments and adds the taggable users. Users are added only when comments is
     * non-null, and a null comments list leaves the list empty.
     */
    public void setData(List<Comment> comments, Set<CollabServer.User> taggableUsers) {
        mComments.clear();

        if (comments != null) {
            mComments.addAll(comments);

            if (taggableUsers != null) {
                for (CollabServer.User user : taggableUsers) {
                    mUserMap.put(user.id, user);
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Adds users without touching the comments, then refreshes so rows resolve tags again.
     */
    public void setUsers(Set<CollabServer.User> taggableUsers) {
        if (taggableUsers != null) {
            for (CollabServer.User user : taggableUsers) {
                mUserMap.put(user.id, user);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Returns the live map, not a copy, so changes made through it affect tag formatting.
     */
    public Map<String, CollabServer.User> getUsers() {
        return mUserMap;
    }

    private static class ViewHolder {
        ImageView avatar;
        TextView name;
        TextView userName;
        TextView text;
        TextView time;
        TextView admin;
        int adminColor;

        String imageKey;
    }
}
