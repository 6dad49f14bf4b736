package com.bralelio.appimage;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.bralelio.appimage.actions.CompositeAction;
import com.bralelio.appimage.actions.UndoManager;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.analytics.EditorAnalytics;
import com.bralelio.appimage.configuration.Constants;
import com.bralelio.appimage.content.StoreFragment;
import com.bralelio.appimage.drawing.BrushManager;
import com.bralelio.appimage.drawing.EllipseGuide;
import com.bralelio.appimage.login.ActivityWrapper;
import com.bralelio.appimage.login.Auth;
import com.bralelio.appimage.model.RecentColors;
import com.bralelio.appimage.model.Sketch;
import com.bralelio.appimage.model.TextureManager;
import com.bralelio.appimage.permissions.PermissionActivity;
import com.bralelio.appimage.storage.StorageService;
import com.bralelio.appimage.subscription.SubscriptionInfo;
import com.bralelio.appimage.tools.BackgroundTool;
import com.bralelio.appimage.tools.MiscellaneousTool;
import com.bralelio.appimage.tools.SingleSliderTool;
import com.bralelio.appimage.tools.StickerTool;
import com.bralelio.appimage.tools.ToggleTool;
import com.bralelio.appimage.tools.Tool;
import com.bralelio.appimage.tools.Toolbar;
import com.bralelio.appimage.tools.ToolbarWrapper;
import com.bralelio.appimage.tools.ToolsDetailedView;
import com.bralelio.appimage.ui.ChooserIntentDialog;
import com.bralelio.appimage.ui.EllipseGuideView;
import com.bralelio.appimage.ui.LayerToolView;
import com.bralelio.appimage.ui.PipetteView;
import com.bralelio.appimage.ui.RulerView;
import com.bralelio.appimage.ui.SelectionToolView;
import com.bralelio.appimage.ui.SketchQuitDialog;
import com.bralelio.appimage.ui.SketchView;
import com.bralelio.appimage.ui.SliderControlView;
import com.bralelio.appimage.ui.SymmetryView;
import com.bralelio.appimage.ui.ViewState;
import com.bralelio.appimage.ui.ZoomPanelView;
import com.bralelio.appimage.utils.Downloader;
import com.bralelio.appimage.utils.FacebookUtils;
import com.bralelio.appimage.utils.FileUtils;
import com.bralelio.appimage.utils.LongRunningTaskTracker;
import com.bralelio.appimage.utils.Settings;
import com.bralelio.appimage.utils.SystemUIUtils;

import java.io.File;

/**
 * Main sketch editor screen.
 */
