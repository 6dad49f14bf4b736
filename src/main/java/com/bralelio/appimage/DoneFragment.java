/*
 * Builds the screen shown when a sketch is finished, with share, share-as-image, save, discard,
 * back and overflow buttons whose clicks go to a DoneActionListener set by the host. The mode
 * passed to newInstance is stored in the arguments, and onCreateView uses it to change icons,
 * labels and the save button's visibility. Discard does not call the listener directly: it opens
 * the nested DiscardDialog, which calls onDiscard only after confirmation. Because listeners are
 * plain fields, onStart hands the current listener to a DiscardDialog that the fragment manager
 * has restored.
 */
package com.bralelio.appimage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class DoneFragment extends Fragment {
    @SuppressWarnings("unused")
    public static final String TAG = DoneFragment.class.getSimpleName();

    private static final String KEY_MODE = "mode";

    /**
     * NEW leaves the layout unchanged; each of the other three adjusts the buttons in
     * onCreateView.
     */
    public enum DoneMode {NEW, EDIT_EXISTING, SEND_TO_FB_MESSENGER, COLLABORATION}

    private DoneActionListener mListener;
    private GestureDetector mTapGestureDetector;

    public interface DoneActionListener {
        void onShare();
        void onShareAsImage();
        void onDiscard();
        void onCancel();
        void onSave();
        void onMenu(View view);
    }

    public static DoneFragment newInstance(DoneMode mode) {
        DoneFragment fragment = new DoneFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(DoneActionListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_done,container,false);

        // Any tap on the root outside the buttons counts as cancel; onDown must return true, or
        // the detector never receives the rest of the gesture and onSingleTapUp would not fire.
        mTapGestureDetector = new GestureDetector(getActivity(),new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if(mListener != null) {
                    mListener.onCancel();
                }
                return true;
            }
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }
        });
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mTapGestureDetector.onTouchEvent(event);
            }
        });

        final View shareBtn = root.findViewById(R.id.share);
        View shareAsImage = root.findViewById(R.id.share_as_image);
        final View saveBtn = root.findViewById(R.id.save);
        final View discardBtn = root.findViewById(R.id.discard);
        View backBtn = root.findViewById(R.id.back);
        View overflowBtn = root.findViewById(R.id.overflow);

        // Reads the mode stored by newInstance; it survives recreation because it lives in the
        // arguments.
        DoneMode mode = (DoneMode)getArguments().getSerializable(KEY_MODE);

        if (mode == DoneMode.EDIT_EXISTING) {
            ImageView discardIcon = (ImageView)discardBtn.findViewById(R.id.discard_icon);
            discardIcon.setImageResource(R.drawable.ic_done_discard);
        } else if(mode == DoneMode.SEND_TO_FB_MESSENGER) {
            ImageView shareIcon = (ImageView)shareBtn.findViewById(R.id.share_icon);
            TextView shareText = (TextView)shareBtn.findViewById(R.id.share_text);
            shareIcon.setImageResource(R.drawable.ic_done_fb_messanger);
            shareText.setText(R.string.messenger_send_button_text);
            saveBtn.setVisibility(View.GONE);
        } else if(mode == DoneMode.COLLABORATION) {
            ImageView shareIcon = (ImageView)shareBtn.findViewById(R.id.share_icon);
            TextView shareText = (TextView)shareBtn.findViewById(R.id.share_text);
            shareIcon.setImageResource(R.drawable.ic_done_publish);
            shareText.setText(R.string.publish_button);
        }

        // One listener serves all six buttons and tells them apart by identity; when no host
        // listener is set, every click, discard included, is ignored.
        View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null) {
                    if(v == shareBtn) {
                        mListener.onShare();
                    } else if(v == shareAsImage) {
                        mListener.onShareAsImage();
                    } else if(v == saveBtn) {
                        mListener.onSave();
                    } else if(v == discardBtn) {
                        // Discard goes through a confirmation dialog instead of calling onDiscard
                        // at once.
                        DoneFragment.this.discard();
                    } else if(v == backBtn) {
                        mListener.onCancel();
                    } else if(v == overflowBtn) {
                        mListener.onMenu(v);
                    }

                }
            }
        };

        shareBtn.setOnClickListener(mOnClickListener);
        shareAsImage.setOnClickListener(mOnClickListener);
        saveBtn.setOnClickListener(mOnClickListener);
        discardBtn.setOnClickListener(mOnClickListener);
        backBtn.setOnClickListener(mOnClickListener);
        overflowBtn.setOnClickListener(mOnClickListener);

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        // A DiscardDialog restored by the fragment manager has lost its listener, so it is looked
        // up by tag and given the current one; this relies on setListener having been called
        // before onStart.
        DiscardDialog dialog = (DiscardDialog)getFragmentManager().findFragmentByTag(DiscardDialog.TAG);
        if(dialog != null) {
            dialog.setListener(mListener);
        }
    }

    private void discard() {
        DiscardDialog dialog = DiscardDialog.newInstance();
        // commitAllowingStateLoss lets the dialog open even after state has been saved, at the
        // cost that the transaction may not be restored later.
        getFragmentManager().beginTransaction().add(dialog, DiscardDialog.TAG).commitAllowingStateLoss();
        // Setting the listener just after the commit is in time, because the listener is only read
        // when a dialog button is pressed.
        dialog.setListener(mListener);
    }

    /**
     * Confirmation for discarding: the positive button calls onDiscard on the listener, and cancel
     * just closes.
     */
    public static class DiscardDialog extends DialogFragment {

        static final String TAG = DiscardDialog.class.getName();

        private DoneActionListener mListener;

        static DiscardDialog newInstance() {
            return new DiscardDialog();
        }
        void setListener(DoneActionListener listener) {
            mListener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.sketch_dlg_discard_title)
                    .setMessage(R.string.sketch_dlg_discard_message)
                    .setPositiveButton(R.string.sketch_dlg_discard_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mListener != null) {
                                mListener.onDiscard();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }
    }
}
