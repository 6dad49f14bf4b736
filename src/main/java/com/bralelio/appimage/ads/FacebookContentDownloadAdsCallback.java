package com.bralelio.appimage.ads;

/**
 * Holds only the FacebookContentDownloadAds it was given; it has no other members.
 */
class FacebookContentDownloadAdsCallback {
    final FacebookContentDownloadAds ads;

    FacebookContentDownloadAdsCallback(FacebookContentDownloadAds ads) {
        this.ads = ads;
    }
}
