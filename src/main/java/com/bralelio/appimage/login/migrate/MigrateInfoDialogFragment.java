/*
 * Shows the migration explanation as a themed alert dialog whose one positive button starts the
 * migration. The listener is not saved, so the host must call setListener after each creation.
 * Without a listener, a button press or a cancel still logs its analytics event but tells no one.
 * onCancel forwards a cancel so the host can abort the flow.
 */
package com.bralelio.appimage.login.migrate;

import android.app.Activity;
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

public class MigrateInfoDialogFragment extends DialogFragment {
    public static final String TAG = MigrateInfoDialogFragment.class.getName();

    private OnMigrateInfoListener mListener;

    public void setListener(OnMigrateInfoListener listener) {
        mListener = listener;
    }

    public static MigrateInfoDialogFragment newInstance() {
        MigrateInfoDialogFragment fragment = new MigrateInfoDialogFragment();
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                R.style.SketchMigrateDialogTheme);
        // The custom view carries the image, title and text; the builder adds only the positive
        // button.
        builder.setView(getView(activity.getLayoutInflater()));
        builder.setPositiveButton(R.string.snei_migrate_button, new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) {
                    mListener.onMigrate();
                }
                Analytics.sendEvent("snei_migrate", "info_dialog_migrate");
            }
        });

        return builder.create();
    }

    private View getView(LayoutInflater inflater) {
        // Inflated without a parent because the dialog takes the view through setView.
        View view = inflater.inflate(R.layout.migrate_dialog_base, null);

        ((ImageView) view.findViewById(R.id.migrate_image)).setImageResource(R.drawable
                .migrate_dialog_choose_provider);
        ((TextView) view.findViewById(R.id.migrate_title)).setText(R.string.snei_migrate_title);
        ((TextView) view.findViewById(R.id.migrate_text)).setText(R.string.snei_migrate_info);

        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (mListener != null) {
            mListener.onCancel();
        }

        Analytics.sendEvent("snei_migrate", "info_dialog_cancel");
    }
}
