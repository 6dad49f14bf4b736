/*
 * Shows the sketch's layers as a list with a toolbar, and turns taps, drags and slider moves into
 * layer edits, most of them run through the shared UndoManager so they can be undone. The view
 * holds the Sketch and UndoManager given by setSketch. After changing the active layer, the
 * handlers call update to refresh the adapter and to enable or dim the controls for that layer.
 * The inner adapter lists layers topmost first, with the background as the last row. During a drag
 * it hides the dragged layer and shows an empty placeholder row where the layer would land; on
 * drop, the offset between the start row and the placeholder becomes one reorder. Views above and
 * below the list start and stop automatic scrolling while a drag hovers over them.
 */
package com.bralelio.appimage.ui;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import com.bralelio.appimage.R;
import com.bralelio.appimage.actions.Action;
import com.bralelio.appimage.actions.AddLayerAction;
import com.bralelio.appimage.actions.ChangeLayerBlendModeAction;
import com.bralelio.appimage.actions.ChangeLayerOpacityAction;
import com.bralelio.appimage.actions.DeleteLayerAction;
import com.bralelio.appimage.actions.DuplicateLayerAction;
import com.bralelio.appimage.actions.MergeLayerAction;
import com.bralelio.appimage.actions.ReorderLayerAction;
import com.bralelio.appimage.actions.ToggleLayerEffectsAction;
import com.bralelio.appimage.actions.ToggleLayerVisibilityAction;
import com.bralelio.appimage.actions.UndoManager;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.model.DrawingLayer;
import com.bralelio.appimage.model.Layer;
import com.bralelio.appimage.model.Sketch;
import com.bralelio.appimage.subscription.SubscriptionFeaturesActivity;
import com.bralelio.appimage.subscription.SubscriptionInfo;
import com.bralelio.appimage.utils.CrashUtils;
import com.bralelio.appimage.utils.Settings;
import com.bralelio.appimage.utils.SystemUIUtils;

public class LayerToolView extends FrameLayout {

    /**
     * Blend modes offered in the dialog. The array order is the order of the choices and the index
     * the dialog passes back, and indexOfBlendMode returns -1 for any mode not listed here.
     */
    private static final PorterDuff.Mode[] sBlendModes = {
            PorterDuff.Mode.SRC_OVER, PorterDuff.Mode.MULTIPLY, PorterDuff.Mode.SCREEN, PorterDuff.Mode.ADD
    };

    /**
     * Callbacks to the host: onLayerSelected after a tap on a row that was not active, and
     * onTransformLayer from the transform button, a double tap on the active row or a duplicate.
     */
    public interface LayerToolListener {
        void onLayerSelected(Layer layer);
        void onTransformLayer(Layer layer);
    }

    private Sketch mSketch;
    private UndoManager mUndoManager;
    private LayerAdapter mAdapter;
    private View mTransformBtn;
    private View mDeleteBtn;
    private View mOverflowBtn;
    private SeekBar mOpacitySlider;

    /**
     * Alpha given to disabled controls, read from the theme's disabledAlpha in init.
     */
    private float mAlphaDisabled;
    private LayerToolListener mListener;
    /**
     * Time of the last row tap in milliseconds. It is used both to detect a double tap and to
     * cancel a pending deactivation when another tap follows.
     */
    private long mLastClickTime;

