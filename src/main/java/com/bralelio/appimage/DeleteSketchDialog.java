/*
 * Shows a confirmation alert whose message and positive-button label come from resource ids in the
 * arguments. When the arguments or either key are missing, it falls back to the delete-sketch
 * defaults. The caller supplies a Runnable through setOnDeleteCallback, and the positive button
 * runs it; the negative button only closes the dialog.
 */
package com.bralelio.appimage;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

public class DeleteSketchDialog extends DialogFragment {
    public static final String TAG = DeleteSketchDialog.class.getName();
    public static final String DIALOG_MESSAGE = "dialog_message";
    public static final String DIALOG_BUTTON = "dialog_button";

    /**
     * Kept only in this instance and not saved in the arguments, so a dialog recreated by the
     * system has no callback until it is set again.
     */
    private Runnable mDeleteRunnable;

    public static DeleteSketchDialog newInstance() {
        return new DeleteSketchDialog();
    }

    public static DeleteSketchDialog newInstance(int messageId, int buttonId) {
        DeleteSketchDialog dialog = new DeleteSketchDialog();
        Bundle args = new Bundle();
        args.putInt(DIALOG_MESSAGE, messageId);
        args.putInt(DIALOG_BUTTON, buttonId);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnDeleteCallback(Runnable onDeleteCallback) {
        mDeleteRunnable = onDeleteCallback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }
        Bundle args = getArguments();
        // Both message and button label are read as int resource ids; a missing key, or no
        // arguments at all as with the no-argument newInstance, gives the default strings.
        String message = args != null ? getString(args.getInt(DIALOG_MESSAGE, R.string.delete_sketch_confirmation)) : getString(R.string.delete_sketch_confirmation);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppThemeDialog);
        builder.setMessage(message);
        builder.setPositiveButton(args != null ? args.getInt(DIALOG_BUTTON, R.string.dashboard_dlg_delete_txt) : R.string.dashboard_dlg_delete_txt,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (mDeleteRunnable != null) {
                            mDeleteRunnable.run();
                        }
                    }
                });
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }
}
