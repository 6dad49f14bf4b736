/*
 * Hosts the profile editing fragment in a container layout and tells it which input field to
 * focus: the field comes from the intent, or the name field by default. The fragment is found
 * again by its tag. That lets creation skip re-adding it after recreation and lets the back key go
 * to it first.
 */
package com.bralelio.appimage.profile;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;

public class EditProfileActivity extends AppCompatActivity {
    public static final String KEY_FOCUS_INPUT_FIELD = "focus_input_field";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_profile_activity);

        final EditProfileFragment fragment;
        // The fragment manager restores an existing fragment on recreation, so a new one is added
        // only when none with this tag exists yet.
        if (getFragmentManager().findFragmentByTag(EditProfileFragment.TAG) == null) {
            EditProfileFragment.InputFieldType defaultFocusField = EditProfileFragment.InputFieldType.NAME;
            if (getIntent().hasExtra(KEY_FOCUS_INPUT_FIELD)) {
                defaultFocusField = (EditProfileFragment.InputFieldType) getIntent().getSerializableExtra(
                        KEY_FOCUS_INPUT_FIELD);
            }
            fragment = EditProfileFragment.newInstance(defaultFocusField);
            final FragmentTransaction trx = getFragmentManager().beginTransaction();
            trx.add(R.id.fragment_edit_profile_container, fragment, EditProfileFragment.TAG);
            trx.commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Analytics.sendActivityStart("EditProfileActivity");
    }

    @Override
    public void onBackPressed() {
        EditProfileFragment fragment = (EditProfileFragment) getFragmentManager().findFragmentByTag(EditProfileFragment.TAG);
        // Normal back handling runs when the fragment is gone or returns false for the press.
        if (fragment == null || !fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }


}
