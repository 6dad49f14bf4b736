/*
 * Draws a background layer as a texture bitmap tiled over the layer's full bounds, optionally
 * colour-inverted and tinted by the layer colour. Both constructors set the colour or scale first
 * and then call setTexture, which rebuilds the shared fill Paint through applyDrawingParams; draw
 * and drawThumb only reuse that Paint. storeLayer writes the attributes that the map constructor
 * reads back.
 */
package com.bralelio.appimage.model;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.bralelio.appimage.storage.SketchFileUtils;
import com.bralelio.appimage.utils.StringUtils;

import java.util.List;
import java.util.Map;

public class TextureLayer extends BackgroundLayer {

    public static final String ELEMENT_TEXTURE = "texture";
    private static final String ATTRIBUTE_IMAGE = "image";
    public static final String ATTRIBUTE_TEXTURE_ID = "texture_id";
    public static final String ATTRIBUTE_MODE = "blend_mode";
    public static final String ATTRIBUTE_TEXTURE_SCALE = "texture_scale";
    public static final String ATTRIBUTE_INVERTED = "inverted";

    public static final String VALUE_MODE_NORMAL = "normal";
    public static final String VALUE_MODE_MULTIPLY = "multiply";

    private final Paint mBitmapPaint = new Paint();
    private Texture mTexture;

    public TextureLayer(int id, Texture texture, int color, int width, int height) {
        super(id, width, height);
        // mColor is assigned before setTexture because the multiply filter built there reads it.
        mColor = color;
        setTexture(texture);

        mBounds.set(0, 0, width, height);
    }

    /**
     * A missing or empty scale means 1, and inversion needs a parseable "true". Any mode other
     * than "multiply" means no tint. Without an image attribute the texture has no bitmap.
     */
    public TextureLayer(Map<String, String> data, String storageName, int width, int height) {
        super(data, width, height);

        final String textureId = data.get(ATTRIBUTE_TEXTURE_ID);
        final String image = data.get(ATTRIBUTE_IMAGE);
        final String mode = data.get(ATTRIBUTE_MODE);
        final Bitmap bitmap = image != null ? SketchFileUtils.loadLayerImage(storageName, image, false) : null;
        final String scaleData = data.get(ATTRIBUTE_TEXTURE_SCALE);
        mScaleFactor = StringUtils.isNotEmpty(scaleData) ? Float.parseFloat(scaleData) : 1F;
        final String inverseData = data.get(ATTRIBUTE_INVERTED);
        final boolean inverted = StringUtils.isNotEmpty(inverseData) && Boolean.parseBoolean(inverseData);

        setTexture(new Texture(textureId, null, bitmap, VALUE_MODE_MULTIPLY.equals(mode), inverted, true));

        mBounds.set(0, 0, width, height);
    }

    @Override
    public Bitmap getBitmap() {
        return null;
    }

    @Override
    public Texture getTexture() {
        return mTexture;
    }

    @Override
    public void setTexture(Texture texture) {
        if (texture == null)
            throw new NullPointerException("texture");

        if (texture != mTexture) {
            mTexture = texture;
            applyDrawingParams();
            mIsDirty = true;
        }
    }

