/*
 * Base for background layers: it keeps a fill color and an image alpha and reads them, with the
 * visibility flag, from saved string attributes. storeLayer writes them back under the same keys.
 * draw() only paints the color over the whole sketch. Subclasses draw their own content and
 * refresh their paints in applyDrawingParams, which setColor and setTextureAlpha call after a real
 * change.
 */
package com.bralelio.appimage.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.util.Pair;

import com.bralelio.appimage.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class BackgroundLayer extends Layer {
    public static final int DEFAULT_ALPHA = 128;
    public static final int MAX_ALPHA = 255;

    protected int mColor = android.graphics.Color.WHITE;
    /**
     * Default 128 when nothing is stored; setTextureAlpha limits it to 0..255.
     */
    int mAlpha = DEFAULT_ALPHA;
    
    private static final String ATTRIBUTE_LAYER_ID = "layer_id";
    private static final String ATTRIBUTE_COLOR = "color";
    private static final String ATTRIBUTE_VISIBLE = "visible";
    
    private static final String ATTRIBUTE_ALPHA = "image_alpha";
    
    // used only for rects drawing.
    private final Paint mPaint = new Paint();
    
    /**
     * Creating layer from stored attributes
     */
    public BackgroundLayer(Map<String, String> attributes, int psdWidth, int psdHeight) {
        // layer_id is required: a missing or non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        super(Integer.parseInt(attributes.get(ATTRIBUTE_LAYER_ID)), psdWidth, psdHeight);

        String color = attributes.get(ATTRIBUTE_COLOR);
        String alpha = attributes.get(ATTRIBUTE_ALPHA);
        String visible = attributes.get(ATTRIBUTE_VISIBLE);
                
        // A bad color or alpha is logged and the field keeps its initializer value, white or 128.
        try {
            mColor = color == null ? android.graphics.Color.WHITE : Color.parseColor(color);
        } catch (IllegalArgumentException ex) {
            Log.e("Sketch", "Failed to parse color '" + color + "'", ex);
        }
        
        try {
            mAlpha = alpha == null ? DEFAULT_ALPHA : Integer.parseInt(alpha);
        } catch (NumberFormatException ex) {
            Log.e("Sketch", "Failed to parse alpha '" + alpha + "'", ex);
        }
        try {
            // Missing or empty means visible; otherwise only "true", in any letter case, makes the
            // layer visible.
            mVisible = StringUtils.isEmpty(visible) ? true : Boolean.parseBoolean(visible);
        } catch (NumberFormatException ex) {
            Log.e("Sketch", "Failed to parse visibility '" + visible + "'", ex);
        }
    }

    /**
     * Creating layer by parameters
     */
    public BackgroundLayer(Bitmap bitmap, float x, float y, float rotation, float scaleFactor,
            int layerId, int psdWidth, int psdHeight) {
        super(bitmap, x, y, rotation, scaleFactor, layerId, psdWidth, psdHeight);        
    }
    
    public BackgroundLayer(int layerId, int psdWidth, int psdHeight) {
        super(layerId, psdWidth, psdHeight);        
    }

    @Override
    public boolean isQuickSelectable() {
        return false;
    }
    
    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public List<Pair<String, String>> storeLayer(LayerStorageManager storageManager) {
        final List<Pair<String, String>> attributes = new ArrayList<Pair<String,String>>();     
        attributes.add(Pair.create(ATTRIBUTE_LAYER_ID, String.valueOf(getId())));
        // Eight hex digits in alpha-red-green-blue order, e.g. opaque white becomes #ffffffff,
        // which Color.parseColor reads back in the attribute constructor.
        attributes.add(Pair.create(ATTRIBUTE_COLOR, String.format(Locale.US, "#%08x", mColor)));
        attributes.add(Pair.create(ATTRIBUTE_ALPHA, String.valueOf(mAlpha)));
        attributes.add(Pair.create(ATTRIBUTE_VISIBLE, String.valueOf(mVisible)));
        
        return attributes;
    }
    
    public int getColor() {
        return mColor;
    }   
    
    public void setColor(int color) {
        // Equal values return early, here and in setTextureAlpha, so an unchanged layer is not
        // marked dirty.
        if (color == mColor) {
            return;
        }
        mColor = color;
        applyDrawingParams();
        mIsDirty = true;
    }
    
    public int getTextureAlpha() {
        return mAlpha;
    }
    
    @Override
    public void draw(Canvas canvas, Paint paint) {
        mPaint.setColor(getColor());
        // The paint argument is ignored; mPaint fills from (0,0) to the sketch size.
        canvas.drawRect(0, 0, mSketchWidth, mSketchHeight, mPaint);
    }

    public void setTextureAlpha(int alpha) {
        // Out-of-range values throw rather than being clamped.
        if (alpha < 0 || alpha > MAX_ALPHA) {
            throw new IllegalArgumentException("alpha must be >= 0 and <= " + MAX_ALPHA);            
        }
        if (alpha == mAlpha) {
            return;
        }
        mAlpha = alpha;
        applyDrawingParams();
        mIsDirty = true;
    }
    
    public abstract Texture getTexture();
    
    public abstract void setTexture(Texture texture);

    protected abstract void applyDrawingParams();
}
