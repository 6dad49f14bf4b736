/*
 * Stand-in for com.facebook.ads.Ad of the Facebook Audience Network SDK, which is not rebuilt
 * here: an ad that can be loaded and destroyed.
 */
package com.facebook.ads;

public interface Ad {

    void loadAd();

    void destroy();
}
