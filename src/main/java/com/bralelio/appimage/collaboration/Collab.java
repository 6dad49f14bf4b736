/*
 * A Parcelable value object for one collaboration, so it can pass between Android components. The
 * Parcel constructor reads fields back in the exact order writeToParcel writes them, and CREATOR
 * hands that constructor to the framework. withFollow and withPublishes each return an altered
 * copy rather than editing the receiver.
 */
package com.bralelio.appimage.collaboration;

import android.os.Parcel;
import android.os.Parcelable;

public class Collab implements Parcelable {
    public final String id;
    public final long createdDate;
    public final String previewUrl;
    public final String shareUrl;
    public final String creator;
    public final int publishes;
    public final int users;
    /**
     * The only field not declared final, so it can also be changed in place; withFollow returns a
     * new copy instead.
     */
    public boolean followedByMe;
    public final boolean legacy;
    public final String resourceUrl;
    public final String firstPublishId;

    public Collab(String id, long createdDate, String previewUrl, String shareUrl, String creator, int publishes, int users, boolean followedByMe, boolean legacy, String resourceUrl, String firstPublishId) {
        this.id = id;
        this.createdDate = createdDate;
        this.previewUrl = previewUrl;
        this.shareUrl = shareUrl;
        this.creator = creator;
        this.publishes = publishes;
        this.users = users;
        this.followedByMe = followedByMe;
        this.legacy = legacy;
        this.resourceUrl = resourceUrl;
        this.firstPublishId = firstPublishId;
    }

    /**
     * Fields must be read in exactly the sequence writeToParcel writes them, because a Parcel
     * stores no field names. Reordering or adding a field on one side alone shifts every later
     * value.
     */
    protected Collab(Parcel in) {
        id = in.readString();
        createdDate = in.readLong();
        previewUrl = in.readString();
        shareUrl = in.readString();
        creator = in.readString();
        publishes = in.readInt();
        users = in.readInt();
        // Booleans travel as ints, and any nonzero value reads as true, matching the 1 or 0
        // written by writeToParcel.
        followedByMe = in.readInt() != 0;
        legacy = in.readInt() != 0;
        resourceUrl = in.readString();
        firstPublishId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeLong(createdDate);
        dest.writeString(previewUrl);
        dest.writeString(shareUrl);
        dest.writeString(creator);
        dest.writeInt(publishes);
        dest.writeInt(users);
        dest.writeInt(followedByMe ? 1 : 0);
        dest.writeInt(legacy ? 1 : 0);
        dest.writeString(resourceUrl);
        dest.writeString(firstPublishId);
    }

    /**
     * Android looks up this static field by name to rebuild Collab objects from a Parcel, for
     * example when one is passed in an Intent or Bundle.
     */
    public static final Creator<Collab> CREATOR = new Creator<Collab>() {
        @Override
        public Collab createFromParcel(Parcel in) {
            return new Collab(in);
        }

        @Override
        public Collab[] newArray(int size) {
            return new Collab[size];
        }
    };

    /**
     * Returns a new Collab identical to this one except for followedByMe; the receiver is left
     * untouched.
     */
    public Collab withFollow(boolean followedByMe) {
        return new Collab(this.id,
                this.createdDate,
                this.previewUrl,
                this.shareUrl,
                this.creator,
                this.publishes,
                this.users,
                followedByMe,
                this.legacy,
                this.resourceUrl,
                this.firstPublishId);
    }

    /**
     * Uses the same copying as withFollow, replacing only the publish count.
     */
    public Collab withPublishes(int publishes) {
        return new Collab(this.id,
                this.createdDate,
                this.previewUrl,
                this.shareUrl,
                this.creator,
                publishes,
                this.users,
                this.followedByMe,
                this.legacy,
                this.resourceUrl,
                this.firstPublishId);
    }
}
