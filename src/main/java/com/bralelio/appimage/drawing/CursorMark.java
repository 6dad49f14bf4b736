/*
 * Draws a grey antialiased circle outline at the point's radius as a brush cursor; bounds come
 * from the point, the ratio is fixed at 1, and reset does nothing.
 */
package com.bralelio.appimage.drawing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class CursorMark implements BrushMark {
private final Paint mPaint = new Paint();

	public CursorMark() {
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(0xFF888888);
		mPaint.setAntiAlias(true);
	}

	@Override
	public void draw(Canvas canvas, StrokePoint point, RectF outBounds) {
		canvas.drawCircle(point.x, point.y, point.radius, mPaint);
		point.getBounds(outBounds);
	}

	@Override
	public float getRatio() {
		return 1;
	}

	@Override
	public void reset() {
	}
}
