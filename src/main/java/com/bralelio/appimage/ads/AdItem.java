/*
 * Feed entry for an ad, identified by a string id and passed between components as a Parcelable
 * built on FeedBaseItem's parcel format.
 */
package com.bralelio.appimage.ads;

import android.os.Parcel;
import android.os.Parcelable;

import com.bralelio.appimage.feed.FeedBaseItem;

public class AdItem extends FeedBaseItem implements Parcelable {

    private String mId;

    public AdItem(String id) {
        mId = id;
    }

    public AdItem(Parcel in) {
        super(in);
        // The id is read after the superclass fields, matching the order writeToParcel writes
        // them; changing one side alone misaligns every field.
        mId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(mId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public AdItem createFromParcel(Parcel in) {
            return new AdItem(in);
        }

        @Override
        public AdItem[] newArray(int size) {
            return new AdItem[size];
        }
    };

    public void setId(String id) { mId = id; }
    public String getId() { return mId; }
}
