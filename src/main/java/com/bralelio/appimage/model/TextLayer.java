/*
 * Renders an editable text string as a movable, resizable and rotatable sketch layer. The string
 * is laid out in an offscreen TextView, painted into a cached draw bitmap, and drawn through the
 * layer matrix. Touch input works per gesture: a down picks a resize edge mask in layer
 * coordinates, moves either resize the layer or translate it, and a quick up inside the layer
 * opens an EditDialogFragment whose callback sets the text and re-measures it. While the layer is
 * in action mode, a properties panel offers font family and variant spinners (fonts load
 * asynchronously through FontCache), a color picker with pipette, and a size seek bar. Layer
 * attributes and State snapshots persist the text, color, size and font, and duplicate() reuses
 * that snapshot.
 */
package com.bralelio.appimage.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.ui.ColorPickerView;
import com.bralelio.appimage.ui.Pipette;
import com.bralelio.appimage.utils.CachedLoader;
import com.bralelio.appimage.utils.CollectionUtils;
import com.bralelio.appimage.utils.FontUtils;
import com.bralelio.appimage.utils.NoClipCanvas;
import com.bralelio.appimage.utils.ResourceCache;
import com.bralelio.appimage.utils.RotationGestureDetector;
import com.bralelio.appimage.utils.SketchFuture;
import com.bralelio.appimage.utils.State;
import com.bralelio.appimage.utils.StringUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

/**
 * Position and size (mX, mY, mWidth, mHeight), mIsDirty, the sketch size and the layer matrix come
 * from Layer. The methods here keep mOutline, the TextView measurement and the draw bitmap
 * consistent with them.
 */
public class TextLayer extends Layer {

    /**
     * Element name returned by getName() for stored text layers.
     */
    public static final String ELEMENT_TEXT = "text";

    /**
     * The attribute keys serve both as storeLayer/constructor attribute names and as State keys in
     * saveState/restoreState.
     */
    public static final String ATTRIBUTE_TEXT = "text";
    public static final String ATTRIBUTE_COLOR = "color";
    public static final String ATTRIBUTE_SIZE = "size";
    public static final String ATTRIBUTE_FONT = "font";
    public static final String ATTRIBUTE_FONT_FAMILY = "font-family";
    public static final String ATTRIBUTE_FONT_VARIANT = "font-variant";
    /**
     * Used only in State snapshots, because a Typeface object cannot be written as a stored
     * attribute string.
     */
    public static final String ATTRIBUTE_TYPEFACE = "font-typeface";

    /**
     * Minimum size on any given side in dp.
     */
    private static final int MIN_SIDE_DP = 55;
    /**
     * Factor to increase the size of the draw bitmap by when it has to be reallocated, in order to reduce the number
     * of re-allocations if the text needs to grow.
     */
    private static final float DRAW_BITMAP_RESIZE_FACTOR = 1.3F;

    /**
     * Marks mX/mY as not yet placed; handleChangedText centers the text on the canvas while either
     * coordinate still holds this value.
     */
    private static final float INVALID_COORDINATE = -1.0F;

    /**
     * Default size of the text relative to canvas size.
     */
    private static final float DEFAULT_REL_SIZE = 2.0F / 3.0F;

    /**
     * Number of lines of the text input field.
     */
    private static final int INPUT_NUMBER_OF_LINES = 6;

    /**
     * Distance in dp to make sure to catch touch events for the resize points of the quadrilateral.
     */
    private static final int TOUCH_INSET = -30;

    /**
     * Distance in dp to allow between up and down MotionEvent to be considered as one event
     */
    private static final float TOUCH_TOLERANCE_DP = 5;

    /**
     * The time in ms between down and up for an event to be classified as a click
     */
    private static final long CLICK_TIMEOUT = 1000;
    /**
     * Color for the outline drawn in draw mode.
     */
    private static final int OUTLINE_COLOR = 0xFFC6C6C6;
    /**
     * Outlines should be 2 dp wide.
     */
    private static final int OUTLINE_WIDTH_DP = 2;
    /**
     * No edge was grabbed on ACTION_DOWN, so moves translate the layer instead of resizing it.
     */
    private static final int RESIZE_POINT_MASK_NONE = 0;
    /**
     * The edge flags are OR-ed for corners, for example TOP|LEFT = 2|1 = 3 for the top-left
     * handle; resize() tests each bit separately.
     */
    private static final int RESIZE_POINT_MASK_LEFT = 1;
    private static final int RESIZE_POINT_MASK_TOP = 1 << 1;
    private static final int RESIZE_POINT_MASK_RIGHT = 1 << 2;
    private static final int RESIZE_POINT_MASK_BOTTOM = 1 << 3;
    /**
     * Scratch rect reused by getResizeMask so that hit testing a touch allocates nothing.
     */
    private final RectF mResizeTouchArea = new RectF();
    /**
     * Cache for different fonts that can be loaded asynchronously.
     */
    private static class FontCache implements ResourceCache<SketchFuture<FontUtils.Font>> {
        /**
         * Holds a future for every requested key, including loads still pending, so repeated
         * requests share one load.
         */
        private final ConcurrentHashMap<String, SketchFuture<FontUtils.Font>> mFutures;
        /**
         * Holds only fonts that resolved to non-null; since sizeOf is 1, maxSize is a count of
         * fonts, and evicting one also drops its future through entryRemoved.
         */
        private final LruCache<String, FontUtils.Font> mCache;

        /**
         * maxSize bounds only the resolved fonts in mCache; mFutures itself has no limit.
         */
        public FontCache(int maxSize) {
            mFutures = new ConcurrentHashMap<>();
            mCache = new LruCache<String, FontUtils.Font>(maxSize) {
                @Override
                protected void entryRemoved(boolean evicted, String key, FontUtils.Font oldValue, FontUtils.Font newValue) {
                    // Evicting or removing a resolved font also drops its future. The LRU bound
                    // therefore limits the futures of loaded fonts as well, though futures still
                    // pending are not counted. A put that replaces the font keeps the new future.
                    if (newValue == null) {
                        mFutures.remove(key);
                    }
                }

                @Override
                protected int sizeOf(String key, FontUtils.Font font) {
                    // Each font counts as one entry.
                    return 1;
                }
            };
        }

        /**
         * The future becomes visible to get() at once, even before it finishes. A null result
         * removes the entry only while it still maps to this same item, so a newer future stored
         * under the key in the meantime survives.
         */
        @Override
        public void put(final String key, final SketchFuture<FontUtils.Font> item) {
            mFutures.put(key, item);
            // Once the future returns, make sure to store it in the cache if it returned a result.
            item.then(new SketchFuture.ResultListener<FontUtils.Font>() {
                @Override
                public void onResult(FontUtils.Font font) {
                    if (font != null) {
                        // Storing the font in the LRU makes it count against the size limit and
                        // lets eviction remove the future later.
                        mCache.put(key, font);
                    } else {
                        // A failed load is forgotten, so a later request for the key can start a
                        // new load.
                        mFutures.remove(key, item);
                    }
                }
            });
        }

        @Override
        public SketchFuture<FontUtils.Font> get(String key) {
            // The lookup result is discarded; the call only marks the key as recently used, which
            // keeps fonts that are still shown from being evicted first.
            mCache.get(key);
            // The returned future may still be pending; callers such as getCachedFont check isDone
            // before reading it.
            return mFutures.get(key);
        }

        @Override
        public void remove(String key) {
            // When the font was in the LRU, entryRemoved (newValue null) has already dropped its
            // future; otherwise the future is removed here directly.
            if (mCache.remove(key) == null) {
                mFutures.remove(key);
            }
        }
    }

    /**
     * Spinner adapter that lists family names and renders each row in its own font. Rows stay
     * disabled until that font is available from the cache or from an asynchronous load.
     */
    private static class FamilyAdapter extends ArrayAdapter<String> {
        /**
         * At most 16 resolved fonts stay cached per adapter.
         */
        private static final int VARIANTS_CACHE_MAX_SIZE = 16;
        protected final FontCache mFontCache;
        /**
         * Loads missing fonts through FontUtils.loadFont with a (family, variant) pair, storing
         * the futures in mFontCache.
         */
        private final CachedLoader<FontUtils.Font, Pair<String, String>> mCacheLoader;

        /**
         * Tagged onto each row view so a late load result can check whether the view, possibly
         * recycled for another row meanwhile, still shows the font it asked for.
         */
        private static class ViewHolder {
            String family;
            String variant;
        }

        /**
         * The collapsed spinner uses the app layout; dropdown rows use the platform simple
         * dropdown item.
         */
        public FamilyAdapter(Context context, List<String> fonts) {
            super(context, R.layout.font_spinner_element, fonts);
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mFontCache = new FontCache(VARIANTS_CACHE_MAX_SIZE);
            mCacheLoader = new CachedLoader<FontUtils.Font, Pair<String, String>>(mFontCache) {
                @Override
                protected FontUtils.Font loadResult(String key, Pair<String, String> context) {
                    // The pair's first value is the family and the second the variant, which may
                    // be null for family rows.
                    return FontUtils.loadFont(getContext(), context.first, context.second);
                }
            };
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Both getView and getDropDownView cast to TextView, so both row layouts must have a
            // TextView as their root.
            TextView view = (TextView) super.getView(position, convertView, parent);
            setViewContent(view, position);
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getDropDownView(position, convertView, parent);
            setViewContent(view, position);
            return view;
        }

