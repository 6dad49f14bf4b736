/*
 * Shows a single-choice dialog for the sync network, where index 0 is mobile or wifi and index 1
 * is wifi only; index 1 is preselected only when wifi_only is explicitly true. Picking an item
 * stores position != 0 into wifi_only, restarts the sticker check and closes the dialog. Settings
 * listeners such as the settings fragment then redraw their summary.
 */
package com.bralelio.appimage.dashboard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

import com.bralelio.appimage.R;
import com.bralelio.appimage.notifications.StickerNotificationService;
import com.bralelio.appimage.utils.Settings;

public class DashboardSettingsSyncNetworkDialog extends DialogFragment {

    public static final String TAG = "setting_sync_network_dialog";

    public static DashboardSettingsSyncNetworkDialog newInstance() {
        return new DashboardSettingsSyncNetworkDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.settings_sync_network);

        Resources resources = getActivity().getResources();
        String[] items = {resources.getString(R.string.settings_sync_network_mobile_or_wifi),
                resources.getString(R.string.settings_sync_network_wifi) };

        final boolean isChecked = Settings.getInstance().isExplicitlyTrue("wifi_only");

        builder.setSingleChoiceItems(items, isChecked ? 1 : 0, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int position) {
                boolean value = position != 0;
                Settings.getInstance().setBool("wifi_only", value);

                StickerNotificationService.startStickerCheck(getActivity());
                // Closes the dialog once the choice is saved; the Cancel button stores nothing.
                dialog.cancel();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }
}
