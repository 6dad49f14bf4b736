/*
 * Preview entry for one sketch, built from either a local SketchItem or remote date, uuid and URI
 * values, with every field final. The local constructor fills the id and dates from the loader.
 * The remote one uses -1 as the id and 0 for the modified and publish dates. The Parcel
 * constructor and writeToParcel exchange all eleven fields in a fixed order that subclasses append
 * to.
 */
package com.bralelio.appimage.preview;

import android.os.Parcel;
import android.os.Parcelable;

import com.bralelio.appimage.dashboard.LocalSketchLoader;

public class PreviewSketchItem extends PreviewBaseItem implements Parcelable {
    public final String thumbUri;
    public final String previewUri;
    public final String uri;
    public final String userId;
    public final String uuid;
    public final String collabId;
    public final boolean legacy;

    public final long modifiedDate;
    public final long createdDate;
    public final long publishDate;
    public final long id;

    public PreviewSketchItem(LocalSketchLoader.SketchItem item) {
        this.id = item.id;
        this.modifiedDate = item.modifiedDate;
        // A loader item supplies no creation date, so it is 0; the remote-only URI, uuid and user
        // fields stay null.
        this.createdDate = 0;
        this.publishDate = item.publishDate;
        this.thumbUri = item.thumbUrl;
        this.previewUri = null;
        this.uri = null;
        this.uuid = null;
        this.userId = null;
        this.collabId = item.collabId;
        this.legacy = item.legacy;
    }

    public PreviewSketchItem(long createdDate, String uuid, String previewUri, String thumbUri, String uri) {
        // Remote sketches have no local row, so the id is -1; modifiedDate and publishDate are 0,
        // and collabId and userId stay null.
        this.id = -1;
        this.modifiedDate = 0;
        this.createdDate = createdDate;
        this.publishDate = 0;
        this.thumbUri = thumbUri;
        this.previewUri = previewUri;
        this.uri = uri;
        this.uuid = uuid;
        this.userId = null;
        this.collabId = null;
        this.legacy = false;
    }

    public PreviewSketchItem(Parcel in) {
        super(in);
        // The order is id, the three dates, then uri, previewUri and thumbUri (not the order the
        // fields are declared in), then the ids and legacy; it must match writeToParcel exactly.
        id = in.readLong();
        modifiedDate = in.readLong();
        createdDate = in.readLong();
        publishDate = in.readLong();
        uri = in.readString();
        previewUri = in.readString();
        thumbUri = in.readString();
        uuid = in.readString();
        userId = in.readString();
        collabId = in.readString();
        // Written as 1 or 0; any positive value reads back as true.
        legacy = in.readInt() > 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Nothing is written for the superclass, whose writeToParcel writes nothing.
        out.writeLong(id);
        out.writeLong(modifiedDate);
        out.writeLong(createdDate);
        out.writeLong(publishDate);
        out.writeString(uri);
        out.writeString(previewUri);
        out.writeString(thumbUri);
        out.writeString(uuid);
        out.writeString(userId);
        out.writeString(collabId);
        out.writeInt(legacy ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PreviewSketchItem> CREATOR
            = new Parcelable.Creator<PreviewSketchItem>() {
        public PreviewSketchItem[] newArray(int size) {
            return new PreviewSketchItem[size];
        }

        public PreviewSketchItem createFromParcel(Parcel in) {
            return new PreviewSketchItem(in);
        }
    };
}
