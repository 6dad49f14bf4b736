/*
 * Full-screen form of the migration explanation, with the same image, title and text as
 * MigrateInfoDialogFragment. Its button calls onMigrate on the listener. It has no cancel
 * callback, and the listener is not saved, so the host must set it again after recreation.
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
import com.bralelio.appimage.ui.CustomButton;
import com.bralelio.appimage.utils.SystemUIUtils;

public class MigrateInfoFragment extends Fragment {
    public static final String TAG = MigrateInfoFragment.class.getName();

    private OnMigrateInfoListener mListener;

    public void setListener(OnMigrateInfoListener listener) {
        mListener = listener;
    }

    public static MigrateInfoFragment newInstance() {
        MigrateInfoFragment fragment = new MigrateInfoFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        Activity activity = getActivity();
        View view = inflater.inflate(R.layout.migrate_info_view, container, false);
        // On KitKat and later with the navigation bar at the bottom, bottom padding equal to the
        // bar's height is added; otherwise the inflated padding stays as it is.
        if (SystemUIUtils.isNavBarAtBottom(activity) && Build.VERSION.SDK_INT >= Build
                .VERSION_CODES.KITKAT) {
            view.setPadding(0, 0, 0, SystemUIUtils.getNavbarHeight(activity));
        }

        ((ImageView) view.findViewById(R.id.migrate_image)).setImageResource(R.drawable
                .migrate_dialog_choose_provider);
        ((TextView) view.findViewById(R.id.migrate_title)).setText(R.string.snei_migrate_title);
        ((TextView) view.findViewById(R.id.migrate_text)).setText(R.string.snei_migrate_info);

        CustomButton start = (CustomButton) view.findViewById(R.id.do_migrate);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, the tap does nothing.
                if (mListener != null) {
                    mListener.onMigrate();
                }
            }
        });

        return view;
    }
}
