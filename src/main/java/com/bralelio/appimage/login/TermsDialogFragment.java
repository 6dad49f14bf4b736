/*
 * Builds an alert dialog of three numbered policy points whose first point embeds a tappable
 * phrase that opens the community rules dialog. onCreateDialog inflates the layout, numbers the
 * rows and fills the first rule through setText, once right away and once more after that view's
 * first layout pass. setText puts the link phrase in place of the placeholder and spans exactly
 * the inserted characters. The OK button has no listener, so it only closes the dialog.
 */
package com.bralelio.appimage.login;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.bralelio.appimage.R;

import java.util.Locale;

public class TermsDialogFragment extends DialogFragment {

    public static final String TAG = "TermsDialogFragment";

    public static TermsDialogFragment newInstance() {
        return new TermsDialogFragment();
    }

    /**
     * Kept as a field so the layout listener below can reach the same view it was registered on.
     */
    private TextView mRuleOneView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        View termsDialogView = inflater.inflate(R.layout.terms_dialog, null);

        TextView infoOneNumber = (TextView) termsDialogView.findViewById(R.id.policy_nbr_1);
        TextView infoTwoNumber = (TextView) termsDialogView.findViewById(R.id.policy_nbr_2);
        TextView infoThreeNumber = (TextView) termsDialogView.findViewById(R.id.policy_nbr_3);

        mRuleOneView = (TextView) termsDialogView.findViewById(R.id.policy_info_1);
        // Fires after the first layout pass, rebuilds the text once more, then unregisters itself
        // so later layout passes do not rebuild the spans again.
        mRuleOneView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                setText(getActivity(), getResources(), mRuleOneView);
                mRuleOneView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        Locale locale = Locale.getDefault();
        // Formatting with the default locale lets the digits follow that locale, e.g. "1." for
        // English.
        infoOneNumber.setText(String.format(locale, "%d.", 1));
        infoTwoNumber.setText(String.format(locale, "%d.", 2));
        infoThreeNumber.setText(String.format(locale, "%d.", 3));

        // Fills the rule before the dialog is shown, so the text is present even before the layout
        // listener runs.
        setText(activity, getResources(), mRuleOneView);

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppThemeDialog)
                .setTitle(R.string.privacy_policy_sketch_rules_title)
                .setView(termsDialogView)
                .setPositiveButton(android.R.string.ok, null);

        return builder.create();
    }

    /**
     * Static, so the click handler holds only the activity passed in and opens the rules dialog
     * through that activity's fragment manager.
     */
    private static void setText(final Activity activity, Resources res, TextView rule) {
        // because we insert links in the strings. (and therefore also when translating)
        // it may not correctly be in the %1$s. hence extra lookup.
        CharSequence rawText = res.getText(R.string.privacy_policy_full_info_list_1);
        // find %1$s
        int idx = TextUtils.indexOf(rawText, "%1$s");
        // The replacement starts at idx, so the span from idx to idx plus the link length covers
        // just the link: raw "See %1$s now" gives idx 4, and link "rules" (5 chars) is spanned
        // from 4 to 9.
        CharSequence linkText = res.getText(R.string.privacy_policy_full_rules);

        CharSequence replacedLinkText = TextUtils.replace(rawText, new String[]{ "%1$s" },
                new CharSequence[]{ linkText});
        SpannableString ss = new SpannableString(replacedLinkText);
        ss.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // show community rules
                final FragmentManager fm = activity.getFragmentManager();
                CommunityRulesDialogFragment dialog = (CommunityRulesDialogFragment)
                        fm.findFragmentByTag(CommunityRulesDialogFragment.TAG);
                // Only adds a rules dialog when none with that tag exists, so repeated taps do not
                // stack copies.
                if (dialog == null) {
                    dialog = CommunityRulesDialogFragment.newInstance(true);
                    fm.beginTransaction().add(dialog, CommunityRulesDialogFragment.TAG).commitAllowingStateLoss();
                }
            }
        }, idx, idx + linkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        rule.setText(ss);
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
        rule.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight hides the selection color that would otherwise flash over the
        // link on tap.
        rule.setHighlightColor(Color.TRANSPARENT);
    }
}
