/*
 * Shows a confirmation dialog about discarding a sketch's changes and calls the listener's
 * onDiscard only when the positive button is pressed; cancel just dismisses it.
 */
package com.bralelio.appimage.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.bralelio.appimage.R;

/**
 * Simple dialog confirming that the user wants to lose changes to a sketch.
 */
public class SketchQuitDialog extends DialogFragment {
    public static final String TAG =
            SketchQuitDialog.class.getCanonicalName();

    public interface SketchQuitDialogListener {
        public void onDiscard();
    }

    /**
     * A plain field, not saved in the fragment's arguments or state, so a recreated dialog has no
     * listener until setListener is called again.
     */
    private SketchQuitDialogListener mListener;

    public static SketchQuitDialog newInstance() {
        return new SketchQuitDialog();
    }

    public void setListener(final SketchQuitDialogListener listener) {
        this.mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sketch_dlg_discard_title)
                .setMessage(R.string.sketch_dlg_discard_message)
                .setPositiveButton(R.string.sketch_dlg_discard_button,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without a listener the positive button only dismisses the dialog.
                        if (mListener != null) {
                            mListener.onDiscard();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
