/*
 * Draws marks into one full-size bitmap and shows it through fixed-size tile bitmaps that exist
 * only where marks have landed. stamp draws the mark, flags every tile under its bounds as touched
 * and grows the dirty and content bounds. render copies the dirty part of each touched tile from
 * the full bitmap, draws the tiles and empties the dirty bounds. reset erases everything but keeps
 * the tile bitmaps, which obtainTile hands out to new locations.
 */
package com.bralelio.appimage.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Renders strokes into a bitmap and draws them through a set of bitmap tiles
 *
 */

public class TiledStrokeRenderer implements StrokeRenderer {
    private static final boolean DRAW_DEBUG_INFO = false;

    /**
     * Minimum size of tile in pixels
     */
    private static final int MIN_TILE_SIZE = 128;

    private static class Tile {
        Bitmap bitmap;
        /**
         * Set by stamp and cleared only by reset; an untouched tile is free for obtainTile to move
         * elsewhere.
         */
        boolean touched;
    }

    private final Rect mTileRect = new Rect();
    private final Paint mTilePaint = new Paint();
    private final Paint mRegionPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Bitmap mBitmap;
    private final Canvas mCanvas;
    private final Canvas mTileCanvas = new Canvas();

    private final Rect mBitmapBounds;

    private final Tile[] mTiles;

    private final Rect mContentBounds = new Rect();
    private final Rect mStampBounds = new Rect();
    /**
     * Area changed since the last render, the only part copied into tiles; mContentBounds instead
     * keeps growing until reset.
     */
    private final Rect mDirtyBounds = new Rect();
    private final int mTileSize;
    private final int mTileColumnCount;
    private final int mTileRowCount;

    private final Rect mSrcRect = new Rect();
    private final Rect mDstRect = new Rect();

