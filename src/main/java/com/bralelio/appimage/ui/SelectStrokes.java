/*
 * Holds the selection state of a sketch editor: the chosen tool and mode, the magic tool's
 * tolerance and the current selected region. getStroke hands out one lazily built, reused stroke
 * per tool, set up from the dimension resources read in the constructor and from the current
 * tolerance and sampler. The spinner adapter and item listener built here drive setTool, which
 * asks the tool shower to show the tolerance slider only for the magic tool. When the move tool is
 * active and a region is set, onTouchEvent turns one-finger drags into offsets and two-finger
 * pinches into scaling of that region, invalidating only the area it touched.
 */
package com.bralelio.appimage.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.drawing.SelectFreehandStroke;
import com.bralelio.appimage.drawing.SelectMagicStroke;
import com.bralelio.appimage.drawing.SelectShapeStroke;
import com.bralelio.appimage.drawing.SelectedRegion;
import com.bralelio.appimage.drawing.Stroke;
import com.bralelio.appimage.model.Sketch;
import com.bralelio.appimage.tools.SingleSliderTool;
import com.bralelio.appimage.tools.ToolShower;
import com.bralelio.appimage.tools.ToolsDetailedView;
import com.bralelio.appimage.utils.CollectionUtils;

/**
 * Manages the selection tools, their strokes and moving/scaling of the selected region.
 */
public class SelectStrokes {

    public enum Mode {
        ADD, REMOVE, NEW
    }

    /**
     * Each tool carries a flag and three icon resources: dark, light and active. Only MOVE sets
     * the flag, which lets onTouchEvent consume gestures itself instead of leaving them to a
     * stroke.
     */
    public enum Tool {
        FREEHAND(false, R.drawable.ic_editor_select_freehand_dark, R.drawable.ic_editor_select_freehand_light, R.drawable.ic_editor_select_freehand_active),
        RECTANGLE(false, R.drawable.ic_editor_select_rectangle_dark, R.drawable.ic_editor_select_rectangle_light, R.drawable.ic_editor_select_rectangle_active),
        ELLIPSE(false, R.drawable.ic_editor_select_ellipse_dark, R.drawable.ic_editor_select_ellipse_light, R.drawable.ic_editor_select_ellipse_active),
        MAGIC(false, R.drawable.ic_editor_select_magic_dark, R.drawable.ic_editor_select_magic_light, R.drawable.ic_editor_select_magic_active),
        MOVE(true, R.drawable.ic_editor_move_dark, R.drawable.ic_editor_select_magic_dark, R.drawable.ic_editor_move_active);
        private boolean internalTouchHandling;
        private int darkIconRes;
        private int lightIconRes;
        private int activeIconRes;
        Tool(boolean internalTouchHandling, @DrawableRes int darkIconRes, @DrawableRes int lightIconRes, @DrawableRes int activeIconRes) {
            this.internalTouchHandling = internalTouchHandling;
            this.darkIconRes = darkIconRes;
            this.lightIconRes = lightIconRes;
            this.activeIconRes = activeIconRes;
        }
    }


    public interface SelectStroke extends Stroke {
        /**
         * onResult defaults to doing nothing, so implementers only have to supply onFinished.
         */
        interface OnFinishedCallback {
            default void onResult() {}
            void onFinished();
        }
        // Finishes the stroke in the background, then reports on the main thread
        default void finish(SelectStroke.OnFinishedCallback callback) {
            SelectStrokeDefaults.finish(this, callback);
        }
        Path getPath();
    }

    /**
     * Scratch objects reused on every touch event: the matrix for pinch scaling, two rectangles
     * for the bounds before and after, and an integer rectangle for invalidation.
     */
    private final Matrix mMatrix = new Matrix();

    private final RectF mRectF = new RectF(), mRectF2 = new RectF();
    private final Rect mRect = new Rect();

    private final float mStrokeWidth;
    private final float mDashLength;
    private final float mGapLength;

    private final SketchView mSketchView;
    private final Sketch mSketch;
    private final Stroke.Sampler mSampler;

    private ToolShower mShower;
    private SingleSliderTool mSliderUITool;

    private SelectFreehandStroke mFreehandStroke;
    private SelectShapeStroke mShapeStroke;
    private SelectMagicStroke mMagicStroke;

    private Mode mMode = Mode.NEW;
    private Tool mTool = Tool.FREEHAND;

    private SelectedRegion mSelectedRegion;

    /**
     * Kept as a 0..1 fraction of the 0..255 slider range; 0.25 * 255 = 63.75 rounds to 64 in
     * getTolerance.
     */
    private float mTolerance = 0.25F; // 64 out of 255

    /**
     * Pinch distance from the last pointer event, and the last position of the single tracked
     * finger, both in view coordinates.
     */
    private float mPrevDistance;
    private float mLastX, mLastY;

