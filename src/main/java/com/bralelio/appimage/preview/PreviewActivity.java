/*
 * Runs a full-screen pager over mPreviewItems, a list that mixes sketch items and ad slots. Three
 * views hold the items: a centre one and its before and after neighbours. The user can swipe,
 * fling, press the d-pad or double-tap to move between items or zoom, and can pinch, scroll the
 * mouse wheel or drag to zoom and pan the centre image. Touches reach the frame's touch listener,
 * which feeds the scale and gesture detectors, pans a zoomed image, or else drags the three views.
 * On release, fling or key press, an animation slides the views, and its completion runnable calls
 * loadPreviews with a Direction; that updates the current sketch or ad id and reloads all three
 * views. Each preview view keeps its state in a PreviewData tag. Image fitting needs the size
 * measured in onLayout, and subclasses supply the layout, the image loading, the info display and
 * the FAB action.
 */
package com.bralelio.appimage.preview;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bralelio.appimage.R;
import com.bralelio.appimage.ads.AdsFactory;
import com.bralelio.appimage.ads.SketchNativeAd;
import com.bralelio.appimage.analytics.ExploreAnalytics;
import com.bralelio.appimage.ui.EdgeEffectView;
import com.bralelio.appimage.utils.DeviceUtils;
import com.bralelio.appimage.utils.StringUtils;
import com.bralelio.appimage.utils.SystemUIUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * ItemType is the sketch type handed to the subclass's loadPreviewImage and loadPreviewInfo; any
 * entry of mPreviewItems that is not a PreviewSketchItem is handled as an ad slot.
 */
public abstract class PreviewActivity<ItemType extends PreviewSketchItem> extends AppCompatActivity {
    /**
     * Intent and saved-state key for the starting sketch's numeric id; onCreate reads it with -1
     * as the "no id" default, which findSketchPos and isSameSketchId also treat as "no id".
     */
    public static final String KEY_SKETCH_ID = "sketch_id";
    public static final String KEY_SKETCH_UUID = "sketch_uuid";
    /**
     * The ad keys and the three flag keys below are written only in onSaveInstanceState and read
     * only from a restored bundle, never from the starting intent.
     */
    private static final String KEY_AD_ID = "ad_id";
    private static final String KEY_AD_NEXT_SKETCH_ID = "ad_next_sketch_id";
    private static final String KEY_AD_NEXT_SKETCH_UUID = "ad_next_sketch_uuid";
    private static final String KEY_UI_VISIBLE = "ui_visible";
    private static final String KEY_CIRCULAR_LIST = "circular_list";
    private static final String KEY_DISABLE_FAB = "disable_fab";
    private static final String KEY_SHOW_PROGRESS_BARS = "show_progress_bars";

    /* how far from original preview scale we start the scaling, this must counteract
       touch jitter when only rotating or moving the in scaled up image */
    private static final float ZOOM_START_FACTOR = 1.005f;
    /* how near to original preview scale we "snap" the scale, when zooming out */
    private static final float ZOOM_SNAP_FACTOR = 1.05f;
    /* how near to pixel width we "snap" the user input to match rounding */
    private static final float ZOOM_SNAP_DIST = 5f;
    /* how much we rescale when we double tap  */
    private static final float ZOOM_DOUBLE_TAP_FACTOR = 2f;
    /* how much we rescale when user scolls with mouse wheel  */
    private static final float ZOOM_WHEEL_FACTOR = 1.1f;
    /* the maximum zoom factor user is allowed to apply  */
    private static final float ZOOM_MAX_FACTOR = 6f;
    /* how long we wait after a scale ends before the image may be swiped again  */
    private static final long ZOOM_DELAY_AFTER_END_MS = 200;
    /* minimum swipe distance between two press events to fling to the next/past image */
    private static final int SWIPE_MIN = 25;
    /**
     * Both swipe thresholds are in dp (the velocity in dp per second) and are converted to pixels
     * in onCreate, giving mSwipeMin and mSwipeMinVelocity, which are compared with
     * GestureDetector's pixel values.
     */
    private static final int SWIPE_MIN_VELOCITY = 25;
    /* if we change image we switch when the drag/swipe was over 10% of the screen */
    private static final float SWITCH_IMAGE_LIMIT = 0.10f;

    /* the minimum scale of the preview when animating the fling move */
    private static final float PREVIEW_MIN_SCALE = 0.6f;

    // how much more vertical than horizontal a swipe down must be to close the preview
    private static final float SWIPE_DOWN_LIMIT = 1.5f;

    // previous status of the preview scaling operation
    private enum ScalingStatus { NOT_SCALING, SCALING, STOPPING };

    // which aspect of the image should be match when aligned to the border
    private enum ImageAlign { LEFT, RIGHT };

    /**
     * Tolerance for comparing scales, so rounding in the image matrix is not read as zoom;
     * animateSet and animate also compare durations with it, so a 0 ms duration runs the
     * completion at once.
     */
    private static final float FLOAT_EPSILON = 0.01f;

    private static final long HIDE_UI_ANIMATION_DELAY_MS = 50; // delay before starting hiding the UI
    private static final long HIDE_UI_ANIMATIOM_TIME_MS = 200; // time for hiding/showing the UI
    private static final long ANIMATION_START_DELAY_TIME_MS = 0; // time for starting animation
    private static final long ANIMATION_FULL_WIDTH_TIME_MS = 500; // time for filling the whole width
    private static final long ANIMATION_RESET_ZOOM_MS = 200; // time of animation when reseting zoom
    private static final long ANIMATION_ZOOM_ONFLING_MS = 500; // time of animation when flinging when zoomed
    /**
     * Timings of the scale-up pop of the FAB in showFab, which waits 300 ms and then grows over
     * 200 ms.
     */
    private static final long FAB_ANIMATION_START_OFFSET_MS = 300;
    private static final long FAB_ANIMATION_DURATION_MS = 200;

    /**
     * Which neighbour loadPreviews makes the new centre item; STAY reloads the three views around
     * the current item. BEFORE and AFTER are swapped in right-to-left layouts.
     */
    private enum Direction { BEFORE, STAY, AFTER }

    /**
     * Per-view state kept as the tag of each of the three preview views by setPreviewData; every
     * helper gets it by casting getTag(), so each preview view must have passed through
     * setPreviewData before any listener or loader touches it.
     */
    private static class PreviewData {
        TransparentBackgroundImageView imageView;
        ProgressBar progressBar;
        /**
         * Rectangle, in view coordinates, that the bitmap fills at the fit-centre scale; for an ad
         * slot it is the whole preview. Panning and zooming keep the image covering it.
         */
        RectF originalRect;
        Bitmap bitmap;
        /**
         * Scale that fits the bitmap inside the preview, set in resetImagePositionScale;
         * currentScale equals it when not zoomed, and zoom limits are ratios of the two.
         */
        float originalScale;
        float currentScale;
        /**
         * False when the slot has no item, such as past either end of a non-circular list; invalid
         * slots cannot be swiped to and turn on the edge effect on that side.
         */
        boolean validImage;
        /**
         * True once a bitmap is shown; zooming, panning and changeBitmap do nothing while it is
         * false.
         */
        boolean loaded;
        long sketchId;
        String sketchUuid;
        /**
         * Non-null marks the slot as an ad; isPreviewAd tests only this field.
         */
        String adId;
        View nativeAdView;

        /**
         * Children of the app_install_ad container in this preview; used when the slot shows an ad
         * of that kind.
         */
        ImageView appInstallAdIcon;
        ImageView appInstallAdImage;
        TextView appInstallAdHeadLine;
        TextView appInstallAdBody;
        TextView appInstallAdActionButton;
        TextView appInstallAdSponsored;
        RelativeLayout appInstallAdView;
        RelativeLayout appInstallAdMedia;
        View appInstallAdInfo;

        /**
         * Children of the content_ad container in this preview, filled the same way as the
         * app-install set.
         */
        ImageView contentAdIcon;
        ImageView contentAdImage;
        TextView contentAdHeadLine;
        TextView contentAdBody;
        TextView contentAdActionButton;
        TextView contentAdSponsored;
        RelativeLayout contentAdView;
        RelativeLayout contentAdMedia;
        View contentAdInfo;
    }

    /**
     * Analytics for this screen: paused and resumed with the activity, saved and restored with the
     * instance state, sent in onDestroy when finishing, and given a navigate action for each fling
     * that changes or restores the page.
     */
    protected final ExploreAnalytics mExploreAnalytics = ExploreAnalytics.newInstance();

    /**
     * While this is null, preLoadAds and destroyAds return at once, and getPreviewImageView uses
     * the plain image view even for ad slots.
     */
    protected AdsFactory.SketchAdManager mAdsManager;
    protected boolean mHasAds;
    /**
     * When true, the list wraps: the item before the first is the last one and the one after the
     * last is the first. It is set by makeCircular and kept across recreation.
     */
    private boolean mPreviewCircularList;
    private boolean mDisableFab;
    private boolean mShowProgressBars;

    /** Listener to know when the preview image has been loaded/changed. */
    public interface PreviewLoadListener {
        void onLoaded(Bitmap bitmap, long id, String uuid);

        void onChangeBitmap(Bitmap bitmap, long id, String uuid);
    }

    /**
     * Ordered items shown by the pager; every position used in this class indexes it. The code
     * here only reads it and removes entries (failed ad slots and removeFromPreviews), and every
     * removal shifts later positions down.
     */
    protected final ArrayList<PreviewBaseItem> mPreviewItems = new ArrayList<>();
    /**
     * The centre item is identified either by this sketch id/uuid or by mAdId; loadPreviews sets
     * one pair and clears the other, and findItemPos looks at mAdId first.
     */
    private long mSketchId;
    private String mSketchUuid;
    /**
     * The sketch after the current ad slot, recorded by loadPreviews and kept across recreation;
     * -1 and null mean none was recorded.
     */
    private long mAdNextSketchId;
    protected String mAdNextSketchUuid;
    protected String mAdId;

    /**
     * Display width in pixels, used as the full swipe distance, as the clamp for drag offsets and
     * as the base of the progress fraction in the animations.
     */
    private float mScreenWidth;
    /**
     * Measured once in onLayout; while zero, resetImagePositionScale does nothing, so images stay
     * unfitted until layout has run.
     */
    private int mPreviewWidth;
    private int mPreviewHeight;

    /**
     * Last touch point of the pan in handleTouchEventWhenZoomed; the next move translates the
     * image by the difference.
     */
    private float mScalePreviousX;
    private float mScalePreviousY;
    /**
     * Fling velocity of the zoomed image in pixels per millisecond, read by
     * mZoomFlingTimeListener.
     */
    private float mAnimationVelX;
    private float mAnimationVelY;
    /**
     * Scale and bitmap top-left point at the start and end of a zoom animation; mZoomTimeListener
     * interpolates between them in a straight line.
     */
    private float mAnimationStartScale;
    private float mAnimationEndScale;
    /**
     * Scratch array for Matrix.mapPoints shared by several methods; each use sets both entries
     * before mapping, so no value carries over between calls.
     */
    private float[] mMapPoint = new float[2];
    private float[] mAnimationStartPoint = new float[2];
    private float[] mAnimationEndPoint = new float[2];

    /**
     * The three pager slots: centre, left neighbour and right neighbour; loadPreviews decides
     * which items go into the side slots depending on the layout direction.
     */
    private View mPreview;
    private View mPreviewBefore;
    private View mPreviewAfter;

    /**
     * Running slide animation set or zoom animator; each is non-null from start until its end
     * listener clears it. While either is set, taps, double taps and zoomed flings are ignored.
     */
    private Animator mAnimator;
    private AnimatorSet mAnimatorSet;

    /**
     * Handed to loadItem for the centre slot so the item that just slid in shows its image at once
     * instead of reloading; loadPreviews clears it after use.
     */
    private Bitmap mFrontBitmap; // bitmap of the preview that becomes the front one after an animation
    /**
     * Whether the FAB and system bars are shown; a single tap toggles it, and it is kept across
     * recreation.
     */
    private boolean mUIVisible;
    /**
     * Set once the FAB pop-in has run, or after recreation, so showFab animates it at most once.
     */
    private boolean mFabAnimatedIn;

