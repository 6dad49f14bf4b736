/*
 * Beta survey prompt: a dialog that either opens the survey address in a browser or is declined.
 * Every outcome sends an analytics event under one category.
 */
package com.bralelio.appimage.dashboard;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;

public class SurveyDialog extends DialogFragment {
    /**
     * Also used as the dialog title.
     */
    public static final String TAG = "Survey";
    private static final String SURVEY_LINK = "http://survey.example/beta-form";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity(), R.style.AppThemeDialog)
                .setIcon(R.drawable.launcher_sketch)
                .setTitle(TAG)
                .setMessage("Hi beta tester!\n\nPlease help us become even better. Would you like to participate in a survey?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The yes event is sent only when startActivity succeeds. If no app
                        // handles the view intent, a toast is shown and a different event is
                        // logged, and the finally block dismisses the dialog in both cases.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SURVEY_LINK)));
                            Analytics.sendEvent("beta_survey_1", "yes");
                        } catch (ActivityNotFoundException anfe) {
                            Toast.makeText(getActivity(), "No browser available",
                                    Toast.LENGTH_SHORT).show();
                            Analytics.sendEvent("beta_survey_1", "no activity found");
                        } finally {
                            dismiss();
                        }
                    }
                })
                .setNegativeButton("Not now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only logs, because AlertDialog closes itself after a button click.
                        Analytics.sendEvent("beta_survey_1", "not now");
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs for cancellation by back press or outside touch, which the button handlers do not
        // see.
        Analytics.sendEvent("beta_survey_1", "cancel");
    }
}
