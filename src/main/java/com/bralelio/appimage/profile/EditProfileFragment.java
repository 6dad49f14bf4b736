/*
 * Runs the profile editing screen: it loads the signed-in user from the server, fills the text
 * fields, gender spinner, avatar and backdrop, and saves only the values that differ from that
 * loaded user. A retained ProfileDataFragment holds the in-flight user load, the current username
 * check and the save call, so a recreated fragment can reattach its listeners in onCreateView.
 * Username edits are debounced through a Handler and checked on the server one string at a time,
 * each result chaining the next pending string. New images go through a picker, then a crop
 * activity, then ImageLoader, and the decoded bitmaps mark the profile as changed.
 */
package com.bralelio.appimage.profile;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.bralelio.appimage.CropActivity;
import com.bralelio.appimage.CropFragment;
import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.collaboration.CollabServer;
import com.bralelio.appimage.collaboration.CollabUtils;
import com.bralelio.appimage.collaboration.InvalidUsernameException;
import com.bralelio.appimage.login.ActivityWrapper;
import com.bralelio.appimage.login.Auth;
import com.bralelio.appimage.login.SyncSettingsHelper;
import com.bralelio.appimage.picker.MySketchesPickerActivity;
import com.bralelio.appimage.ui.CustomEditText;
import com.bralelio.appimage.utils.CachedLoader;
import com.bralelio.appimage.utils.ImageLoader;
import com.bralelio.appimage.utils.ImageUtils;
import com.bralelio.appimage.utils.InvalidTokenError;
import com.bralelio.appimage.utils.Network;
import com.bralelio.appimage.utils.SketchFuture;
import com.bralelio.appimage.utils.StringUtils;
import com.bralelio.appimage.utils.UserInfo;

import java.util.Date;
import java.util.concurrent.Callable;

/**
 * Must be hosted by an AppCompatActivity, because onCreate casts the host and onCreateView
 * installs the toolbar as its support action bar.
 */
public class EditProfileFragment extends Fragment {
    public static final String TAG = "EditProfileFragment";

    /**
     * Category and event names passed to Analytics.sendEvent for close, discard, save and
     * per-field change events.
     */
    private static final String ANALYTICS_CATEGORY = "profile_info_editor";
    private static final String ANALYTICS_EVENT_CHANGED = "profile_info_changed";

    /**
     * Debounce delay in milliseconds between the last username edit and the server check, passed
     * to Handler.postDelayed.
     */
    private static final int CHECK_DELAY = 1000;

    /**
     * Distinct request codes let onActivityResult tell the picker step from the crop step, and the
     * avatar flow from the backdrop flow.
     */
    private static final int PROFILE_SELECT_REQUEST_CODE = 78;
    private static final int PROFILE_CROP_REQUEST_CODE = 79;

    private static final int BACKDROP_SELECT_REQUEST_CODE = 80;
    private static final int BACKDROP_CROP_REQUEST_CODE = 81;

    /**
     * Bundle keys for state written in onSaveInstanceState and read back in onCreateView.
     */
    private static final String KEY_USER = "user";
    private static final String KEY_PROFILE_NEW_PROFILE_URI = "profile_new_uri";
    private static final String KEY_PROFILE_NEW_BACKDROP_URI = "backdrop_new_uri";
    /**
     * Runs mRunnable on the thread that built the fragment, which is where the delayed username
     * check starts.
     */
    private final Handler mHandler = new Handler();
    /**
     * A single shared instance, so removeCallbacks can cancel a pending check before a newer one
     * is posted.
     */
    private final Runnable mRunnable = () -> startUsernameValidation();
    private ImageView mImageView;
    private ImageView mBackdropView;
    private CustomEditText mNameView;
    private CustomEditText mUsernameView;
    private CustomEditText mStatusView;
    private CustomEditText mDescriptionView;
    private CustomEditText mFreeTextView;
    private Spinner mSpinner;
    private ProgressBar mUsernameProgress;
    private AppCompatActivity mActivity;
    /**
     * The avatar URI is kept across recreation; the bitmap is not, and a non-null bitmap is what
     * marks the avatar as changed and is what gets uploaded.
     */
    private Uri mNewProfileUri;
    private Bitmap mNewProfileBitmap;
    private long mNewProfileSketchId;
    /**
     * Backdrop counterparts of the avatar fields above; the sketch id only carries the picker
     * result into the crop intent.
     */
    private Uri mNewBackdropUri;
    private Bitmap mNewBackdropBitmap;
    private long mNewBackdropSketchId;
    /**
     * Comes from the server; enableFields turns the username field on only when it is true.
     */
    private boolean mUsernameEditable;
    /**
     * Baseline for every changedX comparison; while it is null, saveAndClose and save do nothing
     * and only new images count as changes.
     */
    private CollabServer.User mUser;
    private String mUserId;
    /**
     * Retained helper fragment owning the futures that must outlive a configuration change.
     */
    private ProfileDataFragment mData;
    /**
     * Set right after a programmatic setSelection; the spinner listener reads it to skip focusing
     * the free-text field, then clears it.
     */
    private boolean mSpinnerAutoSet;

    /**
     * The last username checked by the server and whether the server accepted it.
     */
    private Pair<String, Boolean> mValidatedUsernameResult;

