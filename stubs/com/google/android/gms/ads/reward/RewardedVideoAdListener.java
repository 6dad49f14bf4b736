/*
 * Stand-in for com.google.android.gms.ads.reward.RewardedVideoAdListener of Google Mobile Ads
 * (play-services-ads), which is not rebuilt here: the rewarded video callbacks the app handles.
 */
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {

    void onRewardedVideoAdLoaded();

    void onRewardedVideoAdOpened();

    void onRewardedVideoStarted();

    void onRewardedVideoAdClosed();

    void onRewarded(RewardItem reward);

    void onRewardedVideoAdLeftApplication();

    void onRewardedVideoAdFailedToLoad(int errorCode);
}
