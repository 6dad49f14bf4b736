/*
 * Holds a fixed catalogue of ten built-in background textures created from app resources, looked
 * up either by position or by id.
 */
package com.bralelio.appimage.model;

import android.content.res.Resources;

import com.bralelio.appimage.R;

public class TextureManager {

    /**
     * Returned by indexOf when no texture has the given id.
     */
    public static final int INVALID_TEXTURE_INDEX = -1;
    /**
     * These positions depend on the array order: 0 is the "plain" entry and 9 the "photo" entry,
     * so reordering the array changes what they refer to.
     */
    public static final int DEFAULT_TEXTURE = 0;
    public static final int BACKGROUND_IMAGE_TEXTURE = 9;

    private final Texture[] mTextures;

    public TextureManager(Resources resources) {
        mTextures = new Texture[]{
                new Texture("plain", resources, R.drawable.bg_texture_icn_plain, false),
                new Texture("grid", resources, R.drawable.bg_texture_icn_grid, R.drawable.bg_texture_grid, false),
                new Texture("grid_white", resources, R.drawable.bg_texture_icn_grid_white, R.drawable.bg_texture_grid_white, false),
                new Texture("lines", resources, R.drawable.bg_texture_icn_lines, R.drawable.bg_texture_lines, false),
                new Texture("lines_white", resources, R.drawable.bg_texture_icn_lines_white, R.drawable.bg_texture_lines_white, false),
                new Texture("dots", resources, R.drawable.bg_texture_icn_dots, R.drawable.bg_texture_dots, false),
                new Texture("isometric", resources, R.drawable.bg_texture_icn_isometric, R.drawable.bg_texture_isometric, false),
                new Texture("canvas", resources, R.drawable.bg_texture_icn_canvas, R.drawable.bg_texture_canvas, true),
                new Texture("paper", resources, R.drawable.bg_texture_icn_paper, R.drawable.bg_texture_paper, true),
                new Texture("photo", resources, R.drawable.bg_texture_icn_insert_image, true)
        };
    }

    public int getCount() {
        return mTextures.length;
    }

    /**
     * Positions outside 0 to getCount() − 1 throw instead of returning null.
     */
    public Texture getTexture(int position) {
        if (position < 0 || position >= getCount()) {
            throw new IndexOutOfBoundsException(String.valueOf(position));
        }
        return mTextures[position];
    }

    /**
     * Returns the first position whose id equals the argument. String.equals is false for any
     * CharSequence that is not a String, so such an argument yields INVALID_TEXTURE_INDEX even
     * when its text matches.
     */
    public int indexOf(CharSequence id) {
        for (int i = 0; i < mTextures.length; i++) {
            if (mTextures[i].id.equals(id)) {
                return i;
            }
        }
        return INVALID_TEXTURE_INDEX;
    }
}
