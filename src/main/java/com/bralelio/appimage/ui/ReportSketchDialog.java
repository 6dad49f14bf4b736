package com.bralelio.appimage.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bralelio.appimage.R;
import com.bralelio.appimage.utils.Network;
import com.bralelio.appimage.utils.StringUtils;

public abstract class ReportSketchDialog extends DialogFragment
{
    private static final String KEY_RADIO_BUTTON = "radio_button";
    private static final String KEY_LINK = "link";
    private static final String KEY_DETAIL = "detail";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_REPORT_LINK_STATE = "report-link-state";

    private Button mPositiveButton;

    private RadioGroup mRadioGroup;
    private EditText mLinkText;
    private EditText mDetailText;
    private EditText mEmailText;
    private TextView mLinkCaption;

    private RadioButton mRadioBtnCopyright;
    private RadioButton mRadioBtnInappropriate;

    /**
     * Null until a radio is checked; it is compared by identity with the two buttons, so a null
     * selection matches neither.
     */
    private RadioButton mCheckedRadioBtn;

    /**
     * Whether the link text starts with "http" and contains the subject id; it is kept across
     * recreation.
     */
    private boolean mReportLinkState;

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        Dialog dialog = null;
        Activity context = getActivity();
        if (context != null)
        {
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, R.style.AppThemeDialog);

            dialogBuilder.setTitle(getTitle());

            View v = context.getLayoutInflater().inflate(R.layout.report_sketch_dialog, null);

            mEmailText = (EditText)v.findViewById(R.id.reporter_email);
            mLinkText = (EditText)v.findViewById(R.id.report_copyright_link);
            mDetailText = (EditText)v.findViewById(R.id.report_details_message);
            mRadioGroup = (RadioGroup)v.findViewById(R.id.radiogroup_report);

            mLinkCaption = (TextView)v.findViewById(R.id.report_copyright_link_caption);

            mRadioBtnCopyright = (RadioButton)mRadioGroup.findViewById(R.id.radiobutton_copyright);
            mRadioBtnInappropriate = (RadioButton)mRadioGroup.findViewById(R.id.radiobutton_inappropriate);

