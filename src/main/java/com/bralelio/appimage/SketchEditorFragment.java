/*
 * Runs the sketch editing screen: it binds to StorageService, obtains a sketch by creating,
 * importing, downloading or loading one according to the launch mode, then builds a SketchView
 * around it and wires the toolbars, guides, symmetry, selection and layer action modes to one
 * shared UndoManager. The launch mode is worked out once in onCreate from the activity intent, and
 * onServiceConnected uses it to pick the path that produces mSketch. Most edits are wrapped in
 * Action objects that are executed and then added to mUndoManager. Its listener refreshes tool
 * states and resets the sketch's dirty flag when the history is back at index zero, unless
 * mForceDirty is set. Work that needs a sketch but arrives before one exists is parked in
 * mPendingTask and run after a load or temp save finishes. Leaving goes through done(), close(),
 * onBack() or the options menu, which save, export a screenshot, publish, or delete the temp copy
 * depending on the mode and on whether the sketch is dirty or temporary.
 */
package com.bralelio.appimage;
import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.bralelio.appimage.actions.Action;
import com.bralelio.appimage.actions.AddLayerAction;
import com.bralelio.appimage.actions.ChangeBackgroundAlphaAction;
import com.bralelio.appimage.actions.ChangeBackgroundColorAction;
import com.bralelio.appimage.actions.ChangeBackgroundLayerAction;
import com.bralelio.appimage.actions.ClearAction;
import com.bralelio.appimage.actions.CompositeAction;
import com.bralelio.appimage.actions.CopyPasteAction;
import com.bralelio.appimage.actions.DeleteLayerAction;
import com.bralelio.appimage.actions.EditLayerAction;
import com.bralelio.appimage.actions.UndoManager;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.analytics.EditorAnalytics;
import com.bralelio.appimage.collaboration.CollabUtils;
import com.bralelio.appimage.collaboration.Publisher;
import com.bralelio.appimage.configuration.Constants;
import com.bralelio.appimage.content.StoreFragment;
import com.bralelio.appimage.drawing.BrushManager;
import com.bralelio.appimage.drawing.BrushStroke;
import com.bralelio.appimage.drawing.EllipseGuide;
import com.bralelio.appimage.drawing.LinearRuler;
import com.bralelio.appimage.drawing.SelectedRegion;
import com.bralelio.appimage.drawing.StrokePoint;
import com.bralelio.appimage.drawing.StrokePointFilter;
import com.bralelio.appimage.drawing.StrokePointList;
import com.bralelio.appimage.drawing.Symmetry;
import com.bralelio.appimage.feed.FeedPublisher;
import com.bralelio.appimage.hint.HintFragment;
import com.bralelio.appimage.login.ActivityWrapper;
import com.bralelio.appimage.login.Auth;
import com.bralelio.appimage.login.Result;
import com.bralelio.appimage.login.SyncSettingsHelper;
import com.bralelio.appimage.model.BackgroundImageLayer;
import com.bralelio.appimage.model.BackgroundLayer;
import com.bralelio.appimage.model.ImageLayer;
import com.bralelio.appimage.model.Layer;
import com.bralelio.appimage.model.RecentColors;
import com.bralelio.appimage.model.Sketch;
import com.bralelio.appimage.model.SketchMetadata;
import com.bralelio.appimage.model.SketchSettings;
import com.bralelio.appimage.model.TextLayer;
import com.bralelio.appimage.model.Texture;
import com.bralelio.appimage.model.TextureLayer;
import com.bralelio.appimage.model.TextureManager;
import com.bralelio.appimage.permissions.PermissionActivity;
import com.bralelio.appimage.provider.SketchProvider;
import com.bralelio.appimage.storage.ContainerError;
import com.bralelio.appimage.storage.LocalStorage;
import com.bralelio.appimage.storage.SketchFileUtils;
import com.bralelio.appimage.storage.SketchXmlUtils;
import com.bralelio.appimage.storage.StorageService;
import com.bralelio.appimage.subscription.SubscriptionInfo;
import com.bralelio.appimage.tools.BackgroundTool;
import com.bralelio.appimage.tools.BrushPickerTool;
import com.bralelio.appimage.tools.ImageTool;
import com.bralelio.appimage.tools.MiscellaneousTool;
import com.bralelio.appimage.tools.SingleSliderTool;
import com.bralelio.appimage.tools.StickerTool;
import com.bralelio.appimage.tools.ToggleTool;
import com.bralelio.appimage.tools.Tool;
import com.bralelio.appimage.tools.Toolbar;
import com.bralelio.appimage.tools.ToolbarWrapper;
import com.bralelio.appimage.tools.ToolsDetailedView;
import com.bralelio.appimage.tools.ToolsPane;
import com.bralelio.appimage.tools.stickertool.Sticker;
import com.bralelio.appimage.tools.stickertool.StickerManager;
import com.bralelio.appimage.ui.BackgroundPickerView;
import com.bralelio.appimage.ui.ChooserIntentDialog;
import com.bralelio.appimage.ui.CropBackgroundView;
import com.bralelio.appimage.ui.EllipseGuideView;
import com.bralelio.appimage.ui.LayerToolView;
import com.bralelio.appimage.ui.Pipette;
import com.bralelio.appimage.ui.PipetteView;
import com.bralelio.appimage.ui.RulerView;
import com.bralelio.appimage.ui.SelectionToolView;
import com.bralelio.appimage.ui.SketchQuitDialog;
import com.bralelio.appimage.ui.SketchView;
import com.bralelio.appimage.ui.SliderControlView;
import com.bralelio.appimage.ui.SymmetryView;
import com.bralelio.appimage.ui.ViewState;
import com.bralelio.appimage.ui.ZoomPanelView;
import com.bralelio.appimage.utils.CollectionUtils;
import com.bralelio.appimage.utils.CrashUtils;
import com.bralelio.appimage.utils.DateUtils;
import com.bralelio.appimage.utils.DeviceUtils;
import com.bralelio.appimage.utils.Downloader;
import com.bralelio.appimage.utils.FacebookUtils;
import com.bralelio.appimage.utils.FileUtils;
import com.bralelio.appimage.utils.ImageUtils;
import com.bralelio.appimage.utils.LongRunningTaskTracker;
import com.bralelio.appimage.utils.Settings;
import com.bralelio.appimage.utils.State;
import com.bralelio.appimage.utils.StringUtils;
import com.bralelio.appimage.utils.SystemUIUtils;

import java.io.File;
import java.util.Collections;
import java.util.Observer;
import java.util.UUID;


/**
 * Main sketch editor screen.
 * <p>
 * Fragment that holds the sketch view and its toolbar.  Actions are applied to the sketch and
 * recorded in the undo manager.
 */
public class SketchEditorFragment extends Fragment implements StorageService.StorageLoadCallback, SketchClearDialogFragment.SketchClearCallback, SketchSaveDialogFragment.SketchSaveCallback, StoreFragment.StoreFragmentListener
{
    /**
     * These keys are assigned in the static initializer below, but several of the same strings
     * ("sketch_pic", "default_brush", "default_brush_width", "default_brush_color",
     * "default_brush_rainbow_enabled", "editor_hint_fragment", "clear_dlg_id", "save_dlg_id") are
     * also written as literals further down, so renaming one means changing every literal copy
     * too.
     */
    private static final String TEMP_CAPTURED_IMAGE_NAME;
    private static final String SAVE_DLG_ID;
    private static final String CLEAR_DLG_ID;
    private static final String DEFAULT_BRUSH_RAINBOW_SETTING;
    private static final String DEFAULT_BRUSH_SETTING;
    private static final String DEFAULT_BRUSH_WIDTH_SETTING;
    private static final String DEFAULT_BRUSH_COLOR_SETTING;
    private static final String EDITOR_HINT_FRAGMENT_TAG;
    /**
     * Keys inside the bundle handed to PermissionActivity.checkStoragePermission; onActivityResult
     * reads them back from the "extra-bundle" extra, using the same strings as literals, to resume
     * the action that needed permission.
     */
    private static final String EXTRA_SHARE_URI = "extra_share_uri";
    private static final String EXTRA_COMPONENT_NAME = "extra_component_name";
    private static final String EXTRA_IMAGE_ACTION = "extra_image_action";
    private static final String EXTRA_REQUEST_CODE = "extra_request_code";
    /**
     * Upper bound for decoding inserted images, as a fraction of the sketch size: a 1000x800
     * sketch asks ImageUtils.convertBitmap for at most 850x680. setImageBackground and
     * insertSticker use the same 0.85 value as a literal.
     */
    private static final float IMAGE_SCALE_FACTOR = 0.85f;
    private Activity mActivity;
    private Context mContext;
    private ViewGroup mFragmentView;
    private ViewGroup mSketchViewContainer;
    private ViewGroup mToolOverlay;
    // Whether the editor is shown in full screen.
    private boolean mIsFullScreen = false;
    private ImageView mFullScreenBtn;
    private ProgressDialog mProgressDialog = null;
    /**
     * Output target of the last camera request. takePictureImpl sets it, onSaveInstanceState keeps
     * it across recreation, and handleTakePictureResult falls back to it when neither mPicPath nor
     * the result intent gives a URI, then sets it to null.
     */
    private Uri mPicUri = Uri.EMPTY;
    /**
     * Screenshot written for the share dialog. saveImage fills it when the SHARE screenshot
     * completes, and the share dialog listener deletes what it points to when the user cancels or
     * picks this app itself.
     */
    private Uri mImageShareUri = Uri.EMPTY;
    /**
     * Keys for onSaveInstanceState. The code writes and reads them as literal strings, so those
     * literals and these constants must stay equal.
     */
    private static final String KEY_TEMP_SKETCH_URI = "temp_sketch_uri";
    private static final String KEY_FULLSCREEN = "fullscreen";
    private static final String KEY_PIC_URI = "picUri";
    private static final String KEY_PIC_PATH = "sketch:pic_path";
    private static final String KEY_SKETCH_VIEW_STATE = "sketch_view_state";
    private static final String KEY_STICKER_TOOL_SHOWN = "sticker_tool_shown";
    /**
     * getLaunchMode compares the intent action with this same string and returns Mode.CREATE_IMAGE
     * on a match.
     */
    public static final String INTENT_ACTION_CREATE = "com.bralelio.appimage.CREATE_SKETCH_URI";
    /**
     * Compared with the velocity passed to onPanZoomEnd: an end velocity of -8 is below it and
     * resets the zoom, while -4 only snaps the view back inside its bounds.
     */
    private static final float PINCH_RESET_THRESHOLD = -6.0f;
    /**
     * Delay in milliseconds used twice: before the load spinner appears in onCreateView and before
     * the blocking progress dialog appears for long-running tasks and feed shares, so quick
     * operations never flash either.
     */
    private static final long PROGRESS_UI_DELAY = 750L;
    private StorageService mStorageService;
    /**
     * The one undo history for all edits. Its memory limit and listeners are set in onCreate, and
     * SketchView, LayerToolView and SelectionToolView receive the same instance.
     */
    private final UndoManager mUndoManager;
    /**
     * Actions not yet committed to mUndoManager. addLayer starts a new composite holding the
     * executed AddLayerAction; the layer action mode listener adds edits to it and pushes the
     * whole composite as one undo step when the selection changes or the mode ends, then sets it
     * back to null.
     */
    private CompositeAction mLayerActions;
    private BrushManager mBrushManager;
    /**
     * True while the view shows the zoom from resetZoom. The first pre-draw of a new SketchView
     * reads it to choose between resetting the zoom and keeping the current matrix; any pan or
     * zoom clears it.
     */
    private boolean mIsDefaultZoom;
    /**
     * Zoom in effect when done() shrank the sketch into the done layout; dismissDoneMode animates
     * back to it.
     */
    private final Matrix mZoomMatrix;
    /**
     * Set in onCreate when the saved state held a temp sketch URI. onServiceConnected then loads
     * that URI instead of creating a sketch, and the autosave analytics label changes.
     */
    private boolean mRecreated;
    /**
     * The three restore flags are set in onDestroyView from the tools that were open and consumed
     * in the next onCreateView, which reopens those tools on the new view hierarchy.
     */
    private boolean mRestoreSelectionActionMode;
    private boolean mRestoreSelectionTool;
    private boolean mRestoreSymmetryTool;
    // The undo buffer size in bytes.
    private static final long UNDO_BUFFER_SIZE;
    /**
     * Generated once for the whole class, so every SketchView made by initializeView, including
     * those after a view rebuild, gets the same id, which the platform needs to match saved view
     * hierarchy state.
     */
    private static final int sSketchViewId;
    /**
     * Handed to each SketchView; the callback set in onCreate shows the delayed progress dialog
     * when a task starts and cancels it once all tasks are complete.
     */
    private final LongRunningTaskTracker mTaskTracker;
    private final EditorAnalytics mEditorAnalytics;
    // The mode the fragment was launch in.
    private Mode mMode;
    // The URI representing the loaded sketch.
    private Uri mUri;
    /**
     * On API 24 and later, a "file:" URI string for the camera output file;
     * handleTakePictureResult prefers it over any URI in the result intent.
     */
    private String mPicPath;
    /**
     * Set by createFromImage so that a sketch imported from a picture stays dirty even when the
     * undo history is empty; every place that resets the dirty flag at undo index zero checks it
     * first.
     */
    private boolean mForceDirty;
    private boolean mIsZooming;
    /**
     * Becomes true in onServiceConnected. save, discardTemp, saveImage, close and shouldSave all
     * refuse to act while it is false, and onDestroy only unbinds when it is true.
     */
    private boolean mBoundToService;
    /**
     * Id of the download the listener follows. onCreate seeds it from the "parent_id" extra, and
     * download() replaces it with a random UUID; events for any other id are ignored.
     */
    private String mDownloadId;
    /**
     * True from the start of a saveTemp until its completion callback; onWindowFocusChanged shows
     * the progress dialog while it is set.
     */
    private boolean mSavePending;
    private ImageButton mSliderConfirm;
    /**
     * Codes 5 to 9 come back from PermissionActivity and are handled in the first switch of
     * onActivityResult, even when the result is RESULT_CANCELED; codes 1 to 4 and 10 are handled
     * in the second switch, which is only reached for results other than RESULT_CANCELED.
     */
    private static final int REQUEST_PERMISSION_READ_IMAGE = 5;
    private static final int REQUEST_PERMISSION_SAVE_IMAGE = 6;
    private static final int REQUEST_PERMISSION_FB_COLLAB = 7;
    private static final int REQUEST_PERMISSION_SAVE_SCREENSHOT = 8;
    private static final int REQUEST_PERMISSION_TAKE_IMAGE = 9;
    /**
     * Result code for PublishActivity started by shareToFeed; a RESULT_OK reply leads to
     * handlePublishDialogResult.
     */
    private static final int REQUEST_PUBLISH = 10;
    private static final int REQUEST_PICK_IMAGE = 1;
    private static final int REQUEST_TAKE_PICTURE = 2;
    private static final int REQUEST_PICK_IMAGE_FOR_BACKGROUND = 3;
    private static final int REQUEST_TAKE_PICTURE_FOR_BACKGROUND = 4;
    private static final int TOOLBAR_ANIMATION_TIME = 400;
    private static final int TOOLBAR_ANIMATION_DELAY = 100;
    /**
     * Set while the toolbars are slid out by pan and zoom; the sketch touch listener ignores
     * touches while it is true so proximity sliding does not fight the zoom.
     */
    private boolean mToolbarsHidden;
    private Tool mSelectTool;
    private Tool mUndoTool;
    private Tool mRedoTool;
    private Tool mFullscreenTool;
    private SimpleTool mDoneTool;
    private StickerTool mStickerTool;
    private MiscellaneousTool mMiscTool;
    private SingleSliderTool mBrightnessTool;
    private SingleSliderTool mOpacityTool;
    private SingleSliderTool mHueTool;
    private SingleSliderTool mSaturationTool;
    private ToggleTool mEdgeTool;
    private ToggleTool mEdgeVisibilityTool;
    private BackgroundTool mBackgroundTool;
    private ToggleTool mRotationTool;
    private ToggleTool mMirrorTool;
    private ToggleTool mKaleidoscopeTool;
    /**
     * True between entering and leaving either action mode; the viewport reported by
     * mSketchViewState then excludes the action bar, and onBackPressed does not leave full screen.
     */
    private boolean mInActionMode;
    private CopyPasteTool mSelectionCutTool;
    private CopyPasteTool mSelectionCopyTool;
    private CopyPasteTool mSelectionClearTool;
    // The sketch being edited.
    private Sketch mSketch;
    // The view displaying the sketch.
    private SketchView mSketchView;
    private ToolbarWrapper mToolbarWrapper1;
    private ToolbarWrapper mToolbarWrapper2;
    private ToolbarWrapper mToolbarWrapperSymmetry;
    private Toolbar mToolbar1; // pencils etc.
    private Toolbar mToolbar2; // other
    // Layout holding the symmetry slider.
    private LinearLayout mToolbarSymSlider;
    // Row of buttons shown in symmetry mode.
    private Toolbar mToolbarSymmetry;
    // Toolbar placed in the action mode toolbar container.
    private Toolbar mActionModeToolbar;
    private View mActionModeToolbarContainer;
    private Toolbar mActionModeSelectToolbar;
    private ViewGroup mToolbarContainer;
    /**
     * Makes the sticker tool open by itself only once for a sticker pack intent; it is saved in
     * onSaveInstanceState and read back in onCreateView so recreation does not open it again.
     */
    private boolean mStickerToolShown;
    private ToolsDetailedView mToolDetails;
    private ToolsDetailedView mActionModeToolDetails;
    /**
     * Stroke filter that snaps strokes to both edges of the ruler; updateRuler creates it and
     * feeds it the current ruler matrix, and onDestroyView drops it.
     */
    private DoubleSidedRuler mRuler;
    private EllipseGuide mEllipseGuide;
    private RulerView mRulerView;
    private SelectionToolView mSelectionToolView;
    private SymmetryView mSymmetryView;
    private LayerToolView mLayerToolView;
    private SymmetryHolder mSymmetryHolder;
    /**
     * Ruler placement in screen coordinates as set by RulerView; updateRuler combines it with the
     * inverse zoom. It is null until first needed and reset in onDestroyView, so a new view starts
     * from getDefaultRulerMatrix.
     */
    private Matrix mRulerMatrix;
    private LayerTool mLayerTool;
    private ZoomPanelView mZoomPanel;
    private TextureManager mTextureManager;
    /**
     * True while the rotation-count slider is shown instead of the symmetry buttons;
     * initiateSymmetry passes it to setSymmetryTools so reopening symmetry restores that state.
     */
    private boolean mIsSymmetryEditMode;
    private EllipseGuideView mEllipseGuideView;
    private TextView mDebugInfo;
    private SliderControlView mSlider;
    private PipetteView mPipetteView;
    /**
     * Shared instance that onCreate clears; onLoadComplete refills it from the loaded sketch
     * settings, and save stores its contents with the sketch.
     */
    private RecentColors mRecentColors;
    private ProgressBar mProgressBar;
    private View mOverlayActionView;
    /**
     * Set only on a fresh start, not after restoring state, and written to the crash report keys
     * whenever it is not empty.
     */
    private String mStartTime;
    /**
     * First read from the intent, then overwritten by the loaded sketch's metadata in
     * onLoadComplete; it chooses the collaboration path in done() and in the share listener.
     */
    private boolean mIsLegacyCollaboration;
    /**
     * One slot for work that needs a sketch: insertImage, setImageBackground, onStickerSelected
     * and handlePublishDialogResult fill it when mSketch is null. onLoadComplete and saveTemp's
     * completion run and clear it; a second deferral replaces the first.
     */
    private Runnable mPendingTask;
    private final Settings.Listener mSettingsListener;
    private final ServiceConnection mStorageServiceConnection;
    private final ChooserIntentDialog.OnSelectedListener mOnSelectedListener;
    private final SketchQuitDialog.SketchQuitDialogListener mSketchQuitDialogListener;
    private final ShareDialogFragment.ShareDialogListener mShareDialogListener;
    private final View.OnDragListener mDragListener;
    private final Downloader.DownloadListener mDownloadListener;
    /**
     * Gives toolbars and layers the zoom, the viewport in sketch units and the view size, with
     * neutral values while no SketchView exists.
     */
    private final ViewState mSketchViewState;

    /**
     * Chooses what saveImage does with the exported screenshot. It is put into a permission bundle
     * with putSerializable, which enum constants support.
     */
    private enum ImageAction
    {
        SHARE, 
        USE_AS, 
        SAVE_AS_IMAGE;
    }

    /**
     * FEED goes through shareToFeed and PublishActivity with no storage permission; NONE and OTHER
     * go through the storage permission check and saveImage.
     */
    enum ShareMode
    {
        NONE, 
        FEED, 
        OTHER;
    }

    /**
     * Computed once in onCreate by getLaunchMode; it decides how onServiceConnected obtains a
     * sketch and how done, close and onBack finish.
     */
    private enum Mode
    {
        NEW, 
        OPEN, // opening an existing sketch
        SHARE_IMAGE, 
        EDIT_IMAGE_EXTERNAL, // editing an existing image
        EDIT_IMAGE_INTERNAL, // editing an existing image
        CREATE_IMAGE, // creating a new image
        /**
         * Chosen when the messenger intent carries a collaboration URI; FB_MESSENGER_NEW is chosen
         * when it does not.
         */
        FB_MESSENGER_COLLAB, 
        FB_MESSENGER_NEW;
    }

    static {
        TEMP_CAPTURED_IMAGE_NAME = "sketch_pic";
        SAVE_DLG_ID = "save_dlg_id";
        CLEAR_DLG_ID = "clear_dlg_id";
        DEFAULT_BRUSH_RAINBOW_SETTING = "default_brush_rainbow_enabled";
        DEFAULT_BRUSH_SETTING = "default_brush";
        DEFAULT_BRUSH_WIDTH_SETTING = "default_brush_width";
        DEFAULT_BRUSH_COLOR_SETTING = "default_brush_color";
        EDITOR_HINT_FRAGMENT_TAG = "editor_hint_fragment";
        // The 1024L literal makes the product a long, so a large constant cannot overflow int: a
        // constant of 2048 gives 2,097,152.
        UNDO_BUFFER_SIZE = Constants.SKETCH_EDITOR_UNDOBUFFER_SIZE * 1024L;
        sSketchViewId = View.generateViewId();
    }

