package com.bralelio.appimage.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.bralelio.appimage.storage.SketchFileUtils;
import com.bralelio.appimage.ui.Pipette;
import com.bralelio.appimage.ui.ViewState;
import com.bralelio.appimage.utils.BitmapUtils;
import com.bralelio.appimage.utils.ImageUtils;
import com.bralelio.appimage.utils.State;
import com.bralelio.appimage.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Abstract class that represents a sketch layer
 */
public abstract class Layer {
  public static final String ATTRIBUTE_SRC = "src";
  private static final String ATTRIBUTE_X = "x";
  private static final String ATTRIBUTE_Y = "y";
  private static final String ATTRIBUTE_WIDTH = "width";
  private static final String ATTRIBUTE_HEIGHT = "height";
  private static final String ATTRIBUTE_ROTATION = "rotation";
  private static final String ATTRIBUTE_SCALE = "scale";
  private static final String ATTRIBUTE_FLIP = "flip";
  private static final String ATTRIBUTE_ID = "id";
  private static final String ATTRIBUTE_HUE = "hue";
  private static final String ATTRIBUTE_SATURATION = "saturation";
  private static final String ATTRIBUTE_BRIGHTNESS = "brightness";
  private static final String ATTRIBUTE_EFFECTS_ENABLED = "effects_enabled";
  private static final String ATTRIBUTE_OPACITY = "opacity";
  private static final String ATTRIBUTE_VISIBLE = "visible";
  private static final String ATTRIBUTE_BLEND_MODE = "blend_mode";
  private static final String ATTRIBUTE_DRM_PROTECTED = "drm_protected";
  private static final String ATTRIBUTE_BITMAP = "bitmap";
  private static final String ATTRIBUTE_CONTENT_BOUNDS = "content_bounds";
  private static final String ATTRIBUTE_ASSERT_IDS = "asset_ids";

  private static final float TOUCH_RADIUS_PIXELS = 20;
  private static final float SCALED_TOUCH_RADIUS_MAX_LIMIT = 90;
  private static final float SCALED_TOUCH_RADIUS_MIN_LIMIT = 1;
  private static final float OPACITY_PERCENTAGE_MIN = 0.05f;

  protected Bitmap mBitmap;
  protected int mWidth;
  protected int mHeight;
  protected float mScaleFactor = 1;
  protected float mX;
  protected float mY;
  protected float mRotation;
  protected boolean mFlip;
  protected boolean mVisible = true;
  protected boolean mEffectsEnabled = true;
  protected PorterDuff.Mode mBlendMode = PorterDuff.Mode.SRC_OVER;

  // the view state object of the view that uses this layer
  protected ViewState mViewState;
  protected Pipette mPipette;

  private ColorMatrixColorFilter mColorFilter;
  /**
   * This relies on mBlendMode being declared and initialised above, so the initial xfermode is
   * SRC_OVER.
   */
  private PorterDuffXfermode mXferMode = new PorterDuffXfermode(mBlendMode);

  private final Paint mMultiplyPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
  private final Paint mDstOverPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

  private final Matrix mMatrix = new Matrix();
  protected final RectF mBounds = new RectF();
  protected final Rect mContentBounds = new Rect();

  protected final int mSketchWidth;
  protected final int mSketchHeight;

  private final int mLayerId;
  protected LayerCallback mLayerCallback;

  protected boolean mEditMode = false;
  private boolean mDeleted;
  protected boolean mIsDirty;
  private boolean mDrmProtected;

  private final ColorMatrix  mSatMatrix  = new ColorMatrix();
  private final ColorMatrix  mHueMatrix  = new ColorMatrix();
  private final ColorMatrix  mBrtMatrix  = new ColorMatrix();
  private final ColorMatrix  mColorMatrix = new ColorMatrix();

  /**
   * The layer's opacity as an integer between 0 and 255
   */
  private int mOpacity = 255;

  private int mHue = 0;

  /**
   * The layer's saturation as an integer between -100 (grayscale) and 100
   * (oversaturated). 0 means intact.
   */
  private int mSaturation = 0;

  /**
   * The layer's brightness as an integer between -255 (completely black) and
   * 255 (completely white). 0 means intact.
   */
  private int mBrightness = 0;

  private final List<String> mAssetIds = new ArrayList<>();

  private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  private final Paint mThumbPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

  private static final boolean DEBUG = false;

  public Layer(int layerId, int width, int height) {
    mMultiplyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
    mDstOverPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

    mLayerId = layerId;
    mSketchWidth = width;
    mSketchHeight = height;
    // A layer built without a bitmap covers the whole sketch and starts at the origin with no
    // rotation and scale 1.
    init(null, mSketchWidth, mSketchHeight, 0, 0, 0, 1);
  }

  /**
   * Constructor.
   *
   * @param bitmap
   *            Layer's bitmap.
   * @param x
   *            X-coordinate of the layer top-left corner.
   * @param y
   *            Y-coordinate of the layer top-left corner.
   * @param rotation
   *            Rotation in degrees.
   * @param scaleFactor
   *            Scale factor.
   * @param layerId
   *            Layer id
   */
  public Layer(final Bitmap bitmap, float x, float y, float rotation, float scaleFactor, int layerId, int width, int height) {
    mMultiplyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
    mDstOverPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

    // A null bitmap is rejected here because init reads its width and height.
    if (bitmap == null) {
      throw new IllegalArgumentException("Bitmap cannot be null");
    }

    mLayerId = layerId;
    mSketchWidth = width;
    mSketchHeight = height;

    init(bitmap, bitmap.getWidth(), bitmap.getHeight(), x, y, rotation, scaleFactor);
  }

