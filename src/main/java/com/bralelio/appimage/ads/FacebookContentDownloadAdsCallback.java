/*
 * Logs Facebook ad errors with their code and message, and forwards load success or failure to the
 * FacebookContentDownloadAds that made the request.
 */
package com.bralelio.appimage.ads;

import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;

/**
 * Passes the load result of one FacebookContentDownloadAds ad back to that object.
 */
class FacebookContentDownloadAdsCallback implements AdListener {
    final FacebookContentDownloadAds ads;

    FacebookContentDownloadAdsCallback(FacebookContentDownloadAds ads) {
        this.ads = ads;
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        Log.w("Sketch", "Ad error, " + adError.getErrorCode() + " " + adError.getErrorMessage());
        // The cast holds because FacebookContentDownloadAds attaches this listener only to
        // NativeAd instances.
        ads.onAdError((NativeAd) ad);
    }

    @Override
    public void onAdLoaded(Ad ad) {
        ads.onAdLoaded((NativeAd) ad);
    }
}
