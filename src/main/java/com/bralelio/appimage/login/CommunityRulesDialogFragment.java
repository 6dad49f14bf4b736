/*
 * Shows the community rules in a dialog, either read-only with a single OK button or with Accept
 * and Decline, and calls the listener only on Accept. Every button sends an analytics timing of
 * how long the dialog stayed open, measured from when onCreateDialog built it. The read-only flag
 * travels in the fragment arguments set by newInstance, which the framework restores on
 * recreation, while the listener lives only in a field.
 */
package com.bralelio.appimage.login;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;

import java.util.Locale;

public class CommunityRulesDialogFragment extends DialogFragment {
    private static final String KEY_READ_ONLY ="read_only";

    public static final String TAG = "CommunityRulesDialogFragment";

    public interface CommunityRulesDialogListener{
        void onAccepted();
    }

    /**
     * Not kept across recreation; if it is unset, Accept neither notifies anyone nor sends its
     * timing.
     */
    private CommunityRulesDialogListener mListener;


    /**
     * Use this rather than the constructor: onCreateDialog reads the flag from the arguments and
     * fails when the arguments bundle is null.
     */
    public static CommunityRulesDialogFragment newInstance(boolean readOnly){
        CommunityRulesDialogFragment fragment = new CommunityRulesDialogFragment();
        Bundle b = new Bundle();
        b.putBoolean(KEY_READ_ONLY, readOnly);
        fragment.setArguments(b);
        return fragment;
    }

    public void setListener(CommunityRulesDialogListener listener){
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        Bundle args = getArguments();
        View contents = activity.getLayoutInflater().inflate(R.layout.community_rules_dialog, null);
        TextView rule1Number = (TextView)contents.findViewById(R.id.rule_nbr_1);
        TextView rule2Number = (TextView)contents.findViewById(R.id.rule_nbr_2);
        TextView rule3Number = (TextView)contents.findViewById(R.id.rule_nbr_3);
        // Numbers are formatted with the default locale so their digits follow the user's
        // language.
        Locale locale = Locale.getDefault();
        rule1Number.setText(String.format(locale, "%d.", 1));
        rule2Number.setText(String.format(locale, "%d.", 2));
        rule3Number.setText(String.format(locale, "%d.", 3));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppThemeDialog);
        builder.setTitle(R.string.community_rules_title);
        builder.setView(contents);
        // Taken once per dialog creation; each handler subtracts it from the click time, so a
        // click 4000 ms later reports 4000.
        final long startTime = System.currentTimeMillis();
        if (args.getBoolean(KEY_READ_ONLY)){
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    Analytics.sendTiming("community_rules_time",  "ok",
                            System.currentTimeMillis() - startTime);
                }
            });
        }else{
             builder.setPositiveButton(R.string.label_accept, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (mListener != null){
                        mListener.onAccepted();
                        Analytics.sendTiming("community_rules_time", "accept",
                                System.currentTimeMillis() - startTime);
                    }
                }
            });
            builder.setNegativeButton(R.string.label_decline, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    Analytics.sendTiming("community_rules_time", "decline",
                            System.currentTimeMillis() - startTime);
                }
            });
        }
        return builder.create();
    }
}
