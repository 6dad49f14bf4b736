/*
 * Makes a magic-wand selection. add only records the latest touch position. finish draws the
 * sampler's content into an offscreen bitmap, flood-fills from that position within the tolerance
 * into a byte mask, and traces the mask's outline into a Path. Tracing first collects a unit edge
 * along each side of a set pixel that borders an unset pixel or the bitmap edge, listing it under
 * both of its corner points. It then walks those edges into closed subpaths, which getPath returns
 * along with the fill bounds from getBounds.
 */
package com.bralelio.appimage.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.bralelio.appimage.ui.SelectStrokes;
import com.bralelio.appimage.ui.SelectStrokeDefaults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SelectMagicStroke implements SelectStrokes.SelectStroke {
    private Path mPath;
    /**
     * Offscreen copy of the sampled content, reused across fills while the sampler bounds keep the
     * same size.
     */
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private float mX;
    private float mY;
    private float mTolerance;
    private Stroke.Sampler mSampler;
    private final Rect mFillBounds = new Rect();
    private final RectF mFillBoundsF = new RectF();

    public SelectMagicStroke() {
        mCanvas = new Canvas();
    }

    public void setSampler(Stroke.Sampler sampler) {
        mSampler = sampler;
    }

    public void setTolerance(float tolerance) {
        // Clamped into 0..1, so 1.5 becomes 1 and -0.2 becomes 0.
        mTolerance = Math.min(Math.max(0.0f, tolerance), 1.0f);
    }

    public float getTolerance() {
        return mTolerance;
    }

    @Override public void add(StrokePoint point) {
        mX = point.x;
        mY = point.y;
    }

    @Override public void finish(OnFinishedCallback callback) {
        SelectStrokeDefaults.finish(this, callback);
    }

    @Override public void finish() {
        fill(mSampler.getBounds());
    }

    @Override public void draw(Canvas canvas) {
        StrokeDefaults.draw(this, canvas);
    }

    @Override public void draw(Canvas canvas, SelectedRegion region) {
        // N/A
    }

    @Override public void reset() {
        if (mBitmap != null) {
            // Clears the bitmap to transparent but leaves mPath and mFillBounds as they were.
            mBitmap.eraseColor(0);
        }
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
        // Returns the same RectF on every call, overwritten from the Rect set by the last flood
        // fill.
        mFillBoundsF.set(mFillBounds);
        return mFillBoundsF;
    }

    @Override public Path getPath() {
        // Null until fill has run.
        return mPath;
    }

    @Override public String getStrokeInfo() {
        return "select_magic_stroke";
    }

    private void fill(Rect bounds) {
        int w = bounds.width();
        int h = bounds.height();

        if (mBitmap == null || w != mBitmap.getWidth() || h != mBitmap.getHeight()) {
            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mCanvas.setBitmap(mBitmap);
        }

        // Cleared before sampling, so pixels the sampler leaves untouched are transparent and not
        // left over from the previous fill.
        mBitmap.eraseColor(0);
        mSampler.sample(mCanvas);

        PixelBuffer pixelBuffer = new PixelBuffer(mBitmap);
        // One byte per pixel in row-major order; buildLineSegments treats any nonzero byte as
        // selected.
        byte[] mask = new byte[w * h];

        // The touch position is truncated to whole pixels and used directly as bitmap coordinates.
        pixelBuffer.floodFillToMask((int) mX, (int) mY, mTolerance, mask, mFillBounds, true);

        Map<Point, ArrayList<Segment>> segments = buildLineSegments(mask, w, h);

        mPath = createPathFromSegments(segments);
    }

    /**
     * Edges lie on the pixel-corner lattice, where pixel (x,y) spans corners (x,y) to (x+1,y+1). A
     * lone set pixel at (2,3) yields the four edges of the square from (2,3) to (3,4). An edge
     * between two set pixels is never added, so only the boundary remains.
     */
    private Map<Point, ArrayList<Segment>> buildLineSegments(byte[] mask, int w, int h) {
        HashMap<Point, ArrayList<Segment>> segments = new HashMap<>();

        for (int y = 0, i = 0; y < h; y += 1) {
            for (int x = 0; x < w; x += 1, i += 1) {
                if (mask[i] == 0) {
                    continue;
                }

                // Define segment (left side)
                if (x == 0 || mask[i - 1] == 0) {
                    addSegment(segments, new Point(x, y), new Point(x, y + 1));
                }

                // Define segment (right side)
                if (x == w - 1 || mask[i + 1] == 0) {
                    addSegment(segments, new Point(x + 1, y), new Point(x + 1, y + 1));
                }

                // Define segment (top side)
                if (y == 0 || mask[i - w] == 0) {
                    addSegment(segments, new Point(x, y), new Point(x + 1, y));
                }

                // Define segment (bottom side)
                if (y == h - 1 || mask[i + w] == 0) {
                    addSegment(segments, new Point(x, y + 1), new Point(x + 1, y + 1));
                }
            }
        }

        return segments;
    }

    private Path createPathFromSegments(Map<Point, ArrayList<Segment>> segments) {
        Path path = new Path();
        // Even-odd filling lets the outline of a hole inside the selection cut it out of the fill.
        path.setFillType(Path.FillType.EVEN_ODD);
        path.incReserve(segments.size());

        // Each call removes the edges it walks, so the loop ends once every edge has been used.
        while (!segments.isEmpty()) {
            createSubpathFromSegments(segments, path);
        }

        return path;
    }

    private static void createSubpathFromSegments(Map<Point, ArrayList<Segment>> segments, Path path) {
        // Starts at an arbitrary remaining corner and repeatedly follows the first edge listed at
        // the current corner to its other end, until that corner has no edges left.
        Point current = segments.keySet().iterator().next();
        path.moveTo(current.x, current.y);
        // Holds the last vertex written to the path and a pending vertex that later collinear
        // points can still replace.
        Point[] endPoints = new Point[]{current, current};

        ArrayList<Segment> segmentsWithPoint;
        while ((segmentsWithPoint = segments.get(current)) != null) {
            Segment segment = segmentsWithPoint.get(0);

            if (current.equals(segment.start)) {
                current = segment.end;
                addPoint(path, current, endPoints);
            } else {
                current = segment.start;
                addPoint(path, current, endPoints);
            }

            removeSegment(segments, segment);
        }

        path.lineTo(endPoints[1].x, endPoints[1].y);
        path.close();
    }

    /**
     * Merges straight runs. When the written vertex, the pending vertex and p share an x or a y, p
     * replaces the pending vertex; otherwise the pending vertex is written as a corner. Example:
     * with (0,0) written and (0,1) pending, (0,2) becomes pending, and then (1,2) writes
     * lineTo(0,2).
     */
    private static void addPoint(Path path, Point p, Point[] endPoints) {
        if (endPoints[0].equals(endPoints[1])) {
            endPoints[1] = p;
            return;
        }

        int x1 = endPoints[0].x;
        int y1 = endPoints[0].y;
        int x2 = endPoints[1].x;
        int y2 = endPoints[1].y;

        if ((x1 == x2 && x2 == p.x) || (y1 == y2 && y2 == p.y)) {
            endPoints[1] = p;
        } else {
            path.lineTo(x2, y2);
            endPoints[0] = endPoints[1];
            endPoints[1] = p;
        }
    }

    /**
     * Each edge is listed under both corners, so it is removed from both. A corner whose list
     * would become empty is dropped from the map, which ends the walk and, eventually, the outer
     * loop.
     */
    private static void removeSegment(Map<Point, ArrayList<Segment>> segments, Segment segment) {
        ArrayList<Segment> list1 = segments.get(segment.start);
        if (list1.size() == 1) {
            segments.remove(segment.start);
        } else {
            // Segment keeps Object identity equality, so ArrayList.remove takes out only this
            // exact edge.
            list1.remove(segment);
        }

        ArrayList<Segment> list2 = segments.get(segment.end);
        if (list2.size() == 1) {
            segments.remove(segment.end);
        } else {
            list2.remove(segment);
        }
    }

    private static void addSegment(HashMap<Point, ArrayList<Segment>> segments, Point start, Point end) {
        Segment segment = new Segment();
        segment.start = start;
        segment.end = end;

        ArrayList<Segment> segmentsForPoint1 = segments.get(start);
        if (segmentsForPoint1 == null) {
            segmentsForPoint1 = new ArrayList<>();
            segments.put(start, segmentsForPoint1);
        }
        segmentsForPoint1.add(segment);

        ArrayList<Segment> segmentsForPoint2 = segments.get(end);
        if (segmentsForPoint2 == null) {
            segmentsForPoint2 = new ArrayList<>();
            segments.put(end, segmentsForPoint2);
        }
        segmentsForPoint2.add(segment);
    }

    private static class Segment {
        Point start;
        Point end;
    }
}
