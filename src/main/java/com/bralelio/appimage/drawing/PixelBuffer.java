package com.bralelio.appimage.drawing;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.bralelio.appimage.utils.IntStack;

import java.util.Random;

/**
 * A rectangular part of the texture array as ints
 */
public class PixelBuffer
{
    /**
     * Row-major ARGB pixels: the pixel at (x, y) is at index y * mWidth + x, with alpha in the top
     * byte.
     */
    private final int[] mPixels;
    private final int mWidth;
    private final int mHeight;

    /**
     * Scratch rect reused by render so that drawing does not allocate.
     */
    private final Rect mRect = new Rect();
    /**
     * Unseeded, so the grain that applyMask adds differs on every call.
     */
    private final Random mRandom = new Random();

    /** Initialize a buffer of the given size filled with 0 */
    public PixelBuffer(int width, int height)
    {
        mWidth = width;
        mHeight = height;
        mPixels = new int[width * height];
    }

    /** Initialize the buffer and copy from the given bitmap. */
    public PixelBuffer(final Bitmap bitmap )
    {
        mWidth = bitmap.getWidth();
        mHeight = bitmap.getHeight();
        mPixels = new int[mWidth * mHeight];
        copyFrom( bitmap );
    }

    /** Copy pixels from a given bitmap into this buffer. Size must match. */
    public void copyFrom(final Bitmap bitmap )
    {
        // The bitmap must be at least mWidth x mHeight, because getPixels throws
        // IllegalArgumentException if the region falls outside it.
        bitmap.getPixels( mPixels, 0, mWidth, 0, 0, mWidth, mHeight );
    }

    /**
     * Save the contents of rect to a bitmap.
     */
    public void copyTo( final Bitmap image, final Rect rect )
    {
        // The read starts at rect's top-left pixel and uses the full buffer width as the stride,
        // so rect must lie inside both this buffer and image. Example: with width 100, a rect at
        // (10, 2) starts at index 210.
        image.setPixels( mPixels, rect.top * mWidth + rect.left, mWidth, rect.left, rect.top, rect.width(), rect.height() );
    }

    /** Width of the buffer in pixels */
    public int getWidth()
    {
        return mWidth;
    }

    /** Height of the buffer in pixels */
    public int getHeight()
    {
        return mHeight;
    }

    /** Clear the buffer to fully transparent */
    public void clear()
    {
        for ( int i = 0; i < mPixels.length; i++ ) mPixels[i] = 0;
    }

    /** Return the color value of a single pixel */
    public int getAt( final int x, final int y )
    {
        // The check is explicit because an x past the row end could still hit a valid array index
        // in another row.
        if ( x < 0 || x >= mWidth || y < 0 || y >= mHeight )
        {
            throw new IndexOutOfBoundsException( "Fill coordinates are outside the input bitmap (" + x + ", " + y + "). Bounds=" + mWidth + "x" + mHeight);
        }
        return mPixels[y * mWidth + x];
    }

    /**
     * Copies up to dst.width x dst.height pixels out of this PixelBuffer, from
     * the given offset, into dst.
     * <p>
     * This is similar to
     * {@link PixelBuffer#render(Canvas, Rect, float, float, Paint)} but without
     * panning, scaling, or clipping.
     *
     * @param dst the image to draw into, which might be smaller or larger than
     *            the source
     * @param offsetX horizontal offset of the source, in pixel coordinates
     * @param offsetY vertical offset of the source, in pixel coordinates
     */
    public void sample(final PixelBuffer dst, final int offsetX, final int offsetY )
    {
        // Shrink the source if it extends beyond the destination
        final int sy0 = Math.max(0, -offsetY);
        // Bounds are in destination coordinates, and destination pixel (sx, sy) comes from source
        // pixel (sx + offsetX, sy + offsetY). Example: a source 100 wide, a destination 50 wide
        // and offsetX 80 give sx0 = 0, sx1 = 20, so w = 20.
        final int sy1 = Math.min(dst.mHeight, mHeight - offsetY);
        final int sx0 = Math.max(0, -offsetX);
        final int sx1 = Math.min(dst.mWidth, mWidth - offsetX);
        final int h = sy1 - sy0;
        final int w = sx1 - sx0;

        // With no overlap, dst is left untouched rather than cleared.
        if ( h <= 0 || w <= 0 ) return;

        // Only a partial copy leaves destination pixels uncovered, so dst is cleared only then; a
        // full copy overwrites every pixel.
        if ( h < dst.mHeight || w < dst.mWidth )
        {
            dst.clear();
        }

        for ( int sy = sy0; sy < sy1; ++sy )
        {
            final int sourceIndex = (sy + offsetY) * mWidth + (sx0 + offsetX);
            final int destinationIndex = sy * dst.mWidth + sx0;
            System.arraycopy(mPixels, sourceIndex, dst.mPixels, destinationIndex, w);
        }
    }

