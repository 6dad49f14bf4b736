/*
 * Shows the activity log as a full-height dialog anchored to one side, filled by
 * ActivityLogItemLoader through the LoaderManager and rendered by ActivityLogAdapter. onCreateView
 * builds the toolbar and the list and wires the click handlers. onActivityCreated then sizes and
 * places the window, attaches the adapter and starts the loader, so it relies on mList and
 * mRootView from onCreateView. Tapping a row marks that event viewed in FeedEventsProvider on a
 * background thread and opens a profile, a collab or a sketch preview, depending on the event.
 * Every delivered load also clears the has_new_feed_event setting.
 */
package com.bralelio.appimage.activitylog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.collaboration.CollabActivity;
import com.bralelio.appimage.feed.FeedId;
import com.bralelio.appimage.gcm.FeedNotificationService;
import com.bralelio.appimage.profile.ProfileActivity;
import com.bralelio.appimage.profile.ProfilePreviewActivity;
import com.bralelio.appimage.provider.FeedEventsProvider;
import com.bralelio.appimage.utils.Network;
import com.bralelio.appimage.utils.Settings;
import com.bralelio.appimage.utils.StringUtils;
import com.bralelio.appimage.utils.SystemUIUtils;

import java.util.List;

public class ActivityLogDialogFragment extends DialogFragment {

    /**
     * Tag based on the class name, used to identify the fragment.
     */
    public static final String TAG = ActivityLogDialogFragment.class.getName();

    /**
     * The same id is passed to initLoader and matched in onCreateLoader. The two must agree, or no
     * loader is created.
     */
    private static final int LOADER_ID = 90210;

    private ActivityLogAdapter mAdapter;
    private ListView mList;
    private View mRootView;

