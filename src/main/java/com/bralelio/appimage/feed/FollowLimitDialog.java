/*
 * Shows a cancelable, OK-only alert saying the follow limit has been reached, with the limit and
 * the excess count in the message. newInstance stores both counts in the fragment arguments so
 * they survive recreation.
 */
package com.bralelio.appimage.feed;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.bralelio.appimage.R;

public class FollowLimitDialog extends DialogFragment {
    private static final String KEY_LIMIT = "limit";
    private static final String KEY_CURRENT = "current";
    public static final String TAG = FollowLimitDialog.class.getSimpleName();
    public static FollowLimitDialog newInstance(int current, int limit) {
        FollowLimitDialog dialog = new FollowLimitDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_LIMIT, limit);
        args.putInt(KEY_CURRENT, current);
        dialog.setArguments(args);
        return dialog;
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing arguments default to 0.
        int limit = getArguments().getInt(KEY_LIMIT, 0);
        int current = getArguments().getInt(KEY_CURRENT, 0);

        // Excess counts the follow being attempted: current 100 and limit 100 give 1.
        int dif = current + 1 - limit;
        setCancelable(true);
        Dialog dialog = new AlertDialog.Builder(getActivity(), R.style.AppThemeDialog)
            .setTitle(R.string.sketch_dlg_follow_limit)
            .setMessage(getString(R.string.sketch_dlg_follow_limit_msg, limit, dif))
            .setPositiveButton(android.R.string.ok, null)
            .create();
        return dialog;
    }

}
