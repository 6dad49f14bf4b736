/*
 * Builds a three-button close dialog: save and discard call back to the target fragment, and
 * cancel only dismisses. The callback is looked up again on each button press rather than stored
 * in a field, so after the dialog is recreated the press still reaches the restored target
 * fragment.
 */
package com.bralelio.appimage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;

/**
 * Asks whether to save or discard the changes when the editor closes.
 */
public class SketchSaveDialogFragment extends DialogFragment {

    public interface SketchSaveCallback {
        void onSketchSave();

        void onSketchDiscard();
    }

    /**
     * The callback must be a Fragment; it is kept as the target fragment so it survives
     * recreation.
     */
    public static SketchSaveDialogFragment newInstance(SketchSaveCallback callback) {
        SketchSaveDialogFragment fragment = new SketchSaveDialogFragment();
        // The cast throws ClassCastException at creation time when the callback is not a Fragment,
        // instead of failing later on a button press.
        fragment.setTargetFragment((Fragment) callback, 0);
        return fragment;
    }

    private SketchSaveCallback getCallback() {
        // Null when the target fragment is gone or does not implement the interface; the buttons
        // then just close the dialog.
        return getTargetFragment() instanceof SketchSaveCallback
                ? (SketchSaveCallback) getTargetFragment() : null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sketch_dlg_save_title)
                .setMessage(R.string.sketch_dlg_save_message)
                .setPositiveButton(R.string.sketch_dlg_save_button, (dialog, which) -> {
                    if (getCallback() != null) {
                        getCallback().onSketchSave();
                    }
                })
                .setNegativeButton(R.string.sketch_dlg_discard_button, (dialog, which) -> {
                    if (getCallback() != null) {
                        getCallback().onSketchDiscard();
                    }
                })
                .setNeutralButton(android.R.string.cancel, null)
                .create();
    }
}