    // View.OnLongClickListener used to display a View's content description.
    private final View.OnLongClickListener mButtonLongClickListener =
            new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            SystemUIUtils.displayContentDescriptionForView(v);
            return true;
        }
    };

    public static ActivityLogDialogFragment newInstance() {
        ActivityLogDialogFragment dialogFrag = new ActivityLogDialogFragment();
        // STYLE_NO_FRAME leaves the framing to the ActivityLogDialog style and the layout.
        dialogFrag.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ActivityLogDialog);
        return dialogFrag;
    }

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activitylog_list_layout, container, false);

        mRootView = root.findViewById(R.id.activitylog_root);

        RelativeLayout toolbar = (RelativeLayout) root.findViewById(R.id.activitylog_toolbar);

        ViewGroup.LayoutParams params = toolbar.getLayoutParams();
        // The toolbar height is set to the action bar height measured at runtime.
        params.height = SystemUIUtils.getActionbarHeight(getActivity());
        toolbar.setLayoutParams(params);

        View closeBtn = root.findViewById(R.id.activitylog_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Dismisses without the exception a normal dismiss throws when the instance state
                // has already been saved.
                dismissAllowingStateLoss();
            }
        });
        closeBtn.setOnLongClickListener(mButtonLongClickListener);

        View markAsReadBtn = root.findViewById(R.id.activitylog_mark_as_read);
        markAsReadBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Marking as read is delegated entirely to FeedNotificationService.
                FeedNotificationService.clearAllNotifications(getActivity());
            }
        });
        markAsReadBtn.setOnLongClickListener(mButtonLongClickListener);

        mList = (ListView) root.findViewById(R.id.activitylog_list);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                final Activity context = getActivity();
                // Without a network connection, only a toast is shown. The event is neither marked
                // viewed nor opened.
                if (!Network.isAvailable(context)) {
                    Network.showNotAvailableToast(context);
                    return;
                }

                final ActivityLogItem item = mAdapter.getItem(position);
                // The row is shown as read at once, before the provider update below finishes.
                view.setBackgroundColor(ContextCompat.getColor(context, R.color.activity_log_read));

                // The background task uses the application context and copies of the ids, so it
                // needs neither the activity nor the list item.
                final Context appContext = context.getApplicationContext();
                final long eventId = item.getEventId();
                // Only unviewed events are written. The update sets viewed to 1 on the single
                // event URI built by appending the event id.
                if (!item.isViewed()) {
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                        ContentValues cv = new ContentValues();
                        cv.put("viewed", 1);

                        Uri eventUri = ContentUris.withAppendedId(FeedEventsProvider.FEED_EVENTS_CONTENT_URI,
                                eventId);
                        appContext.getContentResolver().update(eventUri, cv, null, null);
                    });
                }

                // A follow opens the follower's profile, a collab update with a collab id opens
                // the collab, and everything else opens the sketch preview.
                if (item.getType() == FeedEventsProvider.FOLLOW_EVENT) {
                    Analytics.sendEvent("activity_log", "open_profile");

                    String userId = item.getUserId();
                    // A follow event without a user id shows the sketch_failed toast instead of
                    // opening a profile.
                    if (StringUtils.isNotEmpty(userId)) {
                        Intent called = new Intent(context, ProfileActivity.class);
                        called.putExtra("user_id", userId);
                        startActivity(called);
                    } else {
                        Toast.makeText(context, R.string.sketch_failed, Toast.LENGTH_LONG).show();
                    }
                } else if (StringUtils.isNotEmpty(item.getCollabId())
                        && item.getType() == FeedEventsProvider.COLLAB_UPDATE_EVENT) {
                    Analytics.sendEvent("activity_log", "open_collab");

                    Intent called = new Intent(context, CollabActivity.class);
                    called.putExtra("collaboration_id", item.getCollabId());
                    called.putExtra("collaboration_type",
                            item.isLegacy() ? FeedId.FeedType.LEGACY_COLLAB : FeedId.FeedType.COLLAB);
                    startActivity(called);
                } else {
                    Analytics.sendEvent("activity_log", "open_sketch");

                    String sketchUuid = item.getPublishId();
                    String ownerId = item.getOwnerId();
                    // The preview needs both the sketch id and its owner. If either is empty, a
                    // toast is shown instead.
                    if (StringUtils.isNotEmpty(sketchUuid) && StringUtils.isNotEmpty(ownerId)) {
                        Intent called = new Intent(context, ProfilePreviewActivity.class);
                        called.putExtra("refresh_feed_item_cache", true);
                        called.putExtra("sketch_uuid", sketchUuid);
                        called.putExtra("user_id", ownerId);
                        startActivity(called);
                    } else {
                        Toast.makeText(context, R.string.sketch_failed, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The side the panel attaches to, its slide-in animation and its exit animation are all
        // chosen from the layout direction.
        boolean isRTL = SystemUIUtils.isRTL(getActivity());
        int gravity = isRTL ? Gravity.START : Gravity.END;

        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        // The panel fills the width when the navigation bar is at the bottom. Otherwise it uses
        // the fixed activity_log_width.
        windowParams.width = SystemUIUtils.isNavBarAtBottom(getActivity())
                ? WindowManager.LayoutParams.MATCH_PARENT
                : getResources().getDimensionPixelSize(R.dimen.activity_log_width);
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.gravity = gravity;
        getDialog().getWindow().setAttributes(windowParams);

        // The adapter exists before the loader starts, so updateAdapter has a target for the first
        // result.
        mAdapter = new ActivityLogAdapter(getActivity());
        mList.setAdapter(mAdapter);

        getLoaderManager().initLoader(LOADER_ID, null, mLoaderCallback);

        // The slide-in runs only on first creation, not when the dialog is restored from saved
        // state.
        if (savedInstanceState == null) {
            Animation slideInAnimation = AnimationUtils.loadAnimation(
                    getActivity(), isRTL ? R.anim.activity_log_slide_in_left
                            : R.anim.activity_log_slide_in_right);
            mRootView.startAnimation(slideInAnimation);
        }

        getDialog().getWindow().setWindowAnimations(isRTL
                ? R.style.ActivityLogRTLExitAnimation
                : R.style.ActivityLogExitAnimation);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog can be closed with back or by touching outside it.
        Dialog dialog = new Dialog(getActivity(), R.style.AppTheme_Notification);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    private void updateAdapter(List<ActivityLogItem> items) {
        // Before the adapter exists, results are dropped. A null list clears the adapter and
        // leaves it empty.
        if (mAdapter != null) {
            mAdapter.clear();
            if (items != null) {
                mAdapter.addAll(items);
            }
        }
    }

    private final LoaderManager.LoaderCallbacks<List<ActivityLogItem>> mLoaderCallback =
            new LoaderManager.LoaderCallbacks<List<ActivityLogItem>>() {

        @Override
        public Loader<List<ActivityLogItem>> onCreateLoader(int id, Bundle args) {
            switch (id) {
                case LOADER_ID:
                    return new ActivityLogItemLoader(getActivity());
                default:
                    return null;
            }
        }

        @Override
        public void onLoadFinished(Loader<List<ActivityLogItem>> loader, List<ActivityLogItem> data) {
            // Every delivered load clears the new-event flag, even when the list is empty.
            Settings.getInstance().setBool("has_new_feed_event", false);
            updateAdapter(data);
        }

        @Override
        public void onLoaderReset(Loader<List<ActivityLogItem>> loader) {
        }
    };
}
