/*
 * Builds a lasso selection outline from touch points. Points go into mPoints and form a straight
 * polyline until a new segment crosses an earlier one. At that crossing the loop closes, the path
 * is rebuilt as smooth quadratic curves over the enclosed points, and later points are ignored.
 * finish closes an open lasso the same way over every point. draw paints the path solid white and
 * then dashed black at the same width, so the dash gaps show white.
 */
package com.bralelio.appimage.drawing;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

import com.bralelio.appimage.ui.SelectStrokes;
import com.bralelio.appimage.ui.SelectStrokeDefaults;

import java.util.ArrayList;
import java.util.Iterator;

public class SelectFreehandStroke implements SelectStrokes.SelectStroke {
    /**
     * On API levels below 21, getBounds pads the path bounds by twice the stroke width.
     */
    private static final boolean NEEDS_EXTRA_PADDING = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    private final Path mPath;
    private final float mStrokeWidth;
    /**
     * Scratch buffer that intersects fills with the crossing point, reused on every add.
     */
    private final float[] mIntersection = new float[2];
    private final Paint mPaint;
    private final Paint mWhitePaint;
    private final ArrayList<PointF> mPoints;
    /**
     * Set once the lasso closes on itself; add and finish then do nothing until reset clears it.
     */
    private boolean mRegionDefined;

    public SelectFreehandStroke(float strokeWidth, float dashOn, float dashOff) {
        mPath = new Path();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(strokeWidth);
        mPaint.setPathEffect(new DashPathEffect(new float[]{dashOn, dashOff}, 0));
        mPaint.setColor(Color.BLACK);
        mWhitePaint = new Paint();
        mWhitePaint.setAntiAlias(true);
        mWhitePaint.setStyle(Paint.Style.STROKE);
        mWhitePaint.setStrokeWidth(strokeWidth);
        mWhitePaint.setColor(Color.WHITE);
        mStrokeWidth = strokeWidth;
        mPoints = new ArrayList<>();
    }

    @Override public void add(StrokePoint point) {
        if (mRegionDefined) {
            return;
        }

        PointF p = new PointF(point.x, point.y);

        // With n stored points the loop tests segments P0-P1 through P(n-3)-P(n-2), in order,
        // against the new segment from P(n-1) to p, and stops at the first crossing. With fewer
        // than three points, every existing segment touches the new one.
        if (mPoints.size() >= 3) {
            float[] intersection = mIntersection;
            PointF lastPoint = mPoints.get(mPoints.size() - 1);
            Iterator<PointF> it = mPoints.iterator();
            PointF p1 = it.next();
            PointF p2 = it.next();

            // i stays one past the index of p2. So when segment P(k-1)-P(k) is crossed,
            // createSmoothPath runs from P(k+1) and ends at P(k), and the points before the
            // crossing drop out of the loop.
            int i = 2;
            while (true) {
                if (intersects(p1.x, p1.y, p2.x, p2.y, lastPoint.x, lastPoint.y, p.x, p.y, intersection)) {
                    mRegionDefined = true;
                    // The new point is moved onto the crossing, which lies on the earlier segment,
                    // so the loop closes exactly there and does not overshoot.
                    p.x = intersection[0];
                    p.y = intersection[1];
                    mPoints.add(p);
                    createSmoothPath(i, p2);
                    return;
                }

                PointF next = it.next();
                i++;
                // The segment ending at the last point touches the new segment, so it is not tested
                if (!it.hasNext()) {
                    break;
                }
                p1 = p2;
                p2 = next;
            }
        }

        mPoints.add(p);

        // Until the loop closes, the first point starts the path and each later point adds a
        // straight line.
        if (mPath.isEmpty()) {
            mPath.moveTo(p.x, p.y);
        } else {
            mPath.lineTo(p.x, p.y);
        }
    }

    @Override public void finish(OnFinishedCallback callback) {
        SelectStrokeDefaults.finish(this, callback);
    }

    @Override public void finish() {
        if (mRegionDefined) {
            return;
        }

        // Start 1 with end P0 smooths over every stored point; with fewer than three points the
        // polyline is closed with a straight edge.
        if (mPoints.size() >= 3) {
            createSmoothPath(1, mPoints.get(0));
        } else {
            mPath.close();
        }
    }

    @Override public void draw(Canvas canvas) {
        StrokeDefaults.draw(this, canvas);
    }

    @Override public void draw(Canvas canvas, SelectedRegion selectedRegion) {
        canvas.drawPath(mPath, mWhitePaint);
        canvas.drawPath(mPath, mPaint);
    }

