/*
 * Asks for confirmation before deleting one comment. The comment id travels in the fragment
 * arguments. Only the positive button calls the listener's onDelete with it; Cancel has no
 * listener, so it just closes the dialog. The listener is a plain field and is not saved with the
 * arguments.
 */
package com.bralelio.appimage.feed;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.bralelio.appimage.R;

public class DeleteCommentDialogFragment extends DialogFragment {

    public static final String TAG = DeleteCommentDialogFragment.class.getCanonicalName();

    private static final String KEY_COMMENT_ID = "comment_id";

    private DeleteCommentListener mListener;

    public static DeleteCommentDialogFragment newInstance(String commentId) {
        DeleteCommentDialogFragment fragment = new DeleteCommentDialogFragment();

        Bundle args = new Bundle();
        args.putString(KEY_COMMENT_ID, commentId);
        fragment.setArguments(args);

        return fragment;
    }

    public void setListener(DeleteCommentListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Attached only to the positive button, so a call here means the user confirmed; which is
        // not checked.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) {
                    mListener.onDelete(getArguments().getString(KEY_COMMENT_ID));
                }
            }
        };

        // Quantity 1 selects the singular form of the shared delete message.
        return new AlertDialog.Builder(getActivity())
                .setMessage(getResources().getQuantityString(
                        R.plurals.dashboard_dlg_list_content_delete_txt, 1))
                .setPositiveButton(R.string.dashboard_dlg_delete_txt, clickListener)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    public interface DeleteCommentListener {

        void onDelete(String commentId);
    }
}