            mDetailText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(Editable s) {
                    updateDetailsViewAppearance();
                }
            });

            mLinkText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(Editable s) {
                    updateDetailsViewAppearance();
                }
            });

            // Also fires when check() runs during restore and when hideCopyright forces the
            // inappropriate button.
            mRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                mCheckedRadioBtn = (RadioButton)mRadioGroup.findViewById(checkedId);
                updateDetailsViewAppearance();
            });

            dialogBuilder.setView(v);
            // A click on either button dismisses the dialog; the null listener makes Cancel only
            // dismiss.
            dialogBuilder.setPositiveButton(R.string.report_dialog_send, (dialog1, which) -> handleReport());
            dialogBuilder.setNegativeButton(R.string.report_dialog_cancel, null);

            if (savedInstanceState != null)
            {
                // check() and setText() fire the listeners above, so the visibility and the link
                // flag update as each value goes in; a saved id of -1 clears the selection.
                mRadioGroup.check(savedInstanceState.getInt(KEY_RADIO_BUTTON));
                mLinkText.setText(savedInstanceState.getString(KEY_LINK));
                mDetailText.setText(savedInstanceState.getString(KEY_DETAIL));
                mEmailText.setText(savedInstanceState.getString(KEY_EMAIL));
                mReportLinkState = savedInstanceState.getBoolean(KEY_REPORT_LINK_STATE);
            }

            AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.setCanceledOnTouchOutside(true);
            dialog = alertDialog;

            // Applies the layout once even when no state was restored, which also runs the
            // hideCopyright branch.
            updateDetailsViewAppearance();
        }

        return dialog;
    }


    @Override
    public void onStart()
    {
        super.onStart();

        // super.onStart() shows the dialog, and the AlertDialog creates its buttons then, so the
        // Send button is first available here; every enable step before this point was skipped.
        mPositiveButton = ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        if (mPositiveButton != null)
        {
            mPositiveButton.setTextColor(ContextCompat.getColorStateList(getActivity(), R.color.dialog_text_selector));
            mPositiveButton.setEnabled(isPositiveButtonEnabled());
        }
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putInt(KEY_RADIO_BUTTON, mRadioGroup.getCheckedRadioButtonId());
        outState.putString(KEY_LINK, mLinkText.getText().toString());
        outState.putString(KEY_DETAIL, mDetailText.getText().toString());
        outState.putString(KEY_EMAIL, mEmailText.getText().toString());
        outState.putBoolean(KEY_REPORT_LINK_STATE, mReportLinkState);
    }


    protected abstract String getSubjectId();


    private void handleReport()
    {
        Activity context = getActivity();

        // The dialog has already closed on the click, so an offline attempt only shows a toast and
        // drops the report.
        if (!Network.isAvailable(context))
        {
            Network.showNotAvailableToast(context);
            return;
        }

        String email = mEmailText.getText().toString();

        String type;
        String details;
        if (mCheckedRadioBtn == mRadioBtnCopyright)
        {
            type = "copyright";
            details = mLinkText.getText().toString();
        }
        else
        {
            type = "offensive";
            details = mDetailText.getText().toString();
        }

        // The activity is taken at click time and used for the toast whenever the callback fires.
        reportSubject(type, details, email, reported ->
        {
            if (reported)
                Toast.makeText(context, R.string.report_dialog_success, Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(context, R.string.sketch_failed, Toast.LENGTH_SHORT).show();
        });
    }


    /**
     * Implementations send the report and call reportedCallback with the outcome; a toast appears
     * only when they call it.
     */
    protected abstract void reportSubject(String type, String details, String email, ReportedCallback reportedCallback);


    public interface ReportedCallback
    {
        public void onReported(boolean reported);
    }


    private void updateDetailsViewAppearance()
    {
        if (mCheckedRadioBtn == mRadioBtnCopyright)
        {
            mLinkText.setHintTextColor(Color.RED);
            mDetailText.setVisibility(View.GONE);
            mLinkText.setVisibility(View.VISIBLE);
            mLinkCaption.setVisibility(View.VISIBLE);
        }
        else
        {
            mLinkText.setVisibility(View.GONE);
            mLinkCaption.setVisibility(View.GONE);
            mDetailText.setVisibility(View.VISIBLE);

            // Hides the choice and checks inappropriate; setChecked fires the group listener,
            // which sets mCheckedRadioBtn and calls this method again.
            if (hideCopyright())
            {
                mRadioGroup.setVisibility(View.GONE);
                mRadioBtnInappropriate.setChecked(true);
            }
        }

        if (mPositiveButton != null)
            mPositiveButton.setEnabled(isPositiveButtonEnabled());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Drawable background = mLinkText.getBackground();
            // mutate() gives this EditText its own drawable state, so the color filter does not
            // change other views sharing the same background.
            background.mutate();

            if (!isPositiveButtonEnabled() && mCheckedRadioBtn == mRadioBtnCopyright)
            {
                background.setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
            }
            else
            {
                background.setColorFilter(null);
            }
        }
    }


    protected boolean hideCopyright()
    {
        return false;
    }

    protected int getTitle()
    {
        return R.string.report_dialog_title;
    }


    private boolean isPositiveButtonEnabled()
    {
        return mPositiveButton != null && (mCheckedRadioBtn == mRadioBtnInappropriate ||
                (mCheckedRadioBtn == mRadioBtnCopyright && isLinkTextAnHttpLink()));
    }


    private boolean isLinkTextAnHttpLink()
    {
        // This runs on each update, so after every call the flag below equals the "http" and
        // subject-id test on the current text.
        if (mLinkText != null)
        {
            String link = mLinkText.getText().toString();

            // Once a link containing the subject id is seen, it stays rejected until the text
            // stops starting with "http" or no longer contains the id.
            if (!mReportLinkState && link.startsWith("http") && link.contains(getSubjectId()))
            {
                // a link pointing at the reported subject itself is not accepted
                mReportLinkState = true;
            }
            else if (mReportLinkState && (!link.startsWith("http") || !link.contains(getSubjectId())))
            {
                mReportLinkState = false;
            }

            // A link is accepted only if it is non-empty, does not point at the subject and fully
            // matches Patterns.WEB_URL.
            return (StringUtils.isNotEmpty(link) && !mReportLinkState) ? Patterns.WEB_URL.matcher(link).matches() : false;
        }
        else
        {
            return false;
        }
    }
}
