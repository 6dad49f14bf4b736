package com.bralelio.appimage.profile;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.bralelio.appimage.R;

/**
 * Dialog asks for saving changes when user tries to leave the Profile page.
 */
public class SaveOnExitDialog extends DialogFragment {

	public static final String TAG = "SaveOnExitDialog";
	/**
	 * The listener is not kept in the arguments, so it is null after recreation until setListener
	 * is called again.
	 */
	private OnDialogListener mListener;
	public interface OnDialogListener {
		/** User clicked exit button */
		void onExit();
		/** User clicked save button */
		void onSave();
	}

	public static SaveOnExitDialog newInstance() {
		return new SaveOnExitDialog();
	}

	public void setListener(OnDialogListener listener) {
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppThemeDialog);
		builder.setMessage(R.string.profile_save_message);

		builder.setPositiveButton(R.string.edit_profile_save_small, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Without a listener, both buttons only close the dialog.
				if (mListener != null) {
					mListener.onSave();
				}
			}
		});
		builder.setNegativeButton(R.string.activity_close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (mListener != null) {
					mListener.onExit();
				}
			}
		});
		// Create the AlertDialog object and return it
		return builder.create();
	}

}
