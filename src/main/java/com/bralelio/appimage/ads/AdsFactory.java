/*
 * Keeps one lazily created ad manager per placement string in a static map; creation is
 * synchronized on the class, so concurrent callers share one instance. startAds must succeed
 * before refreshAds, because refreshAds reads mAdConfigAction and mAdLoader, which stay null until
 * then. refreshAds destroys the held ads and sends bucketSize load requests. getAd hands out each
 * held ad once, and destroyAd removes one by id.
 */
package com.bralelio.appimage.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.bralelio.appimage.clientactions.AdConfigAction;
import com.bralelio.appimage.login.SyncSettingsHelper;
import com.bralelio.appimage.subscription.SubscriptionInfo;
import com.bralelio.appimage.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One SketchAdManager per placement ("general-feed", "my-feed", "preview"), shared by the whole
 * process.
 */
public class AdsFactory {
    private static final String AD_PROVIDER = "admob";
    private static final HashMap<String, SketchAdManager> sManagers = new HashMap<>();

    public synchronized static SketchAdManager getAdManager(String placement) {
        SketchAdManager manager = sManagers.get(placement);
        if (manager == null) {
            manager = new SketchAdManager(placement);
            sManagers.put(placement, manager);
        }

        return manager;
    }

    public static class SketchAdManager {
        public interface AdsRefreshedListener {
            void onAdsRefreshed();
        }

        public interface AdsStartedListener {
            void onAdsStarted(boolean active);
        }

        final String AD_PLACEMENT;
        /**
         * Raised once per request in loadAd, so after a refresh with bucketSize 3 it has grown by
         * 3.
         */
        final AtomicInteger mWaitingForResponseCounter = new AtomicInteger(0);
        /**
         * Reset to zero at the start of each refresh.
         */
        final AtomicInteger mErrorCount = new AtomicInteger(0);
        // Ads that have loaded; the ad network fills it, so it stays empty while nothing loads.
        private final ArrayList<SketchNativeAd> mAds = new ArrayList<>();
        private AdConfigAction mAdConfigAction;
        private AdLoader mAdLoader;
        private AdsRefreshedListener mPendingRefresh;

        SketchAdManager(String placement) {
            AD_PLACEMENT = placement;
        }

        /**
         * Tells the listener whether ads are on: the terms are accepted, "no-ads" is off and an
         * admob config for this placement has a bucket size and a placement id.
         */
        public void startAds(Context context, AdsStartedListener listener) {
            boolean active = false;
            if (SyncSettingsHelper.hasAcceptedTerms() && !SubscriptionInfo.featureOn("no-ads")) {
                AdConfigAction config = AdConfigAction.getAdConfig(context.getContentResolver(), AD_PROVIDER, AD_PLACEMENT);
                // A missing config, or a bucket size of zero or less, leaves ads off without
                // logging; only an empty placement id is logged.
                if (config != null && config.bucketSize > 0) {
                    if (StringUtils.isEmpty(config.placementId)) {
                        Log.e("Sketch", "Ad error, empty placement id");
                    } else {
                        mAdConfigAction = config;
                        // The loader holds the application context, so the process-wide manager
                        // does not keep the caller's activity alive.
                        mAdLoader = new AdLoader.Builder(context.getApplicationContext(), config.placementId)
                                .withAdListener(new SketchAdManagerAdListener(this))
                                .build();
                        active = true;
                    }
                }
            }

            // Called exactly once, synchronously, on every path, with false for each reason ads
            // stay off.
            listener.onAdsStarted(active);
        }

        /**
         * Drops the current ads and requests a bucket of new ones. The listener is called once the
         * requests have given up (see SketchAdManagerAdListener).
         */
        public void refreshAds(AdsRefreshedListener listener) {
            // mAds is locked here and in getAd and destroyAd, so the list is never iterated while
            // another thread changes it.
            synchronized (mAds) {
                for (SketchNativeAd ad : mAds) {
                    ad.destroy();
                }
                mAds.clear();
            }

            // A new refresh replaces any listener still pending, and the earlier one is then never
            // called.
            mPendingRefresh = listener;
            mErrorCount.set(0);
            for (int i = 0; i < mAdConfigAction.bucketSize; ++i) {
                loadAd();
            }
        }

        void loadAd() {
            mWaitingForResponseCounter.incrementAndGet();
            mAdLoader.loadAd(new AdRequest.Builder().build());
        }

        void sendPendingRefresh() {
            // The field is cleared before the call, so one refresh's listener fires at most once
            // even if this runs again.
            AdsRefreshedListener listener = mPendingRefresh;
            mPendingRefresh = null;
            if (listener != null) {
                listener.onAdsRefreshed();
            }
        }

        public int getAdsFrequency() {
            // 0 until startAds has stored a config.
            return mAdConfigAction != null ? mAdConfigAction.frequency : 0;
        }

        /**
         * Returns an ad not handed out before, or null when there is none.
         */
        public SketchNativeAd getAd() {
            synchronized (mAds) {
                for (SketchNativeAd ad : mAds) {
                    if (!ad.isUsed()) {
                        // Marked used before it is returned, so later calls skip it and each ad
                        // goes to one caller.
                        ad.setUsed();
                        return ad;
                    }
                }
            }

            return null;
        }

        public SketchNativeAd getAd(String id) {
            synchronized (mAds) {
                for (SketchNativeAd ad : mAds) {
                    // Returns the first ad with that id, whether it has been used or not.
                    if (ad.getId().equals(id)) return ad;
                }
            }

            return null;
        }

        public void destroyAd(String id) {
            // An unknown id does nothing; a found ad is destroyed first and then dropped from the
            // list under the lock.
            SketchNativeAd ad = getAd(id);
            if (ad != null) {
                ad.destroy();
                synchronized (mAds) {
                    mAds.remove(ad);
                }
            }
        }
    }
}