    /**
     * Apply a given alpha mask on the buffer.
     *
     * The alpha mask should hold one byte per pixel with the alpha channel. The array must be exactly the same size as
     * this buffer.
     */
    public void applyMask( byte[] alphaMask, final int opacity )
    {
        if ( alphaMask.length != mPixels.length ) throw new IllegalArgumentException( "alphaMask must be same length as buffer" );

        for ( int i = 0; i < mPixels.length; i++ )
        {
            int srcA = mPixels[i] >>> 24;
            // The mask byte is read unsigned, as 0..255.
            int msk = alphaMask[i] & 0x0ff;

            // Apply a random factor to make the result more grainy
            int grain_a = 128 + mRandom.nextInt( 128 );

            // opacity uses the same 0..255 scale as the mask. Full source, mask and opacity give
            // 255 before grain, and grain (128..255) then scales that to 128..255. The largest
            // product, 255 * 255 * 255, fits in an int.
            int alpha = (srcA * msk * opacity / (255 * 255)) * grain_a / 255;

            // Only alpha changes; the color channels are kept unscaled.
            mPixels[i] = (alpha << 24) | (0x00ffffff & mPixels[i]);
        }
    }

    /**
     * Blend this buffer onto the given buffer
     */
    public void blend( final PixelBuffer src, final int offsetX, final int offsetY )
    {
        // The parameter src is the buffer being written: this buffer is composited over it, with
        // this buffer's origin placed at (offsetX, offsetY) in src.
        final int[] srcPixels = this.mPixels;
        final int[] dstPixels = src.mPixels;
        final int srcWidth = mWidth;
        final int dstWidth = src.mWidth;

        // Bounds are in this buffer's coordinates, clipped so that both the read pixel and the
        // written pixel stay inside their arrays.
        final int dst_y0 = Math.max(0, -offsetY);
        final int dst_y1 = Math.min(mHeight, src.mHeight - offsetY);
        final int dst_x0 = Math.max(0, -offsetX);
        final int dst_x1 = Math.min(mWidth, src.mWidth - offsetX);

        for ( int dst_y = dst_y0; dst_y < dst_y1; ++dst_y )
        {
            int dst_i = (dst_y + offsetY) * dstWidth + (dst_x0 + offsetX);
            int dst_i_end = dst_i + (dst_x1 - dst_x0);
            int src_i = dst_y * srcWidth + dst_x0;
            for ( ; dst_i < dst_i_end; ++dst_i, ++src_i )
            {
                dstPixels[dst_i] = srcOver( srcPixels[src_i], dstPixels[dst_i] );
            }
        }
    }

    /**
     * Pan and zoom onto the buffer content to a Canvas.
     * @param canvas destination canvas
     * @param clip the clip area on the destination canvas
     * @param viewportX left edge of the clip area in this's preview coordinates.
     * @param viewportY top edge of the clip area in this's preview coordinates.
     * @param paint paint to use for the rendering, or null for default
     */
    public void render( final Canvas canvas, final Rect clip, float viewportX, float viewportY, final Paint paint )
    {
        // clip is in this buffer's pixel coordinates, and only its overlap with the buffer is
        // drawn.
        mRect.set(clip);

        // Check for effective surface area.
        if ( !mRect.intersect(0, 0, mWidth, mHeight) )
        {
            return;
        }

        final int offset = mRect.top * mWidth + mRect.left;

        // Reading starts at the first visible pixel with the full width as the stride. hasAlpha is
        // true, so transparency is kept. Negative viewport positions are pinned to 0.
        canvas.drawBitmap(mPixels, offset, mWidth, Math.max(0, viewportX), Math.max(0, viewportY), mRect.width(), mRect.height(), true, paint );
    }

