/*
 * Applies pinch and wheel steps to a layer as multipliers on its current scale, clamped to the
 * range 0.05 to 7.
 */
package com.bralelio.appimage.model;

import android.view.ScaleGestureDetector;

public class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

	public static final float MIN_SCALE_FACTOR = 0.05f, MAX_SCALE_FACTOR = 7f;
	private final Layer mLayer;
	
	public ScaleGestureListener(Layer layer) {
		mLayer = layer;
	}
	
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		scale(detector.getScaleFactor());
		return true;
	}

	/**
	 * Scales the layer relative to the current scale factor.
	 */
	public void scale(float scaleFactor) {
		// A current scale of 6 times a step of 1.5 gives 9, which is clamped to 7.
		scaleFactor = Math.max(MIN_SCALE_FACTOR, Math.min(mLayer.getScaleFactor() * scaleFactor, MAX_SCALE_FACTOR));
		mLayer.setScaleFactor(scaleFactor);
	}
}
