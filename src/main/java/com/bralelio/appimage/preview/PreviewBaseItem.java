/*
 * Parcelable supertype for preview entries that reads and writes no data of its own, so each
 * subclass's parcel layout starts with its own fields.
 */
package com.bralelio.appimage.preview;

import android.os.Parcel;
import android.os.Parcelable;

public class PreviewBaseItem implements Parcelable{
    public PreviewBaseItem(){}

    public PreviewBaseItem(Parcel in){}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) { }

    public static final Creator<PreviewBaseItem> CREATOR = new Creator<PreviewBaseItem>() {
        @Override public PreviewBaseItem createFromParcel(Parcel in) {
            // Unparceling a plain base item yields an instance with no state.
            return new PreviewBaseItem(in);
        }

        @Override public PreviewBaseItem[] newArray(int size) {
            return new PreviewBaseItem[size];
        }
    };
}