    /**
     * Source-over blending operation (Porter-Duff operator)
     *
     * @param src the source pixel
     * @param dst the destination pixel
     * @return the combined pixel
     */
    private static int srcOver( final int src, final int dst )
    {
        // Colors are not premultiplied; each channel is weighted by its own pixel's alpha.
        final int A = src >>> 24;
        final int aA = dst >>> 24;

        // A transparent source leaves dst as is. An opaque source, or an empty destination,
        // returns src unchanged.
        if ( A == 0 ) return dst;
        if ( A == 255 || aA == 0 ) return src;

        final int R = (src >> 16) & 0x0ff;
        final int G = (src >> 8) & 0x0ff;
        final int B = src & 0x0ff;
        final int aR = (dst >> 16) & 0x0ff;
        final int aG = (dst >> 8) & 0x0ff;
        final int aB = dst & 0x0ff;

        int r, g, b, a;

        // With an opaque destination the result stays opaque, so a plain lerp with +127 rounding
        // is enough. Example: A = 128 gives (R * 128 + aR * 127 + 127) / 255.
        if ( aA == 255 )
        {
            int a1 = 255 - A;
            r = (R * A + aR * a1 + 127) / 255;
            g = (G * A + aG * a1 + 127) / 255;
            b = (B * A + aB * a1 + 127) / 255;
            int result_color = r << 16 | g << 8 | b;
            return 0xff000000 | result_color;
        }

        // The general case works in 255 * 255 units: out alpha = A + aA * (1 - A). Example: A =
        // 128 and aA = 128 give x = 32640 + 16256 = 48896, so a = 192. x is never 0 here because A
        // > 0.
        int ca = 255 - A;
        int cb = aA * ca;
        int cc = A * 255;
        int x = cc + cb;
        a = (x + 127) / 255;
        // rounding term derived from the resulting alpha
        int round = a * 127;
        // Dividing by x un-premultiplies, so each channel stays within 0..255.
        r = (R * cc + aR * cb + round) / x;
        g = (G * cc + aG * cb + round) / x;
        b = (B * cc + aB * cb + round) / x;
        return a << 24 | r << 16 | g << 8 | b;
    }

