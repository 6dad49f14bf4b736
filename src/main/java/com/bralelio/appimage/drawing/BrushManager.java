/*
 * Builds a fixed list of brush configurations and hands out the stroke objects that draw with the
 * currently selected one, acting as a Stroke.Factory. Callers choose a brush by index or by name
 * and set the color, symmetry and an optional point filter. getStroke then takes one of two paths.
 * For the fill brush it configures a shared flood-fill stroke. For any other brush it sizes an
 * offscreen bitmap, chains tiled, scaled and optional symmetry renderers onto it, and prepares the
 * shared brush stroke. getPreview does the same against a small cached renderer and a sampler that
 * paints a backdrop. The same stroke instances are reused for every request, so each call
 * reconfigures and resets them, and finishing a drawn stroke records the current color as recent.
 */
package com.bralelio.appimage.drawing;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.model.RecentColors;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates the brush configurations and hands out strokes and previews for the selected brush.
 */
public class BrushManager implements Stroke.Factory {
    /**
     * All selectable brushes in insertion order, which is the order mBrushIndex counts in; the
     * eraser, soft eraser, smudge and fill configs are also held in their own fields so later code
     * can recognise them by identity.
     */
    private final List<BrushStroke.Config> mBrushes = new ArrayList<>();
    private final BrushStroke mStroke;
    private final BrushStroke mPreviewStroke;
    private final FillStroke mFillStroke;
    /**
     * Fill stroke used only by getPreview; its seed point is placed there and added when the
     * stroke finishes.
     */
    private final FillStrokePreview mBucketFillPreview = new FillStrokePreview();
    /**
     * Color source for plain brushes: it returns one color until reset. prepareStroke resets it
     * with the current color before every stroke, so the value it picks up during field
     * initialisation is never what a stroke draws with.
     */
    private final ColorGenerator mStaticColorGenerator = new ColorGenerator() {
        private int mStaticColor = mColor;

        @Override
        public int nextColor() {
            return mStaticColor;
        }

        @Override
        public void reset(int color) {
            mStaticColor = color;
        }
    };
    private final Drawable mFillBackground;
    private final Paint mPreviewPaint = new Paint();
    private final RecentColors mRecentColors;

    private TiledStrokeRenderer mStrokeRenderer;
    private PreviewSampler mPreviewSampler;
    private ScaledRenderer mPreviewRenderer;
    private ScaledRenderer mScaledRenderer;
    /**
     * Offscreen ARGB_8888 bitmap that the tiled renderer draws into; it is also handed to the fill
     * stroke as the bitmap to fill.
     */
    private Bitmap mStrokeBitmap;
    private Symmetry mSymmetry;
    private boolean mSymmetryClipping;
    /**
     * Built lazily in initStrokeBitmap around the scaled renderer; set back to null whenever the
     * symmetry object or the bitmap size changes, so it is rebuilt with the current ones.
     */
    private SymmetryRenderer mSymmetryRenderer;
    private StrokePointFilter mStrokeFilter;
    /**
     * Name of the brush last reported to analytics, so one event is sent per change of brush
     * rather than one per stroke.
     */
    private String mLastBrush;
    private int mBrushIndex;
    private final BrushStroke.Config mEraser;
    private final BrushStroke.Config mSoftEraser;
    private int mColor;
    private final BrushStroke.Config mFill;
    private final int[] mAppColors;
    private final BrushStroke.Config mSmudge;

