/*
 * Overlay view that draws overscroll glows along its left and right sides using two platform
 * EdgeEffect objects. A caller creates either glow with addEffectLeft or addEffectRight, then
 * feeds drag distances to the onPull methods, fling velocities to the onAbsorb methods, and calls
 * onRelease when the gesture ends; each pull or absorb triggers a redraw. draw rotates the canvas
 * so that each glow, which EdgeEffect paints along a top edge, lies on a vertical side, and it
 * keeps scheduling frames while a glow is still animating.
 */
package com.bralelio.appimage.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EdgeEffect;

/**
 * A placeholder for EdgeEffect
 */
public class EdgeEffectView extends View {
    private EdgeEffect mEdgeLeft;
    private EdgeEffect mEdgeRight;
    /**
     * Kept so that effects created later by the addEffect methods use the same context.
     */
    private Context mContext;

    public EdgeEffectView(Context context) {
        super(context);
        mContext = context;
    }

    public EdgeEffectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public EdgeEffectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EdgeEffectView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        // Sizes are passed as (height, width) because the glows are drawn turned by 90 degrees, so
        // each effect's width runs along the view's height.
        if(mEdgeLeft != null)
            mEdgeLeft.setSize(h, w);
        if(mEdgeRight != null)
            mEdgeRight.setSize(h, w);
    }

    public void addEffectLeft() {
        mEdgeLeft = new EdgeEffect(mContext);
        // If this is called before layout, both sizes are 0 until onSizeChanged updates them.
        mEdgeLeft.setSize(getHeight(), getWidth());
    }

    public void addEffectRight() {
        mEdgeRight = new EdgeEffect(mContext);
        mEdgeRight.setSize(getHeight(), getWidth());
    }

    public void removeEffects() {
        mEdgeLeft = null;
        mEdgeRight = null;
    }

    public boolean hasLeftEffect() {
        // Returns false while the view is INVISIBLE or GONE, even if an effect exists.
        return getVisibility() == View.VISIBLE && mEdgeLeft != null;
    }

    public boolean hasRightEffect() {
        return getVisibility() == View.VISIBLE && mEdgeRight != null;
    }

    public void onPullLeft(float deltaDistance) {
        if(mEdgeLeft != null) {
            // The pull is given as a fraction of the view width and clamped to [-1, 1]; for
            // example, 150 px on a 600 px wide view gives 0.25.
            float displacement = deltaDistance / getWidth();
            displacement = Math.min(Math.max(-1f, displacement), 1f);
            mEdgeLeft.onPull(displacement);
            // The opposite glow is released so that it fades while this side is pulled.
            onRelease(mEdgeRight);
            invalidate();
        }
    }

    public void onPullRight(float deltaDistance) {
        if(mEdgeRight != null) {
            float displacement = deltaDistance / getWidth();
            displacement = Math.min(Math.max(-1f, displacement), 1f);
            mEdgeRight.onPull(displacement);
            onRelease(mEdgeLeft);
            invalidate();
        }
    }

    public void onAbsorbLeft(float velocity) {
        if(mEdgeLeft != null) {
            // EdgeEffect.onAbsorb takes an int velocity; the sign is dropped because the side is
            // already chosen by which method is called.
            mEdgeLeft.onAbsorb((int)Math.abs(velocity));
            onRelease(mEdgeRight);
            invalidate();
        }
    }

    public void onAbsorbRight(float velocity) {
        if(mEdgeRight != null) {
            mEdgeRight.onAbsorb((int)Math.abs(velocity));
            onRelease(mEdgeLeft);
            invalidate();
        }
    }

    public void onRelease() {
        onRelease(mEdgeLeft);
        onRelease(mEdgeRight);
    }

    private void onRelease(EdgeEffect edge) {
        // Only glows that are still animating are released.
        if(edge != null && !edge.isFinished()) {
            edge.onRelease();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int height = getHeight();
        int width = getWidth();
        if(mEdgeLeft != null && !mEdgeLeft.isFinished()) {
            // Saving and restoring the canvas keeps this rotation and translation from affecting
            // the right glow and any later drawing.
            int restoreCount = canvas.save();
            canvas.rotate(270f);
            canvas.translate(-height, 0);
            // EdgeEffect.draw returns true while the animation needs more frames, so another frame
            // is scheduled.
            if(mEdgeLeft.draw(canvas)) {
                postInvalidateOnAnimation();
            }
            canvas.restoreToCount(restoreCount);
        }
        if(mEdgeRight != null && !mEdgeRight.isFinished()) {
            int restoreCount = canvas.save();
            canvas.rotate(90f);
            canvas.translate(0, -width);
            if(mEdgeRight.draw(canvas)) {
                postInvalidateOnAnimation();
            }
            canvas.restoreToCount(restoreCount);
        }
    }
}
