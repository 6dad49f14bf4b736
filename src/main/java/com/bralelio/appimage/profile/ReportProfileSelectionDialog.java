/*
 * Lets the user pick which part of a profile to report, then hands that choice to a
 * ReportProfileDialog. The radio button the user checks is mapped to a title string resource and
 * an item name such as "backdrop" or "status". Together with the user id stored in the arguments
 * by newInstance, these values build the report dialog, which is added through the fragment
 * manager. This selection dialog then dismisses itself, so the two dialogs are never shown
 * together.
 */
package com.bralelio.appimage.profile;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.bralelio.appimage.R;

public class ReportProfileSelectionDialog extends DialogFragment {
    public static final String TAG = ReportProfileSelectionDialog.class.getName();

    private static final String KEY_USER_ID = "user_id";

    public static ReportProfileSelectionDialog newInstance(String id) {
        ReportProfileSelectionDialog fragment = new ReportProfileSelectionDialog();

        Bundle arguments = new Bundle();
        arguments.putString(KEY_USER_ID, id);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        // A fragment that is not attached to an activity cannot inflate or theme the dialog, so no
        // dialog is built and null is returned.
        if (activity == null) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppThemeDialog);

        builder.setTitle(R.string.report_dialog_title_profile);

        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.report_sketch_selection_dialog, null);
        final RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.radiogroup_report);
        // There is no confirm button: checking any radio button opens the report dialog right
        // away.
        radioGroup.setOnCheckedChangeListener((radioGroup1, i) -> {
            int titleResId;
            String reportedItem;
            RadioButton radioButton = (RadioButton)radioGroup1.findViewById(i);
            // Radio ids that are not listed fall into the default branch and are reported as
            // "avatar". For example, checking the username button gives
            // report_dialog_title_username and the item "username".
            switch (radioButton.getId()) {
                case R.id.radiobutton_backdrop:
                    titleResId = R.string.report_dialog_title_backdrop;
                    reportedItem = "backdrop";
                    break;
                case R.id.radiobutton_username:
                    titleResId = R.string.report_dialog_title_username;
                    reportedItem = "username";
                    break;
                case R.id.radiobutton_name:
                    titleResId = R.string.report_dialog_title_name;
                    reportedItem = "name";
                    break;
                case R.id.radiobutton_description:
                    titleResId = R.string.report_dialog_title_description;
                    reportedItem = "description";
                    break;
                case R.id.radiobutton_status:
                    titleResId = R.string.report_dialog_title_status;
                    reportedItem = "status";
                    break;
                default: // avatar
                    titleResId = R.string.report_dialog_title_avatar;
                    reportedItem = "avatar";
                    break;
            }

            ReportProfileDialog reportDialog = ReportProfileDialog.newInstance(getArguments().getString(KEY_USER_ID), "hide_copyright".equals(radioButton.getTag()), titleResId, reportedItem);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            // commitAllowingStateLoss does not throw when the activity has already saved its
            // state, but in that case the added dialog may not survive a restore.
            fragmentTransaction.add(reportDialog, ReportProfileDialog.TAG).commitAllowingStateLoss();
            this.dismiss();
        });

        builder.setView(dialogView);
        builder.setNegativeButton(R.string.report_dialog_cancel, null);
        // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();
        // Tapping outside the dialog cancels it, just as the cancel button does, and no report
        // dialog is opened.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

}
