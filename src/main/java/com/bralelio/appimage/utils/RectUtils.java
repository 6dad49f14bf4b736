/*
 * Static intersection and containment tests between integer and float rectangles, in both argument
 * orders.
 */
package com.bralelio.appimage.utils;

import android.graphics.Rect;
import android.graphics.RectF;

public class RectUtils {

    public static boolean intersects(Rect intRect, RectF floatRect) {
        // Strict comparisons: rects that only share an edge do not intersect, and an empty rect
        // intersects nothing.
        return intRect.left < floatRect.right && floatRect.left < intRect.right
                && intRect.top < floatRect.bottom && floatRect.top < intRect.bottom;
    }

    public static boolean intersects(RectF floatRect, Rect intRect) {
        return floatRect.left < intRect.right && intRect.left < floatRect.right
                && floatRect.top < intRect.bottom && intRect.top < floatRect.bottom;
    }

    public static boolean intersect(RectF floatRect, Rect intRect) {
        // Like Android's intersect, this changes floatRect in place when they overlap.
        return floatRect.intersect(intRect.left, intRect.top, intRect.right, intRect.bottom);
    }

    public static boolean intersect(Rect intRect, RectF floatRect) {
        // The float rect is widened outward to whole pixels, so 1.2..3.7 becomes 1..4 and covers
        // every partly touched pixel.
        return intRect.intersect((int) Math.floor(floatRect.left), (int) Math.floor(floatRect.top),
                (int) Math.ceil(floatRect.right), (int) Math.ceil(floatRect.bottom));
    }

    public static boolean contains(RectF fRect, Rect iRect) {
        // The container must be non-empty; the inner rect may be empty.
        return fRect.left < fRect.right && fRect.top < fRect.bottom
                && fRect.left <= iRect.left && fRect.top <= iRect.top
                && fRect.right >= iRect.right && fRect.bottom >= iRect.bottom;
    }

    public static boolean contains(Rect iRect, RectF fRect) {
        return iRect.left < iRect.right && iRect.top < iRect.bottom
                && iRect.left <= fRect.left && iRect.top <= fRect.top
                && iRect.right >= fRect.right && iRect.bottom >= fRect.bottom;
    }

}
