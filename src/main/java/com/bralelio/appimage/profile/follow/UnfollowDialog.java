/*
 * Confirmation dialog that asks whether to unfollow one user and, on confirmation, sends the
 * unfollow request and reports the outcome. newInstance stores the user in the fragment arguments,
 * onCreate reads it back, and onCreateDialog builds a two-button alert from it. Results go to the
 * FollowingCallback given to setCallback. unfollowClicked fires at once, then success or failure
 * fires when the request's future resolves. canceled fires from the cancel button or when the
 * dialog is cancelled by back or an outside touch.
 */
package com.bralelio.appimage.profile.follow;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.bralelio.appimage.R;
import com.bralelio.appimage.collaboration.CollabServer;
import com.bralelio.appimage.feed.FeedClient;
import com.bralelio.appimage.utils.SketchFuture;

public class UnfollowDialog extends DialogFragment {

    public static final String TAG = "UnfollowDialog";

    private static final String KEY_USER = "user";

    /**
     * Read from the arguments in onCreate, so it survives the fragment being recreated;
     * onCreateDialog uses its name for the message and its id for the request.
     */
    private CollabServer.User mUserToUnfollow;
    /**
     * Not kept in the arguments, so a recreated fragment has none until setCallback runs again;
     * onCancel and both button handlers use it directly, so it must be set before the dialog is
     * shown.
     */
    private FollowingCallback mCallback;

    public static UnfollowDialog newInstance(final CollabServer.User user) {
        Bundle args = new Bundle();
        args.putSerializable(UnfollowDialog.KEY_USER, user);
        UnfollowDialog fragment = new UnfollowDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            mUserToUnfollow = (CollabServer.User) args.getSerializable(KEY_USER);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mCallback.canceled();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        if (null == activity) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final String message = getString(R.string.profile_unfollow_confirm, mUserToUnfollow.name);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.profile_unfollow, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mCallback.unfollowClicked();
                FeedClient.get().unfollowUser(mUserToUnfollow.id).then(new SketchFuture.ResultListener<Boolean>() {
                    @Override
                    public void onResult(Boolean wasUnfollowingSuccess) {
                        if (mCallback != null) {
                            if (wasUnfollowingSuccess) {
                                mCallback.success();
                            } else {
                                // Passes a null error, since the future delivers only a boolean.
                                mCallback.failure(null);
                            }
                        }
                    }
                });
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mCallback.canceled();
                UnfollowDialog.this.dismiss();
            }
        });
        return builder.create();
    }

    public void setCallback(final FollowingCallback callback) {
        mCallback = callback;
    }
}
