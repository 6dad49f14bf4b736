package com.bralelio.appimage.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

/**
 * Model class for our Textures. Textures are used to provide various
 * image patterns.
 */
public class Texture {

    /**
     * Unique key identifying the Texture.
     */
    public final String id;

    /** Icon representing the Texture */
    public final Drawable icon;

    /** Tiled bitmap for the Texture as a basic stamping pattern */
    public final Bitmap bitmap;

    /** Flag for if the Texture should use Multiply blending */
    public final boolean multiply;

    /** True if the Texture should be inverted */
    public final boolean invert;

    /**
     * True if the Texture supports changing the opacity
     */
    public final boolean canSetOpacity;

    /**
     * Basic constructor. Creates a Texture with only an icon and no bitmap, which supports opacity.
     */
    public Texture(String id, Resources res, int iconResourceId) {
        this.id = id;
        this.icon = res.getDrawable(iconResourceId);
        // Icon-only texture with no tiling bitmap; bitmap users must handle null.
        this.bitmap = null;
        this.multiply = false;
        this.invert = false;
        this.canSetOpacity = true;
    }

    /**
     * Basic constructor. Creates a Texture with only an icon and no bitmap.
     */
    public Texture(String id, Resources res, int iconResourceId, boolean canSetOpacity) {
        // Same as the icon-only constructor above, except that opacity support is chosen by the
        // caller.
        this.id = id;
        this.icon = res.getDrawable(iconResourceId);
        this.bitmap = null;
        this.multiply = false;
        this.invert = false;
        this.canSetOpacity = canSetOpacity;
    }

    /**
     * Simplified constructor for default R.drawable resources
     *
     * @param id Identifier for the Texture
     * @param res Resources used to load the icon and the bitmap.
     * @param iconId Icon resource ID
     * @param bitmapId Raw bitmap to use as a tiling pattern
     */
    public Texture(String id, Resources res, int iconId, int bitmapId, boolean multiply) {
        this.id = id;
        this.icon = res.getDrawable(iconId);
        // BitmapFactory.decodeResource returns null if the resource cannot be decoded, so bitmap
        // may still be null here.
        this.bitmap = BitmapFactory.decodeResource(res, bitmapId);
        this.multiply = multiply;
        this.invert = false;
        this.canSetOpacity = true;
    }

    /**
     * Texture constructor args
     *
     * @param id Identifier for the Texture
     * @param icon Icon representing the Texture
     * @param bitmap Raw bitmap to use as a tiling pattern
     */
    public Texture(String id, Drawable icon, Bitmap bitmap, boolean multiply) {
        this.id = id;
        this.icon = icon;
        this.bitmap = bitmap;
        this.multiply = multiply;
        // invert is always false here; only the six-argument constructor can set it.
        this.invert = false;
        this.canSetOpacity = true;
    }

    /**
     * Texture constructor args
     *
     * @param id Identifier for the Texture
     * @param icon Icon representing the Texture
     * @param bitmap Raw bitmap to use as a tiling pattern
     */
    public Texture(String id, Drawable icon, Bitmap bitmap, boolean multiply,
                   boolean canSetOpacity) {
        this.id = id;
        this.icon = icon;
        this.bitmap = bitmap;
        this.multiply = multiply;
        this.invert = false;
        this.canSetOpacity = canSetOpacity;
    }

    /**
     * Texture constructor args
     *
     * @param id Identifier for the Texture
     * @param icon Icon representing the Texture
     * @param bitmap Raw bitmap to use as a tiling pattern
     */
    public Texture(String id, Drawable icon, Bitmap bitmap, boolean multiply,
                   boolean invert, boolean canSetOpacity) {
        // This is the only constructor that sets every flag explicitly, including invert.
        this.id = id;
        this.icon = icon;
        this.bitmap = bitmap;
        this.multiply = multiply;
        this.invert = invert;
        this.canSetOpacity = canSetOpacity;
    }
}
