/*
 * Keeps a process-wide bucket of preloaded Facebook native ads for the content-download placement.
 * startAds schedules a delayed check of terms, subscription and ad config, and only when all pass
 * are ads marked active and the bucket size set. loadAd requests one ad at a time through
 * FacebookContentDownloadAdsCallback, which reports back to onAdLoaded or onAdError; held ads keep
 * their creation time so updateAds can drop ones older than Constants.OLD_AD_TIME. mAdHolders and
 * mMaxLoadedAds are read and written under the mAdHolders lock.
 */
package com.bralelio.appimage.ads;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.bralelio.appimage.clientactions.AdConfigAction;
import com.bralelio.appimage.configuration.Constants;
import com.bralelio.appimage.login.SyncSettingsHelper;
import com.bralelio.appimage.subscription.SubscriptionInfo;
import com.bralelio.appimage.utils.FacebookUtils;
import com.bralelio.appimage.utils.StringUtils;
import com.facebook.ads.NativeAd;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class FacebookContentDownloadAds {
    private static final String AD_PLACEMENT = "content-download";
    private static final String AD_PROVIDER = "facebook";
    private static final int MAX_RETRIES_ERROR = 2;
    private static final long START_DELAY_TIME = TimeUnit.SECONDS.toMillis(5);
    private static final long LOAD_DELAY_TIME = TimeUnit.SECONDS.toMillis(5);
    private static FacebookContentDownloadAds sInstance;
    private final ArrayList<AdHolder> mAdHolders = new ArrayList<>();
    private AdConfigAction mAdConfigAction;
    /**
     * Stays false until the start runnable passes all its checks; updateAds, loadAd and makeAdsOld
     * return early while it is false.
     */
    private Boolean mAdsActive;
    private Context mContext;
    /**
     * Created on the thread that first calls getInstance, so that thread needs a Looper and every
     * posted runnable runs on it.
     */
    private Handler mHandler;
    private int mErrorCount;
    /**
     * Zero until the start runnable copies the config's bucket size, so loadAd requests nothing
     * before then.
     */
    private int mMaxLoadedAds;
    private Runnable mLoadAdRunnable = () -> loadAd();
    private Runnable mStartAdsRunnable = new Runnable() {
        @Override
        public void run() {
            // Drops any other queued copy of this runnable, so calling startAds twice within the
            // delay still runs the checks once.
            mHandler.removeCallbacks(mStartAdsRunnable);

            if (mAdsActive || !SyncSettingsHelper.hasAcceptedTerms() || SubscriptionInfo.featureOn("no-ads")) {
                return;
            }

            mAdConfigAction = AdConfigAction.getAdConfig(mContext.getContentResolver(), AD_PROVIDER, AD_PLACEMENT);

            if (mAdConfigAction == null || mAdConfigAction.bucketSize <= 0) return;

            String appId = FacebookUtils.getAppIdFromMetaData(mContext);

            // The config must name the same Facebook app id as the manifest meta-data; a mismatch
            // or a missing id leaves ads inactive.
            if (appId == null || !appId.equals(mAdConfigAction.appId)) {
                Log.e("Sketch", "Ad error, cannot handle facebook ads from this app id");
                return;
            }

            if (StringUtils.isEmpty(mAdConfigAction.placementId)) {
                Log.e("Sketch", "Ad error, empty placement id");
                return;
            }

            mAdsActive = true;

            final int maxLoadedAds = mAdConfigAction.bucketSize;
            synchronized (mAdHolders) {
                mMaxLoadedAds = maxLoadedAds;
            }
        }
    };

    private FacebookContentDownloadAds(Context context) {
        mContext = context;
        mAdsActive = false;
        mHandler = new Handler();
    }

    /**
     * The Context of the first call is the one kept; later calls get the same instance whatever
     * context they pass.
     */
    public synchronized static FacebookContentDownloadAds getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FacebookContentDownloadAds(context);
        }

        return sInstance;
    }

    public void startAds() {
        mHandler.postDelayed(mStartAdsRunnable, START_DELAY_TIME);
    }

    public void updateAds() {
        if (!mAdsActive) return;

        removeOldAds();
    }

    /**
     * Loads one more ad while fewer than the config's bucket size are held; the result comes back
     * through FacebookContentDownloadAdsCallback.
     */
    public void loadAd() {
        if (!mAdsActive) return;

        synchronized (mAdHolders) {
            // With a bucket size of 3 and three held ads this returns; with two held ads one more
            // is requested.
            if (mAdHolders.size() >= mMaxLoadedAds) return;
        }

        NativeAd nativeAd = new NativeAd(mContext, mAdConfigAction.placementId);
        nativeAd.setAdListener(new FacebookContentDownloadAdsCallback(this));
        nativeAd.loadAd();
    }

    void onAdLoaded(NativeAd nativeAd) {
        mErrorCount = 0;

        AdHolder adHolder = new AdHolder();
        adHolder.ad = nativeAd;
        adHolder.createdDate = System.currentTimeMillis();
        synchronized (mAdHolders) {
            mAdHolders.add(adHolder);
        }
    }

    /**
     * A failed load is retried after LOAD_DELAY_TIME, at most MAX_RETRIES_ERROR times in a row.
     */
    void onAdError(NativeAd nativeAd) {
        nativeAd.destroy();

        // mErrorCount becomes 1 and then 2 on the first two failures in a row, each scheduling a
        // retry; the third makes it 3 and stops retries until a load succeeds and onAdLoaded
        // resets it.
        if (++mErrorCount <= MAX_RETRIES_ERROR) {
            loadAdDelayed();
        }
    }

    private void loadAdDelayed() {
        // Removing first keeps at most one pending delayed load, so repeated errors don't stack
        // retries.
        mHandler.removeCallbacks(mLoadAdRunnable);
        mHandler.postDelayed(mLoadAdRunnable, LOAD_DELAY_TIME);
    }

    public void destroyAds() {
        // Cancels the pending retry before destroying held ads; mAdsActive is left as it is.
        mHandler.removeCallbacks(mLoadAdRunnable);

        synchronized (mAdHolders) {
            for (AdHolder adHolder : mAdHolders) {
                adHolder.ad.destroy();
            }
            mAdHolders.clear();
        }
    }

    private void removeOldAds() {
        final long currentTime = System.currentTimeMillis();

        synchronized (mAdHolders) {
            // Walks backwards so removing index i does not shift the entries still to be checked.
            for (int i = mAdHolders.size() - 1; i >= 0; --i) {
                AdHolder adHolder = mAdHolders.get(i);

                if (currentTime - adHolder.createdDate > Constants.OLD_AD_TIME) {
                    adHolder.ad.destroy();
                    mAdHolders.remove(i);
                }
            }
        }
    }

    public void makeAdsOld() {
        if (!mAdsActive) return;
    }

    private static class AdHolder {
        NativeAd ad;

        long createdDate;
    }

}