    @Override public void reset() {
        mPath.rewind();
        mPoints.clear();
        mRegionDefined = false;
    }

    @Override public void drawCursor(Canvas canvas) {
        // N/A
    }

    @Override public Rect getCursorBounds() {
        return null; // N/A
    }

    @Override public boolean isEraser() {
        return false;
    }

    @Override public RectF getBounds() {
        RectF bounds = new RectF();
        mPath.computeBounds(bounds, true);
        if (NEEDS_EXTRA_PADDING) {
            bounds.inset(-mStrokeWidth * 2, -mStrokeWidth * 2);
        }
        return bounds;
    }

    @Override public Path getPath() {
        return mPath;
    }

    @Override public String getStrokeInfo() {
        return "select_freehand_stroke";
    }

    /**
     * Rebuilds the path through end, then mPoints from start to the last entry, then back to end.
     * Each quadTo uses a stored point as its control and the midpoint to the next point as its
     * endpoint, so the curve passes through midpoints and not the points themselves. For example,
     * start 1 and end P0 over P0..P3 runs from mid(P1,P0) through mid(P1,P2), mid(P2,P3) and
     * mid(P3,P0), then back to mid(P1,P0) with P0 as control.
     */
    private void createSmoothPath(int start, PointF end) {
        mPath.rewind();

        PointF point2 = mPoints.get(start++);
        float endX = (point2.x + end.x) / 2;
        float endY = (point2.y + end.y) / 2;
        mPath.moveTo(endX, endY);
        float prevX = point2.x;
        float prevY = point2.y;
        for (int i = start; i < mPoints.size(); i++) {
            PointF point = mPoints.get(i);

            float x2 = (point.x + prevX) / 2;
            float y2 = (point.y + prevY) / 2;

            mPath.quadTo(prevX, prevY, x2, y2);

            prevX = point.x;
            prevY = point.y;
        }

        point2 = mPoints.get(mPoints.size() - 1);
        mPath.quadTo(prevX, prevY, (point2.x + end.x) / 2, (point2.y + end.y) / 2);
        mPath.quadTo(end.x, end.y, endX, endY);
        mPath.close();
    }

    /**
     * Tests whether segment (x1,y1)-(x2,y2) meets (x3,y3)-(x4,y4), endpoints included.
     * Non-overlapping x or y ranges reject early. s and t are the parameters along the second and
     * first segments. The point x1 + t*dx12 is written only when intersection holds at least two
     * floats.
     */
    private static boolean intersects(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4, float[] intersection) {
        float xmax;
        float xmin;
        if (x1 > x2) {
            xmax = x1;
            xmin = x2;
        } else {
            xmax = x2;
            xmin = x1;
        }

        float xmax2;
        float xmin2;
        if (x3 > x4) {
            xmax2 = x3;
            xmin2 = x4;
        } else {
            xmax2 = x4;
            xmin2 = x3;
        }

        if (!(xmax < xmin2) && !(xmax2 < xmin)) {
            float ymax;
            float ymin;
            if (y1 > y2) {
                ymax = y1;
                ymin = y2;
            } else {
                ymax = y2;
                ymin = y1;
            }

            float ymax2;
            float ymin2;
            if (y3 > y4) {
                ymax2 = y3;
                ymin2 = y4;
            } else {
                ymax2 = y4;
                ymin2 = y3;
            }

            if (!(ymax < ymin2) && !(ymax2 < ymin)) {
                float dx12 = x2 - x1;
                float dy12 = y2 - y1;
                float dx34 = x4 - x3;
                float dy34 = y4 - y3;
                // A zero denominator means parallel segments, which count as not crossing even
                // when they overlap. Example: (0,0)-(2,2) against (0,2)-(2,0) gives denom -8, s =
                // t = 0.5 and intersection (1,1).
                float denom = -dx34 * dy12 + dx12 * dy34;
                if (denom != 0) {
                    float xdiff = x1 - x3;
                    float ydiff = y1 - y3;

                    float s = (-dy12 * xdiff + dx12 * ydiff) / denom;
                    if (s >= 0 && s <= 1) {
                        float t = (dx34 * ydiff - dy34 * xdiff) / denom;
                        if (t >= 0 && t <= 1) {
                            if (intersection != null && intersection.length > 1) {
                                intersection[0] = x1 + t * dx12;
                                intersection[1] = y1 + t * dy12;
                            }
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }
}
