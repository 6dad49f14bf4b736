/*
 * Base native ad with a string id from a shared counter, plus flags recording whether the ad was
 * used and shown.
 */
package com.bralelio.appimage.ads;

import java.util.concurrent.atomic.AtomicInteger;

public class SketchNativeAd {
    private static int INVALID_ID_VALUE = -1;
    public static String INVALID_ID = Integer.toString(INVALID_ID_VALUE);
    private boolean mUsed;
    private boolean mShown;
    /**
     * mIdCounter is static, so it is initialised before any instance field despite being declared
     * later; the first instance gets id 0.
     */
    private int mId = mIdCounter.getAndIncrement();
    private static AtomicInteger mIdCounter = new AtomicInteger(0);

    public String getId() {
        return Integer.toString(mId);
    }

    public void setShown() { mShown = true; }
    public boolean isShown() { return mShown; }
    public void setUsed() { mUsed = true; }
    public boolean isUsed() { return mUsed; }

    public static boolean isInvalidId(String id) {
        return INVALID_ID.equals(id);
    }

    public void destroy() {}
    public boolean isContentAd() { return false; }
    public boolean isAppInstallAd() { return false; }
}
