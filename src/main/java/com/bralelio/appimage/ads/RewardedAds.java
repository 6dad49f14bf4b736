/*
 * Manages one AdMob rewarded video for the content-download placement and fans its events out to
 * registered listeners. initAds fetches the ad config off the main thread and reports through
 * onInitiated whether ads are active; startAd then loads a video and showAd plays it once loaded.
 * RewardedAdsCallback clears the mDownloading and isPlaying flags and notifies listeners as the ad
 * loads, fails, rewards or closes, while the lifecycle methods pass resume, pause and destroy
 * through to the ad.
 */
package com.bralelio.appimage.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.bralelio.appimage.clientactions.AdConfigAction;
import com.bralelio.appimage.login.SyncSettingsHelper;
import com.bralelio.appimage.subscription.SubscriptionInfo;
import com.bralelio.appimage.utils.StringUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import java.util.ArrayList;

public class RewardedAds {
    private static final String AD_PROVIDER = "admob";
    private static final String AD_PLACEMENT = "content-download-rewarded";
    private static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    ArrayList<RewardedAdsListener> mListeners = new ArrayList<>();
    private Context mContext;
    private boolean mAdsActive;
    private RewardedVideoAd mRewardedVideoAd;
    boolean mDownloading = false;
    boolean isPlaying = false;
    public interface RewardedAdsListener {
        void onInitiated(boolean isActive);
        void onAdLoaded();
        void onError(int errorCode);
        void onRewardedVideoCompleted();
        void onRewardedVideoClosed();
    }

    public RewardedAds(Context context) {
        mContext = context;
        mAdsActive = false;
    }

    @SuppressLint("StaticFieldLeak")
    public void initAds(){
        // When ads are already active or terms are not accepted, listeners hear the current state
        // right away instead of waiting for a config lookup.
        if (isActive() || !SyncSettingsHelper.hasAcceptedTerms()) {
            for (RewardedAdsListener listener : mListeners) {
                listener.onInitiated(isActive());
            }

            return;
        }

        new AsyncTask<Void, Void, AdConfigAction>() {
            @Override
            protected AdConfigAction doInBackground(Void... voids) {
                AdConfigAction adConfig = AdConfigAction.getAdConfig(mContext.getContentResolver(), AD_PROVIDER, AD_PLACEMENT);

                if (adConfig == null || adConfig.bucketSize <= 0) return null;

                if (StringUtils.isEmpty(adConfig.placementId)) {
                    Log.e("Sketch", "Rewarded ad error, empty placement id");
                    return null;
                }

                return adConfig;
            }

            @Override
            protected void onPostExecute(AdConfigAction adConfigAction) {
                // onPostExecute runs on the main thread, so mAdsActive changes and listener calls
                // happen there; a null config from any failed check leaves ads inactive.
                mAdsActive = adConfigAction != null;

                for (RewardedAdsListener listener : mListeners){
                    listener.onInitiated(isActive());
                }
            }
        }.execute();
    }

    public void addListener(RewardedAdsListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(RewardedAdsListener listener) {
        mListeners.remove(listener);
    }
    public boolean isActive() {
        // The no-ads subscription feature is checked on every call, so ads can turn inactive
        // without calling initAds again.
        return mAdsActive && !SubscriptionInfo.featureOn("no-ads");
    }

    /**
     * Loads an ad unless ads are inactive or one is loading or playing; the result reaches the
     * listeners through RewardedAdsCallback.
     */
    public void startAd() {
        // mDownloading blocks a second load while one is in flight and isPlaying blocks reloading
        // during playback; RewardedAdsCallback clears both.
        if (!isActive() || mDownloading || isPlaying) return;

        // The ad instance and its callback are created once and reused until onDestroy clears
        // them.
        if (mRewardedVideoAd == null) {
            mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(mContext);
            mRewardedVideoAd.setRewardedVideoAdListener(new RewardedAdsCallback(this));
        }

        loadRewardedVideoAd();
    }

    public boolean showAd() {
        // Returns false, leaving isPlaying unset, when no ad has been created or loading has not
        // finished.
        if (mRewardedVideoAd == null || !mRewardedVideoAd.isLoaded()) return false;

        isPlaying = true;
        mRewardedVideoAd.show();
        return true;
    }

    private void loadRewardedVideoAd() {
        mDownloading = true;
        mRewardedVideoAd.loadAd(AD_UNIT_ID, new AdRequest.Builder().build());
    }

    public void onResume() {
        if (mRewardedVideoAd != null) mRewardedVideoAd.resume(mContext);
    }

    public void onPause() {
        if (mRewardedVideoAd != null) mRewardedVideoAd.pause(mContext);
    }

    public void onDestroy() {
        if (mRewardedVideoAd != null) mRewardedVideoAd.destroy(mContext);
        // Clearing the reference and both flags lets a later startAd create a fresh instance and
        // load again.
        mRewardedVideoAd = null;
        mDownloading = false;
        isPlaying = false;
    }
}
