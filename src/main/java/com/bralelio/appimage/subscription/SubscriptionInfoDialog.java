/*
 * Shows a themed alert dialog whose body is the subscription_info_dialog layout, with an OK button
 * that only closes it.
 */
package com.bralelio.appimage.subscription;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.bralelio.appimage.R;

public class SubscriptionInfoDialog extends DialogFragment {

    public static final String TAG = SubscriptionInfoDialog.class.getName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        // Returns null when the fragment is not attached to an activity.
        if(activity == null) return null;

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                R.style.AppThemeDialog);
        builder.setView(R.layout.subscription_info_dialog);

        builder.setPositiveButton(android.R.string.ok, null);

        return builder.create();
    }
}
