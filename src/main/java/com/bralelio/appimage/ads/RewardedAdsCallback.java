/*
 * Receives AdMob rewarded video events for one RewardedAds, resets its mDownloading and isPlaying
 * flags on load, close and failure, forwards results to its listeners, and reports opened,
 * started, closed and left-application events to Analytics.
 */
package com.bralelio.appimage.ads;

import android.util.Log;

import com.bralelio.appimage.analytics.Analytics;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

class RewardedAdsCallback implements RewardedVideoAdListener {
    final RewardedAds ads;

    RewardedAdsCallback(RewardedAds ads) {
        this.ads = ads;
    }

    public void onRewardedVideoAdLoaded() {
        // Clearing mDownloading lets a later startAd request another ad.
        ads.mDownloading = false;
        for (RewardedAds.RewardedAdsListener listener : ads.mListeners){
            listener.onAdLoaded();
        }
    }

    public void onRewardedVideoAdOpened() {
        Analytics.sendEvent("admob_rewarded_content_download_ad", "opened");
    }

    public void onRewardedVideoStarted() {
        Analytics.sendEvent("admob_rewarded_content_download_ad", "started");
    }

    public void onRewardedVideoAdClosed() {
        Analytics.sendEvent("admob_rewarded_content_download_ad", "closed");
        ads.mDownloading = false;
        ads.isPlaying = false;
        for (RewardedAds.RewardedAdsListener listener : ads.mListeners){
            listener.onRewardedVideoClosed();
        }
    }

    public void onRewarded(RewardItem reward) {
        for (RewardedAds.RewardedAdsListener listener : ads.mListeners){
            // Reward delivery is reported as completion; closing reaches listeners separately
            // through onRewardedVideoAdClosed.
            listener.onRewardedVideoCompleted();
        }
    }

    public void onRewardedVideoAdLeftApplication() {
        Analytics.sendEvent("admob_rewarded_content_download_ad", "left_application");
    }

    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        Log.w("Sketch", "Ad error, " + errorCode);
        // Resetting both flags on failure lets startAd try again; listeners get the raw AdMob
        // error code.
        ads.mDownloading = false;
        ads.isPlaying = false;
        for (RewardedAds.RewardedAdsListener listener : ads.mListeners){
            listener.onError(errorCode);
        }
    }
}
