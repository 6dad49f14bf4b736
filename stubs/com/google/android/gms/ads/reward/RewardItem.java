/*
 * Stand-in for com.google.android.gms.ads.reward.RewardItem of Google Mobile Ads
 * (play-services-ads), which is not rebuilt here: the reward a watched video grants.
 */
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
