/*
 * Represents one sticker in a category: its id, category id, content and preview URIs, optional
 * decryption key and last-used time. getSticker and getStickerAsStream read the content either
 * plainly or through the key-aware helpers, depending on whether a key exists. The object travels
 * between components as a Parcelable that stores the key as a length followed by its bytes.
 */
package com.bralelio.appimage.tools.stickertool;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;

import com.bralelio.appimage.utils.FileUtils;
import com.bralelio.appimage.utils.ImageUtils;
import com.bralelio.appimage.utils.StringUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class Sticker implements Parcelable {
    private final String mId;
    private final String mCategoryId;
    private final Uri mContentUri;
    private final Uri mPreviewUri;
    /**
     * Null means the content is read unencrypted; otherwise the bytes are passed to the decrypting
     * helpers together with the sticker id.
     */
    private final byte[] mEncryptionKey;
    private final long mLastUsedDate;

    public Sticker(String id, String categoryId,
                   String contentUri,
                   String previewUri,
                   String encryptionKey, Long lastUsedDate) {
        mId = id;
        mCategoryId = categoryId;
        // The key arrives as Base64 text and is decoded once here; malformed text makes
        // Base64.decode throw IllegalArgumentException.
        mEncryptionKey = encryptionKey != null ? Base64.decode(encryptionKey, Base64.DEFAULT) : null;
        mContentUri = StringUtils.isNotEmpty(contentUri) ? Uri.parse(contentUri) : null;
        mPreviewUri = StringUtils.isNotEmpty(previewUri) ? Uri.parse(previewUri) : null;
        // lastUsedDate is unboxed, so passing null throws NullPointerException.
        mLastUsedDate = lastUsedDate;
    }

    public Sticker(Parcel in) {
        mId = in.readString();
        mCategoryId = in.readString();

        // A length of 0 marks a missing key, matching writeToParcel; any positive length sizes the
        // array that readByteArray fills.
        int keyLength = in.readInt();
        if (keyLength > 0) {
            mEncryptionKey = new byte[keyLength];
            in.readByteArray(mEncryptionKey);
        } else {
            mEncryptionKey = null;
        }

        mContentUri = in.readParcelable(Uri.class.getClassLoader());
        mPreviewUri = in.readParcelable(Uri.class.getClassLoader());
        mLastUsedDate = in.readLong();
    }

    public String getId() {
        return mId;
    }

    public String getCategoryId() { return mCategoryId; }

    public Bitmap getSticker(Context context) {
        return mEncryptionKey == null ?
                ImageUtils.decodeImage(context.getContentResolver(), mContentUri) :
                ImageUtils.decodeEncryptedImage(context.getContentResolver(), mContentUri, mEncryptionKey, mId);
    }

    /**
     * Returns null, after logging a warning, when opening the content throws
     * FileNotFoundException, so callers must check for null.
     */
    public InputStream getStickerAsStream(Context context) {
        try {
            return mEncryptionKey == null ?
                    context.getContentResolver().openInputStream(mContentUri) :
                    FileUtils.openEncryptedUri(context.getContentResolver(), mContentUri, mEncryptionKey, mId);

        } catch (FileNotFoundException ex) {
            Log.w("Sketch", "Failed to open sticker as stream");
        }

        return null;
    }

    public Bitmap getStickerThumb(final Context context) {
        return ImageUtils.decodeScaledImage(context.getContentResolver(), mPreviewUri, 128);
    }

    public Uri getStickerThumbUri() {
        return mPreviewUri;
    }

    public Uri getStickerUri() {
        return mContentUri;
    }

    public static String getAssetId(String categoryId, String stickerId) {
        // For example, getAssetId("c1", "s7") gives "sticker/c1/s7".
        return "sticker" + "/" + categoryId + "/" + stickerId;
    }

    public String getAssetId() {
        return getAssetId(mCategoryId, mId);
    }

    public Long getLastUsedDate() {
        return mLastUsedDate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mCategoryId);

        // Writing 0 for a null key lets the reader tell the cases apart without a separate flag.
        // The int prefix must come before the bytes because the reader needs it to size the array.
        if (mEncryptionKey == null) {
            dest.writeInt(0);

        } else {
            dest.writeInt(mEncryptionKey.length);
            dest.writeByteArray(mEncryptionKey);
        }

        dest.writeParcelable(mContentUri, 0);
        dest.writeParcelable(mPreviewUri, 0);
        dest.writeLong(mLastUsedDate);
    }

    public static final Parcelable.Creator<Sticker> CREATOR = new Parcelable.Creator<Sticker>() {

        @Override
        public Sticker createFromParcel(Parcel in) {
            return new Sticker(in);
        }

        @Override
        public Sticker[] newArray(int size) {
            return new Sticker[size];
        }
    };
}
