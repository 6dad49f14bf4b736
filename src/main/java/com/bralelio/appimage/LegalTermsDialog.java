/*
 * Shows the terms-of-use and privacy-policy texts in a dialog with two modes, chosen by the
 * info-only flag in the arguments. In the blocking mode, agreeing stores acceptance in Settings,
 * enables analytics and calls onTermsAccepted. Choosing not now calls onTermsDeclined and finishes
 * the activity, and back and outside touches cannot close the dialog. In info-only mode OK just
 * closes it, while decline revokes acceptance, clears the sync token and closes the task's
 * activities. onStart and onResume depend on the views and mode set in onCreateDialog.
 */
package com.bralelio.appimage;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.login.SyncSettingsHelper;
import com.bralelio.appimage.utils.LegalTermsTexts;
import com.bralelio.appimage.utils.Settings;

public class LegalTermsDialog extends DialogFragment {
    public static final String TAG = LegalTermsDialog.class.getName();

    private static final String KEY_INFO_ONLY = "info_only";

    private LegalTermsListener mListener;
    private TextView mConsentMsg;
    private TextView mPrivacyPolicyMsg;
    /**
     * Read from the arguments in onCreateDialog and used afterwards by onStart and onResume.
     */
    private boolean mInfoOnly = false;

    public interface LegalTermsListener {
        void onTermsAccepted();
        void onTermsDeclined();
    }

    public static LegalTermsDialog newInstance(boolean infoOnly) {
        LegalTermsDialog dialog = new LegalTermsDialog();
        Bundle args = new Bundle();
        args.putBoolean(KEY_INFO_ONLY, infoOnly);
        dialog.setArguments(args);

        return dialog;
    }

    public void setListener(LegalTermsListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        if (activity == null) {
            return null;
        }

        Bundle args = getArguments();
        if (args != null) {
            mInfoOnly = args.getBoolean(KEY_INFO_ONLY);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppThemeDialog);

        LayoutInflater inflater = activity.getLayoutInflater();
        View contentView = inflater.inflate(R.layout.legal_terms_dialog, null);

        mConsentMsg = (TextView)contentView.findViewById(R.id.legal_consent_text);
        // The text is filled in on the first layout pass, and the listener then removes itself so
        // later layouts do not set it again.
        mConsentMsg.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                LegalTermsTexts.setTermsOfUseText(activity, activity.getResources(), mConsentMsg);
                mConsentMsg.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        mPrivacyPolicyMsg = (TextView)contentView.findViewById(R.id.legal_privacy_policy_text);
        mPrivacyPolicyMsg.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                LegalTermsTexts.setPrivacyPolicyText(activity, mPrivacyPolicyMsg);
                mPrivacyPolicyMsg.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        builder.setTitle(R.string.label_terms_and_conditions);
        builder.setView(contentView);

        if (mInfoOnly) {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Analytics.sendEvent("dialog_legal_terms", "ok");
                    dialog.dismiss();
                }
            });
            // Declining undoes acceptance. The listener is told first, then the sync token and the
            // terms flag are cleared and queued analytics are flushed. Finally finishAffinity
            // closes this activity and those below it in the same task.
            builder.setNegativeButton(R.string.login_privacy_policy_decline_btn_txt, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Analytics.sendEvent("dialog_legal_terms", "decline");

                    if (mListener != null) {
                        mListener.onTermsDeclined();
                    }

                    SyncSettingsHelper.clearToken();
                    Settings.getInstance().setBool("terms_accepted", false);
                    Analytics.flushEventQueue();

                    if (activity != null && !activity.isFinishing()) {
                        activity.finishAffinity();
                    }
                }
            });
        } else {
            builder.setPositiveButton(R.string.startup_agree, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Settings settings = Settings.getInstance();
                    settings.setBool("terms_accepted", true);
                    // Records the stored terms version alongside the acceptance flag.
                    settings.setLong("sync_terms_version", 4L);

                    // Analytics is switched on here, after the acceptance flag is saved.
                    Analytics.enableAnalytics(activity.getApplicationContext());

                    if (mListener != null) {
                        mListener.onTermsAccepted();
                    }
                }
            });
            builder.setNegativeButton(R.string.privacy_policy_not_now, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mListener != null) {
                        mListener.onTermsDeclined();
                    }

                    // Not now closes only this activity, unlike finishAffinity in info-only mode,
                    // and leaves terms_accepted as it was.
                    if (activity != null && !activity.isFinishing()) {
                        activity.finish();
                    }

                    Analytics.flushEventQueue();
                }
            });
            // Not cancelable, and the key listener consumes the back key by returning true for it,
            // so the user can close the dialog only through its two buttons.
            builder.setCancelable(false);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            });
        }

        AlertDialog dialog = builder.create();
        // Outside touches close the dialog only in info-only mode.
        dialog.setCanceledOnTouchOutside(mInfoOnly);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // LinkMovementMethod makes the link spans in the two texts clickable; it is set here,
        // after onCreateDialog has created these views.
        mConsentMsg.setMovementMethod(LinkMovementMethod.getInstance());
        mPrivacyPolicyMsg.setMovementMethod(LinkMovementMethod.getInstance());
        if (!mInfoOnly) {
            AlertDialog dialog = (AlertDialog)getDialog();
            // The agree button gets its own color state list, in the blocking mode only.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColorStateList(getActivity(), R.color.dialog_text_selector));
        }
    }

    @Override
    public void onResume() {
        // If SyncSettingsHelper reports the terms as accepted, the blocking dialog closes itself
        // on resume; info-only dialogs stay open.
        if (!mInfoOnly && SyncSettingsHelper.hasAcceptedTerms()) {
            dismiss();
        }
        super.onResume();
    }
}