    /**
     * Flood fill connected pixels with the same color as the start pixel.
     *
     * @param x        index of start pixel
     * @param y        index of start pixel
     * @param fillColor   color to fill with
     * @param threshold  Tolerable difference between colors to match. From 0.0 to 1.0
     * @param out        destination image buffer, must be the same size as this
     * @param dirtyRect  output pointer for the smallest touched rectangle. Set to empty if no match was found.
     * @param antialias  true to produce antialiased output
     */
    @SuppressLint("CheckResult")
    public void floodFill( int x, int y, final int fillColor, float threshold, final PixelBuffer out, final Rect dirtyRect, boolean antialias )
    {
        // Scanline fill: each popped seed is widened to its full matching run in its row and
        // painted. Then one seed per matching stretch is pushed from the rows above and below.
        if ( this.mWidth != out.mWidth || mHeight != out.mHeight )
            throw new IllegalArgumentException( "Fill input and output must have same size" );

        // A start point outside the buffer is a no-op, and dirtyRect is not reset in that case.
        if ( x < 0 || x >= this.mWidth || y < 0 || y >= mHeight )
        {
            return;
        }

        // A threshold outside 0..1 is clamped.
        threshold = Math.max(0f, Math.min(1f, threshold));

        final int width = this.mWidth;
        final int[] in = this.mPixels;
        final int[] out_pix = out.mPixels;
        final boolean[] visited = new boolean[in.length];

        // Find the color we're looking for
        int startColor = in[y * width + x];

        if ( dirtyRect != null )
        {
            dirtyRect.setEmpty();
        }

        IntStack fill = new IntStack();
        // Stack entries are flat indices, y * width + x.
        fill.push( y * width + x );

        while ( !fill.isEmpty() )
        {
            int i = fill.pop();

            // Find left
            while ( i % width != 0 && colorMatch( in[i - 1], startColor, threshold ) )
            {
                i--;
            }

            // right_border is the first index of the next row, so the scan never wraps into it.
            int right_border = (i / width + 1) * width;
            int left_border = i;

            // Scan fill to the right
            while ( i < right_border && colorMatch( in[i], startColor, threshold ) )
            {
                out_pix[i] = fillColor;
                visited[i] = true;
                i++;
            }

            // The gradient check reads two pixels outward from the run's end, so each side needs
            // two columns of room in the same row.
            if ( antialias )
            {
                // Colorize border pixels
                if ( left_border % width >= 2 )
                {
                    fillGradient( in, out_pix, width, left_border - 1, fillColor, startColor, -1, 0 );
                }
                // Here i is already the first pixel past the run.
                if ( (i - 1) % width < width - 2 )
                {
                    fillGradient( in, out_pix, width, i, fillColor, startColor, 1, 0 );
                }
            }

            if ( dirtyRect != null )
            {
                // Update upper and lower bound
                int y1 = left_border / width;
                // Adds columns left_border..i-1 of this row as a half-open rect.
                dirtyRect.union( left_border % width, y1, (i - 1) % width + 1, y1 + 1 );
            }

            // A row above exists only if the run is not in the first row.
            if ( left_border >= width )
            {
                boolean matching = false;

                // Find adjacent upwards
                for ( int s = left_border - width; s < i - width; ++s )
                {
                    // A nonzero out pixel counts as already filled, so out must start cleared over
                    // the fill area.
                    if ( visited[s] || out_pix[s] != 0 || !colorMatch( in[s], startColor, threshold ) )
                    {
                        if ( antialias )
                        {
                            // The gradient reads one more row upward, and that row must exist.
                            if ( s - width >= 0 && out_pix[s] == 0 && !visited[s] )
                            {
                                fillGradient( in, out_pix, width, s, fillColor, startColor, 0, -1 );
                            }
                        }
                        matching = false;
                    }
                    else if ( !matching )
                    {
                        matching = true;
                        // Only the first pixel of each matching stretch is pushed; popping it
                        // widens it to the full run, which keeps the stack small.
                        fill.push( s );
                    }
                }
            }

            // True when the run's last pixel, i - 1, has a row below it.
            if ( i + width <= in.length )
            {
                boolean matching = false;

                // Find adjacent downwards
                for ( int s = left_border + width; s < i + width; ++s )
                {
                    if ( visited[s] || out_pix[s] != 0 || !colorMatch( in[s], startColor, threshold ) )
                    {
                        if ( antialias )
                        {
                            if ( s + width < in.length && out_pix[s] == 0 && !visited[s] )
                            {
                                fillGradient( in, out_pix, width, s, fillColor, startColor, 0, 1 );
                            }
                        }
                        matching = false;
                    }
                    else if ( !matching )
                    {
                        matching = true;
                        fill.push( s );
                    }
                }
            }
        }

        if ( antialias && dirtyRect != null )
        {
            // Increase dirty area because of antialiasing
            dirtyRect.inset( -1, -1 );
            // intersect with the surface
            dirtyRect.intersect( 0, 0, mWidth, mHeight );
        }
    }

