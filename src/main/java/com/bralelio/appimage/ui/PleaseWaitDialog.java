/*
 * A dialog fragment that shows a progress dialog with a fixed wait message the user cannot
 * dismiss.
 */
package com.bralelio.appimage.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.bralelio.appimage.R;

public class PleaseWaitDialog extends DialogFragment {
    public static final String TAG = PleaseWaitDialog.class.getName();

    private ProgressDialog mProgress;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mProgress = new ProgressDialog(getActivity());
        mProgress.setMessage(getString(R.string.sketch_dlg_content_progress_txt));
        // Together with setCancelable(false) below, neither outside touches nor the back key close
        // the dialog; only code can dismiss it.
        mProgress.setCanceledOnTouchOutside(false);
        setCancelable(false); // don't allow back key to dismiss this dialog.
        return mProgress;
    }
}
