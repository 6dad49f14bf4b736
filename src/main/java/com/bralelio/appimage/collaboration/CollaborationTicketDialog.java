/*
 * A dialog fragment that shows a collaboration invite taken from the "campaign_collaboration_url"
 * setting: the inviting user's name and picture, the sketch thumbnail, and a join button. onCreate
 * parses that URL and builds the server connection and the image loader. onCreateView then either
 * restores the name, image URLs and collaboration id from saved state, or fetches the public
 * invite on a background task and fills the views when it returns. Join, close and cancel each
 * clear the stored campaign URL; join also requires login and then opens CollabActivity for the
 * collaboration id. Each image and invite callback checks for a live activity before it touches
 * any view.
 */
package com.bralelio.appimage.collaboration;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.feed.FeedId;
import com.bralelio.appimage.login.ActivityWrapper;
import com.bralelio.appimage.login.Auth;
import com.bralelio.appimage.login.Result;
import com.bralelio.appimage.model.SketchMetadata;
import com.bralelio.appimage.ui.ProfileImageView;
import com.bralelio.appimage.utils.CachedLoader;
import com.bralelio.appimage.utils.GlobalFutureImageCache;
import com.bralelio.appimage.utils.GlobalImageFileCache;
import com.bralelio.appimage.utils.ImageLoader;
import com.bralelio.appimage.utils.Settings;

public class CollaborationTicketDialog extends DialogFragment {

    public static final String TAG = "CollaborationTicketDialog";

    /**
     * Bundle keys for the values kept across recreation in onSaveInstanceState.
     */
    private static final String KEY_PROFILE_NAME = "profile_name";

    private static final String KEY_PROFILE_URL = "profile_url";

    private static final String KEY_SKETCH_IMAGE_KEY = "sketch_image_key";

    private static final String KEY_SKETCH_IMAGE_URL = "sketch_image_url";

    private static final String KEY_COLLAB_ID = "collab_id";

    /**
     * Set in onAttach and cleared in onDetach; async callbacks treat null as "detached" and do
     * nothing.
     */
    private Activity mActivity;

    /**
     * Background colour of the close icon while it is being pressed.
     */
    private int mClosePressedColor;

    private ImageLoader mImageLoader;

    private Uri mCollaborationUri;

    private CollabServer mServer;

    /**
     * mSketchMeta and mUser are filled only by loadInvite, so both stay null after a restore from
     * saved state.
     */
    private SketchMetadata mSketchMeta;

    private CollabServer.User mUser;

    private TextView mTicketMessage;

    private ImageView mClose;

    private ImageView mSketchImage;

    private ProfileImageView mProfileImage;

    private Button mJoinButton;

    private ProgressBar mProgressBar;

    /**
     * The five fields from here down are the ones saved and restored, which lets a recreated
     * dialog skip the network fetch.
     */
    private String mProfileName;

    private Uri mProfileUrl;

    private String mSketchImageKey;

    private Uri mSketchImageUrl;

    private String mCollabId;

    /**
     * Takes no arguments, because the invite is read from settings in onCreate.
     */
    public static CollaborationTicketDialog newInstance() {
        return new CollaborationTicketDialog();
    }

    @Override
    public void onAttach(Activity activity) {
        mActivity = activity;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        mActivity = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCollaborationUri = Uri.parse(Settings.getInstance().getString("campaign_collaboration_url"));
        // mActivity is already set here, because the fragment lifecycle calls onAttach before
        // onCreate.
        mServer = CollabUtils.newServerConnection(mActivity);
        mImageLoader = ImageLoader.builder(mActivity)
                .withMemoryCache(GlobalFutureImageCache.getInstance())
                .withFileCache(GlobalImageFileCache.getInstance(mActivity))
                .build();
        mClosePressedColor = getResources().getColor(R.color.collaboration_ticket_close_pressed);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        // Window features have to be requested before the dialog content is installed, so this
        // comes first.
        window.requestFeature(Window.FEATURE_NO_TITLE);

        View rootView = inflater.inflate(R.layout.collaboration_ticket, container, /* attachToRoot */ false);

        mClose = (ImageView) rootView.findViewById(R.id.close);
        mClose.setOnClickListener(mCloseListener);
        mClose.setOnTouchListener(mCloseTouchListener);
        mProfileImage = (ProfileImageView) rootView.findViewById(R.id.profile_image);
        mTicketMessage = (TextView) rootView.findViewById(R.id.ticket_message);
        mSketchImage = (ImageView) rootView.findViewById(R.id.sketch_image);
        mJoinButton = (Button) rootView.findViewById(R.id.join_button);
        mJoinButton.setOnClickListener(mJoinListener);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress);