    public BrushManager(Context context) {
        Resources res = context.getResources();

        // Default color, fully opaque; prepareStroke later turns its alpha byte into the stroke
        // opacity.
        mColor = 0xff33ccff;

        // Brush marks
        BrushMark roundMark = new EllipticBrushMark(0, 0);
        BrushMark pencilMark = new BitmapBrushMark(res, R.drawable.brush_pencil);
        BrushMark fountainPenMark = new EllipticBrushMark(0.8f, 45);
        BrushMark softMask = new BitmapBrushMark(res, R.drawable.brush_soft_mask);
        BrushMark waterMask = new BitmapBrushMark(res, R.drawable.brush_water_mask);
        BrushMark rollerMark = new BitmapBrushMark(res, R.drawable.roller_stamp);
        BrushMark starMark = new BitmapBrushMark(res, R.drawable.brush_star);
        BrushMark heartMark = new BitmapBrushMark(res, R.drawable.brush_heart);
        BrushMark glowMark = new GlowBrushMark(res, R.drawable.brush_soft_mask);
        BrushMark outlineMark = new OutlineBrushMark();

        // Brush cursor
        CursorMark brushCursor = new CursorMark();

        // Eraser
        mEraser = new BrushStroke.Config("Eraser", roundMark, brushCursor, R.drawable.sketch_brush_eraser, R.drawable.sketch_ab_brush_eraser);
        mEraser.minWidth = res.getDimensionPixelSize(R.dimen.brush_eraser_width_min);
        mEraser.maxWidth = res.getDimensionPixelSize(R.dimen.brush_eraser_width_max);
        mEraser.width = res.getDimensionPixelSize(R.dimen.brush_eraser_width_default);
        mEraser.spacing = 0.05f;
        mEraser.colorGenerator = new FixedColorGenerator(ContextCompat.getColor(context, R.color.sketch_eraser_preview_color));
        // With DST_OUT the destination keeps only its share where the mark has no alpha
        // (destination times one minus source alpha), so the fixed color's RGB does not affect
        // what is erased.
        mEraser.blendingMode = PorterDuff.Mode.DST_OUT;
        mEraser.supportsColor = false;
        mEraser.supportsRainbowMode = false;
        mEraser.sizeDynamics = 0.9f;

        // Soft eraser
        mSoftEraser = new BrushStroke.Config("Soft eraser", softMask, brushCursor, R.drawable.sketch_brush_soft_eraser, R.drawable.sketch_ab_brush_soft_eraser);
        mSoftEraser.minWidth = res.getDimensionPixelSize(R.dimen.brush_soft_eraser_width_min);
        mSoftEraser.maxWidth = res.getDimensionPixelSize(R.dimen.brush_soft_eraser_width_max);
        mSoftEraser.width = res.getDimensionPixelSize(R.dimen.brush_soft_eraser_width_default);
        mSoftEraser.spacing = 0.12f;
        mSoftEraser.flow = 0.51f;
        mSoftEraser.flowDynamics = 1.0f;
        mSoftEraser.colorGenerator = new FixedColorGenerator(ContextCompat.getColor(context, R.color.sketch_eraser_preview_color));
        mSoftEraser.blendingMode = PorterDuff.Mode.DST_OUT;
        mSoftEraser.supportsColor = false;
        mSoftEraser.supportsRainbowMode = false;

        // Smudge
        mSmudge = new BrushStroke.Config("Smudge", roundMark, brushCursor, R.drawable.sketch_brush_smudge, R.drawable.sketch_ab_brush_smudge);
        mSmudge.minWidth = res.getDimensionPixelSize(R.dimen.brush_eraser_width_min);
        mSmudge.maxWidth = res.getDimensionPixelSize(R.dimen.brush_eraser_width_max);
        mSmudge.width = res.getDimensionPixelSize(R.dimen.brush_eraser_width_default);
        mSmudge.spacing = 1;
        mSmudge.smudge = 0.5f;
        // Passed as the scale of the ScaledRenderer in initStrokeBitmap and getPreview whenever
        // smudge is the selected brush.
        mSmudge.sampleSize = 4;
        mSmudge.supportsColor = false;
        mSmudge.supportsRainbowMode = false;
        mSmudge.flowDynamics = 1.0f;

        // Bucket fill
        mFill = new BrushStroke.Config("Fill", roundMark, R.drawable.sketch_brush_bucketfill, R.drawable.sketch_ab_brush_bucketfill);
        // For Fill the width is not a size: getStroke and getPreview divide it by 100 to get the
        // fill tolerance, so this 0 to 100 range maps to 0.0 to 1.0, and the default of 25 gives
        // 0.25.
        mFill.maxWidth = 100;
        mFill.minWidth = 0;
        mFill.width = 25;
        mFill.supportsRainbowMode = false;

        // Marker
        BrushStroke.Config config = new BrushStroke.Config("Marker", roundMark, R.drawable.sketch_brush_thinmarker, R.drawable.sketch_ab_brush_thinmarker);
        config.minWidth = res.getDimensionPixelSize(R.dimen.brush_marker_width_min);
        config.maxWidth = res.getDimensionPixelSize(R.dimen.brush_marker_width_max);
        config.width = res.getDimensionPixelSize(R.dimen.brush_marker_width_default);
        config.spacing = 0.1f;
        config.sizeDynamics = 0.9f;
        mBrushes.add(config);
        // Remembered so the constructor can select the marker once the list is complete.
        BrushStroke.Config defaultBrush = config;

        // Highlighter
        config = new BrushStroke.Config("Highlighter", roundMark, R.drawable.sketch_brush_thickmarker, R.drawable.sketch_ab_brush_thickmarker);
        config.minWidth = res.getDimensionPixelSize(R.dimen.brush_highlighter_width_min);
        config.maxWidth = res.getDimensionPixelSize(R.dimen.brush_highlighter_width_max);
        config.width = res.getDimensionPixelSize(R.dimen.brush_highlighter_width_default);
        config.spacing = 0.1f;
        config.opacity = 0.5f;
        mBrushes.add(config);

        // Pencil
        config = new BrushStroke.Config("Pencil", pencilMark, R.drawable.sketch_brush_pencil, R.drawable.sketch_ab_brush_pencil);
        config.minWidth = res.getDimensionPixelSize(R.dimen.brush_pencil_width_min);
        config.maxWidth = res.getDimensionPixelSize(R.dimen.brush_pencil_width_max);
        config.width = res.getDimensionPixelSize(R.dimen.brush_pencil_width_default);
        config.spacing = 0.06f;
        config.flow = 0.6f;
        config.angleJitter = true;
        config.flowDynamics = 0.9f;
        config.sizeDynamics = 0.8f;
        config.tiltSensitivity = 1.0f;
        mBrushes.add(config);

        // Fountain pen
        config = new BrushStroke.Config("Fountain pen", fountainPenMark, R.drawable.sketch_brush_fountainpen, R.drawable.sketch_ab_brush_fountainpen);
        config.minWidth = res.getDimensionPixelSize(R.dimen.brush_fountainpen_width_min);
        config.maxWidth = res.getDimensionPixelSize(R.dimen.brush_fountainpen_width_max);
        config.width = res.getDimensionPixelSize(R.dimen.brush_fountainpen_width_default);
        config.spacing = 0.05f;
        mBrushes.add(config);

        // Watercolor
        config = new BrushStroke.Config("Watercolor", waterMask, R.drawable.sketch_brush_watercolor, R.drawable.sketch_ab_brush_watercolor);
        config.texture = BitmapFactory.decodeResource(res, R.drawable.brush_water_texture);
        config.textureScale = 2.0f;
        config.minWidth = res.getDimensionPixelSize(R.dimen.brush_watercolor_width_min);
        config.maxWidth = res.getDimensionPixelSize(R.dimen.brush_watercolor_width_max);
        config.width = res.getDimensionPixelSize(R.dimen.brush_watercolor_width_default);
        config.spacing = 0.08f;
        config.flow = 0.12f;
        config.opacity = 0.85f;
        config.sizeDynamics = 0.4f;
        config.flowDynamics = 0.95f;
        mBrushes.add(config);

        // The special brushes sit between Watercolor and Roller, at list positions 5 to 8.
        mBrushes.add(mEraser);
        mBrushes.add(mSoftEraser);
        mBrushes.add(mSmudge);
        mBrushes.add(mFill);

        // Roller brush
        config = new BrushStroke.Config("Roller", rollerMark, R.drawable.sketch_brush_roller, R.drawable.sketch_ab_brush_roller);
        config.texture = BitmapFactory.decodeResource(res, R.drawable.roller_coat_wall_texture);
        config.minWidth = res.getDimensionPixelSize(R.dimen.brush_roller_width_min);
        config.maxWidth = res.getDimensionPixelSize(R.dimen.brush_roller_width_max);
        config.width = res.getDimensionPixelSize(R.dimen.brush_roller_width_default);
        config.useDirection = true;
        config.defaultDirectionAngle = -90;
        config.spacing = 0.2f;
        config.scatterEngine = new RandomScatterEngine(0.04f);
        config.flowDynamics = 1.0f;
        mBrushes.add(config);

        // Dottie
        config = new BrushStroke.Config("Dottie", roundMark, R.drawable.sketch_brush_magic_dots, R.drawable.sketch_ab_brush_magic_dots);
        config.minWidth = res.getDimensionPixelSize(R.dimen.brush_dottie_width_min);
        config.maxWidth = res.getDimensionPixelSize(R.dimen.brush_dottie_width_max);
        config.width = res.getDimensionPixelSize(R.dimen.brush_dottie_width_default);
        config.spacing = 0.15f;
        config.scatterEngine = new MagicScatterEngine(10, 0.1f, 0.3f, 0.02f);
        config.spectrumVelocity = 2;
        config.flowDynamics = 1.0f;
        mBrushes.add(config);

        // Stars
        config = new BrushStroke.Config("Stars", starMark, R.drawable.sketch_brush_magic_stars, R.drawable.sketch_ab_brush_magic_stars);
        config.minWidth = res.getDimensionPixelSize(R.dimen.brush_stars_width_min);
        config.maxWidth = res.getDimensionPixelSize(R.dimen.brush_stars_width_max);
        config.width = res.getDimensionPixelSize(R.dimen.brush_stars_width_default);
        config.spacing = 0.12f;
        config.angleJitter = true;
        config.scatterEngine = new MagicScatterEngine(10, 0.15f, 0.35f, 0.01f);
        config.spectrumVelocity = 2;
        config.flowDynamics = 1.0f;
        mBrushes.add(config);

        // Hearts
        config = new BrushStroke.Config("Hearts", heartMark, R.drawable.sketch_brush_magic_hearts, R.drawable.sketch_ab_brush_magic_hearts);
        config.minWidth = res.getDimensionPixelSize(R.dimen.brush_hearts_width_min);
        config.maxWidth = res.getDimensionPixelSize(R.dimen.brush_hearts_width_max);
        config.width = res.getDimensionPixelSize(R.dimen.brush_hearts_width_default);
        config.spacing = 1.2f;
        config.useDirection = true;
        config.spectrumVelocity = 10;
        config.sizeDynamics = 0.8f;
        mBrushes.add(config);

        // Gradient
        config = new BrushStroke.Config("Gradient", roundMark, R.drawable.sketch_brush_magic_gradient, R.drawable.sketch_ab_brush_magic_gradient);
        config.minWidth = res.getDimensionPixelSize(R.dimen.brush_gradient_width_min);
        config.maxWidth = res.getDimensionPixelSize(R.dimen.brush_gradient_width_max);
        config.width = res.getDimensionPixelSize(R.dimen.brush_gradient_width_default);
        config.spacing = 0.05f;
        // Carries its own generator and has supportsRainbowMode false, so prepareStroke leaves
        // that generator in place instead of swapping in the static one.
        config.colorGenerator = new BrightnessGradientGenerator(0xff00ff00, 0.25f, 0.005f);
        config.supportsRainbowMode = false;
        mBrushes.add(config);

        // Outline brush
        config = new BrushStroke.Config("Outline", outlineMark, R.drawable.sketch_brush_outline, R.drawable.sketch_ab_brush_outline);
        config.minWidth = res.getDimensionPixelSize(R.dimen.brush_outline_width_min);
        config.maxWidth = res.getDimensionPixelSize(R.dimen.brush_outline_width_max);
        config.width = res.getDimensionPixelSize(R.dimen.brush_outline_width_default);
        config.spacing = 0.08f;
        mBrushes.add(config);

        // Neon brush
        config = new BrushStroke.Config("Neon", glowMark, R.drawable.sketch_brush_neon, R.drawable.sketch_ab_brush_neon);
        config.minWidth = res.getDimensionPixelSize(R.dimen.brush_neon_width_min);
        config.maxWidth = res.getDimensionPixelSize(R.dimen.brush_neon_width_max);
        config.width = res.getDimensionPixelSize(R.dimen.brush_neon_width_default);
        config.spacing = 0.16f;
        config.flow = 0.3f;
        config.sizeDynamics = 0.5f;
        mBrushes.add(config);

        // mBrushIndex is still 0 here, which is the marker; prepareStroke sets the actual selected
        // config before each use in any case.
        mStroke = new BrushStroke(getSelectedBrush()) {
            StrokePointList mPoints = new StrokePointList(1);

            @Override
            public void add(StrokePoint p) {
                // The filter may turn one input point into any number of points, written into the
                // reused list. The list is cleared first so that points from the previous call are
                // not replayed.
                if (mStrokeFilter != null) {
                    mPoints.clear();
                    mStrokeFilter.process(p, mPoints);
                    final int size = mPoints.size();
                    for (int i = 0; i < size; i++) {
                        super.add(mPoints.get(i));
                    }
                } else {
                    super.add(p);
                }
            }

            @Override
            public void finish() {
                // Recorded on finish so that only completed strokes add to the recent colors;
                // mRecentColors is assigned later in the constructor, but finish can only run
                // after construction.
                mRecentColors.putRecentColor(BrushManager.this.getColor());
                super.finish();
            }

            @Override
            public void reset() {
                // Clears the filter's state so the next stroke does not continue from the previous
                // stroke's points.
                if (mStrokeFilter != null) {
                    mStrokeFilter.reset();
                }
                super.reset();
            }
        };

        mFillStroke = new FillStroke() {
            @Override
            public void finish() {
                mRecentColors.putRecentColor(BrushManager.this.getColor());
                super.finish();
            }
        };

        mFillBackground = ContextCompat.getDrawable(context, R.drawable.fill_preview_bg);

        mPreviewStroke = new BrushStroke(getSelectedBrush()) {
            @Override
            public void draw(Canvas canvas, SelectedRegion region) {
                // Eraser, soft eraser and smudge need something beneath them to show their effect.
                // Drawing the backdrop and the stroke inside a separate layer lets DST_OUT cut
                // into that backdrop within the layer instead of into the canvas behind it.
                if (hasPreviewBackground()) {
                    canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);
                    drawPreviewBackground(canvas, canvas.getWidth(), canvas.getHeight());
                    super.draw(canvas, region);
                    canvas.restore();
                } else {
                    super.draw(canvas, region);
                }
            }
        };

