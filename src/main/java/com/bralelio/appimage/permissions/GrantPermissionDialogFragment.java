/*
 * Tells the user which denied permissions are still needed by joining one message per permission
 * into a single dialog body. The message resource ids travel as an int array in the fragment
 * arguments. Pressing OK and cancelling both report the same onDone, so the host cannot tell them
 * apart and treats either as the end of the check.
 */
package com.bralelio.appimage.permissions;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

public class GrantPermissionDialogFragment extends DialogFragment {

    private static final String KEY_TEXT_ID = "text";

    public static final String TAG = GrantPermissionDialogFragment.class.getName();

    public interface GrantPermissionListener {
        void onDone();
    }

    private GrantPermissionListener mListener;

    /**
     * textIds must hold at least one id, because onCreateDialog reads items[0] without a length
     * check. For example, {a, b} yields "text of a", a blank line, then "text of b".
     */
    public static GrantPermissionDialogFragment newInstance(final int[] textIds) {
        final GrantPermissionDialogFragment f = new GrantPermissionDialogFragment();
        final Bundle args = new Bundle();
        args.putIntArray(KEY_TEXT_ID, textIds);
        f.setArguments(args);
        return f;
    }

    public void setListener(GrantPermissionListener listener) {
        mListener = listener;
    }

    /**
     * Cancelling is reported exactly like OK, through onDone.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (mListener != null) {
            mListener.onDone();
        }
        super.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final int[] items = getArguments().getIntArray(KEY_TEXT_ID);
        final StringBuilder text = new StringBuilder();
        // The first message is added without a separator, so the blank-line gap appears only
        // between entries.
        text.append(getResources().getString(items[0]));
        for (int i = 1; i < items.length; i++) {
            text.append("\n\n");
            text.append(getResources().getString(items[i]));
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(text.toString());
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) {
                    mListener.onDone();
                }
            }
        });
        return builder.create();
    }
}