        // Touching outside does not close the dialog; it closes through back (onCancel), close or
        // join.
        getDialog().setCanceledOnTouchOutside(false);

        if (savedInstanceState != null) {
            mProfileName = savedInstanceState.getString(KEY_PROFILE_NAME);
            mProfileUrl = savedInstanceState.getParcelable(KEY_PROFILE_URL);
            mSketchImageKey = savedInstanceState.getString(KEY_SKETCH_IMAGE_KEY);
            mSketchImageUrl = savedInstanceState.getParcelable(KEY_SKETCH_IMAGE_URL);
            mCollabId = savedInstanceState.getString(KEY_COLLAB_ID);

            // The message is rebuilt from the saved name without any network call.
            if (mProfileName != null) {
                setTicketMessage(mProfileName);
            }
            if (mProfileUrl != null) {
                mImageLoader.load(mProfileUrl.toString(), mProfileUrl, new CachedLoader.LoaderListener<Bitmap>() {
                    @Override
                    public void onLoadResult(Bitmap image) {
                        if (mActivity == null || mActivity.isFinishing()) {
                            return;
                        }
                        if (image != null) {
                            mProfileImage.setImageBitmap(image);
                        }
                    }
                });
            }
            // The sketch image is only reloaded when both its cache key and its URL were saved.
            if (mSketchImageKey != null && mSketchImageUrl != null) {
                mImageLoader.load(mSketchImageKey, mSketchImageUrl, new CachedLoader.LoaderListener<Bitmap>() {
                    @Override
                    public void onLoadResult(Bitmap image) {
                        if (mActivity == null || mActivity.isFinishing()) {
                            return;
                        }
                        if (image != null) {
                            mSketchImage.setImageBitmap(image);
                        }
                    }
                });
            }
        }