    public SelectStrokes(SketchView sketchView, Sketch sketch, Stroke.Sampler sampler) {
        mSketchView = sketchView;
        mSketch = sketch;
        mSampler = sampler;

        Resources res = sketchView.getContext().getResources();
        mStrokeWidth = sketchView.getContext().getResources().getDimension(R.dimen.select_stroke_width);
        mDashLength = res.getDimension(R.dimen.select_stroke_dash_length);
        mGapLength = res.getDimension(R.dimen.select_stroke_gap_length);
    }

    public Mode getMode() {
        return mMode;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public Tool getTool() {
        return mTool;
    }

    public void setTool(Tool tool) {
        mTool = tool;

        // The slider is passed only for MAGIC; every other tool passes null. Nothing happens until
        // setToolShower has supplied a shower.
        if (mShower != null) mShower.showTool((mTool == Tool.MAGIC) ? mSliderUITool : null);
    }

    public void setSelectedRegion(SelectedRegion selectedRegion) {
        mSelectedRegion = selectedRegion;
    }

    public void setTolerance(int tolerance) {
        // Clamps before scaling, so 300 becomes 255 and gives 1.0, and -5 becomes 0 and gives 0.0.
        mTolerance = Math.min(Math.max(0, tolerance), 255) / 255.0F;

        // An existing magic stroke is updated right away. A new one picks the value up in
        // getStroke.
        if (mMagicStroke != null) mMagicStroke.setTolerance(mTolerance);
    }

    public int getTolerance() {
        return Math.round(mTolerance * 255);
    }

    public void setToolShower(ToolsDetailedView toolsDetailedView, ToolShower callback) {
        // The slider is built only on the first call. Later calls just swap the shower, and the
        // slider keeps the ToolsDetailedView it was built with.
        if (mSliderUITool == null) {
            SingleSliderTool tool = SingleSliderTool.builder(toolsDetailedView.getContext(), toolsDetailedView)
                    .withLabel(R.string.sketch_tolerance)
                    .withRange(0, 255)
                    .withListener((t, value) -> setTolerance(value))
                    .build();
            // Starts the slider at the current tolerance, so a value set before this call is not
            // lost.
            tool.setValue(getTolerance());
            mSliderUITool = tool;
        }
        mShower = callback;
    }

    @Nullable
    public SelectStroke getStroke() {
        // Each tool keeps one stroke instance across calls, so callers get the same object back
        // each time. MOVE matches no case and falls through to null.
        switch (mTool) {
            case FREEHAND:
                if (mFreehandStroke == null) mFreehandStroke = new SelectFreehandStroke(mStrokeWidth, mDashLength, mGapLength);
                return mFreehandStroke;
            case RECTANGLE:
            case ELLIPSE:
                if (mShapeStroke == null) mShapeStroke = new SelectShapeStroke(mStrokeWidth, mDashLength, mGapLength);
                // RECTANGLE and ELLIPSE share one stroke, so its shape is reset on every call to
                // match the current tool.
                mShapeStroke.setShape(mTool);
                return mShapeStroke;
            case MAGIC:
                if (mMagicStroke == null) mMagicStroke = new SelectMagicStroke();
                // The sampler and tolerance are reapplied on every call, not only when the stroke
                // is first created.
                mMagicStroke.setSampler(mSampler);
                mMagicStroke.setTolerance(mTolerance);
                return mMagicStroke;

        }
        return null;
    }

    public ArrayAdapter<Tool> createToolsAdapter(final Context context) {
        ArrayAdapter<Tool> adapter = new ArrayAdapter<Tool>(context, android.R.layout.simple_spinner_dropdown_item) {
            @Override @NonNull
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                // Recycles the given view, assuming it is an ImageView made here. While MOVE is
                // active the collapsed view shows the dark icon, otherwise the active one.
                convertView = (convertView != null) ? convertView : new ImageView(getContext());
                Tool tool = getItem(position);
                @DrawableRes
                int res = (mTool != Tool.MOVE) ? tool.activeIconRes : tool.darkIconRes;
                ImageView imageView = (ImageView) convertView;
                imageView.setImageResource(res);
                return imageView;
            }
            @Override
            public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                convertView = (convertView != null) ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.select_tool_dropdown_item, parent, false);
                Tool tool = getItem(position);
                @DrawableRes
                int res = (mTool == tool) ? tool.activeIconRes : tool.lightIconRes;
                ImageView imageView = convertView.findViewById(R.id.image);
                imageView.setImageResource(res);
                return imageView;
            }
            @Override
            public long getItemId(int position) {
                // Ids are positions, and the item list is fixed once built, so stable ids hold.
                return position;
            }
            @Override
            public boolean hasStableIds() {
                return true;
            }
        };
        // MOVE is never added, so it cannot be picked from this spinner.
        adapter.addAll(Tool.FREEHAND, Tool.RECTANGLE, Tool.ELLIPSE, Tool.MAGIC);
        return adapter;
    }

    public AdapterView.OnItemSelectedListener createToolsSelectedListener(@Nullable final CollectionUtils.Consumer<Tool> callback) {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Sets the tool first, so the callback receives the tool that is now active.
                setTool((Tool) parent.getItemAtPosition(position));
                if (callback != null) callback.apply(mTool);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the event to the caller. Returning true at the end consumes every
        // event while MOVE is active and a region exists.
        if (!mTool.internalTouchHandling || mSelectedRegion == null) return false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The starting pinch distance is recorded only when the second finger lands. A
                // third finger does not reset it.
                if (event.getPointerCount() == 2) {
                    float dx = event.getX(0) - event.getX(1);
                    float dy = event.getY(0) - event.getY(1);
                    mPrevDistance = (float) Math.sqrt(dx * dx + dy * dy);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerCount() == 2) {
                    // The pointer that stays down becomes the drag anchor, so the next one-finger
                    // move does not jump. Lifting index 0 anchors on index 1; lifting any other
                    // index anchors on index 0.
                    int out = (event.getActionIndex() == 0) ? 1 : 0;
                    mLastX = event.getX(out);
                    mLastY = event.getY(out);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1) {
                    float dx = event.getX() - mLastX;
                    float dy = event.getY() - mLastY;
                    mLastX = event.getX();
                    mLastY = event.getY();

                    moveSelectedRegion(dx, dy);
                } else {
                    // With two or more fingers, only pointers 0 and 1 set the pinch distance. Each
                    // move scales by the ratio to the previous distance, then stores the new one.
                    float dx = event.getX(0) - event.getX(1);
                    float dy = event.getY(0) - event.getY(1);
                    float distance = (float) Math.sqrt(dx * dx + dy * dy);
                    zoomSelectedRegion(distance, mPrevDistance);
                    mPrevDistance = distance;
                }
                break;
            default:
                break;
        }

        return true;
    }

    private void moveSelectedRegion(float dx, float dy) {
        float zoomFactor = mSketchView.getZoomFactor();
        double angle = Math.toRadians(mSketchView.getCanvasRotation());
        // Rotates the screen delta by the canvas rotation, then divides by the zoom to get sketch
        // units. With zoom 2 and no rotation, a 10 px drag moves the region 5 units.
        double rotatedDx = dx * Math.cos(angle) - dy * Math.sin(angle);
        double rotatedDy = dx * Math.sin(angle) + dy * Math.cos(angle);
        float offsetX = (float) (rotatedDx / zoomFactor);
        float offsetY = (float) (rotatedDy / zoomFactor);
        mSelectedRegion.offset(offsetX, offsetY);
        mSelectedRegion.getBounds(mRectF);
        // Grows the new bounds by the offset and the stroke width, so the old position and the
        // dashed outline are repainted as well.
        mRectF.inset(-Math.abs(offsetX) - mStrokeWidth, -Math.abs(offsetY) - mStrokeWidth);
        mRectF.roundOut(mRect);
        mSketchView.invalidate(mRect);
    }

    private void zoomSelectedRegion(float distance, float prevDistance) {
        // Equal distances would give scale 1, so the transform and redraw are skipped.
        if (distance == prevDistance) return;
        final RectF bounds = mRectF;
        mSelectedRegion.getBounds(bounds);

        float scale = distance / prevDistance;
        // minSize is the region's smaller side. maxSize is the sketch width when the region is
        // narrower than it is tall, otherwise the sketch height.
        float minSize = (bounds.width() < bounds.height()) ? bounds.width() : bounds.height();
        float maxSize = (bounds.width() < bounds.height()) ? mSketch.getWidth() : mSketch.getHeight();
        // With a smaller side of 40 and scale 0.5, 20 is below 30, so the scale becomes 0.75 and
        // the side ends at exactly 30.
        if (minSize * scale < 30) { // keep the smaller dimension at least 30
            scale = 30 / minSize;
        } else if (maxSize * 1.2F < minSize * scale) { // keep it at most 20% larger than the sketch
            scale = (maxSize * 1.2F) / minSize;
        }

        mMatrix.reset();
        // Scales about the centre of the old bounds, so the region grows or shrinks in place.
        mMatrix.postScale(scale, scale, bounds.centerX(), bounds.centerY());
        mSelectedRegion.withPath(path -> path.transform(mMatrix));
        mSelectedRegion.getBounds(mRectF2);
        // bounds is mRectF, so the union covers both the old and new extents in one rectangle for
        // invalidation.
        bounds.union(mRectF2);

        bounds.inset(-mStrokeWidth, -mStrokeWidth);
        bounds.roundOut(mRect);
        mSketchView.invalidate(mRect);
    }

}