    /**
     * Flood fill connected pixels with the same color as the origin
     *
     * @param x        index of start pixel
     * @param y        index of start pixel
     * @param threshold  Tolerable difference between colors to match. From 0.0 to 1.0
     * @param mask       destination image buffer, must be the same size as this
     * @param dirtyRect  output pointer for the smallest touched rectangle. Set to empty if no match was found.
     * @param antialias  true to produce antialiased output
     */
    public void floodFillToMask( int x, int y, float threshold, final byte[] mask, final Rect dirtyRect, boolean antialias )
    {
        // Same scanline fill as floodFill, but matched pixels are set to 1 in a byte mask. A
        // nonzero entry counts as visited, so the mask must start zeroed.
        if ( this.mWidth * mHeight != mask.length )
            throw new IllegalArgumentException( "Fill input and output must have same size" );

        if ( x < 0 || x >= this.mWidth || y < 0 || y >= mHeight )
        {
            return;
        }

        threshold = Math.max(0f, Math.min(1f, threshold));

        final int width = this.mWidth;
        final int[] in = this.mPixels;

        // Find the color we're looking for
        int startColor = in[y * width + x];

        if ( dirtyRect != null )
        {
            dirtyRect.setEmpty();
        }

        IntStack fill = new IntStack();
        fill.push( y * width + x );

        while ( !fill.isEmpty() )
        {
            int i = fill.pop();

            // Find left
            while ( i % width != 0 && colorMatch( in[i - 1], startColor, threshold ) )
            {
                i--;
            }

            int right_border = (i / width + 1) * width;
            int left_border = i;

            // Scan fill to the right
            while ( i < right_border && colorMatch( in[i], startColor, threshold ) )
            {
                mask[i] = 1;
                i++;
            }

            // Antialiasing here only marks the pixel just outside each end of a run, fully, when
            // that pixel lies on a linear color gradient between its neighbours.
            if ( antialias )
            {
                // Colorize border pixels
                if ( left_border % width >= 2 && hasGradientEdge( in, width, left_border - 1, -1, 0 ) )
                    mask[left_border - 1] = 1;

                if ( (i - 1) % width < width - 2 && hasGradientEdge( in, width, i, 1, 0 ) )
                    mask[i] = 1;
            }

            if ( dirtyRect != null )
            {
                // Update upper and lower bound
                int y1 = left_border / width;
                dirtyRect.union( left_border % width, y1, (i - 1) % width + 1, y1 + 1 );
            }

            if ( left_border >= width )
            {
                boolean matching = false;

                // Find adjacent upwards
                for ( int s = left_border - width; s < i - width; ++s )
                {
                    if ( mask[s] != 0 || !colorMatch( in[s], startColor, threshold ) )
                    {
                        if ( antialias )
                        {
                            if ( s - width >= 0 && mask[s] == 0 && hasGradientEdge( in, width, s, 0, -1 ) )
                                mask[s] = 1;
                        }
                        matching = false;
                    }
                    else if ( !matching )
                    {
                        matching = true;
                        fill.push( s );
                    }
                }
            }

            if ( i + width <= in.length )
            {
                boolean matching = false;

                // Find adjacent downwards
                for ( int s = left_border + width; s < i + width; ++s )
                {
                    if ( mask[s] != 0 || !colorMatch( in[s], startColor, threshold ) )
                    {
                        if ( antialias )
                        {
                            if ( s + width < in.length && mask[s] == 0 && hasGradientEdge( in, width, s, 0, 1 ) )
                                mask[s] = 1;
                        }
                        matching = false;
                    }
                    else if ( !matching )
                    {
                        matching = true;
                        fill.push( s );
                    }
                }
            }
        }

        if ( antialias && dirtyRect != null )
        {
            // Increase dirty area because of antialiasing
            dirtyRect.inset( -1, -1 );
            // intersect with the surface
            dirtyRect.intersect( 0, 0, mWidth, mHeight );
        }
    }

    /**
     * Apply a gradient to the edge of a flood fill area.
     *
     * @param in        the original contents of the area being filled
     * @param out       the current result of the flood fill
     * @param width     pitch of the buffers in pixels
     * @param i_inside  pixel at the edge of the fill area
     * @param fillColor the color to fill with
     * @param startColor the original color of the fill area
     */
    private static void fillGradient( final int[] in, final int[] out, final int width, int i_inside, int fillColor, int startColor, int dx, int dy )
    {
        // Replace the outside border with a gradient
        int startColor_inside = in[i_inside];

        // For a transparent start color, the original edge pixel is simply composited over the
        // fill color.
        if ( startColor == 0 )
        {
            out[i_inside] = srcOver( startColor_inside, fillColor );
        }
        else
        {
            // smooth color changes of thin lines
            int startColor_outside_before = in[i_inside - dy * width - dx];
            // before is one step back toward the fill and after is one step further out; dx and dy
            // point away from the fill.
            int startColor_outside_after = in[i_inside + dy * width + dx];
            // A result of 0 means the three pixels are not a linear gradient, and the pixel is
            // left unchanged.
            float before_alpha = linearPositionOfMid( startColor_outside_before, startColor_inside, startColor_outside_after );
            if ( before_alpha > 0 && before_alpha < 1 )
            {
                // Maps 0..1 to an alpha capped at 255. Example: a position of 0.5 gives alpha 128.
                float alpha8 = 256 * before_alpha;
                int alpha255 = (int) Math.min( alpha8, 255 );
                // The outside color at that alpha, drawn over the fill color, blends the edge
                // toward its neighbour.
                int new_pix = (alpha255 << 24) | (startColor_outside_after & 0xffffff);
                out[i_inside] = srcOver( new_pix, fillColor );
            }
        }
    }

