package com.bralelio.appimage.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.bralelio.appimage.SketchApplication;
import com.bralelio.appimage.utils.CollectionUtils;
import com.bralelio.appimage.utils.DeviceUtils;
import com.bralelio.appimage.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The Sketch class represents a full sketch drawing made of layers and their
 * associated bitmaps and metadata. Its toplevel ownership hierarchy includes
 * containers for one or more Layer objects,
 * a Background layer, and a Metadata object.
 *
 * It also knows how to render the
 * aggregation of all its layers to a Canvas. There is rudimentary support for
 * the notion of a "current/active" layer in the sketch, so this class manages
 * that reference, including indexing and reordering. The class additionally
 * supports the notion of a "currently selected" Path.
 *
 * The SketchMetadata object exists as part of the Sketch. It is documented
 * further in SketchMetadata.java.
 */
public class Sketch {
    /** Magic constant indicating "no layer" */
    public static final int INVALID_LAYER = -1;

    /** Should debug messages be written to the logcat output? */
    private static final boolean DEBUG = false;

    /** Logging tag name */
    private static final String TAG = "Sketch";

    /**
     * Layers of the sketch, in z-order.
     */
    private ArrayList<Layer> mLayers = new ArrayList<Layer>();

    /**
     * Background layer, rendered beneath all other Layers.
     */
    private BackgroundLayer mBackgroundLayer;

    /**
     * Height, in pixels, of the Sketch.
     */
    private int mHeight;

    /**
     * Width, in pixels, of the Sketch.
     */
    private int mWidth;

    /**
     * The current "active" layer, or null if there is none.
     */
    private Layer mActiveLayer;

    /**
     * The currently selected Path, or null if none is selected.
     */
    private Path mSelectedPath;

    /**
     * Callback hooks for the complete Sketch object.
     */
    public interface SketchListener {
        void onSketchUpdated();
    }

    /**
     * List of active listeners for events from the Sketch.
     */
    private final List<SketchListener> mListeners = new ArrayList<>();

    /**
     * Metadata for this Sketch.
     */
    private final SketchMetadata mMetadata = new SketchMetadata();

    /**
     * Color of the sketch "on creation".
     */
    private int mInitialColor;

    /**
     * The next index of a Layer attached to this Sketch.
     */
    private int mNextIndex;

    /**
     * Flag to control if the Sketch is permitted to support transparency.
     */
    private boolean mSupportsTransparency = true;

