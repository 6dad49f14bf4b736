/*
 * Shows one sticker category in a dialog fragment, either as a full details page or as a compact
 * picker, and drives its download, install, purchase, subscription and removal. The action
 * button's text, visibility and handler follow mActionState, which setActionState applies.
 * Download progress from the shared Downloader, rewarded-ad callbacks, billing results and network
 * changes all feed back through that method. Previews come from the category's local stickers or
 * from a thumbnail list fetched from the content API, and are decoded on mThumbnailExecutor into a
 * grid of focusable image views. The loaders recheck mActive, the shown category id or the view's
 * sticker tag before using their results. onCreate needs the activity's DataFragment for the
 * executor, billing holder and rewarded ads, and the download and billing listeners are attached
 * in onStart and detached in onStop.
 */
package com.bralelio.appimage.content;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.bralelio.appimage.R;
import com.bralelio.appimage.SketchAnimations;
import com.bralelio.appimage.SketchApplication;
import com.bralelio.appimage.ads.FacebookContentDownloadAds;
import com.bralelio.appimage.ads.RewardedAds;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.billing.InAppBilling;
import com.bralelio.appimage.login.ActivityWrapper;
import com.bralelio.appimage.login.Auth;
import com.bralelio.appimage.login.Result;
import com.bralelio.appimage.login.SyncSettingsHelper;
import com.bralelio.appimage.subscription.SubscriptionFeaturesActivity;
import com.bralelio.appimage.subscription.SubscriptionInfo;
import com.bralelio.appimage.tools.stickertool.Attribution;
import com.bralelio.appimage.tools.stickertool.Category;
import com.bralelio.appimage.tools.stickertool.Sticker;
import com.bralelio.appimage.tools.stickertool.StickerManager;
import com.bralelio.appimage.utils.ContentApiRequest;
import com.bralelio.appimage.utils.Downloader;
import com.bralelio.appimage.utils.FileUtils;
import com.bralelio.appimage.utils.HttpApiRequest;
import com.bralelio.appimage.utils.HttpUtils;
import com.bralelio.appimage.utils.ImageUtils;
import com.bralelio.appimage.utils.InvalidTokenError;
import com.bralelio.appimage.utils.SketchFuture;
import com.bralelio.appimage.utils.StringUtils;
import com.bralelio.appimage.utils.SystemUIUtils;
import com.bralelio.appimage.utils.Transferrer;
import com.bralelio.appimage.utils.ValueHolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows details for a category generating UI for all the states of the category.
 */
public class DetailsFragment extends DialogFragment {
    public static final String TAG = "sketch:details:tag";

    /**
     * Selects the layout. PICKER hides the title, banner, buttons and bottom bar, and uses the
     * picker margin, preview size, column count, cell padding and first-row top margin in the
     * grid.
     */
    public enum Mode {
        FULL,
        PICKER,
    }

    /**
     * Keys for the fragment arguments (category, mode and hide flag) and for the state that
     * onSaveInstanceState writes and onCreateView reads back.
     */
    private static final String CATEGORY_KEY = "sketch:details:category";
    private static final String MODE_KEY = "sketch:details:mode";
    private static final String DOWNLOADED_KEY = "sketch:details:downloaded";
    private static final String INSTALLED_KEY = "sketch:details:installed";
    private static final String HAS_NETWORK_KEY = "sketch:details:has_network";
    private static final String INVALID_RETRIES_KEY = "sketch:details:invalid_retries";
    private static final String SHOW_COMPLETE_KEY = "sketch:details:show_complete";
    private static final String ORIGINAL_STATE_PURCHASED_KEY
            = "sketch:details:orig_state_purchased";
    private static final String HIDE_START_USING_KEY = "sketch:details:hide_start_using";

    /**
     * Alpha factor applied to the category text color for the size label and the footer text; see
     * applyAlpha.
     */
    private static final float SIZE_ALPHA = 0.54f;

    /**
     * Request codes for the subscription screen. REQUEST_SUBSCRIPTION starts a subscription
     * download on return, while REQUEST_RESUBSCRIBE only unlocks an already downloaded pack.
     */
    private static final int REQUEST_SUBSCRIPTION = 863;
    private static final int REQUEST_RESUBSCRIBE = 864;

    /**
     * What the main action button offers; setActionState maps each value to button text,
     * visibility and handler. COMPLETE_LOCKED is a downloaded paid pack that has neither a
     * purchase in state 0 nor the paid-content subscription feature.
     */
    enum ActionState {
        DOWNLOAD,
        REMOVE,
        COMPLETE,
        COMPLETE_LOCKED,
        DOWNLOADING,
        NO_NETWORK
    }

    /**
     * Callbacks to the host: a category picked for use, a single sticker picked from the grid, a
     * change in purchase state, and a deleted pack.
     */
    public interface OnContentStateChangedListener {
        void onContentCategorySelected(Category category);

        void onContentSelected(Sticker sticker);

        void onContentPurchaseStateChanged(Category category);

        void onContentDeleted();
    }

    private View mContainer;
    private TextView mInfoText;
    private LinearLayout mGridContainer;
    private TextView mTitle;
    private TextView mSize;
    private ImageView mBanner;
    private View mPremiumIndicator;
    private RelativeLayout mBottomContainer;
    private Button mButton;
    private Button mBuyButton;
    private Button mSubscribeButton;
    private ProgressBar mProgress;
    private ProgressBar mEmptyView;
    private View mLockedView;
    private View mFooter;
    private ImageView mFooterImage;
    private TextView mFooterText;
    private RewardedAds mRewardedVideoAd;

    /**
     * The category currently shown. init replaces it on reload, and it is package-visible so
     * ConsumePurchaseListener can update it.
     */
    Category mCategory;

    /**
     * mDownloaded applies to remote packs and mInstalled to bundled ones. Both are restored from
     * saved state, and init also sets mDownloaded when the category already has stickers.
     */
    private boolean mDownloaded;
    private boolean mInstalled;
    /**
     * True between onStart and onStop. Rewarded-ad callbacks enqueue a download or show an ad only
     * while this is true.
     */
    private boolean mWindowVisible;
    /**
     * Copied from the category in init. When it is set, downloads go through a login first and an
     * invalid-token failure is retried once.
     */
    private boolean mAuthRequired;
    /**
     * Assumed online until told otherwise. onNetworkConnectionStateUpdated may change it before
     * the view exists, and onCreateView keeps that value when there is no saved state.
     */
    private boolean mHasNetwork = true;
    /**
     * When true, a finished download shows the start-using state instead of REMOVE. The value
     * comes from saved state or from an intent extra of the host activity.
     */
    private boolean mShowComplete = true;
    /**
     * Set once the preview grid is built. The footer container becomes visible only after that, so
     * the footer and the grid may finish loading in either order.
     */
    private boolean mGridCreated;
    private boolean mHideStartUsing;
    private Mode mMode;

    /**
     * Whether the action buttons may be enabled. It is false while purchase information for a paid
     * category is still loading.
     */
    private boolean mActionEnabled = true;
    private ActionState mActionState = ActionState.DOWNLOAD;
    /**
     * The state to restore when the network returns; null means there is nothing to restore.
     */
    private ActionState mPreviousState = ActionState.DOWNLOAD;

    /**
     * Whether the category's purchase already had state 0 when it was loaded. Only then does a
     * paid pack show a plain download button instead of buy and subscribe.
     */
    private boolean mOriginalStatePurchased;
    /**
     * A validated purchase for which no server answer came back. It is registered again when the
     * network reconnects.
     */
    private InAppBilling.Purchase mRetryPurchase;

    /**
     * Counts retries after an invalid-token failure. It is saved so that the limit of one retry
     * survives recreation.
     */
    private int mInvalidTokenRetries = 0;

    /**
     * Cleared in onDestroy and shared with background work, including the static LoadRemoteBitmap
     * tasks, which skip work or drop results once it is false. It is atomic because it is read off
     * the main thread.
     */
    private final AtomicBoolean mActive = new AtomicBoolean(true);

    private InAppBilling mBilling;
    /**
     * A listener waiting for the billing service to become available. It is kept so that onStop
     * can unregister it.
     */
    private ValueHolder.OnValueChangedListener<InAppBilling> mRetrievePurchaseInfoListener;

    /** Cache of thumbnail files. Remote thumbnails after they are downloaded will be here. */
    private final Map<String, File> mFileCache = new ConcurrentHashMap<>();

    /**
     * May be null; every call site checks it first. It is package-visible for
     * ConsumePurchaseListener.
     */
    OnContentStateChangedListener mStateChangedListener;

    private ValueHolder<InAppBilling> mBillingHolder;

    /**
     * Executor taken from DataFragment for banner, footer and preview decoding. The thumbnail list
     * itself is fetched on AsyncTask.THREAD_POOL_EXECUTOR.
     */
    private Executor mThumbnailExecutor;

