/*
 * Lets the user write a caption with @mentions and #hashtags for a sketch, set the collaboration
 * and image-export switches, and hand the result to a PublishDialogListener. It is built by one of
 * two factories: a sketch id for a new post, or an existing feed item, which puts it in edit mode
 * with a prefilled caption. The caption editor's callback debounces searches and swaps a user or
 * tag list fragment into a suggestions area; onStart wires their loaders and clicks. Sending goes
 * from the menu to onSend, which first requires community-rules acceptance stored in Settings,
 * then to send, which checks load state, network and a 255-character limit.
 */
package com.bralelio.appimage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.collaboration.CollabServer;
import com.bralelio.appimage.feed.CommentEditText;
import com.bralelio.appimage.feed.FeedClient;
import com.bralelio.appimage.feed.SearchTagLoader;
import com.bralelio.appimage.feed.TagListFragment;
import com.bralelio.appimage.feed.TagUtils;
import com.bralelio.appimage.feed.UserListFragment;
import com.bralelio.appimage.login.ActivityWrapper;
import com.bralelio.appimage.login.Auth;
import com.bralelio.appimage.login.CommunityRulesDialogFragment;
import com.bralelio.appimage.preview.FeedPreviewSketchItem;
import com.bralelio.appimage.profile.SearchUserLoader;
import com.bralelio.appimage.storage.SketchFileUtils;
import com.bralelio.appimage.utils.CachedLoader;
import com.bralelio.appimage.utils.GlobalFutureImageCache;
import com.bralelio.appimage.utils.ImageLoader;
import com.bralelio.appimage.utils.ImageUtils;
import com.bralelio.appimage.utils.Network;
import com.bralelio.appimage.utils.Settings;
import com.bralelio.appimage.utils.SketchFuture;
import com.bralelio.appimage.utils.StringUtils;

import java.util.HashSet;
import java.util.List;

public class PublishDialogFragment extends DialogFragment {
    public static final String TAG = "PublishDialogFragment";
    private static final String KEY_PREVIEW_URI = "preview_uri";

    /**
     * Argument keys (sketch id, force collab, feed item id, caption, allow export) come from the
     * factories; the publish, publish id and search keys are used only for saved instance state.
     */
    private static final String KEY_SKETCH_ID = "sketch_id";
    private static final String KEY_PUBLISH = "publish";
    private static final String KEY_PUBLISH_ID = "publish_id";
    private static final String KEY_HASHTAG_SEARCH = "hashtag_search";
    private static final String KEY_FORCE_COLLAB = "force_collab";
    private static final String KEY_FEED_ITEM_ID = "feed_item_id";
    private static final String KEY_CAPTION = "caption";
    private static final String KEY_ALLOW_EXPORT = "allow_export";

    private static final String KEY_USER_SEARCH = "user_search";


    private View mRootView;
    private ImageView mFeedPreview;
    private TextView mLengthTextView;
    private ProgressDialog mProgressDialog;
    private CommentEditText mCaptionEdit;

    private boolean mPublish;
    private String mPublishId;

    private Context mAppContext;
    private Uri mThumbUri;
    private Switch mCollabSwitch;
    private Switch mAllowExportSwitch;
    private View mTagButtons;
    private View mSuggestionsContainer;
    private View mShadowOverlay;
    /**
     * Latest hashtag prefix typed. The tag loader factory reads it when a load starts and
     * onLoadFinished compares it with finished loads; it is kept across recreation.
     */
    private String mTagSearchPrefix;
    private String mUserSearchPrefix;
    private UserListFragment mUserSuggestionsFragment;
    private TagListFragment mTagSuggestionsFragment;

    private PublishDialogListener mListener;
    /**
     * False while the users mentioned in an existing caption are being fetched; both the send menu
     * item and send() refuse to act until it is true.
     */
    private boolean mIsLoaded;
    /**
     * Recomputed on each text change by updateUIState; it starts true, so a caption that has not
     * been touched yet can still be sent.
     */
    private boolean mIsValid = true;