    /**
     * Helper method to get the full display size of the current device.
     * @param context Context used to look up the window service.
     */
    public static Point getDefaultSize(Context context) {
        // Returns the physical display size. On KitKat and later getRealMetrics includes areas
        // taken by system decorations, while getMetrics on older devices may report a smaller size
        // without them.
        final WindowManager windowManager = (WindowManager)context.getSystemService(
                Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        final DisplayMetrics outMetrics = new DisplayMetrics();
        if (DeviceUtils.hasAPILevel(Build.VERSION_CODES.KITKAT)) {
            display.getRealMetrics(outMetrics);
        } else {
            display.getMetrics(outMetrics);
        }

        return new Point(outMetrics.widthPixels, outMetrics.heightPixels);
    }

    /**
     * Constructor (no layers)
     * @param width Sketch width requested.
     * @param height Sketch height requested.
     */
    public Sketch(int width, int height) {
        // Starts clean; the background layer stays null and there are no layers until they are
        // added.
        mWidth = width;
        mHeight = height;
        mIsDirty = false;
    }

    /**
     * @param from Metadata to copy into the Sketch.
     */
    public void setMetadata(SketchMetadata from) {
        // Copies field by field into the metadata this Sketch owns; the instance returned by
        // getMetadata never changes.
        mMetadata.copy(from);
    }

    /**
     * @return Metadata associated with the Sketch
     */
    public SketchMetadata getMetadata() {
        return mMetadata;
    }

    /**
     * Adds a Sketch listener
     * @param listener
     */
    public void addListener(SketchListener listener) {
        // Duplicates are not filtered, so a listener added twice is notified twice per change.
        mListeners.add(listener);
    }

    /**
     * Removes a Sketch listener
     * @param listener
     */
    public void removeListener(SketchListener listener) {
        // Removes only the first occurrence of the listener.
        mListeners.remove(listener);
    }

    /**
     * Replaces the layers of the Sketch with the given list.
     *
     * @param layers a List containing Layer objects
     */
    public void setLayers(List<Layer> layers) {
        // Marks the sketch changed and notifies even if the new list holds the same layers.
        mLayers.clear();
        mLayers.addAll(layers);
        handleChanged();
    }

    /**
     * Get the height, in pixels, of the Sketch
     * @return Height
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * Get the width, in pixels, of the Sketch
     * @return Width
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * Get the BackgroundLayer for the Sketch.
     * @return The BackgroundLayer for the Sketch, or null if the sketch has no BackgroundLayer.
     */
    public BackgroundLayer getBackgroundLayer() {
        return mBackgroundLayer;
    }

    /**
     * Set the BackgroundLayer for the Sketch.
     * @param layer BackgroundLayer to associate with the Sketch, or null to remove any existing
     *        BackgroundLayer.
     */
    public void setBackgroundLayer(BackgroundLayer layer) {
        // Compared by identity, so setting the same instance again neither dirties the sketch nor
        // notifies listeners.
        if (mBackgroundLayer != layer) {
            mBackgroundLayer = layer;
            handleChanged();
        }
    }

    /** Flag for "Sketch has changed" */
    private boolean mIsDirty;

    /** @return True if the Sketch is dirty. */
    public boolean isDirty() {
        // The sketch counts as dirty when its own flag is set or when the background or any layer
        // reports dirty; resetDirty clears all of them.
        return mIsDirty || hasDirtyLayer();
    }

    /** Reset the dirty state of the Sketch */
    public void resetDirty() {
        mIsDirty = false;

        if (mBackgroundLayer != null) {
            mBackgroundLayer.resetDirty();
        }

        for (Layer layer : mLayers) {
            layer.resetDirty();
        }
    }

    /** @return Returns true if the Sketch is empty. */
    public boolean isEmpty() {
        // A sketch with no layers, or with only empty layers, is empty. The background layer is
        // not considered.
        for (Layer layer : mLayers) {
            if (!layer.isEmpty()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Clear the Sketch.
     */
    public void clear() {
        // Clearing an empty sketch does nothing, so its empty layers are kept and no notification
        // is sent.
        if (!isEmpty()) {
            mLayers.clear();
            mActiveLayer = null;
            handleChanged();
        }
    }

    /**
     * Get the layer count for the Sketch.
     * @return Layer count
     */
    public int getLayerCount() {
        return mLayers.size();
    }

    /**
     * Get the Layer present at this index in the Sketch.
     * @param pos Index of the Layer to return
     * @return Layer object at the requested position
     */
    public Layer getLayer(int pos) {
        // Throws IndexOutOfBoundsException for a position outside 0..getLayerCount()-1.
        return mLayers.get(pos);
    }

    /**
     * Get the Layer on top of the Sketch.
     * @return The Layer on top or null if the Sketch is empty
     */
    public Layer getTopLayer() {
        return mLayers.isEmpty() ? null : mLayers.get(mLayers.size() - 1);
    }

    /**
     * Find of the given Layer in the Sketch.
     * @param layer
     * @return The index of the Layer if found or INVALID_LAYER if the Layer cannot be found
     */
    public int indexOfLayer(Layer layer) {
        int count = mLayers.size();
        for (int i = 0; i < count; i++) {
            // Compares by identity, not equals(), so only this exact instance is found.
            if (mLayers.get(i) == layer) {
                return i;
            }
        }
        return INVALID_LAYER;
    }

    /**
     * Add a Layer to the Sketch.
     * @param layer Layer to append to the Sketch
     */
    public void addLayer(Layer layer) {
        mLayers.add(layer);
        handleChanged();
    }

    /**
     * Add a Layer to the Sketch.
     * @param pos Position to insert the Layer
     * @param layer Layer to insert into the Sketch
     */
    public void addLayer(int pos, Layer layer) {
        // pos may be 0..getLayerCount(); any other value throws IndexOutOfBoundsException.
        mLayers.add(pos, layer);
        handleChanged();
    }

    /**
     * Remove a Layer from the Sketch.
     * @param pos Index of the Layer to remove
     */
    public void removeLayer(int pos) {
        // Checked before removal, because removing shifts the indexes of every layer above pos.
        if (indexOfLayer(mActiveLayer) == pos) {
            mActiveLayer = null;
        }

        mLayers.remove(pos);
        handleChanged();
    }

    /**
     * Remove a Layer from the Sketch.
     * @param layer Layer to remove.
     */
    public void removeLayer(Layer layer) {
        // List.indexOf returns -1 when the layer is absent, which equals INVALID_LAYER.
        int pos = mLayers.indexOf(layer);
        if (pos != INVALID_LAYER) {
            removeLayer(pos);
        }
    }

    /**
     * Set the "active layer" for the Sketch, which is the
     * Layer that will be affected by drawing/erasure operations.
     *
     * @param layer The Layer that will be active. If null is supplied, there
     *              is no active Layer.
     */
    public void setActiveLayer(Layer layer) {
        // Only a layer already in the sketch, matched by identity, can become active; null clears
        // the active layer.
        if (layer != null && indexOfLayer(layer) == INVALID_LAYER) {
            throw new IllegalArgumentException("Layer is not part of the sketch");
        }
        if (mActiveLayer != layer) {
            mActiveLayer = layer;
            handleChanged();
        }
    }

    /**
     * Get the active Layer of the Sketch.
     * @return Active Layer or null if there is no active Layer.
     */
    public Layer getActiveLayer() {
        return mActiveLayer;
    }

    /**
     * @return Currently selected Path, or null if none is selected.
     */
    public Path getSelectedPath() {
        return mSelectedPath;
    }

    /**
     * Sets the current Path selection for the Sketch.
     * @param path Path to select, or null to clear the selection.
     */
    public void setSelectedPath(Path path) {
        if (mSelectedPath != path) {
            mSelectedPath = path;
            handleChanged();
        }
    }

    /**
     * @return The next available index in the Sketch.
     */
    public int getNewIndex() {
        // Returns the current value, then increments. Any change that calls handleChanged resets
        // the counter to one above the highest attached id, so an index returned here but not yet
        // used by an attached layer can be returned again.
        return mNextIndex++;
    }

    /**
     * Exchange the Layer at 'position' with the Layer below it.
     *
     * @param positionFrom Index of the source Layer in the pair to swap.
     *
     * @return The new position of the source Layer in the pair, which will be positionFrom - 1
     */
    public int moveLayerDown(int positionFrom) {
        // Position 0 and negative positions are returned unchanged. For example, positionFrom 3
        // removes the layer at index 3, reinserts it at 2, and returns 2.
        if (positionFrom > 0) {
            positionFrom--;
            mLayers.add(positionFrom, mLayers.remove(positionFrom + 1));
            handleChanged();
        }

        return positionFrom;
    }

    /**
     * Exchange the Layer at 'position' with the Layer above it.
     *
     * @param positionFrom Index of the source Layer in the pair to swap.
     *
     * @return The new position of the source Layer in the pair, which will be positionFrom + 1
     */
    public int moveLayerUp(int positionFrom) {
        // A layer already on top, or an empty list (size - 1 == -1), leaves the order unchanged
        // and returns positionFrom.
        if (positionFrom < mLayers.size() - 1) {
            positionFrom++;
            Layer sourceLayer = mLayers.remove(positionFrom - 1);
            Layer topLayer = getTopLayer();
            // This is true only when the source layer becomes the new top. For example, with 4
            // layers and positionFrom 2: after the remove, 3 remain and the target index is 3, so
            // the current top gets shrink() before the source is appended above it.
            if (topLayer != null && positionFrom == getLayerCount()) {
                topLayer.shrink();
            }
            mLayers.add(positionFrom, sourceLayer);
            handleChanged();
        }

        return positionFrom;
    }

    /**
     * Move the position of a source Layer to a destination position.
     *
     * @param positionFrom Index of the source Layer
     * @param positionTo Index of the source Layer's new position
     */
    public void reorderLayer(int positionFrom, int positionTo) {
        if (positionFrom != positionTo) {
            // positionTo is applied to the list after the removal, so the layer ends exactly at
            // positionTo. For example, with 5 layers, moving 1 to 3 leaves it at index 3. Both
            // indexes must be in 0..getLayerCount()-1.
            mLayers.add(positionTo, mLayers.remove(positionFrom));
            handleChanged();
        }
    }

    /**
     * Notifies all listeners that the Sketch has been updated.
     */
    public void notifyChanged() {
        // Listeners run synchronously in the order they were added. A listener must not add or
        // remove listeners from inside onSketchUpdated, because the for-each loop over the
        // ArrayList would throw ConcurrentModificationException.
        for (SketchListener listener : mListeners) {
            listener.onSketchUpdated();
        }
    }

    /**
     * Logs information about the sketch, including current layer order.
     * Useful for debugging.
     */
    private void logInfo() {
        Log.d(TAG, "--- Layer list ---");
        for (int i=0; i<mLayers.size(); i++) {
            Layer layer = mLayers.get(i);
            // One line per layer: its index, "Image" if its bitmap is read-only or "Drawing"
            // otherwise, its position, and its size.
            Log.d(TAG, String.format(Locale.US, "%d %s (%.1f, %.1f) %dx%d", i,
                    (layer.isBitmapReadOnly() ? "Image" : "Drawing"),
                    layer.getX(), layer.getY(),
                    layer.getWidth(), layer.getHeight()));
        }
    }

    /** @return True if the Sketch has one or more dirty Layers */
    private boolean hasDirtyLayer() {
        if (mBackgroundLayer != null && mBackgroundLayer.isDirty()) {
            return true;
        }
        for (Layer layer : mLayers) {
            if (layer.isDirty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Helper method to notify Listeners of a change to the Sketch and
     * flip an internal flag that may be queried later.
     */
    private void handleChanged() {
        // The flag and the next index are updated before listeners run, so listeners see the new
        // state.
        mIsDirty = true;
        updateNextIndex();
        notifyChanged();
    }

    /** Sets the next available Layer ID to one above the highest ID in use. */
    private void updateNextIndex() {
        // Example: background id 2 and layer ids 3 and 7 give 8. With no background and no layers
        // the result is 1.
        int nextIndex = mBackgroundLayer != null ? mBackgroundLayer.getId() : 0;
        for (Layer layer : mLayers) {
            nextIndex = Math.max(nextIndex, layer.getId());
        }
        mNextIndex = nextIndex + 1;
    }

    // region Sketch background color
    public void setInitialSketchColor(int color) {
        mInitialColor = color;
    }

    /** @return Initial sketch color when the Sketch was created */
    public int getInitialSketchColor() {
        return mInitialColor;
    }

    /** @return True if the Sketch supports transparency */
    public boolean supportsTransparency() {
        return mSupportsTransparency;
    }

    /**
     * Some Sketch types do not support transparency. This flag is used to determine if the Sketch
     * should support transparency.
     * @param supportsTransparency
     */
    public void setSupportsTransparency(boolean supportsTransparency) {
        mSupportsTransparency = supportsTransparency;
    }

    /** @return True if the Sketch has a background layer and that layer has opaque settings */
    public boolean hasOpaqueBackground() {
        final Layer backgroundLayer = getBackgroundLayer();
        // Opaque means visible with opacity exactly 255; any lower opacity lets the DRM backdrop
        // render.
        return (backgroundLayer != null && backgroundLayer.isVisible() &&
                backgroundLayer.getOpacity() == 255);
    }
    // endregion

    /**
     * Render the Sketch and all its Layers to the target Canvas
     * @param canvas Canvas to render to
     */
    public void render(Canvas canvas) {
        Layer backgroundLayer = getBackgroundLayer();
        if (backgroundLayer != null) {
            backgroundLayer.render(canvas);
        }

        // Layers are drawn in list order over the background, so a higher index paints on top.
        int count = getLayerCount();
        for (int i=0; i < count; i++) {
            Layer layer = mLayers.get(i);
            layer.render(canvas);
        }
    }

    private static final int DRM_BACKDROP_BLUR_RADIUS = 6;
    private static final float DRM_BACKDROP_SCALE = 1f / 4;

    /**
     * Composites the DRM backdrop and the Sketch to a new Bitmap.
     * @return Newly composited Bitmap
     */
    public Bitmap renderToBitmap() {
        // The bitmap is ARGB_8888 at 4 bytes per pixel, so 1080x1920 allocates 8,294,400 bytes.
        // The caller owns the returned bitmap.
        Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The backdrop is drawn first so that the layers composite over it.
        renderDrmBackdrop(canvas);
        render(canvas);
        return bitmap;
    }

    /** @return The memory cost of the Sketch, which is commonly just the pixel cost */
    public long getMemoryUsage() {
        // Accumulates in a long so that summing many layer costs cannot overflow an int.
        long used = 0;

        if (mBackgroundLayer != null) {
            used += mBackgroundLayer.getMemoryCost();
        }

        int count = mLayers.size();
        for (int i=0; i<count; i++) {
            Layer layer = mLayers.get(i);
            used += layer.getMemoryCost();
        }

        return used;
    }

    /** @return True if any Layer has DRM-protected content */
    public boolean hasProtectedContent() {
        // Only regular layers are checked; the background layer is not.
        for (Layer layer : mLayers) {
            if (layer.isDrmProtected()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Lets each DRM-protected Layer draw its backdrop to the Canvas.
     *
     * @param canvas Canvas to render to
     */
    public void renderDrmBackdrop(Canvas canvas) {
        if (hasOpaqueBackground()) {
            // Skip rendering the DRM "mask" if the background layer is opaque.
            return;
        }

        // Delegates to each protected layer's drawDrmBackdrop rather than to the static blur path
        // below.
        List<Layer> drmLayers = CollectionUtils.filter(mLayers, Layer::isDrmProtected);
        for (Layer layer : drmLayers) {
            layer.drawDrmBackdrop(canvas);
        }
    }

    /**
     * Renders the DRM Layers to the supplied Canvas by shrinking, blurring, and compositing them,
     * and then drawing them back to the Canvas.
     * @param out Canvas to render to
     * @param drmLayers List of Layer objects
     */
    public static void renderDrmBackdrop(Canvas out, List<Layer> drmLayers) {
        // If there's nothing to render, skip.
        drmLayers = CollectionUtils.filter(drmLayers, Layer::isDrmProtected);
        // Layers that are not protected are dropped from the input, so an empty result allocates
        // nothing.
        if (drmLayers.isEmpty()) {
            return;
        }
        // The offscreen bitmap is a quarter size, and the cast truncates: a 1081x1920 canvas gives
        // 270x480. A canvas narrower or shorter than 4 px yields a 0 dimension, and createBitmap
        // throws for that.
        Bitmap outBitmap = Bitmap.createBitmap((int)(out.getWidth() * DRM_BACKDROP_SCALE),
                (int)(out.getHeight() * DRM_BACKDROP_SCALE), Bitmap.Config.ARGB_8888);
        Canvas outCanvas = new Canvas(outBitmap);
        // Scaling the offscreen canvas lets layers render with full-size coordinates into the
        // small bitmap.
        outCanvas.scale(DRM_BACKDROP_SCALE, DRM_BACKDROP_SCALE);
        for (int i=0, count=drmLayers.size(); i < count; i++) {
            Layer drmLayer = drmLayers.get(i);
            drmLayer.render(outCanvas);
        }

        // Blurring at quarter scale makes the radius of 6 cover about 24 px once stretched back to
        // full size.
        Bitmap blurredLayer = ImageUtils.blur(SketchApplication.context, outBitmap,
                DRM_BACKDROP_BLUR_RADIUS);

        Paint DRM_BACKDROP_PAINT;
        DRM_BACKDROP_PAINT = new Paint();
        // SRC_IN keeps each blurred pixel's alpha and replaces its colour with the filter colour.
        DRM_BACKDROP_PAINT.setColorFilter(new PorterDuffColorFilter(
                0xFF00FFFF, PorterDuff.Mode.SRC_IN));

        // save/restore keeps the 4x scale from leaking into the caller's canvas.
        out.save();
        out.scale(1 / DRM_BACKDROP_SCALE, 1 / DRM_BACKDROP_SCALE);
        out.drawBitmap(blurredLayer, 0, 0, DRM_BACKDROP_PAINT);
        // The second pass composites the tinted blur over the first, which builds up coverage: a
        // pixel at 50% alpha ends at 75%.
        out.drawBitmap(blurredLayer, 0, 0, DRM_BACKDROP_PAINT);
        out.restore();
    }
}
