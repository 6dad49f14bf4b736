/*
 * Holds one feed entry: its ids, its URLs, the preview size, and the fields that can change after
 * creation (title, counts, liked flag and export permission). An entry can be built from explicit
 * values, copied from another entry, built from local sketch metadata, or read back from a Parcel.
 * The thumbnail accessors fall back to the preview when there is no thumbnail URL. The cache keys
 * come from the id with distinct suffixes, so an item's thumbnail and preview images are cached
 * separately. In the Parcel form the superclass state comes first, then this class's fields in a
 * fixed order.
 */
package com.bralelio.appimage.feed;

import android.os.Parcel;
import android.os.Parcelable;

import com.bralelio.appimage.model.SketchMetadata;

public class FeedItem extends FeedBaseItem implements Parcelable {
    public final String id, userId, collabId, parentId;
    public final long createdDate;
    public final String shareUrl;
    /**
     * These fields are public and non-final, so callers may update the title, counts and flags in
     * place after a like or comment.
     */
    public String title;
    public boolean allowImageExport;
    public long commentCount;
    public long likeCount;
    public boolean likedByMe;

    public final String resourceUrl;
    private final String previewUrl;
    /**
     * Both stay 0 when the item is built from sketch metadata, so a zero means the size is
     * unknown.
     */
    public final int previewWidth, previewHeight;
    private final String thumbUrl;

    public FeedItem(String id, long createdDate, String previewUrl, int previewWidth, int previewHeight, String thumbUrl, String resourceUrl,
                    String userId, String collabId, String parentId, String title, String shareUrl, long commentCount, long likeCount,
                    boolean likedByMe, boolean allowImageExport) {
        this.id = id;
        this.createdDate = createdDate;
        this.previewUrl = previewUrl;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.thumbUrl = thumbUrl;
        this.resourceUrl = resourceUrl;
        this.userId = userId;
        this.collabId = collabId;
        this.parentId = parentId;
        this.title = title;
        this.shareUrl = shareUrl;
        this.commentCount = commentCount;
        this.likeCount = likeCount;
        this.likedByMe = likedByMe;
        this.allowImageExport = allowImageExport;
    }

    /**
     * Copies every field of this class one by one. Nothing is passed to the superclass, so the
     * superclass state of the source item is not copied.
     */
    public FeedItem(FeedItem item) {
        this.id = item.id;
        this.createdDate = item.createdDate;
        this.previewUrl = item.previewUrl;
        this.previewWidth = item.previewWidth;
        this.previewHeight = item.previewHeight;
        this.thumbUrl = item.thumbUrl;
        this.resourceUrl = item.resourceUrl;
        this.userId = item.userId;
        this.collabId = item.collabId;
        this.parentId = item.parentId;
        this.title = item.title;
        this.shareUrl = item.shareUrl;
        this.commentCount = item.commentCount;
        this.likeCount = item.likeCount;
        this.likedByMe = item.likedByMe;
        this.allowImageExport = item.allowImageExport;
    }

    /**
     * Metadata carries no title, comment count or preview size, so these get defaults ("" and 0),
     * and export is always allowed. getUri and getShareUri are dereferenced without a null check,
     * so both must be present.
     */
    public FeedItem(SketchMetadata metadata) {
        id = metadata.getUuid();
        createdDate = metadata.getCreatedDate();
        previewUrl = metadata.getPreviewUri() != null ? metadata.getPreviewUri().toString() : null;
        previewWidth = 0;
        previewHeight = 0;
        thumbUrl = metadata.getThumbUri() != null ? metadata.getThumbUri().toString() : null;
        resourceUrl = metadata.getUri().toString();
        userId = metadata.getOwner();
        collabId = metadata.getCollabId();
        parentId = metadata.getParentUuid();
        title = "";
        shareUrl = metadata.getShareUri().toString();
        commentCount = 0;
        likeCount = metadata.getLikeCount();
        likedByMe = metadata.isLikedByMe();
        allowImageExport = true;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public String getPreviewKey() {
        return getPreviewKey(id);
    }

    public static String getPreviewKey(String id) {
        // For example, id "abc" gives the key "abc-preview".
        return id + "-preview";
    }

    public String getThumbUrl() {
        // When the item has no thumbnail URL, the preview URL is used, so the result is null only
        // when both are null.
        return thumbUrl != null ? thumbUrl : previewUrl;
    }

    public String getThumbKey() {
        // The key follows the same choice as getThumbUrl. An item without a thumbnail therefore
        // reuses the preview's cache entry, for example "abc-preview", instead of storing the same
        // image under "abc-thumb".
        return thumbUrl != null ? getThumbKey(id) : getPreviewKey();
    }

    public static String getThumbKey(String id) {
        return id + "-thumb";
    }

    /**
     * The superclass reads its state first. After that, each field is read in exactly the order
     * writeToParcel writes it; a mismatch shifts every later value.
     */
    public FeedItem(Parcel in) {
        super(in);
        id = in.readString();
        userId = in.readString();
        collabId = in.readString();
        parentId = in.readString();
        previewUrl = in.readString();
        previewWidth = in.readInt();
        previewHeight = in.readInt();
        thumbUrl = in.readString();
        resourceUrl = in.readString();
        createdDate = in.readLong();
        shareUrl = in.readString();
        title = in.readString();
        commentCount = in.readLong();
        likeCount = in.readLong();
        // Booleans are stored as ints, where 1 means true and any other value means false.
        likedByMe = in.readInt() == 1;
        allowImageExport = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(id);
        dest.writeString(userId);
        dest.writeString(collabId);
        dest.writeString(parentId);
        dest.writeString(previewUrl);
        dest.writeInt(previewWidth);
        dest.writeInt(previewHeight);
        dest.writeString(thumbUrl);
        dest.writeString(resourceUrl);
        dest.writeLong(createdDate);
        dest.writeString(shareUrl);
        dest.writeString(title);
        dest.writeLong(commentCount);
        dest.writeLong(likeCount);
        dest.writeInt(likedByMe ? 1 : 0);
        dest.writeInt(allowImageExport ? 1 : 0);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public FeedItem createFromParcel(Parcel in) {
            return new FeedItem(in);
        }

        @Override
        public FeedItem[] newArray(int size) {
            return new FeedItem[size];
        }
    };
}