  public Layer(Map<String, String> attributes, String basePath, int width, int height, boolean encrypted) {
    mMultiplyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
    mDstOverPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

    String src = attributes.get(ATTRIBUTE_SRC);
    String ids = attributes.get(ATTRIBUTE_ID);
    String x = attributes.get(ATTRIBUTE_X);
    String y = attributes.get(ATTRIBUTE_Y);
    String rotation = attributes.get(ATTRIBUTE_ROTATION);
    String scaleFactor = attributes.get(ATTRIBUTE_SCALE);
    String layerWidth = attributes.get(ATTRIBUTE_WIDTH);
    String layerHeight = attributes.get(ATTRIBUTE_HEIGHT);
    String hue = attributes.get(ATTRIBUTE_HUE);
    String saturation = attributes.get(ATTRIBUTE_SATURATION);
    String brightness = attributes.get(ATTRIBUTE_BRIGHTNESS);
    String effectsEnabled = attributes.get(ATTRIBUTE_EFFECTS_ENABLED);
    String opacity = attributes.get(ATTRIBUTE_OPACITY);
    String visible = attributes.get(ATTRIBUTE_VISIBLE);
    String blendMode = attributes.get(ATTRIBUTE_BLEND_MODE);

    String drmProtected = attributes.get(ATTRIBUTE_DRM_PROTECTED);

    String assetIds = attributes.get(ATTRIBUTE_ASSERT_IDS);

    // Position, rotation, scale and id are required. A present but malformed numeric value throws
    // NumberFormatException from the parse calls below.
    if (x == null || y == null || rotation == null || scaleFactor == null || ids == null) {
      throw new IllegalArgumentException(
          "parameters x, y, rotation, scale and id cannot be null");
    }

    Bitmap bitmap = !TextUtils.isEmpty(src) ? SketchFileUtils.loadLayerImage(basePath, src, encrypted) : null;

    // A stored size takes precedence over the loaded bitmap's size. Without either, the layer is 0
    // x 0.
    int parsedWidth, parsedHeight;
    if (layerWidth != null) {
      parsedWidth = Integer.parseInt(layerWidth);
    } else if (bitmap != null) {
      parsedWidth = bitmap.getWidth();
    } else {
      parsedWidth = 0;
    }
    if (layerHeight != null) {
      parsedHeight = Integer.parseInt(layerHeight);
    } else if (bitmap != null) {
      parsedHeight = bitmap.getHeight();
    } else {
      parsedHeight = 0;
    }

    // init does not read the final fields assigned below, so calling it first is allowed.
    init(bitmap, parsedWidth, parsedHeight,
        Float.parseFloat(x), Float.parseFloat(y), Float.parseFloat(rotation), Float.parseFloat(scaleFactor));

    mLayerId = Integer.parseInt(ids);
    mSketchWidth = width;
    mSketchHeight = height;

    mContentBounds.set(0, 0, parsedWidth, parsedHeight);

    // The setters below mark the layer dirty, and setVisible and setBlendMode also notify the
    // callback, which is still null here.
    if (StringUtils.isNotEmpty(visible)) {
      setVisible(Boolean.parseBoolean(visible));
    }

    if (StringUtils.isNotEmpty(opacity)) {
      setOpacity(Integer.parseInt(opacity));
    }

    if (StringUtils.isNotEmpty(hue)) {
      setHue(Integer.parseInt(hue));
    }

    if (StringUtils.isNotEmpty(saturation)) {
      setSaturation(Integer.parseInt(saturation));
    }

    if (StringUtils.isNotEmpty(brightness)) {
      setBrightness(Integer.parseInt(brightness));
    }

    if (StringUtils.isNotEmpty(effectsEnabled)) {
      mEffectsEnabled = Boolean.parseBoolean(effectsEnabled);
    }

    if (StringUtils.isNotEmpty(blendMode)) {
      setBlendMode(parseBlendMode(blendMode));
    }

    if (StringUtils.isNotEmpty(drmProtected)) {
      setDrmProtected(Boolean.parseBoolean(drmProtected));
    }

    if (StringUtils.isNotEmpty(assetIds)) {
      // Asset ids are stored comma-separated, so an id that contains a comma comes back as two
      // ids.
      String[] assetsArray = assetIds.split(",");
      mAssetIds.addAll(Arrays.asList(assetsArray));
    }

    // A freshly loaded layer must not count as modified, so the dirty flags raised by the setters
    // above are cleared.
    mIsDirty = false;
  }

  private static PorterDuff.Mode parseBlendMode(String blendModeStr) {
    switch (blendModeStr) {
      case "normal": return PorterDuff.Mode.SRC_OVER;
      case "multiply": return PorterDuff.Mode.MULTIPLY;
      case "screen": return PorterDuff.Mode.SCREEN;
      case "add": return PorterDuff.Mode.ADD;
    }
    // Unknown or unsupported names fall back to normal blending.
    return PorterDuff.Mode.SRC_OVER;
  }

  private static String blendModeId(PorterDuff.Mode blendMode) {
    switch (blendMode) {
      case SRC_OVER: return "normal";
      case MULTIPLY: return "multiply";
      case SCREEN: return "screen";
      case ADD: return "add";
    }
    // Modes outside the four named ones are written as "(unknown)", which reloads as normal
    // blending.
    return "(unknown)";
  }