    /**
     * The pointer whose x drives the page drag; when pointers change, mStartX is shifted so the
     * drag offset stays continuous.
     */
    private int mActivePointerId;
    private float mStartX;
    /**
     * Makes the first move after a down or pointer change only record its position, so the zoomed
     * pan never jumps by a stale delta.
     */
    private boolean mScaleFirstMove;
    /**
     * mFirstMove skips the first ACTION_MOVE of a drag; mMoved latches true once the drag has gone
     * past the touch slop and stays true until the next down.
     */
    private boolean mFirstMove;
    private boolean mMoved;
    private float mSlop;
    /**
     * Whether the drag may go right (towards the previous item) or left (towards the next). A
     * zoomed image allows a direction only while its edge on that side lies at its original rect.
     */
    private boolean mMoveableRight;
    private boolean mMoveableLeft;
    /**
     * Drag offset at the last move, so the edge effect is pulled only by the change since then.
     */
    private float mLastDx;
    /**
     * STOPPING blocks page swipes for ZOOM_DELAY_AFTER_END_MS after a pinch or zoom animation, so
     * lifting fingers one by one does not turn into a swipe.
     */
    private ScalingStatus mScalingStatus;

    /**
     * Pixel forms of SWIPE_MIN and SWIPE_MIN_VELOCITY, computed in onCreate.
     */
    private int mSwipeMin;
    private int mSwipeMinVelocity;

    private View mFabButton;

    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;

    /**
     * Overscroll glow at list ends; loadPreviews makes it visible only when a neighbour slot is
     * invalid.
     */
    private EdgeEffectView mEdgeEffect;

    /**
     * Top info overlay shown while an ad slot is dragged, standing in for the ad's own info bar.
     */
    private View mAdTopTransition;
    private ImageView mAdTopIcon;
    private TextView mAdTopHeadLine;
    private TextView mAdTopBody;
    private TextView mAdTopSponsored;

    private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Flings are handled in this order: panning a zoomed image, a swipe down that closes
            // the screen, then paging left or right, and last the edge glow.
            PreviewData p = (PreviewData) mPreview.getTag();
            // Zoomed means more than FLOAT_EPSILON above the fit scale; such a fling also moves
            // the image and keeps it from closing the screen.
            boolean zoomedFling = p.currentScale > (p.originalScale + FLOAT_EPSILON);

            // move the zoomed image
            if (zoomedFling) handleOnFlingWhenZoomed(velocityX, velocityY);

            boolean adPreview = isPreviewAd(mPreview);
            // a clear swipe down closes the preview
            if (!zoomedFling && !adPreview && (velocityY > Math.abs(velocityX) * SWIPE_DOWN_LIMIT) ) {
                // Both the velocity and the travel must point clearly downward. Example: dx 20 and
                // dy 100 give 120 > mSwipeMin and 100 > 20 × 1.5, so the preview finishes with
                // RESULT_OK.
                float dx = Math.abs(e2.getX() - e1.getX());
                float dy = e2.getY() - e1.getY();
                if ((dx + dy) > mSwipeMin && dy > dx * SWIPE_DOWN_LIMIT) {
                    finishPreview(Activity.RESULT_OK);
                    return true;
                }
            }

            // Paging needs at least two items and no pinch running or cooling down; a single item
            // only shows the edge glow.
            int size = mPreviewItems.size();
            boolean handled = false;
            boolean edgeEffect = false;
            if (size == 1) edgeEffect = true;
            if (size > 1 && mScalingStatus == ScalingStatus.NOT_SCALING) {
                float x1 = e1.getX();
                float x2 = e2.getX();
                // Flings shorter than mSwipeMin between their own down and up are left unhandled.
                if (Math.abs(x2 - x1) < mSwipeMin) {
                    return false;
                }

                // dx is measured from the drag's start point and not from e1, so it matches what
                // the drag handler has already shown; a positive dx means the finger moved right,
                // bringing in the previous item.
                float dx = x2 - mStartX;
                if (dx > 0f) {
                    if (velocityX > mSwipeMinVelocity && mMoveableRight) {
                        // move to the previous image unless we are at the first one
                        if (!mEdgeEffect.hasLeftEffect()) {
                            endAnimations();
                            // The animation time is the distance left divided by the speed.
                            // Example: screen 1080, gap 0, dx 280, velocityX 2000 px/s gives 1000
                            // × 800 / 2000 = 400 ms; animateNewFromFront still caps it at 500 ×
                            // 0.26 = 130 ms.
                            float offset = mPreviewWidth - getPreviewOriginalRect(mPreviewBefore).right;
                            long animationTime = (long) ((1000f * (mScreenWidth - offset - dx)) / velocityX);

                            animateNewFromFront(dx, animationTime, mPreviewBefore, mPreview, new Runnable() {
                                @Override
                                public void run() {
                                    loadPreviews(Direction.BEFORE);
                                }
                            });
                            handled = true;
                        } else {
                            edgeEffect = true;
                        }
                    } else if (velocityX < -mSwipeMinVelocity && mMoved) {
                        // restore the back preview
                        endAnimations();
                        // A fling back towards the start undoes the drag; the time is the dragged
                        // distance over the speed, e.g. dx 200 at -2000 px/s gives 100 ms.
                        long animationTime = (long) ((1000f * dx) / -velocityX);
                        animateRestoreBack(dx, animationTime, mPreviewBefore, mPreview, new Runnable() {
                            @Override
                            public void run() {
                                loadPreviews(Direction.STAY);
                            }
                        });
                        handled = true;
                    }
                } else if (dx < 0f) {
                    if (velocityX < -mSwipeMinVelocity && mMoveableLeft) {
                        // move to the next image unless we are at the last one
                        if (!mEdgeEffect.hasRightEffect()) {
                            endAnimations();
                            // dx is negative here, so the distance left is screen width plus dx;
                            // e.g. 1080 - 300 = 780 px at 3900 px/s gives 200 ms.
                            long animationTime = (long) ((1000f * (mScreenWidth + dx)) / -velocityX);
                            animateNewFromBack(dx, animationTime, mPreview, mPreviewAfter, new Runnable() {
                                @Override
                                public void run() {
                                    loadPreviews(Direction.AFTER);
                                }
                            });
                            handled = true;
                        } else {
                            edgeEffect = true;
                        }
                    } else if (velocityX > mSwipeMinVelocity && mMoved) {
                        // restore the front preview
                        endAnimations();
                        // dx is negative and velocityX positive, so both negations make the time
                        // positive, e.g. -dx 150 at 1500 px/s gives 100 ms.
                        long animationTime = (long) ((1000f * -dx) / velocityX);
                        animateRestoreFront(dx, animationTime, mPreview, mPreviewAfter, new Runnable() {
                            @Override
                            public void run() {
                                loadPreviews(Direction.STAY);
                            }
                        });
                        handled = true;
                    }
                }
            }

            // The glow takes the fling's momentum on the side it moves towards: a positive
            // velocity pushes against the left end, a negative one against the right end.
            if (mEdgeEffect.getVisibility() == View.VISIBLE
                    && edgeEffect
                    && mScalingStatus == ScalingStatus.NOT_SCALING) {
                if (velocityX > 0f) {
                    mEdgeEffect.onAbsorbLeft(velocityX);
                } else {
                    mEdgeEffect.onAbsorbRight(velocityX);
                }
            }

