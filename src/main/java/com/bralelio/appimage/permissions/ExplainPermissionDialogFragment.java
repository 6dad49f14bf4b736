/*
 * Shows an explanation dialog before a runtime permission request. It builds the dialog from title
 * and message resource ids kept in the fragment arguments, so they survive re-creation. Pressing
 * OK reports onAccept and dismissing the dialog reports onCancel, both to a listener set by the
 * host. The listener is a plain field that a re-created instance starts without, so the host must
 * call setListener again after re-creation, as PermissionActivity does in onStart.
 */
package com.bralelio.appimage.permissions;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.bralelio.appimage.R;

public class ExplainPermissionDialogFragment extends DialogFragment {

    private static final String KEY_TITLE_ID = "title";
    private static final String KEY_TEXT_ID = "text";

    public static final String TAG = ExplainPermissionDialogFragment.class.getName();

    public interface ExplainPermissionListener {
        void onAccept();
        void onCancel();
    }

    private ExplainPermissionListener mListener;

    /**
     * Only the two int ids go into the arguments; onCreateDialog reads them back under the same
     * keys.
     */
    public static ExplainPermissionDialogFragment newInstance(final int titleId, final int textId) {
        final ExplainPermissionDialogFragment f = new ExplainPermissionDialogFragment();
        final Bundle args = new Bundle();
        args.putInt(KEY_TITLE_ID, titleId);
        args.putInt(KEY_TEXT_ID, textId);
        f.setArguments(args);
        return f;
    }

    public void setListener(ExplainPermissionListener listener) {
        mListener = listener;
    }

    /**
     * Runs only when the dialog is cancelled, for example by back press or an outside touch, not
     * when OK is pressed. With no listener set, nothing is reported.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (mListener != null) {
            mListener.onCancel();
        }
        super.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.notification_icon_tint);
        builder.setTitle(getArguments().getInt(KEY_TITLE_ID));
        builder.setMessage(getArguments().getInt(KEY_TEXT_ID));
        // There is no negative button, so the only way to decline is to cancel, which goes through
        // onCancel.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) {
                    mListener.onAccept();
                }
            }
        });
        return builder.create();
    }
}
