/*
 * Opens StartupActivity with the terms not yet accepted and taps the first link in each legal
 * text, checking that the matching dialog fragment is found by tag and showing. The community
 * rules link sits inside the terms dialog, so that dialog is opened first. Agreeing then sets the
 * acceptance, stores terms version 4 and sets RESULT_OK.
 */
package com.bralelio.appimage.login;

import android.app.Activity;
import android.app.DialogFragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.dashboard.StartupActivity;
import com.bralelio.appimage.utils.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The terms screen's links open the terms, personal-data and community-rules dialogs, and
 * agreeing records the acceptance.
 */
@RunWith(RobolectricTestRunner.class)
public class LegalDialogsTest {

    /** Taps the link in a text view and returns the dialog fragment it opened under the tag. */
    private static DialogFragment tapLink(Activity activity, TextView text, String tag) {
        Spanned spanned = (Spanned) text.getText();
        // Only the first ClickableSpan is tapped; a text without spans throws
        // ArrayIndexOutOfBoundsException here.
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(text);
        // Running the pending transactions makes the shown dialog findable by its tag right away.
        activity.getFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        assertTrue(dialog.getDialog().isShowing());
        return dialog;
    }

    @Test
    public void linksOpenTheDialogsAndAgreeingRecordsAcceptance() {
        Settings.getInstance().setBool("terms_accepted", false);
        Activity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();

        tapLink(startup, startup.findViewById(R.id.privacy_policy_msg), "PersonalDataDialogFragment");
        DialogFragment terms = tapLink(startup, startup.findViewById(R.id.use_of_service_msg), "TermsDialogFragment");
        tapLink(startup, terms.getDialog().findViewById(R.id.policy_info_1), CommunityRulesDialogFragment.TAG);

        startup.findViewById(R.id.startup_agree).performClick();
        assertTrue(SyncSettingsHelper.hasAcceptedTerms());
        // 4 is the value the agree button stores under sync_terms_version; this check must change
        // along with that value.
        assertEquals(Long.valueOf(4), Settings.getInstance().getLong("sync_terms_version"));
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(startup).getResultCode());
    }
}
