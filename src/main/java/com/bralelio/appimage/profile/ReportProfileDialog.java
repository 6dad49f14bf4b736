package com.bralelio.appimage.profile;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.bralelio.appimage.login.SyncSettingsHelper;
import com.bralelio.appimage.ui.ReportSketchDialog;
import com.bralelio.appimage.utils.HttpApiRequest;
import com.bralelio.appimage.utils.InvalidTokenError;
import com.bralelio.appimage.utils.StorageApiRequest;

import java.io.IOException;

/**
 * Handles profile dialogs which can be reported.
 *
 */
public class ReportProfileDialog extends ReportSketchDialog {

	public static final String TAG = ReportProfileDialog.class.getName();

	/** keys to extract information about profile dialogs from arguments */
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_HIDE_COPYRIGHT = "hide_copyright";
	private static final String KEY_TITLE_RES_ID = "title_res_id";
	private static final String KEY_REPORTED_ITEM = "reported_item";

	/**
	 * To create a ReportProfileDialog use this method.
	 *
	 * @param subjectId the user id of the profile which should be reported
	 * @param backdropDialog true if the copyright option should be hidden
	 * @param titleResId the title resource id of the selected subject
	 * @param reportedItem the reported item, available: username, name, description, status, avatar, backdrop
	 * @return the profile report dialog
	 */
	public static ReportProfileDialog newInstance(String subjectId, boolean backdropDialog, int titleResId, String reportedItem) {
		// Values go into the fragment arguments Bundle rather than fields, so they survive
		// recreation of the dialog fragment.
		ReportProfileDialog fragment = new ReportProfileDialog();

		Bundle arguments = new Bundle();
		arguments.putString(KEY_USER_ID, subjectId);
		arguments.putBoolean(KEY_HIDE_COPYRIGHT, backdropDialog);
		arguments.putInt(KEY_TITLE_RES_ID, titleResId);
		arguments.putString(KEY_REPORTED_ITEM, reportedItem);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void reportSubject(final String reportCause, final String comment, final String contact, final ReportedCallback callback) {
		// Ids are read from the arguments when the report is sent and captured as finals for the
		// background task.
		Bundle arguments = getArguments();
		final String userId = arguments.getString(KEY_USER_ID);
		final String reportedItem = arguments.getString(KEY_REPORTED_ITEM);
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... voids) {
				try {
					// Posts to "users/<userId>/reports" with the current sync token. For example,
					// userId "42" gives "users/42/reports".
					HttpApiRequest request = new StorageApiRequest(HttpApiRequest.Method.POST,
							"users/" + userId + "/reports", SyncSettingsHelper.getToken());
					request.addParam("reported_item", reportedItem);
					request.addParam("report_type", reportCause);
					request.addParam("description", comment);
					request.addParam("contact", contact);

					// A non-success response, an IOException or an invalid token all end in false.
					if (request.execute().isSuccess()) {
						return true;
					}
				} catch (IOException e) {
					Log.e("Sketch", "Error while reporting user profile, user " + userId);
				} catch (InvalidTokenError e) {
					// An invalid token is cleared, and the report counts as failed without a
					// retry.
					SyncSettingsHelper.clearToken();
					Log.e("Sketch", "Invalid token");
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// onPostExecute runs on the main thread. With no callback, the result is dropped.
				if (callback != null) {
					callback.onReported(result);
				}
				super.onPostExecute(result);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected String getSubjectId() {
		return getArguments().getString(ReportProfileDialog.KEY_USER_ID);
	}

	@Override
	protected int getTitle() {
		return getArguments().getInt(KEY_TITLE_RES_ID);
	}

	@Override
	protected boolean hideCopyright() {
		// True only when the chosen radio button carried the "hide_copyright" tag.
		return getArguments().getBoolean(ReportProfileDialog.KEY_HIDE_COPYRIGHT);
	}
}