public class SketchEditorFragment extends Fragment implements StorageService.StorageLoadCallback, SketchClearDialogFragment.SketchClearCallback, SketchSaveDialogFragment.SketchSaveCallback, StoreFragment.StoreFragmentListener
{
    private static final String TEMP_CAPTURED_IMAGE_NAME;
    private static final String SAVE_DLG_ID;
    private static final String CLEAR_DLG_ID;
    /**
     * Settings keys for the default brush. Renaming one drops any value stored under the old name.
     */
    private static final String DEFAULT_BRUSH_RAINBOW_SETTING;
    private static final String DEFAULT_BRUSH_SETTING;
    private static final String DEFAULT_BRUSH_WIDTH_SETTING;
    private static final String DEFAULT_BRUSH_COLOR_SETTING;
    private static final String EDITOR_HINT_FRAGMENT_TAG;
    private static final String EXTRA_SHARE_URI = "extra_share_uri";
    private static final String EXTRA_COMPONENT_NAME = "extra_component_name";
    private static final String EXTRA_IMAGE_ACTION = "extra_image_action";
    private static final String EXTRA_REQUEST_CODE = "extra_request_code";
    private static final float IMAGE_SCALE_FACTOR = 0.85f;
    private Activity mActivity;
    private Context mContext;
    private ViewGroup mFragmentView;
    private ViewGroup mSketchViewContainer;
    private ViewGroup mToolOverlay;
    private boolean mIsFullScreen = false;
    private ImageView mFullScreenBtn;
    private ProgressDialog mProgressDialog = null;
    private Uri mPicUri = Uri.EMPTY;
    private Uri mImageShareUri = Uri.EMPTY;
    /**
     * Saved-state keys: changing a string value means state saved under the old key is no longer
     * found on restore.
     */
    private static final String KEY_TEMP_SKETCH_URI = "temp_sketch_uri";
    private static final String KEY_FULLSCREEN = "fullscreen";
    private static final String KEY_PIC_URI = "picUri";
    private static final String KEY_PIC_PATH = "sketch:pic_path";
    private static final String KEY_SKETCH_VIEW_STATE = "sketch_view_state";
    private static final String KEY_STICKER_TOOL_SHOWN = "sticker_tool_shown";
    public static final String INTENT_ACTION_CREATE = "com.bralelio.appimage.CREATE_SKETCH_URI";
    private static final float PINCH_RESET_THRESHOLD = -6.0f;
    private static final long PROGRESS_UI_DELAY = 750L;
    private StorageService mStorageService;
    private final UndoManager mUndoManager;
    private CompositeAction mLayerActions;
    private BrushManager mBrushManager;
    private boolean mIsDefaultZoom;
    private final Matrix mZoomMatrix;
    private boolean mRecreated;
    private boolean mRestoreSelectionActionMode;
    private boolean mRestoreSelectionTool;
    private boolean mRestoreSymmetryTool;
    private static final long UNDO_BUFFER_SIZE;
    private static final int sSketchViewId;
    private final LongRunningTaskTracker mTaskTracker;
    private final EditorAnalytics mEditorAnalytics;
    private Mode mMode;
    private Uri mUri;
    private String mPicPath;
    private boolean mForceDirty;
    private boolean mIsZooming;
    private boolean mBoundToService;
    private String mDownloadId;
    private boolean mSavePending;
    private ImageButton mSliderConfirm;
    /**
     * Request codes for permissions (5 to 9) and for activity results (1 to 4, and 10) must stay
     * distinct, because results are told apart only by this number.
     */
    private static final int REQUEST_PERMISSION_READ_IMAGE = 5;
    private static final int REQUEST_PERMISSION_SAVE_IMAGE = 6;
    private static final int REQUEST_PERMISSION_FB_COLLAB = 7;
    private static final int REQUEST_PERMISSION_SAVE_SCREENSHOT = 8;
    private static final int REQUEST_PERMISSION_TAKE_IMAGE = 9;
    private static final int REQUEST_PUBLISH = 10;
    private static final int REQUEST_PICK_IMAGE = 1;
    private static final int REQUEST_TAKE_PICTURE = 2;
    private static final int REQUEST_PICK_IMAGE_FOR_BACKGROUND = 3;
    private static final int REQUEST_TAKE_PICTURE_FOR_BACKGROUND = 4;
    private static final int TOOLBAR_ANIMATION_TIME = 400;
    private static final int TOOLBAR_ANIMATION_DELAY = 100;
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
    private boolean mInActionMode;
    private CopyPasteTool mSelectionCutTool;
    private CopyPasteTool mSelectionCopyTool;
    private CopyPasteTool mSelectionClearTool;
    private Sketch mSketch;
    private SketchView mSketchView;
    private ToolbarWrapper mToolbarWrapper1;
    private ToolbarWrapper mToolbarWrapper2;
    private ToolbarWrapper mToolbarWrapperSymmetry;
    private Toolbar mToolbar1;
    private Toolbar mToolbar2;
    private LinearLayout mToolbarSymSlider;
    private Toolbar mToolbarSymmetry;
    private Toolbar mActionModeToolbar;
    private View mActionModeToolbarContainer;
    private Toolbar mActionModeSelectToolbar;
    private ViewGroup mToolbarContainer;
    private boolean mStickerToolShown;
    private ToolsDetailedView mToolDetails;
    private ToolsDetailedView mActionModeToolDetails;
    private DoubleSidedRuler mRuler;
    private EllipseGuide mEllipseGuide;
    private RulerView mRulerView;
    private SelectionToolView mSelectionToolView;
    private SymmetryView mSymmetryView;
    private LayerToolView mLayerToolView;
    private SymmetryHolder mSymmetryHolder;
    private Matrix mRulerMatrix;
    private LayerTool mLayerTool;
    private ZoomPanelView mZoomPanel;
    private TextureManager mTextureManager;
    private boolean mIsSymmetryEditMode;
    private EllipseGuideView mEllipseGuideView;
    private TextView mDebugInfo;
    private SliderControlView mSlider;
    private PipetteView mPipetteView;
    private RecentColors mRecentColors;
    private ProgressBar mProgressBar;
    private View mOverlayActionView;
    private String mStartTime;
    private boolean mIsLegacyCollaboration;
    private Runnable mPendingTask;
    private final Settings.Listener mSettingsListener;
    private final ServiceConnection mStorageServiceConnection;
    private final ChooserIntentDialog.OnSelectedListener mOnSelectedListener;
    private final SketchQuitDialog.SketchQuitDialogListener mSketchQuitDialogListener;
    private final ShareDialogFragment.ShareDialogListener mShareDialogListener;
    private final View.OnDragListener mDragListener;
    private final Downloader.DownloadListener mDownloadListener;
    private final ViewState mSketchViewState;

