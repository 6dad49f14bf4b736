/*
 * Shows the provider choice as a themed alert dialog built from a custom layout, and reports the
 * pick through an OnMigrateSignInListener set by the hosting activity. Each button passes its
 * provider code, closes the dialog and logs an analytics event. Cancelling reports onCancel
 * instead.
 */
package com.bralelio.appimage.login.migrate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;

public class MigrateSignInDialogFragment extends DialogFragment {
    public static final String TAG = MigrateSignInDialogFragment.class.getName();
    private OnMigrateSignInListener mListener;

    public static MigrateSignInDialogFragment newInstance() {
        return new MigrateSignInDialogFragment();
    }

    public void setListener(final OnMigrateSignInListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.SketchMigrateDialogTheme);
        // getView here is the private helper below, not Fragment.getView.
        builder.setView(getView(getActivity().getLayoutInflater()));
        return builder.create();
    }

    private View getView(final LayoutInflater inflater) {
        // Inflated with no parent because the AlertDialog builder attaches the view itself.
        final View view = inflater.inflate(R.layout.migrate_sign_in_dialog, null /* root */);
        ((ImageView) view.findViewById(R.id.migrate_image)).setImageResource(R.drawable.migrate_dialog_choose_provider);
        ((TextView) view.findViewById(R.id.migrate_title)).setText(R.string.snei_migrate_choice);
        ((TextView) view.findViewById(R.id.migrate_text)).setText(R.string.snei_migrate_choice_info);
        view.findViewById(R.id.google_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (mListener != null) {
                    // The Google button passes provider 2 and the Facebook button passes 3. With
                    // no listener set, a tap still closes the dialog and logs the event.
                    mListener.onMigrate(2);
                }
                // dismiss does not invoke onCancel, so a provider pick never also reports a
                // cancel.
                dismiss();
                Analytics.sendEvent("snei_migrate", "sign_in_dialog_google");
            }
        });
        view.findViewById(R.id.facebook_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (mListener != null) {
                    mListener.onMigrate(3);
                }
                dismiss();
                Analytics.sendEvent("snei_migrate", "sign_in_dialog_facebook");
            }
        });
        return view;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        // Reached when the user cancels the dialog, such as with a back press or a touch outside
        // it, and never through the buttons.
        if (mListener != null) {
            mListener.onCancel();
        }
        Analytics.sendEvent("snei_migrate", "sign_in_dialog_cancel");
    }

}
