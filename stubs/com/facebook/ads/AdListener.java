/*
 * Stand-in for com.facebook.ads.AdListener of the Facebook Audience Network SDK, which is not
 * rebuilt here: the load results the app handles.
 */
package com.facebook.ads;

public interface AdListener {

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);
}