  public Layer(int width, int height, int layerId, int sketchWidth, int sketchHeight) {
    // Dimensions are raised to at least 1 because Bitmap.createBitmap rejects zero or negative
    // sizes.
    this(Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888),
        0, 0, 0, 1, layerId, sketchWidth, sketchHeight);
  }

  /**
   * Sets the layer's visibility. By default, a layer is visible.
   *
   * @param visible
   *            TRUE to make the layer visible, FALSE to hide it.
   */
  public void setVisible(boolean visible) {
    if (mVisible != visible) {
      mVisible = visible;
      handleChanged();
      notifyLayerUpdated();
    }
  }

  /**
   *
   * @return TRUE if the layer is visible, FALSE otherwise
   */
  public boolean isVisible() {
    return mVisible;
  }

  public void setEffectsEnabled(boolean effectsEnabled) {
    mEffectsEnabled = effectsEnabled;
  }

  public boolean isEffectsEnabled() {
    return mEffectsEnabled;
  }

  /**
   * Set the layer opacity. By default, the admitted value range is an integer
   * between 0 (transparent) and 255 (opaque).
   *
   * @param opacity
   *            The opacity value.
   */
  public void setOpacity(final int opacity) {
    // Opacity changes only mark the layer dirty. They do not recompute the matrix or notify the
    // callback.
    if (opacity != mOpacity) {
      mOpacity = opacity;
      mIsDirty = true;
    }
  }

  /**
   * Get the layer opacity.
   *
   * @return The opacity value.
   */
  public int getOpacity() {
    return mOpacity;
  }

  public void setHue(int hue) {
    if (hue != mHue) {
      mHue = hue;
      mIsDirty = true;

      // This is a hue rotation that keeps luminance, using the weights .213, .715 and .072 for
      // red, green and blue. At hue 0, cos = 1 and sin = 0, so matrix[0] = .213 + .787 = 1 and the
      // off-diagonal terms are 0, which gives identity. The fourth row passes alpha through
      // unchanged.
      final double a = Math.toRadians(hue);
      final double cosA = Math.cos(a);
      final double sinA = Math.sin(a);

      // Compute hue matrix
      final float[] matrix = new float[20];
      matrix[0] = (float) (.213+cosA*.787-sinA*.213);
      matrix[1] = (float) (.715-cosA*.715-sinA*.715);
      matrix[2] = (float) (.072-cosA*.072+sinA*.928);
      matrix[3] = 0;
      matrix[4] = 0;

      matrix[5] = (float) (.213-cosA*.213+sinA*.143);
      matrix[6] = (float) (.715+cosA*.285+sinA*.140);
      matrix[7] = (float) (.072-cosA*.072-sinA*.283);
      matrix[8] = 0;
      matrix[9] = 0;

      matrix[10] = (float) (.213-cosA*.213-sinA*.787);
      matrix[11] = (float) (.715-cosA*.715+sinA*.715);
      matrix[12] = (float) (.072+cosA*.928+sinA*.072);
      matrix[13] = 0;
      matrix[14] = 0;

      matrix[15] = 0;
      matrix[16] = 0;
      matrix[17] = 0;
      matrix[18] = 1;
      matrix[19] = 0;

      mHueMatrix.set(matrix);
      updateColorFilter();
    }
  }

  public int getHue() {
    return mHue;
  }

  /**
   * Set the layer saturation. By default, the admitted value range is an
   * integer between -100 (grayscale) and 100 (oversaturated). 0 means intact.
   *
   * @param saturation
   *            The saturation value.
   */
  public void setSaturation(final int saturation) {
    if (saturation != mSaturation) {
      mSaturation = saturation;
      mIsDirty = true;

      // Maps -100..100 onto a factor of 0..2. -100 gives 0 (grayscale), 0 gives 1 (unchanged) and
      // 100 gives 2.
      mSatMatrix.setSaturation((100 + saturation) / 100.0f);
      updateColorFilter();
    }
  }

  /**
   * Get the layer saturation.
   *
   * @return The saturation value.
   */
  public int getSaturation() {
    return mSaturation;
  }

  /**
   * Set the layer brightness. By default, the admitted value range is an
   * integer between -255 (completely black) and 255 (completely white). 0
   * means intact.
   *
   * @param brightness
   *            The brightness value.
   */
  public void setBrightness(final int brightness) {
    if (brightness != mBrightness) {
      mBrightness = brightness;
      mIsDirty = true;

      // Resetting first discards the previous offset, so brightness is absolute rather than
      // cumulative.
      mBrtMatrix.reset();

      float[] array = mBrtMatrix.getArray();
      // Indices 4, 9 and 14 are the constant offsets added to red, green and blue, in 0..255
      // channel units. Alpha is left unchanged.
      array[4] = array[9] = array[14] = brightness;

      updateColorFilter();
    }
  }

  /**
   * Get the layer brightness.
   *
   * @return The brightness value.
   */
  public int getBrightness() {
    return mBrightness;
  }

  private void updateColorFilter() {
    // When all three effects are neutral, no filter is attached, which avoids a color-matrix pass
    // on every draw.
    if (mHue == 0 && mSaturation == 0 && mBrightness == 0) {
      mColorFilter = null;
    } else {
      // postConcat applies each matrix after the ones before it, so pixels get saturation first,
      // then hue, then the brightness offset. Matrices for effects that are never set stay at
      // identity and change nothing.
      mColorMatrix.reset();
      mColorMatrix.postConcat(mSatMatrix);
      mColorMatrix.postConcat(mHueMatrix);
      mColorMatrix.postConcat(mBrtMatrix);
      mColorFilter = new ColorMatrixColorFilter(mColorMatrix);
    }
  }

  public void setBlendMode(PorterDuff.Mode blendMode) {
    if (blendMode != mBlendMode) {
      mBlendMode = blendMode;
      mXferMode = new PorterDuffXfermode(mBlendMode);
      handleChanged();
      notifyLayerUpdated();
    }
  }

  public PorterDuff.Mode getBlendMode() {
    return mBlendMode;
  }

  /**
   * Override this method in derived classes to handle the touch event.
   *
   * @param context
   *        The context
   * @param event
   *        The touch event.
   * @param layerRelativeTo
   *        A second touch event.
   * @param tolerance
   *        Tolerance in layer space coordinates.
   * @return TRUE to indicate that the event has been handled, FALSE otherwise.
   */
  @SuppressWarnings("UnusedParameters")
  public boolean handleTouch(Context context, MotionEvent event, MotionEvent layerRelativeTo, float tolerance) {
    // By default a layer does not consume touches.
    return false;
  }

  /**
   * Draws this layer (as separate from all other layers).
   *
   * @param canvas The canvas.
   */
  public void render(Canvas canvas) {
    render(canvas, null);
  }

  /**
   * Draws this layer (as separate from all other layers).
   *
   * @param canvas The canvas.
   * @param overlay optional overlay to draw after the layer contents, but before applying
   *     any alpha transparency effects to the layer.
   */
  public void render(Canvas canvas, Overlay overlay) {
    if (!mVisible || mOpacity == 0) {
      return;
    }

    // A temporary layer is needed for MULTIPLY, so the blend only mixes with what was already
    // drawn. It is also needed for an overlay, so the overlay shares the layer's alpha and
    // filters.
    final boolean createTempLayer = mBlendMode == PorterDuff.Mode.MULTIPLY || overlay != null;

    if (!createTempLayer) {
      // Draw the bitmap.
      draw(canvas, getPaint());
    } else {
      // When the layer blending mode is MULTIPLY, we need to render
      // to
      // an off screen buffer for the blending to be done between the layer
      // contents and the *layers underneath*. Therefore, we isolate the
      // blending from the layers on top -- the blend ensures
      // that all of the *previously drawn layers* appear unchanged.

      // Draw a white opaque sketch-sized rectangle in the multiply
      // paint to make sure everything that is currently drawn doesn't
      // get changed.
      if (mBlendMode == PorterDuff.Mode.MULTIPLY) {
        // saveLayer must come before the white fill. White is the neutral value for multiply, so
        // the untouched parts of the sketch-sized buffer leave the layers below unchanged when
        // restore() blends it back with mMultiplyPaint.
        canvas.saveLayer(0, 0, mSketchWidth, mSketchHeight, mMultiplyPaint, Canvas.ALL_SAVE_FLAG);
        canvas.drawColor(0xffffffff, PorterDuff.Mode.SRC);
      }

      // Draw the bitmap.
      Paint paint = getPaint();
      if (mBlendMode == PorterDuff.Mode.MULTIPLY) {
        // The blending is done at restore() through mMultiplyPaint, so the contents are drawn into
        // the buffer without an xfermode.
        paint.setXfermode(null);
      }
      draw(canvas, paint, overlay);

      if (mBlendMode == PorterDuff.Mode.MULTIPLY) {
        // Copy what we drew so far to the *offscreen buffer*, in the dst_over
        // paint, which means it won't affect the canvas except in the parts
        // that were empty.
        Paint destinationPaint = getPaint();
        mDstOverPaint.setAlpha(destinationPaint.getAlpha());
        mDstOverPaint.setColorFilter(destinationPaint.getColorFilter());
        draw(canvas, mDstOverPaint, overlay);
        // This pairs with the saveLayer above. Both happen only in the MULTIPLY branch, so the
        // canvas save count stays balanced.
        canvas.restore();
      }
    }
  }

  /**
   * Returns the paint with the appropriate color filter and xfermode set.
   * Can be used by subclasses when doing custom drawing.  Note that the paint
   * is valid only until the next call to getPaint().
   */
  public Paint getPaint() {
    // This paint is shared and mutated on every call, so any earlier result must not be kept
    // across calls. SRC_OVER is the default compositing, so no xfermode is set for it.
    mPaint.setAlpha(mOpacity);
    mPaint.setColorFilter(mEffectsEnabled ? mColorFilter : null);
    mPaint.setXfermode(mBlendMode != PorterDuff.Mode.SRC_OVER ? mXferMode : null);
    return mPaint;
  }

  /**
   * Returns the paint to be used for thumbnails, with the appropriate color filter set.
   */
  public Paint getThumbPaint() {
    mThumbPaint.setAlpha(mOpacity);
    mThumbPaint.setColorFilter(mEffectsEnabled ? mColorFilter : null);
    return mThumbPaint;
  }

  /**
   * Draw via the given Paint.  If an overlay is provided, and if the given paint has an
   * alpha channel or color / xfer mode, or the overlay needs a temp layer, then this will
   * render to a temporary layer drawn with the given paint, where first the layer contents
   * and then the overlay are drawn.  Otherwise, it draws the layer contents first directly
   * with the given Paint, and then draws the overlay.  This ordering can make a difference
   * if you're using certain xfer modes or alpha effects.
   */
  private void draw(Canvas canvas, Paint paint, Overlay overlay) {
    // Any non-opaque alpha, color filter or xfermode forces a temporary layer when an overlay is
    // present. Otherwise the overlay would be drawn without those effects.
    boolean hasAlphaOrFilters = (paint.getAlpha() != 0xff || paint.getColorFilter() != null || paint.getXfermode() != null);
    if (overlay == null || (!hasAlphaOrFilters && !overlay.needsTempLayer())) {
      draw(canvas, paint);
      if (overlay != null) {
        overlay.draw(canvas);
      }
    } else {
      // Draw the overlay with this paint on a temp layer, then restore the canvas
      canvas.saveLayer(0, 0, mSketchWidth, mSketchHeight, paint, Canvas.ALL_SAVE_FLAG);
      draw(canvas, null);
      overlay.draw(canvas);
      canvas.restore();
    }
  }

  /**
   * A task to draw over a layer.
   */
  public interface Overlay {
    /**
     * Do the drawing.
     */
    void draw(Canvas canvas);

    /**
     * Indicates whether or not this overlay requires drawing to layer before post-processing.
     */
    boolean needsTempLayer();
  }

  /**
   * Renders the layer using the specified paint.  Subclasses should override this.
   *
   * @param canvas The Canvas.
   * @param paint a Paint to draw with, or null if the implementation should not paint.
   */
  public abstract void draw(Canvas canvas, Paint paint);

  /**
   * Draws debugging info on top of the layer's contents.
   * @param canvas The canvas to draw to.
   * @param paint The paint to draw with.
   */
  public void drawDebugInfo(Canvas canvas, Paint paint) {
  }
  /**
   * Draws the layer thumb on a canvas. This method is similar to draw(), but
   * is specifically implemented to draw the bitmap for thumb purposes. The
   * default thumb is drawn using the Layer model properties, but the visual
   * representation of a thumb should not necessarily match the drawing - eg.
   * a layer may be much larger when rendered, and have only a portion visible
   * on screen.  This method gives subclasses control over what to show when
   * the layer is rendered on the thumb canvas.
   *
   * @param canvas The Canvas.
   * @param width The width of the thumbnail canvas.
   * @param height The height of the thumbnail canvas.
   */
  public abstract void drawThumb(Canvas canvas, int width, int height);

  /**
   * Draws a selector atop the drawn layer. This method is invoked whenever a
   * layer has been selected in the sketch surface, but before any of its
   * actions have been applied. Subclasses may override this to draw a custom
   * selector, for example, instead of a bounding rect.
   *
   * @param canvas       The Canvas.
   * @param sketchScale  The currently applied scale to the sketch.
   */
  public void drawSelector(Canvas canvas, float sketchScale) {

  }

  /**
   * Returns the layer bitmap.
   *
   * @return The bitmap.
   */
  public Bitmap getBitmap() {
    return mBitmap;
  }
  /**
   * Sets the layer bitmap.
   *
   * @param bitmap
   *          The new bitmap.
   */
  public void setBitmap(Bitmap bitmap) {
    mBitmap = bitmap;
  }
  /**
   * Returns the position of the top-left corner of the layer, along the X
   * axis.
   *
   * @return The X position.
   */
  public float getX() {
    return mX;
  }
  /**
   * Returns the position of the top-left corner of the layer, along the Y
   * axis.
   *
   * @return The Y position.
   */
  public float getY() {
    return mY;
  }
  /**
   * Returns the layer width. This value is defined as the bitmap width before
   * scaling.
   *
   * @return The layer width.
   */
  public int getWidth() {
    return mWidth;
  }
  /**
   * Returns the layer height. This value is defined as the bitmap height
   * before scaling.
   *
   * @return The layer height.
   */
  public int getHeight() {
    return mHeight;
  }
  /**
   * Returns the layer rotation angle (in degrees).
   *
   * @return The rotation angle (in degrees).
   */
  public float getRotationAngle() {
    return mRotation;
  }
  /**
   * Sets the layer rotation angle (in degrees).
   *
   * @param degrees
   *          The rotation angle (in degrees).
   */
  public void setRotationAngle(float degrees) {
    if (Float.compare(mRotation, degrees) != 0) {
      mRotation = degrees;
      handleChanged();
    }
  }
  /**
   * Sets the layer scale factor.
   *
   * @param factor
   *          The layer scale factor.
   */
  public void setScaleFactor(float factor) {
    if (Float.compare(mScaleFactor, factor) != 0) {
      mScaleFactor = factor;
      handleChanged();
    }
  }
  /**
   * Toggles the layer flip status.
   */
  public void flip() {
    mFlip = !mFlip;
    handleChanged();
  }
  /**
   * Returns the layer flip status.
   */
  public boolean isFlipped() {
    return mFlip;
  }
  /**
   * Returns the layer scale factor.
   *
   * @return The layer scale factor.
   */
  public float getScaleFactor() {
    return mScaleFactor;
  }
  /**
   * Sets the position of the top-left corner of the layer.
   *
   * @param x
   *          X-coordinate of the top-left corner.
   * @param y
   *          Y-coordinate of the top-left corner.
   */
  public void setPosition(float x, float y) {
    if (Float.compare(mX, x) != 0 || Float.compare(mY, y) != 0) {
      mX = x;
      mY = y;
      handleChanged();
    }
  }

  /**
   * Returns the layer id.
   *
   * @return The layer id.
   */
  public int getId() {
    return mLayerId;
  }
  /**
   * Returns whether this layer converges to the specified point (x,y) or not.
   *
   * @param x
   *          The x point.
   * @param y
   *          The y point.
   * @return whether this layer converges to the specified point or not.
   */
  public boolean converges(float x, float y) {
    if (mBitmap == null || !mVisible) {
      return false;
    }

    float cx = mX + mWidth / 2f;
    float cy = mY + mHeight / 2f;

    // The touch offset from the layer centre is rotated back by -mRotation, then divided by the
    // scale and mirrored on x when flipped, to map it into layer pixels. mapVectors ignores
    // translation, so the pivot passed to setRotate does not affect the result.
    float transformedTouchPoint[] = new float[]{x - cx, y - cy};
    Matrix rotationMatrix = new Matrix();
    rotationMatrix.setRotate(-mRotation, cx, cy);
    rotationMatrix.mapVectors(transformedTouchPoint);

    float rx = cx + transformedTouchPoint[0] * ((mFlip ? -1 : 1) / mScaleFactor);
    float ry = cy + transformedTouchPoint[1] * (1 / mScaleFactor);
    // Touch radius in layer pixels is 20 / scale, clamped to [1, 90]. At scale 2 it is 10, at
    // scale 0.1 it is 90 instead of 200, and at scale 40 it is 1 instead of 0.5.
    float radius = Math.max(
            Math.min(TOUCH_RADIUS_PIXELS * (1 / mScaleFactor), SCALED_TOUCH_RADIUS_MAX_LIMIT),
            SCALED_TOUCH_RADIUS_MIN_LIMIT);

    // The bounding test runs in the layer's unrotated, unscaled frame against mWidth and mHeight,
    // widened by the touch radius so touches just outside an edge can still hit.
    if (rx + radius < cx - mWidth / 2f
            || rx - radius > cx + mWidth / 2f
            || ry + radius < cy - mHeight / 2f
            || ry - radius > cy + mHeight / 2f) {
      // Touches outside the bounding rectangle
      return false;
    }

    int bitmapWidth = mBitmap.getWidth();
    int bitmapHeight = mBitmap.getHeight();
    int bx = (int) (rx - mX);
    int by = (int) (ry - mY);

    int total = 0, count = 0;

    // Sample the pixels within a diamond-shaped area around the touch point
    for (int i = (int)-radius; i <= (int)radius; ++i) {
      int maxJ = (int)radius - Math.abs(i);
      for (int j = -maxJ; j <= maxJ; ++j) {
        int px = bx + i;
        int py = by + j;
        ++total;

        // Samples outside the bitmap still count in total, so they act as transparent pixels and
        // lower the hit ratio near edges.
        if (px < 0 || px >= bitmapWidth || py < 0 || py >= bitmapHeight) {
          continue;
        }

        if (Color.alpha(mBitmap.getPixel(px, py)) != 0) {
          ++count;
        }
      }
    }

    // At least 5% of the samples must have non-zero alpha. With radius 10 that means 12 of 221 (11
    // gives 4.98%). With radius 1 there are 5 samples, so one opaque pixel is enough.
    return (total <= 0 || (float)count/total >= OPACITY_PERCENTAGE_MIN);
  }
  /**
   * Moves the layer the specified distance.
   *
   * @param dx
   *          the delta for X coordinate
   *
   * @param dy
   *          the delta for Y coordinate
   */
  public void move(float dx, float dy) {
    // The move is clamped so the layer centre stays within [0, sketch size] on each axis. For
    // example, with a 1000-wide sketch and a 200-wide layer at x = 850, the centre is 950, so dx =
    // 100 is cut to 50 and x ends at 900.
    float cX = mWidth / 2f + mX;
    float cY = mHeight / 2f + mY;

    float newCenterX = cX + dx;
    if (newCenterX < 0) {
      dx = -cX;
    } else if (newCenterX > mSketchWidth) {
      dx = mSketchWidth - cX;
    }

    float newCenterY = cY + dy;
    if (newCenterY < 0) {
      dy = -cY;
    } else if (newCenterY > mSketchHeight) {
      dy = mSketchHeight - cY;
    }

    // A move that the clamp reduces to zero leaves the layer clean.
    if (dx == 0 && dy == 0) {
      return;
    }

    mX += dx;
    mY += dy;

    handleChanged();
  }

  /**
   * Every change to position, size, rotation, scale or flip must go through here, so the draw
   * matrix and mBounds stay in step with the fields.
   */
  protected void handleChanged() {
    mIsDirty = true;
    updateMatrix();
  }

  public boolean isDirty() {
    return mIsDirty;
  }

  public void resetDirty() {
    mIsDirty = false;
  }

  public List<Pair<String, String>> storeLayer(LayerStorageManager storageManager) {
    List<Pair<String, String>> elements = new ArrayList<>();

    elements.add(Pair.create(ATTRIBUTE_X, String.valueOf(mX)));
    elements.add(Pair.create(ATTRIBUTE_Y, String.valueOf(mY)));
    elements.add(Pair.create(ATTRIBUTE_ROTATION, String.valueOf(mRotation)));
    elements.add(Pair.create(ATTRIBUTE_SCALE, String.valueOf(mScaleFactor)));
    elements.add(Pair.create(ATTRIBUTE_WIDTH, String.valueOf(mWidth)));
    elements.add(Pair.create(ATTRIBUTE_HEIGHT, String.valueOf(mHeight)));
    elements.add(Pair.create(ATTRIBUTE_ID, String.valueOf(mLayerId)));
    elements.add(Pair.create(ATTRIBUTE_HUE, String.valueOf(mHue)));
    elements.add(Pair.create(ATTRIBUTE_SATURATION, String.valueOf(mSaturation)));
    elements.add(Pair.create(ATTRIBUTE_BRIGHTNESS, String.valueOf(mBrightness)));
    elements.add(Pair.create(ATTRIBUTE_EFFECTS_ENABLED, String.valueOf(mEffectsEnabled)));
    elements.add(Pair.create(ATTRIBUTE_OPACITY, String.valueOf(mOpacity)));
    elements.add(Pair.create(ATTRIBUTE_VISIBLE, String.valueOf(mVisible)));
    elements.add(Pair.create(ATTRIBUTE_BLEND_MODE, blendModeId(mBlendMode)));
    // The DRM attribute is written only when true. A missing key reloads as unprotected.
    if (mDrmProtected) {
      elements.add(Pair.create(ATTRIBUTE_DRM_PROTECTED, String.valueOf(true)));
    }

    if (!mAssetIds.isEmpty()) {
      elements.add(Pair.create(ATTRIBUTE_ASSERT_IDS, TextUtils.join(",", mAssetIds)));
    }

    if (mBitmap != null) {
      // The flip is baked into the saved pixels and not stored as an attribute. A reloaded layer
      // therefore starts unflipped with mirrored pixels.
      Bitmap bitmapToSave = mFlip ? ImageUtils.flipBitmap(mBitmap) : mBitmap;

      // The dirty flag is passed on so the storage manager can tell whether the bitmap has
      // changed.
      String fileName = storageManager.saveLayerBitmap(
          bitmapToSave, mLayerId, isDirty());

      elements.add(Pair.create(ATTRIBUTE_SRC, fileName));
    }

    return elements;
  }

  /**
   * Updates the matrix to be used to draw this Layer.
   */
  protected void updateMatrix() {
    // The layer is translated first, then rotated and scaled about its own centre. mBounds keeps
    // the unrotated, unscaled rectangle.
    mMatrix.setTranslate(mX, mY);
    mMatrix.postRotate(mRotation, mX + mWidth / 2f, mY + mHeight / 2f);
    mMatrix.postScale(mScaleFactor, mScaleFactor, mX + mWidth / 2f, mY +
        mHeight / 2f);
    mBounds.set(mX, mY, mX + mWidth, mY + mHeight);
  }

  public RectF getBounds() {
    return mBounds;
  }

  public Rect getContentBounds() {
    return mContentBounds;
  }

  public void setContentBounds (Rect bounds) {
    mContentBounds.set(bounds);
    // Content bounds are kept inside the layer's own 0..width, 0..height box, and become empty
    // when they do not overlap it.
    if (!mContentBounds.intersect(0, 0, mWidth, mHeight)) {
      mContentBounds.setEmpty();
    }
  }

  public void updateContentBounds (Rect bounds) {
    // This grows the current bounds to include the new rectangle, then clips them to the layer box
    // as setContentBounds does.
    mContentBounds.union(bounds);
    if (!mContentBounds.intersect(0, 0, mWidth, mHeight)) {
      mContentBounds.setEmpty();
    }
  }

  public Matrix getMatrix() {
    return mMatrix;
  }

  /** A simple way for subclasses to expand their content bounds. */
  public void expand(Rect bounds) {
  }

  /**
   * Subclasses that change their content bounds should override this to shrink back to snug size.
   */
  public void shrink() {
  }

  private void init(Bitmap bitmap, int width, int height, float x, float y, float rotation, float scaleFactor) {
    mBitmap = bitmap;
    mWidth = width;
    mHeight = height;
    mX = x;
    mY = y;
    mRotation = rotation;
    mScaleFactor = scaleFactor;
    mContentBounds.set(0, 0, mWidth, mHeight);
    updateMatrix();
  }

  public void update(Bitmap bitmap, int width, int height, float x, float y,
                     float rotation, float scaleFactor, boolean flip) {
    // Nothing is marked dirty unless at least one value actually differs. The bitmap is compared
    // by reference.
    if (mBitmap != bitmap ||
        mWidth != width ||
        mHeight != height ||
        Float.compare(mX, x) != 0 ||
        Float.compare(mY, y) != 0 ||
        Float.compare(mRotation, rotation) != 0 ||
        Float.compare(mScaleFactor, scaleFactor) != 0 ||
        mFlip != flip) {

      mBitmap = bitmap;
      mWidth = width;
      mHeight = height;
      mX = x;
      mY = y;
      mRotation = rotation;
      mScaleFactor = scaleFactor;
      mFlip = flip;
      // Any geometry update resets the content bounds to the full layer.
      mContentBounds.set(0, 0, mWidth, mHeight);
      handleChanged();
    }
  }
  /**
   * Methods for supporting action mode from selection tool.
   */

  // Subclasses with a separate edit mode that is triggered by
  // selecting an action, should return true if they are in the edit
  // mode.
  public boolean inEditMode() {
    return mEditMode;
  }

  public void enterEditMode() {
    mEditMode = true;
  }

  public void exitEditMode(boolean animate) {
    mEditMode = false;
  }

  // Called when action mode gets dismissed
  public abstract void onDestroyActionMode();

  public void onDestroyViews() {
  }

  // Called when a layer is selected
  public void onLayerSelected() {
  }

  // Called when the DONE button is pressed in the action mode
  public void onActionModeDoneButtonPressed() {
    // A first DONE press only leaves edit mode. The selection tool is dismissed only on a press
    // outside edit mode.
    if (inEditMode()) {
      exitEditMode(false);
    } else {
      if (mLayerCallback != null) {
        // let the sketch surface view know that this layer is
        // done with the selection tool
        mLayerCallback.dismiss();
      }
    }
  }

  // Called when the action mode is created
  public abstract boolean onCreateActionMenu(Menu menu, ViewGroup controlBar);

  // Called when the action mode gets updated
  public abstract boolean onPrepareActionMode(Menu menu);

  // Called when an action item from the action mode is clicked
  public abstract boolean onActionItemClicked(MenuItem menuItem);

  // Layers might want different modes when the layer is in edit mode
  public boolean displayAllActionModeMenuItems() {
    return !inEditMode();
  }

  // Set a layer callback
  public void setLayerCallback(LayerCallback layerCallback) {
    mLayerCallback = layerCallback;
  }

  public interface LayerCallback {
    /**
     * Called when a layer needs to make a call back to the sketch surface view.
     */
    void dismiss();

    /**
     * Called after any of the layer's properties are updated by
     * user. Needed for notifying the sketch surface view.
     */
    void onLayerUpdated();
  }

  protected void notifyLayerUpdated() {
    if (mLayerCallback != null) {
      mLayerCallback.onLayerUpdated();
    }
  }

  public void setDeleted(boolean deleted) {
    mDeleted = deleted;
  }

  public boolean isDeleted() {
    return mDeleted;
  }

  public boolean isEmpty() {
    return false;
  }

  public abstract boolean isBitmapReadOnly();

  public State saveState() {
    State state = new State();
    state.put(ATTRIBUTE_BITMAP, mBitmap);
    state.put(ATTRIBUTE_WIDTH, mWidth);
    state.put(ATTRIBUTE_HEIGHT, mHeight);
    state.put(ATTRIBUTE_ROTATION, mRotation);
    state.put(ATTRIBUTE_SCALE, mScaleFactor);
    state.put(ATTRIBUTE_X, mX);
    state.put(ATTRIBUTE_Y, mY);
    state.put(ATTRIBUTE_FLIP, mFlip);
    state.put(ATTRIBUTE_BLEND_MODE, mBlendMode);
    state.put(ATTRIBUTE_OPACITY, mOpacity);
    state.put(ATTRIBUTE_HUE, mHue);
    state.put(ATTRIBUTE_SATURATION, mSaturation);
    state.put(ATTRIBUTE_BRIGHTNESS, mBrightness);
    state.put(ATTRIBUTE_EFFECTS_ENABLED, mEffectsEnabled);
    // A copy is stored so later edits to mContentBounds do not alter this snapshot.
    state.put(ATTRIBUTE_CONTENT_BOUNDS, new Rect(mContentBounds));
    state.put(ATTRIBUTE_DRM_PROTECTED, mDrmProtected);
    state.put(ATTRIBUTE_ASSERT_IDS, TextUtils.join(",", mAssetIds));

    return state;
  }

  public void restoreState(State state) {
    // Restoring is skipped when the state matches a fresh snapshot of the current layer.
    if (!state.equals(saveState())) {
      mBitmap = state.getBitmap(ATTRIBUTE_BITMAP);
      mWidth = state.getInt(ATTRIBUTE_WIDTH);
      mHeight = state.getInt(ATTRIBUTE_HEIGHT);
      mRotation = state.getFloat(ATTRIBUTE_ROTATION);
      mScaleFactor = state.getFloat(ATTRIBUTE_SCALE);
      mX = state.getFloat(ATTRIBUTE_X);
      mY = state.getFloat(ATTRIBUTE_Y);
      mFlip = state.getBool(ATTRIBUTE_FLIP);
      // Opacity is assigned directly, but blend mode goes through its setter so the xfermode is
      // rebuilt and the callback is notified.
      mOpacity = state.getInt(ATTRIBUTE_OPACITY);

      //noinspection ResourceType
      setBlendMode((PorterDuff.Mode) state.get(ATTRIBUTE_BLEND_MODE));

      int hue = state.getInt(ATTRIBUTE_HUE);
      int saturation = state.getInt(ATTRIBUTE_SATURATION);
      int brightness = state.getInt(ATTRIBUTE_BRIGHTNESS);

      // The setters rebuild the color matrices and filter, but only for values that differ from
      // the current ones.
      setHue(hue);
      setSaturation(saturation);
      setBrightness(brightness);

      mEffectsEnabled = state.getBool(ATTRIBUTE_EFFECTS_ENABLED);

      mContentBounds.set((Rect)state.get(ATTRIBUTE_CONTENT_BOUNDS));

      mDrmProtected = state.getBool(ATTRIBUTE_DRM_PROTECTED);
      mAssetIds.clear();
      String tempCss = state.getString(ATTRIBUTE_ASSERT_IDS);
      if (StringUtils.isNotEmpty(tempCss)) {
        mAssetIds.addAll(Arrays.asList(tempCss.split(",")));
      }

      // Position, size and rotation were assigned directly above, so the matrix is recomputed
      // here.
      handleChanged();
    }
  }

  public static long getOldStateCost (State currentState, State newState) {
    long bytes = 0;

    // Bitmaps are compared by reference, and only a non-null replacement bitmap is counted. Every
    // other field is treated as free.
    if (currentState.get(ATTRIBUTE_BITMAP) != newState.get(ATTRIBUTE_BITMAP)
        && newState.get(ATTRIBUTE_BITMAP) != null) {
      // This state replaces another state, and the bitmap
      // contents have changed.  The memory cost consists of the
      // bitmap.
      bytes += BitmapUtils.getAllocationByteCount((newState.getBitmap(ATTRIBUTE_BITMAP)));
    }
    return bytes;
  }

  public void setViewState(ViewState viewState) {
    mViewState = viewState;
  }

  public void setPipette(Pipette pipette) {
    mPipette = pipette;
  }

  /**
   * Returns an estimate of the amount of memory that this layer will use.  This will only
   * consider the memory occupied by the bitmap of this layer.
   */
  public long getMemoryCost() {
    if (mBitmap == null) {
      return 0;
    }
    return BitmapUtils.getAllocationByteCount(mBitmap);
  }

  /**
   * Create a layer that is suitable for drawing lines on it, based on this layer.
   * Layer types that don't support this throw a RuntimeException.
   */
  public Layer duplicate(int layerId) {
    // Layer types that support duplicating override this. The base version always throws.
    throw new RuntimeException("duplicate() not implemented for " + this.getClass().getSimpleName());
  }

  /**
   * Return this layer's name for logging and debugging purposes.  The name must
   * be a terse string-constant.
   */
  public abstract String getName();

  /**
   * Return additional details about a layer for analytics.
   */
  public abstract String getAnalyticsInfo();

  /**
   * Compute the minimum rectangle enclosing this layer on its sketch.  This is
   * done by transforming the display rectangle with the placement matrix.
   */
  public Rect computeEnclosingRect() {
    // The content bounds are mapped through the placement matrix and rounded outward so partly
    // covered pixels are included. The result is clipped to the sketch and is empty when the layer
    // lies fully off it.
    RectF fRect = new RectF(getContentBounds());
    getMatrix().mapRect(fRect);
    Rect rect = new Rect();
    fRect.roundOut(rect);
    if (rect.intersect(0, 0, mSketchWidth, mSketchHeight)) {
      return rect;
    }
    return new Rect();
  }

  public boolean isDrmProtected() {
    return mDrmProtected;
  }

  public void setDrmProtected(boolean drmProtected) {
    mDrmProtected = drmProtected;
  }

  public void drawDrmBackdrop(Canvas canvas) {
    // Override drawDrmBackdrop() in layer types that support DRM.
  }

  public List<String> getAssetIds() {
    // Callers get a read-only view, so changes must go through addAssets.
    return Collections.unmodifiableList(mAssetIds);
  }

  public void addAssets(List<String> assetIds) {
    mAssetIds.addAll(assetIds);
  }

  /**
   * Indicates whether this layer supports being selected by the selection tool.
   */
  public abstract boolean isSelectable();

  /**
   * Indicates whether this layer supports being quick selected
   */
  public abstract boolean isQuickSelectable();

  public interface LayerStorageManager {
    String saveLayerBitmap(Bitmap layerBitmap, int layerId, boolean isDirty);

    void deleteLayerBitmap(int layerId);
  }
}