    /**
     * Runs when the user accepts the rules. It stores the acceptance so later onSend calls skip
     * the rules dialog, then sends straight away.
     */
    private final CommunityRulesDialogFragment.CommunityRulesDialogListener mCommunityRulesListener =
            new CommunityRulesDialogFragment.CommunityRulesDialogListener() {
        @Override
        public void onAccepted() {
            Settings.getInstance().setBool("community_rules_accepted", true);
            send();
        }
    };

    /**
     * New-post mode: the sketch id is used only to find its thumbnail path, and forceCollab locks
     * the collab switch on.
     */
    public static PublishDialogFragment newInstance(long sketchId, boolean forceCollab) {
        PublishDialogFragment f = new PublishDialogFragment();

        Bundle args = new Bundle();
        args.putLong(KEY_SKETCH_ID, sketchId);
        args.putBoolean(KEY_FORCE_COLLAB, forceCollab);
        f.setArguments(args);
        return f;
    }

    /**
     * Edit mode: the presence of the item's uuid makes isEditMode true, the title becomes the
     * initial caption, and the collab switch is checked when the item has a collabId.
     */
    public static PublishDialogFragment newInstance(FeedPreviewSketchItem item) {
        PublishDialogFragment f = new PublishDialogFragment();

        Bundle args = new Bundle();
        args.putString(KEY_FEED_ITEM_ID, item.uuid);
        args.putString(KEY_CAPTION, item.title);
        args.putString(KEY_PREVIEW_URI, item.thumbUri);
        args.putBoolean(KEY_FORCE_COLLAB, item.collabId != null);
        args.putBoolean(KEY_ALLOW_EXPORT, item.allowImageExport);
        f.setArguments(args);
        return f;
    }

    /**
     * The listener is not part of saved state, so after recreation it stays null until set again,
     * and send() then delivers nothing.
     */
    public void setListener(PublishDialogListener listener) {
        mListener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Needed so onCreateOptionsMenu is called to add the send and done items.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppThemeShareDialog);

        final Activity activity = getActivity();
        // Runs before any view exists; mCaptionEdit is still null here, so updateTitle treats the
        // dialog as not editing text.
        updateTitle();

        Bundle args = getArguments();
        mAppContext = activity.getApplicationContext();

        // A preview URI from the arguments takes precedence. Otherwise the sketch's thumbnail path
        // is used, and with neither, mThumbUri stays null.
        mThumbUri = args.containsKey(KEY_PREVIEW_URI) ? Uri.parse(args.getString(KEY_PREVIEW_URI)) : null;
        long sketchId = args.getLong(KEY_SKETCH_ID, -1);
        if (mThumbUri == null && sketchId != -1) {
            mThumbUri = Uri.parse(SketchFileUtils.getThumbnailPath(activity, sketchId));
        }

        // Restoring the search prefixes lets the loader factories search the same text after a
        // configuration change.
        if (savedInstanceState != null) {
            mPublish = savedInstanceState.getBoolean(KEY_PUBLISH);
            mPublishId = savedInstanceState.getString(KEY_PUBLISH_ID);
            mTagSearchPrefix = savedInstanceState.getString(KEY_HASHTAG_SEARCH);
            mUserSearchPrefix = savedInstanceState.getString(KEY_USER_SEARCH);
        }

        // The thumbnail is cropped to a square whose side is this dimension, in pixels.
        retrievePreviewImageThumbnail(activity, getResources().getDimensionPixelSize(
                R.dimen.share_dialog_feed_image_size));

