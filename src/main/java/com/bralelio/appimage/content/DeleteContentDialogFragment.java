/*
 * Shows a confirmation dialog for removing a sticker pack. The pack id is stored in the fragment
 * arguments so it survives recreation, and a positive click passes it to the listener. The
 * listener is a plain field set through setListener, so it is not kept across recreation and must
 * be set again.
 */
package com.bralelio.appimage.content;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.bralelio.appimage.R;

public class DeleteContentDialogFragment extends DialogFragment {

    public static final String TAG = DeleteContentDialogFragment.class.getName();

    private static final String KEY_ID = "id";

    private DeleteContentListener mListener;


    /**
     * Use this factory instead of the constructor; onClick reads the id back from the arguments it
     * sets.
     */
    public static DeleteContentDialogFragment newInstance(String id) {
        DeleteContentDialogFragment fragment = new DeleteContentDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY_ID, id);
        fragment.setArguments(args);
        return fragment;
    }


    public void setListener(DeleteContentListener listener) {
        mListener = listener;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final DialogInterface.OnClickListener dialogButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Only the positive button uses this click listener. Cancel has a null listener,
                // so it just dismisses the dialog, and with no listener set a positive click also
                // only dismisses it.
                if (mListener != null) {
                    Bundle args = getArguments();
                    String id = args.getString(KEY_ID);
                    mListener.onDeleteContent(id);
                }
            }
        };
        return new AlertDialog.Builder(getActivity(), R.style.AppThemeDialog)
            .setMessage(R.string.remove_sticker_pack_confirm)
            .setPositiveButton(R.string.dashboard_dlg_delete_txt, dialogButtonListener)
            .setNegativeButton(android.R.string.cancel, null)
            .create();
    }


    /**
     * Interface to notify deletion
     */
    public interface DeleteContentListener {

        void onDeleteContent(String id);

    }

}