        /**
         * Returns the font only if its load has already finished; a pending or failed load yields
         * null.
         */
        public FontUtils.Font getFontAt(int position) {
            return getCachedFont(getItem(position));
        }

        /**
         * Family rows use the family name as label, as family and as cache key, with no variant.
         */
        protected void setViewContent(TextView textView, int position) {
            String fontFamily = getItem(position);
            setViewContent(textView, fontFamily, fontFamily, null, fontFamily);
        }

        /**
         * Rows are disabled first and enabled only when a typeface is applied, either immediately
         * from the cache or later in the load listener.
         */
        protected void setViewContent(final TextView textView, String text, final String fontFamily, String fontVariant, String key) {
            textView.setText(text);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.family = fontFamily;
            viewHolder.variant = fontVariant;
            textView.setTag(viewHolder);
            textView.setEnabled(false);
            FontUtils.Font cachedFont = getCachedFont(key);
            if (cachedFont != null) {
                textView.setTypeface(cachedFont.typeface);
                textView.setEnabled(true);
            } else {
                // A Roboto row with no variant loads the "regular" variant, but it is still cached
                // under the plain family key.
                if (StringUtils.isEmpty(fontVariant) && "Roboto".equals(fontFamily)) {
                    fontVariant = "regular";
                }
                mCacheLoader.load(key, new Pair<>(fontFamily, fontVariant), new CachedLoader.LoaderListener<FontUtils.Font>() {
                    @Override
                    public void onLoadResult(FontUtils.Font result) {
                        ViewHolder viewHolder = (ViewHolder) textView.getTag();
                        // A recycled row ignores results for another font. For example, if a view
                        // first bound to "Serif" is rebound to "Mono" before the Serif load ends,
                        // the tag's family is Mono, so the Serif typeface is not applied. Family
                        // rows have no variant, so any variant of the matching family is accepted
                        // for them.
                        if (result != null
                                && viewHolder.family.equals(result.family)
                                && (StringUtils.isEmpty(viewHolder.variant) || viewHolder.variant.equals(result.variant))) {
                            textView.setTypeface(result.typeface);
                            textView.setEnabled(true);
                        }
                    }
                });
            }
        }

        /**
         * Never blocks: get() is called only on futures that are already done, and interrupted or
         * failed loads give null.
         */
        protected FontUtils.Font getCachedFont(String key) {
            FontUtils.Font result = null;
            SketchFuture<FontUtils.Font> future = mFontCache.get(key);
            if (future != null && future.isDone()) {
                try {
                    result = future.get();
                } catch (InterruptedException | ExecutionException e) {
                    // Ignored
                }
            }

            return result;
        }
    }

    /**
     * Lists the variant names of one family (mFamily); every row is labeled with the family name
     * but rendered in its variant, and fonts are cached under "family_variant" keys.
     */
    private static class VariantAdapter extends FamilyAdapter {
        private String mFamily;

        public VariantAdapter(Context context, List<String> fonts, String family) {
            super(context, fonts);
            mFamily = family;
        }

        @Override
        protected void setViewContent(TextView textView, int position) {
            String fontVariant = getItem(position);
            // The row text is mFamily, not the variant name, so the variant shows only through the
            // row's typeface.
            setViewContent(textView, mFamily, mFamily, fontVariant, createKey(mFamily, fontVariant));
        }

        @Override
        public FontUtils.Font getFontAt(int position) {
            // Uses the same composite key as setViewContent, so it finds the font that row loaded.
            return getCachedFont(createKey(mFamily, getItem(position)));
        }

        /**
         * Switching families evicts all resolved variant fonts (entryRemoved drops their futures
         * too) before adding the new list; futures still pending are not evicted. The caller
         * clears the old items first.
         */
        public void addAll(List<String> fonts, String family) {
            mFamily = family;
            // Reaching into FontCache's private field is possible because both classes are nested
            // in TextLayer.
            mFontCache.mCache.evictAll();
            super.addAll(fonts);
        }

        private String createKey(String family, String fontVariant) {
            // For example, family "Roboto" and variant "bold" give the key "Roboto_bold".
            return family + "_" + fontVariant;
        }
    }

    /**
     * Shows a multi-line EditText in an AlertDialog and hands the current text to the callback
     * whenever the dialog is dismissed, whether by Enter, the Done button or a touch outside. The
     * callback does not survive recreation, so TextLayer sets it again after finding the fragment
     * by TAG.
     */
    public static class EditDialogFragment extends DialogFragment {

        /**
         * The same key stores the initial text in the arguments and the edited text in the saved
         * instance state.
         */
        private static final String TEXT_KEY = "sketch:EditDialogFragment:text";

        /**
         * Lets TextLayer find an existing dialog, so it reuses it instead of adding a second one
         * and can reattach its callback.
         */
        public static final String TAG = "TextLayer$EditDialogFragment";

        private EditText mInput;
        private String mText;
        private CollectionUtils.Consumer<String> mCallback;

        public static EditDialogFragment newInstance(String text) {

            EditDialogFragment frag = new EditDialogFragment();
            Bundle args = new Bundle();
            args.putString(TEXT_KEY, text);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle arguments = getArguments();
            // Saved state wins over the arguments, so text typed before a configuration change is
            // kept rather than reset to the text first passed in.
            mText = savedInstanceState == null ? arguments.getString(TEXT_KEY) : savedInstanceState.getString(TEXT_KEY);
        }

        @Override
        public void onSaveInstanceState(@NonNull Bundle outState) {
            super.onSaveInstanceState(outState);
            // mInput is created in onCreateDialog, so this relies on the dialog having been
            // created before the state is saved.
            Editable text = mInput.getText();
            outState.putString(TEXT_KEY, text != null ? text.toString() : null);
        }

        public void setCallback(CollectionUtils.Consumer<String> callback) {
            mCallback = callback;
        }

