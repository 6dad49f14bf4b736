/*
 * A confirmation dialog for unfollowing. The positive button calls unfollow, and either the
 * negative button or a cancel (back or touch outside) calls cancel. The listener is a plain field
 * set through setListener, and every call is null-checked, so no callback runs while it is unset.
 */
package com.bralelio.appimage.collaboration;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.bralelio.appimage.R;

public class ConfirmUnfollowDialog extends DialogFragment {

    public static final String TAG = "com.bralelio.appimage.collaboration.ConfirmUnfollowDialog";

    private ConfirmUnfollowListener mListener;

    public static ConfirmUnfollowDialog newInstance() {
        return new ConfirmUnfollowDialog();
    }

    public void setListener(ConfirmUnfollowListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppThemeDialog);
        builder.setMessage(R.string.collab_confirm_unfollow);
        builder.setNegativeButton(android.R.string.cancel, (dialog, whichButton) -> {
            if (mListener != null) {
                mListener.cancel();
            }
        });
        builder.setPositiveButton(R.string.profile_unfollow, (dialog, whichButton) -> {
            if (mListener != null) {
                mListener.unfollow();
            }
        });
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mListener != null) {
            mListener.cancel();
        }
    }

    public interface ConfirmUnfollowListener {
        void cancel();

        void unfollow();
    }
}
