/*
 * Shows a bottom-sheet dialog listing the apps that can receive the share intent, ordered by a
 * fixed priority table and then by label. When the intent carries no stream URI and generation is
 * requested, it finds or adds a retained ShareDataFragment by tag, registers a listener, and asks
 * it to render the sketch to a URI, which arrives in setShareUri. If the user picks an app before
 * that URI exists, a progress dialog is shown and the pick is kept in mSelectedComponent, so
 * setShareUri can forward the intent once the URI is delivered. The expanded state and the
 * selected component are saved across recreation.
 */
package com.bralelio.appimage;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.login.ActivityWrapper;
import com.bralelio.appimage.login.Auth;
import com.bralelio.appimage.ui.BottomSheetStaticView;
import com.bralelio.appimage.utils.CollectionUtils;
import com.bralelio.appimage.utils.SystemUIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareDialogFragment extends DialogFragment {
    public static final String TAG = ShareDialogFragment.class.getSimpleName();

    private static final String KEY_SKETCH_ID = "sketch_id";
    private static final String KEY_SHARE_INTENT = "share_intent";
    private static final String KEY_GENERATE_URI = "generate_uri";
    private static final String KEY_DISABLE_FEED_OPTION = "disable_feed_option";
    private static final String KEY_PUBLISH = "publish";
    private static final String KEY_PUBLISH_ID = "publish_id";
    private static final String KEY_EXPANDED = "expanded";
    private static final String KEY_SELECTED_COMPONENT = "selected_component";

    private Context mAppContext = null;
    private Intent mIntent = null;
    private BottomSheetStaticView mBottomSheetView = null;
    private Button mMoreButton = null;

    private Uri mUri = null;
    /**
     * Set to true once a URI value has arrived, either from the intent's EXTRA_STREAM or from
     * setShareUri, even when that value is null. handleOnSelected uses it to tell a finished
     * generation that produced no URI apart from one still running.
     */
    private boolean mUriIsChanged = false;
    private long mSketchId;
    private ShareDataFragment mShareData = null;
    /**
     * Kept in a field so that onDestroy can remove this same instance from the retained
     * ShareDataFragment, which outlives this dialog.
     */
    private ShareDataFragment.OnShareDataChangeListener mShareDataListener =
            (sketchId, uri) -> setShareUri(sketchId, uri);

    private ShareDialogListener mListener = null;

    private ProgressDialog mProgressDialog = null;
    private boolean mPublish;
    private String mPublishId;

    private boolean mExpanded;
    private boolean mDisableFeedOption;
    private ComponentName mSelectedComponent;
    /**
     * Consumes only ACTION_DOWN inside the sheet, so those touches never reach the root view's
     * listener, which cancels the dialog.
     */
    private final View.OnTouchListener mPreventTouchDownPopulationListener = (v, event) ->
            event.getAction() == MotionEvent.ACTION_DOWN;

    /**
     * Create new instance
     *
     * @param intent               to share sketch
     * @param sketchId             to share
     * @param generateUri          should the URI be generated
     * @param disableFeedOption    should the share to feed button be disabled
     * @return ShareDialogFragment
     */
    public static ShareDialogFragment newInstance(Intent intent, long sketchId, boolean generateUri, boolean disableFeedOption) {
        ShareDialogFragment fragment = new ShareDialogFragment();
        // Arguments go into the fragment's Bundle so that onCreate can read them again after the
        // fragment is recreated.
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_SHARE_INTENT, intent);
        bundle.putLong(KEY_SKETCH_ID, sketchId);
        bundle.putBoolean(KEY_GENERATE_URI, generateUri);
        bundle.putBoolean(KEY_DISABLE_FEED_OPTION, disableFeedOption);

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * set listener for share dialog events
     *
     * @param listener of type ShareDialogListener
     */
    public void setListener(ShareDialogListener listener) {
        mListener = listener;
    }

    public void setShareUri(long sketchId, Uri uri) {
        // Results for any other sketch id are ignored. The progress dialog closes on any result
        // for this sketch, even one whose URI equals the current one.
        if (sketchId == mSketchId && mProgressDialog != null &&
                mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
        }
        // A null result always counts as a change; a non-null one counts only if it differs from
        // mUri. If the user already picked an app, the dialog is dismissed, and the intent goes to
        // the listener only when the URI is non-null.
        if (sketchId == mSketchId && (uri == null || !uri.equals(mUri))) {
            mUri = uri;
            mUriIsChanged = true;
            if (mUri != null) {
                mIntent.putExtra(Intent.EXTRA_STREAM, mUri);
            }
            if (mSelectedComponent != null) {
                dismissDialog();
                if (mUri != null && mListener != null) {
                    mIntent.setComponent(mSelectedComponent);
                    mListener.onAppSelected(mIntent);
                }
            }
        }
    }

    public void cleanUp() {
        // Does nothing when no generation was requested, because mShareData stays null in that
        // case.
        if (mShareData != null) {
            mShareData.cleanUp(mAppContext);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppThemeShareDialog);

        final Activity activity = getActivity();
        final Bundle bundle = getArguments();
        mAppContext = activity.getApplicationContext();
        // Uses -1 when no sketch id was passed.
        mSketchId = bundle.getLong(KEY_SKETCH_ID, -1);
        mIntent = bundle.getParcelable(KEY_SHARE_INTENT);
        // If the flag is missing, it defaults to true, which disables the feed button.
        mDisableFeedOption = bundle.getBoolean(KEY_DISABLE_FEED_OPTION, true);

        mUri = null;
        mUriIsChanged = false;
        // An intent that already carries EXTRA_STREAM counts as having its URI, so the later check
        // skips generation.
        Bundle extras = mIntent.getExtras();
        if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
            mUri = (Uri) extras.get(Intent.EXTRA_STREAM);
            mUriIsChanged = true;
        }

        if (savedInstanceState != null) {
            mPublish = savedInstanceState.getBoolean(KEY_PUBLISH);
            mPublishId = savedInstanceState.getString(KEY_PUBLISH_ID);
            mExpanded = savedInstanceState.getBoolean(KEY_EXPANDED);
            mSelectedComponent = savedInstanceState.getParcelable(KEY_SELECTED_COMPONENT);
        }
        // Generation runs only when no URI came with the intent and the generate flag is not false
        // (it defaults to true).
        if (mUri == null && bundle.getBoolean(KEY_GENERATE_URI, true)) {
            // retrieve the create URI from fragment
            mShareData = (ShareDataFragment) getFragmentManager().
                    findFragmentByTag(ShareDataFragment.TAG);
            // Reusing the retained fragment found by tag lets a generation started before
            // recreation reach the new dialog. createPublicUri ignores a sketch id that is already
            // queued, so a repeated onCreate does not start a second task.
            if (mShareData == null) {
                mShareData = new ShareDataFragment();
                mShareData.setRetainInstance(true);
                getFragmentManager().beginTransaction()
                        .add(mShareData, ShareDataFragment.TAG)
                        .commit();
            }
            // If no listener is registered when the background task finishes, ShareDataFragment
            // deletes the URI instead of delivering it.
            mShareData.addListener(mShareDataListener);

            mShareData.createPublicUri(mAppContext, mSketchId);
        }

        getActivity().getResources().newTheme().applyStyle(R.style.AppThemeShareDialog, true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.share_dialog_other, container, false);

        // A touch-down on the root view, outside the sheet, counts as a cancel: it is logged, the
        // dialog is dismissed and the listener is told.
        view.setOnTouchListener((view1, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Analytics.sendEvent("share_dialog_result", "cancelled");
                dismissDialog();
                if (mListener != null) {
                    mListener.onCancel();
                }
                return true;
            }
            return false;
        });

        // Prevent clicks in main window
        mBottomSheetView = view.findViewById(R.id.share_bottom_sheet);
        mBottomSheetView.setOnTouchListener(mPreventTouchDownPopulationListener);

        GridView gridView = view.findViewById(R.id.share_other_grid);
        List<ShareItem> shareItems = getShareItems();
        GridAdapter adapter = new GridAdapter(getActivity(), shareItems);
        gridView.setAdapter(adapter);

        // The click position indexes shareItems directly, which is the same list the adapter
        // shows, so position i matches the visible cell.
        gridView.setOnItemClickListener((adapterView, view1, i, l) ->
                handleOnSelected(shareItems.get(i).packageName, shareItems.get(i).activityName));

        Button shareFeedBtn = view.findViewById(R.id.share_to_feed_btn);
        // The disabled button is also dimmed to 30% opacity. Its click listener is still set
        // below, but a disabled button does not get clicks.
        if (mDisableFeedOption) {
            shareFeedBtn.setEnabled(false);
            shareFeedBtn.setAlpha(0.3f);
        }
        // Dismisses only when a listener is set, and gives it an intent for PublishActivity rather
        // than the share intent.
        shareFeedBtn.setOnClickListener((view1) -> {
            if (mListener != null) {
                dismissDialog();
                mListener.onAppSelected(new Intent(getActivity(), PublishActivity.class));
            }
        });

        mMoreButton = view.findViewById(R.id.share_other_show_more);
        // Expanding raises the adapter's cap to the full list size, and the button is then hidden.
        mMoreButton.setOnClickListener((View view1) -> {
            Analytics.sendEvent("share_dialog", "show more");

            mBottomSheetView.expand(view.getHeight(),
                    getResources().getDimensionPixelSize(R.dimen.standard_large_margin));

            mExpanded = true;
            adapter.setNumberOfItems(shareItems.size());
            mMoreButton.setVisibility(View.GONE);
        });

        // When collapsed, the grid shows at most share_dialog_column_count items. A dialog
        // restored as expanded shows every item and opens at its full height.
        int columnCount = getResources().getInteger(R.integer.share_dialog_column_count);
        if (mExpanded) {
            columnCount = shareItems.size();
            startExpanded();
        }
        adapter.setNumberOfItems(columnCount);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Auth gets the first chance to handle the result; the superclass handles it only when
        // Auth returns false.
        if (!Auth.onActivityResult(ActivityWrapper.of(this), requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_PUBLISH, mPublish);
        outState.putString(KEY_PUBLISH_ID, mPublishId);
        outState.putBoolean(KEY_EXPANDED, mExpanded);
        outState.putParcelable(KEY_SELECTED_COMPONENT, mSelectedComponent);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        // The reference is dropped so that the next startProgress call creates a new progress
        // dialog.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
        }
        mProgressDialog = null;
        super.onStop();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Covers cancels that come through the dialog itself, such as the back key, as opposed to
        // the root-view touch handled in onCreateView.
        Analytics.sendEvent("share_dialog_result", "cancelled");
        if (mListener != null) {
            mListener.onCancel();
        }
        super.onCancel(dialog);
    }

    @Override
    public void onDestroy() {
        if (mShareData != null) {
            // Only this dialog's listener is removed. The retained fragment stays, and if no
            // listeners remain when its task finishes, it deletes the URI.
            mShareData.removeListener(mShareDataListener);
        }

        super.onDestroy();
    }

    /**
     * Maps a package name to its priority and to an optional activity-name prefix; a higher number
     * sorts earlier.
     */
    private static final Map<String /*package*/, PrioInfo>
            sPrioApps = new HashMap<>();

    static {
        // An entry with an activity name gives its priority only to activities whose class name
        // starts with that string; a null name matches every activity in the package.
        addPrioInfo("com.facebook.katana", 99, null);
        addPrioInfo("com.instagram.android", 98, null);
        addPrioInfo("com.twitter.android", 97, "com.twitter.android.composer.ComposerActivity");
        addPrioInfo("com.google.android.apps.plus", 96, null);
        addPrioInfo("jp.naver.line.android", 95,
                "jp.naver.line.android.activity.selectchat.SelectChatActivity");
        addPrioInfo("com.whatsapp", 94, null);
        addPrioInfo("com.facebook.orca", 93, null);
        addPrioInfo("com.sonyericsson.conversations", 92, null);
        addPrioInfo("com.google.android.apps.photos", 91, null);
        addPrioInfo("com.google.android.gm", 90, null);
    }

    private static void addPrioInfo(String packageName, int prio, String activityName) {
        sPrioApps.put(packageName, new PrioInfo(prio, activityName));
    }

    private List<ShareItem> getShareItems() {
        // Lists the activities that resolve mIntent, skips this app's own package and gives each
        // item its table priority. The first maxItem prioritized items then stay at the front, and
        // every other item is sorted alphabetically.
        PackageManager packageManager = getActivity().getPackageManager();
        List<ResolveInfo> resolveInfos = new ArrayList<>();
        resolveInfos.addAll(packageManager.queryIntentActivities(mIntent, 0));

        List<ShareItem> shareItems = new ArrayList<>(resolveInfos.size());

        String myPackageName = getActivity().getApplicationContext().getPackageName();
        for (ResolveInfo resolveInfo : resolveInfos) {
            String packageName = resolveInfo.activityInfo.packageName;
            if (myPackageName.equals(packageName)) {
                continue;
            }
            String activityName = resolveInfo.activityInfo.name;

            Drawable drawable = resolveInfo.loadIcon(packageManager);
            CharSequence labelSeq = resolveInfo.loadLabel(packageManager);
            PrioInfo prioInfo = sPrioApps.get(packageName);
            int priority = 0;
            // The priority also applies when the resolved activity name is null, so a package
            // entry can match even without a name to compare.
            if (prioInfo != null &&
                    (prioInfo.activityName == null || activityName == null ||
                            activityName.startsWith(prioInfo.activityName))) {
                priority = prioInfo.prio;
            }
            ShareItem item = new ShareItem(packageName, activityName, drawable,
                    labelSeq != null ? labelSeq.toString() : "", priority);
            shareItems.add(item);
        }

        // Sorts by descending priority so that the first maxItem positions hold the
        // highest-priority items.
        Collections.sort(shareItems, (o1, o2) -> CollectionUtils.compare(o2.priority, o1.priority));
        int maxItem = getResources().getInteger(R.integer.share_dialog_column_count);
        // Example: with a column count of 4 and six listed packages installed (priorities 99 to
        // 94), the items at index 4 and 5 (priorities 95 and 94) drop to 0 and from then on sort
        // only by label.
        for (int i = maxItem; i < shareItems.size(); i++) {
            shareItems.get(i).priority = 0;
        }
        // Collections.sort is stable, so after the label sort, the priority sort keeps
        // equal-priority items in label order. The result is the top items by priority first,
        // followed by all the rest alphabetically.
        Collections.sort(shareItems, (o1, o2) -> o1.label.compareToIgnoreCase(o2.label));
        Collections.sort(shareItems, (o1, o2) -> CollectionUtils.compare(o2.priority, o1.priority));

        return shareItems;
    }

    private void startExpanded() {
        // The maximum height is the real screen height minus the navigation, status and action
        // bars. For example, 1920 − 126 − 63 − 168 gives 1563 pixels.
        final Activity activity = getActivity();
        //noinspection deprecation
        Point screenSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(screenSize);
        int navbarHeight = SystemUIUtils.getCurrentNavbarHeight(activity);
        int statusbarHeight = SystemUIUtils.getStatusbarHeight(activity);
        int actionbarHeight = SystemUIUtils.getActionbarHeight(activity);
        int maxHeight = screenSize.y - navbarHeight - statusbarHeight - actionbarHeight;

        mBottomSheetView.startExpanded(maxHeight);
    }

    private static class ShareItem {
        final String packageName;
        final String activityName;
        final Drawable icon;
        final String label;

        /**
         * This field is not final because getShareItems resets it to 0 for items past the first
         * row.
         */
        int priority;

        ShareItem(String packageName, String activityName, Drawable icon, String label,
                  int priority) {
            this.packageName = packageName;
            this.activityName = activityName;
            this.icon = icon;
            this.label = label;
            this.priority = priority;
        }
    }

    private static class GridAdapter extends ArrayAdapter<ShareItem> {
        private final Context mContext;
        private final int mIconSize;
        /**
         * This value caps what getCount reports. It starts at the full list size, and onCreateView
         * lowers it when the dialog is collapsed.
         */
        private int mNumberOfItems;

        GridAdapter(Context context, List<ShareItem> shareItems) {
            super(context, R.layout.share_dialog_list_item, shareItems);

            mContext = context;
            mIconSize = context.getResources().getDimensionPixelSize(R.dimen.chooser_intent_icon_size);
            mNumberOfItems = shareItems.size();
        }

        void setNumberOfItems(int value) {
            // Only a real change triggers notifyDataSetChanged, so calling this again with the
            // same value does not rebind the grid.
            if (mNumberOfItems != value) {
                mNumberOfItems = value;
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            // Returns the smaller of the real item count and the cap. For example, a cap of 4 over
            // 10 items shows 4, and a cap of 12 over 10 items shows 10.
            int count = super.getCount();
            if (mNumberOfItems < count) {
                return mNumberOfItems;
            }
            return count;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            TextView view;

            // A recycled view is reused only if it is a TextView; otherwise the item layout is
            // inflated again.
            if (!(convertView instanceof TextView)) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                view = (TextView) inflater.inflate(
                        R.layout.share_dialog_list_item, parent, false);
            } else {
                view = (TextView) convertView;
            }

            ShareItem shareItem = getItem(position);

            if (shareItem != null) {
                // The icon's bounds are set to a square of mIconSize before it becomes the top
                // compound drawable, because setCompoundDrawablesRelative uses the bounds already
                // set on a drawable.
                if( shareItem.icon!=null)
                    shareItem.icon.setBounds(0, 0, mIconSize, mIconSize);
                view.setCompoundDrawablesRelative(null, shareItem.icon, null, null);
                view.setText(shareItem.label);
            }

            return view;
        }
    }

    private static class PrioInfo {
        int prio;
        String activityName;

        PrioInfo(int prio, String activityName) {
            this.prio = prio;
            this.activityName = activityName;
        }
    }

    /**
     * Show the progress dialog while the share URI is being created
     *
     * @param cancelable whether the user can cancel the progress dialog
     */
    private void startProgress(boolean cancelable) {
        // Does nothing once the activity is gone or finishing. Cancelling the progress dialog
        // clears mSelectedComponent, so a URI that arrives later is not forwarded to an app.
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        DialogInterface.OnCancelListener cancelListener = dialogInterface -> {
            mSelectedComponent = null;
        };
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(getActivity(), null,
                    getResources().getString(R.string.sketch_dlg_content_progress_txt),
                    true, cancelable);
            mProgressDialog.setOnCancelListener(cancelable ? cancelListener : null);
        } else {
            // An existing progress dialog that is hidden is shown again and given the new
            // cancelable setting. One that is already showing switches only from cancelable to
            // non-cancelable; a cancelable request leaves it as it is.
            boolean chg;
            if ((chg = !mProgressDialog.isShowing())) {
                mProgressDialog.show();
            } else if (!cancelable) {
                chg = true;
            }
            if (chg) {
                mProgressDialog.setCancelable(cancelable);
                mProgressDialog.setOnCancelListener(cancelable ? cancelListener : null);
            }
        }
    }

    /*
     * handle events
     */
    private void handleOnSelected(String packageName, String activityName) {
        // The chosen component is stored before the URI check so that setShareUri can apply it if
        // the URI arrives later.
        mSelectedComponent = new ComponentName(packageName, activityName);

        Analytics.sendEvent("share_dialog_result", "send to other");
        mIntent.setComponent(mSelectedComponent);

        // The URI is ready, so the intent, which already holds EXTRA_STREAM, goes out at once.
        if (mUri != null) {
            dismissDialog();
            mListener.onAppSelected(mIntent);
        } else if (mUriIsChanged) {
            Toast.makeText(getActivity(), R.string.sketch_failed, Toast.LENGTH_SHORT).show();
            dismissDialog();
        } else {
            // The URI is still being generated. A cancelable progress dialog is shown, and
            // setShareUri finishes the hand-off.
            startProgress(true /* interruptible */);
        }
    }

    private void dismissDialog() {
        final Activity activity = getActivity();
        // Does nothing when the activity is gone. dismissAllowingStateLoss lets this run from
        // asynchronous callbacks, even after the state has been saved.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        dismissAllowingStateLoss();
    }

    /**
     * User selection listener
     */
    public interface ShareDialogListener {
        /**
         * User selected the apps Either publish app or other apps.
         *
         * @param intent contains the sketch fle to send
         */
        void onAppSelected(Intent intent);

        /**
         * nothing selected
         */
        void onCancel();
    }
}
