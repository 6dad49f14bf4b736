/*
 * Shows a grid dialog of canvas sizes and starts SketchEditorActivity with the chosen width and
 * height, or opens FreeSizeSelector for a size typed by the user. onStart derives an area limit
 * and a side limit from Sketch.getDefaultSize, the screen_area_percentage integer, the 32:1 aspect
 * cap, the EGL pbuffer width and the WebP cap, then builds the item list. The grid click handler,
 * the flip button and SizeSelectorAdapter all read the shared mShowPortrait flag, which decides
 * whether the shorter or longer side goes to width and how each preview box is rotated. The custom
 * entry hands mMaxArea and mMaxSide to FreeSizeSelector, whose validate method checks each typed
 * side against those limits and against the other side.
 */
package com.bralelio.appimage;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.model.Sketch;
import com.bralelio.appimage.subscription.SubscriptionFeaturesActivity;
import com.bralelio.appimage.subscription.SubscriptionInfo;
import com.bralelio.appimage.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class SizeSelectorFragment extends DialogFragment {
    public static final String FRAGMENT_TAG = "SizeSelectorFragment";

    /**
     * Bit flags for newInstance; only FLAG_INHIBIT_SAVE_BROADCAST is tested, and it travels to the
     * editor as the inhibit_save_broadcast extra.
     */
    public static final int FLAG_DEFAULT = 0;
    public static final int FLAG_INHIBIT_SAVE_BROADCAST = 1;
    /**
     * Longest to shortest side is limited to 32:1, both for the side limit in onStart and for the
     * per-side bounds in FreeSizeSelector.validate.
     */
    private static final int MAX_RATIO = 32;
    /**
     * Upper bound on any side, applied last in onStart so it wins over the area and texture
     * limits.
     */
    private static final int MAX_WEBP_SIZE = 16383;

    private GridView mGrid;
    private SizeSelectorAdapter mAdapter;
    /**
     * Set from the device orientation in onStart and toggled by the flip button; true puts the
     * shorter side in width.
     */
    private boolean mShowPortrait;
    /**
     * Largest allowed pixel area, in pixels, computed in onStart and passed on to
     * FreeSizeSelector.
     */
    private int mMaxArea;
    private int mMaxSide;

    /**
     * Turns the flag bits into a boolean argument, so flags 1 stores true and flags 0 stores
     * false.
     */
    public static SizeSelectorFragment newInstance(int flags) {
        SizeSelectorFragment fragment = new SizeSelectorFragment();
        Bundle args = new Bundle();
        args.putBoolean("inhibit_save_broadcast",
                (flags & FLAG_INHIBIT_SAVE_BROADCAST) == FLAG_INHIBIT_SAVE_BROADCAST);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return null;
        }

        LayoutInflater inflater = activity.getLayoutInflater();
        View content = inflater.inflate(R.layout.size_selection_view, null);
        mGrid = content.findViewById(R.id.sketch_size_gridview);
        // Three outcomes per tap: a locked item opens the subscription screen, a non-positive
        // width marks the custom entry, and any other item starts the editor.
        mGrid.setOnItemClickListener((parent, view, position, id) -> {
            SizeItem item = (SizeItem) mGrid.getAdapter().getItem(position);
            if (item.locked) {
                Analytics.sendEvent("canvas_picker", item.label + ": locked");
                Intent intent = new Intent(getActivity(), SubscriptionFeaturesActivity.class);
                intent.putExtra("extra_feature_name", "custom-canvas");
                startActivity(intent);
            } else if (item.width <= 0) {
                dismiss();

                FreeSizeSelector selector = FreeSizeSelector.newInstance(FLAG_DEFAULT, mMaxArea, mMaxSide);
                // commitAllowingStateLoss lets the transaction go through even if state has
                // already been saved, at the cost of losing it on restore.
                getFragmentManager().beginTransaction().add(selector, FreeSizeSelector.FRAGMENT_TAG)
                        .commitAllowingStateLoss();
            } else {
                dismiss();

                Analytics.sendEvent("canvas_picker", item.label);

                boolean inhibitSaveBroadcast = getArguments().getBoolean("inhibit_save_broadcast");
                Intent intent = new Intent(Intent.ACTION_INSERT, null, getActivity(),
                        SketchEditorActivity.class);
                int ww, hh;
                // Items store the longer side as width; portrait swaps them, so 1920x1080 becomes
                // ww 1080 and hh 1920, and landscape keeps 1920x1080.
                if (mShowPortrait) {
                    ww = item.width > item.height ? item.height : item.width;
                    hh = item.width > item.height ? item.width : item.height;
                } else {
                    ww = item.width < item.height ? item.height : item.width;
                    hh = item.width < item.height ? item.width : item.height;
                }

                // A square canvas gets no landscape extra at all; for 1080x1920 the extra is false
                // and for 1920x1080 it is true.
                if (ww != hh) {
                    intent.putExtra("landscape", hh < ww);
                }
                intent.putExtra("width", ww);
                intent.putExtra("height", hh);
                intent.putExtra("launchedFromParent", true);
                intent.putExtra("inhibit_save_broadcast", inhibitSaveBroadcast);
                startActivity(intent);
            }
        });

        ImageView proportionFlip = content.findViewById(R.id.sketch_size_flip);
        // Flips the orientation flag, animates every visible preview box by a quarter turn, and
        // refreshes the labels once the last animation ends.
        proportionFlip.setOnClickListener(view -> {
            mShowPortrait = !mShowPortrait;
            int firstVisible = mGrid.getFirstVisiblePosition();
            int lastVisible = mGrid.getLastVisiblePosition();
            // count is one less than the number of visible cells, so the loop runs over child
            // indexes 0 through count inclusive.
            int count = lastVisible - firstVisible;
            for (int i = 0; i <= count; i++) {
                View child = mGrid.getChildAt(i);
                if (child != null) {
                    View proportionView = child.findViewById(R.id.proportions_image);
                    // Rounds the rotation up to the next multiple of 90 before adding the quarter
                    // turn, so an animation cut off halfway still ends square: a box at 45 degrees
                    // goes to 45 + 45 + 90 = 180, and one at 90 goes to 180.
                    float rotationLeft = (proportionView.getRotation() % 90);
                    rotationLeft = rotationLeft > 0 ? 90 - rotationLeft : 0;
                    ViewPropertyAnimator animator = proportionView.animate()
                            .rotation(proportionView.getRotation()
                                    + rotationLeft
                                    + 90)
                            .setDuration(300);
                    // Only the last visible child gets the listener, so the labels are rewritten
                    // once and not once per cell.
                    if (i == count) {
                        // Update the labels once the last visible item has finished rotating
                        animator.setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // The dialog may have been closed during the 300 ms animation;
                                // without this check the grid children would be read after detach.
                                if (!ViewCompat.isAttachedToWindow(mGrid)) {
                                    return;
                                }

                                int firstVisible = mGrid.getFirstVisiblePosition();
                                int lastVisible = mGrid.getLastVisiblePosition();
                                int dataSetPosition;
                                int adapterPosition;
                                View view;
                                for (dataSetPosition = firstVisible; dataSetPosition <= lastVisible; dataSetPosition++) {
                                    SizeItem item = mAdapter.getItem(dataSetPosition);
                                    // Grid children are indexed from the first visible item, so
                                    // data position 7 with first visible 5 is child 2.
                                    adapterPosition = dataSetPosition - firstVisible;
                                    view = mGrid.getChildAt(adapterPosition);
                                    if (item == null || view == null) {
                                        continue;
                                    }

                                    TextView nameText = view.findViewById(R.id.name);
                                    nameText.setText(mShowPortrait ? item.pName : item.lName);
                                }
                            }
                        });
                    }

                    animator.start();
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(content);
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Analytics.sendEvent("canvas_picker", "cancel");
    }

    @Override
    public void onStart() {
        super.onStart();
        mShowPortrait = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;

        Point maxSize = Sketch.getDefaultSize(getActivity());
        int percent = getResources().getInteger(R.integer.screen_area_percentage);
        // Integer math on a device default of 1920x1080 with a percentage of 100 gives 2,073,600.
        mMaxArea = maxSize.x * maxSize.y * percent / 100;
        int max = Math.max(maxSize.x, maxSize.y);
        // Longest side of a 1:32 rectangle with area mMaxArea, rounded down to a multiple of 32:
        // 2,073,600 / 32 = 64,800, sqrt is 254.56, truncated to 254, times 32 gives 8128.
        int side = (int) Math.sqrt(mMaxArea / MAX_RATIO) * MAX_RATIO;
        // The texture query falls back to the longer screen side scaled by the same percentage
        // when EGL reports no pbuffer width.
        side = Math.min(side, getMaximumTextureSize(max * percent / 100));
        int maxConstraint = Math.min(side, MAX_WEBP_SIZE);
        mMaxSide = maxConstraint;

        List<SizeItem> items = createItemList();
        setItems(items);
    }

    /**
     * The first call creates the adapter and attaches it to the grid; later calls, such as on a
     * second onStart, replace the adapter contents in place.
     */
    private void setItems(List<SizeItem> items) {
        if (mAdapter == null) {
            mAdapter = new SizeSelectorAdapter(getActivity(), items);
            mGrid.setAdapter(mAdapter);
        } else {
            mAdapter.clear();
            mAdapter.addAll(items);
        }
    }

    /**
     * Builds the list with the full-screen item first, then HD and 4K where the area allows them,
     * then two more items chosen by how many entries there are so far.
     */
    private List<SizeItem> createItemList() {
        List<SizeItem> items = new ArrayList<>();

        Point maxSize = Sketch.getDefaultSize(getActivity());
        String fullScreenLandscape = getResources().getString(R.string.dashboard_dlg_landscape_txt);
        String fullScreenPortrait = getResources().getString(R.string.dashboard_dlg_portrait_txt);
        int max = Math.max(maxSize.x, maxSize.y);
        int min = Math.min(maxSize.x, maxSize.y);
        // A single subscription check decides the lock on 4K and custom and feeds the HD lock;
        // full screen, 4:3 and square are never locked.
        boolean locked = !SubscriptionInfo.featureOn("custom-canvas");
        // Division avoids multiplying the sides; mMaxArea 2,073,600 / 1080 = 1920, so a 1920x1080
        // area at 100% just fits HD.
        boolean fitsHd = mMaxArea / 1080 >= 1920;
        boolean fits4K = mMaxArea / 2160 >= 3840;
        // A 1920x1080 default size is labelled as the HD screen item, and the separate HD entry
        // below is skipped for it.
        if (max == 1920 && min == 1080) {
            fullScreenLandscape = getString(R.string.dashboard_dlg_screen_hd_txt);
            fullScreenPortrait = getString(R.string.dashboard_dlg_screen_hd_txt);
        }

        // Width gets the longer side and height the shorter, the layout the click handler and
        // adapter expect.
        items.add(new SizeItem(max,
                min,
                fullScreenPortrait,
                fullScreenLandscape,
                false,
                "portrait"));
        // HD is added only when the area fits it and neither default side already equals its own
        // HD side.
        if (fitsHd && max != 1920 && min != 1080) {
            // HD is only locked when it is larger than the screen itself
            boolean hdLocked = max < 1920 && min < 1080 && locked;
            items.add(new SizeItem(1920 ,
                    1080,
                    "HD",
                    "HD",
                    hdLocked,
                    "HD"));
        }
        if (fits4K) {
            items.add(new SizeItem(3840,
                    2160,
                    "4K",
                    "4K",
                    locked,
                    "4K"));
        }
        // 4:3 is built on the shorter side, so min 1080 gives 1440x1080.
        SizeItem fourThree = new SizeItem(min * 4 / 3, min, "4:3", "4:3", false, "4:3");
        String squareText = getString(R.string.dashboard_dlg_square_txt);
        SizeItem square = new SizeItem(min, min, squareText, squareText, false, "square");
        String customText = getString(R.string.dashboard_dlg_custom_txt);
        SizeItem custom = new SizeItem(-1, -1, customText, customText, locked, "custom");
        // An odd count so far (full screen alone, or with both HD and 4K) gets 4:3 and square; an
        // even count (full screen plus one of HD or 4K) gets square and custom.
        if (items.size() % 2 > 0) {
            items.add(fourThree);
            items.add(square);
        } else {
            items.add(square);
            items.add(custom);
        }

        return items;
    }

    // Largest pbuffer width over all EGL configs, or def if none is reported
    private int getMaximumTextureSize(int def) {
        // Queries EGL directly on the default display to read a driver limit, without creating a
        // GL context.
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        int[] vers = new int[2];
        egl.eglInitialize(dpy, vers);

        int[] numConfig = new int[1];
        // The first call passes a null array only to learn the config count, which sizes the array
        // for the second call.
        egl.eglGetConfigs(dpy, null, 0, numConfig);
        EGLConfig[] configs = new EGLConfig[numConfig[0]];
        egl.eglGetConfigs(dpy, configs, numConfig[0], numConfig);

        int[] value = new int[1];
        int maxSize = 0;
        // Keeps the largest EGL_MAX_PBUFFER_WIDTH seen over all configs; value is reused across
        // iterations.
        for (int i = 0; i < numConfig[0]; i++) {
            egl.eglGetConfigAttrib(dpy, configs[i], EGL10.EGL_MAX_PBUFFER_WIDTH, value);
            if (maxSize < value[0]) {
                maxSize = value[0];
            }
        }

        // The display is terminated after the query since it was initialized only for this lookup.
        egl.eglTerminate(dpy);
        return maxSize > 0 ? maxSize : def;
    }

    /**
     * One grid entry; a width of -1 marks the custom entry, and label is the text sent to
     * analytics.
     */
    private static class SizeItem {
        public int width;
        public int height;
        public String lName;
        public String pName;
        public boolean locked;

        public String label;

        /**
         * The constructor takes the portrait name before the landscape name, the opposite of the
         * field order.
         */
        SizeItem(int w, int h, String p, String lnd, boolean locked, String label) {
            this.width = w;
            this.height = h;
            this.pName = p;
            this.lName = lnd;
            this.locked = locked;
            this.label = label;
        }
    }

    /**
     * Draws each item as a box shaped like the canvas, always laid out in portrait proportions and
     * turned 90 degrees in landscape mode.
     */
    private class SizeSelectorAdapter extends ArrayAdapter<SizeItem> {
        SizeSelectorAdapter(Context ctx, List<SizeItem> items) {
            super(ctx, 0, items);
        }

        @Override
        @NonNull
        public View getView(int position, @Nullable View view, @NonNull ViewGroup parent) {
            // New cells are inflated once and their child views cached in a ViewHolder tag, so
            // recycled cells skip the findViewById lookups.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                view = inflater.inflate(R.layout.size_element, null);

                ViewHolder holder = new ViewHolder();
                holder.proportions_image = view.findViewById(R.id.proportions_image);
                holder.name = view.findViewById(R.id.name);
                holder.proportions_text = view.findViewById(R.id.proportions_text);
                holder.lock = view.findViewById(R.id.locked);

                view.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) view.getTag();
            SizeItem item = getItem(position);

            ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) holder.proportions_image.getLayoutParams();
            // A recycled cell may still carry the flip animation rotation, so it is reset before
            // the box is laid out again.
            if (holder.proportions_image.getRotation() > 0) {
                holder.proportions_image.setRotation(0);
            }

            // The box size is the cell dimension minus a margin on each side; a 100 px cell with 5
            // px margins leaves 90 px.
            int size = getResources().getDimensionPixelSize(R.dimen.selection_item_size);
            int margin = getResources().getDimensionPixelSize(R.dimen.selection_item_margin);
            size -= margin * 2;
            // A ratio of 0 means either no item or the custom entry, and both get the full square
            // box below.
            float ratio = 0;

            // Layout params are reused from the view when present, so only the fields set below
            // change.
            if (params == null) {
                params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            if (item != null) {
                holder.name.setText(mShowPortrait ? item.pName : item.lName);
                if (item.width <= 0 || item.height <= 0) {
                    holder.proportions_text.setText(R.string.set_your_own_size);
                } else {
                    // Height over width, so a 1920x1080 item gives 0.5625.
                    ratio = (float) item.height / (float) item.width;
                    holder.proportions_text.setText(getString(R.string.width_x_height_in_px,
                            item.width,
                            item.height));
                }

                holder.lock.setVisibility(item.locked ? View.VISIBLE : View.INVISIBLE);
            }

            // Because ratio stays 0 when item is null, the else branch can read item fields
            // safely.
            if (ratio == 0) {
                params.width = size;
                params.height = size;
                params.topMargin = getResources().getDimensionPixelSize(R.dimen.selection_item_margin);
                params.setMarginStart(getResources().getDimensionPixelSize(R.dimen.selection_item_margin));
            } else {
                // Square items are drawn at two thirds of the box and centred, so they do not look
                // the same as the custom entry.
                if (item.width > 0 && item.width == item.height) {
                    params.width = size * 2 / 3;
                    params.height = size * 2 / 3;
                    params.topMargin = (size - params.height) / 2;
                    params.setMarginStart((size - params.width)
                            / 2 + getResources().getDimensionPixelSize(R.dimen.selection_item_margin));
                } else if (ratio < 1) {
                    // Wide items become a tall, narrow box: with size 90 and ratio 0.5625 the box
                    // is 50x90, shifted right by (90 - 50) / 2 = 20 px plus the margin.
                    params.width = (int) (size * ratio);
                    params.height = size;
                    params.setMarginStart((size - params.width)
                            / 2 + getResources().getDimensionPixelSize(R.dimen.selection_item_margin));
                    params.topMargin = getResources().getDimensionPixelSize(R.dimen.selection_item_margin);
                } else {
                    // Reached when height exceeds width; the box fills the width and is centred
                    // vertically.
                    params.width = size;
                    params.height = (int) (size / ratio);
                    params.topMargin = (size - params.height) / 2;
                    params.setMarginStart(getResources().getDimensionPixelSize(R.dimen.selection_item_margin));
                }
            }

            // From Lollipop on the box is a solid white fill; older versions get a drawable border
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.proportions_image.setBackgroundColor(0xffffffff);
            } else {
                holder.proportions_image.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rectangular_border));
            }

            holder.proportions_image.setLayoutParams(params);
            // The rotation is set after the layout params, matching the 90 degree turn the flip
            // animation leaves behind.
            if (!mShowPortrait) {
                holder.proportions_image.setRotation(90);
            }

            return view;
        }
    }

    /**
     * Caches the child views of one grid cell; stored as the cell tag in getView.
     */
    private static class ViewHolder {
        View proportions_image;
        TextView proportions_text;
        TextView name;
        ImageView lock;
    }

    /**
     * Dialog for typing a custom width and height, limited by the area and side passed in from the
     * grid dialog and by the 32:1 ratio.
     */
    public static class FreeSizeSelector extends DialogFragment {
        public static final String FRAGMENT_TAG = "FreeSizeSelector";

        public static final String KEY_MAX_AREA = "max_area";
        public static final String KEY_MAX_SIDE = "max_side";

        /**
         * Also the parsed value for text that is not a valid integer, which the checks in validate
         * treat apart from empty text, which parses to 0.
         */
        private static final int VALUE_NOT_SET = -1;

        /**
         * The last values checked by validate; each text watcher passes its own new value and the
         * stored value of the other side.
         */
        private int mHeight = VALUE_NOT_SET;
        private int mWidth = VALUE_NOT_SET;
        private EditText mHeightView;
        private EditText mWidthView;
        private TextView mTipWidthView;
        private TextView mTipHeightView;
        private Button mCreate;
        private Button mCancel;
        private ImageView mSwapView;

        /**
         * Current bounds, recomputed on each validate call from the other side's value.
         */
        private int mMinHeight;
        private int mMaxHeight;
        private int mMinWidth;
        private int mMaxWidth;

        private int mMinSize;
        private int mMaxSize;
        private int mMaxArea;

        /**
         * Stores the flag and both limits as arguments, which onCreate reads back.
         */
        public static FreeSizeSelector newInstance(int flags, int maxArea, int maxSide) {
            FreeSizeSelector fragment = new FreeSizeSelector();
            Bundle args = new Bundle();
            args.putBoolean("inhibit_save_broadcast",
                    (flags & FLAG_INHIBIT_SAVE_BROADCAST) == FLAG_INHIBIT_SAVE_BROADCAST);
            args.putInt(KEY_MAX_AREA, maxArea);
            args.putInt(KEY_MAX_SIDE, maxSide);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // mMinSize comes from a dimension resource, so it is in pixels for the current screen
            // density.
            mMinSize = getResources().getDimensionPixelSize(R.dimen.min_sketch_size);
            mMaxArea = getArguments().getInt(KEY_MAX_AREA);
            mMaxSize = getArguments().getInt(KEY_MAX_SIDE);
            // Before any input the widest allowed side is the area divided by the smallest side,
            // and the same value is used for height.
            mMaxWidth = mMaxArea / mMinSize;
            mMaxHeight = mMaxWidth;
            mMinHeight = mMinSize;
            mMinWidth = mMinSize;
        }

        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return null;
            }

            LayoutInflater inflater = activity.getLayoutInflater();
            View content = inflater.inflate(R.layout.free_selection_view, null);
            mHeightView = content.findViewById(R.id.height_ev);
            mWidthView = content.findViewById(R.id.width_ev);
            mTipWidthView = content.findViewById(R.id.tip_width_tv);
            mTipHeightView = content.findViewById(R.id.tip_height_tv);
            mSwapView = content.findViewById(R.id.swap_iv);
            mCreate = content.findViewById(R.id.create_bv);
            mCancel = content.findViewById(R.id.cancel_bv);
            // Swaps the two texts; which field is written first decides which text watcher, and so
            // which validate call, runs first, since each write fires one.
            mSwapView.setOnClickListener((view) -> {
                if (mWidthView.hasFocus()) {
                    String temp = mHeightView.getText().toString();
                    mHeightView.setText(mWidthView.getText());
                    mWidthView.setText(temp);
                } else {
                    String temp = mWidthView.getText().toString();
                    mWidthView.setText(mHeightView.getText());
                    mHeightView.setText(temp);
                }
            });
            mHeightView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Empty text becomes 0, which validate reports as below the minimum; text that
                    // does not parse, such as letters or a number beyond int range, becomes -1.
                    String value = mHeightView.getText().toString();
                    int height = 0;

                    if (StringUtils.isNotEmpty(value)) {
                        height = VALUE_NOT_SET;
                        try {
                            height = Integer.parseInt(value);
                        } catch (NumberFormatException e) {
                        }
                    }

                    // Passes the new height with the last stored width; validate then stores both.
                    validate(mWidth, height);
                }
            });

            mWidthView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String value = mWidthView.getText().toString();
                    int width = 0;

                    if (StringUtils.isNotEmpty(value)) {
                        width = VALUE_NOT_SET;
                        try {
                            width = Integer.parseInt(value);
                        } catch (NumberFormatException e) {

                        }
                    }

                    // The width counterpart of the height watcher: new width, last stored height.
                    validate(width, mHeight);
                }
            });

            mCreate.setOnClickListener(((view) -> {
                // Still checks the area here even though validate disables the button, so a click
                // never starts a canvas above mMaxArea.
                if (mHeight * mWidth > mMaxArea) {
                    return;
                }

                dismiss();
                Analytics.sendEvent("canvas_picker", "custom");
                boolean inhibitSaveBroadcast = getArguments().getBoolean("inhibit_save_broadcast");

                Intent intent = new Intent(Intent.ACTION_INSERT, null, activity,
                        SketchEditorActivity.class);
                int sketchHeight = mHeight;
                int sketchWidth = mWidth;

                // As in the grid dialog, a square size gets no landscape extra, and width greater
                // than height gives true.
                if (sketchHeight != sketchWidth) {
                    intent.putExtra("landscape", sketchHeight < sketchWidth);
                }
                intent.putExtra("width", sketchWidth);
                intent.putExtra("height", sketchHeight);
                intent.putExtra("launchedFromParent", true);
                intent.putExtra("inhibit_save_broadcast", inhibitSaveBroadcast);

                startActivity(intent);
            }));

            // dismiss does not call onCancel, so the button sends its own cancel event, the same
            // one onCancel sends.
            mCancel.setOnClickListener(view -> {
                dismiss();
                Analytics.sendEvent("canvas_picker", "cancel: custom");
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.dashboard_new_sketch_canvas_size_title);
            builder.setView(content);
            return builder.create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            Analytics.sendEvent("canvas_picker", "cancel: custom");
        }

        // Recomputes the allowed ranges, shows the tips and enables the create button if both sides are valid
        private void validate(int width, int height) {
            // Starts true and is cleared by any tip shown below; the final value enables or dims
            // the create button.
            boolean normalized = true;
            boolean widthFocus = mWidthView.hasFocus();
            // Each side's maximum is the smaller of the area share and 32 times the other side,
            // capped at mMaxSize; with area 2,073,600 and height 1000 that is min(2073, 32000) =
            // 2073. An out-of-range other side falls back to mMaxSize.
            mMaxWidth = height >= mMinSize && height <= mMaxSize ?
                    Math.min(mMaxArea / height, height * MAX_RATIO) : mMaxSize;
            mMaxWidth = Math.min(mMaxWidth, mMaxSize);
            mMaxHeight = width >= mMinSize && width <= mMaxSize ?
                    Math.min(mMaxArea / width, width * MAX_RATIO) : mMaxSize;
            mMaxHeight = Math.min(mMaxHeight, mMaxSize);
            // Each side's minimum is the other side divided by 32, rounded up and never below
            // mMinSize; height 1000 gives ceil(31.25) = 32, raised to mMinSize.
            mMinWidth = height >= mMinSize && height <= mMaxSize ?
                    (int) Math.ceil(height / (float) MAX_RATIO) : mMinSize;
            mMinWidth = Math.max(mMinSize, mMinWidth);
            mMinHeight = width >= mMinSize && width <= mMaxSize ?
                    (int) Math.ceil(width / (float) MAX_RATIO) : mMinSize;
            mMinHeight = Math.max(mMinSize, mMinHeight);
            Resources res = getResources();

            // Height below mMinSize is always flagged (empty text counts as 0), while the bound
            // from width applies only while width is not focused, so the field being edited is the
            // one flagged; -1 skips the minimum check.
            if (height >= 0 && height < mMinSize || (height < mMinHeight && !widthFocus)) {
                mTipHeightView.setVisibility(View.VISIBLE);
                mTipHeightView.setText(res.getString(R.string.dashboard_new_sketch_min_px,
                        mMinHeight));
                normalized = false;
            } else if ((height > mMaxHeight && !widthFocus)
                    || height > mMaxSize
                    || (height == VALUE_NOT_SET && width >= mMinSize && width <= mMaxSize)) {
                mTipHeightView.setVisibility(View.VISIBLE);
                mTipHeightView.setText(getResources().getString(R.string.dashboard_new_sketch_max_px,
                        mMaxHeight));
                normalized = false;
            } else {
                mTipHeightView.setVisibility(View.INVISIBLE);
            }

            // Mirrors the height checks using width focus; the extra case in the max branch
            // matches a pair that is the previous pair swapped, flagging width when the old width
            // already exceeds the new maximum.
            if (width >= 0 && width < mMinSize || (width < mMinWidth && widthFocus)) {
                mTipWidthView.setVisibility(View.VISIBLE);
                mTipWidthView.setText(getResources().getString(R.string.dashboard_new_sketch_min_px,
                        mMinWidth));
                normalized = false;
            } else if ((width > mMaxWidth && widthFocus)
                    || width > mMaxSize
                    || (width == mHeight && height == mWidth && mWidth > mMaxWidth)
                    || (width == VALUE_NOT_SET && height >= mMinSize && height <= mMaxSize)) {
                mTipWidthView.setVisibility(View.VISIBLE);
                mTipWidthView.setText(getResources().getString(R.string.dashboard_new_sketch_max_px, mMaxWidth));
                normalized = false;
            } else {
                mTipWidthView.setVisibility(View.INVISIBLE);
            }

            // The button is dimmed to 30% alpha as well as disabled, so the disabled state is
            // visible.
            mCreate.setEnabled(normalized);
            mCreate.setAlpha(normalized ? 1 : 0.3f);
            // Stored last, so the limits above use the new values while the swap check still
            // compares against the previous pair.
            mWidth = width;
            mHeight = height;
        }
    }
}
