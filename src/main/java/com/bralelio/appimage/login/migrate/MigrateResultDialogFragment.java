/*
 * Shows one migration outcome for an account type; both are held in the fragment arguments, so
 * they survive recreation. The listener is not saved and must be set again. Confirming through
 * either button calls onConfirm with dismiss false and drops the listener. A later onDismiss calls
 * onConfirm with dismiss true only if the listener is still set, and a cancel calls onCancel.
 * mResultLogged keeps each close to one analytics event.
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
import com.bralelio.appimage.login.AccountType;
import com.bralelio.appimage.ui.CustomButton;

public class MigrateResultDialogFragment extends DialogFragment {
    public static final String TAG = MigrateResultDialogFragment.class.getName();

    /**
     * The type is stored as its ordinal, so the DialogType order must match between writing and
     * reading the arguments.
     */
    private static final String EXTRA_DIALOG_TYPE = "extra-dialog-type";
    private static final String EXTRA_ACCOUNT_TYPE = "extra-account-type";

    public static enum DialogType {
        DONE,
        ALREADY_MIGRATED,
        NOT_ALLOWED,
        ALREADY_USED
    }

    public interface OnResultListener {
        void onConfirm(DialogType type, int accountType, boolean dismiss);

        void onCancel();
    }

    private OnResultListener mListener;
    // Set once a result event is logged, so the onDismiss that follows logs no second one.
    private boolean mResultLogged;

    public static MigrateResultDialogFragment newInstance(DialogType type, int accountType) {
        MigrateResultDialogFragment fragment = new MigrateResultDialogFragment();

        Bundle args = new Bundle();
        args.putInt(EXTRA_DIALOG_TYPE, type.ordinal());
        args.putInt(EXTRA_ACCOUNT_TYPE, accountType);
        fragment.setArguments(args);

        return fragment;
    }

    public void setListener(OnResultListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                R.style.SketchMigrateDialogTheme);
        builder.setView(getView(activity.getLayoutInflater()));

        final DialogType dialogType = DialogType.values()[getArguments().getInt(EXTRA_DIALOG_TYPE)];
        // -1 means no positive button; ALREADY_MIGRATED relies on the provider button inside the
        // layout instead.
        int button = -1;

        switch (dialogType) {
            case DONE:
                button = R.string.premium_continue_button;
                break;
            case NOT_ALLOWED:
                button = R.string.sketch_dlg_discard_button;
                break;
            case ALREADY_MIGRATED:
                button = -1;
                break;
            case ALREADY_USED:
                button = android.R.string.ok;
                break;
        }

        if (button != -1) {
            builder.setPositiveButton(button, new DialogInterface
                    .OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The listener is cleared after one call, so the onDismiss that follows does
                    // not report the same choice again with dismiss true. Nothing is logged here;
                    // onDismiss logs the "ok" event because mResultLogged is still false.
                    if (mListener != null) {
                        mListener.onConfirm(dialogType, getArguments().getInt(EXTRA_ACCOUNT_TYPE), false);
                        mListener = null;
                    }

                }
            });
        }

        return builder.create();
    }

    private View getView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.migrate_result_dialog, null);

        final DialogType dialogType = DialogType.values()[getArguments().getInt(EXTRA_DIALOG_TYPE)];
        final int accountType = getArguments().getInt(EXTRA_ACCOUNT_TYPE);
        CustomButton button = (CustomButton) view.findViewById(R.id.migrate_result_ok_button);
        TextView text = (TextView) view.findViewById(R.id.migrate_title);
        TextView message = (TextView) view.findViewById(R.id.migrate_text);
        ImageView image = ((ImageView) view.findViewById(R.id.migrate_image));

        // Only ALREADY_MIGRATED shows the in-layout button. For DONE or ALREADY_MIGRATED with an
        // account type other than GOOGLE or FACEBOOK, the message and image keep the layout's
        // values.
        switch (dialogType) {
            case DONE:
                text.setText(R.string.snei_migrate_done);
                button.setVisibility(View.GONE);
                if (accountType == AccountType.GOOGLE) {
                    message.setText(R.string.snei_migrate_done_google);
                    image.setImageResource(R.drawable.migrate_dialog_done_g);
                } else if (accountType == AccountType.FACEBOOK) {
                    message.setText(R.string.snei_migrate_done_facebook);
                    image.setImageResource(R.drawable.migrate_dialog_done_fb);
                }
                break;
            case NOT_ALLOWED:
                text.setText(R.string.snei_migrate_new_snei_failed);
                message.setText(R.string.snei_migrate_choose_old_snei);
                image.setImageResource(R.drawable.migrate_no_account_tied_snei);
                button.setVisibility(View.GONE);
                break;
            case ALREADY_USED:
                text.setText(R.string.snei_migrate_account_in_use);
                message.setText(R.string.snei_migrate_existing_account);
                image.setImageResource(R.drawable.migrate_no_account_tied_snei);
                button.setVisibility(View.GONE);
                break;
            case ALREADY_MIGRATED:
                text.setText(R.string.snei_already_migrated);
                button.setVisibility(View.VISIBLE);

                if (accountType == AccountType.GOOGLE) {
                    message.setText(R.string.snei_migrated_google);
                    image.setImageResource(R.drawable.migrate_dialog_account_already_migrated_g);
                    button.setBackgroundColors(R.color.button_color_google,
                            R.color.button_pressed_color_google);
                    button.setIcon(R.drawable.google_icon);
                    button.setText("Google");
                } else if (accountType == AccountType.FACEBOOK) {
                    message.setText(R.string.snei_migrated_facebook);
                    image.setImageResource(R.drawable.migrate_dialog_account_already_migrated_fb);
                    button.setBackgroundColors(R.color.button_color_facebook,
                            R.color.button_pressed_color_facebook);
                    button.setIcon(R.drawable.facebook_icon);
                    button.setText("Facebook");
                }

                break;
        }

        // Confirms like the positive button, logs the "ok" event at once and marks it logged. The
        // dialog is not dismissed here, and once the listener is gone, further taps do nothing.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onConfirm(dialogType, accountType, false);
                    mListener = null;
                    resultAnalytics(dialogType, accountType, false);
                    mResultLogged = true;
                }
            }
        });

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        final DialogType dialogType = DialogType.values()[getArguments().getInt(EXTRA_DIALOG_TYPE)];
        final int accountType = getArguments().getInt(EXTRA_ACCOUNT_TYPE);

        if (mListener != null) {
            mListener.onConfirm(dialogType, getArguments().getInt(EXTRA_ACCOUNT_TYPE), true);
        }

        if (!mResultLogged) {
            resultAnalytics(dialogType, accountType, false);
        }

        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (mListener != null) {
            mListener.onCancel();
        }
        resultAnalytics(DialogType.values()[getArguments().getInt(
                EXTRA_DIALOG_TYPE)], getArguments().getInt(
                EXTRA_ACCOUNT_TYPE), true);
        mResultLogged = true;

        super.onCancel(dialog);
    }

    /**
     * Builds "result_" + type + "ok_" or "cancel_" + account name. For example, ALREADY_MIGRATED
     * with cancel false gives "result_already_migrated_ok_" followed by
     * AccountType.toString(accountType).
     */
    private void resultAnalytics(DialogType dialogType, int accountType, boolean cancel) {
        String event = "result_";

        switch (dialogType) {
            case DONE:
                event += "done_";
                break;
            case ALREADY_MIGRATED:
                event += "already_migrated_";
                break;
            case NOT_ALLOWED:
                event += "not_allowed_";
                break;
            case ALREADY_USED:
                event += "already_used_";
                break;
        }

        if (cancel) {
            event += "cancel_";
        } else {
            event += "ok_";
        }

        event += AccountType.toString(accountType);

        Analytics.sendEvent("snei_migrate", event);
    }
}
