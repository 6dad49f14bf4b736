/*
 * Turns rotation gesture deltas into a layer angle, starting from the layer's angle when the
 * gesture begins and snapping to the nearest multiple of 90 degrees when it comes within 2 degrees
 * of it.
 */
package com.bralelio.appimage.model;

import com.bralelio.appimage.utils.RotationGestureDetector;

public class RotationGestureListener implements RotationGestureDetector.OnRotationGestureListener {

	private static final float ALIGNMENT_SNAP_ANGLE = 2f;
	private final Layer mLayer;
	private float mAngle;
	
	
	public RotationGestureListener(Layer layer) {
		mLayer = layer;
	}

	@Override
	public void onRotateBegin(RotationGestureDetector d) {
		mAngle = mLayer.getRotationAngle();
	}

	@Override
	public void onRotate(RotationGestureDetector d) {
		// The delta is in radians; from 88.5 degrees, a 0.5 degree step gives 89, which is within
		// 2 of 90, so the layer is set to 90 while mAngle keeps 89.
		mAngle += (float) Math.toDegrees(d.getDeltaAngle());
		// Java's % keeps the sign, so -370 becomes -10 and the angle stays within (-360, 360).
		mAngle %= 360f;
		final int closestCardinal = 90 * Math.round(mAngle / 90);
		// Re-position iff near:
		if (Math.abs(mAngle - closestCardinal) < ALIGNMENT_SNAP_ANGLE) {
			mLayer.setRotationAngle(closestCardinal);
		} else {
			mLayer.setRotationAngle(mAngle);
		}
	}

}
