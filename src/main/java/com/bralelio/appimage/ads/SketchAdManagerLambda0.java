/*
 * Holds the AdsFactory.SketchAdManager given to its constructor in a private final field.
 */
package com.bralelio.appimage.ads;

final class SketchAdManagerLambda0 {
    private final AdsFactory.SketchAdManager manager;

    SketchAdManagerLambda0(AdsFactory.SketchAdManager sketchAdManager) {
        this.manager = sketchAdManager;
    }
}
