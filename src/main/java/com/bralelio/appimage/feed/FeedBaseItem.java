/*
 * Parcelable base item with no fields of its own: writing adds nothing to the Parcel, and CREATOR
 * reads back a fresh empty item.
 */
package com.bralelio.appimage.feed;

import android.os.Parcel;
import android.os.Parcelable;

public class FeedBaseItem implements Parcelable {

    public static final Creator CREATOR = new Creator() {

        @Override
        public FeedBaseItem createFromParcel(Parcel source) {

            return new FeedBaseItem(source);
        }


        @Override
        public FeedBaseItem[] newArray(int size) {

            return new FeedBaseItem[size];
        }

    };


    public FeedBaseItem() {

    }

    public FeedBaseItem(Parcel in) {

    }

    @Override
    public int describeContents() {

        // Zero means the parcelled contents hold no file descriptors.
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

}