        /**
         * With no callback set, the typed text is dropped when the dialog closes.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            if (mCallback != null) {
                Editable text = mInput.getText();
                mCallback.apply(text != null ? text.toString() : null);
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The input is built in code; its text is the restored mText.
            mInput = new EditText(getActivity());
            mInput.setText(mText);
            int padding = (int) getResources().getDimension(R.dimen.standard_margin);
            mInput.setPadding(padding, padding, padding, padding);
            mInput.setBackground(null);
            mInput.setGravity(Gravity.TOP);
            mInput.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            mInput.setLines(INPUT_NUMBER_OF_LINES);
            mInput.setHint(getResources().getString(R.string.sketch_text_input_hint));
            // Puts the cursor after the existing text; null text places it at 0.
            mInput.setSelection(mText == null ? 0 : mText.length());
            mInput.setOnKeyListener(new View.OnKeyListener() {
                // Set while a Ctrl+Enter is redispatched as a plain Enter, so that the Enter press
                // inserts a line break instead of dismissing; it is cleared on the Enter key up.
                private boolean mOverrideEnter = false;

                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {

                    // Ctrl+Enter is turned into a plain Enter with meta state 0, which the
                    // EditText then handles as a line break.
                    if (event.hasModifiers(KeyEvent.META_CTRL_ON) && keyCode == KeyEvent.KEYCODE_ENTER) {
                        // We need to modify the event's metaState to remove the ctrl modifier.
                        KeyEvent plainEnter = new KeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(),
                                event.getKeyCode(), event.getRepeatCount(), 0, event.getDeviceId(), event.getScanCode(), event.getFlags(),
                                event.getSource());

                        // Dispatch the plain Enter to the EditText to insert a line break and 'override' the dismiss behavior.
                        mOverrideEnter = true;
                        // The redispatched event passes through this listener again: with
                        // mOverrideEnter set, the dismiss branch is skipped and false is returned,
                        // so the EditText inserts the line break.
                        mInput.dispatchKeyEvent(plainEnter);
                        return true;
                    }

                    // Only the key-down can dismiss; the key-up resets the override flag so the
                    // next plain Enter dismisses again.
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        if (!mOverrideEnter && event.getAction() == KeyEvent.ACTION_DOWN
                                && getResources().getConfiguration().hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_YES) {
                            // Enter dismisses the dialog unless the hardware keyboard is hidden.
                            dismiss();
                            return true;
                        } else if (event.getAction() == KeyEvent.ACTION_UP) {
                            mOverrideEnter = false;
                        }
                    }

                    // Returning false lets the EditText process every other key normally.
                    return false;
                }
            });

            // The Done button has no listener because AlertDialog buttons dismiss the dialog on
            // their own, and onDismiss delivers the text.
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setView(mInput)
                    .setPositiveButton(R.string.sketch_dlg_btn_done_txt, null).create();
            // The keyboard is shown as soon as the dialog opens, and the window resizes so the
            // input stays above it.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // Canceling by an outside touch also dismisses the dialog, so the typed text is still
            // delivered rather than discarded.
            dialog.setCanceledOnTouchOutside(true);
            return dialog;
        }
    }

    /**
     * Stroke paint shared by the outline and the corner handle bitmaps in drawSelector.
     */
    private final Paint mOutlinePaint;
    private final int mOutlineWidth;
    /**
     * Layer-local box whose left and top stay at 0; resize() moves only right and bottom, and
     * mX/mY carry the position.
     */
    private final RectF mOutline;
    /**
     * Current touch mode.
     */
    private int mResizeMode = RESIZE_POINT_MASK_NONE;
    /**
     * The 'old' touch coordinates in x.
     */
    private float mOldX = INVALID_COORDINATE;
    /**
     * The 'old' touch coordinates in y.
     */
    private float mOldY = INVALID_COORDINATE;
    /**
     * Old coordinates in resize case.
     */
    private float mOldResizeX = INVALID_COORDINATE;
    /**
     * resize() checks these against -1, which equals INVALID_COORDINATE, to tell that a resize
     * step has no previous point yet.
     */
    private float mOldResizeY = INVALID_COORDINATE;
    /**
     * Tolerance in px; once the accumulated movement of a gesture exceeds it, the gesture can no
     * longer count as a click.
     */
    private float mTouchTolerance;
    /**
     * Time measurement needed to find out if an event constitutes a click.
     */
    private long mClickTime;
    /**
     * Measurement of movement of the finger measured during a touch event.
     */
    private double mMoveDistance;
    /**
     * True until the first ACTION_MOVE of a gesture records the start point; it is reset at
     * gesture end and on layer selection, so no move jumps from stale coordinates.
     */
    private boolean mFirstMove = true;
    /**
     * Never attached to a window: it is measured and laid out by hand in layoutTextView and drawn
     * only into mDrawBitmap.
     */
    private TextView mTextView;
    /**
     * Cached rendering of the text view plus overflow margin; it may be larger than needed after
     * growth until shrinkDrawBitmap trims it.
     */
    private Bitmap mDrawBitmap;
    /**
     * Handle drawn on each corner of the selection outline.
     */
    private Bitmap mCornerIcon;
    /**
     * Smallest side in px that resize() allows and that the text view is given as its minimum
     * width and height.
     */
    private int mMinSide;
    /**
     * Inset of the touch areas around the outline, adjusted to the zoom level.
     */
    private int mTouchInset = TOUCH_INSET;
    /**
     * A null or empty text makes the layer count as empty and deleted.
     */
    private String mText;
    /**
     * Text size in px, applied with COMPLEX_UNIT_PX; it also sets the overflow margin around the
     * rendered text.
     */
    private float mTextSize;
    /**
     * Store the initial values of the text's attributes that are modifiable in the UI.
     */
    private float mOrigTextSize;
    /**
     * Font name written only when a layer was loaded with it; choosing a family clears it, and
     * from then on family and variant are stored.
     */
    private String mFont;
    private String mOrigFont;
    private String mFontFamily;
    private String mOrigFontFamily;
    private String mFontVariant;
    private String mOrigFontVariant;
    /**
     * A newly created layer puts its color into the recent colors once it has non-empty text, even
     * if the color was never changed.
     */
    private boolean mIsNewText;
    /**
     * Set each time the action menu is created; while set, drags do not move the layer until one
     * drag exceeds mStickyMoveLimit.
     */
    private boolean mSticky;
    private RecentColors mRecentColors;
    /**
     * Reused for both the inverted layer matrix on touch down and the rotation applied in
     * resize().
     */
    private final Matrix mTouchMatrix = new Matrix();
    private RotationGestureDetector mRotationDetector;
    private int mTextColor = Color.BLACK;
    /**
     * Snapshot taken when the action menu opens, so onDestroyActionMode can tell whether the color
     * changed during the session.
     */
    private int mOrigTextColor = mTextColor;
    private ImageView mTextPropIcon;
    private ViewGroup mParentView;
    private View mTextPropContainerView;
    private View mTextToolDetailsView;
    private View mTextPropArrow;
    /**
     * Drag threshold in px for releasing a sticky layer, compared against movement scaled by zoom.
     */
    private int mStickyMoveLimit;
    private VariantAdapter mVariantAdapter;
    /**
     * Canvas bounds used to center new text; setClipBounds replaces it with the given rect.
     */
    private Rect mCanvasRect = new Rect();
    /**
     * Requests that the draw bitmap be cleared and redrawn on the next updateDrawBitmap; every
     * change to text, size, color, font or box sets it.
     */
    private boolean mDrawBitmapErase;
    /**
     * The input dialog needs mParentView's Activity, which exists only after onCreateActionMenu,
     * so a new layer opens the dialog there.
     */
    private boolean mDialogStartDeferred;

    /**
     * Creates a new, unplaced layer: mX/mY are invalid so the first handleChangedText centers it,
     * and its box starts at two thirds of the sketch size (a 900 x 600 sketch gives 600 x 400).
     */
    public TextLayer(Context context, int id, int width, int height, boolean startDialog, float initialFontSize) {
        super(id, width, height);
        mX = INVALID_COORDINATE;
        mY = INVALID_COORDINATE;
        float density = context.getResources().getDisplayMetrics().density;
        mRotationDetector = new RotationGestureDetector(new RotationGestureListener(this));
        mRecentColors = RecentColors.getInstance(context.getResources());
        mTextSize = initialFontSize;
        mOrigTextSize = mTextSize;
        mFontFamily = "Roboto";
        mFontVariant = "regular";
        mIsNewText = true;
        mIsDirty = true;
        // The handle icon is decoded once per layer and reused for all four corners.
        mCornerIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.sketch_crop_handle);
        mDialogStartDeferred = startDialog;
        mTextView = new TextView(context);
        setupTextView(null, null);
        // Convert dp value to px so we can perform calculations with the touch event coordinates.
        final float scale = density;
        // Kept as a float: at density 2, 5 dp gives 5 * 2 + 0.5 = 10.5 px.
        mTouchTolerance = (TOUCH_TOLERANCE_DP * scale + 0.5F);
        // Rounded to px: at density 2 this gives (int) 110.5 = 110.
        mMinSide = (int) (MIN_SIDE_DP * scale + 0.5F);
        mWidth = (int) (mSketchWidth * DEFAULT_REL_SIZE);
        mHeight = (int) (mSketchHeight * DEFAULT_REL_SIZE);
        mOutline = new RectF();
        mOutlineWidth = (int) (OUTLINE_WIDTH_DP * scale + 0.5F);
        mOutlinePaint = createOutlinePaint();
        // mStickyMoveLimit is read in px from a dimension resource.
        mStickyMoveLimit = context.getResources().getDimensionPixelSize(R.dimen.sticky_move_limit);
    }

