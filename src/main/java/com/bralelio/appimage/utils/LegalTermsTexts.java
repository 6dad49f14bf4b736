/*
 * Builds texts in which a placeholder in a string resource is replaced by link text that opens a
 * dialog when tapped. Each method loads a template and a link label, puts the label in place of %s
 * and marks the label's range with a ClickableSpan. It then puts the result into the TextView with
 * link handling turned on. A tap shows the personal-data or terms dialog fragment through the
 * activity's FragmentManager, adding it only when no fragment with the same tag is present.
 */
package com.bralelio.appimage.utils;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.login.PersonalDataDialogFragment;
import com.bralelio.appimage.login.TermsDialogFragment;

public class LegalTermsTexts {

    /**
     * Placeholder looked for in both templates; the link label goes where it stands.
     */
    private static final String PERSONAL_DATA_PARAMETER_STRING_2 = "%s";

    public static void setPrivacyPolicyText(final Activity activity, final TextView textview) {

        final CharSequence text1 = activity.getText(R.string.privacy_policy_login_text_4);
        // The index comes from the template and equals the label's start after replacement,
        // because the text before it is unchanged. The template must contain %s, or the -1 index
        // gives setSpan an invalid range.
        final int startIndex1 = TextUtils.indexOf(text1, PERSONAL_DATA_PARAMETER_STRING_2);

        final CharSequence text2 = activity.getText(R.string.privacy_policy_login_text_link_personal_data);

        CharSequence itemText = TextUtils.replace(text1, new String[] {
                PERSONAL_DATA_PARAMETER_STRING_2,
        }, new CharSequence[] {
                text2,
        });

        final SpannableString itemSpan = new SpannableString(itemText);

        itemSpan.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                FragmentManager fm = activity.getFragmentManager();
                // Looking the fragment up by tag first keeps repeated taps from stacking several
                // copies of the dialog.
                PersonalDataDialogFragment items = (PersonalDataDialogFragment) fm.findFragmentByTag("PersonalDataDialogFragment");
                if (items == null) {
                    items = PersonalDataDialogFragment.newInstance();
                    // commitAllowingStateLoss lets the transaction run even after the activity has
                    // saved its state, at the cost of losing it if the activity is recreated.
                    fm.beginTransaction().add(items, "PersonalDataDialogFragment"
                    ).commitAllowingStateLoss();
                }
            }
        }, startIndex1, startIndex1 + text2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        textview.setText(itemSpan);
        // LinkMovementMethod routes taps to the ClickableSpan; the transparent highlight hides the
        // tap background.
        textview.setMovementMethod(LinkMovementMethod.getInstance());
        textview.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * Same steps as setPrivacyPolicyText, but the strings come from the given Resources while the
     * dialog still opens through the activity.
     */
    public static void setTermsOfUseText(final Activity activity, Resources resources, final TextView textview) {
        final CharSequence text1 = resources.getText(R.string.startup_text_non_xperia_3);
        final int startIndex1 = TextUtils.indexOf(text1, PERSONAL_DATA_PARAMETER_STRING_2);

        final CharSequence text2 = resources.getText(R.string.privacy_policy_login_text_link_sketch_rules);

        CharSequence itemText = TextUtils.replace(text1, new String[] {
                PERSONAL_DATA_PARAMETER_STRING_2,
        }, new CharSequence[] {
                text2,
        });

        final SpannableString itemSpan = new SpannableString(itemText);

        itemSpan.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                FragmentManager fm = activity.getFragmentManager();
                TermsDialogFragment items = (TermsDialogFragment) fm.findFragmentByTag("TermsDialogFragment");
                if (items == null) {
                    items = TermsDialogFragment.newInstance();
                    fm.beginTransaction().add(items, "TermsDialogFragment").commitAllowingStateLoss();
                }
            }
        }, startIndex1, startIndex1 + text2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        textview.setText(itemSpan);
        textview.setMovementMethod(LinkMovementMethod.getInstance());
        textview.setHighlightColor(Color.TRANSPARENT);
    }

}
