/*
 * Builds a dialog with a fixed title, the inflated personal-data layout and a single OK button
 * that only dismisses it, and records an analytics event each time the dialog is created.
 */
package com.bralelio.appimage.login;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;

public class PersonalDataDialogFragment extends DialogFragment {

  public static final String TAG = "PersonalDataDialogFragment";


  public static PersonalDataDialogFragment newInstance() {
    PersonalDataDialogFragment dialog = new PersonalDataDialogFragment();
    return dialog;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Activity activity = getActivity();
    // Inflated with a null parent because the AlertDialog provides the container through setView.
    View layout = activity.getLayoutInflater().inflate(R.layout.personal_data, null);

    AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.AppThemeDialog);
    dialog.setTitle(getResources().getString(R.string.privacy_policy_personal_data_title));
    dialog.setView(layout);

    // Sent from onCreateDialog, so a recreated fragment, for example after rotation, counts as
    // another display.
    Analytics.sendEvent("dialog_personal_data", "displayed");

    dialog.setPositiveButton(android.R.string.ok, null);

    return dialog.create();
  }
}
