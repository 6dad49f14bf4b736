/*
 * Shows a dialog asking whether the app may use the network, stores the answer in Settings under
 * "network_access" and reports it to an optional listener. Allow, deny and cancel each send an
 * analytics event. In settings mode the "remember" checkbox is hidden and allowing is always
 * saved. Otherwise allowing is saved only when the box is checked, while denying is always saved
 * as false.
 */
package com.bralelio.appimage.networkaccess;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.utils.Settings;

public class NetworkAccessRequestFragment extends DialogFragment {

    public interface NetworkAccessResponseListener {

        void onAccept();

        void onReject();
    }

    public static final String TAG = "NetworkAccessFragment";

    private static final String SHOW_AS_SETTING = "show_as_setting";

    private boolean mShowAsSetting;
    /**
     * Held only in this field, so a fragment the system recreates has no listener until
     * setListener is called again.
     */
    private NetworkAccessResponseListener mListener;
    private CheckBox mCheckBox;

    /**
     * The flag goes into the arguments bundle so it survives the fragment being recreated;
     * onCreateDialog reads it back.
     */
    public static NetworkAccessRequestFragment newInstance(boolean isSettings) {
        final NetworkAccessRequestFragment f = new NetworkAccessRequestFragment();

        final Bundle args = new Bundle();
        args.putBoolean(SHOW_AS_SETTING, isSettings);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        final Bundle args = getArguments();

        // Only ever set to true here; with no arguments the dialog behaves as the normal request.
        if (args != null && args.getBoolean(SHOW_AS_SETTING)) {
            mShowAsSetting = true;
        }

        final DialogInterface.OnClickListener allowListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Analytics.sendEvent("network_access", "allow");
                // This check skips saving and callbacks once the fragment is detached; the
                // analytics event is still sent.
                if (getActivity() != null) {
                    if (mShowAsSetting || mCheckBox.isChecked()) {
                        Settings.getInstance().setBool("network_access", true);
                    }
                    if (mListener != null) {
                        mListener.onAccept();
                    }
                }
            }
        };

        DialogInterface.OnClickListener denyListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Analytics.sendEvent("network_access", "deny");
                if (getActivity() != null) {
                    Settings.getInstance().setBool("network_access", false);
                    if (mListener != null) {
                        mListener.onReject();
                    }
                }
            }
        };

        // Stays null when no activity is attached, so no dialog is built.
        Dialog dialog = null;
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            final View view = activity.getLayoutInflater().inflate(R.layout.network_access, null);
            builder.setView(view);
            builder.setTitle(R.string.network_access_title_txt);
            builder.setMessage(R.string.network_access_message_txt);
            builder.setNegativeButton(R.string.network_access_deny_btn_txt, denyListener);
            builder.setPositiveButton(R.string.network_access_allow_btn_txt, allowListener);
            // When the checkbox is hidden its state is never read, because mShowAsSetting
            // short-circuits the check in the allow handler.
            mCheckBox = (CheckBox) view.findViewById(R.id.remember);
            if (mShowAsSetting) {
                mCheckBox.setVisibility(View.GONE);
            }

            dialog = builder.create();
        }

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Analytics.sendEvent("network_access", "cancel");
        if (mListener != null) {
            mListener.onReject();
        }
        super.onCancel(dialog);
    }

    public void setListener(NetworkAccessResponseListener listener) {
        mListener = listener;
    }
}
