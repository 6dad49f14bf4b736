package com.bralelio.appimage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;

/**
 * Confirms clearing the canvas when the clear is too large to be undone.
 */
public class SketchClearDialogFragment extends DialogFragment {

    public interface SketchClearCallback {
        void onSketchClear();
    }

    /**
     * The callback must be a Fragment; it is kept as the target fragment so it survives
     * recreation.
     */
    public static SketchClearDialogFragment newInstance(SketchClearCallback callback) {
        SketchClearDialogFragment fragment = new SketchClearDialogFragment();
        fragment.setTargetFragment((Fragment) callback, 0);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.editor_option_clear_canvas)
                .setMessage(R.string.sketch_dlg_discard_message)
                .setPositiveButton(R.string.sketch_dlg_clear_button, (dialog, which) -> {
                    if (getTargetFragment() instanceof SketchClearCallback) {
                        ((SketchClearCallback) getTargetFragment()).onSketchClear();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