        // If any of name, sketch key or sketch URL is missing, the whole invite is fetched again.
        // For example, a restore that has the name but no sketch key still shows the progress bar
        // and refetches.
        if (mProfileName == null || mSketchImageKey == null || mSketchImageUrl == null) {
            mProgressBar.setVisibility(View.VISIBLE);
            loadInvite(new Runnable() {
                @Override
                public void run() {
                    if (mActivity == null || mActivity.isFinishing()) {
                        return;
                    }
                    // A failed fetch (null pair, or missing sketch or user) closes the dialog.
                    if (mSketchMeta == null || mUser == null) {
                        dismiss();
                        return;
                    }

                    // Stored so that onSaveInstanceState can keep it and a recreated dialog can
                    // skip the fetch.
                    mProfileName = mUser.name;
                    setTicketMessage(mUser.name);

                    if (mUser.thumbUrl != null) {
                        mProfileUrl = Uri.parse(mUser.thumbUrl);
                        mImageLoader.load(mUser.thumbUrl, mProfileUrl, new CachedLoader.LoaderListener<Bitmap>() {
                            @Override
                            public void onLoadResult(Bitmap image) {
                                if (mActivity == null || mActivity.isFinishing()) {
                                    return;
                                }
                                if (image != null) {
                                    mProfileImage.setImageBitmap(image);
                                }
                            }
                        });
                    }

                    // The cache key follows CollabUtils.getSketchPreviewKey: the UUID if there is
                    // one, otherwise thumbnail URI plus modified date.
                    mSketchImageKey = CollabUtils.getSketchPreviewKey(mSketchMeta);
                    mSketchImageUrl = mSketchMeta.getThumbUri();
                    mCollabId = mSketchMeta.getCollabId();
                    mImageLoader.load(mSketchImageKey, mSketchImageUrl, new CachedLoader.LoaderListener<Bitmap>() {
                        @Override
                        public void onLoadResult(Bitmap image) {
                            if (mActivity == null || mActivity.isFinishing()) {
                                return;
                            }
                            if (image != null) {
                                mSketchImage.setImageBitmap(image);
                                // The progress bar hides only when the sketch image arrives; the
                                // profile image has no effect on it.
                                mProgressBar.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                }
            });
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only non-null values are written; a missing key reads back as null in onCreateView,
        // which triggers a refetch.
        super.onSaveInstanceState(outState);
        if (mProfileName != null) {
            outState.putString(KEY_PROFILE_NAME, mProfileName);
        }
        if (mProfileUrl != null) {
            outState.putParcelable(KEY_PROFILE_URL, mProfileUrl);
        }
        if (mSketchImageKey != null) {
            outState.putString(KEY_SKETCH_IMAGE_KEY, mSketchImageKey);
        }
        if (mSketchImageUrl != null) {
            outState.putParcelable(KEY_SKETCH_IMAGE_URL, mSketchImageUrl);
        }
        if (mCollabId != null) {
            outState.putString(KEY_COLLAB_ID, mCollabId);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Clears the stored URL and logs the cancel only while attached, the same as close and
        // join do.
        if (mActivity != null) {
            Analytics.sendEvent("collaboration_ticket", "cancel");
            Settings.getInstance().setString("campaign_collaboration_url", null);
        }
        super.onCancel(dialog);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Auth.withLogin in the join flow delivers its result here; anything Auth does not handle
        // goes to the default handling.
        if (!Auth.onActivityResult(ActivityWrapper.of(this), requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Loads the invite off the main thread and stores it on the main thread. postRunnable runs
     * even when the result is null, so the caller can dismiss.
     */
    private void loadInvite(final Runnable postRunnable) {
        new AsyncTask<Void, Void, Pair<SketchMetadata, CollabServer.User>>() {
            @Override
            protected Pair<SketchMetadata, CollabServer.User> doInBackground(Void... voids) {
                return mServer.loadPublicInvite(mCollaborationUri.toString());
            }

            @Override
            protected void onPostExecute(Pair<SketchMetadata, CollabServer.User> data) {
                if (data != null) {
                    mSketchMeta = data.first;
                    mUser = data.second;
                }
                if (postRunnable != null) {
                    postRunnable.run();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Enlarges the first name.length() characters to 24dp, which covers the name only when the
     * string resource puts the name first.
     */
    private void setTicketMessage(String name) {
        Resources res = getResources();
        final String message = res.getString(R.string.collab_ticket_2rows, name);
        SpannableString spanString = new SpannableString(message);
        spanString.setSpan(new AbsoluteSizeSpan(24, /* dipMetrics */ true), 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTicketMessage.setText(spanString);
    }

    private final View.OnClickListener mJoinListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Analytics.sendEvent("collaboration_ticket", "join");
            // The URL is cleared before the id checks, so even a join that then returns early
            // clears it.
            Settings.getInstance().setString("campaign_collaboration_url", null);

            if (mSketchMeta == null && mCollabId == null) {
                return;
            }

            // Prefers the id from freshly loaded metadata and falls back to the restored
            // mCollabId.
            final String collabId = mSketchMeta != null ? mSketchMeta.getCollabId() : mCollabId;
            if (collabId == null) {
                return;
            }

            Auth.withLogin(ActivityWrapper.of(CollaborationTicketDialog.this), new Auth.LoginListener() {
                @Override
                public void onLogin(Result result) {
                    // Login can finish after the fragment has been removed, so isAdded is checked;
                    // the dialog is dismissed whatever the result.
                    if (result == Result.SUCCESS && isAdded()) {
                        Intent intent = new Intent(getActivity(), CollabActivity.class);
                        intent.putExtra("collaboration_id", collabId);
                        intent.putExtra("collaboration_type", FeedId.FeedType.LEGACY_COLLAB);
                        startActivity(intent);
                    }
                    dismiss();
                }
            }, "collaboration_ticket");
        }
    };

    private final View.OnClickListener mCloseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Analytics.sendEvent("collaboration_ticket", "close");
            Settings.getInstance().setString("campaign_collaboration_url", null);
            dismiss();
        }
    };

    /**
     * Returning false lets mCloseListener still receive the click after the colour change.
     */
    private final View.OnTouchListener mCloseTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mClose.setBackgroundColor(mClosePressedColor);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                mClose.setBackgroundColor(Color.TRANSPARENT);
            }
            return false;
        }
    };
}
