package com.bralelio.appimage.model;

import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Model class for sketch metadata. The Metadata manages information about
 * the Sketch that is commonly useful over the App's lifecycle. This includes
 * things like the UUID identifier of the Sketch, the Owner, the commonly-used
 * dates for this Sketch (created/modified/sync), as well as Sketch relationships,
 * and some social networking stats.
 */
public class SketchMetadata {
    /**
     * Invalid "no ID" identifier
     */
    public static final int INVALID_ID = -1;

    /**
     * Publish date of a Sketch that has not been published
     */
    public static final int NOT_PUBLISHED = 0;

    /**
     * Invalid date for a Sketch, if we have no valid date
     */
    public static final long INVALID_DATE = -1;

    /**
     * Invalid version for a Sketch, if we have no valid version
     */
    public static final int INVALID_VERSION = -1;

    /**
     * Original ID of a Sketch that is not a temp copy
     */
    public static final int DEFAULT_ORIGINAL_ID = 0;

    /** Sketch UUID */
    private String mUuid;

    /** Sketch local database ID */
    private int mId = INVALID_ID;

    /** Created date */
    private long mCreatedDate;

    /** Last modified date */
    private long mModifiedDate;

    /** Last synced date */
    private long mSyncedDate;

    /** Published/shared date */
    private long mPublishDate;

    /** Current version of the file */
    private long mVersion;

    /** URI for the file */
    private Uri mUri;

    /** Delete flag */
    private boolean mDeleted;

    /** Owner of the sketch */
    private String mOwner;

    /** Sketch preview URI/URL */
    private Uri mPreviewUri;

    /** Thumbnail URI/URL */
    private Uri mThumbUri;

    /** Collaboration ID of the Sketch */
    private String mCollabId;

    /** UUID of the parent */
    private String mParentUuid;

    /** True if user likes the sketch */
    private boolean mLikedByMe;
    /** Sketch like count */
    private int mLikeCount;

    /** Sketch share URI/URL */
    private Uri mShareUri;

    /** ID of sketch if this is a temp copy */
    private int mOriginalId;

    /** True if sketch is legacy format */
    private boolean mLegacy;

    /**
     * Empty constructor for Metadata.
     */
    public SketchMetadata() {
        // Nothing to do here.
    }

    /**
     * Overloaded constructor for cases where we have a pre-existing Sketch ID.
     * @param id
     */
    public SketchMetadata(int id) {
        // Only this constructor rejects negative ids; setId and copy accept any value, including
        // INVALID_ID.
        if (id < 0) {
            throw new IllegalArgumentException("id must be >= 0");
        }

        mId = id;
    }

    /**
     * Constructor which copies metadata from another Sketch
     * @param src Metadata to copy from
     */
    public SketchMetadata(SketchMetadata src) {
        copy(src);
    }

    @Override
    public String toString() {
        // The owner, UUID, collaboration and parent ids are shortened to 6 characters. A publish
        // date of 0 or below is printed as the raw number instead of a date.
        return String.format(Locale.US, "ID=%d Own=%s Ver=%d Mod=%s Del=%b Create=%s Sync=%s " +
                        "UUID=%s CID=%s Par=%s Pub=%s Orig=%d Legacy=%b",
                mId, shortUuid(mOwner), mVersion,
                dateString(mModifiedDate), mDeleted,
                dateString(mCreatedDate), dateString(mSyncedDate),
                shortUuid(mUuid), shortUuid(mCollabId), shortUuid(mParentUuid),
                mPublishDate > 0 ?
                        dateString(mPublishDate) : mPublishDate,
                mOriginalId, mLegacy);
    }

    /**
     * Returns the 6-character short form of a UUID, if there is any uuid string available
     * @param uuid UUID to evaluate
     * @return First 6 characters of the UUID, or "N/A" if the UUID is not specified.
     */
    private static String shortUuid(String uuid) {
        // Strings shorter than 6 characters are returned whole; null becomes "N/A".
        return uuid != null ? uuid.substring(0, Math.min(uuid.length(), 6)) : "N/A";
    }

    /**
     * Helper method to convert a timestamp to a human-readable string
     * @param date Time in milliseconds since the epoch
     * @return Human-readable String value
     */
    private static String dateString(long date) {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe. It uses
        // the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(date));
    }

    /**
     * Copy the basic properties of the supplied metadata into this metadata
     * object.
     * @param from Source metadata that we are copying
     */
    public void copy(SketchMetadata from) {
        // Every field is copied, including the local id; Uri and String values are immutable, so
        // sharing the references is harmless. A null source throws NullPointerException.
        setId(from.getId());
        setUuid(from.getUuid());
        setCreatedDate(from.getCreatedDate());
        setModifiedDate(from.getModifiedDate());
        setSyncedDate(from.getSyncedDate());
        setPublishDate(from.getPublishDate());
        setVersion(from.getVersion());
        setDeleted(from.isDeleted());
        setUri(from.getUri());
        setOwner(from.getOwner());
        setPreviewUri(from.getPreviewUri());
        setThumbUri(from.getThumbUri());
        setParentUuid(from.getParentUuid());
        setCollabId(from.getCollabId());
        setLikeCount(from.getLikeCount());
        setLikedByMe(from.isLikedByMe());
        setShareUri(from.getShareUri());
        setOriginalId(from.getOriginalId());
        setLegacy(from.isLegacy());
    }

