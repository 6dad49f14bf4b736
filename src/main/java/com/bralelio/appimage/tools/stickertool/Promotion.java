/*
 * Holds one promotion for a pack: ids, a banner URI, a start and end date, and an action parsed
 * from text into a small enum. All fields except the icon URI are fixed at construction;
 * setIconUri fills that in afterwards.
 */
package com.bralelio.appimage.tools.stickertool;

import android.net.Uri;

import com.bralelio.appimage.utils.StringUtils;

public class Promotion {

    public enum Action {
        Notification,
        Unknown
    }

    private final String mId;
    private final String mType;
    private final String mPackId;
    private final Action mAction;
    private final Uri mBannerUri;
    private final long mStartDate;
    private final long mEndDate;

    private Uri mIconUri;

    public Promotion(String id,
                     String type,
                     String packId, String action,
                     String bannerUri,
                     long startDate, long endDate) {
        mId = id;
        mType = type;
        mPackId = packId;
        mBannerUri = StringUtils.isEmpty(bannerUri) ? null : Uri.parse(bannerUri);
        mStartDate = startDate;
        mEndDate = endDate;

        // Matching ignores case, so "Notification" or "NOTIFICATION" map to Action.Notification.
        // Any other text, including null, gives Action.Unknown.
        if ("notification".equalsIgnoreCase(action)) {
            mAction = Action.Notification;

        } else {
            mAction = Action.Unknown;
        }
    }

    public String getId() {
        return mId;
    }

    public String getPackId() {
        return mPackId;
    }

    public Action getAction() {
        return mAction;
    }

    public Uri getBannerUri() {
        return mBannerUri;
    }

    public long getStartDate() {
        return mStartDate;
    }

    public long getEndDate() {
        return mEndDate;
    }

    public void setIconUri(Uri uri) {
        mIconUri = uri;
    }

    public Uri getIconUri() {
        return mIconUri;
    }

    @Override
    public String toString() {
        // For example, action Notification, id "p1", pack "k2" and dates 10 and 20 print as
        // "(Notification: p1, k2, 10 -> 20)".
        return "(" + mAction + ": " + mId + ", " + mPackId + ", " + mStartDate + " -> " + mEndDate + ")";
    }
}
