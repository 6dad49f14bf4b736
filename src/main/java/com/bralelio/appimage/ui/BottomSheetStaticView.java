/*
 * Sizes a LinearLayout sheet once after its first layout and moves it between heights by sliding
 * it with translationY. A global layout listener caps the width at the sheetMaxWidth attribute and
 * sets the height from startExpanded or from the sheetMinHeight attribute. startExpanded therefore
 * only takes effect if it is called before that first layout. expand changes the height at once
 * and slides in, while shrink slides out first and changes the height when the animation ends.
 */
package com.bralelio.appimage.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.bralelio.appimage.R;

/**
 * A static bottom sheet component whose height is changed
 * through the expand and shrink animations.
 */
public class BottomSheetStaticView extends LinearLayout {

    // Exact layout height that this sheet should start with.
    private int mHeight;

    public BottomSheetStaticView(Context context) {
        super(context);
        init(context, null);
    }

    public BottomSheetStaticView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public BottomSheetStaticView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(21)
    public BottomSheetStaticView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        int maxWidth = 0;
        int minHeight = 0;

        TypedArray a = null;
        if (attrs != null) {
            a = context.obtainStyledAttributes(attrs, R.styleable.BottomSheetStaticView);
        }

        if (a != null) {
            // With null attrs, both limits stay 0.
            maxWidth = a.getDimensionPixelSize(R.styleable.BottomSheetStaticView_sheetMaxWidth, 0);
        }

        if (a != null) {
            minHeight = a.getDimensionPixelSize(R.styleable.BottomSheetStaticView_sheetMinHeight, 0);
        }

        if (a != null) {
            a.recycle();
        }

        // Set the layout params for the scale of the view.
        final int finalWidth = maxWidth;
        final int finalHeight = minHeight;

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewGroup.LayoutParams params = getLayoutParams();

                // Width is only reduced, never widened: with a 600 px limit, a 720 px wide sheet
                // becomes 600 and a 500 px one is left alone.
                if (finalWidth > 0 && getWidth() > finalWidth) {
                    params.width = finalWidth;
                }

                if (mHeight > 0) {
                    // Use the height given to startExpanded.
                    params.height = mHeight;
                } else if (finalHeight > 0) {
                    // Otherwise fall back to the minimum height.
                    params.height = finalHeight;
                }

                // Params are applied when a limit attribute or a height from startExpanded was
                // given.
                if (finalWidth > 0 || finalHeight > 0 || mHeight > 0) {
                    setLayoutParams(params);
                }

                // Removing itself means later layout passes, including those caused by expand and
                // shrink, do not reapply these limits.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    public void startExpanded(int height) {
        mHeight = height;
    }

    public void expand(int height, int fakeStartY) {
        int startY = getTop();
        // getTop is read before requestLayout applies the new height. With a top of 800 and
        // fakeStartY 1000, deltaY is -200: the translation starts at -200 and animates by +200
        // back to 0.
        int deltaY = startY - fakeStartY;

        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = height;
        requestLayout();
        setTranslationY(deltaY);

        animate().translationYBy(-deltaY).start();
    }

    public void shrink(final int height, int fakeEndY) {
        int endY = getTop();
        // With a top of 600 and fakeEndY 900, the sheet slides down by 300; only at the end is the
        // height applied and the translation reset to 0, so the content keeps its full size while
        // it moves.
        int deltaY = fakeEndY - endY;

        ViewPropertyAnimator animator = animate();
        animator.withEndAction(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams params = getLayoutParams();
                params.height = height;
                requestLayout();
                setTranslationY(0);
            }
        });

        animator.translationYBy(deltaY).start();
    }
}
