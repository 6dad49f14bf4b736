/*
 * Preview list entry for a native ad that carries only an ad id, which can pass through a Parcel.
 */
package com.bralelio.appimage.preview;

import android.os.Parcel;
import android.os.Parcelable;

import com.bralelio.appimage.ads.SketchNativeAd;

public class PreviewAdItem extends PreviewBaseItem implements Parcelable {
    public String id;

    public PreviewAdItem(String id) {
        this.id = id;
    }

    public PreviewAdItem() {
        super();
        // Without an id, the entry gets SketchNativeAd.INVALID_ID.
        this.id = SketchNativeAd.INVALID_ID;
    }

    public PreviewAdItem(Parcel in) {
        // The base constructor reads nothing, so the id is the only value in the parcel, matching
        // writeToParcel.
        super(in);
        id = in.readString();
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
    }

    public static final Creator<PreviewAdItem> CREATOR = new Creator<PreviewAdItem>() {
        @Override public PreviewAdItem createFromParcel(Parcel in) {
            return new PreviewAdItem(in);
        }

        @Override public PreviewAdItem[] newArray(int size) {
            return new PreviewAdItem[size];
        }
    };
}
