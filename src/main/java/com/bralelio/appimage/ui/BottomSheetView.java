package com.bralelio.appimage.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.OverScroller;
import android.widget.TextView;

import com.bralelio.appimage.R;

/**
 * Bottom Sheet view to be used to present a bottom sheet dialog.
 */
public class BottomSheetView extends LinearLayout {
    /**
     * The sheet's position is the translationY of mRoot, where larger values sit lower.
     * getZeroPosition() is fully open and getStartPosition() is the resting position, and drags
     * keep the sheet between the two.
     */
    private static final String SUPERSTATE_KEY = "bottomsheetview:super_state";
    private static final String POSITION_KEY = "bottomsheetview:position";
    private static final int RESTORE_START = 0;
    private static final int RESTORE_TOP = 1;

    private View mRoot;
    private FrameLayout mContainer;
    private TextView mTitle;

    private boolean mIsDragging;
    private boolean mWasDragging;
    private float mLastTouchY;
    private int mFlingMinVelocity;
    private int mFlingMaxVelocity;
    private int mTouchSlop;
    private int mRestorePosition = RESTORE_START;
    private int mMinPosition;
    private ContentAtOriginCallback mCallback;
    private VelocityTracker mVelocityTracker;
    private View mContent;
    private OverScroller mScroller;

    public BottomSheetView(Context context) {
        super(context);
        init(context, null);
    }

    public BottomSheetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public BottomSheetView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(21)
    public BottomSheetView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Every constructor ends here, so layout, touch handling and the one-shot opening animation
     * are set up the same way whatever the inflation path.
     */
    private void init(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final View rootView = inflate(context, R.layout.bottom_sheet_view, this);

        mRoot = findViewById(R.id.root);
        mTitle = (TextView) rootView.findViewById(R.id.bottom_sheet_title);
        mContainer  = (FrameLayout) rootView.findViewById(R.id.bottom_sheet_container);

        // Returning true consumes touches on the sheet body and title, so they stop there instead
        // of passing up to parents.
        OnTouchListener touchConsumer = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        };

        mRoot.setOnTouchListener(touchConsumer);
        mTitle.setOnTouchListener(touchConsumer);

        // Returning false lets this view's own onTouchEvent still handle touches outside the sheet
        // body.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        // The scroller drives settle and fling animations, and computeScroll() copies its values
        // onto mRoot.
        mScroller = new OverScroller(context, AnimationUtils.loadInterpolator(context, android.R.interpolator.accelerate_quint));

        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        mTouchSlop = configuration.getScaledTouchSlop();
        mFlingMinVelocity = configuration.getScaledMinimumFlingVelocity();
        mFlingMaxVelocity = configuration.getScaledMaximumFlingVelocity();
        mVelocityTracker = VelocityTracker.obtain();

        // Without attributes, the maximum width and minimum visible height fall back to 0 and the
        // background color to white.
        TypedArray typedArray = attrs != null ? context.obtainStyledAttributes(attrs, R.styleable.BottomSheetView) : null;

        int backgroundColor = typedArray != null ? typedArray.getColor(R.styleable.BottomSheetView_sheetBackgroundColor, Color.WHITE) : Color.WHITE;
        final int maxWidth = typedArray != null ? typedArray.getDimensionPixelSize(R.styleable.BottomSheetView_sheetMaxWidth, 0) : 0;
        final int minHeight = typedArray != null ? typedArray.getDimensionPixelSize(R.styleable.BottomSheetView_sheetMinHeight, 0) : 0;

        if (typedArray != null) {
            // A TypedArray must be recycled once it has been read.
            typedArray.recycle();
        }

        mRoot.setBackgroundColor(backgroundColor);

        // Runs once, after the first layout when sizes are known. The listener removes itself so
        // later layouts do not restart the opening animation.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (maxWidth > 0) {
                    ViewGroup.LayoutParams params = getLayoutParams();

                    // The width is only ever narrowed, and setLayoutParams requests another
                    // layout.
                    if (getWidth() > maxWidth) {
                        params.width = maxWidth;
                    }

