/*
 * Hosts the detailed view of at most one Tool at a time, together with an arrow image, in a
 * FrameLayout that stays GONE while nothing is shown. showTool removes and deselects the previous
 * tool's view, then adds and selects the new one. It then sets visibility and focus and reports
 * the result to the state listener. A LayoutTransition animates only views that appear, and calls
 * onFullyVisible on the current tool once that animation ends. The back key closes the current
 * tool while this view has focus.
 */
package com.bralelio.appimage.tools;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bralelio.appimage.R;

public class ToolsDetailedView extends FrameLayout {
    /**
     * Milliseconds for the appearing animation of a detailed view.
     */
    private static final int TOOL_APPEAR_ANIMATION_TIME = 200;
    private static final int TOOL_APPEAR_DELAY_TIME = 0;
    private ImageView mArrow;
    private Tool mCurrentTool;
    private final boolean mForceSheet;
    private View.OnLayoutChangeListener mLayoutChangedListener;
    /**
     * Told true when a detailed view was added, and false when the container was hidden.
     */
    private ToolDetailedViewStateListener mStateListener;

    public interface ToolDetailedViewStateListener {
        void onDetailViewStateChanged(boolean visible);
    }

    public void setToolDetailedViewStateListener(ToolDetailedViewStateListener listener) {
        mStateListener = listener;
    }

    public ToolsDetailedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        boolean forceSheet = false;
        // Scans the raw attributes by resource id; attrs must not be null, and the last forceSheet
        // entry wins.
        for (int i = 0, count = attrs.getAttributeCount(); i < count; ++i) {
            final int res = attrs.getAttributeNameResource(i);
            if (res == R.attr.forceSheet) {
                forceSheet = attrs.getAttributeBooleanValue(i, false);
            }
        }
        mForceSheet = forceSheet;
        // Hidden until showTool adds a detailed view.
        setVisibility(GONE);
        setupLayoutTransitions();
        createArrowView(context);

        mLayoutChangedListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
            }
        };
    }

    @Override
    public boolean onKeyDown(final int keyCode, @NonNull final KeyEvent event) {
        // Consumes back by closing the tool; the key reaches this view only while it is focused,
        // which showTool requests.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeCurrentTool();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setupLayoutTransitions() {
        LayoutTransition transition = new LayoutTransition();
        transition.setStartDelay(LayoutTransition.APPEARING, TOOL_APPEAR_DELAY_TIME);
        transition.setDuration(TOOL_APPEAR_ANIMATION_TIME);
        transition.addTransitionListener(new LayoutTransition.TransitionListener() {
            @Override
            public void startTransition(final LayoutTransition transition, final ViewGroup container,
                                        final View view, final int transitionType) {
            }

            @Override
            public void endTransition(final LayoutTransition transition, final ViewGroup container,
                                      final View view, final int transitionType) {
                // Reads mCurrentTool when the animation ends, so whichever tool is current at that
                // moment gets onFullyVisible.
                if (transitionType == LayoutTransition.APPEARING) {
                    if (mCurrentTool != null) {
                        mCurrentTool.onFullyVisible();
                    }
                }
            }
        });
        // Only appearing animates; removed views vanish at once, so old and new detailed views
        // never animate together.
        transition.disableTransitionType(LayoutTransition.DISAPPEARING);
        transition.disableTransitionType(LayoutTransition.CHANGE_APPEARING);
        transition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        transition.disableTransitionType(LayoutTransition.CHANGING);
        setLayoutTransition(transition);
    }

    private void createArrowView(Context context) {
        mArrow = new ImageView(context);
        mArrow.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mArrow.setBackgroundResource(R.drawable.editor_tool_arrow);
        mArrow.setVisibility(GONE);
        // Added first, so it stays below the detailed views added later.
        addView(mArrow);
    }

    public void showTool(Tool tool) {
        // Showing the current tool again does nothing; so does showTool(null) when no tool is
        // current, and neither calls the listener.
        if (mCurrentTool != tool) {
            boolean added = false;
            if (mCurrentTool != null) {
                final View toolsDetailsView = mCurrentTool.getToolDetailedView();
                // The old tool is deselected even when it has no detailed view.
                mCurrentTool.setSelected(false);
                if (toolsDetailsView != null) {
                    toolsDetailsView.removeOnLayoutChangeListener(mLayoutChangedListener);
                    mCurrentTool = null;
                    removeView(toolsDetailsView);
                    mArrow.setVisibility(GONE);
                }
            }
            if (tool != null) {
                final View toolsDetailsView = tool.getToolDetailedView();
                // A tool without a detailed view is not selected and leaves the container hidden,
                // yet it still becomes mCurrentTool below.
                if (toolsDetailsView != null) {
                    tool.setSelected(true);
                    added = true;
                    toolsDetailsView.addOnLayoutChangeListener(mLayoutChangedListener);
                    addView(toolsDetailsView);
                    mArrow.setVisibility(GONE);
                }
            }
            if (added) {
                setVisibility(VISIBLE);
                // Focus lets onKeyDown receive the back key.
                setFocusableInTouchMode(true);
                requestFocus();
            } else {
                setVisibility(GONE);
            }
            mCurrentTool = tool;
            if (mStateListener != null) {
                mStateListener.onDetailViewStateChanged(added);
            }
        }
    }

    /**
     * Deselects and removes the current tool's view, hides the container and reports false to the
     * listener.
     */
    public void closeCurrentTool() {
        showTool(null);
    }

    public void resume() {
        if (mCurrentTool != null) {
            // Forwards resume to the current tool, if there is one.
            mCurrentTool.onResume();
        }
    }

    public boolean shouldForceAsSheet() {
        return false;
    }

    private void alignView() {
        if (mCurrentTool == null)
            return;
        final View actionView = mCurrentTool.getToolActionView();
        final View detailedView = mCurrentTool.getToolDetailedView();
        if (detailedView == null)
            return;

        int width = actionView.getWidth();
        if (width == 0) {
            actionView.measure(MeasureSpec.makeMeasureSpec((1 << 30) - 1, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec((1 << 30) - 1, MeasureSpec.AT_MOST));
            width = actionView.getMeasuredWidth();
        }

        int[] pos = new int[2];
        actionView.getLocationOnScreen(pos);

        float centerX = (pos[0] + width + pos[0]) / 2f;
        float arrowX =
                centerX - mArrow.getWidth() / 2f;
        int viewWidth = detailedView.getWidth();

        float viewX = centerX - (float) detailedView.getWidth() / 2;
        if (viewX < 0) {
            viewX = 0;
        } else if (viewX + viewWidth > Resources.getSystem().getDisplayMetrics().widthPixels) {
            viewX = Resources.getSystem().getDisplayMetrics().widthPixels - viewWidth;
        }

        detailedView.setX(viewX);
        mArrow.setX(arrowX);
    }

    public Tool getCurrentTool() {
        return mCurrentTool;
    }
}
