/*
 * Adds sharing, title, author and like state from a FeedItem to a preview sketch. The FeedItem's
 * created date, id, preview and thumbnail URLs and resource URL go to the superclass's remote
 * constructor. The like fields are mutable while the rest are final. Its parcel layout is the full
 * superclass layout followed by its own eight values.
 */
package com.bralelio.appimage.preview;

import android.os.Parcel;
import android.os.Parcelable;

import com.bralelio.appimage.feed.FeedItem;

public class RemotePreviewSketchItem extends PreviewSketchItem {
    /**
     * publishDate, userId and collabId also exist in PreviewSketchItem; a reference typed as
     * PreviewSketchItem reads the superclass values (0 or null from its remote constructor), while
     * one typed as this class reads these.
     */
    public final long publishDate;
    public final String shareUri;
    public final String userId;
    public final String collabId;
    public final String title;

    /**
     * Like state is mutable, and likeUpdateOngoing is parceled along with the count and flag.
     */
    public int likeCounter;
    public boolean likedByMe;
    public boolean likeUpdateOngoing;

    public RemotePreviewSketchItem(FeedItem feedItem) {
        super(feedItem.createdDate, feedItem.id, feedItem.getPreviewUrl(), feedItem.getThumbUrl(),
                feedItem.resourceUrl);
        this.publishDate = feedItem.createdDate;
        // The feed's like count is cast to int.
        this.likeCounter = (int) feedItem.likeCount;
        this.likedByMe = feedItem.likedByMe;
        this.likeUpdateOngoing = false;
        this.shareUri = feedItem.shareUrl;
        this.userId = feedItem.userId;
        this.collabId = feedItem.collabId;
        this.title = feedItem.title;
    }

    public RemotePreviewSketchItem(Parcel in) {
        // The superclass reads its own fields first; the reads below must follow the order of
        // writeToParcel.
        super(in);
        publishDate = in.readLong();
        likeCounter = in.readInt();
        likedByMe = in.readInt() != 0;
        likeUpdateOngoing = in.readInt() != 0;
        shareUri = in.readString();
        userId = in.readString();
        collabId = in.readString();
        title = in.readString();
    }

    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeLong(publishDate);
        out.writeInt(likeCounter);
        out.writeInt(likedByMe ? 1 : 0);
        out.writeInt(likeUpdateOngoing ? 1 : 0);
        out.writeString(shareUri);
        out.writeString(userId);
        out.writeString(collabId);
        out.writeString(title);
    }

    public static final Parcelable.Creator<RemotePreviewSketchItem> CREATOR
            = new Parcelable.Creator<RemotePreviewSketchItem>() {
        public RemotePreviewSketchItem[] newArray(int size) {
            return new RemotePreviewSketchItem[size];
        }

        public RemotePreviewSketchItem createFromParcel(Parcel in) {
            return new RemotePreviewSketchItem(in);
        }
    };
}
