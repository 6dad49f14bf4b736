/*
 * Extends RemotePreviewSketchItem with a comment count, a parent UUID and an image-export flag,
 * copied from a FeedItem or restored from a Parcel.
 */
package com.bralelio.appimage.preview;

import android.os.Parcel;
import android.os.Parcelable;

import com.bralelio.appimage.feed.FeedItem;

public class FeedPreviewSketchItem extends RemotePreviewSketchItem {
    public int commentCount;
    public String parentUuid;
    public boolean allowImageExport;

    public FeedPreviewSketchItem(FeedItem feedItem) {
        super(feedItem);
        // The feed's comment count is cast to int.
        this.commentCount = (int) feedItem.commentCount;
        this.parentUuid = feedItem.parentId;
        this.allowImageExport = feedItem.allowImageExport;
    }

    FeedPreviewSketchItem(Parcel in) {
        super(in);
        // These reads follow everything the superclass constructors read and must stay in the same
        // order as writeToParcel.
        commentCount = in.readInt();
        parentUuid = in.readString();
        allowImageExport = in.readInt() != 0;
    }

    public static final Parcelable.Creator<FeedPreviewSketchItem> CREATOR = new Parcelable.Creator<FeedPreviewSketchItem>() {
        @Override
        public FeedPreviewSketchItem[] newArray(int size) {
            return new FeedPreviewSketchItem[size];
        }

        @Override
        public FeedPreviewSketchItem createFromParcel(Parcel in) {
            return new FeedPreviewSketchItem(in);
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(this.commentCount);
        out.writeString(this.parentUuid);
        // The boolean is stored as 1 or 0; any nonzero value reads back as true.
        out.writeInt(this.allowImageExport ? 1 : 0);
    }
}
