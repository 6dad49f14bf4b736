/*
 * Turns raw input points into a painted brush stroke. add passes each point through a quadratic
 * interpolator and, optionally, through direction detection. It then sizes the point from width,
 * pressure and tilt and feeds it to a spacing interpolator. Each spaced point goes to drawPoint,
 * which applies colour generation, scatter, flow and angle jitter, then stamps the mark (or a
 * smudge mark) into the StrokeRenderer and copies the renderer's bounds into mBounds. draw later
 * composites the renderer onto a canvas with opacity, blending mode and an optional texture. Call
 * setRenderer and setTarget before reset, because reset clears the renderer and binds the smudge
 * sampler.
 */
package com.bralelio.appimage.drawing;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Xfermode;

import java.util.EnumMap;
import java.util.Map;
import java.util.Random;

public class BrushStroke implements Stroke {
private static final float MIN_ANGLE_DETECTION_DISTANCE = 32;
    private static final int INITIAL_INTERPOLATED_POINTS = 128;
    private static final int INITIAL_SPACED_POINTS = 32;
    private static final int INITIAL_RESULT_POINTS = 32;
    private static final float MIN_INTERPOLATION_STEP = 8;

    /**
     * Xfermode instances cached per blending mode and shared by all strokes; getXferMode creates
     * each one on first request.
     */
    private static final Map<PorterDuff.Mode, Xfermode> mXferModes = new EnumMap<PorterDuff.Mode, Xfermode>(
            PorterDuff.Mode.class);

    private static Xfermode getXferMode(PorterDuff.Mode mode) {
        Xfermode ret = mXferModes.get(mode);
        if (ret == null) {
            ret = new PorterDuffXfermode(mode);
            mXferModes.put(mode, ret);
        }
        return ret;
    }

    /**
     * Brush settings. The name, mark and icon ids are required and checked; the other public
     * fields are tunable with the defaults shown. spacing, blendingMode and smudge are read in
     * reset, so changes to them apply at the next reset; most other fields are read as points
     * arrive or at draw time.
     */
    public static class Config {
        public final String name;
        public final BrushMark mark;
        public final BrushMark cursor;
        public final int iconResId;
        public final int smallIconResId;

        public int minWidth = 1;
        public int maxWidth = 100;
        public int width = 10;
        /**
         * Gap between stamps as a fraction; reset multiplies it by the mark's ratio.
         */
        public float spacing = 0.1f;
        public float opacity = 1;
        public float flow = 1;

        public boolean useDirection = false;
        public int defaultDirectionAngle = 0;

        public boolean angleJitter = false;
        public ScatterEngine scatterEngine = null;
        public ColorGenerator colorGenerator = null;
        public PorterDuff.Mode blendingMode = PorterDuff.Mode.SRC_OVER;

        public Bitmap texture = null;
        public float textureScale = 1;

        public float smudge = 0;

        /**
         * Divisor for the smudge sampler's scale and bounds; 1 samples unscaled.
         */
        public int sampleSize = 1;

        public boolean supportsColor = true;
        public boolean supportsRainbowMode = true;
        public boolean rainbowModeEnabled;
        public int spectrumVelocity = 1;

        /**
         * Pressure dynamics: 0 ignores pressure, while 1 scales fully, e.g. sizeDynamics 1 at
         * pressure 0.5 halves the radius.
         */
        public float flowDynamics = 0;
        public float sizeDynamics = 0;
        public float tiltSensitivity = 0;

        /**
         * This constructor sets no cursor, so drawCursor draws nothing for this brush.
         */
        public Config(String name, BrushMark mark, int iconResId, int smallIconResId) {
            if (name == null) throw new NullPointerException("name");
            if (mark == null) throw new NullPointerException("mark");
            if (iconResId <= 0) throw new IllegalArgumentException("iconResId");
            if (smallIconResId <= 0) throw new IllegalArgumentException("smallIconResId");
            this.name = name;
            this.mark = mark;
            this.cursor = null;
            this.iconResId = iconResId;
            this.smallIconResId = smallIconResId;
        }

        public Config(String name, BrushMark mark, BrushMark cursor,
                      int iconResId, int smallIconResId) {
            if (name == null) throw new NullPointerException("name");
            if (mark == null) throw new NullPointerException("mark");
            if (cursor == null) throw new NullPointerException("cursor");
            if (iconResId <= 0) throw new IllegalArgumentException("iconResId");
            if (smallIconResId <= 0) throw new IllegalArgumentException("smallIconResId");
            this.name = name;
            this.mark = mark;
            this.cursor = cursor;
            this.iconResId = iconResId;
            this.smallIconResId = smallIconResId;
        }
    }

