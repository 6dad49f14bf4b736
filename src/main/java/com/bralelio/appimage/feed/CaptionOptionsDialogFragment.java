/*
 * Shows a one-item list dialog that offers Copy for a caption and passes the caption to a
 * listener. newInstance stores the caption in the fragment arguments, so it survives re-creation
 * of the fragment. The listener is only a field, so a recreated fragment has none until
 * setListener is called again.
 */
package com.bralelio.appimage.feed;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

public class CaptionOptionsDialogFragment extends DialogFragment {

    public static final String TAG = CaptionOptionsDialogFragment.class.getCanonicalName();

    private static final String KEY_CAPTION = "caption";

    private CaptionOptionsListener mListener;

    public static CaptionOptionsDialogFragment newInstance(String caption) {
        CaptionOptionsDialogFragment fragment = new CaptionOptionsDialogFragment();

        Bundle args = new Bundle();
        args.putString(KEY_CAPTION, caption);
        fragment.setArguments(args);

        return fragment;
    }

    public void setListener(CaptionOptionsListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 is the single Copy entry built below. The caption is read back from the
                // arguments rather than a field, so it is still there after re-creation.
                switch (which) {
                    case 0:
                        if (mListener != null) {
                            mListener.onCopy(getArguments().getString(KEY_CAPTION));
                        }
                        break;

                    default:
                        dismiss();
                        break;
                }
            }
        };

        // The label uses the platform's own Copy string, so it matches system wording.
        CharSequence[] itemNames = {
                getResources().getString(android.R.string.copy)};

        return new AlertDialog.Builder(getActivity())
                .setItems(itemNames, clickListener)
                .create();
    }

    public interface CaptionOptionsListener {

        void onCopy(String caption);
    }
}