    /**
     * Every final listener is built here, so it exists before onCreate. Each reaches fragment
     * state through SketchEditorFragment.this and may run before a sketch or a view exists, which
     * is why many of them check for null or for a finishing activity.
     */
    public SketchEditorFragment() {
        this.mUndoManager = new UndoManager();
        this.mIsDefaultZoom = true;
        this.mZoomMatrix = new Matrix();
        this.mTaskTracker = new LongRunningTaskTracker();
        this.mEditorAnalytics = EditorAnalytics.newInstance();
        this.mBoundToService = false;
        this.mToolbarsHidden = false;
        // Registered in onCreateView and unregistered in onDestroyView. Changes are dropped while
        // the activity is finishing or destroyed; a subscription key refreshes the layer view, and
        // the stylus-detected key refreshes the miscellaneous tool.
        this.mSettingsListener = new Settings.Listener() {
            @Override
            public void onSettingsChanged(final String s) {
                final Activity activity = SketchEditorFragment.this.getActivity();
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    if (SubscriptionInfo.isSubscriptionIdKey(s)) {
                        SketchEditorFragment.this.mLayerToolView.update();
                    }
                    else if ("editor_stylus_detected".equals(s)) {
                        SketchEditorFragment.this.mMiscTool.update();
                    }
                }
            }
        };
        this.mStorageServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder is cast to StorageService.LocalBinder, so this connection only works
                // for the in-process service bound in startStorageService.
                SketchEditorFragment.this.mStorageService = ((StorageService.LocalBinder)binder).getService();
                SketchEditorFragment.this.mBoundToService = true;
                final Activity activity = SketchEditorFragment.this.getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                // A sketch is produced from scratch unless the mode is OPEN or a recreated
                // fragment already has a URI. In that case messenger collaborations download, the
                // two edit modes import mUri as an image, and the rest create a blank sketch.
                // Otherwise the URI is downloaded when it is http or https, and loaded when it is
                // not.
                if (SketchEditorFragment.this.mMode != Mode.OPEN && (!SketchEditorFragment.this.mRecreated || SketchEditorFragment.this.mUri == null)) {
                    if (SketchEditorFragment.this.mMode == Mode.FB_MESSENGER_COLLAB) {
                        SketchEditorFragment.this.hideToolbars();
                        SketchEditorFragment.this.downloadForMessenger();
                    }
                    else if (SketchEditorFragment.this.mMode != Mode.EDIT_IMAGE_INTERNAL && SketchEditorFragment.this.mMode != Mode.EDIT_IMAGE_EXTERNAL) {
                        final Intent intent = activity.getIntent();
                        Uri uri = intent.getData();
                        // A share intent may carry its image in EXTRA_STREAM rather than in the
                        // data URI; the same fallback is repeated in createNewSketch, which then
                        // inserts that image.
                        if (uri == null || uri.getPath() == null) {
                            uri = intent.getParcelableExtra("android.intent.extra.STREAM");
                        }
                        if (uri != null && uri.getPath() != null) {
                            // The permission check wraps the fragment found under this tag. A
                            // REQUEST_PERMISSION_READ_IMAGE result is handled in onActivityResult,
                            // which creates the sketch on RESULT_OK and finishes the activity
                            // otherwise.
                            final Fragment fragmentByTag = activity.getFragmentManager().findFragmentByTag("SketchViewFragment");
                            // When the check does not pass here, no sketch is created on this path.
                            if (fragmentByTag != null && PermissionActivity.checkStoragePermission(ActivityWrapper.of(fragmentByTag), null, REQUEST_PERMISSION_READ_IMAGE)) {
                                SketchEditorFragment.this.createNewSketch();
                            }
                        }
                        else {
                            // No image came with the intent, so a blank sketch is created with no
                            // permission check.
                            SketchEditorFragment.this.createNewSketch();
                        }
                    }
                    else {
                        // Both edit modes import the picture at mUri, which onCreate took from the
                        // intent data, as the background of a new sketch.
                        SketchEditorFragment.this.createFromImage(SketchEditorFragment.this.mUri);
                    }
                }
                else if (isDownloadLink(SketchEditorFragment.this.mUri)) {
                    // Toolbars stay hidden while nothing is loaded; the download listener later
                    // unpacks the file or finishes the activity.
                    SketchEditorFragment.this.hideToolbars();
                    SketchEditorFragment.this.download(SketchEditorFragment.this.mUri.toString());
                }
                else {
                    // Loads a stored or temp sketch; the result arrives in onLoadComplete, which
                    // this fragment implements.
                    SketchEditorFragment.this.mStorageService.load(SketchEditorFragment.this.mUri, SketchEditorFragment.this);
                }
            }

            @Override
            public void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; mStorageService keeps its last reference.
                SketchEditorFragment.this.mBoundToService = false;
            }
        };
        // Returning true tells the chooser the share was handled here. That happens only for the
        // one package name tested below and only for a single-item share; every other target gets
        // false, so the chooser goes on as usual.
        this.mOnSelectedListener = new ChooserIntentDialog.OnSelectedListener() {
            @Override
            public boolean onSelected(final ComponentName componentName, final Intent intent) {
                Analytics.sendEvent("editor_share_component", componentName.flattenToShortString());
                if (!"com.facebook.orca".equals(componentName.getPackageName())) {
                    return false;
                }
                if ("android.intent.action.SEND_MULTIPLE".equals(intent.getAction())) {
                    return false;
                }
                Analytics.sendEvent("messenger_share", "sketch");
                FacebookUtils.handleShareToMessenger(SketchEditorFragment.this.mActivity, intent);
                return true;
            }
        };
        // Shown by onBack for a dirty sketch in the create and messenger modes; discarding records
        // the exit action before the temp copy is deleted and the activity finishes.
        this.mSketchQuitDialogListener = new SketchQuitDialog.SketchQuitDialogListener() {
            @Override
            public void onDiscard() {
                SketchEditorFragment.this.mEditorAnalytics.setExitSavedAction(EditorAnalytics.ExitAction.DISCARD);
                SketchEditorFragment.this.discard();
            }
        };
        // Three paths: the package tested below hands the intent to FacebookUtils; this app itself
        // deletes the temporary screenshot and publishes to the feed after login; any other app is
        // started directly with the share intent.
        this.mShareDialogListener = new ShareDialogFragment.ShareDialogListener() {
            @Override
            public void onAppSelected(final Intent intent) {
                final ComponentName component = intent.getComponent();
                Analytics.sendEvent("editor_share_component", component.flattenToShortString());
                SketchEditorFragment.this.mEditorAnalytics.addShareTarget(component.flattenToShortString());
                if ("com.facebook.orca".equals(component.getPackageName())) {
                    Analytics.sendEvent("messenger_share", "sketch");
                    FacebookUtils.handleShareToMessenger(SketchEditorFragment.this.mActivity, intent);
                }
                else if (SketchEditorFragment.this.getActivity().getPackageName().equals(component.getPackageName())) {
                    // Unqualified, this is the listener's own helper; the screenshot is dropped
                    // because feed publishing renders its own copy through the sketch provider.
                    this.deleteImageUri();
                    Auth.withLogin(ActivityWrapper.of((Fragment)SketchEditorFragment.this), result -> {
                        if (result == com.bralelio.appimage.login.Result.SUCCESS) {
                            SketchEditorFragment.this.initiateSaveImage(ImageAction.SHARE, ShareMode.FEED);
                        }
                    }, "sketch_editor_app_selected");
                }
                else {
                    SketchEditorFragment.this.startActivity(intent);
                }
            }

            @Override
            public void onCancel() {
                this.deleteImageUri();
            }

            // Deletes the screenshot on a pool thread. A content URI is removed through the
            // resolver and anything else as a file path; a SecurityException is logged rather than
            // thrown.
            private void deleteImageUri() {
                if (SketchEditorFragment.this.mImageShareUri != null) {
                    // The URI and resolver are read into locals on the calling thread, so the
                    // background task uses the values from the moment of the call even if the
                    // field changes later.
                    final Uri imageShareUri = SketchEditorFragment.this.mImageShareUri;
                    final ContentResolver contentResolver = SketchEditorFragment.this.getActivity().getContentResolver();
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                        try {
                            if ("content".equalsIgnoreCase(imageShareUri.getScheme())) {
                                contentResolver.delete(imageShareUri, null, null);
                            }
                            else {
                                FileUtils.deleteQuietly(new File(imageShareUri.getPath()));
                            }
                        }
                        catch (SecurityException ex) {
                            Log.e("Sketch", "Failed to delete temp share URI", (Throwable)ex);
                        }
                    });
                }
            }
        };
        this.mDragListener = new View.OnDragListener() {
            @Override
            public boolean onDrag(final View view, final DragEvent dragEvent) {
                final int action = dragEvent.getAction();
                // The accent color is the base for the tints below; only its lower 24 bits are
                // kept, and a fixed high part is ORed in.
                final int color = ContextCompat.getColor(view.getContext(), R.color.colorAccent);
                final ClipDescription clipDescription = dragEvent.getClipDescription();
                switch (action) {
                    // Any other action falls through and returns false.
                    case DragEvent.ACTION_DRAG_ENDED: {
                        SketchEditorFragment.this.mSketchView.setTintColor(0);
                        return true;
                    }
                    // The tint is cleared first. The drop is accepted only when the description
                    // lists an image MIME type and the clip holds at least one item; otherwise
                    // break leads to the final return false.
                    case DragEvent.ACTION_DROP: {
                        SketchEditorFragment.this.mSketchView.setTintColor(0);
                        final ClipData clipData = dragEvent.getClipData();
                        if (clipDescription == null || clipDescription.filterMimeTypes("image/*") == null || clipData == null || clipData.getItemCount() <= 0) {
                            break;
                        }
                        Analytics.sendEvent("image_dragged", "dropped");
                        SketchEditorFragment.this.mSketchView.exitActionMode();
                        // Only the first clip item is inserted; any further items are ignored.
                        final ClipData.Item item = dragEvent.getClipData().getItemAt(0);
                        // From API 24 the drop event is passed to requestDragAndDropPermissions
                        // before the URI is read, so a content URI from another app can be opened.
                        if (Build.VERSION.SDK_INT >= 24) {
                            SketchEditorFragment.this.getActivity().requestDragAndDropPermissions(dragEvent);
                        }
                        SketchEditorFragment.this.insertImage(item.getUri());
                        return true;
                    }
                    case DragEvent.ACTION_DRAG_ENTERED: {
                        // Entering and exiting use different fixed values in the ORed high part,
                        // so the tint changes as the drag moves over and off the view.
                        SketchEditorFragment.this.mSketchView.setTintColor(color & 0xFFFFFF | 1711276032);
                        return true;
                    }
                    case DragEvent.ACTION_DRAG_EXITED: {
                        SketchEditorFragment.this.mSketchView.setTintColor(color & 0xFFFFFF | 855638016);
                        return true;
                    }
                    case DragEvent.ACTION_DRAG_STARTED: {
                        // Only drags that offer an image MIME type are taken up and tinted; any
                        // other drag returns false here.
                        if (clipDescription != null && clipDescription.filterMimeTypes("image/*") != null) {
                            Analytics.sendEvent("image_dragged", "start");
                            SketchEditorFragment.this.mSketchView.setTintColor(color & 0xFFFFFF | 855638016);
                            return true;
                        }
                        break;
                    }
                }
                return false;
            }
        };
        this.mDownloadListener = new Downloader.DownloadListener() {
            @Override
            public void onTransferUpdated(final Downloader.Download download) {
                // Events are ignored unless the progress bar exists, the id matches mDownloadId
                // and the transfer is still running; the first real update switches the bar from
                // indeterminate to a max and progress.
                if (SketchEditorFragment.this.mProgressBar == null || !download.id.equals(SketchEditorFragment.this.mDownloadId) || !download.inProgress()) {
                    return;
                }
                SketchEditorFragment.this.mProgressBar.setVisibility(View.VISIBLE);
                SketchEditorFragment.this.mProgressBar.setIndeterminate(false);
                SketchEditorFragment.this.mProgressBar.setMax((int)download.totalSize);
                SketchEditorFragment.this.mProgressBar.setProgress((int)download.completed);
            }

            @Override
            public void onTransferFinished(final Downloader.Download download) {
                // Downloads with other ids belong to someone else and are left alone.
                if (!download.id.equals(SketchEditorFragment.this.mDownloadId)) {
                    return;
                }
                // The finished download and this listener are removed from the shared Downloader
                // before anything else, so a later transfer cannot call back into this fragment.
                final Downloader instance = Downloader.getInstance((Context)SketchEditorFragment.this.mActivity);
                instance.remove(download.id);
                instance.removeListener((Downloader.DownloadListener)this);
                // Success unpacks the file into storage; any other ending leaves the editor with
                // no sketch, so the activity is finished.
                if (download.isCompleted()) {
                    SketchEditorFragment.this.unpackDownload(download.file);
                }
                else {
                    SketchEditorFragment.this.mActivity.finish();
                }
            }
        };
        this.mSketchViewState = new ViewState() {
            @Override
            public float getZoomFactor() {
                return (SketchEditorFragment.this.mSketchView != null) ? SketchEditorFragment.this.mSketchView.getZoomFactor() : 1.0f;
            }

            @Override
            public RectF getViewport() {
                if (SketchEditorFragment.this.mSketchView != null) {
                    final RectF rectF = new RectF(SketchEditorFragment.this.mSketchView.getViewportRect());
                    // In action mode the action bar covers the top, so its height in pixels is
                    // divided by the zoom to get sketch units: a 56 px bar at zoom 2 moves the top
                    // down by 28.
                    if (SketchEditorFragment.this.mInActionMode) {
                        rectF.top += SystemUIUtils.getActionbarHeight(SketchEditorFragment.this.mActivity) / SketchEditorFragment.this.mSketchView.getZoomFactor();
                    }
                    return rectF;
                }
                return new RectF();
            }

            @Override
            public Rect getViewExtents() {
                if (SketchEditorFragment.this.mSketchView != null) {
                    return new Rect(0, 0, SketchEditorFragment.this.mSketchView.getWidth(), SketchEditorFragment.this.mSketchView.getHeight());
                }
                return new Rect();
            }
        };
    }


    private final SketchView.OnPanZoomListener mPanZoomListener = new SketchView.OnPanZoomListener() {
        // Records whether the layer panel was open when the gesture began, so onPanZoomEnd can
        // reopen it.
        boolean mLayerToolHidden;
        // Tool type of the pointer that began the gesture, compared with TOOL_TYPE_MOUSE on each
        // step.
        int mToolType;

        @Override
        public void onPanZoomBegin(int type) {
            mToolType = type;
            mIsZooming = true;
            mLayerToolHidden = mLayerTool.isShowing();
            // The layer panel is always hidden while panning or zooming.
            mLayerTool.hide();
        }

        @Override
        public void onPanZoom() {
            // For a mouse the toolbars are left where they are.
            if (mToolType != MotionEvent.TOOL_TYPE_MOUSE) {
                // Toolbars slide out while the sketch overflows the view or is snapping, and slide
                // back in once it fits; mToolbarsHidden keeps each slide from being repeated on
                // every step.
                boolean doesSketchFitView = mSketchView.doesSketchFitView();
                boolean isSnappingToView = mSketchView.isSnappingToView();
                if (doesSketchFitView && !isSnappingToView) {
                    if (mToolbarsHidden) {
                        mToolbarsHidden = false;
                        slideInToolbars();
                    }
                } else {
                    if (!mToolbarsHidden) {
                        mToolbarsHidden = true;
                        slideOutToolbars();
                    }
                }
            }

            // Zoom panel, symmetry guide and selection tool follow every step. mIsDefaultZoom is
            // cleared so the next SketchView pre-draw keeps this zoom instead of resetting it.
            updateZoomPanel();
            updateSymmetry();
            updateSelectionTool();
            mIsDefaultZoom = false;
        }

        @Override
        public void onPanZoomEnd(final float velocity) {
            mIsZooming = false;
            // Toolbars always come back when the gesture ends, whatever was hidden during it.
            mToolbarsHidden = false;
            slideInToolbars();
            mEditorAnalytics.addActionCount("zoom_in_out");

            Matrix currentMatrix = new Matrix();
            Matrix snappedMatrix = new Matrix();
            // The snap matrix is the zoom the view would settle on inside its bounds; when it
            // equals the current matrix no animation is needed.
            mSketchView.getZoomMatrix(currentMatrix);
            mSketchView.getSnapMatrix(snappedMatrix);

            // A zoom velocity below the reset threshold resets the zoom instead of snapping to
            // bounds.
            if (velocity < PINCH_RESET_THRESHOLD) { // if we hit threshold for reset
                resetZoom(true);
            } else if (!snappedMatrix.equals(currentMatrix)) { // if we're "outside bounds"
                // Guides and symmetry are refreshed only after the animation ends, because they
                // are built from the final zoom matrix.
                mSketchView.smoothZoomTo(snappedMatrix, new Runnable() {
                    @Override
                    public void run() {
                        updateZoomPanel();
                        updateGuides();
                        updateSymmetry();
                    }
                });
            } else {
                updateZoomPanel();
                updateGuides();
                updateSymmetry();
            }

            // Reopens the layer panel only if onPanZoomBegin found it open, then clears the
            // record.
            if (mLayerToolHidden) {
                mLayerTool.show();
                mLayerToolHidden = false;
            }
        }
    };

    private final SketchView.ActionModeListener mSelectionActionModeListener = new SketchView.ActionModeListener() {
        // Kept in a field so onExitEditMode can unregister the same observer from the selected
        // region.
        public Observer mRegionObserver;

        @Override
        public void onEnterActionMode() {
            // Entry is refused unless the region selection tool is enabled, so the select toolbar
            // only appears for region selections.
            if (mSketch == null || mSketchView == null || !mSketchView.isSelectRegionToolEnabled()) {
                Log.w("Sketch", "EnterActionMode aborted");
                return;
            }

            mInActionMode = true;

            if (!mIsFullScreen) {
                hideToolbars();
            }
            // In this mode the container shows the selection toolbar and tool details, while the
            // layer adjustment toolbar is hidden.
            mActionModeToolbarContainer.setVisibility(View.VISIBLE);
            mActionModeToolbar.setVisibility(View.GONE);
            mActionModeToolDetails.setVisibility(View.VISIBLE);
            mActionModeSelectToolbar.setVisibility(View.VISIBLE);
            // Tools the selection strokes want to show are added to the select toolbar as
            // details-only tools and opened in the action mode details view; null closes the
            // current one.
            mSketchView.getSelectStrokes().setToolShower(mActionModeToolDetails, tool -> {
                if (tool != null) {
                    mActionModeSelectToolbar.addDetailsOnlyTool(tool);
                    mActionModeToolDetails.showTool(tool);
                } else {
                    mActionModeToolDetails.closeCurrentTool();
                }
            });

            // Any change to the region re-evaluates whether copy, cut and clear can run; the call
            // below sets their first state.
            mRegionObserver = (o, arg) -> updateSelectionToolsState((SelectedRegion) o);

            SelectedRegion region = mSketchView.getSelectedRegion();
            region.addObserver(mRegionObserver);
            updateSelectionToolsState(region);
        }

        @Override
        public void onExitEditMode() {
            if (mSketch == null || mSketchView == null) {
                Log.w("Sketch", "ExitActionMode aborted");
                return;
            }

            if (!mIsFullScreen) {
                showToolbars();
            }
            // Unregisters the observer added on entry before the toolbars switch back.
            mSketchView.getSelectedRegion().deleteObserver(mRegionObserver);
            mActionModeToolbarContainer.setVisibility(View.GONE);
            mActionModeToolbar.setVisibility(View.VISIBLE);
            mActionModeSelectToolbar.setVisibility(View.GONE);
            if (mIsFullScreen) {
                mFullScreenBtn.setVisibility(View.VISIBLE);
            }
            mActionModeToolDetails.closeCurrentTool();
            mInActionMode = false;
        }

        private void updateSelectionToolsState(SelectedRegion region) {
            // The three tools share one result, so they are always enabled or disabled together.
            boolean canExecute = SelectionToolView.canExecute(mSketch, region);
            mSelectionCopyTool.setEnabled(canExecute);
            mSelectionClearTool.setEnabled(canExecute);
            mSelectionCutTool.setEnabled(canExecute);
        }
    };

    private final SketchView.LayerActionModeListener mLayerActionModeListener = new SketchView.LayerActionModeListener() {
        // Layer being edited, its state saved on entry or on the last selection change, and its
        // index at that moment; onExitActionMode compares the current state with them to build an
        // EditLayerAction.
        private Layer mLayer;
        private State mLayerState;
        private int mOldLayerIndex;

        @Override
        public void onEnterActionMode() {
            // Entry needs select mode, since the selected layer index is read right after.
            if (mSketch == null || mSketchView == null || !mSketchView.inSelectMode()) {
                Log.w("Sketch", "EnterActionMode aborted");
                return;
            }

            mInActionMode = true;
            mActionModeSelectToolbar.setVisibility(View.GONE);
            if (!mIsFullScreen) {
                hideToolbars();
                // The adjustment toolbars appear only outside full screen; in full screen the main
                // toolbars are already hidden.
                showActionModeToolbars();
            }
            hideSelectionTool();
            mSketchView.hideHelperElements(true);
            mFullScreenBtn.setVisibility(View.INVISIBLE);
            // The state saved here is the "before" half of the EditLayerAction built when the
            // selection changes or the mode ends.
            mOldLayerIndex = mSketchView.getSelectedLayerIndex();
            mLayer = mSketch.getLayer(mOldLayerIndex);
            mLayer.setViewState(mSketchViewState);
            mLayer.setPipette(mPipette);
            mLayerState = mLayer.saveState();
            // Sliders are set to the layer's current opacity, hue, saturation and brightness.
            updateContextToolValues(mLayer);
        }

        // Commits what was done to the previous layer before switching. Example: after a text
        // layer is added, mLayerActions holds its AddLayerAction; moving it and then picking
        // another layer adds an EditLayerAction, and the composite of both becomes one undo step.
        @Override
        public void onActionModeSelectionChanged(int newLayerIndex) {
            if (mSketch == null || mSketchView == null || mLayerState == null) {
                Log.w("Sketch", "ChangeLayerActionMode aborted");
                return;
            }
            if (mLayerActions == null) {
                mLayerActions = new CompositeAction();
            }

            State newState = mLayer.saveState();
            // An edit is recorded only when the state differs (by equals) or the layer moved in
            // the stack.
            if (!newState.equals(mLayerState) || mOldLayerIndex != newLayerIndex) {
                mLayerActions.add(new EditLayerAction(mSketch, mLayer, newState,
                        mLayerState, newLayerIndex, mOldLayerIndex));
            }
            if (mLayerActions != null && !mLayerActions.isEmpty()) {
                mUndoManager.add(mLayerActions);
            }
            // Cleared so later edits start a new composite instead of joining the committed one.
            mLayerActions = null;

            // Takes a fresh snapshot of the newly selected layer, with the view state and pipette
            // it needs while edited.
            mOldLayerIndex = mSketchView.getSelectedLayerIndex();
            mLayer = mSketch.getLayer(mOldLayerIndex);
            mLayer.setViewState(mSketchViewState);
            mLayer.setPipette(mPipette);
            mLayerState = mLayer.saveState();

            updateContextToolValues(mLayer);
        }

        @Override
        public void onExitActionMode() {
            if (mSketch == null || mSketchView == null || mLayerState == null) {
                Log.w("Sketch", "ExitActionMode aborted");
                return;
            }

            if (!mIsFullScreen) {
                showToolbars();
                hideActionModeToolbars();
            }
            showSelectionTool();
            mSketchView.hideHelperElements(false);
            if (mIsFullScreen) {
                mFullScreenBtn.setVisibility(View.VISIBLE);
            }

            // True only when addLayer created the composite during this mode and no selection
            // change has committed it since, which means the layer was inserted in this mode.
            boolean hasAdded = (mLayerActions != null);

            if (mLayerActions == null) {
                mLayerActions = new CompositeAction();
            }

            int newLayerIndex = mSketchView.getSelectedLayerIndex();
            State newState = mLayer.saveState();
            if (!newState.equals(mLayerState) || mOldLayerIndex != newLayerIndex) {
                mLayerActions.add(new EditLayerAction(mSketch, mLayer, newState, mLayerState,
                        newLayerIndex, mOldLayerIndex));
            }
            // The deletion is executed here at once. For a layer inserted in this same mode the
            // whole pending composite is dropped, so inserting and deleting leave no undo entry;
            // otherwise the DeleteLayerAction joins the composite so undo brings the layer back.
            if (mLayer.isDeleted()) {
                DeleteLayerAction delAction = new DeleteLayerAction(mSketch, newLayerIndex);
                delAction.execute();
                mLayerToolView.update();
                if (hasAdded) {
                    mLayerActions = null;
                } else {
                    mLayerActions.add(delAction);
                }
                // The flag is cleared once DeleteLayerAction has removed the layer.
                mLayer.setDeleted(false);
            }
            if (mLayerActions != null && !mLayerActions.isEmpty()) {
                mUndoManager.add(mLayerActions);
                // The tap-and-hold hint appears after committing a newly inserted layer, until the
                // user dismisses it once.
                if (hasAdded && !Settings.getInstance().isExplicitlyTrue(
                        "hint_tap_and_hold_dismissed")) {
                    addHintFragment();
                }
            }

            // Same rule as the undo listener: back at index zero, the sketch counts as clean
            // unless mForceDirty is set.
            if (mUndoManager.getCurrentActionIndex() == 0 && !mForceDirty) {
                mSketch.resetDirty();
            }
            // All per-mode state is cleared so a later exit without entry is caught by the null
            // check at the top.
            mPipette.stop();
            mLayer = null;
            mLayerState = null;
            mOldLayerIndex = -1;
            mLayerActions = null;
            mInActionMode = false;
            // The select tool is enabled only while the sketch still has a selectable layer, which
            // the deletion above may have changed.
            mSelectTool.setEnabled(mSketchView.hasSelectableLayer());

            mActionModeToolDetails.closeCurrentTool();
            // System UI flags are applied again 200 ms after leaving the mode.
            mSketchView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SketchEditorActivity.setSystemUIFlags(mActivity);
                }
            }, 200);
        }

        @Override
        public void onEnterEditMode() {
            hideActionModeToolbars();
        }

        @Override
        public void onExitEditMode() {
            showActionModeToolbars();
        }
    };

    private final DoneFragment.DoneActionListener mDoneListener = new DoneFragment.DoneActionListener() {

        @Override
        public void onCancel() {
            Analytics.sendEvent("sketch_menu", "cancel");
            SketchEditorFragment.this.dismissDoneMode();
        }

        @Override
        public void onShare() {
            Analytics.sendEvent("sketch_menu", "share");

            // Sharing requires login. Messenger modes then close, which uploads or exports; legacy
            // collaborations publish through CollabUtils; everything else publishes to the feed.
            Auth.withLogin(ActivityWrapper.of(SketchEditorFragment.this), result -> {
                        if (result == Result.SUCCESS) {
                            if (isFacebookMessenger()) {
                                SketchEditorFragment.this.close();
                            } else if (mIsLegacyCollaboration) {
                                publishToCollaboration();
                            } else {
                                initiateSaveImage(ImageAction.SHARE, ShareMode.FEED);
                            }
                        }
                    }
                    , "sketch_editor_share");
        }

        @Override
        public void onShareAsImage() {
            Analytics.sendEvent("sketch_menu", "share as image");
            initiateSaveImage(ImageAction.SHARE, ShareMode.OTHER);
        }

        @Override
        public void onSave() {
            Analytics.sendEvent("sketch_menu", "save");
            // An externally started edit returns a picture: saveScreenshot sets the activity
            // result with the image URI. The other modes save the sketch itself.
            if (mMode == Mode.EDIT_IMAGE_EXTERNAL) {
                saveScreenshot();
            } else {
                onSketchSave();
            }
        }

        @Override
        public void onDiscard() {
            Analytics.sendEvent("sketch_menu", "discard");
            onSketchDiscard();
        }

        @Override
        public void onMenu(final View anchorView) {
            SketchEditorFragment.this.showDoneMenu(anchorView);
        }
    };


    private final BackgroundPickerView.BackgroundPickerListener mBackgroundPickerListener =
            new BackgroundPickerView.BackgroundPickerListener() {
        // Pending actions, added to the undo manager once the change is done.
        private ChangeBackgroundAlphaAction mBgAlphaAction;
        private ChangeBackgroundColorAction mBgColorAction;

        @Override
        public void onBackgroundImageChanged(int backgroundIndex) {
            if (mSketch == null) {
                return;
            }
            // BACKGROUND_IMAGE_TEXTURE stands for a picture from the camera or the album.
            if (backgroundIndex != TextureManager.BACKGROUND_IMAGE_TEXTURE) {
                Texture texture = mTextureManager.getTexture(backgroundIndex);
                TextureLayer layer = new TextureLayer(mSketch.getNewIndex(), texture,
                        mBackgroundTool.getSelectedColor(), mSketch.getWidth(), mSketch.getHeight());
                layer.setTextureAlpha(mBackgroundTool.getSelectedAlpha());
                ChangeBackgroundLayerAction action = new ChangeBackgroundLayerAction(mSketch, layer);
                action.execute();
                mUndoManager.add(action);
                mSketch.notifyChanged();
            } else {
                boolean captureSupported = ImageUtils.isCaptureSupported(mContext);
                boolean albumSupported = ImageUtils.isAlbumSupported(mContext);
                if (captureSupported && albumSupported) {
                    // The album and capture codes match those used when only one source exists.
                    launchAddImageDialog(REQUEST_TAKE_PICTURE_FOR_BACKGROUND,
                            REQUEST_PICK_IMAGE_FOR_BACKGROUND);
                } else if (albumSupported) {
                    pickImage(REQUEST_PICK_IMAGE_FOR_BACKGROUND);
                } else if (captureSupported) {
                    takePicture(null, REQUEST_TAKE_PICTURE_FOR_BACKGROUND);
                } else {
                    Toast.makeText(mContext, R.string.sketch_toast_no_image_application_txt,
                            Toast.LENGTH_LONG).show();
                }
            }
        }

        // The alpha action is made on the first change of a drag, before the layer changes, and
        // then only updated; the layer changes live, so the whole drag becomes one undo step when
        // the change is done.
        @Override
        public void onBackgroundImageAlphaChanged(int alpha) {
            BackgroundLayer layer = getBackground();
            if (layer != null) {
                if (mBgAlphaAction == null) {
                    mBgAlphaAction = new ChangeBackgroundAlphaAction(layer);
                }
                mBgAlphaAction.setAlpha(alpha);
                layer.setTextureAlpha(alpha);
                mSketch.notifyChanged();
            }
        }

        @Override
        public void onBackgroundImageAlphaChangeDone(int alpha) {
            // Without a preceding change there is no pending action and nothing is recorded.
            if (getBackground() != null && mBgAlphaAction != null) {
                mUndoManager.add(mBgAlphaAction);
                mBgAlphaAction = null;
                Analytics.sendEvent("background", "alpha");
            }
        }

        // Works like the alpha changes: one pending action per drag, with the layer color updated
        // live.
        @Override
        public void onBackgroundColorChanged(int color) {
            BackgroundLayer layer = getBackground();
            if (layer != null) {
                if (mBgColorAction == null) {
                    mBgColorAction = new ChangeBackgroundColorAction(layer);
                }
                mBgColorAction.setColor(color);
                layer.setColor(color);
                mSketch.notifyChanged();
            }
        }

        @Override
        public void onBackgroundColorChangeDone(int color) {
            BackgroundLayer layer = getBackground();
            if (layer != null) {
                // A color set without any change events, such as one tap on a swatch, has no
                // pending action, so it is built, given the color and executed here to apply and
                // record it.
                if (mBgColorAction == null) {
                    mBgColorAction = new ChangeBackgroundColorAction(layer);
                    mBgColorAction.setColor(color);
                    mBgColorAction.execute();
                }
                mUndoManager.add(mBgColorAction);
                mBgColorAction = null;
                Analytics.sendEvent("background", "color");
            }
        }
    };

    private final HintFragment.HintActionListener mHintActionListener = new HintFragment.HintActionListener() {
        @Override
        public void onHintClose() {
            removeHintFragment();
            Settings.getInstance().setBool("hint_tap_and_hold_dismissed", true);
            Analytics.sendEvent("hint got it", "tap and hold");
        }

        @Override
        public void onHintClicked() {
            removeHintFragment();
            Analytics.sendEvent("hint", "tap and hold");
        }

        @Override
        public void onHintAction() {
            removeHintFragment();
            Settings.getInstance().setBool("hint_tap_and_hold_dismissed", true);
            Analytics.sendEvent("hint got it", "tap and hold");
        }
    };

    private final PipetteView.PipetteTarget mPipetteTarget = new PipetteView.PipetteTarget() {
        final RectF mTargetRectF = new RectF();
        final Rect mTargetRect = new Rect();

        @Override
        public int colorAt(float x, float y) {
            return mSketchView.extractColor(x, y, 3);
        }

        @Override
        public int getCurrentColor() {
            return mBrushManager.getColor();
        }

        // Canvas bounds rounded outward and then shrunk by one pixel per side: a canvas at (10.2,
        // 20.7, 300.5, 400.1) gives (11, 21, 300, 400). The same Rect object is returned on every
        // call, so callers must not keep it.
        @Override
        public Rect getTargetArea() {
            mSketchView.getCanvasRect(mTargetRectF);
            mTargetRectF.roundOut(mTargetRect);
            mTargetRect.inset(1, 1);
            return mTargetRect;
        }
    };

    private final Pipette mPipette = new Pipette() {
        // Whether the toolbar was visible before the pipette hid it.
        private boolean mToolbarVisible = true;

        // The pipette view is made on first use and added above the sketch. It is set back to null
        // whenever the view is rebuilt or a background crop ends, since it then belongs to a
        // removed container.
        @Override
        public void start(Pipette.PipetteListener listener) {
            if (mPipetteView == null) {
                mPipetteView = new PipetteView(mActivity, mPipetteTarget);
                mSketchViewContainer.addView(mPipetteView);
            }
            hideTools();
            mPipetteView.reset();
            mPipetteView.setVisibility(View.VISIBLE);
            // Wraps the caller's listener so a finished or cancelled pick also stops the pipette;
            // the caller may pass null.
            mPipetteView.setListener(new Pipette.PipetteListener() {
                @Override
                public void onColorChanged(int color) {
                    if (listener != null) {
                        listener.onColorChanged(color);
                    }
                }

                @Override
                public void onColorChangeDone(int color) {
                    if (listener != null) {
                        listener.onColorChangeDone(color);
                    }
                    stop();
                }

                @Override
                public void onColorChangeCancelled() {
                    if (listener != null) {
                        listener.onColorChangeCancelled();
                    }
                    stop();
                }
            });
        }

        @Override
        public boolean isActive() {
            return mPipetteView != null && mPipetteView.getVisibility() == View.VISIBLE;
        }

        // Does nothing unless the pipette is showing, so it is harmless to call twice, as
        // onExitActionMode does.
        @Override
        public void stop() {
            if (isActive()) {
                mPipetteView.setVisibility(View.GONE);
                restoreTools();
                mEditorAnalytics.addActionCount("pipette");
            }
        }

        private void hideTools() {
            mToolDetails.closeCurrentTool();
            // Any open tool detail is closed and the toolbar made invisible, not gone, so the
            // layout keeps its size.
            mToolbarVisible = mToolbarContainer.getVisibility() == View.VISIBLE;
            mToolbarContainer.setVisibility(View.INVISIBLE);
        }

        private void restoreTools() {
            if (mToolbarVisible) {
                mToolbarContainer.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Starts a transfer of a sketch file into the cache directory. A fresh UUID names both the
     * transfer and the file, and the shared Downloader calls mDownloadListener, which unpacks it
     * or finishes the activity; the progress bar is indeterminate until the first update.
     */
    private void download(String url) {
        // A random id identifies the download.
        mDownloadId = UUID.randomUUID().toString();

        Downloader.Download download = new Downloader.Download(mDownloadId, url, null);
        File tempFile = new File(mActivity.getCacheDir(), "sketch-download-" + mDownloadId);
        download.file = tempFile;
        Downloader instance = Downloader.getInstance(mActivity);
        instance.addListener(mDownloadListener);
        instance.enqueue(download);
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.setIndeterminate(true);
        }
    }

    /**
     * Download the sketch of a collaboration shared from the Messenger app, once the storage
     * permission is granted.
     */
    private void downloadForMessenger() {
        // The URI is put into the permission bundle under the same key that onActivityResult reads
        // for REQUEST_PERMISSION_FB_COLLAB.
        final Uri uri = FacebookUtils.getMessengerCollaborationUri(mActivity.getIntent());
        Bundle arguments = new Bundle();
        arguments.putParcelable("extra_share_uri", uri);
        ActivityWrapper activity = ActivityWrapper.of(this);
        // The download task starts here only when the check returns true. The URI is passed along
        // in the arguments.
        if (PermissionActivity.checkStoragePermission(activity, arguments,
                REQUEST_PERMISSION_FB_COLLAB)) {
            downloadForMessengerTask(uri);
        }
    }

    /**
     * Resolves a public invite into sketch metadata off the main thread. A null pair, a null
     * sketch URI or a finishing activity ends the attempt; a null result also shows a toast and
     * finishes.
     */
    private void downloadForMessengerTask(final Uri uri) {
        new AsyncTask<Void, Void, SketchMetadata>() {
            @Override
            protected SketchMetadata doInBackground(Void... params) {
                Pair result = CollabUtils.newServerConnection(mContext).loadPublicInvite(uri.toString());
                // The first element of the returned pair is the invite's metadata; the second is
                // not used here.
                return (result != null) ? (SketchMetadata) result.first : null;
            }

            @Override
            protected void onPostExecute(SketchMetadata sketchMetadata) {
                if (mActivity.isFinishing()) {
                    return;
                }

                if (sketchMetadata == null || sketchMetadata.getUri() == null) {
                    Toast.makeText(mActivity, R.string.download_failed, Toast.LENGTH_LONG).show();
                    mActivity.finish();
                    return;
                }

                // Fix metadata on returning invite to download.
                Intent intent = mActivity.getIntent();
                // Stored on the activity intent because unpackDownload builds the imported
                // sketch's metadata from these extras.
                intent.putExtra("collab_id", sketchMetadata.getCollabId());
                intent.putExtra("parent_id", sketchMetadata.getUuid());

                download(sketchMetadata.getUri().toString());
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Imports a downloaded sketch file into local storage and loads it off the main thread. The
     * result stays null when the import returns -1 or throws ContainerError; the file is deleted
     * in every case by the finally block.
     */
    private void unpackDownload(final File file) {
        new AsyncTask<Void, Void, SketchXmlUtils.SketchLoadResult>() {
            @Override
            protected SketchXmlUtils.SketchLoadResult doInBackground(Void... params) {
                SketchXmlUtils.SketchLoadResult result = null;
                // Collaboration fields come from the intent extras that downloadForMessengerTask
                // may have filled, and the sketch counts as new: created and modified now, with
                // original id -1, which save() later treats as a new sketch.
                final SketchMetadata metadata = new SketchMetadata();
                Intent intent = mActivity.getIntent();
                metadata.setCollabId(intent.getStringExtra("collab_id"));
                metadata.setParentUuid(intent.getStringExtra("parent_id"));
                metadata.setLegacy(intent.getBooleanExtra("isLegacyCollaboration", false));
                metadata.setCreatedDate(System.currentTimeMillis());
                metadata.setModifiedDate(metadata.getCreatedDate());
                metadata.setOriginalId(-1);
                try {
                    LocalStorage storage = LocalStorage.getInstance(mActivity);
                    long sketchId = storage.importData(file, metadata);
                    // -1 means storage did not accept the file, so no result is made and
                    // onPostExecute reports failure.
                    if (sketchId != -1) {
                        if (storage.isSketchSizeBelowLimits(sketchId)) {
                            result = storage.load(sketchId);
                        } else {
                            // A sketch over the size limits is removed from storage again. A
                            // result with no sketch and RESULT_SIZE_ERROR is still returned, so
                            // onLoadComplete receives it rather than the generic failure path.
                            storage.delete(sketchId);
                            // Creating a fake result
                            result = new SketchXmlUtils.SketchLoadResult();
                            result.sketch = null;
                            result.resultCode = SketchXmlUtils.SketchLoadResult.RESULT_SIZE_ERROR;
                        }
                    }
                } catch (ContainerError containerError) {
                    Log.e("Sketch", "Failed to unzip downloaded sketch.", containerError);
                } finally {
                    FileUtils.deleteQuietly(file);
                }
                return result;
            }

            @Override
            protected void onPostExecute(SketchXmlUtils.SketchLoadResult result) {
                if (!mActivity.isFinishing() && mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
                // A non-null result with no sketch is the size error made above, and
                // onLoadComplete shows its dialog; a null result shows a toast and finishes.
                if (result != null) {
                    if (result.sketch != null) {
                        // mUri now points at the imported copy, so a later recreation loads it
                        // instead of downloading again.
                        mUri = result.sketch.getMetadata().getUri();
                    }
                    if (!mActivity.isFinishing()) {
                        onLoadComplete(result);
                    }
                } else {
                    Log.e("Sketch", "Failed to unpack downloaded sketch: " + file);

                    Toast.makeText(mActivity, R.string.download_failed, Toast.LENGTH_LONG).show();
                    mActivity.finish();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Create and return a new instance.
     */
    public static SketchEditorFragment newInstance() {
        SketchEditorFragment fragment = new SketchEditorFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity serves as the context for resources, dialogs and toasts throughout.
        mContext = getActivity();
        Intent intent = getActivity().getIntent();
        // Only a first value: download() replaces it with a random id before anything is
        // transferred.
        mDownloadId = intent.getStringExtra("parent_id");
        mIsLegacyCollaboration = intent.getBooleanExtra("isLegacyCollaboration", false);
        // Report whether the sketch belongs to a collaboration.
        boolean isCollab = (StringUtils.isNotEmpty(intent.getStringExtra("collab_id")) || mIsLegacyCollaboration);
        CrashUtils.setReportKey("collab", isCollab);
        mMode = getLaunchMode(intent, mContext.getContentResolver());

        String modeValue = mMode.toString();
        Analytics.sendEvent("editor_launch_mode", modeValue);
        CrashUtils.setReportKey("editor_mode", modeValue);

        mRecentColors = RecentColors.getInstance(mContext.getResources());
        // The instance is shared, so colors from a previous sketch are cleared here;
        // onLoadComplete refills them from the loaded sketch's settings.
        mRecentColors.clear();
        mTextureManager = new TextureManager(mContext.getResources());
        mBrushManager = new BrushManager(mContext.getApplicationContext());

        // Restoring the camera target lets a capture result that arrives after recreation still
        // find its file.
        if (savedInstanceState != null) {
            mPicUri = (Uri) savedInstanceState.getParcelable("picUri");
            mPicPath = savedInstanceState.getString("sketch:pic_path");
            mEditorAnalytics.restoreState(savedInstanceState);
        } else {
            // Start brand new analytics.
            mEditorAnalytics.start(mMode.toString(), intent.getBooleanExtra("landscape", false)
                    ? "landscape"
                    : "portrait");

            // Save time of startup of editor.
            mStartTime = DateUtils.getCurrentUTCTimeString();
        }

        // Set up undo.
        mUndoManager.setMemoryLimit(UNDO_BUFFER_SIZE);
        // Runs after every undo state change. It also uses tools built in onCreateView, so it
        // relies on the view existing when an undo change happens.
        mUndoManager.addListener(new UndoManager.UndoListener() {
            @Override
            public void onUndoStateUpdated() {
                mActivity.invalidateOptionsMenu();
                // If there are no more undo actions, reset the dirty flag.
                if (mUndoManager.getCurrentActionIndex() == 0 && mSketch != null && !mForceDirty) {
                    mSketch.resetDirty();
                }

                // Undo and redo buttons follow the history, and the background tool and layer
                // panel are refreshed because undo may have changed either.
                mUndoTool.setEnabled(mUndoManager.canUndo());
                mRedoTool.setEnabled(mUndoManager.canRedo());
                mSelectTool.setEnabled(mSketchView.hasSelectableLayer());
                updateBackgroundSelection();

                mLayerToolView.update();

                updateDebugInfo();
            }
        });
        // Actions dropped from the history are counted for analytics before they are lost; those
        // still in the history are counted in onDestroy.
        mUndoManager.addPrunedListener(new UndoManager.PrunedListener() {
            @Override
            public void onRemovedAction(Action action) {
                //Analytics for undo/redo
                mEditorAnalytics.addActionCounts(action.getActionInfo());
            }
        });


        // The key is only present when a previous instance saved a URI. Its sketch is loaded
        // instead of the intent data, and full screen is restored with it.
        if (savedInstanceState != null && savedInstanceState.containsKey("temp_sketch_uri")) {
            mIsFullScreen = savedInstanceState.getBoolean("fullscreen");

            // Load the sketch that was being edited before the fragment was recreated.
            mUri = (Uri) savedInstanceState.getParcelable("temp_sketch_uri");
            mRecreated = true;
        } else {
            mUri = intent.getData();
        }

        // The storage service is started only once the legal terms are accepted.
        if (SyncSettingsHelper.hasAcceptedTerms()) {
            startStorageService();
        } else {
            // Declining the terms finishes the activity before any storage work starts.
            LegalTermsDialog dialog = LegalTermsDialog.newInstance(false);
            dialog.setListener(new LegalTermsDialog.LegalTermsListener() {
                @Override
                public void onTermsAccepted() {
                    startStorageService();
                }

                @Override
                public void onTermsDeclined() {
                    mActivity.finish();
                }

            });
            dialog.show(getFragmentManager(), LegalTermsDialog.TAG);
        }

        // The platform keeps a retained instance across configuration changes and skips onCreate
        // and onDestroy for it, so mSketch and the undo history survive while onCreateView
        // rebuilds the views.
        setRetainInstance(true);

        Settings settings = Settings.getInstance();
        // Retrieve the last brush used from the settings and apply them in the Sketch editor
        String brushId = settings.getString("default_brush", null);
        int width = settings.getInteger("default_brush_width", 0);
        boolean enableRainbowMode = settings.getBool("default_brush_rainbow_enabled", false);
        // A brush is restored only when both a name and a positive width were stored; rainbow mode
        // is applied only together with a restored brush.
        if (brushId != null && width > 0) {
            mBrushManager.setBrush(brushId, width);
            if (enableRainbowMode) {
                mBrushManager.enableRainbowMode(true);
            }
        }
        // The color is restored even without a stored brush, with the constant shown as the
        // default.
        mBrushManager.setColor(settings.getInteger("default_brush_color", -13382401));

        // Long-running tasks show the progress dialog after PROGRESS_UI_DELAY, and it is cancelled
        // once all tasks are complete.
        mTaskTracker.setTaskStateCallback(new LongRunningTaskTracker.TaskStateCallback() {
            @Override
            public void onTaskStarted() {
                showDelayedProgressDialog(PROGRESS_UI_DELAY);
            }

            @Override
            public void onTasksComplete() {
                cancelProgressDialog();
            }
        });
    }

    /**
     * Starting the service as well as binding keeps it running after this fragment unbinds; both
     * use the application context, the same context onDestroy unbinds from.
     */
    private void startStorageService() {
        Context appContext = mContext.getApplicationContext();
        Intent startIntent = new Intent(mContext, StorageService.class);
        appContext.startService(startIntent);
        appContext.bindService(startIntent, mStorageServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private static final String TAG = "Sketch";

    /**
     * Optional size extras read by createNewSketch; both must be positive or the default size is
     * used.
     */
    private static final String EXTRA_WIDTH = "width";
    private static final String EXTRA_HEIGHT = "height";

    private static final String BUNDLE_KEY_STICKER_TOOL_SHOWN = "sticker_tool_shown";

    /**
     * Order of checks: EDIT or VIEW with data gives OPEN for the sketch item MIME type or an
     * http(s) link, and otherwise one of the two edit modes chosen by "launchedFromParent"; SEND
     * gives SHARE_IMAGE; the create action gives CREATE_IMAGE; a messenger intent gives one of its
     * two modes; anything else is NEW. Example: VIEW with an https link gives OPEN.
     */
    private static Mode getLaunchMode(Intent intent, ContentResolver contentResolver) {
        if ((Intent.ACTION_EDIT.equals(intent.getAction())
                || Intent.ACTION_VIEW.equals(intent.getAction())) && intent.getData() != null) {
            Uri uri = intent.getData();
            String type = contentResolver.getType(uri);
            boolean isImportDownload = isDownloadLink(uri);

            if ("vnd.android.cursor.item/vnd.sonymobile.sketch".equals(type) || isImportDownload) {
                return Mode.OPEN;
            }

            boolean startedFromContentChooser = intent.getBooleanExtra(
                    "launchedFromParent", false);
            return startedFromContentChooser ? Mode.EDIT_IMAGE_INTERNAL
                    : Mode.EDIT_IMAGE_EXTERNAL;
        } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
            return Mode.SHARE_IMAGE;
        } else if ("com.bralelio.appimage.CREATE_SKETCH_URI".equals(intent.getAction())) {
            return Mode.CREATE_IMAGE;
        } else if (FacebookUtils.isMessengerIntent(intent)) {
            return FacebookUtils.getMessengerCollaborationUri(intent) != null ?
                    Mode.FB_MESSENGER_COLLAB : Mode.FB_MESSENGER_NEW;
        }

        return Mode.NEW;
    }

    /**
     * A null scheme yields false, since equalsIgnoreCase(null) is false; "HTTPS" also matches
     * because case is ignored.
     */
    private static boolean isDownloadLink(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Fragments and dialogs found by tag, such as ones the FragmentManager re-created, are linked
     * again to this fragment's listeners, so their callbacks reach the current handlers.
     */
    @Override
    public void onStart() {
        super.onStart();

        FragmentManager fragmentManager = getFragmentManager();

        HintFragment hintFragment = (HintFragment) fragmentManager.findFragmentByTag(
                "editor_hint_fragment");
        if (hintFragment != null) {
            hintFragment.setHintActionListener(mHintActionListener);
            setHintPosition(hintFragment);
        }

        ChooserIntentDialog sharedFragment = (ChooserIntentDialog) fragmentManager
                .findFragmentByTag(ChooserIntentDialog.TAG);
        if (sharedFragment != null) {
            sharedFragment.setOnSelectedListener(mOnSelectedListener);
        }

        SketchQuitDialog quitDialog =
                (SketchQuitDialog) fragmentManager.findFragmentByTag(SketchQuitDialog.TAG);
        if (quitDialog != null) {
            quitDialog.setListener(mSketchQuitDialogListener);
        }

        StoreFragment storeFragment =
                (StoreFragment) fragmentManager.findFragmentByTag("sketch:store:tag");
        if (storeFragment != null) {
            storeFragment.setListener(this);
        }

        ShareDialogFragment shareDialog =
                (ShareDialogFragment) fragmentManager.findFragmentByTag(ShareDialogFragment.TAG);
        if (shareDialog != null) {
            shareDialog.setListener(mShareDialogListener);
        }

        DoneFragment doneFragment =
                (DoneFragment) fragmentManager.findFragmentByTag(DoneFragment.TAG);
        if (doneFragment != null) {
            doneFragment.setListener(mDoneListener);
        }

        setCrashReportKeys(mSketch);
    }

    /**
     * Unbinds only if bound, and stops listening for downloads. When the activity is finishing, it
     * also purges pending downloads and reports analytics: the sketch structure, then the actions
     * still in the undo history, then the report itself.
     */
    @Override
    public void onDestroy() {
        if (mBoundToService) {
            mContext.getApplicationContext().unbindService(mStorageServiceConnection);
        }

        Downloader.getInstance(mActivity).removeListener(mDownloadListener);

        if (mActivity.isFinishing()) {
            Downloader.getInstance(mContext).purge();
            logEditorAnalytics(mSketch);
        }

        if (mActivity.isFinishing()) {
            for (Action action : mUndoManager.getActions()) {
                mEditorAnalytics.addActionCounts(action.getActionInfo());
            }

            mEditorAnalytics.report(getActivity());
        }
        super.onDestroy();
    }

    /**
     * The brush, width, color and rainbow state are written under the keys onCreate reads, so the
     * next editor starts with the same brush.
     */
    @Override
    public void onStop() {
        super.onStop();
        Settings settings = Settings.getInstance();

        BrushStroke.Config brushConfig = mBrushManager.getSelectedBrush();

        settings.setString("default_brush", brushConfig.name);
        settings.setInteger("default_brush_width", brushConfig.width);
        settings.setInteger("default_brush_color", mBrushManager.getColor());
        settings.setBool("default_brush_rainbow_enabled",
                mBrushManager.isRainbowModeEnabled());

        CrashUtils.resetSketchKeys();
    }

    /**
     * Called by save for a sketch without a valid id or with original id -1. "edits" is the
     * current undo index, not the count of all actions ever made.
     */
    private void logNewSketchUsageInfo() {
        Analytics.sendEvent(
                "new_sketch_saved",
                "layers",
                mSketch.getLayerCount());

        Analytics.sendEvent(
                "new_sketch_saved",
                "edits",
                mUndoManager.getCurrentActionIndex());

        BackgroundLayer backgroundLayer = mSketch.getBackgroundLayer();
        // A sketch with no background layer is reported as "none".
        String backgroundTextureId =
                backgroundLayer != null ? backgroundLayer.getTexture().id : "none";
        Analytics.sendEvent(
                "bg_texture",
                backgroundTextureId);
    }

    @Override
    public void onResume() {
        super.onResume();

        mEditorAnalytics.resume();

        // The two messenger modes report activation on resume and deactivation in onPause.
        if (mMode == Mode.FB_MESSENGER_COLLAB || mMode == Mode.FB_MESSENGER_NEW) {
            FacebookUtils.sendAppEvent(mActivity, FacebookUtils.AppEvent.ACTIVATE_APPL);
        }

        // Tool details exist only after onCreateView, hence the null check.
        if (mToolDetails != null) {
            mToolDetails.resume();
        }
    }

    /**
     * When focus returns while a temp save is still running, the blocking dialog appears; the save
     * callback cancels it.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus && mSavePending) {
            Analytics.sendEvent("autosave", "waiting after resume");
            showProgressDialog();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        mEditorAnalytics.pause();

        if (mMode == Mode.FB_MESSENGER_COLLAB || mMode == Mode.FB_MESSENGER_NEW) {
            FacebookUtils.sendAppEvent(mActivity, FacebookUtils.AppEvent.DEACTIVATE_APPL);
        }
    }

    /**
     * Writes a temp copy of a dirty sketch; the caller must make sure mSketch is not null. The
     * completion callback resets the dirty flag even if the activity is gone, but only cancels the
     * dialog and runs mPendingTask while the activity is alive.
     */
    private void saveTemp() {
        if (mStorageService != null && mSketch.isDirty()) {
            mStorageService.saveTemp(mSketch, null, new StorageService.StorageSaveCallback() {
                @Override
                public void onSaveStarted() {
                    mSavePending = true;
                }

                @Override
                public void onSaveComplete(Uri uri) {
                    mSavePending = false;

                    if (mSketch != null) {
                        mSketch.resetDirty();
                    }

                    if (mActivity.isFinishing() || mActivity.isDestroyed()) {
                        return;
                    }

                    cancelProgressDialog();

                    if (mPendingTask != null) {
                        mPendingTask.run();
                        mPendingTask = null;
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        mFragmentView =
                (ViewGroup) inflater.inflate(R.layout.sketch_fragment, container, false);

        // The same constant is passed to setInitialSketchColor in createNewSketch and
        // createFromImage; initializeView removes this background once a sketch exists.
        mFragmentView.setBackgroundColor(-65795);

        ViewStub toolbarContainerStub =
                (ViewStub) mFragmentView.findViewById(R.id.toolbar_container_stub);

        // The landscape tool layout needs both a screen wider than the expanded tool width and a
        // non-portrait orientation: 1200 px against a 900 px threshold in landscape uses
        // tool_container_land, while a 800 px wide landscape window uses the normal layout.
        int width = getResources().getDisplayMetrics().widthPixels;
        int landWidthThreshold = getResources().getDimensionPixelSize(R.dimen.tool_expanded_width);

        boolean landscape =
                width > landWidthThreshold &&
                        getResources().getConfiguration().orientation
                                != Configuration.ORIENTATION_PORTRAIT;

        if (landscape) {
            toolbarContainerStub.setLayoutResource(R.layout.tool_container_land);
        } else {
            toolbarContainerStub.setLayoutResource(R.layout.tool_container);
        }

        toolbarContainerStub.inflate();

        mSketchViewContainer = (ViewGroup) mFragmentView.findViewById(R.id.sketch_drawing_board);

        mToolOverlay = (FrameLayout) mFragmentView.findViewById(R.id.tool_overlay);
        mLayerToolView = (LayerToolView) mFragmentView.findViewById(R.id.layers);

        if (savedInstanceState != null &&
                savedInstanceState.get(BUNDLE_KEY_STICKER_TOOL_SHOWN) != null) {
            mStickerToolShown = savedInstanceState.getBoolean(BUNDLE_KEY_STICKER_TOOL_SHOWN, false);
        }

        // setupToolbar must come before initializeView, which reads the toolbar container and the
        // tools. initializeView hides the toolbars when no sketch exists yet and is called again
        // once one arrives.
        setupToolbar(mFragmentView);

        initializeView();

        mFullScreenBtn = (ImageView) mFragmentView.findViewById(R.id.full_screen_toggle_btn);
        mFullScreenBtn.setVisibility(
                mIsFullScreen ? View.VISIBLE : View.INVISIBLE);
        mFullScreenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFullscreen();
            }
        });
        mFullScreenBtn.setContentDescription(getString(R.string.editor_tool_show));

        // The floating full screen button is realigned whenever the toolbar container is laid out
        // again.
        mToolbarContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                alignFullscreenButtons();
            }
        });

        mProgressBar = (ProgressBar) mFragmentView.findViewById(R.id.progress);
        // The spinner appears only if no sketch has arrived after PROGRESS_UI_DELAY, so fast loads
        // do not flash it.
        mProgressBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mSketch == null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                    mProgressBar.setIndeterminate(true);
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            }
        }, PROGRESS_UI_DELAY);

        mDebugInfo = (TextView) mFragmentView.findViewById(R.id.debug_info);

        // Any old pipette view belonged to the discarded container; a new one is made on first
        // use.
        mPipetteView = null;

        // After onDestroyView these views are already null, so each call returns at once; they
        // also reset the pressed state of the miscellaneous tool entries.
        dismissRuler();
        dismissEllipseGuide();
        dismissSymmetry();

        mZoomPanel = (ZoomPanelView) mFragmentView.findViewById(R.id.zoom_panel);
        // A tap on the zoom panel animates back to the default zoom.
        mZoomPanel.setListener(() -> resetZoom(true));

        Settings.getInstance().registerListener(mSettingsListener);

        // The selection tool is reopened without entering create-selection mode; when the view was
        // not in that mode, the region is rebuilt from the path stored in the sketch.
        if (mRestoreSelectionTool) {
            mRestoreSelectionTool = false;
            initiateSelectionTool(false);

            if (mSketchView != null && mSketch != null && !mRestoreSelectionActionMode) {
                final SelectedRegion region = mSketchView.getSelectedRegion();
                region.setPath(mSketch.getSelectedPath());
                mSelectionToolView.setSelectedRegion(region);
            }
        }

        if (mRestoreSymmetryTool) {
            mRestoreSymmetryTool = false;
            initiateSymmetry();
        }

        return mFragmentView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The store fragment is removed with state loss allowed; handleStickerToolViewState makes
        // a new one, sized for the new orientation, the next time the sticker tool opens.
        FragmentManager fragmentManager = getActivity().getFragmentManager();

        StoreFragment storeFragment =
                (StoreFragment) fragmentManager.findFragmentByTag("sketch:store:tag");
        if (storeFragment != null) {
            fragmentManager
                    .beginTransaction()
                    .remove(storeFragment)
                    .commitAllowingStateLoss();
        }

        SketchView sketchView = mSketchView;

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Makes a blank sketch and saves it as a temp copy before it becomes mSketch, so mUri always
     * points at stored data. Any image or sticker named in the intent is applied in the save
     * callback, after mSketch is set, so insertImage runs at once instead of deferring.
     */
    private void createNewSketch() {
        int width = 0;
        int height = 0;

        Bundle extras = mActivity.getIntent().getExtras();
        if (extras != null) {
            width = extras.getInt(EXTRA_WIDTH, 0);
            height = extras.getInt(EXTRA_HEIGHT, 0);
        }

        Point size;
        if (width > 0 && height > 0) {
            size = new Point(width, height);
        } else {
            // Explicit size extras win only when both are positive, for example 800x600; otherwise
            // Sketch.getDefaultSize decides.
            size = Sketch.getDefaultSize(mActivity);
        }

        final Sketch sketch = new Sketch(size.x, size.y);

        // Maximum heap in megabytes: 268,435,456 bytes is reported as "256".
        Analytics.sendEvent(
                "max_memory",
                String.valueOf(Runtime.getRuntime().maxMemory() / 1024 / 1024));
        Analytics.sendEvent(
                "new_sketch",
                sketch.getWidth() + "x" + sketch.getHeight());

        setCrashReportKeys(sketch);

        sketch.getMetadata().setOriginalId(-1);
        sketch.setInitialSketchColor(-65795);
        initBackground(sketch);

        // The background counts as a change; clearing the flag keeps a fresh sketch from looking
        // edited.
        sketch.resetDirty();

        mStorageService.saveTemp(sketch, null, new StorageService.StorageSaveCallback() {
            @Override
            public void onSaveComplete(Uri uri) {
                // If the activity is gone by now, the sketch is never assigned and the temp copy
                // stays as saved.
                if (mActivity.isFinishing() || mActivity.isDestroyed()) {
                    return;
                }

                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }

                mSketch = sketch;
                mUri = uri;

                Intent intent = mActivity.getIntent();

                Uri imageUri = intent.getData();
                if (imageUri == null || imageUri.getPath() == null) {
                    imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                }

                if (imageUri != null && imageUri.getPath() != null) {
                    // The "background" extra makes the intent image the background through the
                    // crop view instead of an inserted layer.
                    if (intent.getBooleanExtra("background", false)) {
                        setImageBackground(imageUri);
                    } else {
                        insertImage(imageUri);
                    }
                }

                Sticker intentSticker = null;
                if (intent.hasExtra("sketch:ContentStoreActivity:sticker")) {
                    intentSticker = intent.getParcelableExtra("sketch:ContentStoreActivity:sticker");
                }
                if (intentSticker != null && mStickerTool != null) {
                    mStickerTool.selectSticker(intentSticker);
                }

                // initializeView is what finally builds the SketchView; before this the editor
                // shows no canvas.
                initializeView();
                updateBackgroundSelection();
                mActivity.invalidateOptionsMenu();
            }
        });
    }

    /**
     * Builds a sketch the size of the decoded picture, with the picture as a background layer.
     * Decoding is bounded by the longer side of the real screen size, for example 2340 on a
     * 1080x2340 display, and an optional "crop_rect" extra crops first. The temp copy is written
     * before the background is attached.
     */
    private void createFromImage(final Uri uri) {
        final Point screenSize = new Point();
        mActivity.getWindowManager().getDefaultDisplay().getRealSize(screenSize);

        final int[] cropRect = mActivity.getIntent().getIntArrayExtra("crop_rect");

        new AsyncTask<Void, Void, Sketch>() {
            @Override
            protected Sketch doInBackground(Void... params) {
                Bitmap bitmap;

                if (cropRect == null) {
                    bitmap = ImageUtils.importImage(mActivity, uri,
                            Math.max(screenSize.x, screenSize.y));
                } else {
                    Bitmap uncroppedBitmap = ImageUtils.importImage(mActivity, uri,
                            Math.max(screenSize.x, screenSize.y));

                    if (uncroppedBitmap != null) {
                        bitmap = ImageUtils.getBitmapFromCrop(uncroppedBitmap,
                                cropRect,
                                screenSize.x,
                                screenSize.y,
                                0,
                                0,
                                false,
                                0);

                        // The uncropped bitmap is recycled once the crop has been made from it.
                        uncroppedBitmap.recycle();
                    } else {
                        bitmap = null;
                    }
                }

                if (bitmap == null) {
                    return null;
                }

                Sketch sketch = new Sketch(bitmap.getWidth(), bitmap.getHeight());
                sketch.setInitialSketchColor(-65795);
                sketch.getMetadata().setOriginalId(-1);

                try {
                    // A failed temp save is only logged; the sketch is still returned and used.
                    LocalStorage.getInstance(mActivity).saveTemp(sketch, null, null);
                } catch (ContainerError e) {
                    Log.e(TAG, "Failed to create working copy for new sketch", e);
                }

                BackgroundImageLayer backgroundLayer = new BackgroundImageLayer(
                        mContext,
                        -65795,
                        bitmap,
                        0,
                        0,
                        0,
                        1,
                        sketch.getNewIndex(),
                        sketch.getWidth(),
                        sketch.getHeight());

                sketch.setBackgroundLayer(backgroundLayer);

                return sketch;
            }

            @Override
            protected void onPostExecute(final Sketch sketch) {
                if (mActivity.isFinishing() || mActivity.isDestroyed()) {
                    return;
                }

                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }

                // A picture that cannot be decoded ends the editor with a toast.
                if (sketch == null) {
                    Toast.makeText(mActivity, R.string.load_image_failed,
                            Toast.LENGTH_LONG).show();
                    mActivity.finish();
                } else {
                    mSketch = sketch;
                    // mForceDirty keeps this sketch dirty even with an empty undo history, so
                    // leaving offers to save it.
                    mForceDirty = true;
                    mUri = sketch.getMetadata().getUri();
                    initializeView();
                    updateBackgroundSelection();
                    mActivity.invalidateOptionsMenu();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Builds a new SketchView for mSketch and links it to the listeners, tools and layer panel;
     * without a sketch it only hides the toolbar. It may run more than once (on view rebuild and
     * after load), and each run adds a fresh view at index 0 of the container, below overlays such
     * as the pipette.
     */
    private void initializeView() {
        if (mSketch == null) {
            mToolbarContainer.setVisibility(View.INVISIBLE);
            return;
        }

        mFragmentView.setBackground(null);
        // The brush's stroke bitmap must match the sketch size before any drawing.
        mBrushManager.initStrokeBitmap(mSketch.getWidth(), mSketch.getHeight());

        mSketchView = new SketchView(mContext, mSketch, mUndoManager);
        mSketchView.setPanZoomListener(mPanZoomListener);
        mSketchView.setOnDragListener(mDragListener);
        mSketchView.setOnTouchListener(new SketchViewTouchListener(mSketchView.getContext()));
        // The shared id lets the platform match saved view state to this new view.
        mSketchView.setId(sSketchViewId);
        mSketchView.setTaskTracker(mTaskTracker);

        boolean canvasRotationEnabled = Settings.getInstance()
                .getBool("canvas_rotation_enabled", false);
        mSketchView.setCanvasRotationEnabled(canvasRotationEnabled);
        mMiscTool.setItemPressed("rotate canvas", canvasRotationEnabled);

        mSketchView.setStroke(mBrushManager);
        mSketchView.setLayerActionModeListener(mLayerActionModeListener);
        mSketchView.setCreateSelectionActionModeListener(mSelectionActionModeListener);

        // Runs once, before the first frame, when the view has a size: the default zoom is reset,
        // or the guides and symmetry are refreshed for the kept zoom. Returning false skips that
        // frame so the sketch never shows at the wrong zoom.
        mSketchView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mSketchView.getViewTreeObserver().removeOnPreDrawListener(this);
                if (mIsDefaultZoom) {
                    resetZoom(false);
                } else {
                    updateGuides();
                    updateSymmetry();
                }
                return false;
            }
        });
        mSketchViewContainer.addView(mSketchView, 0);
        mFragmentView.setVisibility(View.VISIBLE);

        mUndoTool.setEnabled(mUndoManager.canUndo());
        mRedoTool.setEnabled(mUndoManager.canRedo());
        mSelectTool.setEnabled(mSketchView.hasSelectableLayer());
        mToolbarContainer.setVisibility(mIsFullScreen ? View.INVISIBLE : View.VISIBLE);

        // Scroll events over the toolbar are taken only while a tool detail is open.
        mToolbarContainer.setOnGenericMotionListener((view, motionEvent) -> {
            if (motionEvent.getActionMasked() == MotionEvent.ACTION_SCROLL) {
                Tool tool = mToolDetails.getCurrentTool();
                return tool != null;
            }
            return false;
        });
        // A touch on the toolbar area closes a tool that wants to be closed by outside touches and
        // is then consumed.
        mToolbarContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Tool tool = mToolDetails.getCurrentTool();
                if (tool != null && tool.shouldCancelOnTouchOutside()) {
                    mToolDetails.closeCurrentTool();
                    return true;
                }
                return false;
            }
        });

        // If the done screen is still present, as after recreation, the toolbars stay slid out.
        if (getFragmentManager().findFragmentByTag(DoneFragment.TAG) != null) {
            slideOutToolbars();
        }

        mPipetteView = null;

        mLayerToolView.setSketch(mSketch, mUndoManager);
        mLayerToolView.setListener(new LayerToolView.LayerToolListener() {
            @Override
            public void onTransformLayer(Layer layer) {
                // Only selectable layers can enter transform mode from the layer panel.
                if (layer.isSelectable()) {
                    mSketchView.startSelectObjectMode(mSketch.indexOfLayer(layer));
                }
            }

            @Override
            public void onLayerSelected(Layer layer) {
                // Picking the background row opens or closes the background tool instead.
                if (layer == mSketch.getBackgroundLayer()) {
                    mBackgroundTool.toggleToolDetails();
                }
            }
        });
    }

    // Shows the zoom panel while zooming or when the sketch does not fit the view outside
    // full screen. Outside full screen, hiding is delayed a bit.
    private void updateZoomPanel() {
        // Example: not zooming, sketch larger than the view and not full screen gives VISIBLE; in
        // full screen and not zooming it gives GONE, applied at once.
        int visibility = ((mIsZooming || (!mSketchView.doesSketchFitView() && !mIsFullScreen))
                ? View.VISIBLE : View.GONE);

        if (visibility != mZoomPanel.getVisibility()) {
            if (visibility == View.GONE && !mIsFullScreen) {
                // Outside full screen, hiding waits 500 ms and is skipped if a new zoom started in
                // the meantime.
                mZoomPanel.postDelayed(() -> {
                        if (!mIsZooming) {
                            mZoomPanel.setVisibility(View.GONE);
                        }}, 500);
            } else {
                mZoomPanel.setVisibility(visibility);
            }
        }
        // Zoom value and rotation are refreshed even when visibility does not change.
        mZoomPanel.setZoom(mSketchView.getZoomFactor());
        mZoomPanel.setRotation(mSketchView.getCanvasRotation());
        mZoomPanel.setRotationVisibility(mSketchView.isCanvasRotationEnabled());
    }

    // Updates all content that depends on the view, sketch and zoom matrix.
    private void updateGuides() {
        updateEllipseGuide();
        updateRuler();
        updateSelectionTool();
    }

    // Creates or updates the ruler from the ruler matrix and the current zoom matrix.
    private void updateRuler() {
        // Does nothing unless the ruler is shown and a view exists.
        if (mRulerView == null || mSketchView == null) {
            return;
        }
        Matrix rulerMatrix = new Matrix();
        if (mRulerMatrix == null) {
            mRulerMatrix = getDefaultRulerMatrix();
        }
        // The ruler matrix is applied first and then the inverse of the view's zoom matrix,
        // turning screen placement into sketch coordinates for the stroke filter.
        rulerMatrix.postConcat(mRulerMatrix);

        Matrix zoomMatrix = new Matrix();
        Matrix invZoomMatrix = new Matrix();
        mSketchView.getZoomMatrix(zoomMatrix);
        zoomMatrix.invert(invZoomMatrix);
        rulerMatrix.postConcat(invZoomMatrix);

        if (mRuler == null) {
            // The snap proximity comes from resources and is only read when the ruler is first
            // built.
            mRuler = new DoubleSidedRuler(rulerMatrix, getResources().getDimensionPixelSize(R.dimen.ruler_snap_proximity));
        } else {
            mRuler.setMatrix(rulerMatrix);
        }
    }

    // Updates the ellipse guide from the guide view and the current zoom.
    private void updateEllipseGuide() {
        // Does nothing unless the ellipse guide is shown and a view exists.
        if (mEllipseGuideView == null || mSketchView == null) {
            return;
        }

        if (mEllipseGuide == null) {
            mEllipseGuide = new EllipseGuide();
        }

        Matrix zoomMatrix = new Matrix();
        mSketchView.getZoomMatrix(zoomMatrix);

        Matrix invZoomMatrix = new Matrix();
        zoomMatrix.invert(invZoomMatrix);

        Matrix ellipseMatrix = new Matrix(invZoomMatrix);
        // Pre-operations apply in reverse order: the unit shape is scaled to the two radii,
        // rotated, moved to the center and then mapped through the inverse zoom. The rotation is
        // converted from radians: 0.5 rad is about 28.6 degrees.
        ellipseMatrix.preTranslate(mEllipseGuideView.getCenterX(), mEllipseGuideView.getCenterY());
        ellipseMatrix.preRotate(mEllipseGuideView.getRotation() * 180 / (float) Math.PI);
        ellipseMatrix.preScale(mEllipseGuideView.getRadiusX(), mEllipseGuideView.getRadiusY());
        mEllipseGuide.setMatrix(ellipseMatrix);

        // Snap distance in sketch units: 24 px at zoom 2 becomes 12, so the snap feels the same on
        // screen at any zoom.
        float stickyDistance = getResources().getDimensionPixelSize(R.dimen.ellipse_guide_snap_distance) / mSketchView.getZoomFactor();
        mEllipseGuide.setStickyDistance(stickyDistance);

        // The guide replaces any other stroke filter; initiateEllipseGuide has already dismissed
        // the ruler.
        mBrushManager.setStrokeFilter(mEllipseGuide);
    }

    // Repositions the selection tool if it holds a valid selection.
    private void updateSelectionTool() {
        // Nothing is moved unless the tool is open with a valid selection.
        if (mSelectionToolView == null || !mSelectionToolView.hasValidSelection()) {
            return;
        }

        mSelectionToolView.updatePosition();
    }

    // Resets the zoom so that the sketch is centered and fits the space left by the toolbars.
    private void resetZoom(boolean animated) {
        Resources resources = getResources();
        Point fragmentSize = new Point(mSketchView.getWidth(),
                mSketchView.getHeight());
        Matrix resetZoomMatrix = new Matrix();
        // When the view is exactly the sketch size, the zoom matrix stays as identity and only the
        // snap distance is set.
        if (fragmentSize.x == mSketch.getWidth() && fragmentSize.y == mSketch.getHeight()) {
            mSketchView.setSnapDistance(resources.getDimensionPixelSize(R.dimen.toolbar_size));
        } else {
            float scaleX, scaleY, width, height;
            // Room is reserved on both sides along the toolbar axis. Example: a 1080x1920 view,
            // horizontal toolbars, toolbar 56 plus margin 16 reserves 144, leaving 1080x1776; for
            // a 1080x1920 sketch, scaleX is 1 and scaleY is 0.925, so the scale is 0.925.
            int backgroundSize = resources.getDimensionPixelSize(R.dimen.toolbar_size)
                    + resources.getDimensionPixelSize(R.dimen.standard_medium_margin);
            backgroundSize *= 2;
            if (mToolbar1.getOrientation() == LinearLayout.HORIZONTAL) {
                width = fragmentSize.x;
                height = fragmentSize.y - backgroundSize;
            } else {
                width = fragmentSize.x - backgroundSize;
                height = fragmentSize.y;
            }
            scaleX = width / mSketch.getWidth();
            scaleY = height / mSketch.getHeight();
            float scale = Math.min(scaleX, scaleY);
            // The unscaled sketch is centered first, and scaling around the view center keeps it
            // centered at the new scale.
            float translateX = (fragmentSize.x - mSketch.getWidth()) / 2f;
            float translateY = (fragmentSize.y - mSketch.getHeight()) / 2f;

            resetZoomMatrix.setTranslate(translateX, translateY);
            resetZoomMatrix.postScale(scale, scale, fragmentSize.x / 2f, fragmentSize.y / 2f);
        }
        // Either way, guides, symmetry and the zoom panel are refreshed from the final matrix,
        // after the animation when animated.
        if (animated) {
            mSketchView.smoothZoomTo(resetZoomMatrix, new Runnable() {
                @Override
                public void run() {
                    updateGuides();
                    updateSymmetry();
                    updateZoomPanel();
                }
            });
        } else {
            mSketchView.setZoomMatrix(resetZoomMatrix);
            updateGuides();
            updateSymmetry();
            updateZoomPanel();
        }
        // Marks the zoom as default, so a rebuilt view resets instead of keeping it.
        mIsDefaultZoom = true;
    }

    private BackgroundLayer getBackground() {
        return (mSketch != null ? mSketch.getBackgroundLayer() : null);
    }

    private void setupToolbar(ViewGroup fragmentView) {
        LayoutTransition layoutTransition = new LayoutTransition();
        // Disappearing views animate at once; appearing ones start after a delay.
        layoutTransition.setStartDelay(LayoutTransition.DISAPPEARING, 0L);
        layoutTransition.setStartDelay(LayoutTransition.APPEARING, TOOLBAR_ANIMATION_DELAY);
        layoutTransition.setDuration(LayoutTransition.DISAPPEARING, TOOLBAR_ANIMATION_TIME);
        layoutTransition.setDuration(LayoutTransition.APPEARING, TOOLBAR_ANIMATION_TIME);
        mFragmentView.setLayoutTransition(layoutTransition);

        mToolbarContainer = fragmentView.findViewById(R.id.toolbar_container);
        mToolDetails = mToolbarContainer.findViewById(R.id.tools_detailed_view);
        mToolbarWrapper1 = mToolbarContainer.findViewById(R.id.toolbar_wrapper1);
        mToolbarWrapper2 = mToolbarContainer.findViewById(R.id.toolbar_wrapper2);
        mToolbarWrapperSymmetry = mToolbarContainer.findViewById(R.id.toolbar_wrapper_symmetry);
        mToolbar1 = mToolbarContainer.findViewById(R.id.toolbar1);
        mToolbar2 = mToolbarContainer.findViewById(R.id.toolbar2);
        mToolbarSymmetry = mToolbarContainer.findViewById(R.id.toolbar_symmetry);
        mToolbarSymSlider = mToolbarContainer.findViewById(R.id.toolbar_slider);

        mToolbar1.setViewState(mSketchViewState);
        mToolbar2.setViewState(mSketchViewState);
        mToolbarSymmetry.setViewState(mSketchViewState);

        // In multi-window or portrait, the symmetry toolbar takes the second wrapper's color mode;
        // otherwise it takes its own wrapper's.
        if (SystemUIUtils.isInMultiWindowMode(getActivity())
                || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mToolbar1.setColorMode(mToolbarWrapper1.getColorMode());
            mToolbar2.setColorMode(mToolbarWrapper2.getColorMode());
            mToolbarSymmetry.setColorMode(mToolbarWrapper2.getColorMode());
        } else {
            mToolbar1.setColorMode(mToolbarWrapper1.getColorMode());
            mToolbar2.setColorMode(mToolbarWrapper2.getColorMode());
            mToolbarSymmetry.setColorMode(mToolbarWrapperSymmetry.getColorMode());
        }

        // When a tool detail opens or closes, the store fragment follows the sticker tool, the
        // done icon switches between exit and done, and an unpinned layer sheet closes unless the
        // layer tool itself is the one now shown.
        mToolDetails.setToolDetailedViewStateListener(new ToolsDetailedView.ToolDetailedViewStateListener() {
            @Override
            public void onDetailViewStateChanged(boolean isVisible) {
                handleStickerToolViewState(isVisible);
                setDoneButtonIcon(isVisible);
                if (mLayerTool != null
                        && mToolDetails.getCurrentTool() != mLayerTool  // Ensure the new current tool isn't layers
                        && !mLayerTool.isPinned()) {
                    mLayerTool.hide();
                }
            }
        });

        mActionModeToolbarContainer = fragmentView.findViewById(R.id.action_mode_toolbar_container);
        mActionModeToolDetails = mActionModeToolbarContainer.findViewById(R.id.action_mode_tools_detailed_view);
        mActionModeToolbar = mActionModeToolbarContainer.findViewById(R.id.action_mode_toolbar);
        mActionModeSelectToolbar = mActionModeToolbarContainer.findViewById(R.id.action_mode_select_toolbar);
        ToolbarWrapper mActionModeToolbarWrapper = mActionModeToolbarContainer.findViewById(R.id.action_mode_toolbar_wrapper);
        mActionModeToolbar.setColorMode(mActionModeToolbarWrapper.getColorMode());

        // The main tools are built first, then the action mode sliders and selection buttons.
        addTools();
        addActionModeTools();
    }

    private void slideOutToolbars() {
        mToolbarWrapper1.slideOut();
        mToolbarWrapper2.slideOut();
        // The symmetry wrapper is checked for null because findViewById returns null when the
        // inflated layout has no such view.
        if (mToolbarWrapperSymmetry != null) {
            mToolbarWrapperSymmetry.slideOut();
        }
    }

    private void slideInToolbars() {
        mToolbarWrapper1.slideIn();
        mToolbarWrapper2.slideIn();
        if (mToolbarWrapperSymmetry != null) {
            mToolbarWrapperSymmetry.slideIn();
        }
    }

    /**
     * The exit icon shows while a tool detail is open or the symmetry slider is visible, and the
     * done icon otherwise; before addTools builds the done tool this does nothing.
     */
    private void setDoneButtonIcon(boolean isVisible) {
        if (mDoneTool != null) {
            int iconRes;
            if (isVisible || mToolbarSymSlider.getVisibility() == View.VISIBLE) {
                iconRes = R.drawable.sketch_ab_exit;
            } else {
                iconRes = R.drawable.sketch_ab_done;
            }
            mDoneTool.setIcon(iconRes);
        }
    }


    /**
     * A brush change alters the ruler offsets, which depend on brush width, so guides and symmetry
     * are rebuilt.
     */
    private BrushPickerTool.BrushPickerListener mBrushPickerListener = new BrushPickerTool.BrushPickerListener() {
        @Override
        public void onSettingChanged() {
            updateGuides();
            updateSymmetry();
        }
    };


    /**
     * Toolbar1 holds the drawing tools in this order; toolbar2 holds done, select, undo, redo,
     * layers and full screen; the symmetry toolbar holds the symmetry types and edge toggles.
     */
    private void addTools() {
        addBrushTool(mToolbar1);
        addBackgroundTool(mToolbar1);
        addTextTool(mToolbar1);
        addStickerTool(mToolbar1);
        addImageTool(mToolbar1);
        addMiscTool(mToolbar1);

        mDoneTool = new SimpleTool("DoneTool", R.drawable.sketch_ab_done, R.string.editor_tool_done) {
            @Override
            protected void onActionViewClick(View v) {
                // The done button works in stages: it first closes an open tool detail, then
                // leaves the symmetry slider, and only then starts done().
                if (mToolDetails.getCurrentTool() != null) {
                    mToolDetails.closeCurrentTool();
                } else if (mToolbarSymSlider.getVisibility() == View.VISIBLE) {
                    mToolbarSymSlider.setVisibility(View.GONE);
                    mToolbarSymmetry.setVisibility(View.VISIBLE);
                    mSymmetryView.showHandles(false);
                    setDoneButtonIcon(false);
                } else {
                    done();
                }
            }
        };
        mToolbar2.addTool(mDoneTool);

        mSelectTool = new SimpleTool("SelectTool", R.drawable.sketch_ab_select, R.string.editor_tool_transform) {
            @Override
            protected void onActionViewClick(View v) {
                // The select button toggles select-object mode on the view.
                if (mSketchView.inSelectMode()) {
                    mSketchView.endSelectObjectMode();
                } else {
                    mSketchView.startSelectObjectMode();
                    Analytics.sendEvent("sketch_menu", "select_mode_btn");
                }
            }
        };
        mToolbar2.addTool(mSelectTool);

        mUndoTool = new SimpleTool("UndoTool", R.drawable.sketch_ab_undo, R.string.editor_tool_undo) {
            @Override
            protected void onActionViewClick(View v) {
                mUndoManager.undo();
            }
        };
        mToolbar2.addTool(mUndoTool);

        mRedoTool = new SimpleTool("RedoTool", R.drawable.sketch_ab_redo, R.string.editor_tool_redo) {
            @Override
            protected void onActionViewClick(View v) {
                mUndoManager.redo();
            }
        };
        mToolbar2.addTool(mRedoTool);

        mLayerTool = new LayerTool();
        mToolbar2.addTool(mLayerTool);

        mFullscreenTool = new SimpleTool("FullscreenTool", R.drawable.ic_editor_fold_light, R.string.editor_tool_hide) {
            @Override
            protected void onActionViewClick(View v) {
                toggleFullscreen();
            }
        };
        mToolbar2.addTool(mFullscreenTool);

        // Each symmetry type sets itself active with clicked set to true and deactivates the other
        // two. Choosing mirror also disables its own button, and the other two enable it again, so
        // mirror cannot be toggled off by a second tap.
        mMirrorTool = new ToggleTool(mContext, mToolDetails, "MirrorTool", R.drawable.ic_toolbar_mirror_light,
                R.drawable.ic_toolbar_mirror_active, R.string.editor_tool_mirror,
                R.string.editor_tool_mirror, true) {
            @Override
            protected void onActionViewClick(View v) {
                super.onActionViewClick(v);
                setSymmetryTools(SymmetryHolder.SymmetryType.MIRROR, true);
                mKaleidoscopeTool.setActive(false);
                mRotationTool.setActive(false);
                mMirrorTool.setEnabled(false);
            }
        };
        mToolbarSymmetry.addTool(mMirrorTool);

        mKaleidoscopeTool = new ToggleTool(mContext, mToolDetails, "KaleidoscopeTool", R.drawable.ic_toolbar_kaleidoscope_light,
                R.drawable.ic_toolbar_kaleidoscope_active, R.string.editor_tool_kaleidoscope,
                R.string.editor_tool_kaleidoscope, true) {
            @Override
            protected void onActionViewClick(View v) {
                super.onActionViewClick(v);
                setSymmetryTools(SymmetryHolder.SymmetryType.KALEIDOSCOPE, true);
                mMirrorTool.setActive(false);
                mRotationTool.setActive(false);
                mMirrorTool.setEnabled(true);
            }
        };
        mToolbarSymmetry.addTool(mKaleidoscopeTool);

        mRotationTool = new ToggleTool(mContext, mToolDetails, "RotationTool", R.drawable.ic_toolbar_kaleidoscope_rotation_light,
                R.drawable.ic_toolbar_kaleidoscope_rotation, R.string.editor_tool_rotation,
                R.string.editor_tool_rotation, true) {
            @Override
            protected void onActionViewClick(View v) {
                super.onActionViewClick(v);
                setSymmetryTools(SymmetryHolder.SymmetryType.ROTATION, true);
                mMirrorTool.setActive(false);
                mKaleidoscopeTool.setActive(false);
                mMirrorTool.setEnabled(true);
            }
        };
        mToolbarSymmetry.addTool(mRotationTool);

        mEdgeTool = new ToggleTool(mContext, mToolDetails, "EdgeTool", R.drawable.ic_editor_symmetry_off_light,
                R.drawable.ic_editor_symmetry_on_light, R.string.editor_tool_outside_edges,
                R.string.editor_tool_within_edges, false) {
            @Override
            protected void onActionViewClick(View v) {
                super.onActionViewClick(v);
                // Clipping strokes to the symmetry edges follows the toggle's new state.
                mBrushManager.setSymmetryClippingEnabled(this.isActive());
            }
        };
        mToolbarSymmetry.addTool(mEdgeTool);

        mEdgeVisibilityTool = new ToggleTool(mContext, mToolDetails, "EdgeVisibilityTool",
                R.drawable.ic_toolbar_symmetry_visibility_light, R.drawable.ic_toolbar_symmetry_visibility_off_light,
                R.string.editor_tool_hide_guide, R.string.editor_tool_show_guide, false) {
            @Override
            protected void onActionViewClick(View v) {
                super.onActionViewClick(v);
                // An active toggle hides the symmetry guide; inactive shows it.
                mSymmetryView.setVisibility(isActive()
                        ? View.GONE
                        : View.VISIBLE);
            }
        };
        mToolbarSymmetry.addTool(mEdgeVisibilityTool);

        mSlider = (SliderControlView) mToolbarSymSlider.findViewById(R.id.progress_bar);
        mSlider.setOnSliderControlListener(new SliderControlView.OnSliderControlListener() {
            @Override
            public void onStartTrackingTouch(int progress) {

            }

            @Override
            public void onStopTrackingTouch(int progress) {
            }

            @Override
            public void onProgressChanged(int value, boolean fromUser, boolean fromInput) {
                // Only user moves change the rotation count, so setProgress calls in
                // setSymmetryTools do not feed back into the holder.
                if (fromUser) {
                    mSymmetryHolder.setRotationCount(value);
                    mSymmetryView.update();
                }
            }
        });

        mSliderConfirm = (ImageButton) mToolbarSymSlider.findViewById(R.id.progress_confirm_button);
        mSliderConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming leaves edit mode, brings back the symmetry buttons and hides the
                // guide handles.
                mIsSymmetryEditMode = false;
                mToolbarSymSlider.setVisibility(View.GONE);
                mToolbarSymmetry.setVisibility(View.VISIBLE);
                mSymmetryView.showHandles(false);
                setDoneButtonIcon(mToolDetails.getCurrentTool() != null);
            }
        });
    }

    /**
     * Applies a symmetry type to the holder, guide and brush, then chooses the button row or the
     * rotation slider. Example: a range of 2 to 12 after a click shows the slider at the current
     * count with the exit icon; a fixed count, or a call with clicked false, shows the buttons,
     * with handles only for a fixed count.
     */
    private void setSymmetryTools(SymmetryHolder.SymmetryType type, boolean clicked) {
        mSymmetryHolder.setActiveSymmetry(type);
        Symmetry symmetry = mSymmetryHolder.getActiveSymmetry();
        mSymmetryView.setSymmetry(symmetry);
        mBrushManager.setSymmetry(symmetry);

        // the rotation slider is only offered when the symmetry allows more than one rotation count
        if (symmetry.minRotationCount == symmetry.maxRotationCount || !clicked) {
            mToolbarSymmetry.setVisibility(View.VISIBLE);
            mToolbarSymSlider.setVisibility(View.GONE);
            mSymmetryView.showHandles(symmetry.minRotationCount == symmetry.maxRotationCount);
        } else {
            mToolbarSymmetry.setVisibility(View.GONE);
            mToolbarSymSlider.setVisibility(View.VISIBLE);
            mDoneTool.setIcon(R.drawable.sketch_ab_exit);
            mSymmetryView.showHandles(true);
        }

        // The slider range and value always follow the active symmetry, even while the slider is
        // hidden.
        mSlider.setRange(symmetry.minRotationCount, symmetry.maxRotationCount);
        mSlider.setProgress(symmetry.rotationCount);

        // initiateSymmetry passes this back in, so symmetry reopens in the state it was left.
        mIsSymmetryEditMode = clicked;
    }

    private void addActionModeTools() {
        // One listener serves all four sliders and switches on the tool name, so the names given
        // to withName below must match these case labels. Hue, saturation and brightness also
        // switch the layer's effects on; opacity does not. An index of -1 means no layer is
        // selected, and the change is ignored.
        SingleSliderTool.OnValueChangedListener o = new SingleSliderTool.OnValueChangedListener() {
            @Override
            public void onValueChanged(SingleSliderTool tool, int newValue) {
                int currentLayerIndex = mSketchView.getSelectedLayerIndex();
                if (currentLayerIndex > -1) {
                    Layer layer = mSketch.getLayer(currentLayerIndex);
                    switch (tool.getToolName()) {
                        case "Opacity":
                            layer.setOpacity(newValue);
                            break;
                        case "Hue":
                            layer.setHue(newValue);
                            layer.setEffectsEnabled(true);
                            break;
                        case "Saturation":
                            layer.setSaturation(newValue);
                            layer.setEffectsEnabled(true);
                            break;
                        case "Brightness":
                            layer.setBrightness(newValue);
                            layer.setEffectsEnabled(true);
                            break;
                    }
                    mSketchView.invalidate();
                }
            }
        };

        // Opacity runs from 0 to 255 and is shown as a percentage, so 128 shows about 50%; the
        // signed ranges below snap to their middle value of zero.
        mOpacityTool = SingleSliderTool.builder(mContext, mActionModeToolDetails).withIcon(R.drawable.ic_editor_opacity)
                .withLabel(R.string.sketch_image_alpha).withName("Opacity").withRange(0,
                        255).withSnapToMidPoint(false).withShowAsPercentage(true).withListener(o).build();

        mHueTool = SingleSliderTool.builder(mContext, mActionModeToolDetails).withIcon(R.drawable.ic_editor_hue)
                .withLabel(R.string.sketch_image_hue).withName("Hue").withRange(-180,
                        180).withSnapToMidPoint(true).withShowAsPercentage(false).withListener(o).build();

        mSaturationTool = SingleSliderTool.builder(mContext, mActionModeToolDetails).withIcon(R.drawable.ic_editor_saturation)
                .withLabel(R.string.sketch_image_saturation).withName("Saturation").withRange(-100,
                        100).withSnapToMidPoint(true).withShowAsPercentage(false).withListener(o).build();

        mBrightnessTool = SingleSliderTool.builder(mContext, mActionModeToolDetails).withIcon(R.drawable.ic_editor_brightness)
                .withLabel(R.string.sketch_image_brightness).withName("Brightness").withRange(-128,
                        128).withSnapToMidPoint(true).withShowAsPercentage(false).withListener(o).build();

        mActionModeToolbar.addTool(mOpacityTool);
        mActionModeToolbar.addTool(mHueTool);
        mActionModeToolbar.addTool(mSaturationTool);
        mActionModeToolbar.addTool(mBrightnessTool);

        // Duplicate, cut and clear differ only in the CopyPasteAction type each carries.
        mSelectionCopyTool = new CopyPasteTool(CopyPasteAction.Type.COPY_AND_PASTE, R.drawable.ic_content_copy_32dp_dark,
                R.string.sketch_duplicate);
        mSelectionCutTool = new CopyPasteTool(CopyPasteAction.Type.CUT_AND_PASTE, R.drawable.ic_editor_cut_dark, R.string.sketch_cut);
        mSelectionClearTool = new CopyPasteTool(CopyPasteAction.Type.CUT, R.drawable.ic_editor_clear_dark, R.string.sketch_dlg_clear_button);

        mActionModeSelectToolbar.addTool(mSelectionCopyTool);
        mActionModeSelectToolbar.addTool(mSelectionCutTool);
        mActionModeSelectToolbar.addTool(mSelectionClearTool);

    }

    private void updateContextToolValues(Layer layer) {
        mOpacityTool.setValue(layer.getOpacity());
        mHueTool.setValue(layer.getHue());
        mSaturationTool.setValue(layer.getSaturation());
        mBrightnessTool.setValue(layer.getBrightness());
    }

    /**
     * "Save as new" is offered only when editing an existing sketch; items are handled by
     * onOptionsItemSelected like the activity menu.
     */
    private void showDoneMenu(View view) {
        PopupMenu popup = new PopupMenu(getActivity(), view);
        popup.inflate(R.menu.done_options);
        popup.getMenu().findItem(R.id.menu_editor_sketch_save_as_new).setVisible(isEditingExisting());
        popup.show();

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return SketchEditorFragment.this.onOptionsItemSelected(item);
            }
        });
    }

    /**
     * Needs mSketch to be set; a sketch with a parent does not count as existing, so it gets the
     * new-sketch done screen.
     */
    private boolean isEditingExisting() {
        return mMode == Mode.OPEN && !mSketch.getMetadata().hasParent();
    }

    private boolean isFacebookMessenger() {
        return mMode == Mode.FB_MESSENGER_NEW || mMode == Mode.FB_MESSENGER_COLLAB;
    }

    /**
     * Same test as in close(): something is worth saving only for a bound service and a sketch
     * that is temporary or dirty.
     */
    private boolean shouldSave() {
        return mSketch != null &&
                mBoundToService &&
                (mSketch.getMetadata().isTemp() || mSketch.isDirty());
    }

    /**
     * With nothing to save, the editor is discarded right away; CREATE_IMAGE closes directly.
     * Otherwise the toolbars and helpers are hidden, the done screen is added, and the sketch is
     * animated into the space between its margins.
     */
    private void done() {
        if (!shouldSave()) {
            discard();
            return;
        }
        if (mMode == Mode.CREATE_IMAGE) {
            close();
        } else {
            mLayerTool.hide();
            mToolOverlay.setVisibility(View.GONE);
            slideOutToolbars();

            mSketchView.hideHelperElements(true);

            // Priority for the done screen: messenger modes, then legacy collaboration, then
            // editing an existing sketch, then new.
            DoneFragment fragment = DoneFragment.newInstance(
                    isFacebookMessenger() ? DoneFragment.DoneMode.SEND_TO_FB_MESSENGER :
                            mIsLegacyCollaboration ? DoneFragment.DoneMode.COLLABORATION :
                                    isEditingExisting() ? DoneFragment.DoneMode.EDIT_EXISTING :
                                            DoneFragment.DoneMode.NEW);

            // Saved so dismissDoneMode can return to this zoom.
            mSketchView.getZoomMatrix(mZoomMatrix);

            fragment.setListener(mDoneListener);

            Resources res = getResources();
            float topMargin = res.getDimension(R.dimen.done_mode_top_margin);
            float bottomMargin = res.getDimension(R.dimen.done_mode_bottom_margin);
            float doneHorizontalMargin = res.getDimension(R.dimen.done_mode_horizontal_margin);

            float fullWidth = mFragmentView.getWidth() - doneHorizontalMargin * 2;
            float fullHeight = mFragmentView.getHeight() - topMargin - bottomMargin;

            // Example: a 1080x1920 view with 32 horizontal margin, 200 top and 400 bottom leaves
            // 1016x1320; for a 1080x1920 sketch the scale is min(0.9407, 0.6875) = 0.6875, dx is
            // (1080 - 742.5) / 2 = 168.75 and dy is 200.
            float widthScale = fullWidth / mSketch.getWidth();
            float heightScale = fullHeight / mSketch.getHeight();

            float scale = Math.min(widthScale, heightScale);
            float dx = (mFragmentView.getWidth() - (((float) mSketch.getWidth()) * scale)) / 2.0f;
            float dy = topMargin + (mFragmentView.getHeight() - topMargin - bottomMargin -
                    mSketch.getHeight() * scale) / 2.0f;

            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate(dx, dy);
            mSketchView.smoothZoomTo(matrix, null);

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.animator.enter, R.animator.leave);
            ft.add(R.id.fragment_place_holder, fragment, DoneFragment.TAG).commit();
        }
    }

    /**
     * Returns true only when a done screen was removed, which onBackPressed relies on. The tool
     * overlay is made visible even when no done screen exists. The sketch animates back to the
     * saved zoom, and the toolbars slide in after 150 ms.
     */
    private boolean dismissDoneMode() {
        mToolOverlay.setVisibility(View.VISIBLE);

        FragmentManager fm = getFragmentManager();
        Fragment frag = fm.findFragmentByTag(DoneFragment.TAG);
        if (frag != null) {
            fm.beginTransaction().setCustomAnimations(R.animator.enter, R.animator.leave).remove(frag).commit();
            if (mSketchView != null) {
                mSketchView.smoothZoomTo(mZoomMatrix, () -> mSketchView.hideHelperElements(false));
            }

            mFragmentView.postDelayed(this::slideInToolbars, 150);
            return true;
        }

        return false;
    }

    /**
     * Adds local, uuid and parent ids, then the structural info of the background and of each
     * layer, to the editor analytics.
     */
    private void logEditorAnalytics(Sketch sketch) {
        if (sketch != null) {
            SketchMetadata metadata = sketch.getMetadata();
            mEditorAnalytics.addSketchIds("local", String.valueOf(metadata.getId()));
            mEditorAnalytics.addSketchIds("uuid", metadata.getUuid());
            mEditorAnalytics.addSketchIds("parent_uuid", metadata.getParentUuid());

            logEditorAnalyticsLayer(sketch.getBackgroundLayer());
            for (int i = 0; i < sketch.getLayerCount(); i++) {
                logEditorAnalyticsLayer(sketch.getLayer(i));
            }
        }
    }

    private void logEditorAnalyticsLayer(Layer layer) {
        // Layers with no analytics info are skipped.
        if (StringUtils.isNotEmpty(layer.getAnalyticsInfo())) {
            mEditorAnalytics.addStructuralCounts(layer.getAnalyticsInfo());
        }
    }

    /**
     * The first texture combined with the sketch's initial color forms the default background.
     */
    private void initBackground(Sketch sketch) {
        Texture texture = mTextureManager.getTexture(0);
        int color = sketch.getInitialSketchColor();
        sketch.setBackgroundLayer(new TextureLayer(sketch.getNewIndex(), texture, color, sketch.getWidth(),
                sketch.getHeight()));
    }

    private void addBrushTool(Toolbar toolbar) {
        toolbar.addTool(new BrushPickerTool(mContext, mToolDetails, mBrushPickerListener, mBrushManager, mPipette));
    }


    /**
     * mBackgroundTool must be assigned before updateBackgroundSelection, which reads it; at this
     * point there is usually no sketch, so the defaults are applied.
     */
    private void addBackgroundTool(Toolbar toolbar) {
        mBackgroundTool = new BackgroundTool(mContext, mToolDetails, mBackgroundPickerListener, mTextureManager, mPipette);
        updateBackgroundSelection();
        toolbar.addTool(mBackgroundTool);
    }

    /**
     * Syncs the background tool with the sketch's background layer. Without one, the current color
     * is kept when a sketch exists and the constant default is used when none does; alpha becomes
     * 128 and the first texture is selected.
     */
    private void updateBackgroundSelection() {
        BackgroundLayer backgroundLayer = getBackground();
        if (backgroundLayer != null) {
            mBackgroundTool.setSelectedColor(backgroundLayer.getColor());
            mBackgroundTool.setSelectedAlpha(backgroundLayer.getTextureAlpha());
            mBackgroundTool.setSelectedTexture(backgroundLayer.getTexture().id);
        } else {
            mBackgroundTool.setSelectedColor(mSketch != null ? mBackgroundTool.getSelectedColor() : -65795);
            mBackgroundTool.setSelectedAlpha(128);
            mBackgroundTool.setSelectedTexture(mTextureManager.getTexture(0).id);
        }
    }

    private void addTextTool(Toolbar toolbar) {
        Tool textTool = new SimpleTool("TextTool", R.drawable.sketch_ab_text_tools, R.string.editor_tool_text) {

            @Override
            protected void onActionViewClick(View view) {
                // Nothing happens without a sketch and view, or while the view is in select mode.
                if (mSketch == null || mSketchView == null || mSketchView.inSelectMode()) {
                    return;
                }

                Resources res = SketchEditorFragment.this.mContext.getResources();
                float defaultSize = res.getDimension(R.dimen.text_size_default);
                float minSize = res.getDimension(R.dimen.text_size_min);

                // Scale the default size by the zoom, but never go below the minimum size
                float textSize = Math.max(minSize, defaultSize / mSketchView.getZoomFactor());

                TextLayer textLayer = new TextLayer(SketchEditorFragment.this.mContext,
                                                mSketch.getNewIndex(),
                                                mSketch.getWidth(),
                                                mSketch.getHeight(),
                                                true,
                                                textSize);
                // The text box is clipped to the visible part of the sketch, so it appears where
                // the user is looking.
                textLayer.setClipBounds(mSketchView.getViewportRect());
                addLayer(textLayer);
                mLayerToolView.update();
                Analytics.sendEvent("text", "insert textlayer");
            }

            @Override
            protected boolean shouldInhibitDoubleClick() {
                return true;
            }
        };

        toolbar.addTool(textTool);
    }

    private void addStickerTool(Toolbar toolbar) {
        Tool tool;

        mStickerTool = new StickerTool(mContext, mToolDetails);
        mStickerTool.setListener(new StickerTool.StickerToolListener() {
            @Override
            public void onStickerPicked(Sticker sticker) {
                insertSticker(sticker);
            }
        });
        tool = mStickerTool;
        toolbar.addTool(tool);

        // Show sticker tool once if the editor was called for a specific sticker pack
        if (mActivity.getIntent().hasExtra("sketch:ContentStoreActivity:stickerPack") && !mStickerToolShown) {
            mStickerToolShown = true;
            mStickerTool.toggleToolDetails();
        }
    }

    /**
     * Shows, hides, adds or removes the store fragment inside the sticker tool view,
     * depending on whether the sticker tool is the current tool.
     *
     * @param show whether the store fragment should be shown
     */
    private void handleStickerToolViewState(boolean show) {
        // toolActive is 1 when the current tool's name is contained in "StickerTool", and 0
        // otherwise.
        int toolActive = (mToolDetails.getCurrentTool() != null && "StickerTool".contains(mToolDetails.getCurrentTool().getToolName())) ? 1 : 0;
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        StoreFragment storeFragment = (StoreFragment) fragmentManager.findFragmentByTag("sketch:store:tag");

        // A store fragment whose view has no parent is removed and set to null, so it is rebuilt
        // below for the current container.
        if (storeFragment != null && storeFragment.getView() != null) {
            if (storeFragment.getView().getParent() == null)  {
                fragmentManager.beginTransaction().remove(storeFragment).commit();
                storeFragment = null;
            } else if (show || toolActive == 0) {
                fragmentManager.beginTransaction().hide(storeFragment).commit();
            }
        }

        // For an active sticker tool, an existing store fragment is shown when hidden and asked
        // for, and hidden in every other case. A missing one is created in the sticker tool's
        // detail view with config 9 when details are not forced into a sheet and the device is
        // landscape or the view's height is not MATCH_PARENT, and with 1 otherwise.
        if (toolActive != 0) {
            if (storeFragment != null) {
                if (storeFragment.isHidden() && show) {
                    fragmentManager.beginTransaction().show(storeFragment).commit();
                } else {
                    fragmentManager.beginTransaction().hide(storeFragment).commit();
                }
            } else {
                int currentConfig;
                ViewGroup.LayoutParams params = mStickerTool.getToolDetailedView().getLayoutParams();
                currentConfig = (!mToolDetails.shouldForceAsSheet() && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE || params.height != ViewGroup.LayoutParams.MATCH_PARENT)) ? 9 : 1;

                storeFragment = StoreFragment.newInstance(currentConfig, mActivity.getIntent().getStringExtra("sketch:ContentStoreActivity:stickerPack"));
                fragmentManager.beginTransaction().add(mStickerTool.getToolDetailedView().getId(), storeFragment, "sketch:store:tag").commit();
                storeFragment.setListener(this);
            }
        }
    }

    private void addImageTool(Toolbar toolbar) {
        ImageTool.ImageToolListener imageListener = new ImageTool.ImageToolListener() {

            @Override
            public void onPhotoSelected() {
                // Tool details are closed before the camera or album opens; results come back
                // under the layer request codes, not the background ones.
                mToolDetails.closeCurrentTool();
                takePicture(null, REQUEST_TAKE_PICTURE);
            }

            @Override
            public void onImageSelected() {
                mToolDetails.closeCurrentTool();
                pickImage(REQUEST_PICK_IMAGE);
            }
        };

        ImageTool tool = new ImageTool(
                mContext,
                mToolDetails,
                imageListener
        );

        toolbar.addTool(tool);
    }

    private void addMiscTool(Toolbar toolbar) {
        ToolsPane.ToolsPaneListener paneListener = new ToolsPane.ToolsPaneListener() {
            // Item ids must match the strings MiscellaneousTool reports. Ruler and ellipse guide
            // exclude each other through initiateRuler and initiateEllipseGuide, and each entry
            // toggles its tool depending on whether its view is attached to the overlay.
            @Override
            public void onItemClicked(String itemId) {
                switch (itemId) {
                    case "ruler":
                        mToolDetails.closeCurrentTool();
                        if (mRulerView != null && mRulerView.getParent() == mToolOverlay) {
                            dismissRuler();
                        } else {
                            Analytics.sendEvent("tools", "ruler tool");
                            mEditorAnalytics.addActionCount("ruler_tool");
                            initiateRuler();
                        }
                        break;

                    case "ellipse guide":
                        mToolDetails.closeCurrentTool();
                        if (mEllipseGuideView != null && mEllipseGuideView.getParent() == mToolOverlay) {
                            dismissEllipseGuide();
                        } else {
                            Analytics.sendEvent("tools", "ellipse guide tool");
                            mEditorAnalytics.addActionCount("ellipse_guide_tool");
                            initiateEllipseGuide();
                        }
                        break;

                    case "reset zoom":
                        mToolDetails.closeCurrentTool();
                        Analytics.sendEvent("tools", "reset zoom");
                        mEditorAnalytics.addActionCount("reset_zoom");
                        resetZoom(true);
                        break;

                    case "clear canvas":
                        mToolDetails.closeCurrentTool();
                        Analytics.sendEvent("tools", "clear canvas");

                        // need to check if this operation is feasible (meaning we will not exceed the undo buffer)
                        Action clearAction = new ClearAction(mSketch);
                        // Clearing is recorded for undo only if it fits the undo buffer: with a 10
                        // MB buffer, a 12 MB clear goes through the dialog, and onSketchClear
                        // clears when the user confirms.
                        if (clearAction.getMemoryCost() <= UNDO_BUFFER_SIZE) {
                            clearAction.execute();
                            mUndoManager.add(clearAction);
                        } else {
                            SketchClearDialogFragment.newInstance(SketchEditorFragment.this)
                                    .show(getFragmentManager(), "clear_dlg_id");
                        }

                        break;

                    case "Mirror symmetry":
                        mToolDetails.closeCurrentTool();
                        if (mSymmetryView != null && mSymmetryView.getParent() == mToolOverlay) {
                            dismissSymmetry();
                        } else {
                            Analytics.sendEvent("tools", "symmetry tool");
                            mEditorAnalytics.addActionCount("symmetry_tool");
                            initiateSymmetry();
                        }
                        break;

                    case "select region tool":
                        mToolDetails.closeCurrentTool();
                        if (mSelectionToolView != null && mSelectionToolView.getParent() == mToolOverlay) {
                            dismissSelectionTool();
                        } else {
                            initiateSelectionTool(true);
                        }
                        break;

                    case "rotate canvas":
                        // The pane has already toggled the entry, so its pressed state is the new
                        // value, which is stored in settings and applied to the view if one
                        // exists.
                        boolean enableRotation = mMiscTool.isItemPressed(itemId);
                        Settings.getInstance().setBool("canvas_rotation_enabled", enableRotation);
                        if (mSketchView != null) {
                            mSketchView.setCanvasRotationEnabled(enableRotation);
                        }
                        break;

                    case "stylus mode":
                        boolean stylusModeEnabled = mMiscTool.isItemPressed(itemId);
                        Settings.getInstance().setBool("editor_stylus_mode_enabled", stylusModeEnabled);
                        if (mSketchView != null) {
                            mSketchView.setStylusModeEnabled(stylusModeEnabled);
                        }
                        break;

                    case "stylus pressure":
                        boolean stylusPressureEnabled = mMiscTool.isItemPressed(itemId);
                        Settings.getInstance().setBool("editor_stylus_pressure_enabled", stylusPressureEnabled);
                        if (mSketchView != null) {
                            mSketchView.setStylusPressureEnabled(stylusPressureEnabled);
                        }
                        break;
                }
            }
        };

        mMiscTool = new MiscellaneousTool(mContext, mToolDetails, paneListener);

        toolbar.addTool(mMiscTool);
    }

    /**
     * Removes the ruler view and its stroke filter and unpresses the menu entry; it returns at
     * once when no ruler view exists.
     */
    private void dismissRuler() {
        if (mRulerView != null) {
            mBrushManager.setStrokeFilter(null);
            if (mRulerView.getParent() == mToolOverlay) {
                mToolOverlay.removeView(mRulerView);
            }
            mRulerView = null;
            mMiscTool.setItemPressed("ruler", false);
        }
    }

    /**
     * The ruler view must exist before updateRuler, which returns early without it; only then is
     * mRuler built and set as the stroke filter.
     */
    private void initiateRuler() {
        dismissEllipseGuide();

        if (mRulerView == null) {
            if (mRulerMatrix == null) {
                mRulerMatrix = getDefaultRulerMatrix();
            }

            mRulerView = new RulerView(getActivity());
            mRulerView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            mRulerView.setListener(new RulerView.RulerListener() {
                @Override
                public void onRulerChanged(Matrix rulerMatrix) {
                    mRulerMatrix = rulerMatrix;
                    updateGuides();
                }
            });
        }

        updateRuler();
        mBrushManager.setStrokeFilter(mRuler);
        mRulerView.setMatrix(mRulerMatrix);
        if (mRulerView.getParent() == null) {
            mToolOverlay.addView(mRulerView);
        }
        mMiscTool.setItemPressed("ruler", true);
    }

    /**
     * Rotated by the resource angle and placed at one third of the real display size: on 1080x2340
     * the ruler starts at (360, 780).
     */
    private Matrix getDefaultRulerMatrix() {
        Point displaySize = new Point();
        mActivity.getWindowManager().getDefaultDisplay().getRealSize(displaySize);

        Matrix initRulerMatrix = new Matrix();
        initRulerMatrix.setRotate(getResources().getInteger(R.integer.ruler_initial_angle));
        initRulerMatrix.postTranslate(displaySize.x / 3f, displaySize.y / 3f);
        return initRulerMatrix;
    }

    /**
     * A new guide starts as a circle of the default radius at the display center; the listener is
     * set again on every call.
     */
    private void initiateEllipseGuide() {
        dismissRuler();

        if (mEllipseGuideView == null) {
            mEllipseGuideView = new EllipseGuideView(getActivity());
            mEllipseGuideView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // initialize a circle at the center of the screen
            Point displaySize = new Point();
            mActivity.getWindowManager().getDefaultDisplay().getSize(displaySize);
            mEllipseGuideView.setCenter(displaySize.x / 2, displaySize.y / 2);
            float defaultRadius = getResources().getDimensionPixelSize(R.dimen.ellipse_guide_default_radius);
            mEllipseGuideView.setRadius(defaultRadius, defaultRadius);
        }

        mEllipseGuideView.setListener(new EllipseGuideView.EllipseGuideListener() {
            @Override
            public void onEllipseGuideChanged() {
                updateEllipseGuide();
            }
            @Override
            public void onEllipseGuideClosed() {
                dismissEllipseGuide();
            }
        });

        if (mEllipseGuideView.getParent() == null) {
            mToolOverlay.addView(mEllipseGuideView);
        }

        updateEllipseGuide();
    }

    private void dismissEllipseGuide() {
        if (mEllipseGuideView != null) {
            mBrushManager.setStrokeFilter(null);
            if (mEllipseGuideView.getParent() == mToolOverlay) {
                mToolOverlay.removeView(mEllipseGuideView);
            }
            mEllipseGuideView = null;
            mMiscTool.setItemPressed("ellipse guide", false);
        }
    }

    /**
     * The symmetry holder is kept, so reopening restores the center and type; only the view, the
     * brush symmetry and the toolbar are removed.
     */
    private void dismissSymmetry() {
        if (mSymmetryView != null) {
            mBrushManager.setSymmetry(null);
            if (mSymmetryView.getParent() == mToolOverlay) {
                mToolOverlay.removeView(mSymmetryView);
            }
            mSymmetryView = null;
            mMiscTool.setItemPressed("Mirror symmetry", false);
            hideSymmetryToolbar();
        }
    }

    /**
     * Shows the symmetry toolbar and guide for the holder's active type. The holder is created
     * once at the sketch center using integer division, (540, 960) for a 1080x1920 sketch. The
     * mirror button is disabled when mirror is active; the edge toggle follows the brush's
     * clipping state, and the guide starts visible.
     */
    private void initiateSymmetry() {
        if (mSketch == null) return;
        showSymmetryToolbar();

        if (mSymmetryHolder == null) {
            // initialize the symmetry onto the center of the drawing
            mSymmetryHolder = new SymmetryHolder(mSketch.getWidth() / 2, mSketch.getHeight() / 2);
        }

        if (mSymmetryView == null) {
            mSymmetryView = new SymmetryView(mActivity);
        }

        if (mSymmetryView.getParent() == null) {
            mToolOverlay.addView(mSymmetryView);
        }

        SymmetryHolder.SymmetryType symmetryType = mSymmetryHolder.getActiveSymmetryType();
        setSymmetryTools(symmetryType, mIsSymmetryEditMode);

        ToggleTool selectedTool = getSymmetryTool(symmetryType);
        if (selectedTool != null) {
            selectedTool.setActive(true);
            if (symmetryType == SymmetryHolder.SymmetryType.MIRROR) {
                selectedTool.setEnabled(false);
            }
        }
        mEdgeTool.setActive(mBrushManager.isSymmetryClippingEnabled());
        mEdgeVisibilityTool.setActive(false);

        updateSymmetry();
        mMiscTool.setItemPressed("Mirror symmetry", true);
    }

    private ToggleTool getSymmetryTool(SymmetryHolder.SymmetryType type) {
        switch (type) {
            case MIRROR:
                return mMirrorTool;
            case KALEIDOSCOPE:
                return mKaleidoscopeTool;
            case ROTATION:
                return mRotationTool;
        }
        return null;
    }

    /**
     * The guide is drawn in screen space, so it takes the view's zoom matrix directly; mSketchView
     * must exist whenever the guide view does.
     */
    private void updateSymmetry() {
        if (mSymmetryView != null) {
            Matrix zoomMatrix = new Matrix();
            mSketchView.getZoomMatrix(zoomMatrix);
            mSymmetryView.setMatrix(zoomMatrix);
        }
    }

    private void showSymmetryToolbar() {
        mToolbarSymmetry.setVisibility(View.VISIBLE);
        if (mToolbarWrapperSymmetry != null) {
            mToolbarWrapperSymmetry.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also hides the rotation slider, so it never stays up after symmetry is closed.
     */
    private void hideSymmetryToolbar() {
        mToolbarSymmetry.setVisibility(View.GONE);
        mToolbarSymSlider.setVisibility(View.GONE);
        if (mToolbarWrapperSymmetry != null) {
            mToolbarWrapperSymmetry.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the selection overlay and detaches it from the region and the view. The close
     * callback is cleared before the region so closing cannot run this method again. mSketchView
     * must not be null.
     */
    private void dismissSelectionTool() {
        if (mSelectionToolView != null) {
            mToolOverlay.removeView(mSelectionToolView);
            mSelectionToolView.executeOnClose(null);
            mSelectionToolView.setSelectedRegion(null);
            mSelectionToolView = null;
        }
        mSketchView.setSelectionRegionUpdateListener(null);
        mSketchView.disableSelectRegionTool();
        mMiscTool.setItemPressed("select region tool", false);
    }

    /**
     * The overlay is built once with the toolbar sizes as insets along the toolbar axis:
     * horizontal toolbars give top and bottom offsets, vertical ones give left and right. The
     * close callback and the region listener are set on every call; the listener dismisses the
     * tool once the view's region tool is no longer enabled.
     */
    private void initiateSelectionTool(boolean startSelectMode) {
        if (mSketch == null || mSketchView == null) return;

        if (mSelectionToolView == null) {
            boolean horizontal = mToolbar1.getOrientation() == LinearLayout.HORIZONTAL;

            // gather the toolbar sizes as offsets for the selection tool view
            Rect offsets = new Rect();
            if (horizontal) {
                offsets.top = mToolbar1.getHeight();
                offsets.bottom = mToolbar2.getHeight();
            } else {
                offsets.left = mToolbar1.getWidth();
                offsets.right = mToolbar2.getWidth();
            }

            mSelectionToolView = new SelectionToolView(mActivity);
            mSelectionToolView.init(mSketchView, mSketch, mUndoManager, offsets);
            mSelectionToolView.setToolShower(mToolDetails, (Tool tool) -> {
                if (tool != null) {
                    mToolbar2.addDetailsOnlyTool(tool);
                    mToolDetails.showTool(tool);
                } else {
                    mToolDetails.closeCurrentTool();
                }
            });
            mToolOverlay.addView(mSelectionToolView);
        }
        mSelectionToolView.executeOnClose(this::dismissSelectionTool);
        mSketchView.setSelectionRegionUpdateListener(region -> {
            if (mSketchView.isSelectRegionToolEnabled()) {
                mSelectionToolView.setSelectedRegion(region);
            } else {
                dismissSelectionTool();
            }
        });
        if (startSelectMode && !mSketchView.inCreateSelectionMode()) {
            mSketchView.enterCreateSelectionActionMode();
        }
        mMiscTool.setItemPressed("select region tool", true);
    }

    /**
     * Swaps the floating button and the toolbar container, refreshes the zoom panel, and lets an
     * open selection tool adjust to full screen.
     */
    private void toggleFullscreen() {
        mIsFullScreen = !mIsFullScreen;

        mFullScreenBtn.setVisibility(mIsFullScreen ? View.VISIBLE : View.INVISIBLE);
        mToolbarContainer.setVisibility(mIsFullScreen ? View.INVISIBLE : View.VISIBLE);
        updateZoomPanel();

        if (mSelectionToolView != null) {
            mSelectionToolView.toggleFullscreen();
        }
    }


    /**
     * Moves the floating full screen button over the toolbar's full screen tool. Translation is
     * cleared first so the measured position is the laid-out one. Example: tool center (1000,
     * 1800) and button center (1000, 1850) give a translation of (0, -50). If the button center is
     * (0, 0) or outside the view, the work is posted to run again.
     */
    private void alignFullscreenButtons() {
        if (mSketchView == null) {
            return;
        }
        mFullScreenBtn.setTranslationX(0);
        mFullScreenBtn.setTranslationY(0);
        int[] fullscreenToolPos = new int[2];
        View fullscreenToolActionView = mFullscreenTool.getToolActionView();
        fullscreenToolActionView.getLocationInWindow(fullscreenToolPos);
        float fullscreenX = fullscreenToolPos[0] + fullscreenToolActionView.getWidth() / 2;
        float fullscreenY = fullscreenToolPos[1]
                + fullscreenToolActionView.getHeight() / 2;

        int[] btnPos = new int[2];
        mFullScreenBtn.getLocationInWindow(btnPos);
        float btnX = btnPos[0] + mFullScreenBtn.getWidth() / 2;
        float btnY = btnPos[1] + mFullScreenBtn.getHeight() / 2;
        mFullScreenBtn.setTranslationX(fullscreenX - btnX);
        mFullScreenBtn.setTranslationY(fullscreenY - btnY);
        if ((btnX != 0 || btnY != 0)
                && (btnX <= mSketchView.getWidth() && btnY <= mSketchView.getHeight())) {
            return;
        }

        // Views not laid out yet, retry once posted
        mFullScreenBtn.post(this::alignFullscreenButtons);
    }

    /**
     * The chosen camera component is passed on to takePicture; the album choice does not use its
     * component.
     */
    private void launchAddImageDialog(final int takePictureRequestCode, final int pickImageRequestCode) {
        ImportImageDialogFragment fragment = ImportImageDialogFragment.newInstance();
        fragment.setCallback(new ImportImageDialogFragment.ImportImageCallback() {
            @Override
            public void onImportPhotoSelected(ComponentName componentName) {
                takePicture(componentName, takePictureRequestCode);
            }

            @Override
            public void onImportImageSelected(ComponentName componentName) {
                pickImage(pickImageRequestCode);
            }
        });
        getFragmentManager().beginTransaction().add(fragment, "ImportImageDialogFragment")
                .commitAllowingStateLoss();
    }

    /**
     * Records which tools were open so onCreateView can reopen them, and lets the selected layer
     * drop its views. All overlays are then removed, and the ruler and its matrix are dropped so
     * the next view starts with the default ruler.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mSketchView != null) {
            mRestoreSelectionActionMode = mSketchView.inCreateSelectionMode();
        }

        if (mSketch != null && mSketchView != null && mSketchView.inSelectMode()) {
            mSketch.getLayer(mSketchView.getSelectedLayerIndex()).onDestroyViews();
        }

        if (mSelectionToolView != null) {
            mRestoreSelectionTool = true;
            dismissSelectionTool();
        }

        if (mSymmetryView != null && mSymmetryView.getParent() == mToolOverlay) {
            mRestoreSymmetryTool = true;
            dismissSymmetry();
        }

        dismissEllipseGuide();
        dismissRuler();
        cancelProgressDialog();

        mOverlayActionView = null;
        mRuler = null;
        mRulerMatrix = null;
        Settings.getInstance().unregisterListener(mSettingsListener);
    }

    /**
     * A dirty sketch starts a temp save first; its URI goes into the bundle, so a new instance
     * loads that temp copy instead of the intent data.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mSketch != null && mSketch.isDirty()) {
            saveTemp();
        }
        if (mUri != null) {
            outState.putParcelable("temp_sketch_uri", mUri);
        }
        if (mPicUri != null) {
            outState.putParcelable("picUri", mPicUri);
        }

        if (mPicPath != null) {
            outState.putString("sketch:pic_path", mPicPath);
        }

        if (mSketchView != null) {
            SparseArray<Parcelable> views = new SparseArray<>();
            mSketchView.saveHierarchyState(views);
            outState.putSparseParcelableArray("sketch_view_state", views);
        }

        mEditorAnalytics.saveState(outState);
        outState.putBoolean("fullscreen", mIsFullScreen);
        outState.putBoolean("sticker_tool_shown", mStickerToolShown);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity is taken from getActivity rather than the argument.
        mActivity = getActivity();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A store fragment restored with the activity starts hidden until the sticker tool shows
        // it.
        Fragment storeFragment = getFragmentManager().findFragmentByTag("sketch:store:tag");
        if (storeFragment != null) {
            getFragmentManager().beginTransaction().hide(storeFragment).commitAllowingStateLoss();
        }

    }

    /**
     * Launch Intent to take Picture
     */
    private void takePicture(ComponentName componentName, int requestCode) {
        Bundle extras = new Bundle();
        // The request code and optional component go into the permission bundle, so
        // onActivityResult can resume the capture with the same target.
        extras.putInt("extra_request_code", requestCode);
        if (componentName != null) {
            extras.putParcelable("extra_component_name", componentName);
        }

        if (PermissionActivity
                .checkStoragePermission(ActivityWrapper.of(this), extras,
                        REQUEST_PERMISSION_TAKE_IMAGE)) {
            takePictureImpl(componentName, requestCode);
        }
    }

    /**
     * On API 24 and later the camera gets a FileProvider content URI and the file path is kept in
     * mPicPath; earlier versions pass a file URI and ask for media store insertion. A missing
     * camera app is only logged.
     */
    private void takePictureImpl(ComponentName componentName, int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File file = ImageUtils.createPictureFilePath("sketch_pic");
        if (DeviceUtils.hasAPILevel(24)) {
            mPicUri = FileProvider
                    .getUriForFile(mActivity, "com.bralelio.appimage.provider.FileProvider", file);
            mPicPath = "file:" + file.getAbsolutePath();
        } else {
            mPicUri = Uri.fromFile(file);
            intent.putExtra("addToMediaStore", true);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mPicUri);
        if (componentName != null) {
            intent.setComponent(componentName);
        }
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException ex) {
            Log.e("Sketch", "No camera application", ex);
        }
    }

    /**
     * When the sketch fills the view, the image is scaled to match: a 1080x1920 view, a 2160x3840
     * sketch and zoom 0.5 give min(0.5, 0.5) / 0.5 = 1, while zoom 1 gives 0.5. A null bitmap or
     * missing view shows a toast.
     */
    private void insertBitmapWithScale(Bitmap result) {
        if (result != null && mSketchView != null) {
            float scale = 1f;
            if (mSketchView.doesSketchFillView()) {
                float widthRatio = mSketchView.getWidth() / (float) mSketch.getWidth();
                float heightRatio = mSketchView.getHeight() / (float) mSketch.getHeight();
                scale = Math.min(widthRatio, heightRatio) / mSketchView.getZoomFactor();
            }
            ImageLayer layer = addBitmap(result, scale);
            if (layer != null) {
                layer.setAnalyticsInfo("image");
            }
        } else {
            Toast.makeText(mContext, R.string.sketch_toast_could_not_add_image_txt,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void pickImage(int requestCode) {
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");

        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException ex) {
            Log.e("Sketch", "No album application", ex);
        }
    }

    /**
     * Before a sketch exists, the call is parked in mPendingTask and repeats once a sketch
     * arrives. The sketch size is read on the main thread when the task is built, and decoding
     * fits within 85% of it.
     */
    private void insertImage(final Uri uri) {
        if (uri == null) {
            return;
        }

        if (mSketch == null) {
            mPendingTask = new Runnable() {
                @Override
                public void run() {
                    insertImage(uri);
                }
            };
            return;
        }

        new AsyncTask<Uri, Void, Bitmap>() {
            private final int mSketchWidth = mSketch.getWidth();
            private final int mSketchHeight = mSketch.getHeight();

            @Override
            protected void onPreExecute() {
                showProgressDialog();
            }

            @Override
            protected Bitmap doInBackground(Uri... params) {
                return ImageUtils
                        .convertBitmap(mContext, params[0], (int) (mSketchWidth * IMAGE_SCALE_FACTOR),
                                (int) (mSketchHeight * IMAGE_SCALE_FACTOR), ImageUtils.ScaleMode.FIT);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                insertBitmapWithScale(result);
                // The dialog is cancelled after insertion, whether or not a layer was added.
                cancelProgressDialog();
            }

        }.execute(uri);

    }

    /**
     * Same deferral as insertImage, but the image is decoded in FILL mode and handed to the crop
     * view as a background instead of a layer.
     */
    private void setImageBackground(final Uri uri) {
        if (mSketch == null) {
            mPendingTask = new Runnable() {
                @Override
                public void run() {
                    setImageBackground(uri);
                }
            };
            return;
        }

        new AsyncTask<Uri, Void, Bitmap>() {
            private final int mSketchWidth = mSketch.getWidth();
            private final int mSketchHeight = mSketch.getHeight();

            @Override
            protected void onPreExecute() {
                showProgressDialog();
            }

            @Override
            protected Bitmap doInBackground(Uri... params) {
                return ImageUtils
                        .convertBitmap(mContext, params[0], (int) (mSketchWidth * 0.85f),
                                (int) (mSketchHeight * 0.85f), ImageUtils.ScaleMode.FILL);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                if (mActivity.isFinishing()) {
                    return;
                }
                cancelProgressDialog();
                if (result != null) {
                    insertBackgroundImage(result);
                } else {
                    Toast.makeText(mContext, R.string.sketch_toast_could_not_add_image_txt,
                            Toast.LENGTH_LONG).show();
                }
            }

        }.execute(uri);

    }

    private void insertSticker(final Sticker sticker) {
        new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... params) {
                // A sticker without its own URI is looked up by category and id; an unknown
                // sticker produces no bitmap and nothing is inserted.
                if (sticker.getStickerUri() == null) {
                    Sticker toLoad = StickerManager.getSticker(mActivity,
                            sticker.getCategoryId(), sticker.getId());
                    if (toLoad != null) {
                        return toLoad.getSticker(mActivity);
                    }
                } else {
                    return sticker.getSticker(mActivity);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap result) {

                if (result != null && mSketchView != null) {
                    // The base scale is a resource fraction divided by the zoom, then capped so
                    // neither side passes 85% of the sketch. Example: fraction 0.3 at zoom 0.5
                    // gives 0.6; a 2000 px wide sticker on a 1000 px sketch would be 1200 wide,
                    // above 850, so the scale becomes 0.425.
                    float scale = mActivity.getResources().getFraction(
                            R.fraction.sketch_sticker_scale_percent, 1, 1)
                            / mSketchView.getZoomFactor();
                    float maxWidth = 0.85f * mSketch.getWidth();
                    float maxHeight = 0.85f * mSketch.getHeight();
                    if (result.getWidth() * scale > maxWidth) {
                        scale = maxWidth / result.getWidth();
                    }
                    if (result.getHeight() * scale > maxHeight) {
                        scale = maxHeight / result.getHeight();
                    }
                    ImageLayer imageLayer = addBitmap(result, scale);
                    if (imageLayer != null) {
                        imageLayer
                                .setAnalyticsInfo("image-sticker:" + sticker.getCategoryId()
                                        + "," + sticker.getId());

                        // Stickers are marked protected and carry their asset id with the layer.
                        imageLayer.setDrmProtected(true);
                        imageLayer.addAssets(Collections.singletonList(sticker.getAssetId()));
                    }
                }
            }
        }.execute();

    }

    /**
     * Adds a bitmap as an image layer centered in the visible area, or returns null when there is
     * no sketch or view, the activity is finishing, or the view is in select mode. Centering uses
     * the unscaled size: a (100, 200, 1100, 1200) viewport and a 400x300 bitmap give (400, 550).
     */
    @Nullable
    private ImageLayer addBitmap(@NonNull Bitmap src, float scale) {
        if (mSketch == null || mSketchView == null || mActivity.isFinishing()
                || mSketchView.inSelectMode()) {
            return null;
        }
        Rect viewportRect = mSketchView.getViewportRect();
        float centerX = viewportRect.left + (viewportRect.width() - src.getWidth()) / 2.0f;
        float centerY = viewportRect.top + (viewportRect.height() - src.getHeight()) / 2.0f;

        final ImageLayer layer = new ImageLayer(mContext, src, centerX, centerY, 0, scale,
                mSketch.getNewIndex(), mSketch.getWidth(), mSketch.getHeight());
        layer.move(0, 0);
        addLayer(layer);
        mLayerToolView.update();
        Analytics
                .sendEvent("image_edit", "new image");
        return layer;
    }

    /**
     * Inserts just above the active layer, or on top when none is active: active index 2 gives 3.
     * The AddLayerAction is executed but not added to the undo history; it starts a fresh
     * mLayerActions that the layer action mode listener commits, so an insert that is deleted in
     * the same mode leaves no undo entry.
     */
    private void addLayer(Layer layer) {
        // Determine where to insert the image
        int insertAfter = mSketch.indexOfLayer(mSketch.getActiveLayer());
        final int insertIndex;
        if (insertAfter != -1) {
            insertIndex = insertAfter + 1;
        } else {
            insertIndex = mSketch.getLayerCount();
        }
        AddLayerAction action = new AddLayerAction(mSketch, layer, insertIndex, true);
        action.execute();
        mLayerActions = new CompositeAction();
        mLayerActions.add(action);
        dismissRuler();

        // The new layer becomes active only if some layer was already active.
        if (mSketch.getActiveLayer() != null) {
            mSketch.setActiveLayer(mSketch.getLayer(insertIndex));
        }
        // Opening layer action mode on the new layer lets the user place it at once.
        mSketchView.enterLayerActionMode(insertIndex);
    }

    /**
     * Shows a crop view over the sketch for a new background picture; the layer is recorded for
     * undo only when the crop completes.
     */
    private void insertBackgroundImage(Bitmap src) {
        if (mSketch == null || mActivity.isFinishing()) {
            return;
        }

        if (src != null) {
            float widthRatio = mSketchView.getWidth() / (float) mSketch.getWidth();
            float heightRatio = mSketchView.getHeight() / (float) mSketch.getHeight();
            final float viewRatio = Math.min(widthRatio, heightRatio);

            // The action bar height in sketch units: 56 px at a view ratio of 0.5 gives 112.
            int overlap = Math
                    .round(SystemUIUtils.getActionbarHeight(mActivity) / viewRatio);

            BackgroundImageLayer layer = new BackgroundImageLayer(mContext,
                    mBackgroundTool.getSelectedColor(), src, 0, 0, 0, 1, mSketch.getNewIndex(),
                    mSketch.getWidth(), mSketch.getHeight());
            CropBackgroundView cropBackgroundView = new CropBackgroundView(mContext,
                    mBackgroundTool.getSelectedColor(), mSketch.getWidth(), mSketch.getHeight(),
                    mSketchView.getWidth(), mSketchView.getHeight(), layer, overlap, viewRatio,
                    viewRatio, new CropBackgroundView.CropBackgroundListener() {
                @Override
                public void onCropComplete(BackgroundLayer layer) {
                    // The container is rebuilt with only the sketch view, which also drops the
                    // pipette view, so its field is reset.
                    mSketchViewContainer.removeAllViews();
                    mSketchViewContainer.addView(mSketchView);
                    mPipetteView = null;
                    // The picture background is made fully opaque before it replaces the old
                    // background as one undo step.
                    layer.setTextureAlpha(255);
                    ChangeBackgroundLayerAction action = new ChangeBackgroundLayerAction(mSketch,
                            layer);
                    action.execute();
                    mUndoManager.add(action);

                    if (!mIsFullScreen) {
                        showToolbars();
                    }
                    updateBackgroundSelection();
                }

                @Override
                public void onEnterCrop() {
                    if (!mIsFullScreen) {
                        hideToolbars();
                    }
                }
            });
            mSketchViewContainer.addView(cropBackgroundView);
            cropBackgroundView.enterActionMode();
        } else {
            Toast.makeText(getActivity(), R.string.sketch_toast_picture_not_supported_txt,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_editor_sketch_discard:
                Analytics.sendEvent("sketch_menu",
                        "Discard");
                mActivity.finish();
                break;
            // Saves when needed, asks the sketch list to show unless "inhibit_save_broadcast" is
            // set, and finishes.
            case R.id.menu_editor_sketch_save_and_close: {
                // Save work
                Analytics.sendEvent("sketch_menu",
                        "save_and_close");
                save();
                if (!mActivity.getIntent()
                        .getBooleanExtra("inhibit_save_broadcast", false)) {
                    mActivity.sendBroadcast(
                            new Intent("com.bralelio.appimage.action.SHOW_MY_SKETCHES"));
                }
                mActivity.finish();
                break;
            }
            case R.id.menu_editor_sketch_save_as_new:
                Analytics.sendEvent("sketch_menu",
                        "save_as_new");
                // Save a Copy
                // Assigning a new metadata forces saving a new copy.
                mSketch.setMetadata(new SketchMetadata());
                // force makes the save run even for a clean sketch.
                save(null, true);
                mActivity.finish();
                break;

            case R.id.menu_editor_sketch_save_as_image:
                Analytics.sendEvent("sketch_menu",
                        "save_as_image");
                initiateSaveImage(ImageAction.SAVE_AS_IMAGE, ShareMode.NONE);
                break;

            case R.id.menu_editor_sketch_use_as:
                Analytics.sendEvent("sketch_menu",
                        "use_as");
                initiateSaveImage(ImageAction.USE_AS, ShareMode.NONE);
                break;

            case R.id.menu_editor_sketch_share_image:
                Analytics.sendEvent("sketch_menu",
                        "share as image");
                initiateSaveImage(ImageAction.SHARE, ShareMode.OTHER);
                break;

            case R.id.menu_editor_sketch_publish_to_feed:
                Analytics.sendEvent("sketch_menu",
                        "publish to feed");
                initiateSaveImage(ImageAction.SHARE, ShareMode.FEED);
                break;

            case R.id.menu_editor_sketch_clear: {
                Analytics.sendEvent("sketch_menu",
                        "clear");
                // Same memory rule as the miscellaneous menu: a clear that costs more than the
                // undo buffer goes through the confirmation dialog.
                final Action action = new ClearAction(mSketch);
                if (action.getMemoryCost() <= UNDO_BUFFER_SIZE) {
                    action.execute();
                    mUndoManager.add(action);
                } else {
                    SketchClearDialogFragment sketchClearDialogFragment =
                            SketchClearDialogFragment.newInstance(SketchEditorFragment.this);
                    sketchClearDialogFragment
                            .show(getFragmentManager(), "clear_dlg_id");
                }
                break;
            }
            case android.R.id.home: {
                mActivity.onOptionsItemSelected(item);
                break;
            }
            default:
                break;
        }
        // super is called for every item, handled or not, and its result is returned.
        return super.onOptionsItemSelected(item);

    }

    /**
     * A stored, non-temp, clean sketch is published at once. Otherwise it is saved first: mSketch
     * is null during the save so other paths see no sketch, publishing starts when the metadata is
     * created, and the sketch is restored when the save completes if the activity is still alive.
     */
    private void publishToCollaboration() {
        if (mSketch == null) {
            return;
        }
        final SketchMetadata metadata = mSketch.getMetadata();
        if (metadata.hasValidId()
                && !metadata.isTemp()
                && !mSketch.isDirty()) {
            finishPublish(metadata.getId());
        } else {
            final Sketch sketch = mSketch;
            save(new StorageService.StorageSaveCallback() {
                @Override
                public void onSaveStarted() {
                    // remove user sketch from memory while saving
                    mSketch = null;
                }

                @Override
                public void onSaveIdCreated(int id) {
                    if (!mActivity.isFinishing()) {
                        mProgressBar.setIndeterminate(true);
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onMetaCreated(SketchMetadata savedMetadata) {
                    if (!mActivity.isFinishing()) {
                        // Start publishing job
                        finishPublish(savedMetadata.getId());
                    }
                }

                @Override
                public void onSaveComplete(Uri uri) {
                    if (!mActivity.isFinishing()) {
                        // restore the saved sketch
                        mSketch = sketch;
                        mSketch.resetDirty();
                        mProgressBar.setVisibility(View.GONE);
                    } else {
                        logEditorAnalytics(sketch);
                    }
                }
            });
        }
    }


    /**
     * The exit action is always recorded, but only a legacy collaboration is published and
     * finished here.
     */
    private void finishPublish(long publishId) {
        mEditorAnalytics.setExitSavedAction(EditorAnalytics.ExitAction.COLLABORATE);
        if (mIsLegacyCollaboration) {
            CollabUtils.publish(mActivity, publishId);
            mActivity.finish();
        }
    }

    /**
     * Runs publisher with saved metadata after login. A clean sketch with a valid id goes straight
     * to login; any other is saved first with mSketch detached, and the login follows the save.
     * mMeta holds what onMetaCreated reported, and publisher receives that value when login
     * succeeds; a failed login cancels the dialog.
     */
    private void prepareToUpload(final CollectionUtils.Consumer<SketchMetadata> publisher) {
        if (mSketch == null || publisher == null) {
            return;
        }

        final SketchMetadata meta = mSketch.getMetadata();
        if (!mSketch.isDirty() && meta != null && meta.hasValidId()) {
            Auth.withLogin(ActivityWrapper.of(mActivity), new Auth.LoginListener()
            {
                @Override
                public void onLogin(com.bralelio.appimage.login.Result result)
                {
                    if (result == com.bralelio.appimage.login.Result.SUCCESS) {
                        showProgressDialog();
                        publisher.apply(meta);
                    }
                }
            }, "sketch_editor_upload");
            return;
        }

        // the sketch has to be saved before it can be uploaded
        final Sketch sketch = mSketch;
        save(new StorageService.StorageSaveCallback()
        {
            private SketchMetadata mMeta;

            @Override
            public void onSaveStarted()
            {
                mSketch = null;
            }

            @Override
            public void onSaveIdCreated(int id)
            {
                if (mActivity.isFinishing()) {
                    return;
                }
                showProgressDialog();
            }

            @Override
            public void onMetaCreated(SketchMetadata meta)
            {
                mMeta = meta;
            }

            @Override
            public void onSaveComplete(Uri imageUri)
            {
                if (mActivity.isFinishing()) {
                    return;
                }
                mSketch = sketch;
                mSketch.resetDirty();
                Auth.withLogin(ActivityWrapper.of(mActivity), new Auth.LoginListener()
                {
                    @Override
                    public void onLogin(com.bralelio.appimage.login.Result result)
                    {
                        if (result == com.bralelio.appimage.login.Result.SUCCESS) {
                            publisher.apply(mMeta);
                        } else {
                            cancelProgressDialog();
                        }
                    }
                }, "sketch_editor_upload");
            }
        });
    }

    /**
     * Queues the upload and waits for its own transfer by id. On success, the current sketch is
     * rendered and saved as a public image off the main thread and shared with the collaboration
     * URI; the activity finishes once sharing is done. Any failure shows a toast and finishes.
     */
    private void publishSketchForMessenger(SketchMetadata meta)
    {
        final Publisher publisher = Publisher.getInstance(mActivity);
        final Publisher.Publish pending = new Publisher.Publish(meta);
        publisher.enqueue(pending);
        publisher.addListener(new Publisher.PublishListener()
        {
            @Override
            public void onTransferUpdated(Publisher.Publish publish)
            {
            }

            @Override
            public void onTransferFinished(final Publisher.Publish publish)
            {
                if (!publish.id.equals(pending.id)) {
                    return;
                }

                cancelProgressDialog();
                publisher.removeListener(this);
                if (!publish.isCompleted()) {
                    handlePublishFailure();
                    return;
                }

                // The bitmap is rendered on the main thread, before the background task that
                // writes it.
                final Bitmap bitmap = mSketch.renderToBitmap();
                final Uri collaborationUri = publish.collab.shareUri;

                new AsyncTask<Void, Void, Uri>()
                {
                    @Override
                    protected Uri doInBackground(Void... params)
                    {
                        return SketchFileUtils.savePublicImage(bitmap, System.currentTimeMillis());
                    }

                    @Override
                    protected void onPostExecute(Uri uri)
                    {
                        if (mActivity.isFinishing()) {
                            return;
                        }
                        if (uri == null) {
                            handlePublishFailure();
                            return;
                        }
                        boolean collaboration = mMode == Mode.FB_MESSENGER_COLLAB;
                        FacebookUtils.shareCollaborationToMessenger(mActivity,
                                collaboration, uri, collaborationUri, new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        mActivity.finish();
                                    }
                                });
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    private void handlePublishFailure()
    {
        Toast.makeText(mActivity, R.string.sketch_failed, Toast.LENGTH_SHORT).show();
        mActivity.finish();
    }

    private void initiateSaveImage(ImageAction action, ShareMode shareMode)
    {
        // Sharing to the feed goes through the sketch provider and never asks for storage
        // permission. The other actions go through REQUEST_PERMISSION_SAVE_IMAGE, and extras
        // carries the action so onActivityResult can resume it.
        if (shareMode == ShareMode.FEED) {
            shareToFeed();
        } else {
            Bundle extras = new Bundle();
            extras.putSerializable("extra_image_action", action);
            boolean hasPermission = PermissionActivity.checkStoragePermission(
                    ActivityWrapper.of(this), extras, REQUEST_PERMISSION_SAVE_IMAGE);
            if (hasPermission) {
                saveImage(action);
            }
        }
    }

    /**
     * The blocking dialog appears only if the temp save takes longer than PROGRESS_UI_DELAY; the
     * metadata callback cancels it and continues with the saved metadata.
     */
    private void shareToFeed()
    {
        if (mStorageService == null) {
            return;
        }

        // A dirty sketch is saved as a temp copy first. Touches are blocked at once, but the
        // dialog only appears if the save takes longer than PROGRESS_UI_DELAY.
        if (mSketch.isDirty()) {
            showDelayedProgressDialog(PROGRESS_UI_DELAY);
            mStorageService.saveTemp(mSketch, null, new StorageService.StorageSaveCallback()
            {
                @Override
                public void onMetaCreated(SketchMetadata meta)
                {
                    cancelProgressDialog();
                    shareToFeed(meta);
                }
            });
        } else {
            shareToFeed(mSketch.getMetadata());
        }
    }

    private void shareToFeed(SketchMetadata meta)
    {
        // Nothing is started once the activity is finishing or destroyed, since the save callback
        // may arrive late.
        if (mActivity == null
                || mActivity.isFinishing()
                || mActivity.isDestroyed()) {
            return;
        }

        // The publish screen receives the sketch through its provider URI and "skip_publish"; its
        // result returns as REQUEST_PUBLISH.
        Uri uri = ContentUris.withAppendedId(SketchProvider.SKETCH_CONTENT_URI, meta.getId());
        Intent intent = new Intent(Intent.ACTION_SEND, uri, mActivity, PublishActivity.class);
        intent.setData(ContentUris.withAppendedId(SketchProvider.SKETCH_CONTENT_URI, meta.getId()));
        intent.putExtra("skip_publish", true);
        // A sketch with a parent is always opened in collaboration mode.
        intent.putExtra("force_collab", meta.getParentUuid() != null);
        startActivityForResult(intent, REQUEST_PUBLISH);
    }

    /**
     * Exports the sketch as an image for one of the three actions. SHARE opens the share dialog at
     * once and gives it the URI when the export finishes; USE_AS and SAVE_AS_IMAGE block with the
     * progress dialog until then. The last argument to saveScreenshot is false only for USE_AS.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void saveImage(final ImageAction mode)
    {
        if (!mBoundToService) {
            return;
        }
        // Without a sketch there is nothing to export, so a failure toast is shown.
        if (mSketch == null) {
            Toast.makeText(mContext,
                    R.string.sketch_failed,
                    Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        final long sketchId = mSketch.getMetadata().getId();
        if (mode == ImageAction.SHARE) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            share.putExtra("sketch_id", sketchId);
            share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

            SketchMetadata meta = mSketch.getMetadata();
            boolean legacy = meta.isLegacy();
            FragmentManager fm = getFragmentManager();
            if (fm != null) {
                ShareDialogFragment sd =
                        ShareDialogFragment.newInstance(share, sketchId, false, legacy);
                sd.setListener(mShareDialogListener);
                fm.beginTransaction().add(sd, ShareDialogFragment.TAG).commitAllowingStateLoss();
            }
        }

        if (mode == ImageAction.USE_AS || mode == ImageAction.SAVE_AS_IMAGE) {
            showProgressDialog();
        }

        mStorageService.saveScreenshot(mSketch, new StorageService.StorageSaveCallback()
        {
            @Override
            public void onSaveComplete(Uri imageUri)
            {
                if (mode == ImageAction.USE_AS) {
                    cancelProgressDialog();
                    useAs(imageUri);
                } else if (mode == ImageAction.SHARE) {
                    mImageShareUri = imageUri;
                    FragmentManager fm = getFragmentManager();
                    if (fm != null) {
                        ShareDialogFragment sd = (ShareDialogFragment) fm.findFragmentByTag(
                                ShareDialogFragment.TAG);
                        if (sd != null) {
                            sd.setShareUri(sketchId, mImageShareUri);
                        }
                    }
                } else if (mode == ImageAction.SAVE_AS_IMAGE) {
                    cancelProgressDialog();
                    Toast.makeText(
                            mContext,
                            R.string.sketch_toast_image_exported,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }, mode != ImageAction.USE_AS);
    }

    private void useAs(Uri imageUri)
    {
        // The exported image is offered to other apps with read permission; from KITKAT the
        // permission is also persistable.
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
        intent.setDataAndType(imageUri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        }

        mContext.startActivity(Intent.createChooser(intent,
                mContext.getString(R.string.sketch_action_bar_titletip_use_as)));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Login results are handled by Auth first and end here.
        if (Auth.onActivityResult(ActivityWrapper.of(this), requestCode, resultCode, intent)) {
            return;
        }

        switch (requestCode) {
            // Permission results resume the action saved before the request. Read-image and
            // messenger-download failures finish the activity, while the screenshot-on-close case
            // deletes the temp copy in both outcomes.
            case REQUEST_PERMISSION_READ_IMAGE: // create new sketch
                if (resultCode == Activity.RESULT_OK) {
                    createNewSketch();
                } else {
                    mActivity.finish();
                }
                break;
            case REQUEST_PERMISSION_SAVE_IMAGE:
                if (resultCode == Activity.RESULT_OK && intent != null &&
                        intent.hasExtra("extra-bundle")) {
                    Bundle bundle = intent.getBundleExtra("extra-bundle");
                    ImageAction mode = (ImageAction)
                            bundle.getSerializable("extra_image_action");
                    saveImage(mode);
                }
                break;
            case REQUEST_PERMISSION_FB_COLLAB: // storage permission for the messenger download
                if (resultCode == Activity.RESULT_OK && intent != null
                        && intent.hasExtra("extra-bundle")) {
                    Bundle bundle = intent.getBundleExtra("extra-bundle");
                    final Uri downloadUri = bundle.getParcelable("extra_share_uri");
                    downloadForMessengerTask(downloadUri);
                } else {
                    mActivity.finish();
                }
                break;
            case REQUEST_PERMISSION_SAVE_SCREENSHOT: // storage permission on close
                if (resultCode == Activity.RESULT_OK) {
                    saveScreenshot();
                }
                discardTemp();
                break;
            case REQUEST_PERMISSION_TAKE_IMAGE:
                if (intent != null && intent.hasExtra("extra-bundle")
                        && resultCode == Activity.RESULT_OK) {
                    Bundle bundle = intent.getBundleExtra("extra-bundle");
                    int requestCodeSrc = bundle.getInt("extra_request_code");
                    ComponentName name = intent.getBundleExtra(
                            "extra-bundle").getParcelable(
                            "extra_component_name");
                    // Resumes the capture with the request code (REQUEST_TAKE_PICTURE or
                    // REQUEST_TAKE_PICTURE_FOR_BACKGROUND) that was saved before the permission
                    // request.
                    takePictureImpl(name, requestCodeSrc);
                }
                break;

            default:
        }

        // A cancelled result stops here, before super is called; this also applies to permission
        // results with RESULT_CANCELED.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        switch (requestCode) {
            case REQUEST_PUBLISH: {
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    handlePublishDialogResult(intent);
                }
                break;
            }
            // Album results are only used when the data URI has a path; camera results go through
            // handleTakePictureResult.
            case REQUEST_PICK_IMAGE: {
                if (intent != null) {
                    Uri dataUri = intent.getData();
                    if (dataUri != null && dataUri.getPath() != null) {
                        insertImage(dataUri);
                    }
                }
                break;
            }
            case REQUEST_TAKE_PICTURE: {
                if (resultCode == Activity.RESULT_OK) {
                    handleTakePictureResult(REQUEST_TAKE_PICTURE, intent);
                }
                break;
            }
            case REQUEST_PICK_IMAGE_FOR_BACKGROUND: {
                if (intent != null) {
                    Uri dataUri = intent.getData();
                    if (dataUri != null && dataUri.getPath() != null) {
                        setImageBackground(dataUri);
                        Analytics.sendEvent("bg_image", "album");
                    }
                }
                break;
            }
            case REQUEST_TAKE_PICTURE_FOR_BACKGROUND: {
                if (resultCode == Activity.RESULT_OK) {
                    handleTakePictureResult(REQUEST_TAKE_PICTURE_FOR_BACKGROUND, intent);
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Picks the picture URI in this order: mPicPath on API 24 and later, then the result intent's
     * data, then mPicUri if its file exists. The picture is added to the media store, then
     * inserted as a layer or as a background depending on the request code. Both capture fields
     * are cleared in every case.
     */
    private void handleTakePictureResult(int requestCode, Intent intent)
    {
        Uri dataUri = null;
        if (DeviceUtils.hasAPILevel(Build.VERSION_CODES.N) && mPicPath != null) {
            dataUri = Uri.parse(mPicPath);
        } else if (intent != null && intent.getData() != null) {
            dataUri = intent.getData();
        } else if (FileUtils.fileExist(mPicUri)) {
            dataUri = mPicUri;
        }
        if (dataUri != null && dataUri.getPath() != null) {
            ImageUtils.addToMediaStore(mContext, dataUri.getPath());
            if (requestCode == REQUEST_TAKE_PICTURE) {
                insertImage(dataUri);
            } else {
                setImageBackground(dataUri);
                Analytics.sendEvent("bg_image", "camera");
            }
        }
        mPicUri = null;
        mPicPath = null;
    }

    /**
     * Before a sketch exists, this is parked in mPendingTask. Afterwards the sketch is saved, and
     * once metadata exists the feed publish is queued with the title, export and collaboration
     * flags from the result, the feed is shown and the activity finishes. save() does nothing, and
     * this callback never runs, if the sketch is neither dirty, temporary nor forced.
     */
    private void handlePublishDialogResult(Intent data)
    {
        if (mSketch == null) {
            // defer until a sketch is available
            mPendingTask = () -> handlePublishDialogResult(data);
            return;
        }
        mEditorAnalytics.setExitSavedAction(
                EditorAnalytics.ExitAction.PUBLISH);
        mEditorAnalytics.addShareTarget("sketch_feed");
        save(new StorageService.StorageSaveCallback()
        {
            @Override
            public void onMetaCreated(SketchMetadata meta)
            {
                String title = data.getStringExtra("result_title");
                boolean exportable = data.getBooleanExtra("result_allow_export", false);
                // A sketch with a parent is always published as a collaboration, whatever the
                // dialog returned.
                boolean collaboration = meta.hasParent()
                        || data.getBooleanExtra("result_collab", false);
                FeedPublisher.getInstance(mContext).enqueue(
                        mSketch.getMetadata(), title, collaboration, exportable);
                mActivity.sendBroadcast(new Intent("com.bralelio.appimage.action.SHOW_FEED"));
                mActivity.finish();
            }
        });
    }

    /**
     * Creates the dialog once and shows the same instance again later. The arguments make it
     * indeterminate and not cancelable by the user, so only cancelProgressDialog removes it.
     */
    private final Runnable mShowProgressDialog = () -> {
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(
                    getActivity(),
                    null,
                    getString(R.string.sketch_dlg_content_progress_txt),
                    true,
                    false);
        } else {
            mProgressDialog.show();
        }
    };

    private void showProgressDialog()
    {
        mShowProgressDialog.run();
    }

    private void showDelayedProgressDialog(long delayMillis)
    {
        // block touches until the dialog shows up or is cancelled
        mActivity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        mFragmentView.postDelayed(mShowProgressDialog, delayMillis);
    }

    /**
     * Undoes everything showDelayedProgressDialog may have done: touches are accepted again, a
     * pending delayed show is removed, and any dialog is cancelled and dropped. It may be called
     * when nothing is showing.
     */
    private void cancelProgressDialog()
    {
        Window w = mActivity.getWindow();
        if (w != null) {
            w.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
        mFragmentView.removeCallbacks(mShowProgressDialog);
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.cancel();
            }
            mProgressDialog = null;
        }
    }

    /**
     * Leaves the editor according to the mode when there is something to save. Messenger
     * collaborations upload and then publish; create and new-messenger modes export a screenshot
     * after the storage permission; other modes ask through the save dialog. With nothing to save,
     * the editor is discarded.
     */
    public void close()
    {
        if (mSketch != null && mBoundToService && (mSketch.getMetadata().isTemp() || mSketch.isDirty())) {
            if (mMode == Mode.FB_MESSENGER_COLLAB) {
                prepareToUpload(new CollectionUtils.Consumer<SketchMetadata>()
                {
                    @Override
                    public void apply(SketchMetadata meta)
                    {
                        publishSketchForMessenger(meta);
                    }
                });
                // discardTemp runs right after prepareToUpload starts, while the save may still be
                // going.
                discardTemp();
                mEditorAnalytics.setExitSavedAction(EditorAnalytics.ExitAction.SAVE);
            } else if (mMode == Mode.CREATE_IMAGE || mMode == Mode.FB_MESSENGER_NEW) {
                // Without permission this waits for REQUEST_PERMISSION_SAVE_SCREENSHOT, which saves
                // the screenshot if it is granted.
                if (PermissionActivity.checkStoragePermission(ActivityWrapper.of(this), null,
                        REQUEST_PERMISSION_SAVE_SCREENSHOT)) {
                    saveScreenshot();
                    discardTemp();
                    mEditorAnalytics.setExitSavedAction(EditorAnalytics.ExitAction.SAVE);
                }
            } else {
                SketchSaveDialogFragment dialog = SketchSaveDialogFragment.newInstance(this);
                getFragmentManager().beginTransaction()
                        .add(dialog, "save_dlg_id")
                        .commitAllowingStateLoss();
            }
        } else {
            discard();
        }
    }

    public void onBack()
    {
        StoreFragment store = (StoreFragment) getFragmentManager().findFragmentByTag("sketch:store:tag");
        // An open sticker store closes first. The create and messenger modes ask before throwing
        // away a dirty sketch and discard a clean one, while the other modes go through close().
        if (mStickerTool != null && store != null && store.isVisible()) {
            mStickerTool.toggleToolDetails();
        } else if (mMode == Mode.FB_MESSENGER_COLLAB
                || mMode == Mode.FB_MESSENGER_NEW
                || mMode == Mode.CREATE_IMAGE) {
            if (mSketch != null && mSketch.isDirty()) {
                SketchQuitDialog dialog = SketchQuitDialog.newInstance();
                getFragmentManager().beginTransaction()
                        .add(dialog, SketchQuitDialog.TAG)
                        .commitAllowingStateLoss();
                dialog.setListener(mSketchQuitDialogListener);
            } else {
                discard();
            }
        } else {
            close();
        }
    }

    /**
     * Exports the sketch image, then shares it in the new-messenger mode or returns it as the
     * activity result; the sketch itself is then saved and the activity finishes.
     */
    private void saveScreenshot()
    {
        mStorageService.saveScreenshot(mSketch, new StorageService.StorageSaveCallback()
        {
            @Override
            public void onSaveStarted()
            {
                showProgressDialog();
            }

            @Override
            public void onSaveComplete(Uri imageUri)
            {
                cancelProgressDialog();
                if (mMode == Mode.FB_MESSENGER_NEW) {
                    FacebookUtils.shareImageToMessenger(mActivity, true, imageUri);
                } else {
                    Intent data = new Intent();
                    data.setData(imageUri);
                    mActivity.setResult(Activity.RESULT_OK, data);
                }

                save();
                mActivity.finish();
            }
        }, true);
    }

    private void save()
    {
        save(null);
    }

    /**
     * Both overloads lead to the full save without forcing.
     */
    private void save(StorageService.StorageSaveCallback callback)
    {
        save(callback, false);
    }

    /**
     * Saves when the sketch is dirty, temporary or forced and the service is bound; otherwise it
     * returns without calling callback. The selected brush and the recent colors are stored with
     * the sketch so the next load restores them.
     */
    private void save(StorageService.StorageSaveCallback callback, boolean force)
    {
        if (mSketch == null
                || !(mSketch.isDirty() || mSketch.getMetadata().isTemp() || force)
                || !mBoundToService) {
            return;
        }

        SketchMetadata meta = mSketch.getMetadata();
        // A sketch without a valid id, or with original id -1, is reported as a new sketch.
        if (!meta.hasValidId() || meta.getOriginalId() == -1) {
            logNewSketchUsageInfo();
        }

        mEditorAnalytics.setExitSavedAction(EditorAnalytics.ExitAction.SAVE);

        // save brush state
        BrushStroke.Config brushConfig = mBrushManager.getSelectedBrush();
        SketchSettings settings = new SketchSettings();
        settings.brushes = Collections.singletonList(
                new SketchSettings.BrushSettings(
                        brushConfig.name,
                        brushConfig.width,
                        mBrushManager.getColor()));
        // save recent colors
        settings.colors = mRecentColors.getRecentColors().toList();
        mStorageService.save(mSketch, settings, callback);
    }

    /**
     * Deletes the temp copy, records the discard and finishes with RESULT_CANCELED.
     */
    public void discard()
    {
        discardTemp();
        mEditorAnalytics.setExitSavedAction(EditorAnalytics.ExitAction.DISCARD);

        mActivity.setResult(Activity.RESULT_CANCELED);
        mActivity.finish();
    }

    /**
     * Only temp copies are deleted; a stored sketch is left untouched.
     */
    public void discardTemp()
    {
        if (mBoundToService && mSketch != null && mSketch.getMetadata().isTemp()) {
            mStorageService.delete(mSketch.getMetadata().getId());
        }
    }

    /**
     * Called from the save dialog: saves, sets RESULT_OK, asks the sketch list to show unless
     * "inhibit_save_broadcast" is set, and finishes.
     */
    @Override
    public void onSketchSave()
    {
        save();

        mActivity.setResult(Activity.RESULT_OK);
        if (!mActivity.getIntent().getBooleanExtra("inhibit_save_broadcast", false)) {
            mActivity.sendBroadcast(new Intent("com.bralelio.appimage.action.SHOW_MY_SKETCHES"));
        }
        mActivity.finish();
    }

    @Override
    public void onSketchDiscard()
    {
        discard();
    }


    /**
     * Receives the result of StorageService.load or of unpackDownload. A usable sketch becomes
     * mSketch and the view is built; version and size errors show a dialog that finishes the
     * activity when dismissed; any other failure finishes at once.
     */
    @Override
    public void onLoadComplete(SketchXmlUtils.SketchLoadResult loadResult) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }

        final Sketch sketch;
        final int resultCode;
        final SketchSettings settings;
        if (loadResult != null) {
            sketch = loadResult.sketch;
            resultCode = loadResult.resultCode;
            settings = loadResult.settings;
        } else {
            sketch = null;
            resultCode = SketchXmlUtils.SketchLoadResult.RESULT_UNKNOWN_ERROR;
            settings = null;
        }
        // Success needs both RESULT_OK and a sketch. A null load result is treated as
        // RESULT_UNKNOWN_ERROR, so it falls through to the final failure branch, as does RESULT_OK
        // with no sketch.
        if (sketch != null && resultCode == SketchXmlUtils.SketchLoadResult.RESULT_OK) {
            // Reports whether a temp copy was loaded after recreation or restored after an earlier
            // session.
            if (sketch.getMetadata().isTemp()) {
                Analytics.sendEvent("autosave",
                        mRecreated
                                ? "temp recreated"
                                : "changes restored");
            }
            if (mActivity.isFinishing()) {
                return;
            }
            setCrashReportKeys(sketch);
            if (settings != null) {
                if (settings.colors != null) {
                    mRecentColors.getRecentColors().initialize(settings.colors);
                }
            }
            mSketch = sketch;
            // A loaded sketch with no background gets the default texture background.
            if (mSketch.getBackgroundLayer() == null) {
                initBackground(mSketch);
            }
            final SketchMetadata metadata = mSketch.getMetadata();
            // The publish date is zeroed on every load.
            metadata.setPublishDate(0L);
            mIsLegacyCollaboration = metadata.isLegacy();
            initializeView();
            updateBackgroundSelection();
            mActivity.invalidateOptionsMenu();
            // Work deferred while no sketch existed runs now, after the view is built.
            if (mPendingTask != null) {
                mPendingTask.run();
                mPendingTask = null;
            }
        } else if (resultCode == SketchXmlUtils.SketchLoadResult.RESULT_VERSION_ERROR) {
            if (mActivity.isFinishing()) {
                return;
            }
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dashboard_dlg_wrong_version)
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mActivity.finish();
                        }
                    })
                    .show();
        } else if (resultCode == SketchXmlUtils.SketchLoadResult.RESULT_SIZE_ERROR) {
            if (mActivity.isFinishing()) {
                return;
            }
            Log.e("Sketch", "Failed to unpack downloaded sketch, not enough memory to open sketch.");
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.sketch_fail_large_sketch)
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(dialog -> {
                        Analytics.sendEvent("sketch_size", "shown");
                        mActivity.finish();
                    })
                    .show();
        } else {
            if (mRecreated) {
                Analytics.sendEvent("autosave", "temp failed after recreate");
            }
            Log.e("Sketch", "Loading of sketch failed. Exiting activity.");
            mActivity.finish();
        }
    }

    private void hideToolbars() {
        mToolbarContainer.setVisibility(View.GONE);
    }

    private void showToolbars() {
        mToolbarContainer.setVisibility(View.VISIBLE);
    }

    private void hideActionModeToolbars() {
        mActionModeToolbarContainer.setVisibility(View.GONE);
    }

    private void showActionModeToolbars() {
        mActionModeToolbarContainer.setVisibility(View.VISIBLE);
    }

    private void showSelectionTool() {
        if (mSelectionToolView != null) {
            mSelectionToolView.setVisibility(View.VISIBLE);
        }
    }

    private void hideSelectionTool() {
        if (mSelectionToolView != null) {
            mSelectionToolView.setVisibility(View.GONE);
        }
    }

    /**
     * Called after the user confirms a clear that does not fit the undo buffer; the clear is
     * executed and added to the history anyway.
     */
    @Override
    public void onSketchClear() {
        if (mSketch != null) {
            final Action action = new ClearAction(mSketch);
            action.execute();
            mUndoManager.add(action);
        }
    }

    /**
     * Back handling in priority order: stop the pipette, close the done screen, leave full screen
     * outside action mode, then let the sketch view handle it; false lets the activity continue.
     */
    public boolean onBackPressed() {
        if (mPipette.isActive()) {
            Analytics.sendEvent("color_pipette_result", "cancel");
            mPipette.stop();
            return true;
        } else if (dismissDoneMode()) {
            return true;
        } else if (mIsFullScreen && !mInActionMode) {
            toggleFullscreen();
            return true;
        } else if (mSketchView != null && mSketchView.onBackPressed()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Any open tool detail closes first; before a sketch exists, the insertion is deferred through
     * mPendingTask.
     */
    @Override
    public void onStickerSelected(Sticker sticker) {
        mToolDetails.closeCurrentTool();
        final Sticker s = sticker;
        if (mSketch == null) {
            mPendingTask = new Runnable() {
                @Override
                public void run() {
                    insertSticker(s);
                }
            };
        } else {
            insertSticker(s);
        }
    }

    @Override
    public void onStickerPackSelected(String packId) {
    }

    /**
     * Reuses a hint fragment already present under the tag; a new one is added to the activity
     * content view with state loss allowed. The listener and margin are set in both cases.
     */
    private void addHintFragment() {
        HintFragment fragment = (HintFragment) getFragmentManager().findFragmentByTag("editor_hint_fragment");
        if (fragment == null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            fragment = HintFragment.newInstance(
                    R.string.sketch_hint_tap_and_hold_title,
                    R.string.sketch_hint_tap_and_hold,
                    R.drawable.ic_hint_illustration_long_press,
                    R.string.sketch_hint_got_it);
            ft.add(android.R.id.content, fragment, "editor_hint_fragment");
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commitAllowingStateLoss();
        }
        fragment.setHintActionListener(mHintActionListener);
        setHintPosition(fragment);
    }

    private void setHintPosition(HintFragment fragment) {
        final int topMargin = getResources().getDimensionPixelSize(
                R.dimen.standard_medium_margin);
        fragment.setTopMargin(topMargin);
    }

    private void removeHintFragment() {
        final Fragment fragment = getFragmentManager().findFragmentByTag("editor_hint_fragment");
        if (fragment != null) {
            final FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(fragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Start time is written only when set; sketch size, layer count and collaboration state only
     * when a sketch is given.
     */
    private void setCrashReportKeys(Sketch sketch) {
        if (StringUtils.isNotEmpty(mStartTime)) {
            CrashUtils.setReportKey("editor_start_time", mStartTime);
        }
        CrashUtils.setReportKey("editor_mode", mMode.toString());
        if (sketch != null) {
            CrashUtils.setReportKey("sketch_width", sketch.getWidth());
            CrashUtils.setReportKey("sketch_height", sketch.getHeight());
            CrashUtils.setReportKey("layers", sketch.getLayerCount());
            CrashUtils.setReportKey("collab", StringUtils.isNotEmpty(sketch.getMetadata().getCollabId()));
        }
    }

    @SuppressLint("SetTextI18n")
    private void updateDebugInfo() {
    }

    /**
     * Snaps strokes to two parallel rulers that form the two edges of the ruler view. The edges
     * are moved out by half the brush width in screen units, so the stroke's edge rather than its
     * center meets the ruler: a 20 px brush at zoom 2 moves each edge by 20.
     */
    private class DoubleSidedRuler implements StrokePointFilter {

        private final Matrix mMatrix = new Matrix();
        private final LinearRuler mRuler1;
        private final LinearRuler mRuler2;
        private final float mOffset;
        private final StrokePointList mPoints = new StrokePointList(1);

        DoubleSidedRuler(Matrix matrix, int zoomLimit) {
            mRuler1 = new LinearRuler(matrix, zoomLimit);
            mRuler2 = new LinearRuler(matrix, zoomLimit);
            // The second ruler sits the ruler's height below the first.
            mOffset = getResources().getDimensionPixelSize(R.dimen.ruler_height);
            setMatrix(matrix);
        }

        void setMatrix(Matrix matrix) {
            final float devWidth = (mBrushManager.getSelectedBrush().width / 2.0f)
                    * mSketchView.getZoomFactor();
            mMatrix.set(matrix);
            mMatrix.preTranslate(0, -devWidth);
            mRuler1.setMatrix(mMatrix);
            mMatrix.set(matrix);
            mMatrix.preTranslate(0, mOffset + devWidth);
            mRuler2.setMatrix(mMatrix);
        }

        /**
         * Each raw point goes through the first ruler into a reused list, and only the first point
         * it outputs is passed to the second ruler, which writes the final output.
         */
        @Override
        public void process(StrokePoint rawPoint, StrokePointList outputPoints) {
            mPoints.clear();
            mRuler1.process(rawPoint, mPoints);
            final StrokePoint mid = mPoints.get(0);
            mRuler2.process(mid, outputPoints);
        }

        /**
         * Both rulers are reset together so neither keeps state from the previous stroke.
         */
        @Override
        public void reset() {
            mRuler1.reset();
            mRuler2.reset();
        }
    }

    private class CopyPasteTool extends SimpleTool {

        private final CopyPasteAction.Type mType;

        CopyPasteTool(CopyPasteAction.Type type, int iconResId, int labelResId) {
            super(type.toString(), iconResId, labelResId);
            mType = type;
        }

        /**
         * An empty or missing region is ignored. Otherwise the region is finished, action mode is
         * left, the operation runs with undo support, and the selection tool closes.
         */
        @Override
        protected void onActionViewClick(View v) {
            final SelectedRegion region = mSketchView.getSelectedRegion();
            if (region == null || region.isEmpty()) {
                return;
            }
            region.finish();
            mSketchView.exitActionMode();
            SelectionToolView.execute(mType, mSketch, mSketchView, region, mUndoManager);
            dismissSelectionTool();
        }

        /**
         * Disabled buttons are dimmed to 30% alpha instead of being hidden.
         */
        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            if (mActionView.isEnabled()) {
                mActionView.setAlpha(1.0f);
            } else {
                mActionView.setAlpha(0.3f);
            }
        }

        @Override
        protected void logAnalyticsToolUsage() {
            String action = "action_mode_";
            if (mType == CopyPasteAction.Type.COPY_AND_PASTE) {
                action += "duplicate";
            } else if (mType == CopyPasteAction.Type.CUT_AND_PASTE) {
                action += "cut";
            } else {
                action += "clear";
            }
            Analytics.sendEvent("selection_tool_menu", action);
        }
    }

    private class SimpleTool extends Tool {
        int mIconResId;
        int mLabelResId;
        String mName;
        ImageView mActionView;

        /**
         * Runs as an inner class so it can use the fragment's context, tool details and getString.
         */
        SimpleTool(String name, int iconResId, int labelResId) {
            super(mContext, mToolDetails);
            mName = name;
            mIconResId = iconResId;
            mLabelResId = labelResId;
        }

        /**
         * Needs the action view built by createActionView, since the new icon is set on it
         * directly.
         */
        public void setIcon(int iconResId) {
            mIconResId = iconResId;
            mActionView.setImageResource(iconResId);
        }

        @Override
        public String getToolName() {
            return mName;
        }

        @Override
        protected View createActionView() {
            mActionView = new ImageView(mContext);
            mActionView.setImageResource(mIconResId);
            // A label id of zero or less leaves the view without a content description.
            if (mLabelResId > 0) {
                mActionView.setContentDescription(getString(mLabelResId));
            }
            mActionView.setScaleType(ImageView.ScaleType.CENTER);
            return mActionView;
        }
    }

    /**
     * Shows the layer panel either as a pinned popup or as a sheet inside the tool details. In
     * sheet mode a copy of the toolbar button is laid over the real one, so the button stays
     * visible above the sheet.
     */
    private class LayerTool extends SimpleTool {
        LayerTool() {
            super("LayerTool", R.drawable.ic_editor_layers_light, R.string.editor_tool_layers);
        }

        @Override
        protected void onActionViewClick(View view) {
            if (isShowing()) {
                hide();
            } else {
                Analytics.sendEvent("tools", getToolName());
                show();
            }
        }

        /**
         * A pinned panel stays open when the user touches outside it.
         */
        @Override
        public boolean shouldCancelOnTouchOutside() {
            return !isPinned();
        }

        boolean isPinned() {
            return !useSheets();
        }

        /**
         * && binds tighter than ||, so sheets are used when the resource says so, or when in
         * multi-window mode on a small screen.
         */
        private boolean useSheets() {
            return getResources().getBoolean(R.bool.use_tool_sheets)
                    || SystemUIUtils.isInMultiWindowMode(mActivity)
                    && SystemUIUtils.isSmallScreen(getResources());
        }

        boolean isShowing() {
            return (mLayerToolView.getVisibility() == View.VISIBLE);
        }

        void show() {
            mLayerToolView.setVisibility(View.VISIBLE);
            if (isPinned()) {
                mLayerToolView.setBackgroundResource(R.drawable.editor_layers_bg_popup);
                mActionView.setImageResource(R.drawable.ic_editor_layers_active);
            } else {
                if (mToolbar2.getOrientation() == LinearLayout.VERTICAL) {
                    mLayerToolView.setBackgroundResource(R.drawable.editor_layers_bg_sheet_vert);
                } else {
                    mLayerToolView.setBackgroundResource(R.drawable.editor_layers_bg_sheet_horz);
                }
                mToolbar2.setSelectedTool(mLayerTool);
                if (mOverlayActionView == null) {
                    // The copy is created once and given the size of the real button; its position
                    // is read from the window after its first layout.
                    final View actionView = getToolActionView();
                    mOverlayActionView = createActionView();
                    mOverlayActionView.setLayoutParams(new RelativeLayout.LayoutParams(
                            actionView.getWidth(), actionView.getHeight()));
                    mOverlayActionView.setBackgroundResource(R.color.layer_sheet_action_view);
                    // Place the overlay over the toolbar's action view once it is laid out.
                    mOverlayActionView.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    mOverlayActionView.getViewTreeObserver()
                                            .removeOnGlobalLayoutListener(this);
                                    int[] location = {0, 0};
                                    actionView.getLocationInWindow(location);
                                    mOverlayActionView.setX(location[0]);
                                    mOverlayActionView.setY(location[1]);
                                }
                            });
                    mToolbarContainer.addView(mOverlayActionView);
                }
                mOverlayActionView.setVisibility(View.VISIBLE);
                mToolDetails.showTool(mLayerTool);
                mToolDetails.setVisibility(View.VISIBLE);
                mDoneTool.setIcon(R.drawable.sketch_ab_exit);
            }
        }

        /**
         * In sheet mode, the tool details are cleared only if the layer tool is the one shown; the
         * done icon reverts unless the symmetry slider needs the exit icon.
         */
        void hide() {
            mLayerToolView.setVisibility(View.GONE);
            if (isPinned()) {
                mActionView.setImageResource(R.drawable.ic_editor_layers_light);
            } else {
                mToolbar2.setSelectedTool(null);
                if (mOverlayActionView != null) {
                    mOverlayActionView.setVisibility(View.GONE);
                }
                if (mToolDetails.getCurrentTool() == mLayerTool) {
                    mToolDetails.showTool(null);
                    if (mToolbarSymSlider.getVisibility() != View.VISIBLE) {
                        mDoneTool.setIcon(R.drawable.sketch_ab_done);
                    }
                }
            }
        }

        @Override
        protected void logAnalyticsToolUsage() {
        }
    }

    /**
     * Slides a toolbar out of the way while a stroke moves toward it, and slides all toolbars back
     * when the touch ends. It always returns false, so SketchView still receives every touch.
     */
    private class SketchViewTouchListener implements View.OnTouchListener {
        final Rect mTempRect = new Rect();
        final Rect mCanvasRect = new Rect();
        final PointF mStartPoint = new PointF();
        final int mHideThreshold;
        final int mShowThreshold;
        final int mTouchSlop;

        SketchViewTouchListener(Context context) {
            final Resources res = context.getResources();
            mHideThreshold = res.getDimensionPixelSize(
                    R.dimen.toolbar_proximity_hide_threshold);
            mShowThreshold = res.getDimensionPixelSize(
                    R.dimen.toolbar_proximity_show_threshold);
            mTouchSlop = res.getDimensionPixelSize(
                    R.dimen.toolbar_proximity_touch_slop);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Proximity sliding is off in full screen and while pan or zoom has already hidden the
            // toolbars.
            if (mIsFullScreen || mToolbarsHidden) {
                return false;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    final RectF canvasRect = new RectF();
                    // The canvas bounds and start point are taken on touch down and reused through
                    // the gesture.
                    mSketchView.getCanvasRect(canvasRect);
                    canvasRect.roundOut(mCanvasRect);
                    mStartPoint.set(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    handleProximity(mToolbarWrapper1, event);
                    handleProximity(mToolbarWrapper2, event);
                    if (mToolbarWrapperSymmetry != null) {
                        handleProximity(mToolbarWrapperSymmetry, event);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    slideInToolbars();
                    break;
            }
            return false;
        }

        /**
         * Only toolbars that overlap the canvas while a stroke is in progress may slide out. A
         * toolbar hides once the touch is within the hide threshold and closer than it started by
         * more than the slop, and shows again beyond the show threshold. Example: start 200 px
         * away, slop 16 gives 184; with a hide threshold of 100, a touch at 80 px slides the
         * toolbar out.
         */
        void handleProximity(ToolbarWrapper toolbar, MotionEvent event) {
            toolbar.getHitRect(mTempRect);
            if (Rect.intersects(mTempRect, mCanvasRect) && mSketchView.isStrokeInProgress()) {
                final float d = distanceToRect(mTempRect, event.getX(), event.getY());
                final float d0 = distanceToRect(mTempRect, mStartPoint.x, mStartPoint.y);
                final float threshold = Math.max(0, d0 - mTouchSlop);
                if (d <= mHideThreshold && d <= threshold) {
                    toolbar.slideOut();
                } else if (d > mShowThreshold) {
                    toolbar.slideIn();
                }
            } else {
                toolbar.slideIn();
            }
        }

        /**
         * The distance is zero on an axis when the point lies inside the rectangle's span on that
         * axis; otherwise it is the gap to the nearer edge. Example: rect (0, 0, 100, 50) and
         * point (130, 90) give dx 30, dy 40 and a distance of 50.
         */
        float distanceToRect(Rect r, float x, float y) {
            final float dx = (x >= r.left && x < r.right)
                    ? 0 : Math.min(Math.abs(x - r.left), Math.abs(x - r.right));
            final float dy = (y >= r.top && y < r.bottom)
                    ? 0 : Math.min(Math.abs(y - r.top), Math.abs(y - r.bottom));
            return (float) Math.hypot(dx, dy);
        }
    }
}