        mRecentColors = RecentColors.getInstance(res);

        // Select default brush
        mBrushIndex = mBrushes.indexOf(defaultBrush);

        mAppColors = res.getIntArray(R.array.sketch_app_colors);
    }

    /**
     * Sets a filter object that modifies the points before they hit the brush mark. Affects regular
     * stroke only.
     * @param filter filter
     */
    public void setStrokeFilter(StrokePointFilter filter) {
        mStrokeFilter = filter;
    }

    /**
     * Sets a symmetry object.
     * @param symmetry symmetry
     */
    public void setSymmetry(Symmetry symmetry) {
        // Only a different object invalidates the renderer; passing the same symmetry again keeps
        // the SymmetryRenderer already built.
        if (mSymmetry != symmetry) {
            mSymmetry = symmetry;
            mSymmetryRenderer = null;
        }
    }

    /**
     * Enables or disables clipping of symmetry strokes.
     * @param enabled enable/disable clipping
     */
    public void setSymmetryClippingEnabled(boolean enabled) {
        mSymmetryClipping = enabled;
    }

    /**
     * Returns <code>true</code> if symmetry strokes are clipped.
     * @return symmetry clipping enabled flag
     */
    public boolean isSymmetryClippingEnabled() {
        return mSymmetryClipping;
    }

    /**
     * Must run before a brush stroke draws: it creates or recreates the bitmap and renderer chain
     * for the given size and attaches the chain to mStroke. Scale, clipping and bounds are
     * refreshed on every call, so a change of brush or clipping takes effect even when the size is
     * unchanged.
     */
    public void initStrokeBitmap(int width, int height) {
        if (mStrokeRenderer != null) {
            int sw = mStrokeRenderer.getWidth(), sh = mStrokeRenderer.getHeight();
            // The scaled and symmetry renderers wrap the old tiled renderer, so they are dropped
            // together with it and rebuilt below.
            if (sw != width || sh != height) {
                mStrokeRenderer.recycle();
                mStrokeRenderer = null;
                mScaledRenderer = null;
                mSymmetryRenderer = null;
            }
        }
        if (mStrokeRenderer == null) {
            mStrokeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mStrokeRenderer = new TiledStrokeRenderer(mStrokeBitmap);
        }
        if (mScaledRenderer == null) {
            mScaledRenderer = new ScaledRenderer(mStrokeRenderer, getSelectedBrush().sampleSize);
        } else {
            mScaledRenderer.setScale(getSelectedBrush().sampleSize);
        }
        // With symmetry the stroke draws through SymmetryRenderer, which forwards to the scaled
        // renderer; without symmetry it draws straight to the scaled renderer.
        if (mSymmetry != null) {
            if (mSymmetryRenderer == null) {
                mSymmetryRenderer = new SymmetryRenderer(mScaledRenderer, mSymmetry);
            }
            mSymmetryRenderer.setClipEnabled(mSymmetryClipping);
            mSymmetryRenderer.setCanvasBounds(width, height);
            mStroke.setRenderer(mSymmetryRenderer);
        } else {
            mStroke.setRenderer(mScaledRenderer);
        }
    }

    @Override
    public Stroke getStroke(int width, int height, Stroke.Sampler sampler) {
        BrushStroke.Config config = mBrushes.get(mBrushIndex);

        // Log brush usage whenever the brush in use changes
        if (!config.name.equals(mLastBrush)) {
            Analytics.sendEvent("brush_use", config.name);
            mLastBrush = config.name;
        }

        if (config == mFill) {
            // The fill works on the bitmap created by the most recent initStrokeBitmap call; this
            // branch neither creates nor resizes it.
            mFillStroke.setBitmap(mStrokeBitmap);
            mFillStroke.setSampler(sampler);
            mFillStroke.setColor(mColor);
            // Tolerance comes from the width slider: a width of 25 gives 0.25, and 100 gives 1.0.
            mFillStroke.setTolerance(config.width / 100.0f);
            mFillStroke.setSymmetry(mSymmetry);
            return mFillStroke;
        } else {
            initStrokeBitmap(width, height);
            prepareStroke(mStroke, sampler);
            return mStroke;
        }
    }

    @Override
    public Stroke getPreview(int width, int height) {
        BrushStroke.Config config = mBrushes.get(mBrushIndex);

        // The sampler and renderer are cached per size and rebuilt only when the width or height
        // differs; going from 200x100 to 300x100, for example, replaces both.
        if (mPreviewSampler == null || mPreviewSampler.mBounds.width() != width || mPreviewSampler.mBounds.height() != height) {
            mPreviewSampler = new PreviewSampler(width, height);
            mPreviewRenderer = new ScaledRenderer(new CachedStrokeRenderer(width, height), config.sampleSize);
        }

        if (config == mFill) {
            mBucketFillPreview.setSampler(mPreviewSampler);
            mBucketFillPreview.setColor(mColor);
            mBucketFillPreview.setTolerance(config.width / 100.0f);
            // Fixed seed position; for a 200 by 100 preview it lands at (50, 60), left of centre
            // and below the middle.
            mBucketFillPreview.mSeedPoint.reset(width * 0.25f, height * 0.6f);
            return mBucketFillPreview;
        } else {
            // The scale is set on every call because the cached renderer may have been built for
            // another brush's sampleSize.
            mPreviewRenderer.setScale(config.sampleSize);
            mPreviewStroke.setRenderer(mPreviewRenderer);
            prepareStroke(mPreviewStroke, mPreviewSampler);
            return mPreviewStroke;
        }
    }

    private void prepareStroke(BrushStroke stroke, Stroke.Sampler sampler) {
        BrushStroke.Config config = mBrushes.get(mBrushIndex);
        // Rainbow mode installs a fresh spectrum generator, starting from red, on each stroke.
        // Otherwise a brush that supports rainbow gets the static generator back, which undoes a
        // previous rainbow stroke. Brushes without rainbow support keep their own generator, such
        // as the eraser's fixed color or the gradient, unless they have none, as with smudge.
        if (config.rainbowModeEnabled) {
            config.colorGenerator = new SpectrumGenerator(0xffff0000, config.spectrumVelocity);
        } else if (config.colorGenerator == null || (config.supportsRainbowMode && config.colorGenerator != mStaticColorGenerator)) {
            config.colorGenerator = mStaticColorGenerator;
        }
        // Alpha is forced to full here: 0x8033ccff resets the generator with 0xff33ccff, while the
        // next line turns the 0x80 alpha into an opacity of 128/255, about 0.50. Erasers and
        // smudge always get opacity 1, so a translucent color does not weaken them.
        config.colorGenerator.reset(0xff000000 | mColor);
        stroke.setConfig(config);
        stroke.setOpacity(config==mEraser || config==mSoftEraser || config==mSmudge? 1 : Color.alpha(mColor)/255.0f);
        stroke.setTarget(sampler);
        // Reset comes last, after config and target are set; for mStroke it also clears the point
        // filter.
        stroke.reset();
    }

    private boolean hasPreviewBackground() {
        BrushStroke.Config config = mBrushes.get(mBrushIndex);
        return config == mSmudge || config == mEraser || config == mSoftEraser;
    }

    private void drawPreviewBackground(Canvas canvas, int width, int height) {
        if (hasPreviewBackground()) {
            // Stripes have an equal integer width, so the remainder is left unpainted: 300 px and
            // 7 colors give stripes of 42 px covering 294 px, leaving the last 6 px bare.
            int d = width / mAppColors.length;
            for (int i = 0; i < mAppColors.length; i++) {
                mPreviewPaint.setColor(mAppColors[i]);
                canvas.drawRect(i*d, 0, (i+1)*d, height, mPreviewPaint);
            }

        } else if (mBrushes.get(mBrushIndex) == mFill) {
            mFillBackground.setBounds(0, 0, width, height);
            mFillBackground.draw(canvas);
        }
    }

    /**
     * Returns a list of all brush configurations.
     * @return brushes
     */
    public List<BrushStroke.Config> getBrushes() {
        return mBrushes;
    }

    /**
     * Finds a brush from the list.
     * @param name brush name
     * @return index of the brush or -1 if not found
     */
    public int indexOfBrush(String name) {
        // The match ignores case and the first match wins; a null name matches nothing, so -1 is
        // returned.
        for (int i = 0; i < mBrushes.size(); i++) {
            if (mBrushes.get(i).name.equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    public int getSelectedBrushIndex() {
        return mBrushIndex;
    }

    public void setSelectedBrushIndex(int index) {
        // No range check is done: the index must lie in 0 to size-1, or later mBrushes.get calls
        // throw IndexOutOfBoundsException.
        mBrushIndex = index;
    }

    public void setBrush(String name, int width) {
        int index = indexOfBrush(name);
        if (index != -1) {
            mBrushIndex = index;
            // A width supplied with a known name is stored without clamping to minWidth and
            // maxWidth; only the Rainbow path below clamps it.
            if (width > 0) {
                getSelectedBrush().width = width;
            }
            return;
        }
        // "Rainbow" is not a list entry; it selects the marker with rainbow mode on. The width is
        // clamped, so with a range of 4 to 40, a request of 100 becomes 40 and 2 becomes 4. Any
        // other unknown name leaves the selection unchanged.
        if ("Rainbow".equals(name)) {
            index = indexOfBrush("Marker");
            if (index != -1) {
                mBrushIndex = index;
                BrushStroke.Config config = mBrushes.get(index);
                config.rainbowModeEnabled = true;
                if (width > 0) {
                    config.width = Math.max(config.minWidth, Math.min(config.maxWidth, width));
                }
            }
        }
    }

    public BrushStroke.Config getSelectedBrush() {
        return mBrushes.get(mBrushIndex);
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        // Takes effect at the next getStroke or getPreview, which feed it to the color generator,
        // the opacity and the fill color.
        mColor = color;
    }

    public void enableRainbowMode(boolean enable) {
        BrushStroke.Config config = getSelectedBrush();
        // Brushes whose supportsRainbowMode is false ignore the request, so their own generators
        // stay in place.
        if (config != null && config.supportsRainbowMode) {
            config.rainbowModeEnabled = enable;
        }
    }

    public boolean isRainbowModeEnabled() {
        BrushStroke.Config config = getSelectedBrush();
        return config != null && config.rainbowModeEnabled;
    }

    /**
     * Sampler for preview strokes: its bounds fix the preview size, and sample paints the same
     * backdrop the preview shows, so anything sampling through it sees that backdrop rather than
     * an empty canvas.
     */
    private class PreviewSampler implements Stroke.Sampler {
        final Rect mBounds;
        PreviewSampler(int width, int height) {
            mBounds = new Rect(0, 0, width, height);
        }

        @Override
        public void sample(Canvas canvas) {
            drawPreviewBackground(canvas, mBounds.width(), mBounds.height());
        }

        @Override
        public Rect getBounds() {
            return mBounds;
        }
    }

    /**
     * Bucket-fill preview: finish adds the fixed seed point before filling, and draw paints the
     * backdrop first so the fill appears on top of it.
     */
    private class FillStrokePreview extends FillStroke {
        StrokePoint mSeedPoint = new StrokePoint();

        @Override
        public void finish() {
            add(mSeedPoint);
            super.finish();
        }

        @Override
        public void draw(Canvas canvas, SelectedRegion region) {
            drawPreviewBackground(canvas, canvas.getWidth(), canvas.getHeight());
            super.draw(canvas, region);
        }
    }
}