    private final Paint mPaint = new Paint();
    private final Paint mTexturePaint = new Paint();
    private Config mConfig;

    private final Interpolator mInterpolator;
    private final StrokePointList mInterPoints;

    private SmudgeMark mSmudgeMark;
    private final Interpolator mSpacer;
    private final StrokePointList mSpacedPoints;
    private final StrokePointList mResultPoints;
    private Random mRandom;
    /**
     * Most recent raw input point; it is non-null between add and finish, which getCursorBounds
     * relies on.
     */
    private StrokePoint mLastKnownPoint = null;
    /**
     * Last stamped spaced point, where drawCursor places the cursor; it is allocated once per
     * stroke and set from each stamp.
     */
    private StrokePoint mLastOutputPoint = null;
    private RectF mBounds = new RectF(), mStampBounds = new RectF();
    private float mOpacity = 1;
    private final AngleDetector mAngleDetector;
    /**
     * True while the latest interpolated point had a detected direction; with useDirection, add
     * stamps nothing until it is.
     */
    private boolean mAngleDetected;

    private final Rect mCursorBounds = new Rect();
    private final RectF mCursorBoundsF = new RectF();

    private StrokeRenderer mRenderer;
    private Sampler mSampler;
    private Xfermode mXferMode;

    public BrushStroke(Config config) {
        mConfig = config;
        mAngleDetector = new AngleDetector(MIN_ANGLE_DETECTION_DISTANCE);
        mInterPoints = new StrokePointList(INITIAL_INTERPOLATED_POINTS);
        mSpacedPoints = new StrokePointList(INITIAL_SPACED_POINTS);
        mResultPoints = new StrokePointList(INITIAL_RESULT_POINTS);
        mRandom = new Random(0);
        mInterpolator = new QuadInterpolator(MIN_INTERPOLATION_STEP);
        // This step is replaced at once by the reset call below.
        mSpacer = new SpacingInterpolator(mConfig.spacing * mConfig.width *
                mConfig.mark.getRatio());
        mPaint.setFilterBitmap(true);
        mTexturePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        mTexturePaint.setFilterBitmap(true);
        mTexturePaint.setStyle(Paint.Style.FILL);
        reset();
    }

    public void setRenderer(StrokeRenderer renderer) {
        mRenderer = renderer;
    }

    public void setConfig(Config config) {
        mConfig = config;
        mTexturePaint.setShader(null);
        reset();
    }