                    setLayoutParams(params);
                }

                if (minHeight > 0) {
                    // Places the start so that minHeight pixels of the sheet show above the bottom
                    // edge. Example: height 1200 and minHeight 300 give 900, though
                    // getStartPosition() still caps this at 700.
                    mMinPosition = getHeight() - minHeight;
                }

                // The sheet starts fully below the view and animates up at the maximum upward
                // velocity, which gives the shortest opening duration. RESTORE_TOP reopens it
                // fully.
                mRoot.setTranslationY(getHeight());
                smoothScrollTo(mRestorePosition == RESTORE_START ? getStartPosition() : getZeroPosition(), -mFlingMaxVelocity);
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Intercepts vertical drags to move the sheet before children see them. When handled is true
     * the event is not passed on to children.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean handled = false;
        final int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            // A new gesture must not inherit velocity from the previous one.
            mVelocityTracker.clear();
        }

        mVelocityTracker.addMovement(event);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mLastTouchY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                // Dragging needs a callback that reports the content at its top, so with no
                // callback the sheet never drags.
                if (mCallback != null && mCallback.isAtOrigin(mContent)) {
                    // mLastTouchY only advances while dragging. Before a drag starts, deltaY is
                    // therefore measured from the ACTION_DOWN point, and the slop test covers the
                    // whole movement.
                    final float deltaY = event.getY() - mLastTouchY;

                    // Upward drags are taken only while the sheet is below its open position.
                    // Downward drags are always taken once past the slop.
                    if ((Math.abs(deltaY) > mTouchSlop || mIsDragging) && ((deltaY < 0 && mRoot.getTranslationY() > getZeroPosition()) || deltaY > 0)) {
                        handled = true;
                        if (!mIsDragging) {
                            mIsDragging = true;
                            mWasDragging = true;

                            // Since starting a drag counts as a cancellation for all views, send ACTION_CANCEL to all children
                            final MotionEvent cancelEvent = MotionEvent.obtain(event);
                            cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                            super.dispatchTouchEvent(cancelEvent);
                            cancelEvent.recycle();
                        }

                        performDrag(deltaY);
                        mLastTouchY = event.getY();
                    } else if (mIsDragging) {
                        // Dragging stopped; send a fresh ACTION_DOWN so the children resume tracking the gesture
                        mIsDragging = false;
                        final MotionEvent downEvent = MotionEvent.obtain(event);
                        downEvent.setAction(MotionEvent.ACTION_DOWN);
                        super.dispatchTouchEvent(downEvent);
                        downEvent.recycle();
                    }
                }

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsDragging) {
                    handled = true;

                    // Velocity is in pixels per second, and negative values mean upward.
                    mVelocityTracker.computeCurrentVelocity(1000);
                    final float vel = mVelocityTracker.getYVelocity();

                    // A fast fling goes to the end in its direction. A slow release opens the
                    // sheet when it is above half the start position and otherwise returns it to
                    // the start; with a start of 700, that threshold is 350.
                    if (Math.abs(vel) > mFlingMinVelocity) {
                        smoothScrollTo(vel < 0 ? getZeroPosition() : getStartPosition(), vel);
                    } else {
                        final float startPosition = getStartPosition();
                        smoothScrollTo(mRoot.getTranslationY() < startPosition / 2 ? getZeroPosition() : startPosition, 0);
                    }
                } else {
                    // If a drag ended earlier in this gesture, the release is still swallowed so
                    // children do not treat it as a tap.
                    handled = mWasDragging;
                }

                resetTouch();
                break;
        }

        // While the finger moves the sheet, any running settle animation is stopped so it does not
        // fight the drag.
        if (mIsDragging) {
            mScroller.abortAnimation();
        }

        return handled || super.dispatchTouchEvent(event);
    }

    /**
     * Passing true skips the bottom clamp, which the opening animation needs because it starts
     * below the start position. With the clamp on, a start position above the zero position leaves
     * the sheet at zero.
     */
    private void performDrag(float deltaY, boolean... disregardBottom) {
        float newPosition;
        if (disregardBottom != null && disregardBottom.length > 0 && disregardBottom[0]) {
            //Only clamp top
            newPosition = Math.max(getZeroPosition(), mRoot.getTranslationY() + deltaY);
        } else {
            //Clamp top and bottom
            newPosition = Math.max(getZeroPosition(), Math.min(mRoot.getTranslationY() + deltaY, getStartPosition()));
        }

        if (newPosition != mRoot.getTranslationY()) {
            mRoot.setTranslationY(newPosition);
        }
    }

    /**
     * Starts a scroll animation.
     *
     * @param newPosition The position to travel to
     * @param velocity    The current velocity of the fling. Positive values indicate flinging downwards and negative values indicate flinging upwards.
     */
    private void smoothScrollTo(float newPosition, float velocity) {
        mScroller.abortAnimation();

        // distance is the target minus the current translation, and nothing animates when it is 0.
        final float compensation = (-1.0f * mRoot.getTranslationY());
        final float distance = newPosition + compensation;

        if (distance == 0) {
            return;
        }

        final int height = getHeight();
        final int halfHeight = height / 2;

        final float distanceRatio = Math.min(1f, Math.abs(distance) * 1.0f / height);

        // distanceInfluence lies between about 0.77 and 1.23 times halfHeight.
        final float distanceInfluence = halfHeight + halfHeight * distanceInfluenceForSnapDuration(distanceRatio);

        final float absVelocity = Math.abs(velocity);
        int duration;
        if (absVelocity > 0) {
            // Example: height 1200 and distance 600 give ratio 0.5 and influence 600, so at 3000
            // px/s the duration is 200 ms. Without velocity the duration is 100 to 200 ms for
            // distances up to one height, and every result is capped at 300 ms.
            duration = Math.round(1000 * Math.abs(distanceInfluence / absVelocity));
        } else {
            float pageDelta = 1.0f + Math.abs(distance) / height;
            duration = (int) (pageDelta * 100);
        }
        duration = Math.min(duration, 300);

        mScroller.startScroll(0, Math.round(mRoot.getTranslationY()), 0, Math.round(distance), duration);
        postInvalidateOnAnimation();
    }

    /**
     * Each frame moves mRoot to the scroller's y, clamped only at the top, and posts another frame
     * until the scroller is done.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();

        if (!mScroller.isFinished()) {
            final boolean result = mScroller.computeScrollOffset();

            final float deltaY = mScroller.getCurrY() - mRoot.getTranslationY();
            performDrag(deltaY, true);

            if (result) {
                postInvalidateOnAnimation();
            }
        }
    }

    /**
     * Maps a ratio in [0, 1] to a sine of roughly -0.23 to 0.23, so long snaps last longer than
     * short ones.
     */
    private float distanceInfluenceForSnapDuration(float f) {
        f -= 0.5f; // center the values about 0.
        f *= 0.3f * Math.PI / 2.0f;
        return (float) Math.sin(f);
    }

    private void resetTouch() {
        mIsDragging = false;
        mWasDragging = false;
        mLastTouchY = 0;
        mVelocityTracker.clear();
    }

    /**
     * Only a coarse position is saved: RESTORE_TOP when the sheet is above the midpoint of the
     * start and zero positions, otherwise RESTORE_START.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();

        final Bundle bundle = new Bundle();

        bundle.putParcelable(SUPERSTATE_KEY, superState);

        bundle.putInt(POSITION_KEY, mRoot.getTranslationY() < getTopThreshold() ? RESTORE_TOP : RESTORE_START);

        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The state must be the Bundle built by onSaveInstanceState(). mRestorePosition is read
        // only by the one-shot layout listener, so it has effect only if restored before that
        // listener runs.
        final Bundle bundle = (Bundle) state;

        mRestorePosition = bundle.getInt(POSITION_KEY);

        super.onRestoreInstanceState(bundle.getParcelable(SUPERSTATE_KEY));
    }

    /**
     * Sets the title to display above the content.
     *
     * @param title the title text
     */
    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }

    /**
     * Sets the title to display above the content.
     *
     * @param resId the string resource of the title
     */
    public void setTitle(int resId) {
        mTitle.setText(resId);
    }

    /**
     * Sets the BottomSheetView's content. The supplied content will be added to a {@link FrameLayout}.
     *
     * @param contentView the content view
     */
    public void setContentView(View contentView) {
        // Each call adds another child to the container. mContent, which is passed to the
        // callback, is the last view added.
        mContent = contentView;
        mContainer.addView(mContent);
    }

    /**
     * Sets the callback used by the BottomSheetView to determine if the content is at origin (IE, at the top) before dragging the sheet.
     *
     * @param callback the callback
     */
    public void setContentAtOriginCallback(ContentAtOriginCallback callback) {
        mCallback = callback;
    }

    /**
     * Returns the smaller of mMinPosition and 7/12 of the height. Example: height 1200 gives 700,
     * so an mMinPosition of 900 still yields 700. Without a minHeight attribute mMinPosition stays
     * 0, and so does the start.
     */
    private float getStartPosition() {
        float threshold = (float) (7 * getHeight()) / 12;
        float min = (mMinPosition < threshold) ? mMinPosition : threshold;
        return min;
    }

    private float getTopThreshold() {
        return (getStartPosition() + getZeroPosition()) / 2;
    }

    /**
     * When the sheet is shorter than this view, the open position aligns its bottom with this
     * view's bottom. Otherwise it is 0, with the sheet's top at this view's top.
     */
    private float getZeroPosition() {
        return mRoot.getHeight() < getHeight() ? getHeight() - mRoot.getHeight() : 0.0f;
    }

    /**
     * Callback used by the BottomSheet to determine whether or not a given content view is scrolled to the origin.
     */
    public interface ContentAtOriginCallback {
        /**
         * Callback used by the BottomSheet to determine whether or not a given content view is scrolled to the origin.
         *
         * @param content The content view used by this BottomSheetView.
         * @return True if the content view is scrolled to the origin, IE it cannot be scrolled further upwards.
         * <p>
         * Returning true will allow the bottom sheet to be dragged, when touch events are dispatched up the hierarchy.
         */
        boolean isAtOrigin(View content);
    }
}
