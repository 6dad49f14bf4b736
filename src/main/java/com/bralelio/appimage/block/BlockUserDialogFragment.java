/*
 * Shows a confirmation dialog for blocking a user and, when the positive button is pressed, passes
 * the user id from the fragment arguments to the registered listener. The fragment makes no block
 * request itself; the listener decides what happens, and cancel just closes the dialog.
 */
package com.bralelio.appimage.block;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.bralelio.appimage.R;

public class BlockUserDialogFragment extends DialogFragment {

    public static final String TAG = BlockUserDialogFragment.class.getName();

    private static final String KEY_USER_ID = "user_id";

    /**
     * Held only on this instance and not kept in the arguments, so after the fragment is recreated
     * it stays null until setListener is called again, and a confirm click then does nothing.
     */
    private BlockUserListener mListener;

    public static BlockUserDialogFragment newInstance(String userId) {
        BlockUserDialogFragment fragment = new BlockUserDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY_USER_ID, userId);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(BlockUserListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogInterface.OnClickListener blockClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) {
                    mListener.onBlock(getArguments().getString(KEY_USER_ID));
                }
            }
        };

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.block_user)
                .setMessage(R.string.block_user_confirmation)
                .setPositiveButton(R.string.block_user_button, blockClickListener)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        return dialog;
    }

    public interface BlockUserListener {
        void onBlock(String userId);
    }
}