    /**
     * Prepares for a new stroke with the current config and drops any points held from the
     * previous stroke.
     */
    @Override
    public void reset() {
        mLastKnownPoint = null;
        mLastOutputPoint = null;
        if (mRenderer != null) mRenderer.reset();

        float spacing = mConfig.spacing * mConfig.mark.getRatio();
        // The interpolation step follows stamp spacing but never drops below 8: width 10, spacing
        // 0.1 and ratio 1 give 0.25, so the step is 8; width 400 and spacing 0.5 give 50.
        mInterpolator.setStep(Math.max(MIN_INTERPOLATION_STEP, mConfig.width * spacing / 4));
        mInterpolator.reset();
        mInterPoints.clear();
        mSpacer.setStep(spacing);
        mSpacer.reset();
        // Reseeding makes angle jitter repeat the same sequence on each stroke.
        mRandom.setSeed(0);
        mBounds.setEmpty();
        mXferMode = getXferMode(mConfig.blendingMode);
        mAngleDetected = false;
        mAngleDetector.reset();

        if (mConfig.scatterEngine != null) {
            mConfig.scatterEngine.reset();
        }

        // The shader is built only once; setConfig clears it so that a new config's texture is
        // picked up.
        if (mConfig.texture != null && mTexturePaint.getShader() == null) {
            Shader shader = new BitmapShader(mConfig.texture,
                    Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            mTexturePaint.setShader(shader);
            Matrix matrix = new Matrix();
            matrix.setScale(mConfig.textureScale, mConfig.textureScale);
            mTexturePaint.getShader().setLocalMatrix(matrix);
        }

        // For smudging, the sampler is bound only if setTarget was called before this reset, and
        // the spacing step is set to 0.
        if (mConfig.smudge > 0) {
            if (mSmudgeMark == null) {
                mSmudgeMark = new SmudgeMark();
            } else {
                mSmudgeMark.reset();
            }
            if (mSampler != null) {
                mSmudgeMark.setTarget(mScaledStrokeSampler);
            } else {
                mSmudgeMark.setTarget(null);
            }
            mSmudgeMark.setStrength(mConfig.smudge);
            mSpacer.setStep(0);
            mSpacer.reset();
        } else {
            mSmudgeMark = null;
            mConfig.mark.reset();
        }
    }

    @Override
    public RectF getBounds() {
        return mBounds;
    }

    @Override
    public boolean isEraser() {
        return mConfig.blendingMode == PorterDuff.Mode.DST_OUT;
    }

    /**
     * Points reach the renderer only after they are interpolated, sized and spaced; with
     * useDirection they are held in mInterPoints until a direction is known.
     */
    @Override
    public void add(StrokePoint point) {
        // start marks the first new point, since mInterPoints may still hold points kept back by
        // earlier calls.
        int start = mInterPoints.size();
        mInterpolator.process(point, mInterPoints);

        mLastKnownPoint = point;
        if (mConfig.useDirection) {
            int end = mInterPoints.size();
            for (int i = start; i < end; i++) {
                StrokePoint strokePoint = mInterPoints.get(i);
                if (mAngleDetector.process(strokePoint.x, strokePoint.y)) {
                    strokePoint.angle = mAngleDetector.getAngle() + mConfig.defaultDirectionAngle;
                    // On first detection, the held earlier points take this point's angle and
                    // pressure, so the start of the stroke is stamped in the same direction.
                    if (!mAngleDetected) {
                        for (int j = 0; j < i; j++) {
                            mInterPoints.get(j).angle = strokePoint.angle;
                            mInterPoints.get(j).pressure = strokePoint.pressure;
                        }
                        mAngleDetected = true;
                    }
                } else {
                    // Any point without a detected direction holds the batch back again, including
                    // after a sharp turn resets the detector.
                    mAngleDetected = false;
                }
            }
            if (!mAngleDetected) {
                return;
            }
        }

        mSpacedPoints.clear();
        int end = mInterPoints.size();
        for (int i = 0; i < end; i++) {
            StrokePoint strokePoint = mInterPoints.get(i);
            int start1 = mSpacedPoints.size();
            // Radius comes from width and pressure: width 20, pressure 0.5 and sizeDynamics 1 give
            // 10 × 0.5 = 5.
            strokePoint.radius = mConfig.width / 2.0f;
            strokePoint.radius *= (1.0f - (1.0f - strokePoint.pressure) *
                    mConfig.sizeDynamics);

            // When tiltSensitivity is positive, tilt above π/3 widens the mark linearly: a tilt of
            // π/2 gives factor 0.5 and a radius × 3.
            if (mConfig.tiltSensitivity > 0) {
                double offset = Math.PI / 3;
                if (strokePoint.tilt > offset) {
                    float tiltFactor = (float)((strokePoint.tilt - offset) / offset);
                    strokePoint.radius *= (1.0f + 4 * tiltFactor);
                }
            }

            mSpacer.process(strokePoint, mSpacedPoints);
            int end1 = mSpacedPoints.size();
            // Spaced points inherit the angle of the interpolated point that produced them.
            for (int j = start1; j < end1; j++) {
                mSpacedPoints.get(j).angle = strokePoint.angle;
            }
        }

        end = mSpacedPoints.size();
        for (int i = 0; i < end; i++) {
            // Every spaced point gets the velocity of the latest raw point, which drives smudge
            // strength in drawPoint.
            mSpacedPoints.get(i).velocity = mLastKnownPoint.velocity;
            drawPoint(mSpacedPoints.get(i));
            if (mLastOutputPoint == null) {
                mLastOutputPoint = new StrokePoint();
            }
            mLastOutputPoint.set(mSpacedPoints.get(i));
        }
        // Because the list is cleared here, only held-back points survive between calls.
        mInterPoints.clear();
    }

    /**
     * Ends input. With useDirection, if nothing was stamped yet, the first held point is stamped
     * at full radius so that a short tap still leaves a mark.
     */
    @Override
    public void finish() {
        mLastKnownPoint = null;
        if ((mConfig.useDirection) && (mInterPoints.size() > 0) && (mLastOutputPoint == null)) {
            StrokePoint point = mInterPoints.get(0);
            point.radius = mConfig.width / 2.0f;
            drawPoint(point);
        }
    }

    /**
     * Stamps one spaced point, which the scatter engine may expand into several.
     */
    private void drawPoint(StrokePoint point0) {
        if (mConfig.colorGenerator != null) {
            point0.color = mConfig.colorGenerator.nextColor();
        }

        mResultPoints.clear();
        if (mConfig.scatterEngine != null) {
            mConfig.scatterEngine.addPoint(point0, mResultPoints);
        } else {
            mResultPoints.add(point0);
        }

        int count = mResultPoints.size();
        for (int i = 0; i < count; i++) {
            StrokePoint point = mResultPoints.get(i);
            // Flow scales the alpha: alpha 255 and flow 0.5 give round(127.5) = 128, which is
            // written back into the top byte of the colour.
            float flow = mConfig.flow * (1.0f - (1.0f - point.pressure) *
                    mConfig.flowDynamics);

            if (flow != 1) {
                int opacity = Math.min(255, Math.round(Color.alpha(point.color) * flow));
                point.color = (opacity << 24) | (point.color & 0x00FFFFFF);
            }

            if (mConfig.angleJitter) {
                point.angle = mRandom.nextFloat() * 360;
            }

            if (mRenderer != null) {
                if (mSmudgeMark != null) {
                    // Smudge strength follows speed: flow 1 at velocity 750 gives 0.5; a zero
                    // velocity keeps the previous strength.
                    if (point0.velocity > 0) {
                        mSmudgeMark.setStrength(flow * point0.velocity / 1500);
                    }
                    mRenderer.stamp(mSmudgeMark, point, mStampBounds);
                } else {
                    mRenderer.stamp(mConfig.mark, point, mStampBounds);
                }
                // mBounds is refreshed from the renderer after each stamp, so draw sees the area
                // stamped so far.
                mRenderer.getBounds(mBounds);
            }
        }
    }

    /**
     * Presents mSampler at 1/sampleSize scale: sampleSize 2 halves the drawn content, and bounds
     * (10, 10, 101, 51) become (5, 5, 50, 25) by integer division.
     */
    private final Sampler mScaledStrokeSampler = new Sampler() {
        final Rect mBounds = new Rect();

        @Override
        public void sample(Canvas canvas) {
            if (mConfig.sampleSize == 1) {
                mSampler.sample(canvas);
            } else {
                canvas.save();
                canvas.scale(1 / (float) mConfig.sampleSize, 1 / (float) mConfig.sampleSize);
                mSampler.sample(canvas);
                canvas.restore();
            }
        }

        @Override
        public Rect getBounds() {
            mBounds.set(mSampler.getBounds());
            mBounds.left /= mConfig.sampleSize;
            mBounds.top /= mConfig.sampleSize;
            mBounds.right /= mConfig.sampleSize;
            mBounds.bottom /= mConfig.sampleSize;
            return mBounds;
        }
    };

    /**
     * Nothing is drawn before the first stamp or while no renderer is set.
     */
    @Override
    public void draw(Canvas canvas, SelectedRegion selectedRegion) {
        if (mRenderer == null || mBounds.isEmpty()) return;

        // Multiplying by 256 and clamping maps full opacity to 255; an opacity product of 0.5
        // gives 128.
        mPaint.setAlpha(Math.min(255, (int) (mOpacity * mConfig.opacity * 256)));
        mPaint.setXfermode(mXferMode);

        final RectF selectedRegionBounds;
        if (selectedRegion != null && !selectedRegion.isEmpty()) {
            selectedRegionBounds = selectedRegion.getBounds();
        } else {
            selectedRegionBounds = null;
        }

        // Skips rendering when a selection exists and its bounds miss the stroke bounds.
        if (selectedRegionBounds == null || RectF.intersects(mBounds, selectedRegionBounds)) {
            if (mConfig.texture != null) {
                // The texture path renders into a layer and multiplies the texture over the stroke
                // bounds; opacity and blending apply only when the layer is composited on restore.
                canvas.saveLayer(null, mPaint, Canvas.ALL_SAVE_FLAG);
                mRenderer.render(canvas, selectedRegion, null);
                canvas.drawRect(mBounds, mTexturePaint);
                canvas.restore();
            } else {
                mRenderer.render(canvas, selectedRegion, mPaint);
            }
        }
    }

    /**
     * Also records the cursor's drawn bounds in mCursorBoundsF for getCursorBounds.
     */
    @Override
    public void drawCursor(Canvas canvas) {
        if (mLastOutputPoint != null && mConfig.cursor != null) {
            mConfig.cursor.draw(canvas, mLastOutputPoint, mCursorBoundsF);
        }
    }

    @Override
    public Rect getCursorBounds() {
        // Bounds come from the last drawCursor call, and they are empty once finish or reset
        // clears mLastKnownPoint.
        if (mLastKnownPoint != null && mConfig.cursor != null) {
            mCursorBoundsF.roundOut(mCursorBounds);
        } else {
            mCursorBounds.setEmpty();
        }
        return mCursorBounds;
    }

    public void setOpacity(float opacity) {
        mOpacity = opacity;
    }

    public void setTarget(Sampler sampler) {
        mSampler = sampler;
    }

    /**
     * E.g. a brush named pencil in rainbow mode yields pencil_stroke_rb.
     */
    @Override
    public String getStrokeInfo() {
        String res = mConfig.name + "_stroke";
        if (mConfig.rainbowModeEnabled) {
            res += ("_rb");
        }
        return res;
    }
}
