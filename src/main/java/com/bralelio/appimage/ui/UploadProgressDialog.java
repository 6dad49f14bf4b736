package com.bralelio.appimage.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.bralelio.appimage.R;

/**
 * Progress dialog shown while a sketch uploads. Neither back nor an outside tap closes it unless a
 * cancel listener is given; the owner dismisses it.
 */
public class UploadProgressDialog extends ProgressDialog {

    private UploadProgressDialog(Activity activity) {
        super(activity);
    }

    public static UploadProgressDialog showWaitDialog(Activity activity,
            DialogInterface.OnCancelListener cancelListener) {
        final UploadProgressDialog dialog = new UploadProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.sketch_dlg_content_progress_txt));
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(cancelListener != null);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }
}