    /**
     * Attached to the view above the list: while a drag hovers there the list scrolls up, and
     * leaving stops it. Returning true for every event keeps this view receiving the rest of the
     * drag.
     */
    private final View.OnDragListener mTopDragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_ENTERED:
                    mAdapter.startDragScroll(DragScrollDirection.UP);
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    mAdapter.endDragScroll();
                    break;
            }
            return true;
        }
    };

    /**
     * Same as the top listener, for the view below the list, scrolling down.
     */
    private final View.OnDragListener mBottomDragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_ENTERED:
                    mAdapter.startDragScroll(DragScrollDirection.DOWN);
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    mAdapter.endDragScroll();
                    break;
            }
            return true;
        }
    };

    public LayerToolView(Context context) {
        super(context);
        init();
    }

    public LayerToolView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Inflates the layout into this view, wires every control, then calls update. At this point
     * mSketch is still null, so update only refreshes the empty adapter.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layer_tool, this, true);

        ListView listView = (ListView) findViewById(R.id.list);
        mAdapter = new LayerAdapter(getContext(), listView);
        listView.setAdapter(mAdapter);

        mTransformBtn = findViewById(R.id.transform);
        mDeleteBtn = findViewById(R.id.delete);
        mOverflowBtn = findViewById(R.id.overflow);
        mOpacitySlider = (SeekBar) findViewById(R.id.opacity);

        // A tap on the active row within the double-tap timeout of the previous tap opens the
        // transform. A single tap there deactivates the layer only after the timeout passes with
        // no other tap. A tap on any other row activates it if it is one of the sketch's layers;
        // the background row only sends an analytics event, but both cases refresh the view and
        // report the selection.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Layer layer = mAdapter.getItem(position);
            long now = System.currentTimeMillis();

            if (layer == mSketch.getActiveLayer()) {
                if (mListener != null &&
                        now - mLastClickTime < ViewConfiguration.getDoubleTapTimeout()) {
                    if (layer.isVisible() && !layer.isEmpty()) {
                        Analytics.sendEvent("layer_menu", "transform (double-tap)");
                        mListener.onTransformLayer(layer);
                    }
                } else {
                    // Runs after the double-tap timeout. now still equals mLastClickTime only if
                    // no tap came in between, so a second tap cancels the deactivation.
                    view.postDelayed(() -> {
                        if (now == mLastClickTime) {
                            Analytics.sendEvent("layer_menu", "deactivate");
                            mSketch.setActiveLayer(null);
                            update();
                        }
                    }, ViewConfiguration.getDoubleTapTimeout());
                }
            } else {
                if (mSketch.indexOfLayer(layer) != -1) {
                    Analytics.sendEvent("layer_menu", "activate");
                    mSketch.setActiveLayer(layer);
                } else if (layer == mSketch.getBackgroundLayer()){
                    Analytics.sendEvent("layer_menu", "background");
                }
                update();
                if (mListener != null) {
                    mListener.onLayerSelected(layer);
                }
            }

            // Must run after the branches above: the double-tap test needs the previous time, and
            // the delayed check compares against this value.
            mLastClickTime = now;
        });

        // A long-press starts a reorder drag from the touch point recorded on ACTION_DOWN; the
        // returned flag tells the list whether the press was consumed.
        listView.setOnItemLongClickListener((parent, view, position, id) ->
                mAdapter.startDragFromThumbLongClick(view));

        findViewById(R.id.add).setOnClickListener(v -> {
            Analytics.sendEvent("layer_menu", "add");
            Layer activeLayer = mSketch.getActiveLayer();
            // The new layer goes right above the active one, or on top when none is active. For
            // example, with 3 layers and the active one at index 1 it lands at index 2; with none
            // active it lands at index 3.
            int newIndex = activeLayer != null ?
                    mSketch.indexOfLayer(activeLayer) + 1 : mSketch.getLayerCount();
            DrawingLayer layer = new DrawingLayer(getContext(), mSketch.getWidth(), mSketch.getHeight(),
                    mSketch.getNewIndex(), mSketch.getWidth(), mSketch.getHeight());
            mUndoManager.execute(new AddLayerAction(mSketch, layer, newIndex, true));
            // The new layer becomes active, and the list scrolls to its row, found by positionOf
            // after update has refreshed the adapter.
            mSketch.setActiveLayer(layer);
            update();
            listView.smoothScrollToPosition(mAdapter.positionOf(layer));
        });

        findViewById(R.id.options).setOnDragListener(mTopDragListener);
        findViewById(R.id.add_bg).setOnDragListener(mBottomDragListener);

        mTransformBtn.setOnClickListener(v -> {
            Analytics.sendEvent("layer_menu", "transform");
            Layer layer = mSketch.getActiveLayer();
            if (layer != null && mListener != null) {
                mListener.onTransformLayer(layer);
            }
        });

        mDeleteBtn.setOnClickListener(v -> {
            Analytics.sendEvent("layer_menu", "delete");
            // Deletes the active layer through an undoable action, only when indexOfLayer finds
            // it.
            Layer layer = mSketch.getActiveLayer();
            if (layer != null) {
                int index = mSketch.indexOfLayer(layer);
                if (index != -1) {
                    mUndoManager.execute(new DeleteLayerAction(mSketch, index));
                }
            }
        });

        // Builds the menu on each press so its enabled items match the active layer: merge needs a
        // visible layer with a merge target, and duplicate needs a non-empty layer.
        mOverflowBtn.setOnClickListener(v -> {
            Layer layer = mSketch.getActiveLayer();
            if (layer == null) {
                return;
            }

            PopupMenu popup = new PopupMenu(getContext(), v);
            popup.inflate(R.menu.layer_options);
            boolean layerMergeEnabled = layer.isVisible() &&
                    MergeLayerAction.findMergeTarget(mSketch, mSketch.indexOfLayer(layer)) != -1;
            popup.getMenu().findItem(R.id.merge_down).setEnabled(layerMergeEnabled);
            popup.getMenu().findItem(R.id.duplicate).setEnabled(!layer.isEmpty());
            popup.show();

            popup.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.merge_down:
                        Analytics.sendEvent("layer_menu", "merge");
                        mergeDown();
                        break;

                    case R.id.blend_mode:
                        Analytics.sendEvent("layer_menu", "blend mode");
                        selectBlendMode();
                        break;

                    case R.id.duplicate:
                        Analytics.sendEvent("layer_menu", "duplicate");
                        duplicate();
                        break;
                }

                return true;
            });
        });

        // Progress is passed straight to setOpacity, so the slider's 0..255 range is the opacity
        // range.
        mOpacitySlider.setMax(255);
        mOpacitySlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Action for the current slider drag; created on touch start and handed to the undo
            // history on touch stop.
            ChangeLayerOpacityAction mAction;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user moves inside a tracked touch change the layer. setProgress from update
                // reports fromUser false and is ignored, and without mAction nothing is applied.
                if (fromUser) {
                    Layer layer = mSketch.getActiveLayer();
                    if (layer != null && mAction != null) {
                        // The layer and the pending action are updated together on every step, so
                        // the preview is live while one undo entry covers the whole drag.
                        layer.setOpacity(progress);
                        mAction.setOpacity(progress);
                        mSketch.notifyChanged();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Layer layer = mSketch.getActiveLayer();
                if (layer != null) {
                    // Created from the layer before any change of this drag is applied.
                    mAction = new ChangeLayerOpacityAction(layer);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The changes are already applied, so the action is added to the history rather
                // than run through execute.
                mUndoManager.add(mAction);
                mAction = null;
            }
        });

        TypedValue value = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true);
        mAlphaDisabled = value.getFloat();

        update();
    }

    /**
     * Must be called before user input: the click handlers use both values without null checks.
     */
    public void setSketch(Sketch sketch, UndoManager undoManager) {
        mSketch = sketch;
        mUndoManager = undoManager;
        update();
    }

    public void setListener(LayerToolListener listener) {
        mListener = listener;
    }

    /**
     * Refreshes the rows and toolbar state from the sketch. The controls need an active layer that
     * is selectable, and transform also needs that layer to be visible and non-empty.
     */
    public void update() {
        mAdapter.notifyDataSetChanged();
        if (mSketch != null) {
            Layer activeLayer = mSketch.getActiveLayer();
            boolean hasActiveLayer = activeLayer != null && activeLayer.isSelectable();

            setEnabled(mTransformBtn, hasActiveLayer && activeLayer.isVisible() && !activeLayer.isEmpty());
            setEnabled(mDeleteBtn, hasActiveLayer);
            setEnabled(mOverflowBtn, hasActiveLayer);
            setEnabled(mOpacitySlider, hasActiveLayer);

            // setProgress here reports fromUser false, so it does not feed back into the layer.
            mOpacitySlider.setProgress(activeLayer != null ? activeLayer.getOpacity() : 0);

            // Records the current layer count in crash reports.
            CrashUtils.setReportKey("layers", mSketch.getLayerCount());
        }
    }

    private void setEnabled(View view, boolean enabled) {
        // Sets both the enabled flag and the alpha: full alpha when enabled, the theme's disabled
        // alpha otherwise.
        float alpha = enabled ? 1.0f : mAlphaDisabled;
        view.setEnabled(enabled);
        view.setAlpha(alpha);
    }

    /**
     * Moves a layer by dir slots, where a positive dir means up toward the top of the list. A
     * target outside 0..count-1 is ignored; for example, with 4 layers, index 3 moved by +1 is
     * skipped.
     */
    private void move(Layer layer, int dir) {
        int oldIndex = mSketch.indexOfLayer(layer);
        int newIndex = oldIndex + dir;
        if (newIndex >= 0 && newIndex < mSketch.getLayerCount()) {
            mUndoManager.execute(new ReorderLayerAction(mSketch, oldIndex, newIndex));
        }
    }

    /**
     * Duplicates the active layer, then activates the layer read from index + 1 and hands it to
     * the listener for transforming; this expects the copy to be placed right above the source.
     */
    private void duplicate() {
        Layer activeLayer = mSketch.getActiveLayer();
        if (activeLayer != null) {
            int index = mSketch.indexOfLayer(activeLayer);
            if (index != -1) {
                mUndoManager.execute(new DuplicateLayerAction(mSketch, index));
                Layer newLayer = mSketch.getLayer(index + 1);
                mSketch.setActiveLayer(newLayer);
                update();
                if (mListener != null) {
                    mListener.onTransformLayer(newLayer);
                }
            }
        }
    }

    /**
     * The target index is found before the merge and used afterwards to activate the layer at that
     * index.
     */
    private void mergeDown() {
        Layer activeLayer = mSketch.getActiveLayer();
        if (activeLayer != null) {
            int index = mSketch.indexOfLayer(activeLayer);
            int targetIndex = MergeLayerAction.findMergeTarget(mSketch, index);
            if (targetIndex != -1) {
                mUndoManager.execute(new MergeLayerAction(getContext(), mSketch, activeLayer, true));
                mSketch.setActiveLayer(mSketch.getLayer(targetIndex));
                update();
            }
        }
    }

    @SuppressWarnings("unused")
    private static boolean toggleLayerBoundsDebug(MenuItem item) {
        Settings settings = Settings.getInstance();
        boolean show = settings.getBool("debug_show_layer_bounds", false);
        settings.setBool("debug_show_layer_bounds", !show);
        return true;
    }

    @SuppressWarnings("unused")
    private static boolean toggleLayerInfoDebug(MenuItem item) {
        Settings settings = Settings.getInstance();
        boolean show = settings.getBool("debug_show_layer_info", false);
        settings.setBool("debug_show_layer_info", !show);
        return true;
    }

    /**
     * Maps a blend mode to its label resource; any mode not in sBlendModes gets the normal label.
     */
    private int getBlendModeName(PorterDuff.Mode mode) {
        switch (mode) {
            case SRC_OVER:
                return R.string.editor_tool_layer_mode_normal;
            case MULTIPLY:
                return R.string.editor_tool_layer_mode_multiply;
            case SCREEN:
                return R.string.editor_tool_layer_mode_screen;
            case ADD:
                return R.string.editor_tool_layer_mode_add;
            default:
                return R.string.editor_tool_layer_mode_normal;
        }
    }

    /**
     * Shows a single-choice dialog with labels built in sBlendModes order and the layer's current
     * mode checked. An unlisted mode yields -1, so no item is checked. Picking an item applies
     * that mode and closes the dialog.
     */
    private void selectBlendMode() {
        Layer layer = mSketch.getActiveLayer();
        if (layer == null) {
            return;
        }

        String[] items = new String[sBlendModes.length];
        for (int i = 0; i < sBlendModes.length; i++) {
            items[i] = getContext().getString(getBlendModeName(sBlendModes[i]));
        }

        ContextThemeWrapper context = new ContextThemeWrapper(getContext(), R.style.AppThemeDialog);
        new AlertDialog.Builder(context)
                .setTitle(R.string.editor_tool_layer_mode_title)
                .setSingleChoiceItems(items, indexOfBlendMode(layer.getBlendMode()),
                        (dialog, which) -> {
                            updateBlendMode(sBlendModes[which]);
                            dialog.dismiss();
                        })
                .show();
    }

    private void updateBlendMode(PorterDuff.Mode mode) {
        Layer layer = mSketch.getActiveLayer();
        if (layer != null) {
            // Choosing the mode that is already set adds no undo entry.
            if (mode != layer.getBlendMode()) {
                mUndoManager.execute(new ChangeLayerBlendModeAction(layer, mode));
            }
        }
    }

    /**
     * Identity comparison suits enum constants; returns -1 when the mode is absent.
     */
    private int indexOfBlendMode(PorterDuff.Mode mode) {
        for (int i = 0; i < sBlendModes.length; i++) {
            if (mode == sBlendModes[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adapts the sketch to list rows: position 0 is the topmost layer and the last position is the
     * background. It also runs reorder drags, holding the dragged layer, the placeholder row and
     * the auto-scroll state.
     */
    private class LayerAdapter extends BaseAdapter {
        private final Context mContext;
        private final LayoutInflater mInflater;
        private final ListView mListView;
        /**
         * Touch-down point inside the row, recorded for long-press drags.
         */
        private int mDragClickX;
        private int mDragClickY;
        /**
         * Row where the drag began; compared with the final placeholder row to compute the move.
         */
        private int mDragStartPosition;
        /**
         * Layer being dragged. getLayer skips it, so the list shows it only as the placeholder.
         */
        private Layer mDragLayer;
        private int mDragBackgroundColor;
        /**
         * True from startDrag until the first drag event reaches a row, so that first enter does
         * not move the placeholder.
         */
        private boolean mDragFirstMove;
        private int mDragViewHeight;
        /**
         * Duration in milliseconds of the next auto-scroll step; it shrinks with each step.
         */
        private long mDragScrollDuration;
        private DragScrollDirection mDragScrollDirection;
        /**
         * Row showing the placeholder, or -1 when no drag is in progress.
         */
        private int mInsertEmptyPosition;
        private Layer mInsertEmptyLayer;

        /**
         * Auto-scroll timing in milliseconds: the first step waits 200 and lasts 400. Each later
         * step is posted 10 after the previous one and lasts 50 less, down to 200, giving 400,
         * 350, 300, 250, 200, 200 and so on.
         */
        private static final long DRAG_SCROLL_INITIAL_DURATION_TIME = 400;
        private static final long DRAG_SCROLL_DECREASE_IN_DURATION_TIME = 50;
        private static final long DRAG_SCROLL_FIRST_POST_DELAY_TIME = 2 * 100;
        private static final long DRAG_SCROLL_POST_DELAY_TIME = 10;
        private static final long DRAG_SCROLL_FINAL_DURATION_TIME = 2 * 100;

        /**
         * Pressing the rearrange handle starts a drag at once. The touch point is shifted by the
         * widths of the thumbnail and visibility button and by half the vertical gap around the
         * handle, so the shadow's touch point lines up with where the handle sits in the row.
         * Returns true to consume the whole gesture.
         */
        private final View.OnTouchListener mRearrangeOnTouchListener = (view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                Analytics.sendEvent("layer_menu", "reorder begin");
                // The handle sits two levels below the row view, which carries the ViewHolder tag.
                View listItem = (View) view.getParent().getParent();
                ViewHolder holder = (ViewHolder) listItem.getTag();
                startDrag(listItem, (int) event.getX(), (int) event.getY(),
                        holder.thumbView.getWidth() + holder.visibilityBtn.getWidth(),
                        (int) (0.5f * (listItem.getHeight() - holder.rearrangeBtn.getHeight())), 0);
            }
            return true;
        };

        /**
         * Records where the row was pressed and returns false, so clicks and long-presses still
         * reach the list.
         */
        private final View.OnTouchListener mItemOnTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    mDragClickX = (int) event.getX();
                    mDragClickY = (int) event.getY();
                }
                return false;
            }
        };

        /**
         * Set on layer rows. ENDED turns the placeholder offset into a move; ENTERED puts the
         * placeholder on the entered row.
         */
        private final View.OnDragListener mOnDragListener = new View.OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent event) {
                switch (event.getAction()) {
                    // Every row that accepted the drag receives ENDED. The first one resets
                    // mInsertEmptyPosition to -1, so the move is applied only once.
                    case DragEvent.ACTION_DRAG_ENDED:
                        mDragScrollDirection = DragScrollDirection.NONE;
                        if (mInsertEmptyPosition >= 0) {
                            // Offset in rows, positive toward the top. For example, if the drag
                            // starts on row 3 and the placeholder ends on row 1, pos is 2 and the
                            // layer moves two indices up.
                            int pos = mDragStartPosition - mInsertEmptyPosition;
                            if (pos != 0) {
                                Analytics.sendEvent("layer_menu", "reorder end");
                                move(mDragLayer, pos);
                            } else {
                                Analytics.sendEvent("layer_menu", "reorder cancel");
                            }
                            mInsertEmptyPosition = -1;
                            mDragLayer = null;
                            notifyDataSetChanged();
                        }
                        break;

                    case DragEvent.ACTION_DRAG_ENTERED:
                        if (!mDragFirstMove) {
                            ViewHolder holder = (ViewHolder) view.getTag();
                            // Only layer rows can take the placeholder: 0..getCount()-2 excludes
                            // the background row, and re-entering the current row does nothing.
                            if (holder.position != mInsertEmptyPosition && holder.position >= 0 &&
                                    holder.position <= getCount() - 2) {
                                mInsertEmptyPosition = holder.position;
                                notifyDataSetChanged();
                            }
                        }
                        break;
                }
                // Cleared after any event, so only the first event after startDrag is skipped.
                mDragFirstMove = false;
                return true;
            }
        };

        /**
         * One auto-scroll step. While rows remain past the edge, it scrolls one row and reposts
         * itself. At the end it stops, scrolls the edge row fully into view and moves the
         * placeholder to the first or last layer row.
         */
        private final Runnable mDragScrollRunnable = new Runnable() {
            @Override
            public void run() {
                if (mDragScrollDirection == DragScrollDirection.UP) {
                    if (mListView.getFirstVisiblePosition() > 0) {
                        dragScroll(-1);
                    } else {
                        mDragScrollDirection = DragScrollDirection.NONE;
                        if (mInsertEmptyPosition >= 0) {
                            View firstView = mListView.getChildAt(0);
                            // A negative y means the first row is partly above the list top;
                            // scrolling by that amount aligns it.
                            int py = (int) firstView.getY();
                            if (py < 0) {
                                mListView.smoothScrollBy(py, (int) mDragScrollDuration);
                            }
                            mInsertEmptyPosition = 0;
                            notifyDataSetChanged();
                        }
                    }
                } else if (mDragScrollDirection == DragScrollDirection.DOWN) {
                    int lastVisiblePosition = mListView.getLastVisiblePosition();
                    int count = getCount();
                    if (lastVisiblePosition < count - 1) {
                        dragScroll(1);
                    } else {
                        mDragScrollDirection = DragScrollDirection.NONE;
                        if (mInsertEmptyPosition >= 0) {
                            View lastView = mListView.getChildAt(
                                    lastVisiblePosition - mListView.getFirstVisiblePosition());
                            // Bottom edge of the last visible row; if it is past the list height,
                            // the row is scrolled fully into view.
                            int py = (int) lastView.getY() + lastView.getHeight();
                            int height = mListView.getHeight();
                            if (py > height) {
                                mListView.smoothScrollBy(py - height,
                                        (int) mDragScrollDuration);
                            }
                            // count - 2 is the last layer row, just above the background.
                            mInsertEmptyPosition = count - 2;
                            notifyDataSetChanged();
                        }
                    }
                }
            }
        };

        /**
         * Toggles a layer's visibility. If the newest undo entry is a significant visibility
         * toggle of the same layer, it is undone instead, so toggling back and forth leaves at
         * most one entry.
         */
        private final View.OnClickListener mVisibilityListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Layer layer = (Layer) view.getTag();

                boolean ui = layer == mSketch.getBackgroundLayer() &&
                        !SubscriptionInfo.featureOn("transparent-background");
                if (ui) {
                    // Hiding the background needs the subscription feature; show the features screen
                    Analytics.sendEvent("layer_menu", "show_feature_transparent_canvas");
                    Intent intent = new Intent(mContext, SubscriptionFeaturesActivity.class);
                    mContext.startActivity(intent);
                } else {
                    Analytics.sendEvent("layer_menu", "visibility");

                    Action action = mUndoManager.peekUndo();
                    if (action instanceof ToggleLayerVisibilityAction &&
                            ((ToggleLayerVisibilityAction) action).getLayer() == layer &&
                            action.isSignificant()) {
                        mUndoManager.undo();
                    } else {
                        mUndoManager.execute(new ToggleLayerVisibilityAction(layer, true));
                    }
                }
            }
        };

        /**
         * Same undo pairing as visibility, applied to the effects toggle but without the
         * significance check.
         */
        private final View.OnClickListener mEffectsToggleListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.sendEvent("layer_menu", "effects_toggle");

                Layer layer = (Layer) view.getTag();
                Action action = mUndoManager.peekUndo();
                if (action instanceof ToggleLayerEffectsAction &&
                        ((ToggleLayerEffectsAction) action).getLayer() == layer) {
                    mUndoManager.undo();
                } else {
                    mUndoManager.execute(new ToggleLayerEffectsAction(layer));
                }
            }
        };

        /**
         * Resolves the drag colour through the view's context and builds the placeholder, which
         * also sets the placeholder position to -1.
         */
        LayerAdapter(Context context, ListView listView) {
            mContext = context;
            mListView = listView;
            mInflater = LayoutInflater.from(mContext);
            mDragBackgroundColor = ContextCompat.getColor(getContext(), R.color.layer_drag_background);
            createInsertEmptyLayer();
        }

        @Override
        public int getCount() {
            // One row per layer plus the background; 0 before setSketch.
            return mSketch != null ? mSketch.getLayerCount() + 1 : 0;
        }

        @Override
        public Layer getItem(int position) {
            return getLayer(position);
        }

        /**
         * Scans the current rows by identity and returns -1 if the layer is not shown, as with the
         * dragged layer during a drag.
         */
        private int positionOf(Layer layer) {
            for (int i = 0; i < getCount(); i++) {
                if (getItem(i) == layer) {
                    return i;
                }
            }

            return -1;
        }

        @Override
        public long getItemId(int position) {
            // Ids come from the layers, so rows keep their identity across reorders, matching
            // hasStableIds.
            return getItem(position).getId();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            // The placeholder row cannot be tapped.
            return position != mInsertEmptyPosition;
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder = null;
            if (view == null) {
                view = mInflater.inflate(R.layout.layer_item, parent, false);
                holder = new ViewHolder();

                holder.selectionIndicator = view.findViewById(R.id.selected);
                holder.visibilityBtn = (ImageView) view.findViewById(R.id.visibility);
                holder.effectsBtn = (ImageView) view.findViewById(R.id.effects);
                holder.rearrangeBtn = (ImageView) view.findViewById(R.id.rearrange);
                holder.rearrangeBtn.setOnClickListener(null);
                holder.rearrangeBtn.setOnTouchListener(mRearrangeOnTouchListener);
                holder.thumbView = (LayerThumbView) view.findViewById(R.id.thumb);
                holder.visibilityBtn.setOnClickListener(mVisibilityListener);
                holder.effectsBtn.setOnClickListener(mEffectsToggleListener);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.layer = getItem(position);

            // Drag and touch listeners go only on layer rows, so the background row never takes
            // the placeholder.
            if (holder.layer != mSketch.getBackgroundLayer()) {
                view.setOnDragListener(mOnDragListener);
                view.setOnTouchListener(mItemOnTouchListener);
            }

            holder.position = position;

            Layer active = mSketch.getActiveLayer();
            boolean isBackground = mSketch.getBackgroundLayer() == holder.layer;

            view.setBackgroundResource(holder.layer == active ? R.color.layer_active_background : 0);
            holder.selectionIndicator.setVisibility(
                    holder.layer == active ? View.VISIBLE : View.INVISIBLE);

            int visibilityIcon = holder.layer.isVisible() ?
                    R.drawable.ic_visibility_light : R.drawable.ic_visibility_off_light;
            // The background's toggle is shown only when the sketch supports transparency; without
            // the feature it gets a distinct icon.
            if (isBackground) {
                if (mSketch.supportsTransparency()) {
                    holder.visibilityBtn.setVisibility(View.VISIBLE);
                    if (!SubscriptionInfo.featureOn("transparent-background")) {
                        visibilityIcon = R.drawable.ic_layers_visibility_light;
                    }
                } else {
                    holder.visibilityBtn.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.visibilityBtn.setVisibility(
                        position == mInsertEmptyPosition ? View.INVISIBLE : View.VISIBLE);
            }
            holder.visibilityBtn.setImageResource(visibilityIcon);
            holder.visibilityBtn.setTag(holder.layer);

            // The effects toggle appears only when hue, saturation or brightness differs from 0.
            boolean effectsVisible = holder.layer.getHue() != 0 ||
                    holder.layer.getSaturation() != 0 || holder.layer.getBrightness() != 0;
            holder.effectsBtn.setVisibility(effectsVisible ? View.VISIBLE : View.GONE);

            holder.effectsBtn.setImageResource(holder.layer.isEffectsEnabled() ?
                    R.drawable.ic_editor_layer_effects : R.drawable.ic_editor_layer_effects_off);
            holder.effectsBtn.setTag(holder.layer);

            holder.thumbView.setLayer(holder.layer);
            holder.thumbView.setVisibility(
                    position == mInsertEmptyPosition ? View.INVISIBLE : View.VISIBLE);
            holder.thumbView.setBackgroundResource(
                    isBackground ? 0 : R.drawable.transparency_bg);

            ViewGroup.LayoutParams lp = holder.thumbView.getLayoutParams();
            // The background row uses its own thumbnail height. The params are set on every bind
            // because rows are recycled.
            lp.height = getResources().getDimensionPixelSize(isBackground ?
                    R.dimen.background_thumb_height : R.dimen.layer_thumb_height);
            holder.thumbView.setLayoutParams(lp);

            holder.thumbView.invalidate();

            // No handle on the background or the placeholder.
            holder.rearrangeBtn.setVisibility(
                    isBackground || position == mInsertEmptyPosition ? View.INVISIBLE : View.VISIBLE);

            return view;
        }

        /**
         * Restarts auto-scroll in the given direction at the initial duration. Removing pending
         * posts first keeps a single runnable chain.
         */
        private void startDragScroll(DragScrollDirection direction) {
            mDragScrollDirection = direction;
            mDragScrollDuration = DRAG_SCROLL_INITIAL_DURATION_TIME;
            mListView.removeCallbacks(mDragScrollRunnable);
            mListView.postDelayed(mDragScrollRunnable, DRAG_SCROLL_FIRST_POST_DELAY_TIME);
        }

        private void endDragScroll() {
            mDragScrollDirection = DragScrollDirection.NONE;
            mListView.removeCallbacks(mDragScrollRunnable);
        }

        /**
         * Long-press drag for layer rows only. Returns false for hidden, background or placeholder
         * rows, so the long-click is not consumed.
         */
        private boolean startDragFromThumbLongClick(View view) {
            ViewHolder holder = (ViewHolder) view.getTag();
            if (view.isShown() && holder.layer != mSketch.getBackgroundLayer() &&
                    holder.position != mInsertEmptyPosition) {
                Analytics.sendEvent("layer_menu", "reorder begin (long-press)");
                startDrag(view, mDragClickX, mDragClickY, 0, 0, 0);
                return true;
            }
            return false;
        }

        /**
         * mDragLayer must be set before mInsertEmptyPosition changes, while getLayer still maps
         * the row to its real layer. The row view is tinted and passed as local state; the
         * placeholder then takes its position and the list refreshes.
         */
        private void startDrag(View view, int x, int y, int dx, int dy, int dxRtl) {
            ViewHolder holder = (ViewHolder) view.getTag();
            mDragFirstMove = true;
            mDragScrollDirection = DragScrollDirection.NONE;
            mDragLayer = getLayer(holder.position);
            mDragViewHeight = view.getHeight();
            view.setBackgroundColor(mDragBackgroundColor);
            LayerDragShadowBuilder dsb = new LayerDragShadowBuilder(view, x, y, dx, dy, dxRtl);
            view.startDrag(new ClipData(
                            mContext.getString(R.string.editor_tool_layers),
                            new String[] {"sketch.internal/x-layer"},
                            new ClipData.Item(mDragLayer.getName())
                    ),
                    dsb, view, 0);
            mDragStartPosition = holder.position;
            mInsertEmptyPosition = holder.position;
            notifyDataSetChanged();
        }

        /**
         * Maps a row to a layer. Index i starts at the top and steps down once per row above the
         * target, skipping the placeholder row and the dragged layer. For example, with layers
         * 0..2, layer 1 dragged and the placeholder on row 0: row 1 gives 2; row 2 steps to 1,
         * skips it and gives 0; row 3 is the background.
         */
        private Layer getLayer(int position) {
            if (position == mInsertEmptyPosition) {
                return mInsertEmptyLayer;
            }

            int i = mSketch.getLayerCount();
            if (position == i) {
                return mSketch.getBackgroundLayer();
            }

            i--;
            // The dragged layer may be the topmost one, so it is skipped before counting starts.
            if (mSketch.getLayer(i) == mDragLayer) {
                i--;
            }
            for (int j = 0; j < position; j++) {
                if (j == mInsertEmptyPosition) {
                    continue;
                }
                i--;
                if (mSketch.getLayer(i) == mDragLayer) {
                    i--;
                }
            }
            return mSketch.getLayer(i);
        }

        /**
         * The placeholder layer draws nothing, cannot be selected and has no name, so its row
         * shows blank.
         */
        private void createInsertEmptyLayer() {
            mInsertEmptyPosition = -1;
            mInsertEmptyLayer = new Layer(-1, 0, 0) {
                @Override
                public void draw(Canvas canvas, Paint paint) {
                }

                @Override
                public void drawThumb(Canvas canvas, int width, int height) {
                }

                @Override
                public boolean isBitmapReadOnly() {
                    return false;
                }

                @Override
                public boolean isQuickSelectable() {
                    return false;
                }

                @Override
                public boolean isSelectable() {
                    return false;
                }

                @Override
                public String getName() {
                    return null;
                }

                @Override
                public boolean onCreateActionMenu(Menu menu, ViewGroup container) {
                    return false;
                }

                @Override
                public boolean onPrepareActionMode(Menu menu) {
                    return false;
                }

                @Override
                public boolean onActionItemClicked(MenuItem item) {
                    return false;
                }

                @Override
                public void onDestroyActionMode() {
                }

                @Override
                public String getAnalyticsInfo() {
                    return null;
                }
            };
        }

        /**
         * Scrolls one row height in dir (-1 up, 1 down), shortens the next step, and reposts
         * unless scrolling was stopped in the meantime.
         */
        private void dragScroll(int dir) {
            mListView.smoothScrollBy(dir * mDragViewHeight, (int) mDragScrollDuration);
            mDragScrollDuration = Math.max(mDragScrollDuration - DRAG_SCROLL_DECREASE_IN_DURATION_TIME,
                    DRAG_SCROLL_FINAL_DURATION_TIME);
            if (mDragScrollDirection != DragScrollDirection.NONE) {
                mListView.postDelayed(mDragScrollRunnable, DRAG_SCROLL_POST_DELAY_TIME);
            }
        }

        /**
         * Row state stored in the row's tag; position is the adapter row last bound to it.
         */
        private class ViewHolder {
            Layer layer;
            int position;
            View selectionIndicator;
            ImageView visibilityBtn;
            ImageView effectsBtn;
            ImageView rearrangeBtn;
            LayerThumbView thumbView;
        }

        /**
         * Shadow the size of the row with a chosen touch point: the touch coordinates plus an
         * offset, with the RTL offset replacing the horizontal one in right-to-left layouts. Falls
         * back to the default metrics if the row has no size.
         */
        private class LayerDragShadowBuilder extends DragShadowBuilder {
            final int mWidth;
            final int mHeight;
            final int mTouchX;
            final int mTouchY;
            final int mXOffset;
            final int mYOffset;
            final int mXOffsetRtl;

            LayerDragShadowBuilder(View view, int x, int y, int dx, int dy, int dxRtl) {
                super(view);
                mWidth = view != null ? view.getWidth() : 0;
                mHeight = view != null ? view.getHeight() : 0;
                mTouchX = x;
                mTouchY = y;
                mXOffset = dx;
                mYOffset = dy;
                mXOffsetRtl = dxRtl;
            }

            @Override
            public void onProvideShadowMetrics(Point size, Point touch) {
                if (mWidth > 0 && mHeight > 0) {
                    int sx = mTouchX + mXOffset;
                    int sy = mTouchY + mYOffset;
                    if (SystemUIUtils.isRTL(mContext)) {
                        sx = mTouchX + mXOffsetRtl;
                    }
                    size.set(mWidth, mHeight);
                    touch.set(sx, sy);
                } else {
                    super.onProvideShadowMetrics(size, touch);
                }
            }
        }
    }

    /**
     * NONE stops the auto-scroll runnable from scrolling or reposting.
     */
    private enum DragScrollDirection {DOWN, UP, NONE}
}