    /**
     * Username as loaded from the server; text equal to it (ignoring case) counts as validated
     * without a server call.
     */
    private String mCurrentUserName;
    /**
     * Latest typed username still waiting for a server check; null or empty means nothing is
     * queued.
     */
    private String mNextValidationString;
    private static final String KEY_CURRENT_USERNAME = "current_username";
    private static final String KEY_NEXT_USERNAME_VALIDATION = "next_username_validation";
    private static final String KEY_VALIDATED_USERNAME = "validated_username";
    private static final String KEY_VALIDATED_RESULT = "validated_result";
    private static final String KEY_USERNAME_EDITABLE = "username_editable";

    /**
     * Argument key for the InputFieldType chosen in newInstance.
     */
    private static final String KEY_FOCUS_INPUT_FIELD = "focus_input_field";

    /**
     * Runs when the own-user load completes and fills the form from the loaded user.
     */
    private final SketchFuture.ResultListener<CollabServer.User> mLoadOwnUserCallback = new SketchFuture.ResultListener<CollabServer.User>() {
        @Override
        public void onResult(final CollabServer.User loadedUser) {
            // The future can finish after the fragment was detached or its activity began
            // finishing, so no views are touched then.
            if(isAdded()) {
                final Activity activity = getActivity();
                if (activity == null || activity.isFinishing())
                    return;
                // Clears the retained future so a later recreation does not reattach this callback
                // to a load that is already done.
                mData.loadOwnUser = null;

                if (loadedUser != null) {
                    if (loadedUser.name != null) {
                        mNameView.setText(loadedUser.name);
                    }
                    if (loadedUser.userName != null) {
                        mCurrentUserName = loadedUser.userName;
                        mUsernameView.setText(loadedUser.userName);
                    }
                    mUsernameEditable = loadedUser.usernameEditable;
                    if (loadedUser.description != null) {
                        mDescriptionView.setText(loadedUser.description);
                    }
                    if (loadedUser.status != null) {
                        mStatusView.setText(loadedUser.status);
                    }
                    // Gender.get maps the stored string to an enum; for FREE_TEXT the raw string
                    // itself is shown in the free-text field.
                    Gender gender = Gender.get(loadedUser.gender);
                    mSpinner.setSelection(gender.getPosition());
                    mSpinnerAutoSet = true;
                    if (gender == Gender.FREE_TEXT) {
                        mFreeTextView.setText(loadedUser.gender);
                        mFreeTextView.setVisibility(View.VISIBLE);
                    } else {
                        mFreeTextView.setVisibility(View.GONE);
                    }
                    // With a thumbnail URL, setProfileImage assigns mUser later, once the image
                    // arrives; otherwise mUser is assigned here. If both URLs are present, mUser
                    // stays unset until an image callback runs.
                    if (StringUtils.isNotEmpty(loadedUser.thumbUrl)) {
                        setProfileImage(loadedUser);
                    } else {
                        mUser = loadedUser;
                        mImageView.setImageResource(R.drawable.default_avatar_big_90dp);
                        mImageView.setEnabled(true);
                    }
                    if (StringUtils.isNotEmpty(loadedUser.backdropUrl)) {
                        setBackdropImage(loadedUser);
                    } else {
                        mUser = loadedUser;
                        mBackdropView.setBackgroundResource(R.drawable.bg_profile_default);
                    }
                } else {
                    // On a failed load mUser keeps its previous value, so with no earlier user the
                    // fields are enabled but saving does nothing.
                    mImageView.setImageResource(R.drawable.default_avatar_big_90dp);
                }
                enableFields();
                // Rebuilds the options menu now that data has loaded.
                activity.invalidateOptionsMenu();
            }
        }
    };