    /** @return The local Sketch database ID */
    public int getId() {
        return mId;
    }

    /**
     * Set the local Sketch database ID
     * @param id
     */
    public void setId(int id) {
        mId = id;
    }

    /** Returns the UUID of the Sketch */
    public String getUuid() {
        return mUuid;
    }

    /**
     * Sets the UUID of the Sketch
     * @param uuid UUID to set
     */
    public void setUuid(String uuid) {
        mUuid = uuid;
    }

    /**
     * @return Creation date of the Sketch
     */
    public long getCreatedDate() {
        return mCreatedDate;
    }

    /**
     * Set the creation date of the Sketch
     * @param date Date value to set
     */
    public void setCreatedDate(long date) {
        mCreatedDate = date;
    }

    /**
     * @return Date the Sketch was last modified
     */
    public long getModifiedDate() {
        return mModifiedDate;
    }

    /**
     * Sets the last modified date for the Sketch
     * @param date Update modified date to this value.
     */
    public void setModifiedDate(long date) {
        mModifiedDate = date;
    }

    /**
     * @return The synced date of the Sketch
     */
    public long getSyncedDate() {
        return mSyncedDate;
    }

    /**
     * Sets the synced date of the Sketch
     * @param date Date to set
     */
    public void setSyncedDate(long date) {
        mSyncedDate = date;
    }

    /**
     * @return The published date of the Sketch
     */
    public long getPublishDate() {
        return mPublishDate;
    }

    /**
     * Sets the Published date of the Sketch
     * @param date Date to set
     */
    public void setPublishDate(long date) {
        mPublishDate = date;
    }

    /**
     * @return True if a Sketch has been modified since it was last synced.
     */
    public boolean isModified() {
        // This is an exact comparison, not an ordering: modified 100 and synced 100 is unmodified,
        // but modified 100 and synced 200 also counts as modified.
        return mModifiedDate != mSyncedDate;
    }

    public long getVersion() {
        return mVersion;
    }

    public void setVersion(long version) {
        mVersion = version;
    }

    public Uri getUri() {
        return mUri;
    }

    public void setUri(Uri uri) {
        mUri = uri;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    public void setDeleted(boolean deleted) {
        this.mDeleted = deleted;
    }

    public String getOwner() {
        return mOwner;
    }

    public void setOwner(String owner) {
        mOwner = owner;
    }

    public Uri getPreviewUri() {
        return mPreviewUri;
    }

    public void setPreviewUri(Uri previewUri) {
        mPreviewUri = previewUri;
    }

    public Uri getThumbUri() {
        return mThumbUri;
    }

    public void setThumbUri(Uri thumbUri) {
        mThumbUri = thumbUri;
    }

    public String getCollabId() {
        return mCollabId;
    }

    public void setCollabId(String collabId) {
        mCollabId = collabId;
    }

    public String getParentUuid() {
        return mParentUuid;
    }

    public void setParentUuid(String parentUuid) {
        mParentUuid = parentUuid;
    }

    public void setLikedByMe(boolean likedByMe) {
        mLikedByMe = likedByMe;
    }

    public boolean isLikedByMe() {
        return mLikedByMe;
    }

    public void setLikeCount(int likeCount) {
        mLikeCount = likeCount;
    }

    public int getLikeCount() {
        return mLikeCount;
    }

    public void setShareUri(Uri shareUri) {
        mShareUri = shareUri;
    }

    public Uri getShareUri() {
        return mShareUri;
    }

    public void setOriginalId(int originalId) {
        mOriginalId = originalId;
    }

    public int getOriginalId() {
        return mOriginalId;
    }

    public void setLegacy(boolean legacy) {
        mLegacy = legacy;
    }

    public boolean isLegacy() {
        return mLegacy;
    }


    /**
     * @return True if the Metadata file has a valid Sketch ID that it is tracking.
     */
    public boolean hasValidId() {
        return mId != INVALID_ID;
    }

    /**
     * @return True if the Sketch has a valid version
     */
    public boolean hasValidVersion() {
        // Only -1 is invalid. The field starts at 0, so new metadata reports a valid version 0.
        return mVersion != INVALID_VERSION;
    }

    /**
     * @return True if the Sketch has a valid UUID string
     */
    public boolean hasUuid() {
        // Both null and an empty string count as no UUID.
        return (mUuid != null && !mUuid.isEmpty());
    }

    /**
     * @return True if the Sketch has a UUID of a valid parent Sketch
     */
    public boolean hasParent() {
        return (mParentUuid != null && !mParentUuid.isEmpty());
    }

    /**
     * @return True if the Sketch has been published since it was last modified
     */
    public boolean isPublished() {
        // NOT_PUBLISHED (0) is never published. With publish 500, modified 500 is published, but
        // modified 501 is not.
        return mPublishDate > 0 && mPublishDate >= mModifiedDate;
    }

    /** @return True if the Sketch is a temporary Sketch */
    public boolean isTemp() {
        // Any original id other than 0 marks a temp copy, including negative values.
        return mOriginalId != DEFAULT_ORIGINAL_ID;
    }
}