    /**
     * Shared by the main button and the buy button. What a tap does depends on mActionState at the
     * time of the tap, not on which button was tapped.
     */
    private final View.OnClickListener mButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (mActionState) {
                // A locked pack takes the same path as a fresh download. For a paid pack that path
                // leads to a purchase or to a subscription download.
                case COMPLETE_LOCKED:
                    //$FALL-THROUGH$
                case DOWNLOAD:
                    // Bundled packs are installed from local data; all other packs go through the
                    // Downloader.
                    if (mCategory.isFromBundledSource()) {
                        installCategory();
                    } else {
                        downloadCategory();
                    }
                    break;
                // Removal is confirmed in a dialog. mDeleteListener runs the deletion, and onStart
                // reattaches it if the dialog survives recreation.
                case REMOVE:
                    DeleteContentDialogFragment fragment
                            = DeleteContentDialogFragment.newInstance(mCategory.getId());
                    fragment.setListener(mDeleteListener);
                    fragment.show(getFragmentManager(), DeleteContentDialogFragment.TAG);
                    break;
                case COMPLETE:
                    // The analytics event is sent only when a listener is there to act on the
                    // selection.
                    if (mStateChangedListener != null) {
                        Analytics.sendEvent("sticker_pack_start_using", mCategory.getId());
                        mStateChangedListener.onContentCategorySelected(mCategory);
                    }
                    break;
            }
        }
    };

    /**
     * Packs that are already downloaded use REQUEST_RESUBSCRIBE, which only unlocks them on
     * return. Other packs use REQUEST_SUBSCRIPTION, which starts their download.
     */
    private final View.OnClickListener mSubscribeClickListener = v -> {
        Intent i = new Intent(getActivity(), SubscriptionFeaturesActivity.class);
        i.putExtra("extra_feature_name", "paid-content");
        startActivityForResult(i, mDownloaded ? REQUEST_RESUBSCRIBE : REQUEST_SUBSCRIPTION);
    };

    private final DeleteContentDialogFragment.DeleteContentListener mDeleteListener
            = new DeleteContentDialogFragment.DeleteContentListener() {
        @Override
        public void onDeleteContent(String categoryId) {
            // Deletion runs off the main thread, and the task keeps the button unclickable until
            // it finishes.
            new DeleteCategoryTask(categoryId).execute();
        }
    };

    /**
     * Receives updates for every download from the shared Downloader. onStart, init and
     * onInitiated also call it directly with the current download so that the UI catches up with
     * transitions it missed.
     */
    private final Downloader.DownloadListener mDownloadListener = new Downloader.DownloadListener() {
        @Override
        public void onTransferUpdated(Downloader.Download download) {
            if (!download.id.equals(mCategory.getId())) {
                // Not interested in this download
                return;
            }

            switch (download.state) {
                // PRE_QUEUE is a download held back until a login, a rewarded ad or a download
                // token lets it start. The rewarded ad is started here unless a login is in
                // progress, and the case then falls through to show progress.
                case PRE_QUEUE:
                    if (!Auth.inProgress()) {
                        mRewardedVideoAd.startAd();
                    }
                    // falls through to show the downloading state
                case QUEUED:
                case NOT_STARTED:
                case TRANSFERING:
                    setActionState(ActionState.DOWNLOADING);
                    mProgress.setVisibility(View.VISIBLE);
                    setElevation(false);
                    // A total size of -1 switches the bar to indeterminate. Otherwise both sizes
                    // are cast to int for the ProgressBar.
                    if (download.totalSize == -1) {
                        mProgress.setIndeterminate(true);
                    } else {
                        mProgress.setIndeterminate(false);
                        mProgress.setMax((int) download.totalSize);
                        mProgress.setProgress((int) download.completed);
                    }
                    break;
                // When mShowComplete is false, a pack already known as downloaded or installed
                // goes back to REMOVE. A pack downloaded for the first time still shows the
                // completion state.
                case COMPLETED:
                    if (mShowComplete) {
                        setActionState(getCompleteState());
                    } else if (mDownloaded || mInstalled) {
                        setActionState(ActionState.REMOVE);
                    } else {
                        setActionState(getCompleteState());
                    }
                    mProgress.setVisibility(View.INVISIBLE);
                    setElevation(true);
                    break;
                case FAILED:
                    mProgress.setVisibility(View.INVISIBLE);
                    setElevation(true);
                    // An invalid token on a login-required pack is retried once: the stored token
                    // is cleared and the login runs again. Any other failure, or a second one,
                    // removes the download so the button offers download again.
                    if (download.error instanceof InvalidTokenError
                            && mAuthRequired
                            && mInvalidTokenRetries < 1) {
                        mInvalidTokenRetries++;
                        SyncSettingsHelper.clearToken();
                        downloadWithLogin();
                    } else {
                        Downloader.getInstance(getActivity()).remove(download.id);
                        setActionState(ActionState.DOWNLOAD);
                    }
                    break;
            }
        }

        @Override
        public void onTransferFinished(Downloader.Download download) {

        }
    };


    /**
     * Keeps mBilling current while the fragment is started; it is registered in onStart and
     * unregistered in onStop.
     */
    private final ValueHolder.OnValueChangedListener<InAppBilling> mBillingServiceListener
            = new ValueHolder.OnValueChangedListener<InAppBilling>() {
        @Override
        public void onValueChanged(InAppBilling billingService) {
            mBilling = billingService;
        }
    };

    /**
     * Results of the in-app purchase flow, delivered when onActivityResult hands the result to
     * InAppBilling.onActivityResult.
     */
    private InAppBilling.PurchaseCallback mPurchaseCallback = new InAppBilling.PurchaseCallback() {
        @Override
        public void onPurchaseCompleted(InAppBilling.Purchase purchase) {
            Analytics.sendEvent("inapp_purchase_buy", "COMPLETED");
            // A purchase is registered when its payload is empty, or when billing is available and
            // validates the payload against the category's purchase information. A null purchase
            // or a failed check only records analytics.
            if (purchase != null && (StringUtils.isEmpty(purchase.payload)
                    || (mBilling != null && mBilling.validatePayload(
                            mCategory.getPurchaseInformation(), purchase.payload)))) {
                registerPurchase(purchase);
            } else {
                if (purchase == null) {
                    Analytics.sendEvent("inapp_purchase_buy_result", "purchase null");
                } else {
                    Analytics.sendEvent("inapp_purchase_buy_result", "invalid payload");
                }
            }
        }

        @Override
        public void onPurchaseCancelled() {
            // The toast needs a live activity, so after detachment the cancellation is dropped
            // without a message.
            Activity activity = getActivity();
            if (activity != null) {
                Analytics.sendEvent("inapp_purchase_buy", "CANCELLED");
                Toast.makeText(activity, R.string.purchase_cancelled, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onPurchaseError(int errorCode) {
            Activity activity = getActivity();
            if (activity != null) {
                int errorString;
                // Three specific response codes get the try-later message and any other code gets
                // the generic failure. The analytics event is sent even when there is no activity.
                if (errorCode == 3
                        || errorCode == 7
                        || errorCode == 2) {
                    errorString = R.string.sketch_error_try_later;
                } else {
                    errorString = R.string.purchase_failed;
                }
                Toast.makeText(activity, errorString, Toast.LENGTH_LONG).show();
            }
            Analytics.sendEvent("inapp_purchase_buy",
                    "FAILED " + InAppBilling.responseToString(errorCode));
        }
    };

    /**
     * Enter on a focused preview selects its sticker. Other keys, or views without a Sticker tag,
     * fall through to default handling.
     */
    private View.OnKeyListener mOnKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                Object tag = v.getTag();
                if (tag instanceof Sticker && mStateChangedListener != null) {
                    mStateChangedListener.onContentSelected((Sticker) tag);
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Tracks one pressed preview by its view id, animating press and release only while
     * displayClickAnimations allows it. A sticker is selected on ACTION_UP only if the same view
     * went down and the state still allows it. It always returns true, so the preview views get no
     * click handling of their own.
     */
    private final View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        private int mTargetID;
        private boolean mIsDown;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A press starts only when mTargetID is 0, the value that every release or
                    // cancel on the tracked view resets it to.
                    if (displayClickAnimations() && mTargetID == 0) {
                        SketchAnimations.pressedAnimation(view, .9f);
                        mTargetID = view.getId();
                        mIsDown = true;
                    }
                    break;
                // Cancel or outside clears the press on the tracked view, so the next ACTION_UP
                // selects nothing.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    if (displayClickAnimations()) {
                        SketchAnimations.releaseAnimation(view);
                    }
                    if (view.getId() == mTargetID) {
                        mIsDown = false;
                        mTargetID = 0;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (view.getId() == mTargetID && mIsDown) {
                        mIsDown = false;
                        mTargetID = 0;
                        Object tag = view.getTag();
                        if (tag instanceof Sticker) {
                            if (mStateChangedListener != null && displayClickAnimations()) {
                                mStateChangedListener.onContentSelected((Sticker) tag);
                            }
                        }
                    }

                    if (displayClickAnimations()) {
                        SketchAnimations.releaseAnimation(view);
                    }
                    break;
            }
            return true;
        }
    };

    /**
     * Opens the attribution link with an ACTION_VIEW intent; a null link and Uri.EMPTY are
     * skipped.
     */
    private final View.OnClickListener mFooterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Attribution attribution = mCategory.getAttribution();
            if (attribution != null) {
                Uri uri = attribution.getUri();
                if (uri != null && uri != Uri.EMPTY) {
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(i);
                    Analytics.sendEvent("footer_link", mCategory.getId());
                }
            }
        }
    };

    /**
     * Decides the fate of a download held in PRE_QUEUE while a rewarded ad runs. An error enqueues
     * it if the window is visible and fails it otherwise, a completed video enqueues it, and a
     * video closed early fails it.
     */
    private final RewardedAds.RewardedAdsListener mRewardedVideoAdListener
            = new RewardedAds.RewardedAdsListener() {

        @Override
        public void onError(int errorCode) {
            Activity activity = getActivity();
            Downloader downloader = Downloader.getInstance(activity);
            Downloader.Download download = downloader.findDownload(mCategory.getId());

            if (download != null && download.state == Transferrer.State.PRE_QUEUE) {
                if (mWindowVisible) {
                    downloader.enqueue(download);
                    Analytics.sendEvent("sticker_pack_download", mCategory.getId());
                } else {
                    downloader.fail(download);
                }
            }
        }

        @Override
        public void onAdLoaded() {
            Activity activity = getActivity();
            Downloader downloader = Downloader.getInstance(activity);
            Downloader.Download download = downloader.findDownload(mCategory.getId());

            // If the ad loads while the window is hidden, the download stays in PRE_QUEUE, and
            // onDestroy may fail it later.
            if (download != null && download.state == Transferrer.State.PRE_QUEUE) {
                if (mWindowVisible) {
                    // When showAd returns false the ad could not be shown, so the download is
                    // failed rather than left waiting.
                    if (!mRewardedVideoAd.showAd()) {
                        downloader.fail(download);
                    }
                }
            }
        }

        @Override
        public void onRewardedVideoCompleted() {
            Activity activity = getActivity();
            Downloader downloader = Downloader.getInstance(activity);
            Downloader.Download download = downloader.findDownload(mCategory.getId());

            if (download != null && download.state == Transferrer.State.PRE_QUEUE) {
                downloader.enqueue(download);
                Analytics.sendEvent("sticker_pack_download", mCategory.getId());
            }
        }

        @Override
        public void onRewardedVideoClosed() {
            Activity activity = getActivity();
            Downloader downloader = Downloader.getInstance(activity);
            Downloader.Download download = downloader.findDownload(mCategory.getId());

            // A video closed before it completed leaves the download unrewarded, fail it.
            if (download != null && download.state == Transferrer.State.PRE_QUEUE) {
                downloader.fail(download);
            }
        }

        // Once the ads report initialization, the button reflects any existing download. Without
        // one it shows DOWNLOAD, or NO_NETWORK when offline.
        @Override
        public void onInitiated(boolean initialized) {
            if (mCategory != null) {
                Downloader.Download download
                        = Downloader.getInstance(DetailsFragment.this.getActivity())
                        .findDownload(mCategory.getId());
                if (download != null) {
                    mDownloadListener.onTransferUpdated(download);
                    return;
                }
            }

            setActionState(mHasNetwork ? ActionState.DOWNLOAD : ActionState.NO_NETWORK);
        }
    };

    private void showAd() {
    }

    /**
     * Builds the fragment with the category, mode and hide flag in its arguments so that they
     * survive recreation, and shows it without a title.
     */
    public static DetailsFragment newInstance(Category category,
                                              boolean hideStartUsingWhenDownloaded,
                                              Mode mode) {
        DetailsFragment fragment = new DetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable(CATEGORY_KEY, category);
        // The mode is stored as its ordinal. onCreateView maps it back and treats any value other
        // than PICKER's ordinal as FULL.
        args.putInt(MODE_KEY, mode.ordinal());
        args.putBoolean(HIDE_START_USING_KEY, hideStartUsingWhenDownloaded);
        fragment.setArguments(args);
        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return fragment;
    }

    /**
     * Switches to another category only when it differs from the one shown, so init must already
     * have set mCategory. The argument is updated so a recreated view shows the new category, and
     * the downloaded and installed flags start false.
     */
    public void reload(Category category) {
        if (category != null && !mCategory.equals(category)) {
            getArguments().putParcelable(CATEGORY_KEY, category);
            init(category, false, false);
        }
    }

    public void setContentStateChangedListener(OnContentStateChangedListener listener) {
        mStateChangedListener = listener;
    }

    /**
     * Repeated values are ignored. Before the view exists, only the flag is stored.
     */
    public void onNetworkConnectionStateUpdated(boolean hasConnection) {
        if (mHasNetwork == hasConnection) {
            return;
        }

        mHasNetwork = hasConnection;

        if (mGridContainer == null) {
            return;
        }

        ActionState state = mActionState;
        if (!mHasNetwork) {
            // Going offline remembers the current state and replaces only DOWNLOAD with
            // NO_NETWORK. Other states, such as DOWNLOADING or COMPLETE, stay as they are.
            mPreviousState = state;
            if (mActionState.equals(ActionState.DOWNLOAD)) {
                setActionState(ActionState.NO_NETWORK);
            }
            mEmptyView.setVisibility(View.INVISIBLE);
        } else {
            // Back online, the remembered state is restored once and then cleared. A purchase that
            // got no server answer earlier is sent again.
            if (mPreviousState != null) {
                setActionState(mPreviousState);
                mPreviousState = null;
            }
            if (mRetryPurchase != null) {
                registerPurchase(mRetryPurchase);
                mRetryPurchase = null;
            }
        }
    }

    /**
     * Binds the views, reads the arguments and saved state, then calls init. init must run last
     * because it reads mMode, mHasNetwork, mShowComplete and mHideStartUsing, which are set just
     * before it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_details, container, false);
        mContainer = view.findViewById(R.id.container);
        mInfoText = (TextView)view.findViewById(R.id.info_text);
        mGridContainer = (LinearLayout)view.findViewById(R.id.details_grid_container);
        mTitle = (TextView)view.findViewById(R.id.details_title);
        mSize = (TextView)view.findViewById(R.id.details_size);
        mBanner = (ImageView)view.findViewById(R.id.details_banner);
        mPremiumIndicator = view.findViewById(R.id.premium_indicator);
        mBottomContainer = (RelativeLayout)view.findViewById(R.id.details_info_container);
        mButton = (Button)view.findViewById(R.id.details_action_button);
        mBuyButton = (Button)view.findViewById(R.id.details_buy_button);
        mSubscribeButton = (Button)view.findViewById(R.id.details_subscribe_button);
        mProgress = (ProgressBar)view.findViewById(R.id.action_progress);
        mEmptyView = (ProgressBar)view.findViewById(android.R.id.empty);
        mLockedView = view.findViewById(R.id.details_locked);
        // Tapping the lock overlay opens the subscription screen with REQUEST_RESUBSCRIBE, which
        // unlocks the pack on return if the feature is on.
        mLockedView.setOnClickListener(clickedView -> {
            Intent i = new Intent(getActivity(), SubscriptionFeaturesActivity.class);
            i.putExtra("extra_feature_name", "paid-content");
            startActivityForResult(i, REQUEST_RESUBSCRIBE);
        });

        // On KitKat and older the progress bars are tinted by hand with the accent color.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            tintProgressBars();
        }

        // Hook up the ProgressBar to the top of the bottom bar.
        mProgress.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once so that the positioning below runs only after the first layout.
                mProgress.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int barTop = mBottomContainer.getTop();

                int height = mProgress.getBottom() - mProgress.getTop();
                int halfHeight = height / 2;
                // Centers the bar vertically on the top edge of the bottom container. For example,
                // a container top of 800 px and a bar 8 px high give a translation of 800 − 4 =
                // 796.
                mProgress.setTranslationY(barTop - halfHeight);
            }
        });

        mFooter = view.findViewById(R.id.footer);
        mFooterImage = (ImageView)view.findViewById(R.id.footer_image);
        mFooterText = (TextView)view.findViewById(R.id.footer_text);

        // Billing may not be ready yet; mBillingServiceListener fills it in after it is registered
        // in onStart.
        mBilling = mBillingHolder.get();

        Bundle args = getArguments();
        Category category = args.getParcelable(CATEGORY_KEY);
        mMode = args.getInt(MODE_KEY, Mode.FULL.ordinal()) == Mode.PICKER.ordinal()
                ? Mode.PICKER : Mode.FULL;

        // On a fresh start both flags are false. For a remote pack, init may still set mDownloaded
        // from the category's stickers.
        boolean downloaded = savedInstanceState != null
                && savedInstanceState.getBoolean(DOWNLOADED_KEY);
        boolean installed = savedInstanceState != null
                && savedInstanceState.getBoolean(INSTALLED_KEY);

        mHideStartUsing = args.getBoolean(HIDE_START_USING_KEY);
        mHasNetwork = savedInstanceState != null
                ? savedInstanceState.getBoolean(HAS_NETWORK_KEY)
                : mHasNetwork;
        mInvalidTokenRetries = savedInstanceState != null
                ? savedInstanceState.getInt(INVALID_RETRIES_KEY)
                : 0;
        mOriginalStatePurchased = savedInstanceState != null
                ? savedInstanceState.getBoolean(ORIGINAL_STATE_PURCHASED_KEY, false)
                : false;

        // Saved state takes precedence. On a fresh start the host activity's intent extra decides,
        // and without an activity the field keeps its default of true.
        if (savedInstanceState != null) {
            mShowComplete = savedInstanceState.getBoolean(SHOW_COMPLETE_KEY);
        } else {
            Activity activity = getActivity();
            if (activity != null) {
                mShowComplete = activity.getIntent().getBooleanExtra(
                        "sketch:ContentDetailsActivity:forceUseCategory", false);
            }
        }

        init(category, downloaded, installed);
        return view;
    }

    /**
     * When the fragment is shown as a dialog, it uses the store dialog theme without a title bar.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.AppThemeStoreDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Requires the activity's DataFragment to be added first, because it supplies the thumbnail
     * executor, the billing holder and the rewarded ads. The ad listener added here is removed in
     * onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DataFragment dataFragment = (DataFragment)getActivity().getFragmentManager()
                .findFragmentByTag(DataFragment.TAG);
        mThumbnailExecutor = dataFragment.executor;
        mBillingHolder = dataFragment.getBillingHolder();
        mRewardedVideoAd = dataFragment.mRewardedAds;
        mRewardedVideoAd.addListener(mRewardedVideoAdListener);
    }

    /**
     * Pause and resume are forwarded to the rewarded ads object taken from DataFragment.
     */
    @Override
    public void onPause() {
        super.onPause();
        mRewardedVideoAd.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mRewardedVideoAd.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops background loaders from doing further work or setting images.
        mActive.set(false);

        mRewardedVideoAd.removeListener(mRewardedVideoAdListener);

        // On a configuration change, the ads and any pending download are kept for the recreated
        // fragment. Otherwise the ads are destroyed and a download still waiting in PRE_QUEUE is
        // failed, unless a login is in progress whose listener will enqueue or fail it.
        if (!getActivity().isChangingConfigurations()) {
            mRewardedVideoAd.onDestroy();

            // Fail the download
            Activity activity = getActivity();
            Downloader downloader = Downloader.getInstance(activity);
            Downloader.Download download = downloader.findDownload(mCategory.getId());

            // If the window is closed before the download starts, fail it.
            if (download != null
                    && download.state == Transferrer.State.PRE_QUEUE
                    && !Auth.inProgress()) {
                downloader.fail(download);
                Analytics.sendEvent("admob_rewarded_content_download_ad", "fail_on_exit");
            }
        }
    }

    /**
     * Attaches the download and billing listeners, then replays the current download so that
     * progress or completion missed while stopped shows at once.
     */
    @Override
    public void onStart() {
        mWindowVisible = true;

        Downloader.getInstance(getActivity()).addListener(mDownloadListener);
        mBillingHolder.registerListener(mBillingServiceListener, true);

        Downloader.Download download = Downloader.getInstance(getActivity())
                .findDownload(mCategory.getId());
        if (download != null) {
            mDownloadListener.onTransferUpdated(download);
        }

        // Reattach the listener to a delete dialog that may still be showing.
        DeleteContentDialogFragment deleteDialog = (DeleteContentDialogFragment)getFragmentManager()
                .findFragmentByTag(DeleteContentDialogFragment.TAG);
        if (deleteDialog != null) {
            deleteDialog.setListener(mDeleteListener);
        }

        super.onStart();
    }

    /**
     * Detaches the listeners from onStart and the pending one from retrievePurchaseInformation.
     * With mWindowVisible false, ad callbacks fail or hold downloads instead of showing ads.
     */
    @Override
    public void onStop() {
        mWindowVisible = false;

        Downloader.getInstance(getActivity()).removeListener(mDownloadListener);
        mBillingHolder.unregisterListener(mBillingServiceListener);
        if (mRetrievePurchaseInfoListener != null) {
            mBillingHolder.unregisterListener(mRetrievePurchaseInfoListener);
        }

        super.onStop();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putBoolean(DOWNLOADED_KEY, mDownloaded);
        outState.putBoolean(INSTALLED_KEY, mInstalled);
        outState.putBoolean(HAS_NETWORK_KEY, mHasNetwork);
        // Records whether a completion state is showing, so that a recreated fragment shows it
        // again instead of REMOVE.
        outState.putBoolean(SHOW_COMPLETE_KEY, mActionState == ActionState.COMPLETE
                || mActionState == ActionState.COMPLETE_LOCKED);
        outState.putInt(INVALID_RETRIES_KEY, mInvalidTokenRetries);
        outState.putBoolean(ORIGINAL_STATE_PURCHASED_KEY, mOriginalStatePurchased);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Login and billing results are handled first; only other results reach the subscription
        // checks below.
        if (Auth.onActivityResult(ActivityWrapper.of(this), requestCode, resultCode, data)
                || InAppBilling.onActivityResult(requestCode, resultCode, data, mPurchaseCallback)) {
            return;
        }

        // The subscription branches act only if the paid-content feature is on after returning;
        // any other result goes to the default handler.
        if (requestCode == REQUEST_SUBSCRIPTION && SubscriptionInfo.featureOn("paid-content")) {
            Activity activity = getActivity();
            Downloader downloader = Downloader.getInstance(activity);
            downloadSubscriptionItem(activity, mCategory, downloader);
        } else if (requestCode == REQUEST_RESUBSCRIBE
                && SubscriptionInfo.featureOn("paid-content")) {
            mLockedView.setVisibility(View.INVISIBLE);
            setActionState(ActionState.COMPLETE);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Applies a category to every view and picks the initial action state. It runs from
     * onCreateView and from reload, so it resets per-category fields such as mGridCreated and
     * starts loading the banner, footer and previews.
     */
    private void init(Category category, boolean downloaded, boolean installed) {
        Context context = getActivity();

        mCategory = category;
        mGridCreated = false;

        // A paid category without purchase information keeps its buttons disabled until billing
        // fills that information in. The callback re-enables them only if the fragment is still
        // added.
        if (category.isPurchaseRequired() && category.getPurchaseInformation() == null) {
            setActionButtonEnabled(false);

            retrievePurchaseInformation(category, new Runnable() {
                @Override
                public void run() {
                    if (mCategory.isPurchaseRequired() && mCategory.getPurchaseInformation() != null
                            && isAdded()) {
                        setActionButtonEnabled(true);
                        if (category.getPurchase() != null) {
                            mOriginalStatePurchased = category.getPurchase().state == 0;
                        }
                    }
                }
            });
        } else if (category.isPurchaseRequired() && category.getPurchase() != null) {
            mOriginalStatePurchased = category.getPurchase().state == 0;
        }

        // In picker mode, a subscription pack is covered by the lock view when the paid-content
        // feature is off.
        if (mMode == Mode.PICKER && category.isSubscriptionDownload()
                && !SubscriptionInfo.featureOn("paid-content")) {
            mLockedView.setVisibility(View.VISIBLE);
        }

        // Header widgets are hidden in picker mode and for predefined categories.
        int visibility = mMode != Mode.PICKER && !category.isPredefined()
                ? View.VISIBLE : View.GONE;
        mTitle.setVisibility(visibility);
        mBanner.setVisibility(visibility);
        mButton.setVisibility(visibility);
        mBuyButton.setVisibility(visibility);
        mSubscribeButton.setVisibility(visibility);
        mBottomContainer.setVisibility(visibility);
        if (category.isPurchaseRequired()) {
            mInfoText.setText(R.string.subscription_buy_subscribe_stickers);
        } else {
            mInfoText.setText(R.string.download_sticker_pack_ad_message);
        }

        // The ad notice shows only while the header is visible and a rewarded ad is active.
        mInfoText.setVisibility(visibility == View.VISIBLE && mRewardedVideoAd.isActive()
                ? View.VISIBLE : View.INVISIBLE);

        // A value that Color.parseColor rejects is logged, and the layout's own colors stay.
        if (StringUtils.isNotEmpty(mCategory.getBackgroundColor())) {
            try {
                int backgroundColor = Color.parseColor(mCategory.getBackgroundColor());
                mContainer.setBackgroundColor(backgroundColor);
                mBottomContainer.setBackgroundColor(backgroundColor);
                mFooter.setBackgroundColor(backgroundColor);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Illegal value " + mCategory.getBackgroundColor()
                        + " for background color.", e);
            }
        }

        if (StringUtils.isNotEmpty(mCategory.getTextColor())) {
            try {
                int textColor = Color.parseColor(mCategory.getTextColor());
                // For example, an opaque text color has alpha 255, so the size and footer text get
                // round(255 × 0.54) = 138.
                int alphaColor = applyAlpha(textColor, SIZE_ALPHA);
                mTitle.setTextColor(textColor);
                mInfoText.setTextColor(textColor);
                mSize.setTextColor(alphaColor);
                mFooterText.setTextColor(alphaColor);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Illegal value " + mCategory.getTextColor()
                        + " for text color.", e);
            }
        }

        mAuthRequired = category.isAuthRequired();
        if (mAuthRequired) {
            mPremiumIndicator.setVisibility(View.VISIBLE);
        } else {
            mPremiumIndicator.setVisibility(View.GONE);
        }

        mDownloaded = downloaded;
        mInstalled = installed;

        mTitle.setText(category.getName());
        // The size is in bytes, so 3,145,728 bytes passes 3.0 to the size_in_mb string. A size of
        // zero or less hides the label.
        if (category.getSize() > 0) {
            mSize.setText(context.getString(R.string.size_in_mb,
                    category.getSize() / 1024.0 / 1024.0));
            mSize.setVisibility(visibility);
        } else {
            mSize.setVisibility(View.GONE);
        }
        loadBanner(category);

        // Hides the footer.
        mFooter.setVisibility(View.GONE);
        mFooterImage.setVisibility(View.GONE);
        mFooterText.setVisibility(View.GONE);

        // The footer was hidden first so that a category without attribution shows none;
        // loadFooter shows its parts again as data arrives.
        loadFooter(category);

        // A bundled pack shows COMPLETE or REMOVE when installed, depending on mShowComplete, and
        // DOWNLOAD otherwise. No remote previews are fetched for it.
        if (category.isFromBundledSource()) {
            if (mInstalled) {
                setActionState(mShowComplete ? ActionState.COMPLETE : ActionState.REMOVE);
            } else {
                setActionState(ActionState.DOWNLOAD);
            }

            if (!category.getStickers().isEmpty()) {
                loadLocalPreviews(category.getStickers());
            }

        } else {
            // A remote pack counts as downloaded when its stickers are already present, even if
            // the saved flag said otherwise.
            mDownloaded = mDownloaded || !category.getStickers().isEmpty();

            if (mDownloaded) {
                setActionState(mShowComplete ? getCompleteState() : ActionState.REMOVE);
                if (!category.getStickers().isEmpty()) {
                    loadLocalPreviews(category.getStickers());
                } else if (mHasNetwork) {
                    loadRemotePreviews(category);
                }
            } else {
                // Ads are prepared only for packs that are not yet downloaded.
                FacebookContentDownloadAds.getInstance(SketchApplication.context).startAds();

                mRewardedVideoAd.initAds();

                if (mHasNetwork) {
                    loadRemotePreviews(category);
                }
            }

            // Replays any download already present, so the button shows progress instead of
            // DOWNLOAD.
            Downloader.Download download = Downloader.getInstance(context)
                    .findDownload(mCategory.getId());
            if (download != null) {
                mDownloadListener.onTransferUpdated(download);
            }

            // Offline, the loading spinner is hidden because no remote previews can arrive.
            if (!mHasNetwork) {
                mEmptyView.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void onConsumePurchaseClicked(View view) {
        InAppBilling.Purchase purchase = mCategory.getPurchase();
        if (mCategory.isPurchaseRequired() && purchase != null && mBilling != null) {
            mBilling.consumePurchase(mCategory.getPurchase().token)
                    .then(new ConsumePurchaseListener(this));
        }
    }

    /**
     * Scales only the alpha channel, rounding to the nearest integer; red, green and blue are
     * kept.
     */
    private int applyAlpha(int color, float alpha) {
        int a = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(Math.round(a * alpha), r, g, b);
    }

    /**
     * Loads the banner file referenced by the category.
     *
     * @param category The category to load the banner for.
     */
    private void loadBanner(Category category) {
        // Picker mode and predefined categories have no banner.
        if (mMode == Mode.PICKER || category.isPredefined()) {
            return;
        }

        int width = mBanner.getWidth();
        int height = mBanner.getHeight();
        if (width == 0 || height == 0) {
            // the view was not laid out. wait till it is laid out and call loadBanner again
            mBanner.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            mBanner.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            // Banners are 16:9, setting the view height accordingly.
                            RelativeLayout.LayoutParams params
                                    = (RelativeLayout.LayoutParams)mBanner.getLayoutParams();
                            // Banners are 16:9, so a width of 1080 px gives a height of
                            // round(607.5) = 608.
                            params.height = (int)Math.round((9.0 * mBanner.getWidth()) / 16.0);
                            mBanner.setLayoutParams(params);

                            // Posting lets the new height take effect before loadBanner measures
                            // again.
                            mBanner.post(() -> loadBanner(category));
                        }
                    });
            return;
        }

        final String id = category.getId();
        final Context context = getActivity();

        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                if (mActive.get()) {
                    // Without a banner URI, the category icon is scaled into the banner bounds,
                    // anchored at the start.
                    if (category.getBannerUri() != null) {
                        return StickerManager.loadCategoryBanner(
                                context, category, width, height);
                    } else {
                        Bitmap icon = StickerManager.loadCategoryIcon(context, category);
                        if (icon != null) {
                            return ImageUtils.getScaledBitmap(icon, width, height,
                                    ImageUtils.ScaleMode.START);
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap banner) {
                // The result is dropped if the fragment is gone or another category was loaded in
                // the meantime.
                if (banner != null && mActive.get() && mCategory.getId().equals(id)) {
                    mBanner.setImageBitmap(banner);
                }
            }
        }.executeOnExecutor(mThumbnailExecutor);
    }

    /**
     * Fills the footer from the category's attribution: an image scaled into half the container
     * width, the text and a click handler. Without an image, the text and click handler are
     * applied at once.
     */
    private void loadFooter(Category category) {
        final Attribution attribution = category.getAttribution();
        if (attribution == null) {
            return;
        }

        if (attribution.getImageUri() != null && getActivity() != null) {
            final int width = mContainer.getWidth() / 2;
            final int height = getResources().getDimensionPixelSize(
                    R.dimen.content_details_footer_content_height);
            // Before layout the container width is 0, so the load is tried again after the footer
            // image has been laid out.
            if (width == 0 || height == 0) {
                mFooterImage.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                mFooterImage.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);
                                loadFooter(category);
                            }
                        });
                return;
            }

            final String id = category.getId();
            final Context context = getActivity();

            new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... params) {
                    if (mActive.get()) {
                        Bitmap image = StickerManager.loadAttributionImage(context, category);
                        if (image != null) {
                            return ImageUtils.getScaledBitmap(image, width, height,
                                    ImageUtils.ScaleMode.FIT);
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    if (mActive.get() && mCategory.getId().equals(id)) {
                        if (bitmap != null) {
                            // The footer container waits for the grid; createGrid shows it if an
                            // image or text is already visible by then.
                            if (mGridCreated) {
                                mFooter.setVisibility(View.VISIBLE);
                            }
                            mFooterImage.setVisibility(View.VISIBLE);
                            mFooterImage.setImageBitmap(bitmap);
                        }

                        // The text and link are applied even when the image failed to load.
                        setFooterText(attribution);
                        setFooterClickListener(attribution);
                    }
                }
            }.executeOnExecutor(mThumbnailExecutor);

        } else {
            setFooterText(attribution);
            setFooterClickListener(attribution);
        }
    }

    /**
     * Empty or null text leaves the footer text hidden.
     */
    private void setFooterText(Attribution attribution) {
        String text = attribution.getText();
        if (StringUtils.isNotEmpty(text)) {
            if (mGridCreated) {
                mFooter.setVisibility(View.VISIBLE);
            }
            mFooterText.setVisibility(View.VISIBLE);
            mFooterText.setText(text);

            // FooterLinkMovementMethod is installed only when the text contains URL spans.
            URLSpan[] spans = new SpannableString(text).getSpans(0, text.length() - 1,
                    URLSpan.class);
            if (spans.length > 0) {
                mFooterText.setLinksClickable(true);
                mFooterText.setMovementMethod(new FooterLinkMovementMethod());
            } else {
                mFooterText.setLinksClickable(false);
            }
        }
    }

    private void setFooterClickListener(Attribution attribution) {
        Uri uri = attribution.getUri();
        if (uri != null && uri != Uri.EMPTY) {
            mFooter.setOnClickListener(mFooterClickListener);
        }
    }


    /**
     * Records an analytics event when a touch lifts over a link, then leaves the link handling to
     * LinkMovementMethod.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private class FooterLinkMovementMethod extends LinkMovementMethod {
        @Override
        public boolean onTouchEvent(@NonNull TextView widget,
                                    @NonNull Spannable buffer, @NonNull MotionEvent event) {
            int action = event.getAction();

            if (action == MotionEvent.ACTION_UP) {
                int x = (int)event.getX();
                int y = (int)event.getY();

                // Converts the touch point into text layout coordinates: subtract the padding, add
                // the scroll, then find the line and the character offset under the point.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);

                if (link.length > 0) {
                    Analytics.sendEvent("footer_text_link", mCategory.getId());
                }
            }

            // Always delegates, so links open whether or not the analytics event was sent.
            return super.onTouchEvent(widget,buffer,event);
        }
    }


    /**
     * Fetches the thumbnail list on the shared thread pool, then builds a grid whose images load
     * through LoadRemoteBitmap on mThumbnailExecutor.
     */
    private void loadRemotePreviews(Category category) {
        final String id = category.getId();
        final Context context = DetailsFragment.this.getActivity();

        new AsyncTask<Void, Void, List<Sticker>>() {
            @Override
            protected List<Sticker> doInBackground(Void... params) {
                if (mActive.get()) {
                    return getThumbnails(context, category);
                } else {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<Sticker> thumbs) {
                Activity activity = DetailsFragment.this.getActivity();
                // A detached or finishing activity has no views left to update.
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                // The spinner is hidden even when the list failed to load, which leaves the grid
                // empty.
                mEmptyView.setVisibility(View.GONE);
                // Results for a category that reload has replaced are dropped.
                if (thumbs != null && mCategory.getId().equals(id)) {
                    BitmapTaskCreator taskCreator = new BitmapTaskCreator() {
                        @Override
                        public AsyncTask<Void, Void, Bitmap> createTask(ImageView itemView,
                                                                        Sticker sticker) {
                            return new LoadRemoteBitmap(activity, mActive, mFileCache,
                                    itemView, sticker);
                        }
                    };
                    createGrid(activity, thumbs, taskCreator);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds the grid from stickers already on the device; LoadLocalBitmap reads each image.
     */
    private void loadLocalPreviews(List<Sticker> stickers) {
        mEmptyView.setVisibility(View.GONE);

        BitmapTaskCreator taskCreator = new BitmapTaskCreator() {
            @Override
            public AsyncTask<Void, Void, Bitmap> createTask(ImageView itemView, Sticker sticker) {
                return new LoadLocalBitmap(itemView, sticker);
            }
        };
        createGrid(getActivity(), stickers, taskCreator);
    }

    /**
     * Re-applies the current state so that the new enabled flag reaches the buttons.
     */
    private void setActionButtonEnabled(boolean enable) {
        mActionEnabled = enable;
        setActionState(mActionState);
    }

    /**
     * Stores the state before checking for an activity, so a detached fragment keeps the state and
     * a later call applies it to the views. It is package-visible for ConsumePurchaseListener.
     */
    final void setActionState(ActionState state) {
        mActionState = state;

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        switch (mActionState) {
            case DOWNLOAD:
                setDownloadUI();

                // A free remote pack with no active rewarded ad loads the content-download ad
                // instead.
                if (!mRewardedVideoAd.isActive()
                        && !mCategory.isFromBundledSource()
                        && !mCategory.isPurchaseRequired()) {
                    FacebookContentDownloadAds.getInstance(SketchApplication.context).loadAd();
                }

                // DOWNLOAD, REMOVE and COMPLETE apply mActionEnabled, and NO_NETWORK always
                // disables the button. COMPLETE_LOCKED and DOWNLOADING leave the enabled flags as
                // they were.
                mButton.setEnabled(mActionEnabled);
                mBuyButton.setEnabled(mActionEnabled);
                mSubscribeButton.setEnabled(mActionEnabled);
                break;
            case COMPLETE_LOCKED:
                setDownloadUI();
                break;
            case REMOVE:
                mButton.setVisibility(View.VISIBLE);
                mButton.setOnClickListener(mButtonClickListener);
                mButton.setText(R.string.remove_sticker_pack);
                mButton.setEnabled(mActionEnabled);
                mInfoText.setVisibility(View.INVISIBLE);
                mBuyButton.setVisibility(View.INVISIBLE);
                mSubscribeButton.setVisibility(View.INVISIBLE);
                break;
            case COMPLETE:
                // mHideStartUsing hides the start-using button instead of showing it.
                if (mHideStartUsing) {
                    mButton.setVisibility(View.INVISIBLE);
                } else {
                    mButton.setVisibility(View.VISIBLE);
                    mButton.setOnClickListener(mButtonClickListener);
                    mButton.setText(R.string.start_using_sticker_pack);
                    mButton.setEnabled(mActionEnabled);
                }
                mInfoText.setVisibility(View.INVISIBLE);
                mBuyButton.setVisibility(View.INVISIBLE);
                mSubscribeButton.setVisibility(View.INVISIBLE);
                break;
            // Shows the download layout but clears every handler, so taps do nothing while the
            // transfer runs.
            case DOWNLOADING:
                setDownloadUI();
                mButton.setOnClickListener(null);
                mBuyButton.setOnClickListener(null);
                mSubscribeButton.setOnClickListener(null);
                break;
            case NO_NETWORK:
                mButton.setOnClickListener(null);
                mButton.setVisibility(View.VISIBLE);
                mButton.setText(R.string.toast_no_network);
                mButton.setEnabled(false);
                mInfoText.setVisibility(View.INVISIBLE);
                mBuyButton.setVisibility(View.INVISIBLE);
                mSubscribeButton.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Resets to a single download button with its handlers attached, then adjusts the layout for
     * paid, bundled and ad-supported packs.
     */
    private void setDownloadUI() {
        mButton.setVisibility(View.VISIBLE);
        mBuyButton.setVisibility(View.INVISIBLE);
        mSubscribeButton.setVisibility(View.INVISIBLE);
        mInfoText.setVisibility(View.INVISIBLE);

        mButton.setOnClickListener(mButtonClickListener);
        mBuyButton.setOnClickListener(mButtonClickListener);
        mSubscribeButton.setOnClickListener(mSubscribeClickListener);
        // For a paid pack without the subscription feature, a purchase in state 0 that was present
        // at load allows a plain download. Otherwise the buy button with its price, the subscribe
        // button and the notice appear. Without price information yet, a generic buy button is
        // shown.
        if (mCategory.isPurchaseRequired()
                && !SubscriptionInfo.featureOn("paid-content")) {
            InAppBilling.StandardItem item = mCategory.getPurchaseInformation();
            if (item != null) {
                InAppBilling.Purchase purchase = mCategory.getPurchase();
                if (purchase != null && purchase.state == 0
                        && mOriginalStatePurchased) {
                    mButton.setText(R.string.download_sticker_pack);
                    mBuyButton.setVisibility(View.INVISIBLE);
                    mSubscribeButton.setVisibility(View.INVISIBLE);
                } else {
                    mButton.setVisibility(View.INVISIBLE);
                    mBuyButton.setVisibility(View.VISIBLE);
                    mBuyButton.setText(getString(R.string.sticker_pack_buy_for_amount,
                            item.priceString));
                    mBuyButton.setOnClickListener(mButtonClickListener);
                    mSubscribeButton.setVisibility(View.VISIBLE);
                    mInfoText.setVisibility(View.VISIBLE);
                }
            } else {
                mButton.setVisibility(View.INVISIBLE);
                mBuyButton.setVisibility(View.VISIBLE);
                mBuyButton.setText(R.string.sticker_pack_buy);
                mBuyButton.setOnClickListener(mButtonClickListener);
                mSubscribeButton.setVisibility(View.VISIBLE);
            }
        } else if (mCategory.isFromBundledSource()) {
            mButton.setText(R.string.start_using_sticker_pack);
        } else if (mRewardedVideoAd.isActive()) {
            mButton.setText(R.string.download_sticker_pack);
            mInfoText.setVisibility(View.VISIBLE);
        } else {
            mButton.setText(R.string.download_sticker_pack);
        }
    }

    /**
     * True only in COMPLETE or REMOVE, and only for a pack that is not a subscription download or
     * for which the feature is on. The touch listener also uses it to decide whether a tap selects
     * a sticker.
     */
    private boolean displayClickAnimations() {
        return (mActionState.equals(ActionState.COMPLETE) || mActionState
                .equals(ActionState.REMOVE))
                && (!mCategory.isSubscriptionDownload() || SubscriptionInfo
                    .featureOn("paid-content"));
    }

    /**
     * Lets createGrid build one image loader per preview without knowing whether the image is
     * local or remote.
     */
    private interface BitmapTaskCreator {
        AsyncTask<Void, Void, Bitmap> createTask(ImageView itemView, Sticker sticker);
    }

    /**
     * Rebuilds the preview grid as rows of columnCount weighted cells and starts one image task
     * per cell on mThumbnailExecutor. Focus is linked left and right through all the cells in
     * order.
     */
    private void createGrid(Context context, List<Sticker> previews,
                            BitmapTaskCreator taskCreator) {
        mGridContainer.removeAllViews();

        Resources res = getResources();
        int margin;
        if (mMode == Mode.PICKER) {
            margin = res.getDimensionPixelSize(R.dimen.standard_medium_margin);
        } else {
            margin = res.getDimensionPixelSize(R.dimen.standard_margin);
        }

        int size;
        if (mMode == Mode.PICKER) {
            size = res.getDimensionPixelSize(R.dimen.content_details_picker_preview_size);
        } else {
            size = res.getDimensionPixelSize(R.dimen.content_details_preview_size);
        }

        int columnCount;
        if (mMode == Mode.PICKER) {
            columnCount = res.getInteger(R.integer.content_details_picker_column_count);
        } else {
            columnCount = res.getInteger(R.integer.content_details_column_count);
        }

        // Multi-window and screen zoom use their own column count in either mode.
        if (SystemUIUtils.isInMultiWindowMode(getActivity())
                || SystemUIUtils.isScreenZoomOn(getActivity())) {
            columnCount = res.getInteger(R.integer.content_details_mw_column_count);
        }

        int i = 0;
        View first = null;
        View last = null;
        LinearLayout.LayoutParams params;
        LinearLayout row = new LinearLayout(context);
        // The weight sum equals the column count and each cell weighs 1, so every cell,
        // placeholders included, gets an equal share of the row.
        row.setWeightSum(columnCount);
        for (Sticker preview : previews) {
            params = new LinearLayout.LayoutParams(size, size, 1.0f);
            // In picker mode, only the first row gets a top margin.
            if (i < columnCount && mMode == Mode.PICKER) {
                params.topMargin = margin;
            }
            params.bottomMargin = margin;

            ImageView itemView = new ImageView(context);
            itemView.setLayoutParams(params);
            if (mMode == Mode.PICKER) {
                itemView.setPadding(margin, margin, margin, margin);
            }
            itemView.setTag(preview);

            // Ids run from 0 in grid order, and the focus links below refer to them.
            itemView.setId(i++);

            itemView.setOnTouchListener(mOnTouchListener);

            taskCreator.createTask(itemView, preview).executeOnExecutor(mThumbnailExecutor);
            row.addView(itemView);
            if (i == 1) {
                // save reference to first column
                first = itemView;
            }

            ViewCompat.setBackgroundTintList(itemView, getResources()
                    .getColorStateList(R.color.focused_item));
            itemView.setFocusable(true);
            // A focused preview gets a white background and an unfocused one a transparent
            // background.
            itemView.setOnFocusChangeListener((v, hasFocus) ->
                    v.setBackgroundColor(hasFocus ? Color.WHITE : Color.TRANSPARENT)
            );

            // Focus moves left and right through the cells in order, across the ends of rows.
            if (last != null) {
                last.setNextFocusRightId(itemView.getId());
                itemView.setNextFocusLeftId(last.getId());
            }
            if (i == previews.size()) {
                // last column, make first is the next on the right
                itemView.setNextFocusRightId(first.getId());
            }
            itemView.setOnKeyListener(mOnKeyListener);

            // A row is added each time i reaches a multiple of columnCount. For example, 7
            // previews in 3 columns add rows after the 3rd and the 6th cell, leaving 1 cell in the
            // last row.
            if ((i % columnCount) == 0) {
                mGridContainer.addView(row);
                row = new LinearLayout(context);
                row.setWeightSum(columnCount);
            }
            last = itemView;
        }
        // The last partial row is padded with Space cells up to columnCount. For 7 previews in 3
        // columns, i runs through 7 and 8, which adds 2 placeholders.
        if (row.getChildCount() > 0) {
            // fill out columns
            for (; (i % columnCount) != 0; i++) {
                params = new LinearLayout.LayoutParams(size, size, 1.0f);
                params.bottomMargin = margin;
                Space placeholder = new Space(context);
                placeholder.setLayoutParams(params);
                row.addView(placeholder);
            }

            mGridContainer.addView(row);
        }

        // Shows the footer if its image or text arrived before the grid.
        mGridCreated = true;
        if (mFooterText.getVisibility() == View.VISIBLE
                || mFooterImage.getVisibility() == View.VISIBLE) {
            mFooter.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads one remote thumbnail. It downloads the file into the cache directory once and records
     * it in the shared map so that later tasks reuse it. Being static, it holds no implicit
     * fragment reference and checks the shared active flag instead.
     */
    private static class LoadRemoteBitmap extends AsyncTask<Void, Void, Bitmap> {
        private final Context mContext;
        private final Map<String, File> mFiles;
        private final ImageView mView;
        private final Sticker mSticker;
        private final AtomicBoolean mActive;

        public LoadRemoteBitmap(Context context, AtomicBoolean active, Map<String, File> files,
                                ImageView itemView, Sticker sticker) {
            mContext = context;
            mFiles = files;
            mView = itemView;
            mSticker = sticker;
            mActive = active;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            if (mActive.get()) {
                try {
                    File file = mFiles.get(mSticker.getId());
                    // A cached entry whose file has disappeared is downloaded again to the same
                    // path.
                    if (file == null || !file.exists()) {
                        if (file == null) {
                            File dir = new File(mContext.getCacheDir(), "/content_details/");
                            // mkdir returns false when the directory already exists, so
                            // isDirectory covers that case.
                            if (dir.mkdir() || dir.isDirectory()) {
                                file = new File(dir, mSticker.getId());
                            } else {
                                Log.e("Sketch", "Failed to create content_details dir");
                                return null;
                            }
                        }

                        if (!file.exists()) {
                            // only download if it hasn't been downloaded in another thread
                            try {
                                HttpUtils.get(mSticker.getStickerThumbUri().toString(), file);
                            } catch (IOException e) {
                                // A partly written file would count as downloaded from then on.
                                FileUtils.deleteQuietly(file);
                                throw e;
                            }
                        }

                        // The file is recorded only after a successful download or when another
                        // task already wrote it.
                        mFiles.put(mSticker.getId(), file);
                    }
                    // The active flag is checked again because the download may have taken a long
                    // time.
                    if (mActive.get() && file.exists()) {
                        return BitmapFactory.decodeFile(file.getAbsolutePath());
                    }
                } catch (IOException e) {
                    // A failed download is logged and the cell stays empty.
                    Log.e("Sketch", "Failed to download thumbnail", e);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The image is skipped if the view now holds another sticker or the fragment is gone.
            if (bitmap != null && ((Sticker) mView.getTag()).getId().equals(mSticker.getId())
                    && mActive.get()) {
                mView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Reads one sticker's thumbnail from the device through the Sticker itself.
     */
    private static class LoadLocalBitmap extends AsyncTask<Void, Void, Bitmap> {
        private final Context mContext;
        private final ImageView mView;
        private final Sticker mSticker;

        public LoadLocalBitmap(ImageView itemView, Sticker sticker) {
            mContext = itemView.getContext();
            mView = itemView;
            mSticker = sticker;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return mSticker.getStickerThumb(mContext);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The image is set only if the view still holds the same sticker.
            if (bitmap != null && ((Sticker) mView.getTag()).getId().equals(mSticker.getId())) {
                mView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Returns the category's preview stickers from the content API and caches the JSON response in
     * content_details/<id>.json under the cache directory, so later calls read the file and skip
     * the request. It returns null on an unsuccessful response or on any I/O, token or JSON error,
     * and the caller then builds no grid.
     */
    private List<Sticker> getThumbnails(Context context, Category category) {
        JSONObject json = null;
        try {
            File file = new File(context.getCacheDir() + "/content_details/", category.getId()
                    + ".json");
            if (!file.exists()) {
                HttpApiRequest request = new ContentApiRequest(HttpApiRequest.Method.GET,
                        "packs/" + category.getId() + "/thumbs");
                HttpApiRequest.Response response = request.execute();

                // Only a successful response with JSON is written, so a failed request is tried
                // again next time.
                json = response.isSuccess() ? response.json : null;
                if (json != null) {
                    FileUtils.writeFile(json.toString(), file);
                }
            } else {
                // the file cache
                json = new JSONObject(FileUtils.readFile(file));
            }

            if (json != null) {
                // The response holds the pack id and a thumbs array. Each entry becomes a Sticker
                // built from its own id and url plus that top-level id, and entries missing either
                // field are skipped.
                String id = json.getString("id");
                JSONArray jThumbs = json.getJSONArray("thumbs");
                List<Sticker> thumbs = new ArrayList<>(jThumbs.length());
                for (int i = 0; i < jThumbs.length(); i++) {
                    try {
                        JSONObject jThumb = jThumbs.getJSONObject(i);
                        String thumbId = jThumb.getString("id");
                        String thumbUrl = jThumb.getString("url");
                        thumbs.add(new Sticker(thumbId, id, null, thumbUrl,
                                null, 0L));
                    } catch (JSONException e) {
                        // skip malformed thumbnail entries
                    }
                }
                return thumbs;
            }
        } catch (IOException | InvalidTokenError | JSONException e) {
            Log.e("Sketch", "Failed to get remote thumbnails", e);
        }
        return null;
    }

    /**
     * Installs a bundled pack in the background while the button shows DOWNLOADING with
     * indeterminate progress. If the activity is still usable, it then hands the installed
     * category to the listener.
     */
    private void installCategory() {
        final Context context = getActivity().getApplicationContext();
        final Category category = mCategory;

        setActionState(ActionState.DOWNLOADING);
        mProgress.setVisibility(View.VISIBLE);
        setElevation(false);
        mProgress.setIndeterminate(true);
        new AsyncTask<Void, Void, Category>() {
            @Override
            protected Category doInBackground(Void... params) {
                return StickerManager.installBundledCategory(context, category.getId());
            }

            @Override
            protected void onPostExecute(Category installed) {
                Activity activity = getActivity();
                if (installed != null && activity != null
                        && !activity.isFinishing() && !activity.isDestroyed()
                        && mStateChangedListener != null) {
                        mStateChangedListener.onContentCategorySelected(installed);
                }
                Analytics.sendEvent("bundled_content_install",
                        installed != null ? "SUCCESS" : "FAILED");
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Picks the download path for mCategory. An unfinished download that is already present is
     * left alone. Paid packs go to a purchased download, a subscription download or a new
     * purchase. Free packs are held for a login or a rewarded ad, or queued at once.
     */
    private void downloadCategory() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        Context context = activity.getApplicationContext();
        Category category = mCategory;

        Downloader downloader = Downloader.getInstance(context);
        Downloader.Download download = downloader.findDownload(category.getId());

        if (download != null && !download.isFinished()) {
            Log.w("Sketch", "Already queued for download: " + category.getId());
        } else if (category.isPurchaseRequired()) {
            InAppBilling.StandardItem purchaseInformation = category.getPurchaseInformation();
            InAppBilling.Purchase purchase = category.getPurchase();
            // Order matters: an owned purchase is used before the subscription, and a new purchase
            // is offered only when neither applies and billing is ready. Otherwise nothing
            // happens.
            if (purchase != null && purchase.state == 0) {
                Analytics.sendEvent("inapp_purchase_download", category.getId());
                downloadPurchasedItem(context, category, downloader);
            } else if (SubscriptionInfo.featureOn("paid-content")) {
                downloadSubscriptionItem(context, category, downloader);
            } else if (mBilling != null) {
                initiatePurchase(context, category, purchaseInformation, purchase);
            }
        } else {
            Downloader.Download newDownload = StickerManager.createDownload(context, category);

            // The download is held in PRE_QUEUE so that the login result or the rewarded-ad
            // callbacks decide whether it runs.
            if (mAuthRequired) {
                downloader.prequeue(newDownload);
                downloadWithLogin();
            } else if (mRewardedVideoAd.isActive()) {
                downloader.prequeue(newDownload);
            } else {
                downloader.enqueue(newDownload);
                Analytics.sendEvent("sticker_pack_download", category.getId());
                showAd();
            }
        }
    }

    /**
     * Generates a payload that mPurchaseCallback later checks and starts the billing flow. If the
     * flow cannot start, a failure toast is shown; otherwise the result arrives through
     * onActivityResult.
     */
    private void initiatePurchase(Context context, Category category,
                                  InAppBilling.StandardItem purchaseInformation,
                                  InAppBilling.Purchase purchase) {
        String payload = mBilling.generatePayload(purchaseInformation);
        Analytics.sendEvent("inapp_purchase_init", category.getId());
        if (mBilling.initiatePurchase(ActivityWrapper.of(this),
                purchaseInformation, payload)) {
            Analytics.sendEvent("inapp_purchase_init_result", "SUCCESS");
        } else {
            Toast.makeText(context, R.string.purchase_failed, Toast.LENGTH_LONG).show();
            Analytics.sendEvent("inapp_purchase_init_result", "FAILED");
        }
    }

    /**
     * Without a stored download token, the download is held in PRE_QUEUE while the token is
     * fetched from the server, then queued or failed in downloadCategoryWithToken. With a token,
     * it is queued at once.
     */
    private void downloadPurchasedItem(Context context, Category category,
                                       Downloader downloader) {
        final Downloader.Download download = StickerManager.createDownload(context, category);

        if (StringUtils.isEmpty(category.getDownloadToken())) {
            downloader.prequeue(download);

            final String id = category.getId();
            retrievePurchasedDownloadToken(category.getPurchase())
                    .then(new SketchFuture.ResultListener<Pair<Boolean, String>>() {
                        @Override
                        public void onResult(Pair<Boolean, String> info) {
                            downloadCategoryWithToken(context, id, download, info,
                                    "inapp_purchase_download_result");
                        }
                    });
        } else {
            Analytics.sendEvent("inapp_purchase_download_result", "SUCCESS");
            downloader.enqueue(download);
        }
    }

    /**
     * Works like downloadPurchasedItem, but the token comes from the subscriber endpoint.
     */
    private void downloadSubscriptionItem(Context context, Category category,
                                          Downloader downloader) {
        final Downloader.Download download = StickerManager.createDownload(context, category);

        if (StringUtils.isEmpty(category.getDownloadToken())) {
            downloader.prequeue(download);

            final String id = category.getId();
            retrieveSubscriptionDownloadToken()
                    .then(new SketchFuture.ResultListener<Pair<Boolean, String>>() {
                        @Override
                        public void onResult(Pair<Boolean, String> info) {
                            downloadCategoryWithToken(context, id, download, info,
                                    "inapp_subscription_download_result");
                        }
                    });
        } else {
            Analytics.sendEvent("inapp_subscription_download_result", "SUCCESS");
            downloader.enqueue(download);
        }
    }

    /**
     * Queues the held download only when a non-empty token arrived for the category still shown,
     * and stores that token on it. Otherwise, including after a reload to another category, the
     * download is failed and a toast is shown.
     */
    private void downloadCategoryWithToken(Context context, String id,
                                           Downloader.Download download,
                                           Pair<Boolean, String> serverResponse, String event) {
        final Downloader downloader = Downloader.getInstance(context);
        if (id.equals(mCategory.getId()) && serverResponse != null
                && StringUtils.isNotEmpty(serverResponse.second)) {
            Analytics.sendEvent(event, "SUCCESS");
            mCategory.setDownloadToken(serverResponse.second);
            downloader.enqueue(download);
        } else {
            Analytics.sendEvent(event, "FAILURE");
            downloader.fail(download);
            Toast.makeText(context, R.string.download_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs the login flow, then queues or fails the download found for mCategory. wasLoggedIn is
     * read before the flow so that analytics can report whether the user was already logged in.
     */
    private void downloadWithLogin() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        final Context context = activity.getApplicationContext();
        final boolean wasLoggedIn = Auth.isLoggedIn(context);
        Auth.withLogin(ActivityWrapper.of(this), new Auth.LoginListener() {
            @Override
            public void onLogin(Result result) {
                Downloader downloader = Downloader.getInstance(context);
                Downloader.Download download = downloader.findDownload(mCategory.getId());
                if (download != null) {
                    if (result == Result.SUCCESS) {
                        downloader.enqueue(download);
                        Analytics.sendEvent("sticker_pack_download", mCategory.getId());
                    } else {
                        downloader.fail(download);
                    }
                    String loggedIn = wasLoggedIn ? " logged_in " : " not_logged_in ";
                    Analytics.sendEvent("premium_download",
                            mCategory.getId() + loggedIn + result);
                }
            }
        }, "stickers_download");
    }

    /**
     * Exchanges a purchase receipt and signature for a download token. The pair's first value is
     * true when a response came back and the second holds the token. Without billing, or without a
     * purchase in state 0, it returns a future holding (false, null) and makes no request.
     */
    private SketchFuture<Pair<Boolean, String>> retrievePurchasedDownloadToken(final InAppBilling.Purchase purchase) {
        SketchFuture<Pair<Boolean, String>> future;
        if (mBilling == null || purchase == null || purchase.state != 0) {
            future = new SketchFuture<>(
                    Pair.<Boolean, String>create(false, null));
        } else {
            final String id = mCategory.getId();
            final String token = SyncSettingsHelper.getToken();
            future = new SketchFuture<>(new Callable<Pair<Boolean, String>>() {
                @Override
                public Pair<Boolean, String> call() throws Exception {
                    ContentApiRequest request = new ContentApiRequest(
                            HttpApiRequest.Method.POST,
                            "packs/" + id + "/purchases", token);
                    // The receipt is base64-encoded before it is sent.
                    request.addParam("receipt", StringUtils.base64Encode(purchase.receipt));
                    request.addParam("signature", purchase.signature);
                    HttpApiRequest.Response response = request.execute();
                    if (response != null && response.isSuccess() && response.json != null) {
                        try {
                            return Pair.create(true, response.json.getString("download_token"));
                        } catch (JSONException e) {
                            Log.w("Sketch",
                                    "Failed to retrieve download token for " + id);
                        }
                    }
                    // When there is no token, the first value is true if a response came back,
                    // which registerPurchase reports as a denial, and false if none did, which it
                    // keeps for a retry.
                    return Pair.create(response != null, null);
                }
            });
            AsyncTask.THREAD_POOL_EXECUTOR.execute(future);
        }
        return future;
    }

    /**
     * Fetches a subscriber download token with a GET and returns the same (answered, token) pair
     * as retrievePurchasedDownloadToken. Without the paid-content feature it returns (false, null)
     * and makes no request.
     */
    private SketchFuture<Pair<Boolean, String>> retrieveSubscriptionDownloadToken() {
        SketchFuture<Pair<Boolean, String>> future;
        if (SubscriptionInfo.featureOn("paid-content")) {
            final String id = mCategory.getId();
            final String token = SyncSettingsHelper.getToken();
            future = new SketchFuture<>(new Callable<Pair<Boolean, String>>() {
                @Override
                public Pair<Boolean, String> call() throws Exception {
                    ContentApiRequest request = new ContentApiRequest(
                            HttpApiRequest.Method.GET,
                            "packs/" + id + "/subscriber_token", token);
                    HttpApiRequest.Response response = request.execute();
                    if (response != null && response.isSuccess() && response.json != null) {
                        try {
                            return Pair.create(true, response.json.getString("download_token"));
                        } catch (JSONException e) {
                            Log.w("Sketch",
                                    "Failed to retrieve download token for " + id);
                        }
                    }
                    return Pair.create(response != null, null);
                }
            });
            AsyncTask.THREAD_POOL_EXECUTOR.execute(future);
        } else {
            future = new SketchFuture<>(Pair.<Boolean, String>create(false, null));
        }
        return future;
    }

    /**
     * Turns a validated purchase into a download: it fetches the token, stores the purchase and
     * token on mCategory and queues the download. When there is no token and no server answer, the
     * purchase is kept in mRetryPurchase for the next network reconnect.
     */
    private void registerPurchase(final InAppBilling.Purchase purchase) {
        Activity activity = getActivity();
        if (activity == null) {
            Analytics.sendEvent("inapp_purchase_buy_result", "no activity");
            return;
        }

        final Context context = activity.getApplicationContext();
        retrievePurchasedDownloadToken(purchase)
                .then(new SketchFuture.ResultListener<Pair<Boolean, String>>() {
                    @Override
                    public void onResult(Pair<Boolean, String> info) {
                        if (info != null && info.second != null) {
                            mCategory.setPurchase(purchase);
                            mCategory.setDownloadToken(info.second);
                            Downloader.Download download
                                    = StickerManager.createDownload(context, mCategory);
                            Downloader.getInstance(context).enqueue(download);
                            Toast.makeText(context, R.string.purchase_completed, Toast.LENGTH_LONG)
                                    .show();
                            Analytics.sendEvent("inapp_purchase_buy_result", "SUCCESS");
                            Analytics.sendEvent("inapp_purchase_complete", mCategory.getId());

                            if (mStateChangedListener != null) {
                                mStateChangedListener.onContentPurchaseStateChanged(mCategory);
                            }
                        } else {
                            Toast.makeText(context, R.string.purchase_failed, Toast.LENGTH_LONG)
                                    .show();
                            // A true first value means the server answered but gave no token.
                            if (info != null && info.first != null && info.first) {
                                Analytics.sendEvent("inapp_purchase_buy_result",
                                        "server denied");
                            } else {
                                Analytics.sendEvent("inapp_purchase_buy_result",
                                        "server error");
                                // Payload was good but there was some communication error
                                mRetryPurchase = purchase;
                                if (mStateChangedListener != null) {
                                    mStateChangedListener.onContentPurchaseStateChanged(mCategory);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Asks billing to fill in the category's purchase information, then runs the callback. If
     * billing is not ready, a listener waits for it and calls back into this method; with neither
     * billing nor a holder, the callback never runs.
     */
    private void retrievePurchaseInformation(final Category category, final Runnable callback) {
        if (mBilling != null) {
            mBilling.updateCategoryWithPurchaseInformation(category)
                    .then(new SketchFuture.ResultListener<Category>() {
                        @Override
                        public void onResult(Category result) {
                            if (callback != null) {
                                callback.run();
                            }
                        }
                    });
        } else if (mBillingHolder != null) {
            mRetrievePurchaseInfoListener = new ValueHolder.OnValueChangedListener<InAppBilling>() {
                @Override
                public void onValueChanged(InAppBilling billingService) {
                    mBilling = billingService;
                    if (mBilling != null) {
                        retrievePurchaseInformation(category, callback);
                    }
                }
            };
            mBillingHolder.registerListener(mRetrievePurchaseInfoListener, true);
        }
    }

    /**
     * Deletes the category in a background thread.
     */
    private class DeleteCategoryTask extends AsyncTask<Void, Void, Void> {
        private final Context mContext;
        private final String mId;

        /**
         * Captures the activity when the task is built, so it has to be created while the fragment
         * is attached.
         */
        public DeleteCategoryTask(String categoryId) {
            mContext = getActivity();
            mId = categoryId;
        }

        @Override
        protected void onPreExecute() {
            // Blocks repeat taps on the button until the deletion ends or is cancelled.
            mButton.setClickable(false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            StickerManager.deleteCategory(mContext, mId);
            return null;
        }

        @Override
        protected void onCancelled(Void aVoid) {
            mButton.setClickable(true);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Drops the Downloader's record of the pack along with its files.
            Downloader.getInstance(mContext).remove(mId);
            mButton.setClickable(true);

            Analytics.sendEvent("sticker_pack_delete", mId);

            if (mStateChangedListener != null) {
                mStateChangedListener.onContentDeleted();
            }
        }
    }

    /**
     * mutate() gives these bars their own drawable state, so the accent tint does not reach other
     * views that use the same drawables.
     */
    private void tintProgressBars() {
        mProgress.getProgressDrawable().mutate().setColorFilter(
                ContextCompat.getColor(getActivity(), R.color.colorAccent),
                PorterDuff.Mode.SRC_IN);
        mProgress.getIndeterminateDrawable().mutate().setColorFilter(
                ContextCompat.getColor(getActivity(), R.color.colorAccent),
                PorterDuff.Mode.SRC_IN);

        mEmptyView.getIndeterminateDrawable().mutate().setColorFilter(
                ContextCompat.getColor(getActivity(), R.color.colorAccent),
                PorterDuff.Mode.SRC_IN);
    }

    /**
     * Raises the bottom bar when idle and flattens it while the progress bar shows. Elevation is
     * applied only from Lollipop on.
     */
    private void setElevation(boolean raise) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            float elevation = raise
                    ? getResources().getDimension(R.dimen.bottom_bar_elevation)
                    : 0f;
            mBottomContainer.setElevation(elevation);
        }
    }

    /**
     * A downloaded paid pack is locked when it has no purchase in state 0 and no paid-content
     * subscription; every other case gives COMPLETE. For example, a downloaded paid pack with a
     * purchase in state 1 and no subscription gives COMPLETE_LOCKED.
     */
    private ActionState getCompleteState() {
        InAppBilling.Purchase purchase = mCategory.getPurchase();
        if (mDownloaded && mCategory.isPurchaseRequired()
                && ((purchase == null || (purchase != null && purchase.state != 0))
                        && !SubscriptionInfo.featureOn("paid-content"))) {
            return ActionState.COMPLETE_LOCKED;
        } else {
            return ActionState.COMPLETE;
        }
    }
}