    @Override
    protected void applyDrawingParams() {
        mBitmapPaint.setStyle(Paint.Style.FILL);
        mBitmapPaint.setFilterBitmap(true);
        mBitmapPaint.setAlpha(mAlpha);

        if (mTexture.bitmap != null) {
            // halve the bitmap until the remaining shader scale is above 0.5
            Bitmap scaledTexture = mTexture.bitmap;
            float efectiveScaleFactor = mScaleFactor;
            // Example: scale 0.3 halves the bitmap once and leaves a shader scale of 0.6. Scale
            // 0.25 halves it twice and reaches exactly 1, so no local matrix is set.
            while (efectiveScaleFactor <= 0.5F) {
                scaledTexture = Bitmap.createScaledBitmap(scaledTexture, scaledTexture.getWidth() / 2, scaledTexture.getHeight() / 2, true);
                efectiveScaleFactor = efectiveScaleFactor * 2;
            }
            BitmapShader shader = new BitmapShader(scaledTexture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            if (efectiveScaleFactor != 1) {
                Matrix matrix = new Matrix();
                matrix.setScale(efectiveScaleFactor, efectiveScaleFactor);
                shader.setLocalMatrix(matrix);
            }
            mBitmapPaint.setShader(shader);
        } else {
            mBitmapPaint.setShader(null);
        }

        // postConcat chains the filters so inversion runs first and the tint second. Each channel
        // c becomes 255 − c and is then scaled by the matching colour component over 255. Example:
        // a texel red of 55 inverts to 200, and a colour red of 128 scales that to about 100;
        // alpha is only scaled.
        if (mTexture.multiply || mTexture.invert) {
            ColorMatrix colorMatrix = new ColorMatrix();
            if (mTexture.invert) {
                final ColorMatrix inverseMatrix = new ColorMatrix(new float[]{
                        -1, 0, 0, 0, 255,
                        0, -1, 0, 0, 255,
                        0, 0, -1, 0, 255,
                        0, 0, 0, 1, 0});
                colorMatrix.postConcat(inverseMatrix);
            }
            if (mTexture.multiply) {
                final ColorMatrix multiplyMatrix = new ColorMatrix(new float[]{
                        Color.red(mColor) / 255F, 0, 0, 0, 0,
                        0, Color.green(mColor) / 255F, 0, 0, 0,
                        0, 0, Color.blue(mColor) / 255F, 0, 0,
                        0, 0, 0, Color.alpha(mColor) / 255F, 0});
                colorMatrix.postConcat(multiplyMatrix);
            }
            mBitmapPaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        } else {
            mBitmapPaint.setColorFilter(null);
        }
    }

    @Override
    public String getName() {
        return "texture";
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        // The texture rectangle is drawn over whatever the superclass draws; with no bitmap
        // nothing is added.
        super.draw(canvas, paint);
        if (mTexture.bitmap != null) {
            canvas.drawRect(mBounds, mBitmapPaint);
        }
    }

    @Override
    public boolean isBitmapReadOnly() {
        return true;
    }

    @Override
    public boolean converges(float x, float y) {
        return false;
    }

    @Override
    public boolean onCreateActionMenu(Menu menu, ViewGroup menuContainer) {
        return false;
    }

    @Override
    public boolean onPrepareActionMode(Menu menu) {
        return false;
    }

    @Override
    public void onDestroyActionMode() {
    }

    @Override
    public boolean onActionItemClicked(MenuItem item) {
        return false;
    }

    @Override
    public void drawThumb(Canvas canvas, int width, int height) {
        canvas.save();
        canvas.scale(0.5F, 0.5F);
        draw(canvas, mBitmapPaint);
        canvas.restore();
    }

    @Override
    public List<Pair<String, String>> storeLayer(LayerStorageManager manager) {
        final List<Pair<String, String>> data = super.storeLayer(manager);
        data.add(Pair.create(ATTRIBUTE_TEXTURE_ID, mTexture.id));
        if (mTexture.bitmap != null) {
            String data2 = manager.saveLayerBitmap(mTexture.bitmap, getId(), isDirty());
            data.add(Pair.create(ATTRIBUTE_IMAGE, data2));
        } else {
            manager.deleteLayerBitmap(getId());
        }
        data.add(Pair.create(ATTRIBUTE_MODE, mTexture.multiply ? VALUE_MODE_MULTIPLY : VALUE_MODE_NORMAL));
        data.add(Pair.create(ATTRIBUTE_TEXTURE_SCALE, String.valueOf(mScaleFactor)));
        data.add(Pair.create(ATTRIBUTE_INVERTED, String.valueOf(mTexture.invert)));

        return data;
    }

    @Override
    public String getAnalyticsInfo() {
        return "texture:" + mTexture.id;
    }

    @Override
    public boolean isEmpty() {
        // A texture without a bitmap draws nothing of its own, so the layer counts as empty.
        return mTexture.bitmap == null;
    }
}
