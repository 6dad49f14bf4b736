/*
 * Describes one sticker pack: its identifiers, display URIs and colours, billing and download
 * flags, and the stickers it contains. Most fields are fixed at construction, but the download
 * token, purchase details and subscription flag can be set later, and stickers are appended
 * through addSticker or addStickers. withStickers builds a copy that carries a given sticker list.
 * The Parcel constructor and writeToParcel move the whole object, including its stickers and
 * purchase data, between Android components.
 */
package com.bralelio.appimage.tools.stickertool;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.bralelio.appimage.billing.InAppBilling;
import com.bralelio.appimage.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Category implements Parcelable {
    private final String mId;
    private final Uri mUri;
    private final Uri mIconUri;
    private final Uri mIconSmallUri;
    private final Uri mBannerImageUri;
    private final String mBackgroundColor;
    private final String mTextColor;
    private final String mName;
    private final String mType;
    private final String mProductId;
    /**
     * Not final: the main constructor sets it to null, the Parcel constructor restores it, and
     * setDownloadToken replaces it.
     */
    private String mDownloadToken;
    private final String mEncryptionKey;
    private final long mSize;
    private final boolean mPredefined;
    private final boolean mAuthRequired;
    private final boolean mPurchaseRequired;
    private final boolean mDeprecated;
    private final long mCreatedDate;
    private final Attribution mAttribution;
    private final int mOrderIndex;
    private final boolean mExternalSource;
    private final boolean mBundled;
    /**
     * Owned by this object; callers see it only through an unmodifiable view, so the add methods
     * are the only way to grow it.
     */
    private final List<Sticker> mStickers = new ArrayList<>();
    private final String mSectionName;

    /**
     * Set only through the setters or the Parcel constructor; the main constructor leaves both
     * null.
     */
    private InAppBilling.StandardItem mStandardItem;
    private InAppBilling.Purchase mPurchase;
    private boolean mSubscriptionDownload;

    /**
     * Each URI string that StringUtils.isEmpty reports empty becomes a null field; the other
     * strings and flags are stored as given, and the download token always starts null.
     */
    public Category(String id, String uri, String iconUri, String iconSmallUri,
                    String bannerImageUri,
                    String backgroundColor, String textColor, String name, String type, String productId,
                    String encryptionKey, String sectionName, long size, boolean predefined, boolean authRequired,
                    boolean purchaseRequired, boolean isDeprecated, long createdDate, Attribution attribution,
                    int orderIndex, boolean externalSource, boolean bundled, boolean subscriptionDownload) {
        mId = id;
        mUri = StringUtils.isEmpty(uri) ? null : Uri.parse(uri);
        mIconUri = StringUtils.isEmpty(iconUri) ? null : Uri.parse(iconUri);
        mIconSmallUri = StringUtils.isEmpty(iconSmallUri) ? null : Uri.parse(iconSmallUri);
        mBannerImageUri = StringUtils.isEmpty(bannerImageUri) ? null : Uri.parse(bannerImageUri);
        mBackgroundColor = backgroundColor;
        mTextColor = textColor;
        mName = name;
        mType = type;
        mProductId = productId;
        mEncryptionKey = encryptionKey;
        mSectionName = sectionName;
        mSize = size;
        mPredefined = predefined;
        mAuthRequired = authRequired;
        mPurchaseRequired = purchaseRequired;
        mCreatedDate = createdDate;
        mDeprecated = isDeprecated;
        mAttribution = attribution;
        mOrderIndex = orderIndex;
        mExternalSource = externalSource;
        mBundled = bundled;
        mSubscriptionDownload = subscriptionDownload;
        mDownloadToken = null;
    }

    /**
     * Builds a placeholder with only the small icon URI. Every other string and object is null,
     * numbers are 0 and flags are false, so new Category("x").getId() returns null.
     */
    public Category(String smallIconUri) {
        this(null, null, null, smallIconUri, null, null, null, null, null, null, null, null,
                0, false, false, false, false,
                0, null, 0, false, false, false);
    }

    /**
     * Must read in the same order writeToParcel writes: strings, then the sticker list, then size,
     * the four flags as ints where only 1 means true, the date, purchase data, attribution and the
     * remaining fields. Changing either side alone shifts every later field.
     */
    public Category(Parcel in) {
        mId = in.readString();
        mUri = in.readParcelable(Uri.class.getClassLoader());
        mIconUri = in.readParcelable(Uri.class.getClassLoader());
        mIconSmallUri = in.readParcelable(Uri.class.getClassLoader());
        mBannerImageUri = in.readParcelable(Uri.class.getClassLoader());
        mBackgroundColor = in.readString();
        mTextColor = in.readString();
        mName = in.readString();
        mType = in.readString();
        mProductId = in.readString();
        mDownloadToken = in.readString();
        mEncryptionKey = in.readString();
        mSectionName = in.readString();
        // The sticker list sits in the middle of the parcel, so it is read into a local and copied
        // into mStickers after the other fields. The Sticker class loader lets readArrayList
        // rebuild each element through Sticker.CREATOR.
        List<Sticker> stickers = in.readArrayList(Sticker.class.getClassLoader());
        mSize = in.readLong();
        mPredefined = in.readInt() == 1;
        mAuthRequired = in.readInt() == 1;
        mDeprecated = in.readInt() == 1;
        mPurchaseRequired = in.readInt() == 1;
        mCreatedDate = in.readLong();
        mStandardItem = in.readParcelable(InAppBilling.StandardItem.class.getClassLoader());
        mPurchase = in.readParcelable(InAppBilling.Purchase.class.getClassLoader());
        mAttribution = in.readParcelable(Attribution.class.getClassLoader());
        mOrderIndex = in.readInt();
        mExternalSource = in.readInt() == 1;
        mBundled = in.readInt() == 1;
        mSubscriptionDownload = in.readInt() == 1;

        mStickers.addAll(stickers);
    }

    /**
     * Passes every constructor field back through the main constructor, turning each URI into its
     * string form so it is parsed again, then adds the given stickers. The copy gets its own
     * sticker list, and because the constructor sets no download token, purchase information or
     * purchase, those start null in the copy. This object is left unchanged.
     */
    public Category withStickers(List<Sticker> stickers) {
        Category category = new Category(mId, mUri != null ? mUri.toString() : null,
                mIconUri != null ? mIconUri.toString() : null,
                mIconSmallUri != null ? mIconSmallUri.toString() : null,
                mBannerImageUri != null ? mBannerImageUri.toString() : null,
                mBackgroundColor, mTextColor,
                mName, mType, mProductId, mEncryptionKey, mSectionName, mSize, mPredefined, mAuthRequired,
                mPurchaseRequired, mDeprecated, mCreatedDate, mAttribution, mOrderIndex, mExternalSource, mBundled,
                mSubscriptionDownload);
        // Goes straight to the copy's private list because the constructor takes no stickers.
        category.mStickers.addAll(stickers);
        return category;
    }

    public void addSticker(Sticker sticker) {
        mStickers.add(sticker);
    }

    /**
     * Appends in the order given; duplicates are kept, since nothing checks ids.
     */
    public void addStickers(List<Sticker> stickers) {
        mStickers.addAll(stickers);
    }

    /**
     * Read-only view backed by mStickers, so stickers added later still show through it. Trying to
     * change the view throws UnsupportedOperationException.
     */
    public List<Sticker> getStickers() {
        return Collections.unmodifiableList(mStickers);
    }

    /**
     * Linear scan in list order; returns the first sticker whose id equals the argument, or null
     * when none matches or the list is empty.
     */
    public Sticker getSticker(String id) {
        for (Sticker sticker : mStickers) {
            if (sticker.getId().equals(id)) {
                return sticker;
            }
        }

        return null;
    }

    /**
     * Delegates to the list, so an index outside 0 to size minus one throws
     * IndexOutOfBoundsException.
     */
    public Sticker getSticker(int index) {
        return mStickers.get(index);
    }

    public String getId() {
        return mId;
    }

    public Uri getUri() {
        return mUri;
    }

    public Uri getIconUri() {
        return mIconUri;
    }

    public Uri getBannerUri() { return mBannerImageUri; }

    public String getBackgroundColor() { return mBackgroundColor; }

    public String getTextColor() { return mTextColor; }

    public Uri getSmallIconUri() {
        return mIconSmallUri;
    }

    public String getName() {
        return mName;
    }

    public String getType() {
        return mType;
    }

    public long getSize() {
        return mSize;
    }

    public String getEncryptionKey() {
        return mEncryptionKey;
    }

    public boolean isPredefined() {
        return mPredefined;
    }

    public boolean isExternalSource() { return mExternalSource; }

    public boolean isFromBundledSource() { return mBundled; }

    public boolean isAuthRequired() { return mAuthRequired; }

    public boolean isDeprecated() {
        return mDeprecated;
    }

    public boolean isPurchaseRequired() {
        return mPurchaseRequired;
    }

    public String getProductId() {
        return mProductId;
    }

    public void setPurchaseInformation(InAppBilling.StandardItem item) {
        mStandardItem = item;
    }

    public InAppBilling.StandardItem getPurchaseInformation() {
        return mStandardItem;
    }

    public void setPurchase(InAppBilling.Purchase purchase) {
        mPurchase = purchase;
    }

    public InAppBilling.Purchase getPurchase() {
        return mPurchase;
    }

    public void setDownloadToken(String token) {
        mDownloadToken = token;
    }

    public String getDownloadToken() {
        return mDownloadToken;
    }

    public long getCreatedDate() {
        return mCreatedDate;
    }

    public Attribution getAttribution() {
        return mAttribution;
    }

    public int getOrderIndex() {
        return mOrderIndex;
    }

    public String getSectionName() { return mSectionName; }

    /**
     * The only flag with a setter, so it can differ from the value the object was built with.
     */
    public void setSubscriptionDownload(boolean subscriptionDownload) { mSubscriptionDownload = subscriptionDownload; }

    public boolean isSubscriptionDownload() { return mSubscriptionDownload; }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Booleans are written as 1 or 0 ints because the reader compares each with 1. Purchase and
     * attribution objects go through writeParcelable with the caller's flags, while the URIs use
     * 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeParcelable(mUri, 0);
        dest.writeParcelable(mIconUri, 0);
        dest.writeParcelable(mIconSmallUri, 0);
        dest.writeParcelable(mBannerImageUri, 0);
        dest.writeString(mBackgroundColor);
        dest.writeString(mTextColor);
        dest.writeString(mName);
        dest.writeString(mType);
        dest.writeString(mProductId);
        dest.writeString(mDownloadToken);
        dest.writeString(mEncryptionKey);
        dest.writeString(mSectionName);
        // writeList stores each Sticker as a Parcelable, which pairs with readArrayList in the
        // Parcel constructor.
        dest.writeList(mStickers);
        dest.writeLong(mSize);
        dest.writeInt(mPredefined ? 1 : 0);
        dest.writeInt(mAuthRequired ? 1 : 0);
        dest.writeInt(mDeprecated ? 1 : 0);
        dest.writeInt(mPurchaseRequired ? 1 : 0);
        dest.writeLong(mCreatedDate);
        dest.writeParcelable(mStandardItem, flags);
        dest.writeParcelable(mPurchase, flags);
        dest.writeParcelable(mAttribution, flags);
        dest.writeInt(mOrderIndex);
        dest.writeInt(mExternalSource ? 1 : 0);
        dest.writeInt(mBundled ? 1 : 0);
        dest.writeInt(mSubscriptionDownload ? 1 : 0);
    }

    /**
     * Lets Parcel code rebuild Category objects, for example through readParcelable or
     * readArrayList.
     */
    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {

        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
