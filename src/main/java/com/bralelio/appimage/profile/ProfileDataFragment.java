package com.bralelio.appimage.profile;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.util.Pair;

import com.bralelio.appimage.collaboration.CollabServer;
import com.bralelio.appimage.collaboration.InvalidUsernameException;
import com.bralelio.appimage.ui.PleaseWaitDialog;
import com.bralelio.appimage.utils.SketchFuture;
import com.bralelio.appimage.utils.UserInfo;

/**
 * A fragment with no layout of its own that runs profile updates. It also holds profile loading
 * futures and the last own-user update time as public fields for its callers. An update shows a
 * wait dialog and stores the new details through the user info singleton. When the result arrives,
 * it passes the user and any username error to the registered listener, then dismisses the dialog.
 */
public class ProfileDataFragment extends Fragment {
    public static final String TAG = ProfileDataFragment.class.getName();
    private PleaseWaitDialog mPleaseWaitDialog;

    public SketchFuture<CollabServer.User> loadUser;
    public SketchFuture<CollabServer.User> loadOwnUser;
    public SketchFuture<Bitmap> loadBitmap;
    public SketchFuture<Bitmap> loadBackdrop;
    public long lastOwnUserUpdate = 0;
    public Pair<String,SketchFuture<Boolean>> mUserNameValidation;

    private OnProfileChangeListener mListener;

    public interface OnProfileChangeListener {
        void onProfileUpdated(Pair<CollabServer.User,InvalidUsernameException> status);
    }

    public void setDataFragmentListener(OnProfileChangeListener listener) {
        mListener = listener;
    }

    /**
     * Clears only when the given listener is the current one, so an old owner cannot remove a
     * listener set by its replacement.
     */
    public void clearListener(OnProfileChangeListener listener) {
        if(mListener == listener){
            mListener = null;
        }
    }

    public void updateUser(String username, String firstName, String lastName, String gender, String bio, Bitmap image, Bitmap backdrop) {
        mPleaseWaitDialog = new PleaseWaitDialog();
        mPleaseWaitDialog.show(getFragmentManager(), PleaseWaitDialog.TAG);

        UserInfo.getInstance().set(username, firstName, lastName, gender, bio, image, backdrop).then(new SketchFuture.ResultListener<Pair<CollabServer.User, InvalidUsernameException>>() {
            @Override
            public void onResult(Pair<CollabServer.User, InvalidUsernameException> value) {
                // If user info updated
                if(mListener != null){
                    mListener.onProfileUpdated(value);
                }

                // This is null when the fragment is no longer attached, and then the dialog is
                // left alone.
                FragmentManager fm = getFragmentManager();
                if(fm != null) {
                    // The dialog is found again by tag instead of through the field, so a dialog
                    // restored after recreation is the one dismissed. Allowing state loss keeps
                    // the dismiss from failing after state was saved.
                    mPleaseWaitDialog = (PleaseWaitDialog) fm.findFragmentByTag(PleaseWaitDialog.TAG);
                    if (mPleaseWaitDialog != null) {
                        mPleaseWaitDialog.dismissAllowingStateLoss();
                    }
                }
            }
        });
    }

}