    /**
     * Rebuilds a layer from stored attributes. The color and size strings are parsed with
     * Integer.parseInt and Float.parseFloat, so malformed values throw NumberFormatException.
     */
    public TextLayer(Context context, Map<String, String> attributes, String stamp, int width, int height) {
        super(attributes, stamp, width, height, false);
        float density = context.getResources().getDisplayMetrics().density;
        mRotationDetector = new RotationGestureDetector(new RotationGestureListener(this));
        mRecentColors = RecentColors.getInstance(context.getResources());
        // Without a stored color the field default, black, stays in place.
        if (attributes.containsKey(ATTRIBUTE_COLOR)) {
            mTextColor = Integer.parseInt(attributes.get(ATTRIBUTE_COLOR));
            mOrigTextColor = mTextColor;
        }
        if (attributes.containsKey(ATTRIBUTE_SIZE)) {
            mTextSize = Float.parseFloat(attributes.get(ATTRIBUTE_SIZE));
        } else {
            // A missing size falls back to the default text size resource.
            mTextSize = context.getResources().getDimension(R.dimen.text_size_default);
        }
        mOrigTextSize = mTextSize;
        mFont = attributes.get(ATTRIBUTE_FONT);
        // The Orig values record the loaded font so onDestroyActionMode can report a change of
        // family or variant.
        mOrigFont = mFont;
        mFontFamily = attributes.get(ATTRIBUTE_FONT_FAMILY);
        mOrigFontFamily = mFontFamily;
        mFontVariant = attributes.get(ATTRIBUTE_FONT_VARIANT);
        mOrigFontVariant = mFontVariant;
        mTextView = new TextView(context);
        FontUtils.Font font;
        // Layers stored with a family load it with its variant; layers stored with only a font
        // name go through getSystemFont.
        if (StringUtils.isNotEmpty(mFontFamily)) {
            font = FontUtils.loadFont(context, mFontFamily, mFontVariant);
        } else {
            font = FontUtils.getSystemFont(mFont);
        }
        // When no font can be resolved, the typeface stays null.
        Typeface typeface = font != null ? font.typeface : null;
        setText(attributes.get("text"), typeface);
        // As a starting point for the layout the width and height we get from attributes are passed to the
        // measurement.
        layoutTextView(mWidth, mHeight, View.MeasureSpec.EXACTLY);
        // The matrix is rebuilt after measuring, because layoutTextView may have changed mWidth
        // and mHeight.
        updateMatrix();
        mCornerIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.sketch_crop_handle);
        // Convert dp value to px so we can perform calculations with the touch event coordinates.
        final float scale = density;
        mTouchTolerance = (TOUCH_TOLERANCE_DP * scale + 0.5F);
        // The minimum side is capped at the stored size, so a small layer can be loaded: at
        // density 2 with a 80 x 60 box it becomes min(110, 60) = 60.
        mMinSide = Math.min((int) (MIN_SIDE_DP * scale + 0.5F), Math.min(mWidth, mHeight));
        // The outline matches the measured box so the selector and resize hit tests line up with
        // the text.
        mOutline = new RectF(0, 0, mWidth, mHeight);
        mOutlineWidth = (int) (OUTLINE_WIDTH_DP * scale + 0.5F);
        mOutlinePaint = createOutlinePaint();
        mStickyMoveLimit = context.getResources().getDimensionPixelSize(R.dimen.sticky_move_limit);
    }

    @Override
    public void drawSelector(Canvas canvas, float zoom) {
        // The touch inset is stored in layer units so its size on screen stays the same: -30 at
        // zoom 1 and (int)(-30 / 2) = -15 at zoom 2. It is negative, so insetting by it enlarges
        // the rects.
        mTouchInset = (int) (TOUCH_INSET / zoom);
        // Use a matrix to transform the zoom independent image into its on screen size and zoom level
        // and draw the outline with the set stroke width and which will always have the same size no matter what
        // downscaling might happen.
        canvas.save();
        canvas.concat(getMatrix());
        // The zooming will increase the absolute size of the drawn outline if we don't match it against the zoom
        float invertZoom = 1 / zoom;
        // After scaling by 1/zoom, stroke width and handle icons keep their on-screen size; right
        // and bottom are multiplied by zoom to restore the box, while left and top are 0 and need
        // no scaling.
        canvas.scale(invertZoom, invertZoom);
        canvas.drawRect(mOutline.left, mOutline.top, mOutline.right * zoom, mOutline.bottom * zoom, mOutlinePaint);
        int cornerIconHalfWidth = mCornerIcon.getWidth() / 2;
        int cornerIconHalfHeight = mCornerIcon.getHeight() / 2;
        // A layer whose text has not been measured yet has an empty outline and shows no handles.
        if (!mOutline.isEmpty()) {
            // Each handle is centered on its corner by shifting it back by half the icon size.
            canvas.drawBitmap(mCornerIcon, mOutline.left - cornerIconHalfWidth, mOutline.top - cornerIconHalfHeight, mOutlinePaint);
            canvas.drawBitmap(mCornerIcon, mOutline.right * zoom - cornerIconHalfWidth, mOutline.top - cornerIconHalfHeight, mOutlinePaint);
            canvas.drawBitmap(mCornerIcon, mOutline.right * zoom - cornerIconHalfWidth, mOutline.bottom * zoom - cornerIconHalfHeight,
                    mOutlinePaint);
            canvas.drawBitmap(mCornerIcon, mOutline.left - cornerIconHalfWidth, mOutline.bottom * zoom - cornerIconHalfHeight, mOutlinePaint);
        }
        canvas.restore();
    }

    @Override
    public void onLayerSelected() {
        // A fresh selection records new start coordinates on its first move instead of reusing
        // those of an earlier gesture.
        mFirstMove = true;
    }

    @Override
    public boolean handleTouch(Context context, MotionEvent event, MotionEvent zeroedEvent, float zoom) {
        // The rotation detector sees every event, so moves and resizes can be suppressed while it
        // reports a rotation in progress.
        mRotationDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mClickTime = System.currentTimeMillis();
                mMoveDistance = 0;
                // Determine resize mask based on transformed touch coordinates as that will take
                // potential bounds of the drawn quad and its orientation against the touch coordinates
                MotionEvent clone = MotionEvent.obtain(event);
                // The inverted layer matrix maps the screen touch into the layer's local frame,
                // where mOutline lives, so the edge test accounts for rotation and position.
                getMatrix().invert(mTouchMatrix);
                clone.transform(mTouchMatrix);
                mResizeMode = getResizeMask(clone);
                // The copy from MotionEvent.obtain must be recycled; the original event stays
                // untransformed for the move logic below.
                clone.recycle();
                // Remember touch coordinates as possible start for resize action.
                mOldResizeX = -1;
                // Resetting to the -1 sentinel makes the first resize step only record its start
                // point instead of applying a jump.
                mOldResizeY = -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mFirstMove) {
                    float moveX = event.getX() - mOldX;
                    float moveY = event.getY() - mOldY;
                    // The step distance adds to mMoveDistance, which decides whether the gesture
                    // can still be a click.
                    double moveDelta = Math.hypot(moveX, moveY);
                    mMoveDistance += moveDelta;
                    if (mMoveDistance > mTouchTolerance) {
                        // We moved too much to constitute a click event. Invalidate the time.
                        mClickTime = 0;
                    }
                    // Don't move or resize if we are in the middle of a rotation gesture.
                    if (!mRotationDetector.isInProgress()) {
                        // When an edge was grabbed on down, every move resizes the layer instead
                        // of translating it for the rest of the gesture.
                        if (mResizeMode != RESIZE_POINT_MASK_NONE) {
                            // Code to perform resize on an outward movement of the resize points.
                            resize(event, mResizeMode);
                            // Measuring exactly at the new size applies the TextView minimums and
                            // sets mWidth/mHeight to the measured result before the matrix is
                            // rebuilt.
                            layoutTextView(mWidth, mHeight, View.MeasureSpec.EXACTLY);
                            updateMatrix();
                        } else {
                            if (!mSticky) {
                                // Implement movement of the element by calculating the movement of the finger down the screen.
                                // It is important that we do not use event.getRawX() and getRawY() for this as these
                                // are offset to be giving screen coordinates after phone rotation. We however expect to get
                                // the coordinates of the event consistent with how the view is rotated for the cumulative handling of
                                // the event.
                                move(moveX, moveY);
                                // Re-remember current position for possible move on screen when finger is not
                                // moved much
                                mOldX = event.getX();
                                mOldY = event.getY();
                            } else if (moveDelta * zoom > mStickyMoveLimit) {
                                mSticky = false;
                                mOldX = event.getX();
                                mOldY = event.getY();
                            }
                        }
                    }
                } else {
                    // Remember the start position of the movement.
                    mOldX = event.getX();
                    // The first move only records a start point, so later moves are measured from
                    // it.
                    mOldY = event.getY();
                }
                mFirstMove = false;
                break;
            // A second pointer going down or up, a cancel, and an up all end the current move or
            // resize; only a real ACTION_UP can open the dialog.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    // A click needs an up inside the layer within CLICK_TIMEOUT of the down.
                    // Moving beyond the tolerance sets mClickTime to 0, and then currentTimeMillis
                    // is never below 0 + 1000, so the dialog stays closed.
                    if (coordinatesInLayer(event.getX(), event.getY())
                            && System.currentTimeMillis() < mClickTime + CLICK_TIMEOUT) {
                        // If a click event is detected with less movement than the tolerance show the input dialog.
                        showInputDialog();
                    }
                }
                mFirstMove = true;
                mResizeMode = RESIZE_POINT_MASK_NONE;
                break;
        }
        // The action was handled
        return true;
    }

    /**
     * Axis-aligned test that ignores rotation, widened on every side by -mTouchInset. With mX =
     * 100, width 200 and inset -30, it accepts x strictly between 70 and 330.
     */
    private boolean coordinatesInLayer(float x, float y) {
        return x > mX + mTouchInset && x + mTouchInset < mX + mWidth
                && y > mY + mTouchInset && y + mTouchInset < mY + mHeight;
    }

    private void resize(MotionEvent event, int resizeMode) {
        // Since the resize axes are somewhat irregular as they depend on the rotation of the Rect, the input
        // coordinates are transformed into a coordinate system tied to the Rect (rotated against the
        // canvas).
        float rotationAngle = getRotationAngle();
        // Radians are needed for Math.cos and Math.sin in the position corrections below.
        float rotationAngleRad = (float) Math.toRadians(rotationAngle);
        mTouchMatrix.reset();
        // Rotating by the negative layer angle expresses finger deltas along the layer's own axes.
        // This transforms the passed event in place.
        mTouchMatrix.setRotate(-rotationAngle);
        event.transform(mTouchMatrix);
        // We need to remember coordinates from the last run if available.
        if (mOldResizeX != -1 && mOldResizeY != -1) {
            float diffX = event.getX() - mOldResizeX;
            float diffY = event.getY() - mOldResizeY;
            mOldResizeX = event.getX();
            mOldResizeY = event.getY();
            // Dragging the left edge changes width by -diffX while mOutline keeps left at 0, so mX
            // shifts to hold the opposite edge. At angle 0, mX moves by (0.5 + 0.5) * diffX =
            // diffX and mY by 0, so the right edge stays put. The new width must stay strictly
            // above mMinSide.
            if (RESIZE_POINT_MASK_LEFT == (resizeMode & RESIZE_POINT_MASK_LEFT)
                    && mOutline.width() - diffX > mMinSide) {
                mOutline.right -= diffX;
                mWidth = (int) mOutline.width();
                mX += (float) (0.5 + Math.cos(rotationAngleRad) * 0.5) * diffX;
                mY += (float) (Math.sin(rotationAngleRad) * 0.5) * diffX;
            }
            // At angle 0 the top edge moves mY by diffY and mX by 0, keeping the bottom edge fixed
            // while the height shrinks by diffY.
            if (RESIZE_POINT_MASK_TOP == (resizeMode & RESIZE_POINT_MASK_TOP)
                    && mOutline.height() - diffY > mMinSide) {
                mOutline.bottom -= diffY;
                mHeight = (int) mOutline.height();
                mX += (float) (Math.sin(rotationAngleRad) * -0.5) * diffY;
                mY += (float) (0.5 + Math.cos(rotationAngleRad) * 0.5) * diffY;
            }
            // At angle 0 the right-edge correction (0.5 * 1 - 0.5) is 0, so mX is unchanged and
            // only the width grows by diffX.
            if (RESIZE_POINT_MASK_RIGHT == (resizeMode & RESIZE_POINT_MASK_RIGHT)
                    && mOutline.width() + diffX > mMinSide) {
                mOutline.right += diffX;
                mWidth = (int) mOutline.width();
                mX += (float) (0.5 * Math.cos(rotationAngleRad) - 0.5) * diffX;
                mY += (float) (Math.sin(rotationAngleRad) * 0.5) * diffX;
            }
            // The bottom edge requires 2 px more height than the other edges before it may shrink;
            // at angle 0 it leaves mX and mY unchanged.
            if (RESIZE_POINT_MASK_BOTTOM == (resizeMode & RESIZE_POINT_MASK_BOTTOM)
                    && mOutline.height() + diffY - 2 > mMinSide) {
                mOutline.bottom += diffY;
                mHeight = (int) mOutline.height();
                mX += (float) (-0.5 * Math.sin(rotationAngleRad)) * diffY;
                mY += (float) (0.5 * Math.cos(rotationAngleRad) - 0.5) * diffY;
            }
            // Marks the layer and bitmap for redraw; handleTouch then re-measures the text view to
            // the new size.
            mIsDirty = true;
            mDrawBitmapErase = true;
        } else {
            mOldResizeX = event.getX();
            mOldResizeY = event.getY();
        }
    }

    @Override
    public String getAnalyticsInfo() {
        // For example, a Roboto regular layer reports "text:Roboto,regular".
        return "text:" + mFontFamily + "," + mFontVariant;
    }

    /**
     * A legacy font name is written alone; otherwise family and variant are written. No typeface
     * is stored, so the attribute constructor rebuilds it from these names.
     */
    @Override
    public List<Pair<String, String>> storeLayer(LayerStorageManager storageManager) {
        List<Pair<String, String>> nodes = super.storeLayer(storageManager);
        nodes.add(Pair.create(ATTRIBUTE_TEXT, mText));
        nodes.add(Pair.create(ATTRIBUTE_COLOR, String.valueOf(mTextColor)));
        nodes.add(Pair.create(ATTRIBUTE_SIZE, String.valueOf(mTextSize)));
        if (mFont != null) {
            nodes.add(Pair.create(ATTRIBUTE_FONT, mFont));
        } else {
            nodes.add(Pair.create(ATTRIBUTE_FONT_FAMILY, mFontFamily));
            nodes.add(Pair.create(ATTRIBUTE_FONT_VARIANT, mFontVariant));
        }
        return nodes;
    }

    /**
     * The stroke width comes from mOutlineWidth, so this must run after that field is set in the
     * constructors.
     */
    private Paint createOutlinePaint() {
        // We create the paint object once and store it as a member.
        Paint outlinePaint = new Paint();
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(OUTLINE_COLOR);
        outlinePaint.setStrokeWidth(mOutlineWidth);
        return outlinePaint;
    }

    /**
     * Determine potential resize modes by analyzing the coordinates passed. The coordinates need to be
     * in the layer's own coordinate system so that the rotation is taken into account.
     *
     * @param transformedEvent event that needs to have been transformed to layer coordinates
     * @return resize mask containing potential resize modes.
     */
    private int getResizeMask(MotionEvent transformedEvent) {
        int mask;
        float x = transformedEvent.getX();
        float y = transformedEvent.getY();
        // Either move top/bottom, left/right, top-left/bottom-right, top-right, bottom-left any combination
        mask = RESIZE_POINT_MASK_NONE;
        // Check for top point
        mResizeTouchArea.set(mOutline.left, mOutline.top, mOutline.right, mOutline.top);
        mResizeTouchArea.inset(mTouchInset, mTouchInset);
        if (mResizeTouchArea.contains(x, y)) {
            mask = RESIZE_POINT_MASK_TOP;
        } else {
            // Observe bottom
            mResizeTouchArea.set(mOutline.left, mOutline.bottom, mOutline.right, mOutline.bottom);
            mResizeTouchArea.inset(mTouchInset, mTouchInset);
            if (mResizeTouchArea.contains(x, y)) {
                mask = RESIZE_POINT_MASK_BOTTOM;
            }
        }
        // Now check for left and right points and add the masks accordingly
        mResizeTouchArea.set(mOutline.left, mOutline.top, mOutline.left, mOutline.bottom);
        mResizeTouchArea.inset(mTouchInset, mTouchInset);
        if (mResizeTouchArea.contains(x, y)) {
            mask |= RESIZE_POINT_MASK_LEFT;
        } else {
            mResizeTouchArea.set(mOutline.right, mOutline.top, mOutline.right, mOutline.bottom);
            mResizeTouchArea.inset(mTouchInset, mTouchInset);
            if (mResizeTouchArea.contains(x, y)) {
                mask |= RESIZE_POINT_MASK_RIGHT;
            }
        }
        return mask;
    }

    /**
     * Stores the parent view needed by the dialog and the panel, snapshots the color, builds the
     * panel and makes the layer sticky. A new layer loads its font asynchronously and opens the
     * dialog. Otherwise the callback is reattached to a dialog fragment that survived recreation.
     */
    @Override
    public boolean onCreateActionMenu(Menu menu, ViewGroup parent) {
        mParentView = parent;
        mOrigTextColor = mTextColor;
        addTextPropertiesAction(menu, LayoutInflater.from(parent.getContext()));
        mSticky = true;
        if (mDialogStartDeferred) {
            // The typeface is applied when the future resolves; a null font leaves the current
            // typeface in place.
            FontUtils.getFont(parent.getContext(), mFontFamily, mFontVariant).then(new SketchFuture.ResultListener<FontUtils.Font>() {
                @Override
                public void onResult(FontUtils.Font font) {
                    if (font != null) {
                        mTextView.setTypeface(font.typeface);
                        mDrawBitmapErase = true;
                        notifyLayerUpdated();
                    }
                }
            });
            showInputDialog();
            // Cleared so later action modes on this layer do not reopen the dialog on their own.
            mDialogStartDeferred = false;
        } else {
            // The parent's context must be an Activity for this cast to work.
            EditDialogFragment frag = (EditDialogFragment) ((Activity) mParentView.getContext()).getFragmentManager()
                    .findFragmentByTag(EditDialogFragment.TAG);
            if (frag != null) {
                frag.setCallback(mEditDialogCallback);
            }
        }
        return true;
    }

    @Override
    public boolean onPrepareActionMode(Menu menu) {
        // Returning false tells the action mode that the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(MenuItem item) {
        // Any action item tap ends a running pipette; false lets other handlers process the item.
        if (mPipette != null && mPipette.isActive()) {
            mPipette.stop();
        }
        return false;
    }

    @Override
    public void onDestroyActionMode() {
        mTextPropContainerView.setVisibility(View.INVISIBLE);
        mParentView.removeView(mTextPropContainerView);
        // The color joins the recent colors if it changed, or if the new layer now has text; after
        // that the layer no longer counts as new.
        if (mOrigTextColor != mTextColor || (mIsNewText && mText != null && !mText.isEmpty())) {
            mRecentColors.putRecentColor(mTextColor);
            mIsNewText = false;
        }
        if (mOrigTextColor != mTextColor) {
            Analytics.sendEvent("text", "color");
        }
        // The 0.01 tolerance avoids reporting float noise as a size change.
        if (Math.abs(mOrigTextSize - mTextSize) > 0.01) {
            Analytics.sendEvent("text", "size", (long) mTextSize);
        }
        // An empty original family or variant, as in a newly created layer, also counts as a font
        // change and is reported.
        if (StringUtils.isEmpty(mOrigFontFamily) || !mOrigFontFamily.equals(mFontFamily)
                || StringUtils.isEmpty(mOrigFontVariant) || !mOrigFontVariant.equals(mFontVariant)) {
            Analytics.sendEvent("font", mFontFamily + ": " + mFontVariant);
        }
        mRotationDetector.reset();
        // Trims a draw bitmap that grew by DRAW_BITMAP_RESIZE_FACTOR back to the exact size when
        // editing ends.
        shrinkDrawBitmap();
    }

    /**
     * Hit test that respects rotation: the offset from the center is rotated back by the layer
     * angle and compared with the half sizes. mapVectors ignores the pivot's translation, so only
     * the rotation applies. Subtracting from the center mirrors the point, which the symmetric box
     * does not notice. Example: center (0, 0), box 200 x 100, angle 90 and point (0, 80) map to
     * (80, 0), which is inside, though unrotated it would be outside.
     */
    @Override
    public boolean converges(float x, float y) {
        // We transform the passed coordinates with the transformation matrix for the rotation
        // of the text and then see if a touched point would be on the text's bounding rect as
        // defined by mWidth and mHeight
        float centerX = mX + mWidth / 2F;
        float centerY = mY + mHeight / 2F;
        float[] points = new float[] { x - centerX, y - centerY };
        final Matrix matrix = new Matrix();
        matrix.setRotate(-getRotationAngle(), centerX, centerY);
        matrix.mapVectors(points);
        float transPointX = centerX - points[0];
        float transPointY = centerY - points[1];
        return transPointX >= centerX - mWidth / 2F && transPointX <= centerX + mWidth / 2F
                && transPointY >= centerY - mHeight / 2F && transPointY <= centerY + mHeight / 2F;
    }

    private void enterToolMode() {
        // Opening the panel forces a bitmap redraw and enters the base edit mode.
        mTextPropContainerView.setVisibility(View.VISIBLE);
        Analytics.sendEvent("text", "open text tool");
        mDrawBitmapErase = true;
        enterEditMode();
        notifyLayerUpdated();
    }

    private void exitToolMode() {
        mTextPropContainerView.setVisibility(View.INVISIBLE);
        // Closing the panel leaves the base edit mode.
        exitEditMode(false);
        notifyLayerUpdated();
    }

    /**
     * This method will add the text properties action item to the Layer
     *
     * @param menu
     */
    @SuppressLint("AlwaysShowAction")
    private void addTextPropertiesAction(Menu menu, LayoutInflater inflater) {

        // The action view is inflated without a parent because the menu item hosts it.
        final View textPropIcon = inflater.inflate(R.layout.sketch_textproperty_icon, null);
        mTextPropIcon = (ImageView) textPropIcon.findViewById(R.id.selected_color);
        // The icon is tinted with the text color; setColor keeps the tint in sync.
        mTextPropIcon.setColorFilter(mTextColor, PorterDuff.Mode.MULTIPLY);
        // The panel is inflated into mParentView each time the action menu is created;
        // onDestroyActionMode removes it again.
        createTextPropertiesTool(inflater);
        textPropIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The panel is repositioned under the icon before each toggle, so its placement
                // follows the icon's current screen position.
                alignView(textPropIcon, mTextToolDetailsView, mTextPropArrow);
                if (mTextPropContainerView.getVisibility() != View.VISIBLE) {
                    enterToolMode();
                } else {
                    exitToolMode();
                }
            }
        });

        MenuItem item = menu.add(R.string.sketch_action_mode_titletip_text_property_txt);
        // The icon carries its own click listener as action view, so the item itself needs no
        // handler.
        item.setActionView(textPropIcon);
        // The action view has to be shown in the action bar at all times.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /**
     * Reuses a dialog already present under TAG, so repeated clicks do not stack dialogs, and
     * always attaches the current callback. commitAllowingStateLoss lets the dialog be added even
     * after the Activity state has been saved.
     */
    private void showInputDialog() {
        FragmentManager fragmentManager = ((Activity) mParentView.getContext()).getFragmentManager();
        EditDialogFragment frag = (EditDialogFragment) fragmentManager.findFragmentByTag(EditDialogFragment.TAG);
        if (frag == null) {
            frag = EditDialogFragment.newInstance(mText);
            fragmentManager.beginTransaction().add(frag, EditDialogFragment.TAG).commitAllowingStateLoss();
        }
        if (frag != null) {
            frag.setCallback(mEditDialogCallback);
        }
    }

    /**
     * Reapplies text, size, color, minimum size and typeface. The text view keeps wrap-content
     * params, and layoutTextView measures it by hand.
     */
    private void setupTextView(String text, Typeface typeface) {
        mTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A high-quality drawing cache is enabled on the offscreen text view.
        mTextView.setDrawingCacheEnabled(true);
        mTextView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        mTextView.setText(text);
        // The size is set in px, so mTextSize is used as is, with no density scaling.
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        mTextView.setTextColor(mTextColor);
        mTextView.setMinWidth(mMinSide);
        mTextView.setMinHeight(mMinSide);
        mTextView.setTypeface(typeface);
    }

    /**
     * Layouts (and measures) the text view and updates the layer's size according to the result. This means that once the measurement
     * was performed mWidth and mHeight represent the actual size of the text obtained via setText with measureSpec modes
     * being passed to the method.
     *
     * @param width
     * @param height
     * @param measureSpec MeasureSpec mode to use for the text view
     */
    private void layoutTextView(int width, int height, int measureSpec) {
        // EXACTLY forces the view to the given box (still bounded below by its minimums); AT_MOST
        // lets it shrink to fit the text within the box.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, measureSpec);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, measureSpec);
        mTextView.measure(widthMeasureSpec, heightMeasureSpec);
        // The layer box always follows the measured size, so min width/height or the text can make
        // it differ from the request.
        mWidth = mTextView.getMeasuredWidth();
        mHeight = mTextView.getMeasuredHeight();
        // A manual layout is needed because the view has no parent to lay it out before it is
        // drawn.
        mTextView.layout(0, 0, mWidth, mHeight);
    }

    public void setText(String text) {
        // Keeps the current typeface; only the text changes, and the layer is not re-measured
        // until handleChangedText runs.
        setText(text, mTextView.getTypeface());
    }

    /**
     * The private overload lets font changes and restores set text and typeface together and
     * request a full bitmap redraw.
     */
    private void setText(String text, Typeface typeface) {
        mText = text;
        setupTextView(text, typeface);
        mIsDirty = true;
        mDrawBitmapErase = true;
        notifyLayerUpdated();
    }

    public void setSize(int width, int height) {
        // Both sides are clamped to at least 1 px.
        mWidth = Math.max(1, width);
        mHeight = Math.max(1, height);
    }

    /**
     * Keeps a reference to the given rect and resets the box to two thirds of it. The minimum side
     * can only decrease: for a 90 x 90 rect the box becomes 60 x 60 and min(60, 110) = 60.
     */
    public void setClipBounds(Rect sketchRect) {
        mCanvasRect = sketchRect;
        mWidth = (int) (mCanvasRect.width() * DEFAULT_REL_SIZE);
        mHeight = (int) (mCanvasRect.height() * DEFAULT_REL_SIZE);
        mMinSide = Math.min(mWidth, mMinSide);
        mTextView.setMinWidth(mMinSide);
        mTextView.setMinHeight(mMinSide);
    }

    public void handleChangedText() {
        // The text may wrap within the current width and grow up to the larger of its height and
        // two thirds of the sketch height.
        layoutTextView(mWidth, Math.max(mHeight, (int) (mSketchHeight * DEFAULT_REL_SIZE)), View.MeasureSpec.AT_MOST);
        boolean translationNeeded = mX == INVALID_COORDINATE || mY == INVALID_COORDINATE;
        // An unplaced layer is centered on the canvas rect: for the rect (0, 0, 900, 600) and a
        // 300 x 120 measure, mX = 450 - 150 = 300 and mY = 300 - 60 = 240.
        if (translationNeeded) {
            // Center the text on the canvas if it has not been positioned yet.
            mX = mCanvasRect.left + mCanvasRect.width() / 2F - mWidth / 2F;
            mY = mCanvasRect.top + mCanvasRect.height() / 2F - mHeight / 2F;
            move(0, 0);
        }
        updateMatrix();
        // The outline is reset to the new measured box so handles and resize bounds match the
        // re-measured text.
        mOutline.set(0, 0, mWidth, mHeight);
        mDrawBitmapErase = true;
        notifyLayerUpdated();
    }

    private void updateDrawBitmap() {
        // The text may draw beyond the bounds of the text view, so the bitmap is extended by an overflow margin.
        int extend = getOverflowMargin();
        // The margin is added left, right and on top only; after the translate by (extend,
        // extend), the text view's top-left sits at (extend, extend). At size 40 the margin is 20,
        // so a 300 x 120 view needs 340 x 140.
        int width = mTextView.getWidth() + 2 * extend;
        int height = mTextView.getHeight() + extend;

        if (width > 0 && height > 0) {
            // Reallocate a larger draw bitmap if the current one is too small.
            int bitmapWidth = width;
            int bitmapHeight = height;
            // A too-small bitmap is replaced by one 1.3 times the needed size, so 340 x 140
            // becomes 442 x 182, which lets the text grow without a new allocation each step.
            if (mDrawBitmap != null && (mDrawBitmap.getWidth() < width || mDrawBitmap.getHeight() < height)) {
                mDrawBitmap.recycle();
                mDrawBitmap = null;
                bitmapWidth = (int) (width * DRAW_BITMAP_RESIZE_FACTOR);
                bitmapHeight = (int) (height * DRAW_BITMAP_RESIZE_FACTOR);
            }

            boolean drawBitmapUpdated = false;
            // A new bitmap starts transparent, so the pending erase is skipped and the text is
            // drawn directly.
            if (mDrawBitmap == null) {
                mDrawBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                drawBitmapUpdated = true;
                mDrawBitmapErase = false;
            }

            if (mDrawBitmapErase) {
                mDrawBitmap.eraseColor(0x0);
                drawBitmapUpdated = true;
                mDrawBitmapErase = false;
            }

            // Without a new bitmap or an erase request the cached rendering is reused unchanged.
            if (drawBitmapUpdated) {
                NoClipCanvas canvas = new NoClipCanvas(mDrawBitmap);
                if (width < mDrawBitmap.getWidth() || height < mDrawBitmap.getHeight()) {
                    // Limit drawing to the used part of the bitmap.
                    canvas.forceClipRect(0, 0, width, height);
                }
                canvas.translate(extend, extend);
                // The text view renders into the bitmap through its manual layout, not through a
                // window.
                mTextView.draw(canvas);
            }
        }
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        // The bitmap is refreshed before drawing so pending text, size, color or font changes
        // appear.
        updateDrawBitmap();
        int overFlowMargin = getOverflowMargin();

        canvas.save();
        canvas.concat(getMatrix());
        // Shifting by the margin puts the text view's origin on the layer origin even though the
        // bitmap starts margin px to the left and above.
        canvas.translate(-overFlowMargin, -overFlowMargin);
        canvas.drawBitmap(mDrawBitmap, 0, 0, paint);
        canvas.restore();
    }

    @Override
    public void drawThumb(Canvas canvas, int iWidth, int iHeight) {
        updateDrawBitmap();
        // Scale the image with the scaling coefficient of the rect.
        float scaleX = iWidth / (float) getWidth();
        float scaleY = iHeight / (float) getHeight();
        float scale = Math.min(scaleX, scaleY);
        float overFlowMargin = getOverflowMargin();

        canvas.save();
        canvas.scale(scale, scale, iWidth * 0.5F, iHeight * 0.5F);
        canvas.translate((iWidth - getWidth()) * 0.5F, (iHeight - getHeight()) * 0.5F);
        // Drawing at minus the margin compensates for the margin stored in the bitmap.
        canvas.drawBitmap(mDrawBitmap, -overFlowMargin, -overFlowMargin, getThumbPaint());
        canvas.restore();
    }

    private void shrinkDrawBitmap() {
        if (mDrawBitmap != null) {
            int overflowMargin = getOverflowMargin();
            int logicalWidth = mTextView.getWidth() + 2 * overflowMargin;
            int logicalHeight = mTextView.getHeight() + overflowMargin;
            // A bitmap whose size differs from the logical size is reallocated to exactly that
            // size and redrawn; one that already fits is kept.
            if (mDrawBitmap.getWidth() != logicalWidth || mDrawBitmap.getHeight() != logicalHeight) {
                mDrawBitmap.recycle();
                mDrawBitmap = Bitmap.createBitmap(logicalWidth, logicalHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new NoClipCanvas(mDrawBitmap);
                canvas.translate(overflowMargin, overflowMargin);
                mTextView.draw(canvas);
            }
        }
    }

    /**
     * Get the margin in pixels to extend the bounds of the text view for drawing.
     *
     * @return the margin in px
     */
    private int getOverflowMargin() {
        // Half the text size, rounded: 35 px text gives round(17.5) = 18 px.
        return Math.round(mTextSize * 0.5F);
    }

    public String getText() {
        return mText;
    }

    @Override
    public boolean isDeleted() {
        // A layer whose text is null or empty counts as deleted even if the base layer does not.
        return super.isDeleted() || TextUtils.isEmpty(mText);
    }

    @Override
    public boolean isEmpty() {
        return TextUtils.isEmpty(mText);
    }

    @Override
    public void shrink() {
        // Only the reference is dropped; the next updateDrawBitmap allocates and draws a new
        // bitmap.
        mDrawBitmap = null;
    }

    @Override
    public boolean displayAllActionModeMenuItems() {
        return true;
    }

    @Override
    public boolean isQuickSelectable() {
        return true;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public boolean isBitmapReadOnly() {
        return true;
    }

    @Override
    public void restoreState(State state) {
        // Color and size are restored before setText, so setupTextView applies them to the text
        // view. handleChangedText then re-measures and centers the text only if its position is
        // still invalid.
        super.restoreState(state);
        mTextColor = state.getInt(ATTRIBUTE_COLOR);
        mTextSize = state.getFloat(ATTRIBUTE_SIZE);
        mFont = state.getString(ATTRIBUTE_FONT);
        mFontFamily = state.getString(ATTRIBUTE_FONT_FAMILY);
        mFontVariant = state.getString(ATTRIBUTE_FONT_VARIANT);
        Typeface typeface = (Typeface) state.get(ATTRIBUTE_TYPEFACE);
        // The typeface comes from the snapshot object, not from the font names, so no font load is
        // needed.
        setText(state.getString(ATTRIBUTE_TEXT), typeface);
        handleChangedText();
    }

    @Override
    public State saveState() {
        // The snapshot holds a live Typeface object, so it exists only in memory and not in stored
        // attributes.
        State state = super.saveState();
        state.put(ATTRIBUTE_TEXT, mText);
        state.put(ATTRIBUTE_COLOR, mTextColor);
        state.put(ATTRIBUTE_SIZE, mTextSize);
        state.put(ATTRIBUTE_FONT, mFont);
        state.put(ATTRIBUTE_FONT_FAMILY, mFontFamily);
        state.put(ATTRIBUTE_FONT_VARIANT, mFontVariant);
        state.put(ATTRIBUTE_TYPEFACE, mTextView.getTypeface());
        return state;
    }

    @Override
    public TextLayer duplicate(int pos) {
        // The initial size 10 and the unplaced position are overwritten by restoreState, which
        // copies this layer's text, style and base state.
        TextLayer duplicate = new TextLayer(mTextView.getContext(), pos, mSketchWidth, mSketchHeight, false, 10.0F);
        duplicate.restoreState(saveState());
        return duplicate;
    }

    @Override
    public String getName() {
        return ELEMENT_TEXT;
    }

    private void alignView(View anchorView, View view, View arrowView) {
        TypedValue tv = new TypedValue();
        Context context = anchorView.getContext();
        int actionBarHeight = 0;
        // Without an actionBarSize theme attribute the panel is placed at the top, at 0.
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        }

        // The screen extents come from the base layer's view state and bound the panel's position
        // and height.
        Rect screenRect = mViewState.getViewExtents();

        int screenWidth = screenRect.width();
        int screenHeight = screenRect.height();

        int anchorWidth = anchorView.getWidth();
        if (anchorWidth == 0) {
            // A view with no width yet is measured with the largest MeasureSpec size, 2^30 - 1, so
            // its natural size can be used.
            anchorView.measure(View.MeasureSpec.makeMeasureSpec((1 << 30) - 1, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec((1 << 30) - 1, View.MeasureSpec.AT_MOST));
            anchorWidth = anchorView.getMeasuredWidth();
        }
        int arrowHeight = arrowView.getHeight();
        if (arrowHeight == 0) {
            arrowView.measure(View.MeasureSpec.makeMeasureSpec((1 << 30) - 1, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec((1 << 30) - 1, View.MeasureSpec.AT_MOST));
            arrowHeight = arrowView.getMeasuredHeight();
        }

        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);

        int itemLeftMargin = location[0];
        int itemRightMargin = itemLeftMargin + anchorWidth;
        // The arrow is centered under the midpoint of the icon.
        float arrowLeftMargin = (itemLeftMargin + itemRightMargin) / 2.f - arrowView.getWidth() / 2.f;

        // Align the tool center horizontally to the center on the property item.
        float viewLeftMargin = (itemLeftMargin + itemRightMargin) / 2.f - view.getWidth() / 2.f;
        // The panel is centered on the icon and clamped to the screen. An icon centered at 40 with
        // a 300 px panel gives -110, clamped to 0. A center of 1000 on a 1080 px screen gives 850,
        // and 850 + 300 > 1080 moves it to 780.
        if (viewLeftMargin < 0) {
            // This will make sure we are on screen entirely (at the left). Note that the initial value of viewLeftMargin will be
            // negative as it extends beyond 0.
            viewLeftMargin = 0;
        } else if (viewLeftMargin + view.getWidth() > screenWidth) {
            // A similar calculation for the right with positive excess needing to be corrected
            viewLeftMargin = screenWidth - view.getWidth();
        }
        // Put the view at the top, exactly below the action menu bar.
        view.setX(viewLeftMargin);
        view.setY(actionBarHeight);

        // Below the action bar, room for the arrow is reserved; a panel taller than that has its
        // layout height capped to fit.
        int maxHeight = screenHeight - actionBarHeight - arrowHeight;
        // If the view is too tall, limit its height to the available space.
        if (view.getHeight() - view.getPaddingBottom() > maxHeight) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = maxHeight;
            view.setLayoutParams(layoutParams);
        }

        arrowView.setX(arrowLeftMargin);
        arrowView.setY(actionBarHeight);
    }

    /**
     * Updates text color, icon tint and bitmap together; the pipette and the color picker both
     * call this.
     */
    private void setColor(int color) {
        mTextColor = color;
        mTextView.setTextColor(mTextColor);
        mTextPropIcon.setColorFilter(mTextColor, PorterDuff.Mode.MULTIPLY);
        mIsDirty = true;
        mDrawBitmapErase = true;
        notifyLayerUpdated();
    }

    private void createTextPropertiesTool(LayoutInflater inflater) {
        // We inflate the text property tool view and add to parent ViewGroup just once.
        mTextPropContainerView = inflater.inflate(R.layout.sketch_textproperty_picker, mParentView, true).findViewById(
                R.id.sketch_textprop_container);
        mTextToolDetailsView = mTextPropContainerView.findViewById(R.id.sketch_textprop_tool);
        mTextPropArrow = mTextPropContainerView.findViewById(R.id.arrow);

        mTextPropContainerView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(final View v, MotionEvent event) {
                // A down touch that reaches the container itself (outside the tool views) closes
                // the panel.
                if (event.getAction() == MotionEvent.ACTION_DOWN && mTextPropContainerView.getVisibility() == View.VISIBLE) {
                    exitToolMode();
                    return true;
                }
                return false;
            }
        });
        Spinner fonts = (Spinner) mTextPropContainerView.findViewById(R.id.font_family);
        final List<String> installedFamilies = FontUtils.getInstalledFamilies();
        FamilyAdapter adapter = new FamilyAdapter(inflater.getContext(), installedFamilies);
        fonts.setAdapter(adapter);
        // A family that is not installed is not in the list, so the spinner falls back to the
        // first entry.
        int position = adapter.getPosition(mFontFamily);
        // Position is -1 if the item is not found in the adapter
        fonts.setSelection(position >= 0 ? position : 0, false);
        // Changing the family selection resets the variant list and the variant selection. The
        // label check skips rows equal to the current family, so the spinner's own initial
        // selection changes nothing.
        fonts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // The label is the family name because family rows use the family as their text.
                TextView textView = (TextView) view;
                String labelText = textView.getText().toString();
                if (StringUtils.isNotEmpty(labelText) && !labelText.equals(mFontFamily)) {
                    // Clearing the legacy font name makes storeLayer write family and variant from
                    // now on.
                    mFont = null;
                    mFontFamily = labelText;
                    Spinner variants = (Spinner) mTextPropContainerView.findViewById(R.id.font_variant);
                    final List<String> variantData = FontUtils.getFamilyVariants(mFontFamily);
                    mVariantAdapter.clear();
                    mVariantAdapter.addAll(variantData, mFontFamily);
                    // A family with one variant leaves the variant spinner disabled.
                    variants.setEnabled(mVariantAdapter.getCount() > 1);
                    // Select regular variant immediately, otherwise take the first variant.
                    int selectedPosition = 0;
                    String variant = null;
                    // Roboto starts on "regular" if it is listed; other families start on their
                    // first variant.
                    if (mFontFamily.equals("Roboto")) {
                        int pos = mVariantAdapter.getPosition("regular");
                        if (pos >= 0) {
                            variant = "regular";
                            selectedPosition = pos;
                        }
                    }
                    if (!StringUtils.isNotEmpty(variant)) {
                        // Set current variant to the adapter's selected item
                        variant = mVariantAdapter.getItem(selectedPosition);
                    }
                    mFontVariant = variant;
                    variants.setSelection(selectedPosition, false);
                    // The typeface is applied only if the family font has already loaded;
                    // otherwise the text keeps its previous typeface until another selection finds
                    // it loaded.
                    FontUtils.Font selectedFont = ((FamilyAdapter) fonts.getAdapter()).getFontAt(position);
                    if (selectedFont != null) {
                        // The text is not re-measured here; the bitmap is erased and redrawn in
                        // the new typeface at the current box size.
                        setText(mText, selectedFont.typeface);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        Spinner variants = (Spinner) mTextPropContainerView.findViewById(R.id.font_variant);
        String fontFamily = mFontFamily;
        String fontVariant = mFontVariant;
        // A layer stored with only a legacy font name shows Roboto with the variant that best
        // matches that font.
        if (StringUtils.isEmpty(mFontFamily)) {
            fontFamily = "Roboto";
            if (mOrigFont != null) {
                fontVariant = FontUtils.getRobotoBestMatchVariant(mOrigFont);
            }
        }
        final List<String> variantData = FontUtils.getFamilyVariants(fontFamily);
        mVariantAdapter = new VariantAdapter(mTextPropContainerView.getContext(), variantData, fontFamily);
        variants.setAdapter(mVariantAdapter);
        // With no variant known, or one not in the list, the spinner falls back to the first
        // variant.
        position = -1;
        if (StringUtils.isNotEmpty(fontVariant)) {
            position = mVariantAdapter.getPosition(fontVariant);
        }
        variants.setSelection(position >= 0 ? position : 0, false);
        variants.setEnabled(mVariantAdapter.getCount() > 1);
        // Unlike the family listener, this runs for every selection, so the variant is set even
        // when the typeface is not loaded yet.
        variants.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                mFontVariant = mVariantAdapter.getItem(position);
                FontUtils.Font selectedFont = mVariantAdapter.getFontAt(position);
                if (selectedFont != null) {
                    setText(mText, selectedFont.typeface);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        final ColorPickerView colorPicker = (ColorPickerView) mTextPropContainerView.findViewById(R.id.sketch_textprop_color_picker);
        // The picker shows the shared recent colors, which onDestroyActionMode adds to.
        colorPicker.setHistory(mRecentColors.getRecentColors());
        colorPicker.setColor(mTextColor);
        colorPicker.setListener(new ColorPickerView.OnColorChangeListener() {

            @Override
            public void onColorChanged(int color) {

                setColor(color);
            }

            @Override
            public void onColorChangeDone(int color) {
                // Do nothing for the time being
            }

            // The panel closes while picking on the canvas. Picked colors update both the text and
            // the picker, and a cancel restores the color the text had before the pipette started.
            @Override
            public void onRequestColorPipette() {
                if (mPipette != null) {
                    Analytics.sendEvent("color_pipette", "text");
                    exitToolMode();
                    final int savedColor = mTextView.getCurrentTextColor();
                    mPipette.start(new Pipette.PipetteListener() {
                        @Override
                        public void onColorChanged(int color) {
                            setColor(color);
                            colorPicker.setColor(color);
                        }

                        @Override
                        public void onColorChangeDone(int color) {
                            setColor(color);
                            colorPicker.setColor(color);
                        }

                        @Override
                        public void onColorChangeCancelled() {
                            setColor(savedColor);
                        }
                    });
                }
            }
        });
        Resources resources = inflater.getContext().getResources();
        final float textSizeMin = resources.getDimension(R.dimen.text_size_min);
        final float textSizeMax = resources.getDimension(R.dimen.text_size_max);
        SeekBar fontSizeBar = (SeekBar) mTextPropContainerView.findViewById(R.id.sketch_textprop_font_size);
        // The bar covers the px range from min to max, offset by the minimum. With a minimum of 12
        // px and a maximum of 120 px, the bar's max is 108, and a 40 px size starts at progress
        // 28.
        fontSizeBar.setMax((int) (textSizeMax - textSizeMin));
        // Sizes below the minimum start the bar at 0 rather than at a negative progress.
        fontSizeBar.setProgress(mTextSize - textSizeMin >= 0.0F ? (int) (mTextSize - textSizeMin) : 0);
        fontSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                // Only user drags change the size; setting the progress from code does not.
                if (fromUser) {
                    // Change text size
                    mTextSize = textSizeMin + i;
                    mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
                    mIsDirty = true;
                    mDrawBitmapErase = true;
                    notifyLayerUpdated();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Do nothing
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Do nothing
            }
        });
    }

    /**
     * Receives the dialog's text on every dismissal: null or empty text clears the layer and asks
     * the layer callback to dismiss it, anything else is trimmed, set and re-measured.
     */
    private final CollectionUtils.Consumer<String> mEditDialogCallback = new CollectionUtils.Consumer<String>() {
        @Override
        public void apply(String newText) {
            if (StringUtils.isEmpty(newText)) {
                setText(null);
                if (mLayerCallback != null) {
                    mLayerCallback.dismiss();
                }
            } else {
                // Whitespace-only input is not empty here, but trimming yields "", which then
                // makes the layer count as empty and deleted.
                setText(newText.trim());
                handleChangedText();
            }
        }
    };
}
