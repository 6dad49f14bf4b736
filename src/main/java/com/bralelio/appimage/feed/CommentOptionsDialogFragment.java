/*
 * Builds a list dialog of actions on one comment and forwards the chosen action, with the comment
 * id, to a listener. Reply and Copy are always shown; Delete appears only when allowed; a Block or
 * Unblock entry appears unless the block type is NONE. The string resource ids of the shown
 * entries are kept in mItems in display order. The click handler maps a tapped index back to an
 * action by that resource id, not by fixed position.
 */
package com.bralelio.appimage.feed;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.bralelio.appimage.R;
import com.bralelio.appimage.block.Block;

public class CommentOptionsDialogFragment extends DialogFragment {

    public static final String TAG = CommentOptionsDialogFragment.class.getCanonicalName();

    private static final String KEY_COMMENT_ID = "comment_id";
    private static final String KEY_DELETE_ALLOWED = "delete_allowed";
    private static final String KEY_BLOCK_TYPE = "block_type";

    private CommentOptionsListener mListener;

    /**
     * Sized for the most entries the dialog can show: reply, copy, delete and one block entry.
     * Only the first i slots filled in onCreateDialog are used.
     */
    private int[] mItems = new int[4];

    public static CommentOptionsDialogFragment newInstance(String commentId, boolean deleteAllowed,
                                                           Block.Type blockType) {
        CommentOptionsDialogFragment fragment = new CommentOptionsDialogFragment();

        Bundle args = new Bundle();
        args.putString(KEY_COMMENT_ID, commentId);
        args.putBoolean(KEY_DELETE_ALLOWED, deleteAllowed);
        // Block.Type is stored as its int id because a Bundle holds ints; onCreateDialog turns it
        // back with Block.Type.getType.
        args.putInt(KEY_BLOCK_TYPE, blockType.getId());
        fragment.setArguments(args);

        return fragment;
    }

    public void setListener(CommentOptionsListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Block.Type type = Block.Type.getType(getArguments().getInt(KEY_BLOCK_TYPE));
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the position in the shown list, and mItems turns it into a resource id.
                // With Delete left out, the list is Reply, Copy, Block, so position 2 still
                // reaches onBlock.
                switch (mItems[which]) {
                    case R.string.reply:
                        if (mListener != null) {
                            mListener.onReply(getArguments().getString(KEY_COMMENT_ID));
                        }
                        break;

                    case R.string.collab_sketch_delete:
                        if (mListener != null) {
                            mListener.onDelete(getArguments().getString(KEY_COMMENT_ID));
                        }
                        break;

                    case android.R.string.copy:
                        if (mListener != null) {
                            // Copy passes the comment id, not its text, so the listener must find
                            // the text itself.
                            mListener.onCopy(getArguments().getString(KEY_COMMENT_ID));
                        }
                        break;

                    case R.string.block_user:
                        if (mListener != null) {
                            mListener.onBlock(getArguments().getString(KEY_COMMENT_ID));
                        }
                        break;

                    case R.string.unblock_user:
                        if (mListener != null) {
                            mListener.onUnblock(getArguments().getString(KEY_COMMENT_ID));
                        }
                        break;

                    default:
                        dismiss();
                        break;
                }
            }
        };

        boolean deleteAllowed = getArguments().getBoolean(KEY_DELETE_ALLOWED);

        // i counts the entries added and becomes the length of the label array, e.g. 3 when delete
        // is not allowed and the type is BLOCK.
        int i = 0;
        mItems[i++] = R.string.reply;
        mItems[i++] = android.R.string.copy;
        if (deleteAllowed) {
            mItems[i++] = R.string.collab_sketch_delete;
        }
        if (type != Block.Type.NONE) {
            mItems[i++] = getResource(type);
        }

        CharSequence[] items = new CharSequence[i];
        for (int j = 0; j < items.length; j++) {
            items[j] = getResources().getString(mItems[j]);
        }

        return new AlertDialog.Builder(getActivity())
                .setItems(items, clickListener)
                .create();
    }

    /**
     * Maps BLOCK and UNBLOCK to their menu labels; any other type returns 0.
     */
    private static int getResource(Block.Type type) {
        switch (type) {
            case BLOCK:
                return R.string.block_user;
            case UNBLOCK:
                return R.string.unblock_user;
        }

        return 0;
    }

    public interface CommentOptionsListener {

        void onCopy(String commentId);

        void onReply(String commentId);

        void onDelete(String commentId);

        void onBlock(String commentId);

        void onUnblock(String commentId);
    }
}
