/*
 * Holds a credit for content: a text plus an optional link URI and image URI. As a Parcelable it
 * can be passed between Android components, with the parcel writing and reading the three fields
 * in the same order.
 */
package com.bralelio.appimage.tools.stickertool;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.bralelio.appimage.utils.StringUtils;

public class Attribution implements Parcelable {

    private final String mText;
    private final Uri mUri;
    private final Uri mImageUri;

    public Attribution(String text, String uri, String imageUri) {
        mText = text;
        // When StringUtils.isEmpty reports a string empty, its URI stays null instead of being
        // parsed, so getUri and getImageUri may return null.
        mUri = StringUtils.isEmpty(uri) ? null : Uri.parse(uri);
        mImageUri = StringUtils.isEmpty(imageUri) ? null : Uri.parse(imageUri);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; a null Uri written there
     * comes back as null.
     */
    public Attribution(Parcel in) {
        mText = in.readString();
        mUri = in.readParcelable(Uri.class.getClassLoader());
        mImageUri = in.readParcelable(Uri.class.getClassLoader());
    }

    public String getText() {
        return mText;
    }

    public Uri getUri() {
        return mUri;
    }

    public Uri getImageUri() {
        return mImageUri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mText);
        dest.writeParcelable(mUri, 0);
        dest.writeParcelable(mImageUri, 0);
    }

    public static final Parcelable.Creator<Attribution> CREATOR = new Parcelable.Creator<Attribution>() {

        @Override
        public Attribution createFromParcel(Parcel in) {
            return new Attribution(in);
        }

        @Override
        public Attribution[] newArray(int size) {
            return new Attribution[size];
        }
    };
}
