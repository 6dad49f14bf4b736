package com.bralelio.appimage.feed;

import android.text.style.ClickableSpan;
import android.view.View;

import com.bralelio.appimage.collaboration.CollabServer;
import com.bralelio.appimage.utils.StringUtils;

/**
 * A custom class derived from {@link ClickableSpan} for handling clicks on the user name or
 * user user names.
 */
public class UserSpan extends ClickableSpan {
    public interface OnUserSpanClickListener {
        public void onUserSpanClick(CollabServer.User user);
    }

    private OnUserSpanClickListener mOnUserSpanClickListener;
    private CollabServer.User mUser;

    /**
     * The constructor is package-private, so spans are created only within this package. Without a
     * listener, clicks do nothing.
     */
    UserSpan(CollabServer.User user) {
        mUser = user;
    }

    /**
     * Sets the listener that is called when this span is clicked.
     */
    public void setOnUserSpanClickListener(OnUserSpanClickListener listener) {
        mOnUserSpanClickListener = listener;
    }

    /**
     * Returns the user object associated to this span.
     */
    public CollabServer.User getUser() {
        return mUser;
    }

    /**
     * Returns the string that is shown for a particular span. This will be either the user name
     * or user user name. If both are present, the user user name is returned. If both are
     * missing, returns null.
     */
    public String getName() {
        if (mUser == null) {
            return null;
        }
        // An empty user name counts as missing, so name is used instead. When both are empty, the
        // result is null rather than an empty string.
        if (StringUtils.isEmpty(mUser.userName)) {
            if (StringUtils.isEmpty(mUser.name)) {
                return null;
            } else {
                return mUser.name;
            }
        } else {
            return mUser.userName;
        }
    }

    @Override
    public void onClick(View widget) {
        if (mOnUserSpanClickListener != null) {
            mOnUserSpanClickListener.onUserSpanClick(mUser);
        }
    }
}
