/*
 * Mutable model for one drawer row, read by DrawerAdapter. The type chooses the layout and whether
 * the row is enabled, and the id becomes the row view's id. The flags switch the progress spinner,
 * beta marker, header colour and selected-state icon style.
 */
package com.bralelio.appimage.dashboard.drawer;

public class DrawerItem {

    public enum ItemType {
        WITH_ICON, WITHOUT_ICON, DIVIDER
    }

    private String mTitle;
    private int mIconResId;
    private ItemType mType;
    private int mId;
    private boolean mShowProgress = false;
    /**
     * Whether the adapter shows the icon as a background with selected-state text colours instead
     * of a plain image.
     */
    private boolean mUseSeletedItemActiveState;
    private boolean mShowBeta = false;
    private boolean mIsHeader = false;

    public DrawerItem(String title, int iconResId, ItemType type, int id, boolean useSeletedItemActiveState) {
        mTitle = title;
        mIconResId = iconResId;
        mType = type;
        mId = id;
        mUseSeletedItemActiveState = useSeletedItemActiveState;
    }

    /**
     * For rows without an icon: icon resource 0 and no selected-state styling.
     */
    public DrawerItem(String title, ItemType type, int id) {
        this(title, 0, type, id, false);
    }

    /**
     * Divider form: null title and id 0, since divider rows show no text.
     */
    public DrawerItem(ItemType type) {
        this(null, 0, type, 0, false);
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public int getIconResId() {
        return mIconResId;
    }

    public void setIconResId(int iconResId) {
        mIconResId = iconResId;
    }

    public ItemType getType() {
        return mType;
    }

    public void setType(ItemType type) {
        mType = type;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public boolean useSelectedItemActiveState() {
        return mUseSeletedItemActiveState;
    }

    public void showProgress(boolean spin) {
        mShowProgress = spin;
    }

    public boolean shouldShowProgress() {
        return mShowProgress;
    }

    public void showBeta(boolean shouldShowBeta) {
        mShowBeta = shouldShowBeta;
    }

    public boolean shouldShowBeta() {
        return mShowBeta;
    }

    public void setIsHeader(boolean isHeader) {
        mIsHeader = isHeader;
    }

    public boolean isHeader() {
        return mIsHeader;
    }
}
