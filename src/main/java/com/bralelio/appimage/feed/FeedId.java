/*
 * Names one feed by its kind, whether it is remote or local, and an id string. It can travel
 * through a Parcel. The two-argument constructor defaults to REMOTE. writeToParcel and the Parcel
 * constructor must keep the same order: type, then subType, then id. toString tags local feeds in
 * its text.
 */
package com.bralelio.appimage.feed;

import android.os.Parcel;
import android.os.Parcelable;

public class FeedId implements Parcelable {
    public final FeedType type;
    public final FeedSubType subType;
    public final String id;

    public FeedId(FeedType type, FeedSubType subType, String id) {
        this.type = type;
        this.subType = subType;
        this.id = id;
    }

    public FeedId(FeedType type, String id) {
        this(type, FeedSubType.REMOTE, id);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; the enums go through readValue,
     * so any change in one method must be mirrored in the other.
     */
    protected FeedId(Parcel in) {
        type = (FeedType) in.readValue(FeedType.class.getClassLoader());
        subType = (FeedSubType) in.readValue(FeedSubType.class.getClassLoader());
        id = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(type);
        dest.writeValue(subType);
        dest.writeString(id);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<FeedId> CREATOR = new Parcelable.Creator<FeedId>() {
        @Override
        public FeedId createFromParcel(Parcel in) {
            return new FeedId(in);
        }

        @Override
        public FeedId[] newArray(int size) {
            return new FeedId[size];
        }
    };

    @Override
    public String toString() {
        // For example, a remote HASHTAG feed with id "cats" prints as "[HASHTAG: cats]", and a
        // local USER feed with id "42" prints as "[USER-LOCAL: 42]".
        if (subType == FeedSubType.REMOTE) {
            return "[" + type.toString() + ": " + id + "]";
        } else {
            return "[" + type.toString() + "-LOCAL: " + id + "]";
        }
    }

    public enum FeedType {
        FEED,
        COLLAB,
        LEGACY_COLLAB,
        HASHTAG,
        USER
    }

    public enum FeedSubType {
        REMOTE,
        LOCAL
    }
}
