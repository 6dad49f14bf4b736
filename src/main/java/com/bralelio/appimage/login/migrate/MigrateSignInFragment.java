/*
 * Shows the provider choice as a full page inside the activity's container, the in-page
 * counterpart of the sign-in dialog. The Google and Facebook buttons pass provider codes 2 and 3
 * to the listener and log analytics. Unlike the dialog, the page stays in place after a tap, so
 * the listener decides the next step.
 */
package com.bralelio.appimage.login.migrate;

import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.utils.SystemUIUtils;

public class MigrateSignInFragment extends Fragment {
    public static final String TAG = MigrateSignInFragment.class.getName();
    /**
     * Set by the activity in showSignIn and again in onStart, because it is not restored with the
     * fragment.
     */
    private OnMigrateSignInListener mListener;

    public static MigrateSignInFragment newInstance() {
        return new MigrateSignInFragment();
    }

    public void setListener(final OnMigrateSignInListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final Activity activity = getActivity();
        // Not attached to an activity; there is nothing to inflate for.
        if (activity == null) {
            return null;
        }
        final View view = inflater.inflate(R.layout.migrate_sign_in,
                container, false /* attachToRoot */);
        // On KitKat and later with the navigation bar at the bottom, this sets the left, top and
        // right padding to zero and the bottom padding to the bar's height.
        if (SystemUIUtils.isNavBarAtBottom(activity) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view.setPadding(0, 0, 0, SystemUIUtils.getNavbarHeight(activity));
        }
        ((ImageView) view.findViewById(R.id.migrate_image)).setImageResource(R.drawable.migrate_dialog_choose_provider);
        ((TextView) view.findViewById(R.id.migrate_title)).setText(R.string.snei_migrate_choice);
        ((TextView) view.findViewById(R.id.migrate_text)).setText(R.string.snei_migrate_choice_info);
        view.findViewById(R.id.google_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A missing listener only skips the callback; the analytics event is still sent.
                if (mListener != null) {
                    mListener.onMigrate(2);
                }
                Analytics.sendEvent("snei_migrate", "sign_in_google");
            }
        });
        view.findViewById(R.id.facebook_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (mListener != null) {
                    mListener.onMigrate(3);
                }
                Analytics.sendEvent("snei_migrate", "sign_in_facebook");
            }
        });
        return view;
    }

}