    /**
     * True when the pixel lies strictly between its two neighbours on a linear color gradient.
     * This is the check fillGradient makes, used here for the mask.
     */
    private static boolean hasGradientEdge( final int[] in, final int width, int i_inside, int dx, int dy )
    {
        // Find gradient edges
        int before = in[i_inside - dy * width - dx];
        int mid = in[i_inside];
        int after = in[i_inside + dy * width + dx];
        float pos = linearPositionOfMid( before, mid, after );
        return pos > 0 && pos < 1;
    }

    /**
     * Gives middle's position between left and right, measured on the channel with the largest
     * left-right difference; alpha is ignored. Returns 0 if any channel is 8 or more off the
     * straight line. Example: red 0, 128, 255 gives about 0.502.
     */
    private static float linearPositionOfMid( int left, int middle, int right )
    {
        int left_r = Color.red( left );
        int left_g = Color.green( left );
        int left_b = Color.blue( left );
        int middle_r = Color.red( middle );
        int middle_g = Color.green( middle );
        int middle_b = Color.blue( middle );
        int right_r = Color.red( right );
        int right_g = Color.green( right );
        int right_b = Color.blue( right );

        int dr = Math.abs( right_r - left_r );
        int dg = Math.abs( right_g - left_g );
        int db = Math.abs( right_b - left_b );

        // use the color of highest contrast to determine position of middle
        float pos;
        // Ties favour red, then green.
        if ( dr >= dg && dr >= db )
            pos = linearPos( left_r, middle_r, right_r );
        else if ( dg >= db )
            pos = linearPos( left_g, middle_g, right_g );
        else
            pos = linearPos( left_b, middle_b, right_b );

        // determine if mid lies on the line between left and right by approximation
        float antipos = 1 - pos;
        float dev_r = right_r * pos + left_r * antipos - middle_r;
        float dev_g = right_g * pos + left_g * antipos - middle_g;
        float dev_b = right_b * pos + left_b * antipos - middle_b;

        if ( Math.abs( dev_r ) < 8 && Math.abs( dev_g ) < 8 && Math.abs( dev_b ) < 8 )
            return pos;
        else // not a linear gradient
            return 0;
    }

    /**
     * Returns relative position of m from l to r, or 0 if l == r.
     */
    private static float linearPos( int l, int m, int r )
    {
        // Equal ends would otherwise divide by zero. The result can fall outside 0..1 when m is
        // not between l and r.
        if ( l == r ) return 0;
        return (float) (m - l) / (r - l);
    }

    /**
     * Returns whether pixel matches color within tolerance.
     */
    private static boolean colorMatch( final int pix, final int color, float threshold )
    {
        // If either color is transparent, only alpha is compared and RGB is ignored; otherwise
        // only RGB is compared and alpha is ignored.
        final int pix_alpha = Color.alpha( pix );
        final int match_alpha = Color.alpha( color );

        if ( match_alpha == 0 || pix_alpha == 0 )
        {
            // Example: threshold 0.1 gives a limit of 650.25, so a pixel with alpha up to 25 still
            // matches a transparent color.
            return pix_alpha * pix_alpha + match_alpha * match_alpha <= threshold * threshold * 255 * 255;
        }

        final int dr = Color.red( color ) - Color.red( pix );
        final int dg = Color.green( color ) - Color.green( pix );
        final int db = Color.blue( color ) - Color.blue( pix );

        // Squared RGB distance against threshold * 255 per channel. Example: threshold 0.1 allows
        // 1950.75, so a difference of 25 in every channel (1875) matches.
        return (dr * dr + dg * dg + db * db <= threshold * threshold * 255 * 255 * 3);
    }
}