            // Only flings that started a page animation count as navigation in the analytics.
            if (handled) {
                mExploreAnalytics.navigateAction();
            }
            return handled;
        }

        // Toggles the FAB and system bars; ignored while a slide or zoom animation runs or when
        // the centre slot is an ad.
        @Override public boolean onSingleTapConfirmed(MotionEvent e) {
            if (mAnimatorSet != null || mAnimator != null) return true;
            if (isPreviewAd(mPreview)) return true;

            if (mUIVisible) {
                animateHideUI(new ArrayList<Animator>(), true, null);
                mUIVisible = false;
            } else {
                animateShowUI(new ArrayList<Animator>(), true, null);
                mUIVisible = true;
            }
            return true;
        }

        // Double tap switches between fit and 2× fit. Past 1.2 times the fit scale it zooms out;
        // otherwise it zooms in around the tap point. Nothing happens before the image has loaded.
        @Override public boolean onDoubleTap(MotionEvent e) {
            if (mAnimatorSet != null || mAnimator != null) return true;
            if (isPreviewAd(mPreview)) return true;

            PreviewData p = (PreviewData) mPreview.getTag();
            if (!p.loaded) return true;

            if (p.currentScale / p.originalScale > 1.2f) {
                animateZoomedToOriginal();
            } else {
                animateToAutoZoomed(e.getX(), e.getY());
            }

            return true;
        }
    };

    /**
     * Posted on mPreview after a pinch or zoom animation ends; it lets swipes start again after
     * ZOOM_DELAY_AFTER_END_MS.
     */
    private final Runnable mScalingStopRunnable = new Runnable() {
        public void run() {
            mScalingStatus = ScalingStatus.NOT_SCALING;
        }
    };

    /**
     * Pinch zoom goes through scale(), which does the snapping and limits; ad slots ignore
     * pinches.
     */
    private final ScaleGestureDetector.OnScaleGestureListener mOnScaleGestureListener
            = new ScaleGestureDetector.OnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (isPreviewAd(mPreview)) return true;

            scale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (isPreviewAd(mPreview)) return true;

            mScaleFirstMove = true;
            // A new pinch during the cool-down removes the pending reset, so the status cannot
            // drop to NOT_SCALING in the middle of this pinch.
            if (mScalingStatus == ScalingStatus.STOPPING) {
                mPreview.removeCallbacks(mScalingStopRunnable);
            }
            mScalingStatus = ScalingStatus.SCALING;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (isPreviewAd(mPreview)) return;
            // An existing STOPPING state already has its reset posted, so no second one is queued.
            if (mScalingStatus == ScalingStatus.STOPPING) return;

            // mark that we have stopped scaling. this is needed to avoid that we swipe between
            // pages when user lifts some fingers from screen, so it is reset only after a delay

            mScalingStatus = ScalingStatus.STOPPING;
            mPreview.postDelayed(mScalingStopRunnable, ZOOM_DELAY_AFTER_END_MS);
        }
    };


    /**
     * Attached to the frame and to both ad info bars of each preview. It drives zoomed panning,
     * page dragging and the release animation, and it consumes every event.
     */
    private final View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int action = event.getActionMasked();
            float x, y, dx;
            int pointerIndex;
            PreviewData p = (PreviewData) mPreview.getTag();
            boolean adPreview = isPreviewAd(mPreview);

            // Pinch and pan apply only before a page drag has begun and only to a loaded image;
            // while a pinch is in progress nothing else sees the event.
            if (!mMoved && p.loaded) {
                mScaleGestureDetector.onTouchEvent(event);
                if (mScaleGestureDetector.isInProgress()) return true;

                // check do we want to use zoom preview
                if (p.currentScale > p.originalScale + FLOAT_EPSILON) {
                    // Panning applies only while zoomed in; at fit scale the same moves drag the
                    // pages instead.
                    handleTouchEventWhenZoomed(event);
                }
            }

            // Before a page drag starts, panning a zoomed image away from an edge removes the
            // right to drag in that direction for the rest of the gesture.
            if (action != MotionEvent.ACTION_DOWN && !mMoved) {
                if (mMoveableRight && !isImageAlignedOriginalRect(mPreview, ImageAlign.LEFT)) {
                    mMoveableRight = false;
                }
                if (mMoveableLeft && !isImageAlignedOriginalRect(mPreview, ImageAlign.RIGHT)) {
                    mMoveableLeft = false;
                }
            }
            // Flings and taps consumed by the gesture detector end handling here, so a handled
            // fling does not also trigger the release animation below.
            if (mGestureDetector.onTouchEvent(event)) {
                return true;
            }

            // a single image in a circular list cannot be moved by finger
            if (mPreviewItems.size() <= 1 && mPreviewCircularList) return true;

            // A zoomed image that touches neither original edge cannot be paged at all during this
            // gesture.
            if (action != MotionEvent.ACTION_DOWN) {
                if (!mMoveableRight && !mMoveableLeft) return true;
            }

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Clears any translation left on the centre image by an earlier drag before
                    // the new one is measured.
                    View imageView = getPreviewImageView(mPreview);
                    imageView.setTranslationX(0f);

                    // For ad slots, getX turns the coordinates to screen space, because the touch
                    // may arrive through an ad info bar with its own coordinates.
                    mStartX = getX(view, adPreview, event.getX());
                    mActivePointerId = event.getPointerId(0);
                    mMoved = false;
                    mFirstMove = true;
                    mScaleFirstMove = true;
                    // An unzoomed image counts as aligned on both sides, so both directions start
                    // allowed.
                    mMoveableRight = isImageAlignedOriginalRect(mPreview, ImageAlign.LEFT);
                    mMoveableLeft = isImageAlignedOriginalRect(mPreview, ImageAlign.RIGHT);

                    mScalingStatus = ScalingStatus.NOT_SCALING;
                    mLastDx = 0;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A press with no movement after the down is a tap and needs no settling
                    // animation.
                    if (mFirstMove && !mMoved) break;
                    mFirstMove = true;

                    // A release during a pinch or its cool-down leaves the pages where they are.
                    if (mScalingStatus != ScalingStatus.NOT_SCALING) break;

                    dx = getX(view, adPreview, event.getX()) - mStartX;

                    // A drag that never started and points in a blocked direction is dropped.
                    if (!mMoved && ((!mMoveableRight && dx > 0) || (!mMoveableLeft && dx < 0))) {
                        break;
                    }

                    // Clamped to one screen width so the animation fractions stay within 0 and 1.
                    if (dx > mScreenWidth) {
                        dx = mScreenWidth;
                    } else if (dx < -mScreenWidth) {
                        dx = -mScreenWidth;
                    }

                    if (Math.abs(dx) > mSlop || mMoved) {
                        endAnimations();

                        // Past 10% of the width the page switches; e.g. with a 1080 px screen, a
                        // 120 px drag switches and a 100 px drag springs back.
                        if (Math.abs(dx) > mScreenWidth * SWITCH_IMAGE_LIMIT) {
                            if (dx > 0 && !mEdgeEffect.hasLeftEffect()) {
                                animateNewFromFront(dx, ANIMATION_FULL_WIDTH_TIME_MS, mPreviewBefore, mPreview, new Runnable() {
                                    @Override
                                    public void run() {
                                        loadPreviews(Direction.BEFORE);
                                    }
                                });
                            } else if (dx < 0 && !mEdgeEffect.hasRightEffect()) {
                                animateNewFromBack(dx, ANIMATION_FULL_WIDTH_TIME_MS, mPreview, mPreviewAfter, new Runnable() {
                                    @Override
                                    public void run() {
                                        loadPreviews(Direction.AFTER);
                                    }
                                });
                            }
                        } else {
                            // restore the original preview
                            if (dx > 0f) {
                                animateRestoreBack(dx, ANIMATION_FULL_WIDTH_TIME_MS, mPreviewBefore, mPreview, new Runnable() {
                                    @Override
                                    public void run() {
                                        loadPreviews(Direction.STAY);
                                    }
                                });
                            } else {
                                animateRestoreFront(dx, ANIMATION_FULL_WIDTH_TIME_MS, mPreview, mPreviewAfter, new Runnable() {
                                    @Override
                                    public void run() {
                                        loadPreviews(Direction.STAY);
                                    }
                                });
                            }
                        }
                    }

                    // Releasing the finger lets the glow fade.
                    if (mEdgeEffect.getVisibility() == View.VISIBLE) {
                        mEdgeEffect.onRelease();
                    }

                    break;
                case MotionEvent.ACTION_MOVE:
                    // The first move of a drag only primes the state, so jitter right after a down
                    // or pointer change does not move the pages.
                    if (mFirstMove) {
                        mFirstMove = false;
                        break;
                    }

                    // Do not move until scale ends
                    if (mScalingStatus != ScalingStatus.NOT_SCALING) break;

                    // Do not start moving with several fingers down
                    if (!mMoved && event.getPointerCount() > 1) break;

                    // The active pointer may be missing from this event; the move is then ignored.
                    pointerIndex = event.findPointerIndex(mActivePointerId);
                    if (pointerIndex < 0) break;

                    dx = getX(view, adPreview, event.getX(pointerIndex)) - mStartX;

                    if (!mMoved && ((!mMoveableRight && dx > 0) || (!mMoveableLeft && dx < 0))) {
                        break;
                    }

                    if (dx > mScreenWidth) {
                        dx = mScreenWidth;
                    } else if (dx < -mScreenWidth) {
                        dx = -mScreenWidth;
                    }

                    // Once past the slop, mMoved latches, so the pages keep following the finger
                    // even when it comes back inside the slop.
                    if (Math.abs(dx) > mSlop || mMoved) {
                        mMoved = true;
                        endAnimations();
                        if (dx > 0f) {
                            mPreviewAfter.setVisibility(View.GONE);
                            if (adPreview) {
                                showAdTopTransition();
                            }
                            // Places the before image so that at dx 0 its fitted right edge sits
                            // at previewWidth - screenWidth, the left screen edge when the preview
                            // fills the width, and then slides it in with the finger.
                            float otheroffset = mScreenWidth - (mPreviewWidth - getPreviewOriginalRect(mPreviewBefore).right);
                            showPreviews(dx, mPreviewBefore, otheroffset, mPreview);
                        } else {
                            mPreviewBefore.setVisibility(View.GONE);
                            showPreviews(dx, mPreview, 0, mPreviewAfter);
                        }
                    }

                    // The glow is pulled only by the change since the last move, and positive and
                    // negative offsets feed opposite sides.
                    if (mEdgeEffect.getVisibility() == View.VISIBLE) {
                        if (dx > 0) {
                            mEdgeEffect.onPullLeft(dx - mLastDx);
                        } else {
                            mEdgeEffect.onPullRight(mLastDx - dx);
                        }

                        mLastDx = dx;
                    }

                    break;
                // A second finger takes over the drag. mStartX is shifted by the new minus the old
                // position to keep dx: start 100 with the old finger at 300 (dx 200) and the new
                // one at 600 gives mStartX 400, so dx is still 200.
                case MotionEvent.ACTION_POINTER_DOWN: {
                    mFirstMove = true;
                    int oldpointer = event.findPointerIndex(mActivePointerId);
                    if (oldpointer >= 0) {
                        int newpointer = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                                >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                        float newwx = getX(view, adPreview, event.getX(newpointer));
                        float oldx = getX(view, adPreview, event.getX(oldpointer));
                        mStartX = newwx - (oldx - mStartX);

                        mActivePointerId = event.getPointerId(newpointer);
                    }
                    break;
                }
                // When the active finger lifts, pointer 0 or 1, whichever is not lifting, takes
                // over, with the same shift of mStartX that keeps dx.
                case MotionEvent.ACTION_POINTER_UP: {
                    mFirstMove = true;
                    int oldpointer = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                            >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    int oldpointerid = event.getPointerId(oldpointer);
                    if (oldpointerid == mActivePointerId) {
                        int newpointer = oldpointer == 0 ? 1 : 0;
                        float newwx = getX(view, adPreview, event.getX(newpointer));
                        float oldx = getX(view, adPreview, event.getX(oldpointer));
                        mStartX = newwx - (oldx - mStartX);

                        mActivePointerId = event.getPointerId(newpointer);
                    }
                    break;
                }
            }
            return true;
        }
    };

    /**
     * D-pad left and right move to the previous or next item on key up; the key down is consumed
     * too, so it does not move focus.
     */
    private View.OnKeyListener mOnKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        // With startDx 0 the fraction is 0, so realDurationMs is min(0, 500) = 0
                        // and animateSet runs loadPreviews at once; the key switch happens without
                        // a slide.
                        animateNewFromFront(0, ANIMATION_FULL_WIDTH_TIME_MS, mPreviewBefore, mPreview, new Runnable() {
                            @Override
                            public void run() {
                                loadPreviews(Direction.BEFORE);
                            }
                        });
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        // With startDx at minus the screen width the fraction is 1, so the
                        // duration 500 × (1 - 1) is 0 and the switch is immediate as well.
                        animateNewFromBack(-mScreenWidth, ANIMATION_FULL_WIDTH_TIME_MS, mPreview, mPreviewAfter, new Runnable() {
                            @Override
                            public void run() {
                                loadPreviews(Direction.AFTER);
                            }
                        });
                    }
                    return true;
            }
            return false;
        }

    };

    /**
     * The mouse wheel zooms around the cursor: a positive vertical scroll multiplies the scale by
     * 1.1, and any other value divides it by 1.1. scale() applies the snapping and limits.
     */
    private final View.OnGenericMotionListener mOnGenericMotionListener = new View.OnGenericMotionListener() {
        @Override
        public boolean onGenericMotion(View v, MotionEvent event) {
            if (event.getActionMasked() != MotionEvent.ACTION_SCROLL) return false;
            if (isPreviewAd(mPreview)) return true;

            float factor = 1f / ZOOM_WHEEL_FACTOR;
            if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) > 0) {
                factor = ZOOM_WHEEL_FACTOR;
            }
            scale(factor, event.getX(), event.getY());
            return true;
        }
    };

    /**
     * When the system bars come back on their own, the FAB is shown to match and the visible state
     * is recorded; ad slots keep their bars-hidden layout.
     */
    final View.OnSystemUiVisibilityChangeListener mUiVisibilityListener = new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0
                    && !isPreviewAd(mPreview)) {
                showUI(false);
                mUIVisible = true;
            }
        }
    };

    /**
     * A long press on the FAB shows its content description, set by setFabDescription, as a short
     * toast.
     */
    private final View.OnLongClickListener mLongFabClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            Toast.makeText(PreviewActivity.this, v.getContentDescription(), Toast.LENGTH_SHORT).show();
            return true;
        }
    };

    /**
     * Reads the starting item, converts thresholds to pixels, binds the three preview views to
     * PreviewData, and wires the input listeners onto the frame; images load only after the first
     * layout gives a size.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setBackgroundDrawable(null);
        }

        // A fresh start reads the sketch from the intent and shows the UI. A restored start takes
        // everything from the bundle and marks the FAB as already animated, so it is not popped in
        // again.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            mSketchId = intent.getLongExtra(KEY_SKETCH_ID, -1);
            mSketchUuid = intent.getStringExtra(KEY_SKETCH_UUID);
            mAdId = null;
            mAdNextSketchId = -1;
            mAdNextSketchUuid = null;
            mUIVisible = true;
        } else {
            mSketchId = savedInstanceState.getLong(KEY_SKETCH_ID, -1);
            mSketchUuid = savedInstanceState.getString(KEY_SKETCH_UUID);
            mAdId = savedInstanceState.getString(KEY_AD_ID);
            mAdNextSketchId = savedInstanceState.getLong(KEY_AD_NEXT_SKETCH_ID, -1);
            mAdNextSketchUuid = savedInstanceState.getString(KEY_AD_NEXT_SKETCH_UUID);
            mUIVisible = savedInstanceState.getBoolean(KEY_UI_VISIBLE, false);
            mPreviewCircularList = savedInstanceState.getBoolean(KEY_CIRCULAR_LIST, false);
            mDisableFab = savedInstanceState.getBoolean(KEY_DISABLE_FAB, false);
            mShowProgressBars = savedInstanceState.getBoolean(KEY_SHOW_PROGRESS_BARS, false);
            mFabAnimatedIn = true;

            mExploreAnalytics.restoreState(savedInstanceState);
        }

        // With no sketch id, uuid or ad id there is nothing to show, so the screen closes with
        // RESULT_CANCELED before any views are set up.
        if (mSketchId == -1 && mSketchUuid == null && mAdId == null) {
            finishPreview(Activity.RESULT_CANCELED);
            return;
        }

        mScreenWidth = getResources().getDisplayMetrics().widthPixels;

        Resources r = getResources();
        // Converts dp to pixels with the display density; e.g. 25 dp at density 3 gives 75 px.
        mSwipeMin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SWIPE_MIN, r.getDisplayMetrics());
        mSwipeMinVelocity = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                SWIPE_MIN_VELOCITY, r.getDisplayMetrics());
        mGestureDetector = new GestureDetector(this, mGestureListener);
        mScaleGestureDetector = new ScaleGestureDetector(this, mOnScaleGestureListener);

        setContentView(getLayoutResId());

        mPreview = findViewById(R.id.preview);
        setPreviewData(mPreview);

        mPreviewBefore = findViewById(R.id.preview_before);
        setPreviewData(mPreviewBefore);

        mPreviewAfter = findViewById(R.id.preview_after);
        setPreviewData(mPreviewAfter);

        // The frame is the input surface for touches, keys (it is made focusable for the d-pad)
        // and wheel events.
        final View frame = findViewById(R.id.frame);
        frame.setOnTouchListener(mOnTouchListener);
        frame.setFocusable(true);
        frame.setOnKeyListener(mOnKeyListener);
        frame.setOnGenericMotionListener(mOnGenericMotionListener);
        // onLayout runs on each layout pass until mPreviewWidth becomes non-zero, and then the
        // listener removes itself.
        frame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                onLayout();

                // stop listening the layout updates after we have a valid size
                if (mPreviewWidth > 0) {
                    frame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        mEdgeEffect = (EdgeEffectView) findViewById(R.id.edge_effect);

        mAdTopTransition = findViewById(R.id.ads_top_info_transition);
        mAdTopIcon = (ImageView) mAdTopTransition.findViewById(R.id.ad_logo);
        mAdTopHeadLine = (TextView) mAdTopTransition.findViewById(R.id.ad_head_line);
        mAdTopBody = (TextView) mAdTopTransition.findViewById(R.id.ad_body);
        mAdTopSponsored = (TextView) mAdTopTransition.findViewById(R.id.ad_sponsored);

        // Platform touch slop in pixels; drags shorter than this neither move the pages nor settle
        // them.
        mSlop = ViewConfiguration.get(frame.getContext()).getScaledTouchSlop();

        mFabButton = findViewById(R.id.fab_button);
        // On a fresh start mFabAnimatedIn is false, so the FAB stays invisible until showFab runs
        // after the first centre image loads.
        mFabButton.setVisibility(mFabAnimatedIn && !mDisableFab && mUIVisible ? View.VISIBLE : View.INVISIBLE);
        mFabButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onFabClicked();
            }
        });
        mFabButton.setOnLongClickListener(mLongFabClickListener);
    }

    @Override
    protected void onDestroy() {
        // Analytics are sent only when the activity is really finishing, not when it is recreated
        // after a configuration change.
        if (isFinishing()) {
            mExploreAnalytics.report(this);
        }

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reapplies the saved UI state including system bar flags; the visibility listener is
        // attached only between onStart and onStop.
        if (mUIVisible) {
            showUI(true);
        } else {
            hideUI(true);
        }

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(mUiVisibilityListener);
    }

    @Override
    protected void onStop() {
        super.onStop();

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
    }

    @Override
    protected void onPause() {
        super.onPause();

        mExploreAnalytics.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mExploreAnalytics.resume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Strings are stored only when set, which matches the null defaults of getString when they
        // are read back.
        super.onSaveInstanceState(outState);
        outState.putLong(KEY_SKETCH_ID, mSketchId);
        if (mSketchUuid != null) outState.putString(KEY_SKETCH_UUID, mSketchUuid);
        if (mAdId != null) outState.putString(KEY_AD_ID, mAdId);
        outState.putLong(KEY_AD_NEXT_SKETCH_ID, mAdNextSketchId);
        if (mAdNextSketchUuid != null) outState.putString(KEY_AD_NEXT_SKETCH_UUID, mAdNextSketchUuid);
        outState.putBoolean(KEY_UI_VISIBLE, mUIVisible);
        outState.putBoolean(KEY_CIRCULAR_LIST, mPreviewCircularList);
        outState.putBoolean(KEY_DISABLE_FAB, mDisableFab);
        outState.putBoolean(KEY_SHOW_PROGRESS_BARS, mShowProgressBars);
        mExploreAnalytics.saveState(outState);
    }


    /**
     * Runs once, when the size is first known. It centres the pivots so the scale animations
     * shrink towards the middle, fits any bitmaps already loaded, and starts loading when any of
     * the three slots is empty.
     */
    private void onLayout() {
        if (mPreviewWidth != 0) return;
        mPreviewWidth = mPreview.getWidth();
        mPreviewHeight = mPreview.getHeight();

        final float x = 0.5f * (float) mPreviewWidth;
        final float y = 0.5f * (float) mPreviewHeight;
        mPreview.setPivotX(x);
        mPreview.setPivotY(y);
        mPreviewBefore.setPivotX(x);
        mPreviewBefore.setPivotY(y);
        mPreviewAfter.setPivotX(x);
        mPreviewAfter.setPivotY(y);

        // make sure the coordinate array is always sync
        resetImagePositionScale(mPreviewBefore);
        resetImagePositionScale(mPreview);
        resetImagePositionScale(mPreviewAfter);

        if (!isPreviewLoaded(mPreview)
                || !isPreviewLoaded(mPreviewBefore)
                || !isPreviewLoaded(mPreviewAfter)) {
            loadPreviewsImages();
        }
    }

    /**
     * Unchecked cast; callers pass only items already known to be PreviewSketchItem.
     */
    private ItemType getItem(PreviewBaseItem src) {
        return (ItemType) src;
    }

    /**
     * An ad id, when set, marks the centre item, so sketch ids are not consulted then.
     */
    protected int findItemPos() {
        if (mAdId != null) {
            return findAdPos(mAdId);
        }

        return findSketchPos(mSketchId, mSketchUuid);
    }

    /**
     * Returns the first sketch whose id matches (unless id is -1) or whose uuid equals uuid; -1
     * when none matches, including for an empty list.
     */
    protected int findSketchPos(long id, String uuid) {
        int size = mPreviewItems.size();
        for (int i = 0; i < size; i++) {
            PreviewBaseItem item = mPreviewItems.get(i);
            if (!(item instanceof PreviewSketchItem)) continue;

            PreviewSketchItem sketch = (PreviewSketchItem) item;
            if (id != -1 && sketch.id == id) return i;
            if (uuid != null && uuid.equals(sketch.uuid)) return i;
        }

        return -1;
    }

    /**
     * Null for positions out of range and for ad slots, so callers can probe neighbours freely.
     */
    protected ItemType getPreviewSketchItem(int position) {
        if (position < 0 || position >= mPreviewItems.size()) return null;
        PreviewBaseItem base = mPreviewItems.get(position);
        if (!(base instanceof PreviewSketchItem)) return null;

        return getItem(base);
    }

    /**
     * First ad slot whose id equals id; -1 when none matches or id is null.
     */
    private int findAdPos(String id) {
        int size = mPreviewItems.size();
        for (int i = 0; i < size; i++) {
            PreviewBaseItem item = mPreviewItems.get(i);
            if (!(item instanceof PreviewAdItem)) continue;

            PreviewAdItem added = (PreviewAdItem) item;
            if (id != null && id.equals(added.id)) return i;
        }

        return -1;
    }

    /**
     * Null when the position is out of range or holds a sketch.
     */
    protected PreviewAdItem getPreviewAdItem(int position) {
        if (position < 0 || position >= mPreviewItems.size()) return null;
        PreviewBaseItem base = mPreviewItems.get(position);
        if (!(base instanceof PreviewAdItem)) return null;

        return (PreviewAdItem) base;
    }

    protected long getSketchId() {
        return mSketchId;
    }

    protected String getSketchUuid() {
        return mSketchUuid;
    }

    /**
     * Makes the list wrap; loadPreviews and findNextPreviewPos read the flag on the next
     * navigation.
     */
    protected void makeCircular() {
        mPreviewCircularList = true;
    }

    /**
     * Hides the FAB at once; showUI, showFab and the animated show and hide leave it alone while
     * disabled.
     */
    protected void disableFab() {
        mDisableFab = true;
        mFabButton.setVisibility(View.GONE);
    }

    /**
     * Marks the FAB as animated in, so it shows at once without the pop.
     */
    protected void enableFab() {
        mDisableFab = false;
        mFabAnimatedIn = true;
        mFabButton.setVisibility(View.VISIBLE);
    }

    /**
     * From Lollipop on, the icon is a separate child of the FAB; before that the FAB itself is the
     * ImageView.
     */
    protected void setFabIcon(int resId) {
        ImageView v = (ImageView) findViewById(DeviceUtils.hasAPILevel(Build.VERSION_CODES.LOLLIPOP) ? R.id.fab_button_icon : R.id.fab_button);

        v.setImageResource(resId);
    }

    protected void setFabDescription(int resId) {
        mFabButton.setContentDescription(getString(resId));
    }

    protected void enableProgressBars() {
        mShowProgressBars = true;
    }

    /**
     * While an ad is being dragged, the shared top overlay replaces the ad's own info bar, which
     * is hidden.
     */
    private void showAdTopTransition() {
        PreviewData p = (PreviewData) mPreview.getTag();
        mAdTopTransition.setVisibility(View.VISIBLE);
        p.appInstallAdInfo.setVisibility(View.INVISIBLE);
        p.contentAdInfo.setVisibility(View.INVISIBLE);
    }

    protected void finishPreview(int result) {
        setResult(result);
        finish();
    }

    /**
     * Returns the view that slide animations move and scale: for an ad slot, the image matching
     * the ad's kind when the manager knows the ad; otherwise the preview's plain image view.
     */
    private View getPreviewImageView(View preview) {
        PreviewData p = (PreviewData) preview.getTag();
        if (isPreviewAd(preview)) {
            if (mAdsManager != null && p.adId != null) {
                SketchNativeAd ad = mAdsManager.getAd(p.adId);
                if (ad != null) {
                    if (ad.isAppInstallAd()) return p.appInstallAdImage;
                    if (ad.isContentAd()) return p.contentAdImage;
                }
            }
        }

        return p.imageView;
    }


    /**
     * Reloads the three slots around the current item without moving.
     */
    protected void loadPreviewsImages() {
        loadPreviews(Direction.STAY);
    }

    /**
     * Creates the slot's state, binds its image, progress bar and both ad layouts, and sends
     * touches on the ad info bars to mOnTouchListener so drags can start on them. It then adds
     * nav-bar margins to the ad containers and stores the state as the view's tag.
     */
    private void setPreviewData(View preview) {
        PreviewData p = new PreviewData();

        p.imageView = (TransparentBackgroundImageView) preview.findViewById(R.id.preview_image);
        p.imageView.setDrawTransparentBackground(shouldAssumeTransparentBackground());
        p.progressBar = (ProgressBar) preview.findViewById(R.id.preview_progress);
        p.originalRect = new RectF();
        p.nativeAdView = null;

        RelativeLayout parent = (RelativeLayout) preview.findViewById(R.id.app_install_ad);
        p.appInstallAdInfo = parent.findViewById(R.id.ad_top_info);
        p.appInstallAdIcon = (ImageView) parent.findViewById(R.id.ad_logo);
        p.appInstallAdHeadLine = (TextView) parent.findViewById(R.id.ad_head_line);
        p.appInstallAdMedia = (RelativeLayout) parent.findViewById(R.id.ad_media);
        p.appInstallAdImage = (ImageView) parent.findViewById(R.id.ad_image);
        p.appInstallAdBody = (TextView) parent.findViewById(R.id.ad_body);
        p.appInstallAdActionButton = (TextView) parent.findViewById(R.id.ad_call_to_action);
        p.appInstallAdSponsored = (TextView) parent.findViewById(R.id.ad_sponsored);
        p.appInstallAdInfo.setOnTouchListener(mOnTouchListener);
        p.appInstallAdView = parent;

        parent = (RelativeLayout) preview.findViewById(R.id.content_ad);
        p.contentAdInfo = parent.findViewById(R.id.ad_top_info);
        p.contentAdIcon = (ImageView) parent.findViewById(R.id.ad_logo);
        p.contentAdHeadLine = (TextView) parent.findViewById(R.id.ad_head_line);
        p.contentAdMedia = (RelativeLayout) parent.findViewById(R.id.ad_media);
        p.contentAdImage = (ImageView) parent.findViewById(R.id.ad_image);
        p.contentAdBody = (TextView) parent.findViewById(R.id.ad_body);
        p.contentAdActionButton = (TextView) parent.findViewById(R.id.ad_call_to_action);
        p.contentAdSponsored = (TextView) parent.findViewById(R.id.ad_sponsored);
        p.contentAdInfo.setOnTouchListener(mOnTouchListener);
        p.contentAdView = parent;

        SystemUIUtils.NavbarPosition navbar = SystemUIUtils.getNavbarPosition(this);
        boolean rtl = SystemUIUtils.isRTL(this);
        adjustViewToNavbar(p.appInstallAdView, navbar, rtl, true);
        adjustViewToNavbar(p.contentAdView, navbar, rtl, true);

        preview.setTag(p);
    }

    /**
     * Moves the centre by dir and refills all three slots. It updates the current item ids, fills
     * the neighbours (swapped in right-to-left layouts), switches between sketch info and ad info,
     * and sets the edge glow for missing neighbours.
     */
    private void loadPreviews(Direction dir) {
        boolean ltr = !SystemUIUtils.isRTL(this);

        // The target is found before the ads are preloaded, because preloading may remove empty ad
        // slots.
        int current = findItemPos();
        if (current < 0) return;

        int temp = findNextPreviewPos(dir, current, ltr);

        preLoadAds(temp);

        // Removals in preLoadAds shift positions, so the current item and the target are looked up
        // again.
        current = findItemPos();
        if (current < 0) return;
        temp = findNextPreviewPos(dir, current, ltr);
        if (temp < 0) return;

        PreviewBaseItem baseItem = mPreviewItems.get(temp);
        PreviewSketchItem item = null;
        // An ad slot becomes current by its id; the sketch ids are cleared so findItemPos locates
        // it by the ad id.
        if (baseItem instanceof PreviewAdItem) {
            PreviewAdItem adItem = (PreviewAdItem) baseItem;
            mAdId = adItem.id;

            // The sketch after the ad is recorded only when the ad sits before the last two
            // positions; e.g. with 10 items, an ad at 7 records item 8, while an ad at 8 keeps the
            // earlier values.
            if (temp < mPreviewItems.size() - 2) {
                ItemType next = getPreviewSketchItem(temp + 1);
                if (next != null) {
                    mAdNextSketchId = next.id;
                    mAdNextSketchUuid = next.uuid;
                } else {
                    mAdNextSketchId = -1;
                    mAdNextSketchUuid = null;
                }
            }

            mSketchId = -1;
            mSketchUuid = null;
        } else {
            item = (PreviewSketchItem) baseItem;
            mSketchId = item.id;
            mSketchUuid = item.uuid;
            mAdId = null;
            mAdNextSketchId = -1;
            mAdNextSketchUuid = null;
        }

        int before = -1;
        int after = -1;
        int main = temp;

        // Example with 5 items and main 0: circular gives before 4 and after 1; non-circular gives
        // before -1, which loadItem marks as an invalid slot.
        if (mPreviewCircularList) {
            before = main > 0 ? main - 1 : mPreviewItems.size() - 1;
            after = main < mPreviewItems.size() - 1 ? main + 1 : 0;
        } else {
            before = main > 0 ? main - 1 : -1;
            after = main < mPreviewItems.size() - 1 ? main + 1 : -1;
        }

        // All three slots are cleared and hidden first, so stale ids cannot match late image
        // callbacks; the centre then gets mFrontBitmap when one was kept.
        resetPreview(mPreview);
        resetPreview(mPreviewBefore);
        resetPreview(mPreviewAfter);

        mPreview.setVisibility(View.VISIBLE);
        loadItem(main, mPreview, mFrontBitmap);

        if (mPreviewItems.size() > 1) {
            if (ltr) {
                loadItem(before, mPreviewBefore, null);
                loadItem(after, mPreviewAfter, null);
            } else {
                loadItem(before, mPreviewAfter, null);
                loadItem(after, mPreviewBefore, null);
            }
        } else if (!mPreviewCircularList) {
            setPreviewValidStatus(mPreviewBefore, false);
            setPreviewValidStatus(mPreviewAfter, false);
        }

        mFrontBitmap = null;

        // A sketch centre shows its info through the subclass; an ad centre hides the FAB and
        // shows the ad's info bar and action button.
        if (item != null) {
            if (mUIVisible) {
                showUI(false);
            }

            loadPreviewInfo(getItem(item));
        } else {
            hideUI(false);
            showAdInfo();
        }
        mAdTopTransition.setVisibility(View.GONE);

        // The glow is rebuilt from scratch and made visible only when at least one neighbour slot
        // is invalid.
        mEdgeEffect.removeEffects();
        mEdgeEffect.setVisibility(View.GONE);
        if (!isPreviewValid(mPreviewBefore)) {
            mEdgeEffect.addEffectLeft();
            mEdgeEffect.setVisibility(View.VISIBLE);
        }
        if (!isPreviewValid(mPreviewAfter)) {
            mEdgeEffect.addEffectRight();
            mEdgeEffect.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the target index. Circular mode wraps, e.g. BEFORE from 0 of 5 gives 4; otherwise
     * the index stops at the ends, e.g. AFTER from 4 of 5 stays 4. Right-to-left swaps BEFORE and
     * AFTER.
     */
    private int findNextPreviewPos(Direction dir, int current, boolean ltr) {
        int temp = current;
        if (mPreviewCircularList) {
            if (dir == Direction.STAY) {
                // temp stays unchanged
            } else if ((dir == Direction.BEFORE && ltr) || (dir == Direction.AFTER && !ltr)) {
                temp = (temp > 0) ? temp - 1 : mPreviewItems.size() - 1;
            } else {
                temp = temp < mPreviewItems.size() - 1 ? temp + 1 : 0;
            }
        } else {
            if (dir == Direction.STAY) {
                // temp stays unchanged
            } else if ((dir == Direction.BEFORE && ltr) || (dir == Direction.AFTER && !ltr)) {
                temp = temp > 0 ? temp - 1 : temp;
            } else {
                temp = temp < mPreviewItems.size() - 1 ? temp + 1 : temp;
            }
        }

        return temp;
    }

    /**
     * Makes sure the target and its two neighbours have ads. Example: circular, 5 items, current 0
     * gives {4, 0, 1}, sorted to [0, 1, 4] and handled as 4, 1, 0; in non-circular mode -1 is
     * skipped by preLoadAd.
     */
    private void preLoadAds(int current) {
        if (mAdsManager == null) return;

        int before = current - 1;
        if (before < 0 && mPreviewCircularList) before = mPreviewItems.size() - 1;
        int after = current + 1;
        if (after >= mPreviewItems.size() && mPreviewCircularList) after = 0;

        int[] array = new int[] {before, current, after};
        Arrays.sort(array);

        // highest index first, so removing an item does not shift the ones still to load
        preLoadAd(array[2]);
        preLoadAd(array[1]);
        preLoadAd(array[0]);
    }

    /**
     * An ad slot without a usable id gets the id of an ad from the manager; if the manager has
     * none, the slot is removed from the list, shifting later positions down by one.
     */
    private void preLoadAd(int index) {
        if (index < 0 || index >= mPreviewItems.size()) return;
        PreviewBaseItem item = mPreviewItems.get(index);
        if (!(item instanceof PreviewAdItem)) return;
        PreviewAdItem adItem = (PreviewAdItem) item;

        if (adItem.id == null || SketchNativeAd.INVALID_ID.equals(adItem.id)) {
            SketchNativeAd ad = mAdsManager.getAd();
            if (ad != null) {
                adItem.id = ad.getId();
            } else {
                mPreviewItems.remove(index);
            }
        }
    }

    /**
     * Releases the manager's ads of slots no longer on screen, keeping the current ad.
     */
    protected void destroyAds() {
        if (mAdsManager == null) return;

        // the last item and the currently shown ad are kept
        for (int i = 0; i < mPreviewItems.size() - 1; i++) {
            PreviewBaseItem item = mPreviewItems.get(i);
            if (!(item instanceof PreviewAdItem)) continue;

            PreviewAdItem adItem = (PreviewAdItem) item;
            // Only ids actually assigned are released; empty slots, invalid markers and the ad now
            // on screen are skipped.
            if (adItem.id != null && !SketchNativeAd.INVALID_ID.equals(adItem.id) && !adItem.id.equals(mAdId)) {
                mAdsManager.destroyAd(adItem.id);
            }
        }
    }

    /**
     * Two sketches count as the same only with a matching identity and an equal modifiedDate, so
     * an edited copy of the same sketch counts as different.
     */
    protected boolean isSameSketchItem(PreviewBaseItem one, PreviewBaseItem two) {
        if (!(one instanceof PreviewSketchItem)) return false;
        if (!(two instanceof PreviewSketchItem)) return false;

        PreviewSketchItem oneItem = (PreviewSketchItem) one;
        PreviewSketchItem twoItem = (PreviewSketchItem) two;

        if (oneItem == twoItem) return true;

        return isSameSketchId(oneItem.id, oneItem.uuid, twoItem.id, twoItem.uuid)
                &&  (oneItem.modifiedDate == twoItem.modifiedDate);
    }

    /**
     * Matches by numeric id unless it is -1, or else by a non-empty equal uuid; two unknown ids
     * never match.
     */
    private boolean isSameSketchId(long oneId, String oneUuid, long twoId, String twoUuid) {
        if (oneId != -1 && oneId == twoId) return true;

        if (StringUtils.isNotEmpty(oneUuid) && oneUuid.equals(twoUuid)) return true;

        return false;
    }

    /**
     * Tells whether the slot currently holds the sketch with this identity; loader callbacks use
     * it to find their target slot.
     */
    private boolean isSketchInPreview(View preview, long sketchId, String sketchUuid) {
        PreviewData p = (PreviewData) preview.getTag();
        return isSameSketchId(sketchId, sketchUuid, p.sketchId, p.sketchUuid);
    }

    public void resetPreviews() {
        resetPreview(mPreviewBefore);
        resetPreview(mPreview);
        resetPreview(mPreviewAfter);
    }

    /**
     * Hides the slot and clears its image, ids, scales and ad views. It also marks the slot valid
     * again, so callers must flag empty slots afterwards.
     */
    private void resetPreview(View preview) {
        preview.setVisibility(View.GONE);
        PreviewData p = (PreviewData) preview.getTag();
        p.imageView.setImageBitmap(null);
        resetImageview(p.imageView);
        p.validImage = true;
        p.sketchId = -1;
        p.sketchUuid = null;
        p.loaded = false;
        p.bitmap = null;
        p.originalRect.set(0, 0, 0, 0);
        p.originalScale = 1f;
        p.currentScale = 1f;
        p.nativeAdView = null;
        p.adId = null;
        resetImageview(p.appInstallAdImage);
        resetImageview(p.contentAdImage);
        p.appInstallAdInfo.setVisibility(View.INVISIBLE);
        p.contentAdInfo.setVisibility(View.INVISIBLE);
        p.appInstallAdActionButton.setVisibility(View.INVISIBLE);
        p.contentAdActionButton.setVisibility(View.INVISIBLE);
        p.appInstallAdView.setVisibility(View.GONE);
        p.contentAdView.setVisibility(View.GONE);
    }

    /**
     * Undoes the alpha, translation and scale that the slide animations put on the view.
     */
    private void resetImageview(View view) {
        view.setAlpha(1f);
        view.setTranslationX(0f);
        view.setScaleX(1f);
        view.setScaleY(1f);
    }

    /**
     * A position outside the list marks the slot invalid. Any item that is not a sketch is passed
     * to the ad path.
     */
    private void loadItem(int position, View preview, Bitmap bitmap) {
        if (position < 0 || position >= mPreviewItems.size()) {
            setPreviewValidStatus(preview, false);
            return;
        }

        final PreviewBaseItem item = mPreviewItems.get(position);
        if (item instanceof PreviewSketchItem) {
            PreviewSketchItem sketchItem = (PreviewSketchItem) item;
            loadImage(sketchItem, preview, bitmap);
        } else {
            PreviewAdItem adItem = (PreviewAdItem) item;
            loadAd(adItem, preview);
        }
    }

    /**
     * With a bitmap in hand the slot is shown and fitted at once; otherwise the progress bar shows
     * and the subclass loads the image asynchronously.
     */
    private void loadImage(final PreviewSketchItem sketchItem, final View preview, Bitmap bitmap) {
        final PreviewData p = (PreviewData) preview.getTag();

        p.sketchId = sketchItem.id;
        p.sketchUuid = sketchItem.uuid;
        if (bitmap != null) {
            p.imageView.setImageBitmap(bitmap);
            p.bitmap = bitmap;
            p.loaded = true;
            showPreviewProgress(preview, false);
            resetImagePositionScale(preview);

            return;
        }

        showPreviewProgress(preview, true);

        // The result may arrive after navigation has moved things, so the sketch is looked for in
        // the centre, the slot it was asked for, before, and after, in that order. Only a centre
        // hit pops in the FAB, and late results for a closing screen or a null bitmap are dropped.
        loadPreviewImage(getItem(sketchItem), preview, new PreviewActivity.PreviewLoadListener() {
            @Override public void onLoaded(Bitmap bitmap, long sketchId, String sketchUuid) {
                if (isFinishing() || isDestroyed() || bitmap == null) return;

                if (isSketchInPreview(mPreview, sketchItem.id, sketchItem.uuid)) {
                    setLoadedBitmap(mPreview, bitmap);
                    showFab();
                } else if (isSketchInPreview(preview, sketchItem.id, sketchItem.uuid)) {
                    setLoadedBitmap(preview, bitmap);
                } else if (isSketchInPreview(mPreviewBefore, sketchItem.id, sketchItem.uuid)) {
                    setLoadedBitmap(mPreviewBefore, bitmap);
                } else if (isSketchInPreview(mPreviewAfter, sketchItem.id, sketchItem.uuid)) {
                    setLoadedBitmap(mPreviewAfter, bitmap);
                }
            }

            // A replacement bitmap applies only to a slot that still holds the sketch and has
            // finished loading, so it never stands in for the first load.
            @Override public void onChangeBitmap(Bitmap bitmap, long sketchId, String sketchUuid) {
                if (isFinishing() || isDestroyed() || bitmap == null) return;
                if (isSketchInPreview(mPreview, sketchItem.id, sketchItem.uuid)
                        && isPreviewLoaded(mPreview)) {
                    changeBitmap(mPreview, bitmap);
                } else if (isSketchInPreview(preview, sketchItem.id, sketchItem.uuid)
                        && isPreviewLoaded(preview)) {
                    changeBitmap(preview, bitmap);
                } else if (isSketchInPreview(mPreviewBefore, sketchItem.id, sketchItem.uuid)
                        && isPreviewLoaded(mPreviewBefore)) {
                    changeBitmap(mPreviewBefore, bitmap);
                } else if (isSketchInPreview(mPreviewAfter, sketchItem.id, sketchItem.uuid)
                        && isPreviewLoaded(mPreviewAfter)) {
                    changeBitmap(mPreviewAfter, bitmap);
                }
            }
        });
    }

    /**
     * Subclasses return true to have preview images drawn over a transparency background.
     */
    protected boolean shouldAssumeTransparentBackground() {
        return false;
    }

    /**
     * Shows the loaded bitmap, hides the progress bar and fits the image to the slot.
     */
    private void setLoadedBitmap(View preview, Bitmap bitmap) {
        PreviewData p = (PreviewData) preview.getTag();
        p.imageView.setImageBitmap(bitmap);
        p.bitmap = bitmap;
        p.loaded = true;
        showPreviewProgress(preview, false);
        resetImagePositionScale(preview);
    }

    private void loadAd(PreviewAdItem item, View preview) {
    }

    private void setPreviewValidStatus(View preview, boolean valid) {
        PreviewData p = (PreviewData) preview.getTag();
        p.validImage = valid;
    }

    private boolean isPreviewValid(View preview) {
        PreviewData p = (PreviewData) preview.getTag();
        return p.validImage;
    }

    /**
     * A slot is an ad slot exactly when its adId is set.
     */
    private boolean isPreviewAd(View preview) {
        PreviewData p = (PreviewData) preview.getTag();
        return p.adId != null;
    }

    protected abstract int getLayoutResId();

    /**
     * Must deliver the image through listener; its callbacks check which slot holds the sketch, so
     * a slow load cannot land in the wrong slot.
     */
    protected abstract void loadPreviewImage(ItemType item, View preview, PreviewActivity.PreviewLoadListener listener);

    protected abstract void loadPreviewInfo(ItemType sketch);

    protected abstract void onFabClicked();

    protected boolean isPreviewLoaded() {
        return isPreviewLoaded(mPreview);
    }

    /**
     * Sets the given drawable to the given preview.
     */
    protected void setPreviewImageDrawable(View preview, Drawable drawable) {
        final PreviewData p = (PreviewData) preview.getTag();
        p.imageView.setImageDrawable(drawable);
        // Marking the slot not loaded turns off zoom, pan and changeBitmap for a drawable that has
        // no bitmap.
        p.bitmap = null;
        p.loaded = false;
    }

    private boolean isPreviewLoaded(View preview) {
        PreviewData p = (PreviewData) preview.getTag();
        return p.loaded;
    }

    protected Bitmap getPreviewImageBitmap() {
        return getPreviewBitmap(mPreview);
    }

    /**
     * Applies only after the centre image has loaded; changeBitmap keeps the on-screen size when
     * the width differs.
     */
    protected void setPreviewImageBitmap(Bitmap bitmap) {
        if (!((PreviewData) mPreview.getTag()).loaded) return;

        changeBitmap(mPreview, bitmap);
    }

    /**
     * Null until the slot has loaded, even when a bitmap is being set.
     */
    private Bitmap getPreviewBitmap(View view) {
        PreviewData p = (PreviewData) view.getTag();
        return p.loaded ? p.bitmap : null;
    }

    protected int getPreviewHeight() {
        return mPreviewHeight;
    }

    /**
     * Adds margins so the view clears the navigation bar: its height at the bottom (only when
     * portraitBottom is true), or its width on the left or right side. Start and end are turned
     * into left and right according to rtl.
     */
    protected void adjustViewToNavbar(View view, SystemUIUtils.NavbarPosition navbar, boolean rtl, boolean portraitBottom) {
        if (navbar == SystemUIUtils.NavbarPosition.NONE) return;
        if (navbar == SystemUIUtils.NavbarPosition.BOTTOM && !portraitBottom) return;

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.bottomMargin = navbar == SystemUIUtils.NavbarPosition.BOTTOM ? SystemUIUtils.getNavbarHeight(this) : 0;
        int size = SystemUIUtils.getNavbarWidth(this);
        params.rightMargin = navbar == SystemUIUtils.NavbarPosition.START && rtl
                || navbar == SystemUIUtils.NavbarPosition.END && !rtl
                ? size : 0;
        params.leftMargin = navbar == SystemUIUtils.NavbarPosition.START && !rtl
                || navbar == SystemUIUtils.NavbarPosition.END && rtl
                ? size : 0;
    }

    private RectF getPreviewOriginalRect(View view) {
        PreviewData p = (PreviewData) view.getTag();
        return p.originalRect;
    }

    /**
     * Nothing changes unless enableProgressBars was called; the visibility is only written when it
     * really changes.
     */
    private void showPreviewProgress(View view, boolean show) {
        if (!mShowProgressBars) return;

        PreviewData p = (PreviewData) view.getTag();

        if (show && p.progressBar.getVisibility() != View.VISIBLE) {
            p.progressBar.setVisibility(View.VISIBLE);
        } else if (!show && p.progressBar.getVisibility() == View.VISIBLE) {
            p.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the centre ad's info bars and action buttons, which resetPreview hides.
     */
    private void showAdInfo() {
        PreviewData p = (PreviewData) mPreview.getTag();
        p.appInstallAdInfo.setVisibility(View.VISIBLE);
        p.contentAdInfo.setVisibility(View.VISIBLE);
        p.appInstallAdActionButton.setVisibility(View.VISIBLE);
        p.contentAdActionButton.setVisibility(View.VISIBLE);
    }

    /**
     * Lays out a drag frame. The from image moves with the finger, while the to image scales
     * between 0.6 and 1 and fades by the same fraction. Example with width 1080 and dx 270: per
     * 0.75, so the centre shows at 0.9 scale and 0.75 alpha. With dx -270 the next image shows at
     * 0.7 and 0.25.
     */
    private void showPreviews(float dx, View from, float otherDx, View to) {
        if (!isPreviewValid(from) || !isPreviewValid(to)) return;

        View fromView = getPreviewImageView(from);
        View toView = getPreviewImageView(to);

        float v = dx > 0 ? mScreenWidth - dx : -dx;
        float per = v / mScreenWidth;

        from.setVisibility(View.VISIBLE);
        to.setVisibility(View.VISIBLE);

        fromView.setTranslationX(dx - otherDx);

        float toBitmapScale = PREVIEW_MIN_SCALE + (1f - PREVIEW_MIN_SCALE) * per;
        toView.setScaleX(toBitmapScale);
        toView.setScaleY(toBitmapScale);
        toView.setAlpha(per);
    }

    /**
     * Drops the kept bitmap so the next loadPreviews loads the centre image afresh.
     */
    protected void forgetFrontBitmap() {
        mFrontBitmap = null;
    }

    /**
     * For ad slots, turns a view-local x into a screen x using the view's position and x-scale;
     * other slots use x unchanged.
     */
    private float getX(View view, boolean adPreview, float x) {
        if (!adPreview || view == null) return x;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return x * view.getScaleX() + location[0];
    }

    /**
     * Slides to the next item when one exists, otherwise to the previous one, starting as if
     * dragged by the slop distance; after the reload, runnable runs.
     */
    protected void animateDeleteFromPreviews(final Runnable runnable) {
        if (isPreviewValid(mPreviewAfter)) {
            mPreviewAfter.setVisibility(View.VISIBLE);
            animateNewFromBack(-mSlop, ANIMATION_FULL_WIDTH_TIME_MS, mPreview, mPreviewAfter, new Runnable() {
                @Override
                public void run() {
                    loadPreviews(Direction.AFTER);
                    runnable.run();
                }
            });
        } else {
            mPreviewBefore.setVisibility(View.VISIBLE);
            animateNewFromFront(mSlop, ANIMATION_FULL_WIDTH_TIME_MS, mPreviewBefore, mPreview, new Runnable() {
                @Override
                public void run() {
                    loadPreviews(Direction.BEFORE);
                    runnable.run();
                }
            });
        }
    }


    /**
     * Removes an item from the preview list.
     */
    protected void removeFromPreviews(int position) {
        // Later positions shift down by one; the slots are not refreshed here.
        mPreviewItems.remove(position);
    }

    /**
     * With indirect set, the system bars hide too; otherwise only the FAB is hidden.
     */
    protected void hideUI(boolean indirect) {
        if (indirect) {
            hideSystemUI();
        }

        mFabButton.setVisibility(View.INVISIBLE);
    }

    /**
     * From KitKat on, the navigation bar is hidden as well, with immersive mode, so a swipe from
     * the edge brings the bars back; earlier versions hide only the status bar.
     */
    protected void hideSystemUI() {
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                ? (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE)
                : (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * With indirect set, the system bars are shown too; the FAB returns only when it is enabled
     * and has animated in.
     */
    protected void showUI(boolean indirect) {
        if (indirect) {
            showSystemUI();
        }

        if (!mDisableFab && mFabAnimatedIn) {
            mFabButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps the layout fullscreen-stable, so content does not jump when the bars come back.
     */
    protected void showSystemUI() {
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                ? (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                : (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    protected boolean isUIVisible() {
        return mUIVisible;
    }

    /**
     * Plays the animators together. A duration of zero or less runs the completion at once without
     * animating; otherwise mAnimatorSet tracks the set until its end listener clears it and runs
     * runnable.
     */
    private void animateSet(ArrayList<Animator> animators, long startDelayMs, long durationMs, final Runnable runnable) {
        if (durationMs <= FLOAT_EPSILON) {
            if (runnable != null) {
                runnable.run();
            }

            return;
        }

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(durationMs);
        animatorSet.setStartDelay(startDelayMs);
        animatorSet.playTogether(animators);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mAnimatorSet = null;
                if (runnable != null) {
                    runnable.run();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        mAnimatorSet = animatorSet;
        animatorSet.start();
    }

    /**
     * Single-animator form of animateSet, tracked in mAnimator and with the same zero-duration
     * shortcut.
     */
    private void animate(Animator animator, long startDelayMs, long durationMs, final Runnable runnable) {
        if (durationMs <= FLOAT_EPSILON) {
            if (runnable != null) {
                runnable.run();
            }

            return;
        }

        animator.setDuration(durationMs);
        animator.setStartDelay(startDelayMs);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mAnimator = null;
                if (runnable != null) {
                    runnable.run();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        mAnimator = animator;
        animator.start();
    }

    /**
     * end() jumps to the final values and fires the end listeners, so a pending loadPreviews
     * completes before a new drag or fling changes the slots.
     */
    private void endAnimations() {
        if (mAnimatorSet != null) {
            mAnimatorSet.end();
        }

        if (mAnimator != null) {
            mAnimator.end();
        }
    }

    /**
     * Slides the next item in. The current image moves off to the left, and the next grows from
     * its drag scale to 1 and fades in. Example: startDx -540 on 1080 gives per 0.5 and a start
     * scale of 0.8, lasting min(250, durationMs) ms. An invalid next slot skips straight to the
     * runnable.
     */
    private void animateNewFromBack(float startDx, long durationMs, View from, View to, final Runnable runnable) {
        if (!isPreviewValid(to)) {
            runnable.run();
            return;
        }

        View fromView = getPreviewImageView(from);
        View toView = getPreviewImageView(to);

        float v = startDx > 0 ? mScreenWidth - startDx : -startDx;
        float per = v / mScreenWidth;
        float to_scale = PREVIEW_MIN_SCALE + (1f - PREVIEW_MIN_SCALE) * per;

        long realDurationMs = Math.min((long) (ANIMATION_FULL_WIDTH_TIME_MS * (1f - per)), durationMs);

        ArrayList<Animator> animators = new ArrayList<Animator>();
        animators.add(ObjectAnimator.ofFloat(fromView, "translationX", startDx, -mScreenWidth));
        animators.add(ObjectAnimator.ofFloat(toView, "alpha", per, 1f));
        animators.add(ObjectAnimator.ofPropertyValuesHolder(toView,
                PropertyValuesHolder.ofFloat("scaleX", to_scale, 1f),
                PropertyValuesHolder.ofFloat("scaleY", to_scale, 1f)
        ));

        animateSet(animators, ANIMATION_START_DELAY_TIME_MS, realDurationMs, new Runnable() {
            @Override
            public void run() {
                // The next slot's bitmap is kept so the reloaded centre shows it without waiting
                // for the loader.
                mFrontBitmap = isPreviewLoaded(to) ? getPreviewBitmap(to) : null;
                runnable.run();
            }
        });
    }

    /**
     * Slides the previous item in from the left while the current image shrinks to 0.6 and fades
     * out. Example: startDx 270 on 1080 gives per 0.75 and a start scale of 0.9, lasting min(375,
     * durationMs) ms. An invalid previous slot skips straight to the runnable.
     */
    private void animateNewFromFront(float startDx, long durationMs, View from, View to, final Runnable runnable) {
        if (!isPreviewValid(from)) {
            runnable.run();
            return;
        }

        View fromView = getPreviewImageView(from);
        View toView = getPreviewImageView(to);

        float v = startDx > 0 ? mScreenWidth - startDx : -startDx;
        float per = v / mScreenWidth;
        float from_scale = PREVIEW_MIN_SCALE + (1f - PREVIEW_MIN_SCALE) * per;

        long realDurationMs = Math.min((long) (ANIMATION_FULL_WIDTH_TIME_MS * per), durationMs);

        float offset = mPreviewWidth - getPreviewOriginalRect(from).right;
        ArrayList<Animator> animators = new ArrayList<Animator>();
        // The previous image starts where showPreviews placed it for this drag, right edge of its
        // fitted rect at the finger offset, and ends at rest.
        animators.add(ObjectAnimator.ofFloat(fromView, "translationX", startDx - mScreenWidth + offset, 0f));
        animators.add(ObjectAnimator.ofFloat(toView, "alpha", per, 0f));
        animators.add(ObjectAnimator.ofPropertyValuesHolder(toView,
                PropertyValuesHolder.ofFloat("scaleX", from_scale, PREVIEW_MIN_SCALE),
                PropertyValuesHolder.ofFloat("scaleY", from_scale, PREVIEW_MIN_SCALE)
        ));

        animateSet(animators, ANIMATION_START_DELAY_TIME_MS, realDurationMs, new Runnable() {
            @Override
            public void run() {
                mFrontBitmap = isPreviewLoaded(from) ? getPreviewBitmap(from) : null;
                runnable.run();
            }
        });
    }

    /**
     * Sends the previous image back off the left edge and brings the current one back to full size
     * and opacity; the duration shrinks the closer the drag was to the start.
     */
    private void animateRestoreBack(float startDx, long durationMs, View from, View to, final Runnable runnable) {
        if (!isPreviewValid(from)) return;

        View fromView = getPreviewImageView(from);
        View toView = getPreviewImageView(to);

        float v = startDx > 0 ? mScreenWidth - startDx : -startDx;
        float per = v / mScreenWidth;
        float to_scale = PREVIEW_MIN_SCALE + (1f - PREVIEW_MIN_SCALE) * per;

        long realDurationMs = Math.min((long) (ANIMATION_FULL_WIDTH_TIME_MS * (1f - per)), durationMs);

        float offset = mPreviewWidth - getPreviewOriginalRect(from).right;
        ArrayList<Animator> animators = new ArrayList<Animator>();
        animators.add(ObjectAnimator.ofFloat(fromView, "translationX", startDx - mScreenWidth + offset, -mScreenWidth));
        animators.add(ObjectAnimator.ofFloat(toView, "alpha", per, 1f));
        animators.add(ObjectAnimator.ofPropertyValuesHolder(toView,
                PropertyValuesHolder.ofFloat("scaleX", to_scale, 1f),
                PropertyValuesHolder.ofFloat("scaleY", to_scale, 1f)
        ));

        animateSet(animators, ANIMATION_START_DELAY_TIME_MS, realDurationMs, new Runnable() {
            @Override
            public void run() {
                // Pins the final parked position after the set has ended.
                fromView.setTranslationX(-mScreenWidth);
                runnable.run();
            }
        });
    }

    /**
     * Returns the current image to rest after a leftward drag, while the next image shrinks back
     * to 0.6 and fades out.
     */
    private void animateRestoreFront(float startDx, long durationMs, View from, View to, final Runnable runnable) {
        if (!isPreviewValid(to)) return;

        View fromView = getPreviewImageView(from);
        View toView = getPreviewImageView(to);

        float v = startDx > 0 ? mScreenWidth - startDx : -startDx;
        float per = v / mScreenWidth;
        float from_scale = PREVIEW_MIN_SCALE + (1f - PREVIEW_MIN_SCALE) * per;

        long realDurationMs = Math.min((long) (ANIMATION_FULL_WIDTH_TIME_MS * per), durationMs);

        ArrayList<Animator> animators = new ArrayList<Animator>();
        animators.add(ObjectAnimator.ofFloat(fromView, "translationX", startDx, 0f));
        animators.add(ObjectAnimator.ofFloat(toView, "alpha", per, 0f));
        animators.add(ObjectAnimator.ofPropertyValuesHolder(toView,
                PropertyValuesHolder.ofFloat("scaleX", from_scale, PREVIEW_MIN_SCALE),
                PropertyValuesHolder.ofFloat("scaleY", from_scale, PREVIEW_MIN_SCALE)
        ));

        animateSet(animators, ANIMATION_START_DELAY_TIME_MS, realDurationMs, new Runnable() {
            @Override
            public void run() {
                fromView.setTranslationX(0f);
                runnable.run();
            }
        });
    }

    /**
     * Animates from the current zoom back to the fit scale and rect. Swipes stay blocked through
     * the animation and the following cool-down, and resetImagePositionScale snaps the exact fit
     * at the end.
     */
    private void animateZoomedToOriginal() {
        PreviewData p = (PreviewData) mPreview.getTag();
        if (p.currentScale < (p.originalScale + FLOAT_EPSILON)) {
            return;
        }

        mScalingStatus = ScalingStatus.SCALING;

        Matrix matrix = p.imageView.getImageMatrix();

        mAnimationStartPoint[0] = 0;
        mAnimationStartPoint[1] = 0;
        matrix.mapPoints(mAnimationStartPoint);
        mAnimationStartScale = p.currentScale;

        mAnimationEndPoint[0] = p.originalRect.left;
        mAnimationEndPoint[1] = p.originalRect.top;
        mAnimationEndScale = p.originalScale;

        TimeAnimator animator = new TimeAnimator();
        animator.setTimeListener(mZoomTimeListener);
        animate(animator, ANIMATION_START_DELAY_TIME_MS, ANIMATION_RESET_ZOOM_MS, new Runnable() {
            @Override
            public void run() {
                resetImagePositionScale(mPreview);
                mScalingStatus = ScalingStatus.STOPPING;
                mPreview.postDelayed(mScalingStopRunnable, ZOOM_DELAY_AFTER_END_MS);
            }
        });
    }

    /**
     * Zooms to 2× the fit scale while the focus point stays still. Example: fit and current scale
     * 0.5 give change 2; top-left (0, 100) with focus (300, 400) ends at (300 - 300 × 2, 400 - 300
     * × 2) = (-300, -200) at scale 1.0.
     */
    private void animateToAutoZoomed(float focusX, float focusY) {
        PreviewData p = (PreviewData) mPreview.getTag();
        mScalingStatus = ScalingStatus.SCALING;

        Matrix matrix = p.imageView.getImageMatrix();

        mAnimationStartPoint[0] = 0;
        mAnimationStartPoint[1] = 0;
        matrix.mapPoints(mAnimationStartPoint);
        mAnimationStartScale = p.currentScale;

        float change = p.originalScale * ZOOM_DOUBLE_TAP_FACTOR / p.currentScale;
        mAnimationEndPoint[0] = focusX - (focusX - mAnimationStartPoint[0]) * change;
        mAnimationEndPoint[1] = focusY - (focusY - mAnimationStartPoint[1]) * change;

        mAnimationEndScale = p.originalScale * ZOOM_DOUBLE_TAP_FACTOR;

        TimeAnimator animator = new TimeAnimator();
        animator.setTimeListener(mZoomTimeListener);
        animate(animator, ANIMATION_START_DELAY_TIME_MS, ANIMATION_RESET_ZOOM_MS, new Runnable() {
            @Override
            public void run() {
                setAutoZoomedImage(mPreview, mAnimationEndScale,
                        mAnimationEndPoint[0], mAnimationEndPoint[1]);
                mScalingStatus = ScalingStatus.STOPPING;
                mPreview.postDelayed(mScalingStopRunnable, ZOOM_DELAY_AFTER_END_MS);
            }
        });
    }

    /**
     * Slides the FAB below the preview bottom, hides the system bars at once, then hides the FAB
     * and resets its offset. Callers may pass extra animators to play in the same set.
     */
    @SuppressWarnings("deprecation")
    protected void animateHideUI(ArrayList<Animator> animators, boolean fab, final Runnable runnable) {
        if (mFabButton.getVisibility() == View.VISIBLE && !mDisableFab && fab) {
            animators.add(ObjectAnimator.ofFloat(mFabButton, "translationY",
                    0f, mPreviewHeight - mFabButton.getTop()
            ));
        }

        hideSystemUI();

        animateSet(animators, HIDE_UI_ANIMATION_DELAY_MS, HIDE_UI_ANIMATIOM_TIME_MS, new Runnable() {
            @Override
            public void run() {
                hideUI(false);
                mFabButton.setTranslationY(0f);
                if (runnable != null) runnable.run();
            }
        });
    }

    /**
     * Places the FAB below the bottom and slides it up while the system bars come back; afterwards
     * showUI settles the final visibility.
     */
    @SuppressWarnings("deprecation")
    protected void animateShowUI(ArrayList<Animator> animators, boolean fab, final Runnable runnable) {
        if (mFabButton.getVisibility() != View.VISIBLE && !mDisableFab && fab) {
            mFabButton.setVisibility(View.VISIBLE);
            float translation = mPreviewHeight - mFabButton.getTop();
            mFabButton.setTranslationY(translation);
            animators.add(ObjectAnimator.ofFloat(mFabButton, "translationY",
                    translation, 0f
            ));
        }

        showSystemUI();

        animateSet(animators, HIDE_UI_ANIMATION_DELAY_MS, HIDE_UI_ANIMATIOM_TIME_MS, new Runnable() {
            @Override
            public void run() {
                showUI(false);
                mFabButton.setTranslationY(0f);
                if (runnable != null) runnable.run();
            }
        });
    }

    /**
     * Pops the FAB in once with a scale-from-centre overshoot; does nothing when disabled or
     * already animated in.
     */
    protected void showFab() {
        if (mFabAnimatedIn || mDisableFab) return;

        mFabButton.setVisibility(View.VISIBLE);

        ScaleAnimation animation = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setInterpolator(new OvershootInterpolator(1.8f));
        animation.setStartOffset(FAB_ANIMATION_START_OFFSET_MS);
        animation.setDuration(FAB_ANIMATION_DURATION_MS);
        mFabButton.startAnimation(animation);

        mFabAnimatedIn = true;
    }

    /**
     * Hides the FAB without changing mDisableFab or mFabAnimatedIn, so showUI can bring it back.
     */
    protected void hideFab() {
        mFabButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Tells whether the zoomed bitmap's left or right edge reaches its original rect within half a
     * pixel; an unloaded or unzoomed image counts as aligned. Example: with rect left 0, a mapped
     * left edge at -0.3 counts as aligned and one at -10 does not.
     */
    private boolean isImageAlignedOriginalRect(View preview, ImageAlign align) {
        PreviewData p = (PreviewData) preview.getTag();
        if (!p.loaded || p.currentScale < (p.originalScale + FLOAT_EPSILON)) return true;

        Matrix matrix = p.imageView.getImageMatrix();

        mMapPoint[0] = align == ImageAlign.LEFT ? 0 : p.bitmap.getWidth();
        mMapPoint[1] = 0;
        matrix.mapPoints(mMapPoint);

        return align == ImageAlign.LEFT
                ? mMapPoint[0] > p.originalRect.left - 0.5f
                : mMapPoint[0] < p.originalRect.right + 0.5f;
    }

    /**
     * Fits the bitmap centred inside the measured preview. Example: preview 1080×1920, bitmap
     * 2000×1000: scale min(0.54, 1.92) = 0.54, drawn at 1080×540 with y (1920 - 540) / 2 = 690, so
     * the rect is (0, 690, 1080, 1230). Ad slots take the whole preview as their rect.
     */
    private void resetImagePositionScale(View preview) {
        if (mPreviewWidth == 0 || mPreviewHeight == 0) return;

        PreviewData p = (PreviewData) preview.getTag();
        if (p.adId != null) {
            p.originalRect.set(0, 0, mPreviewWidth, mPreviewHeight);
            return;
        }

        ImageView imageView = p.imageView;
        Bitmap bitmap = p.bitmap;
        if (!p.loaded || p.bitmap == null) return;

        float bitmapWidth = bitmap.getWidth();
        float bitmapHeight = bitmap.getHeight();
        float scale = Math.min((float) mPreviewWidth / bitmapWidth, (float) mPreviewHeight / bitmapHeight);
        p.originalScale = scale;
        p.currentScale = scale;

        Matrix matrix = imageView.getImageMatrix();
        matrix.setScale(scale, scale);

        float x = (mPreviewWidth - bitmapWidth * scale) * 0.5f;
        float y = (mPreviewHeight - bitmapHeight * scale) * 0.5f;
        p.originalRect.set(x, y, mPreviewWidth - x, mPreviewHeight - y);

        matrix.postTranslate(x, y);
        imageView.setImageMatrix(matrix);
        imageView.invalidate();
    }

    /**
     * Writes the end state of the auto-zoom animation directly, so the last frame matches the
     * target exactly.
     */
    private void setAutoZoomedImage(View preview, float scale, float tX, float tY) {
        PreviewData p = (PreviewData) preview.getTag();
        ImageView imageView = p.imageView;
        Matrix imageMatrix = imageView.getImageMatrix();

        imageMatrix.setScale(scale, scale);
        imageMatrix.postTranslate(tX, tY);
        p.currentScale = scale;

        imageView.setImageMatrix(imageMatrix);
        imageView.invalidate();
    }

    /**
     * Swaps in a new bitmap for a loaded slot. Equal widths keep the current matrix; different
     * widths rescale so the image keeps its size and top-left on screen. Example: current scale
     * 1.0 with old width 1000 and new width 500 gives 2.0. Hidden slots are just refitted.
     */
    private void changeBitmap(View preview, Bitmap bitmap) {
        if (bitmap == null) return;
        int width = bitmap.getWidth();
        if (width == 0) return;

        PreviewData p = (PreviewData) preview.getTag();
        if (!p.loaded) return;

        Bitmap oldBitmap = getPreviewBitmap(preview);
        if (oldBitmap == null) return;

        ImageView imageView = p.imageView;
        int oldWidth = oldBitmap.getWidth();

        imageView.setImageBitmap(bitmap);
        p.bitmap = bitmap;

        if (width == oldWidth) return;

        Matrix imageMatrix = imageView.getImageMatrix();
        float currentScale = p.currentScale * oldWidth / width;

        mMapPoint[0] = 0f;
        mMapPoint[1] = 0f;
        imageMatrix.mapPoints(mMapPoint);

        // Refitting first updates originalScale and originalRect for the new bitmap, so later zoom
        // limits use its size.
        resetImagePositionScale(preview);

        if (preview.getVisibility() == View.VISIBLE) {
            imageMatrix = imageView.getImageMatrix();

            imageMatrix.setScale(currentScale, currentScale);
            imageMatrix.postTranslate(mMapPoint[0], mMapPoint[1]);

            imageView.setImageMatrix(imageMatrix);
            // mapRadius of 1 gives the uniform scale of the matrix.
            p.currentScale = imageMatrix.mapRadius(1f);
            imageView.invalidate();
        }
    }

    /**
     * Multiplies the zoom around (x, y), snapping near-fit values to exactly fit and staying
     * between 1× and 6× the fit scale. Examples: fit 0.5 and current 0.52 with factor 0.98 gives
     * 1.019 < 1.05, so it snaps to fit; at fit, factor 1.004 gives 1.004 < 1.005 and stays at fit.
     */
    private void scale(float factorChange, float x, float y) {
        PreviewData p = (PreviewData) mPreview.getTag();

        ImageView imageView = p.imageView;
        Matrix matrix = imageView.getImageMatrix();

        float relativeScale = p.currentScale * factorChange / p.originalScale;

        // since we calculate the screen scaling from integer values and the screen to bitmap scaling
        // is mostly not one bitmap's size will not exactly match the screen size. this is assumed to lead
        // to small inaccuracies. here we snap "near" scaling to 1:1
        if ((factorChange < 1f && relativeScale < ZOOM_SNAP_FACTOR)
                || (factorChange > 1f && relativeScale < ZOOM_START_FACTOR)) {
            factorChange = p.originalScale / p.currentScale;
            relativeScale = 1f;
        }

        // Steps that would pass below the fit scale or above 6× it are dropped whole rather than
        // clamped.
        if (relativeScale < 1f || relativeScale > ZOOM_MAX_FACTOR) {
            return;
        }

        matrix.postScale(factorChange, factorChange, x, y);
        adjustImageToOriginalRect(mPreview, matrix);
        imageView.setImageMatrix(matrix);
        p.currentScale = matrix.mapRadius(1f);
        imageView.invalidate();
    }

    /**
     * Moves the image so it covers its original rect wherever it is large enough. Horizontally,
     * edges within 5 px of the rect snap onto it; when both horizontal edges need a move, the
     * right edge's move wins. Example: rect left 0 and image left at 3 gives a move of -3.
     */
    private void adjustImageToOriginalRect(View preview, Matrix matrix) {
        PreviewData p = (PreviewData) preview.getTag();
        if (p.originalRect == null || p.bitmap == null) return;

        RectF originalRect = p.originalRect;

        float needToMoveX = 0;
        float needToMoveY = 0;

        mMapPoint[0] = 0;
        mMapPoint[1] = 0;
        matrix.mapPoints(mMapPoint);
        if (mMapPoint[0] > originalRect.left - ZOOM_SNAP_DIST) {
            needToMoveX = originalRect.left - mMapPoint[0];
        }
        if (mMapPoint[1] > originalRect.top) {
            needToMoveY = originalRect.top - mMapPoint[1];
        }

        mMapPoint[0] = p.bitmap.getWidth();
        mMapPoint[1] = p.bitmap.getHeight();
        matrix.mapPoints(mMapPoint);
        if (mMapPoint[0] < originalRect.right + ZOOM_SNAP_DIST) {
            needToMoveX = originalRect.right - mMapPoint[0];
        }
        if (mMapPoint[1] < originalRect.bottom) {
            needToMoveY = originalRect.bottom - mMapPoint[1];
        }

        if (Math.abs(needToMoveX) > FLOAT_EPSILON || Math.abs(needToMoveY) > FLOAT_EPSILON) {
            matrix.postTranslate(needToMoveX, needToMoveY);
        }
    }

    /**
     * Each frame sets the matrix to the scale and top-left point linearly interpolated by elapsed
     * time; once elapsed reaches the duration, endAnimations stops it and the completion runnable
     * sets the exact end state.
     */
    private final TimeAnimator.TimeListener mZoomTimeListener = new TimeAnimator.TimeListener() {
        @Override
        public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
            long duration = animation.getDuration();
            if (totalTime >= duration) {
                endAnimations();
                return;
            }

            PreviewData p = (PreviewData) mPreview.getTag();

            ImageView imageView = p.imageView;
            Matrix imageMatrix = imageView.getImageMatrix();

            float per = (float) totalTime / (float) duration;
            float scale = mAnimationStartScale + per * (mAnimationEndScale - mAnimationStartScale);
            imageMatrix.setScale(scale, scale);
            float tx = mAnimationStartPoint[0] + per * (mAnimationEndPoint[0] - mAnimationStartPoint[0]);
            float ty = mAnimationStartPoint[1] + per * (mAnimationEndPoint[1] - mAnimationStartPoint[1]);
            imageMatrix.postTranslate(tx, ty);

            imageView.setImageMatrix(imageMatrix);
            imageView.invalidate();
        }
    };

    /**
     * Pans the zoomed centre image by the finger's movement since the last event and keeps it
     * covering its original rect. Downs, ups and pointer changes only reset the reference point.
     */
    private void handleTouchEventWhenZoomed(MotionEvent event) {
        PreviewData p = (PreviewData) mPreview.getTag();

        float x = event.getX();
        float y = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN:
                mScaleFirstMove = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mScaleFirstMove) {
                    mScaleFirstMove = false;
                    break;
                }

                ImageView imageView = p.imageView;
                Matrix imageMatrix = imageView.getImageMatrix();
                imageMatrix.postTranslate(x - mScalePreviousX, y - mScalePreviousY);
                adjustImageToOriginalRect(mPreview, imageMatrix);
                imageView.setImageMatrix(imageMatrix);
                imageView.invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                mScaleFirstMove = true;
                int oldpointer = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                        >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                // When pointer 0 lifts, the remaining finger becomes index 1 in this event, so its
                // position becomes the new reference.
                if (oldpointer != 0) {
                    break;
                }
                x = event.getX(1);
                y = event.getY(1);
                break;
        }

        mScalePreviousX = x;
        mScalePreviousY = y;
    }

    /**
     * Converts the fling from pixels per second to per millisecond and starts a decaying pan; it
     * is skipped while another animation runs.
     */
    private void handleOnFlingWhenZoomed(float velocityX, float velocityY) {
        if (mAnimatorSet != null || mAnimator != null) return;

        mAnimationVelX = velocityX * 0.001f;
        mAnimationVelY = velocityY * 0.001f;

        TimeAnimator animator = new TimeAnimator();
        animator.setTimeListener(mZoomFlingTimeListener);
        animate(animator, ANIMATION_START_DELAY_TIME_MS, ANIMATION_ZOOM_ONFLING_MS, null);
    }

    /**
     * Each frame moves the image by velocity × frame time, scaled by a factor that falls linearly
     * from 1 to 0, so the motion slows to a stop. Example: 2 px/ms over 16 ms moves 32 px at the
     * start and 16 px halfway through. Every step is kept inside the original rect.
     */
    private final TimeAnimator.TimeListener mZoomFlingTimeListener = new TimeAnimator.TimeListener() {

        @Override
        public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
            long duration = animation.getDuration();
            if (totalTime >= duration) {
                endAnimations();
                return;
            }

            PreviewData p = (PreviewData) mPreview.getTag();

            ImageView imageView = p.imageView;
            Matrix imageMatrix = imageView.getImageMatrix();

            float per = 1f - (float) totalTime / (float) duration;
            float tx = per * mAnimationVelX * deltaTime;
            float ty = per * mAnimationVelY * deltaTime;
            imageMatrix.postTranslate(tx, ty);
            adjustImageToOriginalRect(mPreview, imageMatrix);
            imageView.setImageMatrix(imageMatrix);
            imageView.invalidate();
        }
    };

}