    public TiledStrokeRenderer(Bitmap target) {
        mBitmap = target;
        mCanvas = new Canvas(mBitmap);
        mBitmapBounds = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        // The tile side is a tenth of the larger dimension, at least 128, rounded up to a power of
        // two. E.g. 3000 x 2000: 300 becomes 512, giving (3000+511)/512 = 6 columns and
        // (2000+511)/512 = 4 rows.
        mTileSize = nextPowerOfTwo(Math.max(Math.max(mBitmap.getWidth(), mBitmap.getHeight()) / 10, MIN_TILE_SIZE));
        mTileColumnCount = (mBitmap.getWidth() + mTileSize - 1) / mTileSize;
        mTileRowCount = (mBitmap.getHeight() + mTileSize - 1) / mTileSize;
        mTiles = new Tile[mTileRowCount * mTileColumnCount];
        // SRC makes the copy into a tile replace its pixels, so transparent areas of the full
        // bitmap overwrite what the tile held.
        mTilePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    public TiledStrokeRenderer(int width, int height) {
        this(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }

    public int getWidth() {
        return mBitmap.getWidth();
    }

    public int getHeight() {
        return mBitmap.getHeight();
    }

    /**
     * Frees the full bitmap and every tile bitmap; the renderer cannot draw after this.
     */
    public void recycle() {
        mBitmap.recycle();

        for (Tile tile : mTiles) {
            if (tile != null && tile.bitmap != null) {
                tile.bitmap.recycle();
            }
        }
    }

    @Override
    public void stamp(BrushMark mark, StrokePoint point, RectF bounds) {
        mark.draw(mCanvas, point, bounds);
        // Rounding outward covers partly covered pixels; a stamp lying entirely off the bitmap
        // leaves the tiles and the bounds unchanged.
        bounds.roundOut(mStampBounds);

        if (!Rect.intersects(mStampBounds, mBitmapBounds)) {
            // Nothing is drawn to the visible canvas
            return;
        }

        // Row and column ranges are end-exclusive and clamped to the grid. E.g. tile size 512 with
        // left 500 and right 530 gives columns 0 to 2, so tiles 0 and 1 are touched.
        for (
                int y1 = Math.max(0, Math.min(mStampBounds.top / mTileSize, mTileRowCount)),
                        y2 = Math.max(0, Math.min(mStampBounds.bottom / mTileSize + 1, mTileRowCount)),
                        x1 = Math.max(0, Math.min(mStampBounds.left / mTileSize, mTileColumnCount)),
                        x2 = Math.max(0, Math.min(mStampBounds.right / mTileSize + 1, mTileColumnCount)),
                        y = y1;
                y < y2; y++) {
            for (int x = x1; x < x2; x++) {
                obtainTile(x, y).touched = true;
            }
        }

        mDirtyBounds.union(mStampBounds);
        mContentBounds.union(mStampBounds);
    }

    private final Rect mMaskRect = new Rect();

    @Override
    public void render(Canvas canvas, SelectedRegion region, Paint paint) {
        if (region == null || region.isEmpty()) {
            render(canvas, paint);
        }
        else {
            renderInRegion(canvas, region, paint);
        }
    }

    private void render(Canvas canvas, Paint paint) {
        for (int y = 0; y < mTileRowCount; y++) {
            for (int x = 0; x < mTileColumnCount; x++) {
                final Tile tile = mTiles[y * mTileColumnCount + x];

                if (tile != null && tile.touched && tile.bitmap != null) {
                    mTileRect.set(0, 0, mTileSize, mTileSize);
                    mTileRect.offset(x * mTileSize, y * mTileSize);

                    // Check dirty bounds
                    mSrcRect.set(mTileRect);

                    // intersect shrinks mSrcRect to the dirty overlap and leaves it alone when
                    // there is none, so clean tiles are drawn without a copy.
                    if (mSrcRect.intersect(mDirtyBounds)) {
                        mTileCanvas.setBitmap(tile.bitmap);
                        mDstRect.set(mSrcRect);
                        mDstRect.offset(-mTileRect.left, -mTileRect.top);
                        mTileCanvas.drawBitmap(mBitmap, mSrcRect, mDstRect, mTilePaint);
                    }

                    canvas.drawBitmap(tile.bitmap, x * mTileSize, y * mTileSize, paint);
                }
            }
        }

        // Clearing here means the next render copies only stamps made after this one.
        mDirtyBounds.setEmpty();
    }

    private void renderInRegion(Canvas canvas, SelectedRegion region, Paint paint) {
        // The caller's paint is applied when the layer is restored, so tiles inside use
        // mRegionPaint and the paint affects the combined result once.
        canvas.saveLayer(null, paint, Canvas.ALL_SAVE_FLAG);

        region.getBounds().roundOut(mMaskRect);
        canvas.clipRect(region.getBounds());

        for (int y = 0; y < mTileRowCount; y++) {
            for (int x = 0; x < mTileColumnCount; x++) {
                final Tile tile = mTiles[y * mTileColumnCount + x];

                if (tile != null && tile.touched && tile.bitmap != null) {
                    mTileRect.set(0, 0, mTileSize, mTileSize);
                    mTileRect.offset(x * mTileSize, y * mTileSize);

                    // Tiles outside the region's rounded bounds are skipped entirely.
                    if (!Rect.intersects(mTileRect, mMaskRect)) {
                        continue;
                    }

                    mSrcRect.set(mTileRect);

                    if (mSrcRect.intersect(mDirtyBounds)) {
                        mTileCanvas.setBitmap(tile.bitmap);
                        mDstRect.set(mSrcRect);
                        mDstRect.offset(-mTileRect.left, -mTileRect.top);
                        mTileCanvas.drawBitmap(mBitmap, mSrcRect, mDstRect, mTilePaint);
                    }

                    canvas.drawBitmap(tile.bitmap, x * mTileSize, y * mTileSize, mRegionPaint);
                }
            }
        }

        region.drawMaskPath(canvas);
        canvas.restore();
        mDirtyBounds.setEmpty();
    }

    @Override
    public void reset() {
        // Erases pixels but keeps every tile object and bitmap; the now untouched tiles become
        // available to obtainTile.
        mBitmap.eraseColor(0);

        for (Tile tile : mTiles) {
            if (tile != null) {
                tile.touched = false;

                if (tile.bitmap != null) {
                    tile.bitmap.eraseColor(0);
                }
            }
        }

        mDirtyBounds.setEmpty();
        mContentBounds.setEmpty();
    }

    @Override
    public void getBounds(RectF bounds) {
        bounds.set(mContentBounds);
    }

    /**
     * stamp clamps its ranges to the grid, so it never passes coordinates that reach this
     * exception.
     */
    private Tile obtainTile(int x, int y) {
        if (x < 0 || x >= mTileColumnCount || y < 0 || y >= mTileRowCount) {
            throw new IllegalStateException("tile coordinates out-of-range: " + x + ", " + y);
        }

        final int index = y * mTileColumnCount + x;

        if (mTiles[index] == null) {
            // Scavenge untouched tile from another location to re-use
            for (int i = 0; i < mTiles.length; i++) {
                if (mTiles[i] != null && !mTiles[i].touched) {
                    // Move available tile to this location and wipe old spot
                    mTiles[index] = mTiles[i];
                    mTiles[i] = null;
                    break;
                }
            }

            if (mTiles[index] == null) {
                mTiles[index] = new Tile();
                mTiles[index].bitmap = Bitmap.createBitmap(mTileSize, mTileSize, Bitmap.Config.ARGB_8888);
            }
        }

        return mTiles[index];
    }

    /**
     * Smallest power of two that is at least x, for x of 2 or more; e.g. 128 stays 128 and 300
     * becomes 512.
     */
    private int nextPowerOfTwo(int x) {
        return 2 * Integer.highestOneBit(x - 1);
    }
}