        getActivity().getResources().newTheme().applyStyle(R.style.AppThemeShareDialog, true);
    }

    @SuppressLint("SetTextI18n") // TODO use format for text
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        mRootView = inflater.inflate(R.layout.share_dialog_feed, container, false);
        mFeedPreview = (ImageView) mRootView.findViewById(R.id.share_feed_image);

        mCaptionEdit = (CommentEditText) mRootView.findViewById(R.id.share_feed_caption);
        mCaptionEdit.setCallback(mEditorCallback);
        // Focus drives edit mode: gaining focus shows the overlay, and losing it closes the
        // keyboard and suggestions; both refresh the menu.
        mCaptionEdit.setOnFocusChangeListener((v, hasFocus) -> setEditCaptionEnabled(hasFocus));
        // No delay is set on the editor itself; the callback below does its own 400 ms debouncing
        // with postDelayed.
        mCaptionEdit.setSearchDelay(0);

        // The IME Done action leaves edit mode and consumes the event; any other action falls
        // through to default handling.
        mCaptionEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                setEditCaptionEnabled(false);
                return true;
            }
            return false;
        });

        TextView tagUser = (TextView) mRootView.findViewById(R.id.tag_user);
        TextView addHashtag = (TextView) mRootView.findViewById(R.id.add_hashtag);
        tagUser.setText("@ " + getString(R.string.sketch_share_mention));
        tagUser.setOnClickListener(v -> insertMention());
        addHashtag.setText("# " + getString(R.string.sketch_share_hashtag));
        addHashtag.setOnClickListener(v -> insertHashtag());

        mLengthTextView = (TextView) mRootView.findViewById(R.id.content_length);
        mCollabSwitch = (Switch) mRootView.findViewById(R.id.start_collab_switch);

        // Edit mode keeps the existing collab setting and hides the switch entirely instead of
        // locking it.
        if (StringUtils.isNotEmpty(getArguments().getString(KEY_FEED_ITEM_ID))) {
            mCollabSwitch.setChecked(getArguments().getBoolean(KEY_FORCE_COLLAB, false));
            mRootView.findViewById(R.id.collab_switch_container).setVisibility(View.GONE);
        } else if (getArguments().getBoolean(KEY_FORCE_COLLAB, false)) {
            mCollabSwitch.setChecked(true);
            // ignore clicks on the switch, collab is always enabled in this case
            mCollabSwitch.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }

        mAllowExportSwitch = (Switch) mRootView.findViewById(R.id.allow_export_switch);
        // Defaults to false when the key is absent, as it is for a new-post dialog.
        mAllowExportSwitch.setChecked(getArguments().getBoolean(KEY_ALLOW_EXPORT));

        String caption = getArguments().getString(KEY_CAPTION);
        // The caption is prefilled only on first creation. The editor is disabled until the users
        // named in its @tags are fetched, so setEncodedText can turn encoded mentions back into
        // display form; for a caption tagging two users, both are requested in one getUsers call.
        if (savedState == null && caption != null) {
            mIsLoaded = false;
            mCaptionEdit.setEnabled(false);

            HashSet<String> userTags = new HashSet<>(TagUtils.parseUserTags(caption));
            FeedClient.get().getUsers(userTags).then(new SketchFuture.ResultListener<List<CollabServer.User>>() {
                @Override
                public void onResult(List<CollabServer.User> users) {
                    // The fetch can finish after the fragment is detached; returning early avoids
                    // touching views that no longer belong to an attached fragment.
                    if (!isAdded()) {
                        return;
                    }
                    mCaptionEdit.setEncodedText(caption, users);
                    mCaptionEdit.setEnabled(true);
                    mCaptionEdit.setCallback(mEditorCallback);
                    // Places the cursor at the end of the restored caption.
                    mCaptionEdit.setSelection(mCaptionEdit.length());
                    mIsLoaded = true;
                }
            });
        } else {
            mIsLoaded = true;
        }

        mTagButtons = mRootView.findViewById(R.id.tag_buttons);
        mSuggestionsContainer = mRootView.findViewById(R.id.suggestions_container);
        mShadowOverlay = mRootView.findViewById(R.id.shadow_overlay);
        // Tapping the dimmed overlay outside the editor leaves edit mode.
        mShadowOverlay.setOnClickListener(v -> setEditCaptionEnabled(false));

        // The child FragmentManager keeps the suggestion fragments across recreation, so they are
        // looked up by tag first and created only when absent.
        FragmentManager fm = getChildFragmentManager();
        mUserSuggestionsFragment = (UserListFragment) fm.findFragmentByTag(UserListFragment.TAG);
        if (mUserSuggestionsFragment == null) {
            mUserSuggestionsFragment = UserListFragment.newInstance(5);
        }
        mTagSuggestionsFragment = (TagListFragment) fm.findFragmentByTag(TagListFragment.TAG);
        if (mTagSuggestionsFragment == null) {
             mTagSuggestionsFragment = TagListFragment.newInstance(true);
        }

        return mRootView;
    }

    /**
     * Turns editor events into searches. Each request stores the prefix, cancels any pending
     * search of either kind, and either shows cached or empty results at once or waits 400 ms.
     */
    private final CommentEditText.CommentEditorCallback mEditorCallback
            = new CommentEditText.CommentEditorCallback() {

        // The delayed runnables check again that the fragment is attached and that a tag is still
        // being edited, since either can change during the 400 ms wait.
        private final Runnable mUserSearchRequest = () -> {
            if (!isAdded() || !mCaptionEdit.isEditingTag()) {
                return;
            }
            showMentionSuggestions();
        };
        private final Runnable mTagSearchRequest = () -> {
            if (!isAdded() || !mCaptionEdit.isEditingTag()) {
                return;
            }
            showHashtagSuggestions();
        };

        @Override
        public void onTextChanged() {
            updateUIState();
        }

        @Override
        public void requestMatchingUsers(CharSequence usernamePrefix) {
            // Removing both pending runnables before posting makes this a debounce. For example,
            // typing "a" then "an" within 400 ms cancels the search for "a" and runs only the one
            // for "an". An empty prefix or a cached result skips the wait.
            mUserSearchPrefix = usernamePrefix.toString();
            mCaptionEdit.removeCallbacks(mUserSearchRequest);
            mCaptionEdit.removeCallbacks(mTagSearchRequest);

            if (!mUserSearchPrefix.isEmpty()
                    && !FeedClient.get().hasCachedMatchingUsers(mUserSearchPrefix)) {
                mUserSuggestionsFragment.clear();
                mCaptionEdit.postDelayed(mUserSearchRequest, 400);
            } else {
                showMentionSuggestions();
            }
        }

        @Override
        public void requestMatchingTags(CharSequence hashtagPrefix) {
            // The previous prefix decides whether the current list can be narrowed on the spot.
            // Going from "sk" to "ske" filters the shown tags while the new search waits; a
            // one-character prefix, a first search, or a change from "sk" to "ab" clears the list
            // instead.
            String oldSearchPrefix = mTagSearchPrefix;
            mTagSearchPrefix = hashtagPrefix.toString();
            mCaptionEdit.removeCallbacks(mUserSearchRequest);
            mCaptionEdit.removeCallbacks(mTagSearchRequest);

            if (!mTagSearchPrefix.isEmpty()
                    && !FeedClient.get().hasCachedMatchingTags(mTagSearchPrefix)) {
                if (oldSearchPrefix == null || mTagSearchPrefix.length() <= 1 ||
                        !mTagSearchPrefix.startsWith(oldSearchPrefix)) {
                    mTagSuggestionsFragment.clear();
                } else {
                    mTagSuggestionsFragment.filter(hashtagPrefix);
                }
                mCaptionEdit.postDelayed(mTagSearchRequest, 400);
            } else {
                showHashtagSuggestions();
            }
        }

        @Override
        public boolean requestMoreUsers() {
            // TODO implement user search with more matching results
            return false;
        }

        @Override
        public boolean requestMoreTags() {
            // TODO implement tag search with more matching results
            return false;
        }

        @Override
        public void cancelTextInput() {
            // A cancel leaves edit mode only when no suggestions are showing; with suggestions
            // visible it is ignored here and editing stays open.
            if (mCaptionEdit.hasFocus() && mSuggestionsContainer.getVisibility() != View.VISIBLE) {
                setEditCaptionEnabled(false);
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        // A rules dialog can outlive this fragment's recreation, and its listener is not restored,
        // so it is attached again here.
        CommunityRulesDialogFragment communityRulesFragment =
                (CommunityRulesDialogFragment) getFragmentManager().findFragmentByTag(CommunityRulesDialogFragment.TAG);
        if (communityRulesFragment != null) {
            communityRulesFragment.setListener(mCommunityRulesListener);
        }
        // The factories read the prefix field when a loader is created, so each restart searches
        // the latest text, not the text present at onStart.
        mUserSuggestionsFragment.setLoaderFactory(
                () -> new SearchUserLoader(getActivity(), mUserSearchPrefix));
        mUserSuggestionsFragment.registerStatusListener(this::onLoadUserFinished);
        // Choosing a user replaces the partly typed mention in the caption with that user.
        mUserSuggestionsFragment.setItemClickListener(item -> {
            mCaptionEdit.replaceMention(item);
            return true;
        });
        mTagSuggestionsFragment.setLoaderFactory(
                () -> new SearchTagLoader(getActivity(), mTagSearchPrefix));
        mTagSuggestionsFragment.registerStatusListener(this::onLoadTagFinished);
        // Choosing a tag replaces the partly typed hashtag with the tag's name.
        mTagSuggestionsFragment.setItemClickListener(item -> {
            mCaptionEdit.replaceHashtag(item.name);
            return true;
        });
    }

    @Override
    public void onStop() {
        // Closes any progress dialog that is still showing before the fragment stops.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
        }

        mProgressDialog = null;

        mUserSuggestionsFragment.unregisterStatusListener(this::onLoadUserFinished);
        mTagSuggestionsFragment.unregisterStatusListener(this::onLoadTagFinished);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards resume and pause so the editor can follow the fragment's lifecycle.
        mCaptionEdit.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mCaptionEdit.onPause();
    }

    /**
     * Entering edit mode only shows the overlay. Leaving it moves focus to the root view so the
     * editor's hasFocus turns false, hides the keyboard and suggestions, and resets tag state.
     * Both paths rebuild the menu, which swaps send and done and refreshes the title.
     */
    private void setEditCaptionEnabled(boolean enabled) {
        mShadowOverlay.setVisibility(enabled ? View.VISIBLE : View.GONE);

        if (!enabled) {
            mRootView.requestFocus();
            closeKeyboard();
            hideSuggestions();
            mCaptionEdit.resetEditingTag();
        }
        getActivity().invalidateOptionsMenu();
    }

    private void onLoadTagFinished(Loader loader) {
        onLoadFinished(((SearchTagLoader) loader).getSearchPrefix());
    }

    private void onLoadUserFinished(Loader loader) {
        onLoadFinished(((SearchUserLoader) loader).getSearchPrefix());
    }

    /**
     * Used by both the user and the tag loader. If the tag prefix has moved on since the load
     * began, the tag list is filtered to the current prefix; for example, a load for "sk" that
     * ends while the prefix is "ske" is narrowed to "ske".
     */
    private void onLoadFinished(String prefix) {
        if (!isAdded()) {
            return;
        }
        if (mTagSearchPrefix != null && !mTagSearchPrefix.equals(prefix)) {
            mTagSuggestionsFragment.filter(mTagSearchPrefix);
        }
    }

    /**
     * While text is being edited, the up arrow is hidden and the title is blank. Outside editing,
     * edit mode shows the edit-post title and a new post shows none.
     */
    private void updateTitle() {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        boolean isEditingText = mCaptionEdit != null && mCaptionEdit.hasFocus();
        actionBar.setDisplayHomeAsUpEnabled(!isEditingText);

        if (isEditingText || !isEditMode()) {
            actionBar.setTitle("");
        } else {
            actionBar.setTitle(R.string.sketch_edit_post_title);
        }
    }

    /**
     * Validity needs the encoded caption to be at most 255 characters with at most 15 hashtags.
     * The counter appears once the length is within 50 of the limit: 205 gives 255, not over, so
     * it stays hidden; 210 shows "210/255" in normal colour; 260 shows the exceeded colour and
     * disables send. It also shows or hides suggestions depending on whether a tag is being
     * edited.
     */
    private void updateUIState() {
        int commentLength = mCaptionEdit.getEncodedText().length();
        mIsValid = (commentLength <= 255 && mCaptionEdit.getHashtagCount() <= 15);
        getActivity().invalidateOptionsMenu();
        if (commentLength + 50 > 255) {
            Resources res = getResources();
            mLengthTextView.setText(res.getString(R.string.comment_length, commentLength, 255));
            int colorId = commentLength <= 255 ? R.color.comment_length_normal : R.color.comment_length_exceeded;
            mLengthTextView.setTextColor(ContextCompat.getColor(getActivity(), colorId));
            mLengthTextView.setVisibility(View.VISIBLE);
        } else {
            mLengthTextView.setVisibility(View.GONE);
        }
        if (mSuggestionsContainer != null) {
            if (mCaptionEdit.isEditingTag()) {
                showSuggestions();
            } else {
                hideSuggestions();
            }
        }
    }

    /**
     * Edit mode is decided by the mere presence of a feed item id in the arguments.
     */
    private boolean isEditMode() {
        return getArguments().getString(KEY_FEED_ITEM_ID) != null;
    }

    private void insertMention() {
        mCaptionEdit.insert("@");
        showKeyboard();
    }

    private void insertHashtag() {
        mCaptionEdit.insert("#");
        showKeyboard();
    }

    /**
     * Focusing the editor first makes it the soft input target, and the focus change also puts the
     * dialog into edit mode.
     */
    private void showKeyboard() {
        mCaptionEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) mAppContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mCaptionEdit, 0);
    }

    private void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) mAppContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mCaptionEdit.getWindowToken(), 0);
    }

    /**
     * The first time, the user list replaces whatever the suggestions container holds, which may
     * be the tag list. Pending transactions are run at once so the fragment is attached now;
     * committing tolerates state that is already saved, since this can run from a delayed
     * runnable. Once the list is attached, only its loader is restarted with the current prefix.
     */
    private void showMentionSuggestions() {
        showSuggestions();
        if (!mUserSuggestionsFragment.isAdded()) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.suggestions_container, mUserSuggestionsFragment, UserListFragment.TAG)
                    .commitAllowingStateLoss();
            getChildFragmentManager().executePendingTransactions();
        } else {
            mUserSuggestionsFragment.restartLoader(mUserSearchPrefix);
        }
    }

    /**
     * Same flow as mentions, using the tag list and the hashtag prefix.
     */
    private void showHashtagSuggestions() {
        showSuggestions();
        if (!mTagSuggestionsFragment.isAdded()) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.suggestions_container, mTagSuggestionsFragment, TagListFragment.TAG)
                    .commitAllowingStateLoss();
            getChildFragmentManager().executePendingTransactions();
        } else {
            mTagSuggestionsFragment.restartLoader(mTagSearchPrefix);
        }
    }

    /**
     * INVISIBLE keeps the layout space of the hidden view, so suggestions and tag buttons swap
     * places without the layout shifting.
     */
    private void showSuggestions() {
        mSuggestionsContainer.setVisibility(View.VISIBLE);
        mTagButtons.setVisibility(View.INVISIBLE);
    }

    private void hideSuggestions() {
        mSuggestionsContainer.setVisibility(View.INVISIBLE);
        mTagButtons.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int result, Intent data) {
        // Auth gets the first chance to handle the result; if it consumes it, the default handling
        // is skipped.
        if (Auth.onActivityResult(ActivityWrapper.of(this), requestCode, result, data)) {
            return;
        }

        super.onActivityResult(requestCode, result, data);
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        // Only the flags and the search prefixes are saved; the caption text is restored by the
        // editor's own view state.
        out.putBoolean(KEY_PUBLISH, mPublish);
        out.putString(KEY_PUBLISH_ID, mPublishId);
        out.putString(KEY_HASHTAG_SEARCH, mTagSearchPrefix);
        out.putString(KEY_USER_SEARCH, mUserSearchPrefix);

        super.onSaveInstanceState(out);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Analytics.sendEvent("share_dialog_result", "cancelled");
        super.onCancel(dialog);
    }

    /**
     * Returns true when the back press was used to close open suggestions, and false to let the
     * caller handle it as usual.
     */
    public boolean onBackPressed() {
        if (mSuggestionsContainer.getVisibility() == View.VISIBLE) {
            hideSuggestions();
            mCaptionEdit.resetEditingTag();
            return true;
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.share_to_feed_options, menu);
        MenuItem sendButton = menu.findItem(R.id.send);
        MenuItem doneButton = menu.findItem(R.id.done);

        // Send and done are mutually exclusive: done shows only while the caption has focus. In
        // edit mode, send is relabelled as update.
        boolean isEditingText = mCaptionEdit.hasFocus();
        sendButton.setVisible(!isEditingText);
        doneButton.setVisible(isEditingText);
        if (isEditMode()) {
            sendButton.setTitle(R.string.sketch_edit_post_update);
        }
        // The menu is rebuilt on every focus change, so the action bar title is refreshed along
        // with it.
        updateTitle();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Send is enabled only when the caption is within limits and any prefilled caption has
        // finished loading.
        menu.findItem(R.id.send).setEnabled(mIsValid && mIsLoaded);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.send:
                onSend();
                return true;
            case R.id.done:
                setEditCaptionEnabled(false);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Rules acceptance counts only when stored as explicitly true. Otherwise the rules dialog is
     * shown, reusing one already present under its tag so there are never two, and sending waits
     * for its onAccepted callback.
     */
    public void onSend() {
        if (Settings.getInstance().isExplicitlyTrue("community_rules_accepted")) {
            send();
        } else {
            FragmentManager fm = getFragmentManager();
            CommunityRulesDialogFragment communityRulesFragment =
                    (CommunityRulesDialogFragment)
                            fm.findFragmentByTag(CommunityRulesDialogFragment.TAG);
            if (communityRulesFragment == null) {
                communityRulesFragment = CommunityRulesDialogFragment.newInstance(false);
                fm.beginTransaction()
                        .add(communityRulesFragment, CommunityRulesDialogFragment.TAG)
                        .commit();
            }
            communityRulesFragment.setListener(mCommunityRulesListener);
        }
    }

    /**
     * Does nothing until the caption has loaded, and shows a toast when the network is down. The
     * analytics event is sent before the limit check, so an over-long caption is counted but never
     * delivered. The collab switch is passed as allowJoin.
     */
    private void send() {
        if (!mIsLoaded) {
            return;
        }
        if (!Network.isAvailable(getActivity())) {
            Network.showNotAvailableToast(getActivity());
            return;
        }
        Analytics.sendEvent("share_dialog_result",
                isEditMode() ? "update feed item" : "send to feed");

        // The limit is checked again on the caption encoded here from the editor's text, not on
        // the value updateUIState measured.
        String encodedComment = TagUtils.encodeUserTags(getActivity(), mCaptionEdit.getText());
        if (encodedComment.length() > 255) {
            return;
        }
        if (mListener != null) {
            mListener.onSend(encodedComment,
                    mCollabSwitch.isChecked(), mAllowExportSwitch.isChecked());
        }
    }

    /**
     * loads the preview thumbnail, center-cropped to a square
     * @param size side length of the cropped preview image
     */
    private void retrievePreviewImageThumbnail(final Activity activity, final int size) {
        // Uses the shared in-memory image cache; the processor crops non-null bitmaps to size by
        // size and passes null through.
        ImageLoader.builder(mAppContext)
                .withMemoryCache(GlobalFutureImageCache.getInstance())
                .withProcessor(new ImageLoader.BitmapProcessor() {
                    @Override
                    public Bitmap process(Bitmap bmp) {
                        return bmp != null ? ImageUtils.getCenterCroppedBitmap(bmp, size, size) : null;
                    }
                })
                .build()
                .load(null, mThumbUri, new CachedLoader.LoaderListener<Bitmap>() {
                    @Override
                    public void onLoadResult(Bitmap bitmap) {
                        // The load can finish after the activity is finishing or destroyed; in
                        // that case the bitmap is not set.
                        if (!activity.isFinishing() && !activity.isDestroyed()) {
                            mFeedPreview.setImageBitmap(bitmap);
                        }
                    }
        });
    }

    /**
     * Receives the encoded caption, whether others may join (the collab switch) and whether image
     * export is allowed.
     */
    public interface PublishDialogListener {
        void onSend(String caption, boolean allowJoin, boolean allowImageExport);
    }
}