    private enum ImageAction
    {
        SHARE, 
        USE_AS, 
        SAVE_AS_IMAGE;
    }

    enum ShareMode
    {
        NONE, 
        FEED, 
        OTHER;
    }

    private enum Mode
    {
        NEW, 
        OPEN, 
        SHARE_IMAGE, 
        EDIT_IMAGE_EXTERNAL, 
        EDIT_IMAGE_INTERNAL, 
        CREATE_IMAGE, 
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
        // The multiplication is done in long (1024L), so a large constant cannot overflow int: a
        // constant of 16 gives 16384.
        UNDO_BUFFER_SIZE = Constants.SKETCH_EDITOR_UNDOBUFFER_SIZE * 1024L;
        // Generated once per process in the static block, so every instance of this fragment gives
        // its SketchView the same id.
        sSketchViewId = View.generateViewId();
    }

    /**
     * Every listener is built here, so the final fields are set before any lifecycle callback can
     * use them.
     */
    public SketchEditorFragment() {
        this.mUndoManager = new UndoManager();
        this.mIsDefaultZoom = true;
        this.mZoomMatrix = new Matrix();
        this.mTaskTracker = new LongRunningTaskTracker();
        this.mEditorAnalytics = EditorAnalytics.newInstance();
        this.mBoundToService = false;
        this.mToolbarsHidden = false;
        this.mSettingsListener = new Settings.Listener() {
            @Override
            public void onSettingsChanged(final String s) {
                final Activity activity = SketchEditorFragment.this.getActivity();
                // Settings changes may arrive after the activity is finishing or destroyed.
                // Touching the tool views then is skipped.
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
                // The binder is stored and the bound flag set before the activity check, so an
                // unbind later still sees the binding even when no loading happens.
                SketchEditorFragment.this.mStorageService = ((StorageService.LocalBinder)binder).getService();
                SketchEditorFragment.this.mBoundToService = true;
                final Activity activity = SketchEditorFragment.this.getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                // Fresh content is built unless the mode is OPEN or this is a recreation with a
                // known URI. Those two cases reuse mUri, by download or by storage load.
                if (SketchEditorFragment.this.mMode != Mode.OPEN && (!SketchEditorFragment.this.mRecreated || SketchEditorFragment.this.mUri == null)) {
                    if (SketchEditorFragment.this.mMode == Mode.FB_MESSENGER_COLLAB) {
                        SketchEditorFragment.this.hideToolbars();
                        SketchEditorFragment.this.downloadForMessenger();
                    }
                    else if (SketchEditorFragment.this.mMode != Mode.EDIT_IMAGE_INTERNAL && SketchEditorFragment.this.mMode != Mode.EDIT_IMAGE_EXTERNAL) {
                        final Intent intent = activity.getIntent();
                        Uri uri = intent.getData();
                        if (uri == null || uri.getPath() == null) {
                            // A SEND intent carries its image in EXTRA_STREAM rather than in the
                            // data URI, so that is the fallback.
                            uri = intent.getParcelableExtra("android.intent.extra.STREAM");
                        }
                        if (uri != null && uri.getPath() != null) {
                            final Fragment fragmentByTag = activity.getFragmentManager().findFragmentByTag("SketchViewFragment");
                            // Request code 5 matches REQUEST_PERMISSION_READ_IMAGE. When the check
                            // does not pass here, no sketch is created on this path.
                            if (fragmentByTag != null && PermissionActivity.checkStoragePermission(ActivityWrapper.of(fragmentByTag), null, 5)) {
                                SketchEditorFragment.this.createNewSketch();
                            }
                        }
                        else {
                            // With no incoming image URI there is nothing to read, so a blank
                            // sketch needs no storage permission.
                            SketchEditorFragment.this.createNewSketch();
                        }
                    }
                    else {
                        SketchEditorFragment.this.createFromImage(SketchEditorFragment.this.mUri);
                    }
                }
                else if (isDownloadLink(SketchEditorFragment.this.mUri)) {
                    SketchEditorFragment.this.hideToolbars();
                    SketchEditorFragment.this.download(SketchEditorFragment.this.mUri.toString());
                }
                else {
                    // This fragment is the StorageLoadCallback, so the load result comes back
                    // through its callback methods.
                    SketchEditorFragment.this.mStorageService.load(SketchEditorFragment.this.mUri, SketchEditorFragment.this);
                }
            }

            @Override
            public void onServiceDisconnected(final ComponentName componentName) {
                SketchEditorFragment.this.mBoundToService = false;
            }
        };
        this.mOnSelectedListener = new ChooserIntentDialog.OnSelectedListener() {
            @Override
            public boolean onSelected(final ComponentName componentName, final Intent intent) {
                Analytics.sendEvent("editor_share_component", componentName.flattenToShortString());
                // Only a single-item send to Messenger is handled here and reported with true.
                // SEND_MULTIPLE and every other package return false.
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
        this.mSketchQuitDialogListener = new SketchQuitDialog.SketchQuitDialogListener() {
            @Override
            public void onDiscard() {
                SketchEditorFragment.this.mEditorAnalytics.setExitSavedAction(EditorAnalytics.ExitAction.DISCARD);
                SketchEditorFragment.this.discard();
            }
        };
        this.mShareDialogListener = new ShareDialogFragment.ShareDialogListener() {
            @Override
            public void onAppSelected(final Intent intent) {
                final ComponentName component = intent.getComponent();
                Analytics.sendEvent("editor_share_component", component.flattenToShortString());
                SketchEditorFragment.this.mEditorAnalytics.addShareTarget(component.flattenToShortString());
                // The Messenger path keeps the temporary image. Only the own-package path and
                // onCancel delete it.
                if ("com.facebook.orca".equals(component.getPackageName())) {
                    Analytics.sendEvent("messenger_share", "sketch");
                    FacebookUtils.handleShareToMessenger(SketchEditorFragment.this.mActivity, intent);
                }
                else if (SketchEditorFragment.this.getActivity().getPackageName().equals(component.getPackageName())) {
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

            private void deleteImageUri() {
                if (SketchEditorFragment.this.mImageShareUri != null) {
                    // The URI is copied to a local before the background task starts, so a later
                    // reassignment of mImageShareUri does not change which file is deleted.
                    final Uri imageShareUri = SketchEditorFragment.this.mImageShareUri;
                    // The ContentResolver is taken on the calling thread, because getActivity()
                    // may return null by the time the pool task runs.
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
                final int color = ContextCompat.getColor(view.getContext(), R.color.colorAccent);
                final ClipDescription clipDescription = dragEvent.getClipDescription();
                switch (action) {
                    // Drag action codes follow DragEvent: 1 is DRAG_STARTED, 3 DROP, 4 DRAG_ENDED,
                    // 5 DRAG_ENTERED, 6 DRAG_EXITED. Any other code falls through and returns
                    // false.
                    case 4: {
                        SketchEditorFragment.this.mSketchView.setTintColor(0);
                        return true;
                    }
                    case 3: {
                        // The tint is cleared before the content checks, so a rejected drop still
                        // leaves the canvas untinted.
                        SketchEditorFragment.this.mSketchView.setTintColor(0);
                        final ClipData clipData = dragEvent.getClipData();
                        // filterMimeTypes returns null when nothing matches. A drop with no
                        // description, no image type, no clip data or zero items returns false and
                        // inserts nothing.
                        if (clipDescription == null || clipDescription.filterMimeTypes("image/*") == null || clipData == null || clipData.getItemCount() <= 0) {
                            break;
                        }
                        Analytics.sendEvent("image_dragged", "dropped");
                        SketchEditorFragment.this.mSketchView.exitActionMode();
                        // Only the first item is inserted, even when the clip holds several.
                        final ClipData.Item item = dragEvent.getClipData().getItemAt(0);
                        // requestDragAndDropPermissions exists only from API 24. It grants access
                        // to a content URI dropped from another app, so it must run before
                        // insertImage reads the URI.
                        if (Build.VERSION.SDK_INT >= 24) {
                            SketchEditorFragment.this.getActivity().requestDragAndDropPermissions(dragEvent);
                        }
                        SketchEditorFragment.this.insertImage(item.getUri());
                        return true;
                    }
                    case 5: {
                        // Alpha 0x66 (1711276032 is 0x66000000) is stronger than the 0x33 used on
                        // start and exit, so the canvas darkens while the drag is over it.
                        SketchEditorFragment.this.mSketchView.setTintColor(color & 0xFFFFFF | 1711276032);
                        return true;
                    }
                    case 6: {
                        SketchEditorFragment.this.mSketchView.setTintColor(color & 0xFFFFFF | 855638016);
                        return true;
                    }
                    case 1: {
                        // Returning true here is what keeps this view receiving the rest of the
                        // drag. A drag with no image MIME type returns false, so this view gets no
                        // further events for it.
                        if (clipDescription != null && clipDescription.filterMimeTypes("image/*") != null) {
                            Analytics.sendEvent("image_dragged", "start");
                            // The accent colour keeps its RGB and gets alpha 0x33 (855638016 is
                            // 0x33000000), a light tint that marks the canvas as a drop target.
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
                // Events for any other download id, or for one no longer in progress, are ignored.
                // A null progress bar means the view does not exist yet or is gone.
                if (SketchEditorFragment.this.mProgressBar == null || !download.id.equals(SketchEditorFragment.this.mDownloadId) || !download.inProgress()) {
                    return;
                }
                SketchEditorFragment.this.mProgressBar.setVisibility(View.VISIBLE);
                SketchEditorFragment.this.mProgressBar.setIndeterminate(false);
                // Both sizes are cast from long to int for the ProgressBar API.
                SketchEditorFragment.this.mProgressBar.setMax((int)download.totalSize);
                SketchEditorFragment.this.mProgressBar.setProgress((int)download.completed);
            }

            @Override
            public void onTransferFinished(final Downloader.Download download) {
                if (!download.id.equals(SketchEditorFragment.this.mDownloadId)) {
                    return;
                }
                // The download entry and this listener are removed before the result is handled,
                // so a finished transfer is reported only once.
                final Downloader instance = Downloader.getInstance((Context)SketchEditorFragment.this.mActivity);
                instance.remove(download.id);
                instance.removeListener((Downloader.DownloadListener)this);
                if (download.isCompleted()) {
                    SketchEditorFragment.this.unpackDownload(download.file);
                }
                else {
                    // A failed or cancelled download closes the editor, because there is no sketch
                    // to show.
                    SketchEditorFragment.this.mActivity.finish();
                }
            }
        };
        this.mSketchViewState = new ViewState() {
            @Override
            public float getZoomFactor() {
                // With no SketchView yet, zoom reports 1 and the viewport and extents are empty
                // rects, so callers never receive null.
                return (SketchEditorFragment.this.mSketchView != null) ? SketchEditorFragment.this.mSketchView.getZoomFactor() : 1.0f;
            }

            @Override
            public RectF getViewport() {
                if (SketchEditorFragment.this.mSketchView != null) {
                    final RectF rectF = new RectF(SketchEditorFragment.this.mSketchView.getViewportRect());
                    if (SketchEditorFragment.this.mInActionMode) {
                        // The action bar covers the top of the view while in action mode. Its
                        // height in screen pixels is divided by zoom to get sketch units: a 56 px
                        // bar at zoom 2 moves the top by 28.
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

}
