package com.bralelio.appimage.collaboration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.utils.Settings;

/**
 * Explains publishing before it starts. The listener is a plain field, not an argument, so a
 * dialog the framework recreates has no listener until setListener is called again. Until then,
 * Publish only saves the flag and sends analytics.
 */
public class PublishInfoDialog extends DialogFragment {

    public static final String TAG = PublishInfoDialog.class.getName();

    /**
     * Settings key to be used to remember if the publish information has been shown already.
     */
    public static final String PUBLISH_INFO_SHOWN = "publish_info_shown";

    /**
     * Argument keys written by newInstance and read back in onCreateDialog.
     */
    private static final String LOCAL_SKETCH_ID = "local_sketch_id";
    private static final String NEW_COLLAB = "new_collab";

    /**
     * Listener for callback when a Publish information dialog is closed.
     * Currently only PUBLISH-action is supported.
     */

    public interface PublishInfoListener {
        void onPublish(int localSketchId);
    }

    private PublishInfoListener mListener;

    /**
     * Returns a new instance of the dialog.
     *
     * @param localSketchId Sketch on local storage that should be published.
     * @param newSketch True if this will create a new collaboration or false if it will add sketch to an existing collaboration.
     * @return New instance.
     */
    public static PublishInfoDialog newInstance(int localSketchId, boolean newSketch) {
        PublishInfoDialog dialog = new PublishInfoDialog();

        Bundle args = new Bundle();
        args.putInt(LOCAL_SKETCH_ID, localSketchId);
        args.putBoolean(NEW_COLLAB, newSketch);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Set the {@link com.bralelio.appimage.collaboration.PublishInfoDialog.PublishInfoListener}
     * that will get a callback when the user clicks Publish.
     *
     * @param listener Listener that will get a callback.
     */
    public void setListener(PublishInfoListener listener) {
        mListener = listener;
    }

    /**
     * Back press and touching outside arrive here. The Cancel button dismisses rather than cancels
     * and sends its own event, so each way out records one cancel.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        Analytics.sendEvent("publish_info", "cancel");
        super.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        // A fragment not attached to an activity gets no dialog.
        if (activity == null) {
            return null;
        }

        // Arguments exist only when the dialog was built through newInstance. The final is needed
        // because the click listener captures this value.
        final int localSketchId = getArguments().getInt(LOCAL_SKETCH_ID);
        boolean newSketch = getArguments().getBoolean(NEW_COLLAB);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.publish_info_title);
        if (newSketch) {
            builder.setMessage(R.string.publish_info_message);
        } else {
            builder.setMessage(R.string.publish_info_message_add);
        }
        builder.setPositiveButton(R.string.publish_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The flag is set only on Publish, so cancelling leaves it unset.
                Settings.getInstance().setBool(PUBLISH_INFO_SHOWN, true);
                Analytics.sendEvent("publish_info", "publish");
                if (mListener != null) {
                    mListener.onPublish(localSketchId);
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Analytics.sendEvent("publish_info", "cancel");
            }
        });
        return builder.create();
    }
}
