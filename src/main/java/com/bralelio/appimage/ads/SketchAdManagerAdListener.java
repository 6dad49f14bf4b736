/*
 * Handles feed ad load failures for an AdsFactory.SketchAdManager by reloading or sending its
 * pending refresh, and sends click and impression events tagged with the manager's placement to
 * Analytics.
 */
package com.bralelio.appimage.ads;

import com.google.android.gms.ads.AdListener;
import com.bralelio.appimage.analytics.Analytics;

// Ad listener used by AdsFactory.SketchAdManager
class SketchAdManagerAdListener extends AdListener {
    final AdsFactory.SketchAdManager manager;

    SketchAdManagerAdListener(AdsFactory.SketchAdManager sketchAdManager) {
        this.manager = sketchAdManager;
    }

    @Override
    public void onAdFailedToLoad(int i) {
        this.manager.mWaitingForResponseCounter.decrementAndGet();
        // getAndIncrement returns the old count, so values 0, 1 and 2 reload, while the fourth
        // failure since the count was zero sends the pending refresh.
        if (this.manager.mErrorCount.getAndIncrement() > 2) {
            this.manager.sendPendingRefresh();
        } else {
            this.manager.loadAd();
        }
    }

    @Override
    public void onAdClicked() {
        Analytics.sendEvent("admob_feed_ad", this.manager.AD_PLACEMENT + ":clicked");
    }

    @Override
    public void onAdImpression(){
        Analytics.sendEvent("admob_feed_ad", this.manager.AD_PLACEMENT + ":impression");
    }
}
