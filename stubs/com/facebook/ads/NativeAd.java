/*
 * Stand-in for com.facebook.ads.NativeAd of the Facebook Audience Network SDK, which is not
 * rebuilt here. No ad network is reached: every load is answered with no fill, posted to the main
 * thread as the real ad does.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NativeAd implements Ad {

    private AdListener mListener;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    @Override
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mListener != null) mListener.onError(this, AdError.NO_FILL);
        });
    }

    @Override
    public void destroy() {
        mListener = null;
    }
}