    /**
     * Starts a server check for the queued username on the AsyncTask pool and records it, with its
     * string, in mData so a recreated fragment can reattach. The queue and the last result are
     * cleared, so isUsernameValidated reports false until the new result lands.
     * mValidationResultListener then starts another check if more text was queued meanwhile.
     */
    private void startUsernameValidation() {
        final String stringToValidate = mNextValidationString;
        final SketchFuture<Boolean> currentUserNameValidation = new SketchFuture<>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                try {
                    // Runs on a pool thread, not the UI thread.
                    return CollabUtils.newServerConnection(mActivity).validateUsername(stringToValidate);
                } catch (InvalidTokenError e) {
                    // A token error counts as an accepted username rather than failing the check.
                    return true;
                }
            }
        });
        AsyncTask.THREAD_POOL_EXECUTOR.execute(currentUserNameValidation);
        mData.mUserNameValidation = new Pair<>(mNextValidationString, currentUserNameValidation);
        mNextValidationString = null;
        mValidatedUsernameResult = null;
        // Attached last: a check that has already finished is delivered at once, and the listener
        // reads the state set above.
        currentUserNameValidation.then(mValidationResultListener);
    }

    /**
     * True when the text equals the non-empty loaded username ignoring case, or equals the last
     * server-checked string with nothing queued. It does not look at whether the server accepted
     * that string; callers read mValidatedUsernameResult.second for that. Example: loaded "anna",
     * text "Anna" is true with no call; text "bob" after a rejected check of "bob" is also true,
     * and saveAndClose then refuses because the stored result is false.
     */
    private boolean isUsernameValidated() {
        Editable usernameView = mUsernameView.getText();
        String lastValidatedUsernameResult = mValidatedUsernameResult != null ? mValidatedUsernameResult.first : null;
        return (mCurrentUserName != null && usernameView != null && mCurrentUserName.equalsIgnoreCase(usernameView.toString()) && mCurrentUserName.length() > 0) || (StringUtils.isNotEmpty(lastValidatedUsernameResult)
                && StringUtils.isNotEmpty(usernameView) && lastValidatedUsernameResult.equalsIgnoreCase(usernameView.toString())
                && StringUtils.isEmpty(mNextValidationString));
    }

    /**
     * True when the string matches, ignoring case, the one whose check is in flight, so the text
     * listener does not queue it again.
     */
    private boolean isValidatingUsername(String string) {
        return StringUtils.isNotEmpty(string) && mData.mUserNameValidation != null
                && StringUtils.isNotEmpty(mData.mUserNameValidation.first)
                && string.equalsIgnoreCase(mData.mUserNameValidation.first);
    }

    /**
     * Only error codes 5002 and 5001 produce a message; for 5001 a non-zero date is formatted with
     * the user's locale date format into the message, and a zero date falls back to the generic
     * failure text. Any other code leaves the field unchanged.
     */
    private void handleInvalidUsernameException(InvalidUsernameException exception) {
        if (exception.getErrorCode() == 5002) {
            mUsernameView.setErrorAppearance(getString(R.string.edit_profile_username_fail));
        } else if (exception.getErrorCode() == 5001) {
            if (exception.getDate() != 0) {
                String txt = getString(R.string.edit_profile_username_next_edit,
                        DateFormat.getDateFormat(mActivity).format(new Date(exception.getDate())));
                mUsernameView.setErrorAppearance(txt);
            } else {
                mUsernameView.setErrorAppearance(getString(R.string.edit_profile_username_fail));
            }
        }
    }

    /**
     * Shows the free-text field only for FREE_TEXT, and focuses it only when the user picked it
     * rather than the code.
     */
    private final AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(final AdapterView<?> parent, final View view,
                final int position, final long id) {
            Gender item = Gender.get(position);
            switch (item) {
                case NOT_SET:
                case FEMALE:
                case MALE:
                    mFreeTextView.setVisibility(View.GONE);
                    break;
                case FREE_TEXT:
                    mFreeTextView.setVisibility(View.VISIBLE);
                    if(!mSpinnerAutoSet) {
                        mFreeTextView.requestFocus();
                    }
                    break;
            }
            mSpinnerAutoSet = false;
        }

        @Override
        public void onNothingSelected(final AdapterView<?> parent) {

        }
    };

    /**
     * The fragment must come from here with a non-null type, because onCreateView dereferences
     * this argument without a null check.
     */
    public static EditProfileFragment newInstance(InputFieldType inputFieldType) {
        Bundle args = new Bundle();
        args.putSerializable(KEY_FOCUS_INPUT_FIELD, inputFieldType);

        EditProfileFragment fragment = new EditProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * In the shown code only STATUS has an effect: onCreateView focuses the status field for it.
     */
    public enum InputFieldType {
        NAME, STATUS, DESCRIPTION, USERNAME;
    }

    /**
     * @return <code>true</code> if the activity will consume the event, <code>false</code> to exit
     *         the fragment
     */
    public boolean onBackPressed() {
        // Unsaved changes open the save-on-exit dialog and consume the back press.
        if (hasProfileChanged()) {
            startSaveOnExitDialog();
            return true;
        } else {
            Analytics.sendEvent(ANALYTICS_CATEGORY, "close");
            return false;
        }
    }

    /**
     * Caches the host activity for later calls and enables the options menu that holds the save
     * and close actions.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (AppCompatActivity) getActivity();
        setHasOptionsMenu(true);
        mUserId = SyncSettingsHelper.getUserId();
    }

    /**
     * Reattaches the listener to a save-on-exit dialog that is still shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        SaveOnExitDialog dialog = (SaveOnExitDialog)  getFragmentManager().findFragmentByTag(SaveOnExitDialog.TAG);
        if(dialog != null){
            dialog.setListener(mOnDialogListener);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.edit_profile_fragment, container, false);

        final Toolbar toolbar = (Toolbar) root.findViewById(R.id.edit_profile_toolbar);
        // The toolbar becomes the action bar, and its home button, shown as a close icon, is
        // handled in onOptionsItemSelected.
        mActivity.setSupportActionBar(toolbar);
        final ActionBar supportActionBar = mActivity.getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_generic_close_light);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        mNameView = (CustomEditText) root.findViewById(R.id.edit_profile_name);
        mUsernameView = (CustomEditText) root.findViewById(R.id.edit_profile_username);
        mStatusView = (CustomEditText) root.findViewById(R.id.edit_profile_status);
        mDescriptionView = (CustomEditText) root.findViewById(R.id.edit_profile_description);
        mFreeTextView = (CustomEditText) root.findViewById(R.id.edit_free_text);
        mImageView = (ImageView) root.findViewById(R.id.edit_profile_image);
        mBackdropView = (ImageView) root.findViewById(R.id.edit_profile_backdrop);
        mUsernameProgress = (ProgressBar) root.findViewById(R.id.edit_profile_username_progress);
        ImageView editProfileButton = (ImageView) root.findViewById(R.id.edit_profile_button);
        ImageView editBackdropButton = (ImageView) root.findViewById(R.id.edit_profile_edit_backdrop);
        AppBarLayout appBarLayout = (AppBarLayout) root.findViewById(R.id.edit_profile_app_bar);
        RelativeLayout imageContainer = (RelativeLayout) root.findViewById(R.id.edit_profile_image_container);

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(final AppBarLayout appBarLayout, final int offset) {
                // The offset runs from 0 down to minus the scroll range, so alpha falls from 1 to
                // 0; for example, a range of 300 and an offset of -150 give 0.5.
                float alpha = 1 - ((float)Math.abs(offset) / appBarLayout.getTotalScrollRange());
                imageContainer.setAlpha(alpha);
            }
        });

        editProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                editProfileImage();
            }
        });
        editBackdropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                editBackdrop();
            }
        });

        mNameView.setTextChangedListener(mNameTextChangedListener);
        mUsernameView.setTextChangedListener(mUserNameTextChangedListener);

        mSpinner = (Spinner) root.findViewById(R.id.edit_gender);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                R.layout.gender_spinner_item);
        mSpinner.setOnItemSelectedListener(mOnItemSelectedListener);
        // Items are added in Gender.GENDER_RES_ID order, so spinner positions line up with
        // Gender.get(int) and getPosition.
        for (int res : Gender.GENDER_RES_ID) {
            adapter.add(getString(res));
        }
        mSpinner.setAdapter(adapter);

        // Reuses the retained data fragment if it survived recreation, otherwise creates one;
        // setRetainInstance keeps it and its futures across configuration changes.
        mData = (ProfileDataFragment) getFragmentManager().findFragmentByTag(
                ProfileDataFragment.TAG);
        if (mData == null) {
            mData = new ProfileDataFragment();
            mData.setRetainInstance(true);
            getFragmentManager().beginTransaction().add(mData, ProfileDataFragment.TAG).commit();
        }
        // Set on every creation, since the listener belongs to this fragment instance.
        mData.setDataFragmentListener(mOnProfileChangeListener);

        // New bitmaps are never carried over; a pending new image is decoded again from its saved
        // URI below.
        mNewProfileBitmap = null;
        mNewBackdropBitmap = null;

        // A load started by an earlier instance may still be running, so this instance's callback
        // is attached to it.
        if (mData.loadOwnUser != null) { // reattach callback
            mData.loadOwnUser.then(mLoadOwnUserCallback);
        }

        // Fields stay disabled until a user is available, from either the load callback or the
        // saved state.
        disableFields();
        if (savedInstanceState == null) {
            loadOwnUserData();
        } else {
            mUser = (CollabServer.User) savedInstanceState.getSerializable(KEY_USER);
            mUsernameEditable = savedInstanceState.getBoolean(KEY_USERNAME_EDITABLE, false);
            if(mUser != null) {
                enableFields();
            }
            // Only the cropped image URI is saved, so the bitmap is rebuilt here and the image
            // again counts as changed.
            String newProfUri = savedInstanceState.getString(KEY_PROFILE_NEW_PROFILE_URI, null);
            if (StringUtils.isNotEmpty(newProfUri)) {
                // we have a new profile image
                mNewProfileUri = Uri.parse(newProfUri);
                loadNewImage(mNewProfileUri, mLoadImageCallback);
            } else if (mUser != null && StringUtils.isNotEmpty(mUser.thumbUrl)) {
                setProfileImage(mUser);
            }

            String newBackdropUri = savedInstanceState.getString(KEY_PROFILE_NEW_BACKDROP_URI, null);
            if (StringUtils.isNotEmpty(newBackdropUri)) {
                // we have a new backdrop
                mNewBackdropUri = Uri.parse(newBackdropUri);
                loadNewBackdrop(mNewBackdropUri, mLoadImageCallback);
            } else if (mUser != null && StringUtils.isNotEmpty(mUser.backdropUrl)) {
                setBackdropImage(mUser);
            } else {
                mBackdropView.setBackgroundResource(R.drawable.bg_profile_default);
            }

            // Restores the username-check state so isUsernameValidated gives the same answer as
            // before recreation.
            mCurrentUserName = savedInstanceState.getString(KEY_CURRENT_USERNAME, null);
            mNextValidationString = savedInstanceState.getString(KEY_NEXT_USERNAME_VALIDATION, null);

            String validated = savedInstanceState.getString(KEY_VALIDATED_USERNAME, null);
            if(StringUtils.isNotEmpty(validated)) {
                mValidatedUsernameResult = new Pair<>(validated, savedInstanceState.getBoolean(KEY_VALIDATED_RESULT));
            }

        }

        // A check that was in flight during recreation is reattached, and the progress indicator
        // is shown until it reports.
        if(mData.mUserNameValidation != null) {
            mData.mUserNameValidation.second.then(mValidationResultListener);
            mUsernameProgress.setVisibility(View.VISIBLE);
        }

        // focus the status field if it was requested
        if (getArguments().getSerializable(KEY_FOCUS_INPUT_FIELD).equals(InputFieldType.STATUS)) {
            mStatusView.requestFocus();
        }

        return root;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Auth handles its own request codes first.
        if (Auth.onActivityResult(ActivityWrapper.of(this), requestCode, resultCode, data)) {
            return;
        } else if (requestCode == PROFILE_SELECT_REQUEST_CODE) {
            // The picker returns a sketch id (-1 if the extra is missing), which is forwarded to
            // the crop activity in profile mode.
            if (resultCode == Activity.RESULT_OK && data != null) {
                mNewProfileSketchId = data.getLongExtra("picked_sketch_id", -1);
                final Intent cropSketchIntent = new Intent(mActivity, CropActivity.class);
                cropSketchIntent.putExtra("sketch_id", mNewProfileSketchId);
                cropSketchIntent.putExtra("crop_mode", CropFragment.Mode.PROFILE);
                startActivityForResult(cropSketchIntent, PROFILE_CROP_REQUEST_CODE);
            }
        } else if (requestCode == PROFILE_CROP_REQUEST_CODE) {
            // The crop activity returns a URI string; a missing extra gives a null URI, which is
            // still handed to the loader.
            if (resultCode == Activity.RESULT_OK && data != null) {
                final String uri = data.getStringExtra("crop_image_uri");
                mNewProfileUri = uri != null ? Uri.parse(uri) : null;
                loadNewImage(mNewProfileUri, mLoadImageCallback);
            }
        } else if (requestCode == BACKDROP_SELECT_REQUEST_CODE){
            if (resultCode == Activity.RESULT_OK && data != null) {
                mNewBackdropSketchId = data.getLongExtra("picked_sketch_id", -1);
                final Intent cropSketchIntent = new Intent(mActivity, CropActivity.class);
                cropSketchIntent.putExtra("sketch_id", mNewBackdropSketchId);
                cropSketchIntent.putExtra("crop_mode", CropFragment.Mode.BACKDROP);
                startActivityForResult(cropSketchIntent, BACKDROP_CROP_REQUEST_CODE);
            }
        } else if (requestCode == BACKDROP_CROP_REQUEST_CODE){
            if (resultCode == Activity.RESULT_OK && data != null) {
                final String uri = data.getStringExtra("crop_image_uri");
                mNewBackdropUri = uri != null ? Uri.parse(uri) : null;
                loadNewBackdrop(mNewBackdropUri, mLoadImageCallback);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.edit_profile_options, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Home behaves like back, except that with no changes it finishes the activity
            // directly.
            case android.R.id.home: {
                if (hasProfileChanged()) {
                    startSaveOnExitDialog();
                } else {
                    Analytics.sendEvent(ANALYTICS_CATEGORY, "close");
                    mActivity.finish();
                }
                return true;
            }
            case R.id.profile_save: {
                saveAndClose();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Saves only the user, URIs, strings and flags; bitmaps are rebuilt from the URIs, and a null
     * check result is stored as false.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mUser != null) {
            outState.putSerializable(KEY_USER, mUser);
        }

        if (mNewProfileUri != null) {
            outState.putString(KEY_PROFILE_NEW_PROFILE_URI, mNewProfileUri.toString());
        }

        if (mNewBackdropUri != null) {
            outState.putString(KEY_PROFILE_NEW_BACKDROP_URI, mNewBackdropUri.toString());
        }

        if (mCurrentUserName != null) {
            outState.putString(KEY_CURRENT_USERNAME, mCurrentUserName);
        }
        if (mNextValidationString != null) {
            outState.putString(KEY_NEXT_USERNAME_VALIDATION, mNextValidationString);
        }
        if (mValidatedUsernameResult != null && StringUtils.isNotEmpty(mValidatedUsernameResult.first)) {
            outState.putString(KEY_VALIDATED_USERNAME, mValidatedUsernameResult.first);
            outState.putBoolean(KEY_VALIDATED_RESULT, Boolean.TRUE.equals(mValidatedUsernameResult.second));
        }
        outState.putBoolean(KEY_USERNAME_EDITABLE, mUsernameEditable);
    }

    /**
     * The future is stored in mData so a recreated fragment can reattach mLoadOwnUserCallback to
     * it.
     */
    private void loadOwnUserData() {
        final SketchFuture<CollabServer.User> loadOwnUserFuture = UserInfo.getInstance().updateFromServer();
        loadOwnUserFuture.then(mLoadOwnUserCallback);
        mData.loadOwnUser = loadOwnUserFuture;
    }

    /**
     * Sets mUser only after the cached avatar arrives; the thumbnail URL is kept on the user only
     * when a bitmap came back, and the image view is enabled only then.
     */
    private void setProfileImage(final CollabServer.User realUser) {
        UserInfo.getInstance().getImage().then(new SketchFuture.ResultListener<Bitmap>() {
            @Override
            public void onResult(final Bitmap bitmap) {
                if (isAdded()) {
                    mUser = realUser.withThumbnail(bitmap != null ? realUser.thumbUrl : null);
                    if (bitmap != null) {
                        mImageView.setImageBitmap(bitmap);
                        mImageView.setEnabled(true);
                    }
                }
            }
        });
    }

    /**
     * Once the cached backdrop arrives, it is center-cropped to screen width by header height on
     * the pool thread, then faded in over the old view content.
     */
    private void setBackdropImage(final CollabServer.User realUser) {
        UserInfo.getInstance().getBackdrop().then(new SketchFuture.ResultListener<Bitmap>() {
            @Override
            public void onResult(final Bitmap bitmap) {
                if (isAdded()) {
                    mUser = realUser.withBackdrop(bitmap != null ? realUser.backdropUrl : null);
                    if (bitmap != null) {
                        final Resources res = mActivity.getResources();

                        Display display = mActivity.getWindowManager().getDefaultDisplay();
                        Point point = new Point();
                        display.getSize(point);
                        final int w = point.x;
                        final int h = res.getDimensionPixelSize(R.dimen.profile_header_backdrop_height);
                        new AsyncTask<Void, Void, Drawable>() {

                            @Override
                            protected Drawable doInBackground(final Void... params) {
                                // The fragment can be detached before the pool thread runs, in
                                // which case nothing is cropped or shown.
                                if (!isAdded())
                                    return null;
                                final Bitmap fastCropped = ImageUtils.getCenterCroppedBitmap(bitmap, w, h);
                                return new BitmapDrawable(res, fastCropped);
                            }

                            @Override
                            protected void onPostExecute(final Drawable cropped) {
                                if (cropped != null) {
                                    setImageViewBackground(mBackdropView, cropped);
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        });
    }

    /**
     * Shows a newly picked avatar, cut down to the square header size on the pool thread only if
     * it is larger.
     */
    private void setProfileImageBitmap(final Bitmap bitmap) {
        final Resources res = mActivity.getResources();
        final int w = res.getDimensionPixelSize(R.dimen.profile_header_image_size);
        final int h = res.getDimensionPixelSize(R.dimen.profile_header_image_size);
        new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(final Void... params) {
                if (!isAdded())
                    return null;
                final Bitmap fastCropped = getProfileBitmap(bitmap, w, h);
                return fastCropped;
            }

            @Override
            protected void onPostExecute(final Bitmap cropped) {
                if (cropped != null) {
                    mImageView.setImageBitmap(cropped);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same crop as setBackdropImage, but for a newly picked backdrop, which is set without a fade.
     */
    private void setBackDropImageBitmap(final Bitmap bitmap) {
        final Resources res = mActivity.getResources();

        Display display = mActivity.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        final int w = point.x;
        final int h = res.getDimensionPixelSize(R.dimen.profile_header_backdrop_height);
        new AsyncTask<Void, Void, Drawable>() {

            @Override
            protected Drawable doInBackground(final Void... params) {
                if (!isAdded())
                    return null;
                final Bitmap fastCropped = ImageUtils.getCenterCroppedBitmap(bitmap, w, h);
                return new BitmapDrawable(res, fastCropped);
            }

            @Override
            protected void onPostExecute(final Drawable cropped) {
                if (cropped != null) {
                    mBackdropView.setBackground(cropped);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Saves the profile if the name and username are valid, otherwise shows the error messages.
     */
    private void saveAndClose() {
        if (mUser != null) {
            final String name = mNameView.getText().toString().trim();
            final String username = mUsernameView.getText().toString().trim();
            // True only when the last server check accepted its string.
            boolean usernameValidated = (mValidatedUsernameResult != null && Boolean.TRUE.equals(mValidatedUsernameResult.second));

            // Refuses when the name or username is empty, when the text matches neither the loaded
            // nor the last checked username, or when the username changed without an accepted
            // check. For example, with loaded "anna", text "bob" and a pending check, it refuses.
            if (StringUtils.isEmpty(name) || StringUtils.isEmpty(username) || (!isUsernameValidated())
                    || (changedUserName() && !usernameValidated) ) {

                if (StringUtils.isEmpty(name)){
                    mNameView.setErrorAppearance(getString(R.string.report_dialog_required));
                }
                updateUsernameAppearance(username);
                return;
            }
            // Reached only with a non-empty name and a settled, accepted username.
            save();
        }
    }

    /**
     * Sends each changed field and null for each unchanged one; the bitmaps are non-null only when
     * a new image was picked. With nothing changed it just closes, and with no network it shows a
     * toast and stays. The outcome arrives in mOnProfileChangeListener.
     */
    private void save(){
        if (hasProfileChanged()) {
            if(mUser != null) {
                String nameToSave = changedName() ? mNameView.getText().toString().trim() : null;
                String usernameToSave = changedUserName() ? mUsernameView.getText().toString().trim() : null;
                String status = changedStatus() ? mStatusView.getText().toString().trim() : null;
                String description = changedDescription() ? mDescriptionView.getText().toString().trim()
                        : null;
                String gender = changedGender() ? Gender.getString(
                        Gender.get(mSpinner.getSelectedItemPosition()),
                        mFreeTextView.getText().toString().trim()) : null;
                if (Network.isAvailable(mActivity)) {
                    sendSaveAnalytics();
                    if (mData != null) {
                        mData.updateUser(nameToSave, usernameToSave, status, description, gender, mNewProfileBitmap, mNewBackdropBitmap);
                    }
                } else {
                    Network.showNotAvailableToast(mActivity);
                }
            }
        } else {
            mActivity.finish();
        }
    }

    /**
     * Marks an empty username as required, or a settled but rejected one as failed; a check that
     * is still pending leaves the field as it is.
     */
    private void updateUsernameAppearance(String string) {
        boolean usernameValidated = (mValidatedUsernameResult != null && Boolean.TRUE.equals(mValidatedUsernameResult.second));
        if (StringUtils.isEmpty(string) || (isUsernameValidated() && !usernameValidated)) {
            String errorText = StringUtils.isEmpty(string) ? getString(R.string.report_dialog_required) : getString(R.string.edit_profile_username_fail);
            mUsernameView.setErrorAppearance(errorText);
        }
    }

    /**
     * Told whether a picked image decoded, so the user can be warned when it did not.
     */
    private interface OnLoadCallback {
        void onLoadFinished(boolean loadedSuccessfully);
    }

    /**
     * Decodes the cropped image; on success it stores the bitmap, which marks the avatar as
     * changed, and displays it. On failure it shows the default avatar and leaves any earlier new
     * bitmap in place.
     */
    private void loadNewImage(final Uri uri, final OnLoadCallback cb) {
        final ImageLoader imageLoader = ImageLoader.builder(mActivity).build();
        final CachedLoader.LoaderListener<Bitmap> listener = new CachedLoader.LoaderListener<Bitmap>() {
            @Override
            public void onLoadResult(final Bitmap result) {
                if (mActivity.isFinishing())
                    return;
                if (result != null) {
                    mNewProfileBitmap = result;
                    setProfileImageBitmap(result);
                } else {
                    mImageView.setImageResource(R.drawable.default_avatar_big_90dp);
                }
                if (cb != null) {
                    cb.onLoadFinished(result != null);
                }
            }
        };
        imageLoader.load(null, uri, listener);
    }

    /**
     * Backdrop version of loadNewImage; a failure falls back to the default backdrop background.
     */
    private void loadNewBackdrop(final Uri uri, final OnLoadCallback cb) {
        final ImageLoader imageLoader = ImageLoader.builder(mActivity).build();
        final CachedLoader.LoaderListener<Bitmap> listener = new CachedLoader.LoaderListener<Bitmap>() {
            @Override
            public void onLoadResult(final Bitmap result) {
                if (mActivity.isFinishing())
                    return;
                if (result != null) {
                    mNewBackdropBitmap = result;
                    setBackDropImageBitmap(result);
                } else {
                    mBackdropView.setBackgroundResource(R.drawable.bg_profile_default);
                }
                if (cb != null) {
                    cb.onLoadFinished(result != null);
                }
            }
        };
        imageLoader.load(null, uri, listener);
    }

    /**
     * Crops only when either side exceeds the bounds: a 200x150 bitmap with 100x100 bounds is
     * cropped, while an 80x80 one is returned unchanged.
     */
    private Bitmap getProfileBitmap(Bitmap bitmap, int width, int height) {
        if(bitmap.getWidth() > width || bitmap.getHeight() > height) {
            return ImageUtils.getCenterCroppedBitmap(bitmap, width, height);
        }
        return bitmap;
    }

    private final OnLoadCallback mLoadImageCallback = new OnLoadCallback() {
        @Override
        public void onLoadFinished(final boolean loadedSuccessfully) {
            // Skips the toast if the activity is already closing.
            if (mActivity.isFinishing())
                return;

            if(!loadedSuccessfully) {
                Toast.makeText(mActivity, R.string.sketch_toast_could_not_add_image_txt, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Compares text fields against mUser, while images count through their non-null new bitmaps;
     * with mUser null, every field check is false.
     */
    private boolean hasProfileChanged() {
        final boolean profileImageChanged = mNewProfileBitmap != null;
        final boolean backdropImageChanged = mNewBackdropBitmap != null;

        return changedName() || changedUserName() || profileImageChanged || changedStatus()
                || changedDescription() || changedGender() || backdropImageChanged;
    }

    /**
     * Starts the two-step avatar flow that onActivityResult continues.
     */
    private void editProfileImage() {
        startActivityForResult(new Intent(mActivity, MySketchesPickerActivity.class),
                PROFILE_SELECT_REQUEST_CODE);
    }

    private void editBackdrop(){
        startActivityForResult(new Intent(mActivity, MySketchesPickerActivity.class),
                BACKDROP_SELECT_REQUEST_CODE);
    }

    /**
     * Save goes through the same validation as the menu action, so the screen stays open when a
     * field is invalid.
     */
    private final SaveOnExitDialog.OnDialogListener mOnDialogListener = new SaveOnExitDialog.OnDialogListener() {
        @Override
        public void onSave() {
            saveAndClose();
        }

        @Override
        public void onExit() {
            Analytics.sendEvent(ANALYTICS_CATEGORY, "discard");
            mActivity.finish();
        }
    };

    /**
     * Reuses a dialog that already exists, so repeated back presses do not add a second one.
     */
    private void startSaveOnExitDialog() {
        SaveOnExitDialog dialog = (SaveOnExitDialog) getFragmentManager().findFragmentByTag(SaveOnExitDialog.TAG);
        if (dialog == null) {
            dialog = SaveOnExitDialog.newInstance();
            getFragmentManager().beginTransaction().add(dialog, SaveOnExitDialog.TAG).commit();
        }
        dialog.setListener(mOnDialogListener);
    }

    private boolean changedName(){
        // Unlike the other checks, a null stored name is not treated as empty, so it always counts
        // as changed.
        return mUser != null && !mNameView.getText().toString().trim().equals(mUser.name);
    }

    private boolean changedUserName(){
        // A null stored value is compared as an empty string; the same holds for status and
        // description below.
        return mUser != null && !mUsernameView.getText().toString().trim().equals(mUser.userName != null ? mUser.userName : "");
    }

    private boolean changedStatus(){
        return mUser != null && !mStatusView.getText().toString().trim().equals(mUser.status != null ? mUser.status : "");
    }

    private boolean changedDescription(){
        return mUser != null && !mDescriptionView.getText().toString().trim().
                equals(mUser.description != null ? mUser.description : "");
    }

    private boolean changedGender(){
        // Changed if the spinner position differs from the stored gender's position, or if both
        // are FREE_TEXT and the trimmed text differs; for example, stored "nonbinary" against
        // typed "non-binary".
        return mUser != null && (mSpinner.getSelectedItemPosition() != Gender.get(mUser.gender)
                .getPosition() || (Gender.get(mUser.gender) == Gender.FREE_TEXT && !mFreeTextView
                .getText().toString().trim().equals(mUser.gender)));
    }

    /**
     * Sends one "save" event plus one event per changed field, just before the update is started.
     */
    private void sendSaveAnalytics() {
        Analytics.sendEvent(ANALYTICS_CATEGORY, "save");
        if (changedName()) {
            Analytics.sendEvent(ANALYTICS_EVENT_CHANGED, "name");
        }
        if (changedUserName()) {
            Analytics.sendEvent(ANALYTICS_EVENT_CHANGED, "username");
        }
        if (mNewProfileBitmap != null) {
            Analytics.sendEvent(ANALYTICS_EVENT_CHANGED, "image");
        }
        if (mNewBackdropBitmap != null) {
            Analytics.sendEvent(ANALYTICS_EVENT_CHANGED, "backdrop");
        }
        if (changedStatus()) {
            Analytics.sendEvent(ANALYTICS_EVENT_CHANGED, "status");
        }
        if (changedDescription()) {
            Analytics.sendEvent(ANALYTICS_EVENT_CHANGED, "description");
        }
        if (changedGender()) {
            Analytics.sendEvent(ANALYTICS_EVENT_CHANGED, "gender");
        }
    }

    /**
     * Receives the save result from the data fragment; a user means success and closes the screen.
     */
    private final ProfileDataFragment.OnProfileChangeListener mOnProfileChangeListener = new ProfileDataFragment.OnProfileChangeListener() {

        @Override
        public void onProfileUpdated(Pair<CollabServer.User, InvalidUsernameException> updated) {
            // On failure the picked images are dropped and must be picked again; a username error
            // is shown on the field, and any other failure shows a toast.
            if (updated.first == null){
                mNewProfileBitmap = null;
                mNewProfileUri = null;
                mNewBackdropBitmap = null;
                mNewBackdropUri = null;
                if(updated.second == null || mUsernameView == null){
                    Toast.makeText(mActivity, R.string.profile_not_uploaded, Toast.LENGTH_LONG).show();
                } else {
                    handleInvalidUsernameException(updated.second);
                }
            } else {
                mActivity.finish();
            }
        }
    };

    /**
     * Records the checked string with its result, then either finishes the queue or starts the
     * next check.
     */
    private SketchFuture.ResultListener<Boolean> mValidationResultListener = new SketchFuture.ResultListener<Boolean>() {
        @Override
        public void onResult(Boolean validated) {
            if (isAdded()) {
                // Reads the string from the pair set when this check started, so the result stays
                // tied to it.
                String validatedString = mData.mUserNameValidation.first;
                Editable currentString = mUsernameView.getText();
                mValidatedUsernameResult = new Pair<>(validatedString, validated);

                // The rejection is shown only if the rejected string is still the text and no
                // newer string is queued.
                if ((validated != null && !validated) && (validatedString != null) && (validatedString.equalsIgnoreCase(currentString.toString()))) {
                    if (StringUtils.isEmpty(mNextValidationString)) {
                        mUsernameView.setErrorAppearance(getString(R.string.edit_profile_username_fail));
                    }
                }
                if (StringUtils.isEmpty(mNextValidationString)) {
                    mUsernameProgress.setVisibility(View.INVISIBLE);
                    mData.mUserNameValidation = null;
                } else {
                    startUsernameValidation();
                }
            }
        }
    };

    /**
     * Cross-fades from the view's current foreground drawable to the new one over 600 ms, drawn as
     * the view background.
     */
    private void setImageViewBackground(ImageView imageView, Drawable drawable){
        Drawable[] array = new Drawable[]{
                imageView.getDrawable(),
                drawable
        };
        TransitionDrawable transitionDrawable = new TransitionDrawable(array);
        imageView.setBackground(transitionDrawable);
        transitionDrawable.startTransition(600);
    }

    private final CustomEditText.TextChangedListener mNameTextChangedListener = new CustomEditText.TextChangedListener() {
        @Override
        public void onTextChanged(CharSequence s) {
            // Clears the required-field error as soon as the name has text.
            if (s.length() > 0) {
                mNameView.clearErrorAppearance();
            }
        }
    };
    private final CustomEditText.TextChangedListener mUserNameTextChangedListener = new CustomEditText.TextChangedListener() {
        @Override
        public void onTextChanged(CharSequence s) {
            // Each edit to a new, unchecked username cancels the pending post and queues the text;
            // a check is posted only when none is in flight, since otherwise the result listener
            // starts it. Typing "a", "ab", "abc" quickly gives one check of "abc" 1000 ms later.
            if (StringUtils.isNotEmpty(s) && !isUsernameValidated() && (!isValidatingUsername(s.toString()))) {
                mHandler.removeCallbacks(mRunnable);
                mUsernameProgress.setVisibility(View.VISIBLE);
                mUsernameView.clearErrorAppearance();
                mNextValidationString = s.toString();
                if (mData.mUserNameValidation == null) {
                    mHandler.postDelayed(mRunnable, CHECK_DELAY);
                }
            } else if (StringUtils.isEmpty(s)) {
                mUsernameProgress.setVisibility(View.INVISIBLE);
            } else if ((mCurrentUserName != null && s != null && mCurrentUserName.equalsIgnoreCase(s.toString()) && mCurrentUserName.length() > 0)) {
                mUsernameView.clearErrorAppearance();
            }
        }
    };

    /**
     * The username field is enabled only when the server allows a rename.
     */
    private void enableFields(){
        mNameView.setEnabled(true);
        if(mUsernameEditable) {
            mUsernameView.setEnabled(true);
            mUsernameView.setFocusable(true);
        }
        mStatusView.setEnabled(true);
        mDescriptionView.setEnabled(true);
        mFreeTextView.setEnabled(true);
        mSpinner.setEnabled(true);
    }

    /**
     * An editable username field stays focusable, so enableFields only needs to enable it again.
     */
    private void disableFields(){
        mNameView.setEnabled(false);
        mUsernameView.setEnabled(false);
        if(!mUsernameEditable) {
            mUsernameView.setFocusable(false);
        }
        mStatusView.setEnabled(false);
        mDescriptionView.setEnabled(false);
        mFreeTextView.setEnabled(false);
        mSpinner.setEnabled(false);
    }
}
