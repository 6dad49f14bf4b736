/*
 * Update prompt dialog whose title, message and store intent are handed to newInstance and kept in
 * the fragment arguments. This lets onCreateDialog rebuild the same dialog after the fragment is
 * recreated. The positive button launches the stored intent. Analytics events record the launch,
 * decline, cancellation and launch failure.
 */
package com.bralelio.appimage.dashboard;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;

/**
 * DialogFragment for prompting the user to update the app.
 */
public class UpdatePromptDialogFragment extends DialogFragment {
    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_INTENT = "intent";

    /**
     * Use this factory rather than the constructor. onCreateDialog and launchStore read
     * getArguments() without a null check, so both depend on the bundle set here.
     */
    public static UpdatePromptDialogFragment newInstance(String title, String message, Intent updateIntent) {
        UpdatePromptDialogFragment f = new UpdatePromptDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, message);
        args.putParcelable(KEY_INTENT, updateIntent);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String title = args.getString(KEY_TITLE);
        String message = args.getString(KEY_MESSAGE);

        return new AlertDialog.Builder(getActivity(), R.style.AppThemeDialog)
                .setIcon(R.drawable.launcher_sketch)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.update_go_to_play_store, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Open store
                        launchStore();
                        dismiss();
                    }
                })
                .setNegativeButton(R.string.update_not_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only logs, because AlertDialog closes itself after a button click.
                        Analytics.sendEvent("update_prompt", "not now");
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Analytics.sendEvent("update_prompt", "cancel");
    }

    private void launchStore() {
        // The launch event is sent before the attempt, so it is logged even when no activity can
        // handle the intent. That failure is only logged and reported, and the caller dismisses
        // the dialog either way.
        Analytics.sendEvent("update_prompt", "launch store");
        // Open store
        Intent intent = getArguments().getParcelable(KEY_INTENT);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Log.e("Sketch", "Failed to launch Play Store", anfe);
            Analytics.sendException(anfe);
        }
    }
}
