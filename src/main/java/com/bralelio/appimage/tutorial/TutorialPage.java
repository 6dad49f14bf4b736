/*
 * Holds the data for one tutorial slide: image, title, body text, color resource ids, a style and
 * an optional list of text lines. TutorialActivity builds the pages, the pager adapter picks a
 * fragment by the style, and each fragment copies the fields it needs into its arguments. TextLine
 * is Parcelable so those lines can be stored in a Bundle.
 */
package com.bralelio.appimage.tutorial;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A class that represents each tutorial page.
 */
public class TutorialPage {

    private int mImageResId;
    private String mTitleText;
    private String mText;
    private int mBgColorResId;
    private int mTitleTextColorResId;
    private int mSecondaryTextColorResId;
    private PageStyle mPageStyle;
    /**
     * Never null, because the constructor always creates a list.
     */
    private ArrayList<TextLine> mIntroTextLines;

    public TutorialPage(int imageResId,
                        String titleText,
                        String text,
                        int bgColorResId,
                        int titleTextColorResId,
                        int secondaryTextColorResId,
                        PageStyle pageStyle,
                        ArrayList<TextLine> introTextLines) {
        mImageResId = imageResId;
        mTitleText = titleText;
        mText = text;
        mBgColorResId = bgColorResId;
        mTitleTextColorResId = titleTextColorResId;
        mSecondaryTextColorResId = secondaryTextColorResId;
        mPageStyle = pageStyle;

        // Copies the lines into a new list, so later changes to the caller's list do not reach
        // this page. A null or empty argument leaves the list empty.
        mIntroTextLines = new ArrayList<>();
        if (introTextLines != null && introTextLines.size() > 0) {
            mIntroTextLines.addAll(introTextLines);
        }
    }

    public int getImage() {
        return mImageResId;
    }

    public String getTitleText() {
        return mTitleText;
    }

    public String getText() {
        return mText;
    }

    public int getBgColorResId() {
        return mBgColorResId;
    }

    public int getTitleTextColorResId() {
        return mTitleTextColorResId;
    }

    public int getSecondaryTextColorResId() {
        return mSecondaryTextColorResId;
    }

    public PageStyle getPageStyle() {
        return mPageStyle;
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public ArrayList<TextLine> getFirstPageTextLines() {
        return mIntroTextLines;
    }

    /**
     * The adapter sends FIRST_PAGE to TutorialFirstPageFragment and every other style to
     * TutorialPageFragment, which sets a fixed image height for COLLAB.
     */
    public enum PageStyle {
        FIRST_PAGE,
        WHATS_NEW_PAGE,
        COLLAB
    }

    public static class TextLine implements Parcelable {

        /**
         * String and color resource ids that TutorialFirstPageFragment resolves when it builds the
         * line.
         */
        public int resourceId;
        public int colorResourceId;

        public boolean bold;
        public boolean italic;
        /**
         * Text size in sp; 0 keeps the layout's size.
         */
        public int size;
        public boolean bulleted;

        public TextLine(int resourceId,
                        int colorResourceId,
                        boolean bold,
                        boolean italic,
                        int size,
                        boolean bulleted) {
            this.resourceId = resourceId;
            this.colorResourceId = colorResourceId;
            this.bold = bold;
            this.italic = italic;
            this.size = size;
            this.bulleted = bulleted;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them. Changing one side without
         * the other shifts every later field. A boolean is true only when read back as 1.
         */
        public TextLine(Parcel parcel) {
            resourceId = parcel.readInt();
            colorResourceId = parcel.readInt();

            bold = parcel.readInt() == 1;
            italic = parcel.readInt() == 1;
            size = parcel.readInt();
            bulleted = parcel.readInt() == 1;
        }

        @Override
        public int describeContents() {
            // 0 because the parcel holds no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(resourceId);
            dest.writeInt(colorResourceId);

            // Booleans are stored as ints 1 or 0.
            dest.writeInt(bold ? 1 : 0);
            dest.writeInt(italic ? 1 : 0);
            dest.writeInt(size);
            dest.writeInt(bulleted ? 1 : 0);
        }

        /**
         * Required by the Parcelable contract. Bundle uses it to rebuild the TextLine lists read
         * with getParcelableArrayList.
         */
        public static final Parcelable.Creator<TextLine> CREATOR = new Parcelable.Creator<TextLine>() {
            @Override
            public TextLine createFromParcel(Parcel source) {
                return new TextLine(source);
            }

            @Override
            public TextLine[] newArray(int size) {
                return new TextLine[size];
            }
        };
    }
}
