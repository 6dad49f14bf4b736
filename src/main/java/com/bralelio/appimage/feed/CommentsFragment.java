/*
 * Shows the comments of one feed sketch in a list, with the sketch caption as a header, and lets
 * the user post, delete, copy and reply to comments and block or unblock commenters. Comments come
 * from the paged CommentsLoader under loader id 0. Its load callback feeds the adapter, the set of
 * known users and the caption header, and scrolling near the top asks that loader for the next
 * page. User actions are not run directly: Auth.withLogin hands an action code plus text to the
 * data fragment, and mDataListener then runs postComment, deleteComment or the block calls. Each
 * resulting future is also stored on the data fragment so that onActivityCreated can attach its
 * callback again after recreation, and each callback clears the action and forces a reload on
 * success.
 */
package com.bralelio.appimage.feed;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.block.Block;
import com.bralelio.appimage.block.BlockUserDialogFragment;
import com.bralelio.appimage.collaboration.CollabServer;
import com.bralelio.appimage.configuration.Constants;
import com.bralelio.appimage.login.ActivityWrapper;
import com.bralelio.appimage.login.Auth;
import com.bralelio.appimage.login.SyncSettingsHelper;
import com.bralelio.appimage.preview.FeedPreviewSketchItem;
import com.bralelio.appimage.profile.SearchUserLoader;
import com.bralelio.appimage.utils.CollectionUtils;
import com.bralelio.appimage.utils.GlobalFutureImageCache;
import com.bralelio.appimage.utils.GlobalImageFileCache;
import com.bralelio.appimage.utils.ImageLoader;
import com.bralelio.appimage.utils.Network;
import com.bralelio.appimage.utils.SketchFuture;
import com.bralelio.appimage.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * Fragment that displays the comments for a feed item.
 */
public class CommentsFragment extends Fragment {
    public static final String TAG = "CommentsFragment";
    /**
     * Action codes passed through the data fragment and dispatched in mDataListener.onAction.
     */
    private static final int ACTION_POST = 1;
    private static final int ACTION_DELETE = 2;
    private static final int ACTION_BLOCK = 3;
    private static final int ACTION_UNBLOCK = 4;

    private static final String KEY_COMMENT_TEXT = "comment_text";
    private static final String KEY_PREVIOUS_COMMENT_TEXT = "previous_comment_text";
    private static final String KEY_FEED_ID = "feed_id";
    private static final String KEY_ITEM = "item";
    private static final String KEY_COMMENT_TIMESTAMPS = "comment_timestamps";
    private static final String KEY_COMMENT_TIMESTAMP_INDEX = "comment_timestamp_index";
    /**
     * Search loader ids; the comment loader uses id 0, so these must stay distinct from it and
     * from each other.
     */
    private static final int USER_LOADER_ID = 1;
    private static final int TAG_LOADER_ID = 2;
    /**
     * Size of the post-time ring buffer: at most this many posts may be accepted within any
     * one-minute window, see commentAllowed.
     */
    private static final int NBR_COMMENTS_PER_MIN = 4;
    /**
     * onScroll asks for the next page while the first visible list position is below this value,
     * that is, near the top of the list.
     */
    private static final int NEXT_PAGE_THRESHOLD = 15;

    private SwipeRefreshLayout mRefresh;
    private ListView mList;
    private View mCommentFooter;
    private TextView mLengthTextView;
    private TextView mHeader;
    private CommentEditText mInput;
    private View mPostButton;

    /**
     * Text of the post in flight; it is put back into the input if the post fails and becomes
     * mPreviousCommentText if it succeeds.
     */
    private CharSequence mCommentText;
    /**
     * Last successfully posted text; postComment refuses an identical follow-up post.
     */
    private CharSequence mPreviousCommentText;
    private ImageLoader mImageLoader;
    private CommentsAdapter mAdapter;
    private FeedClient.Feed mFeed;
    private FeedId mFeedId;
    private FeedPreviewSketchItem mFeedItem;
    private CommentsActivity.DataFragment mData;
    private boolean mShowKeyboard;
    /**
     * True only when there was no saved state, and only until the first comment load finishes;
     * that load scrolls to the end of the list.
     */
    private boolean mFirstStart;
    private View mProgress;

    /**
     * Set when the loader accepted a next-page request; it blocks further requests and makes
     * onLoadFinished keep the scroll position.
     */
    private boolean mLoadingNextPage;
    private Context mAppContext;
    /**
     * Ring buffer of recent post times written by addCommentTime; mCommentTimeStampIndex always
     * points at the oldest of them.
     */
    private long[] mCommentTimeStamp = new long[NBR_COMMENTS_PER_MIN];
    private int mCommentTimeStampIndex = 0;

    /**
     * The keyboard flag goes into a field, not the arguments, so an instance the system rebuilds
     * from its arguments starts with it false.
     */
    public static CommentsFragment newInstance(FeedId feedId, FeedPreviewSketchItem item,
            boolean showKeyboard) {
        CommentsFragment fragment = new CommentsFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_FEED_ID, feedId);
        args.putParcelable(KEY_ITEM, item);
        fragment.setArguments(args);
        fragment.mShowKeyboard = showKeyboard;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // The application context is kept for toasts and network checks that may run in callbacks
        // after the fragment is detached.
        mAppContext = getActivity().getApplicationContext();
        Bundle args = getArguments();
        mFeedItem = args.getParcelable(KEY_ITEM);
        mFeedId = args.getParcelable(KEY_FEED_ID);
        mImageLoader = ImageLoader.builder(mAppContext)
                .withMemoryCache(GlobalFutureImageCache.getInstance())
                .withFileCache(GlobalImageFileCache.getInstance(mAppContext))
                .build();
        mFeed = FeedClient.get().asFeed(mFeedId);
        mAdapter = new CommentsAdapter(mImageLoader);
        mFirstStart = savedState == null;

        // Comment loader id 0; the refresh handler, the scroll handler and the result callbacks
        // all look it up with getLoader(0).
        getLoaderManager().initLoader(0, null, mLoaderCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState) {
        View root = inflater.inflate(R.layout.comments_fragment, parent, false);

        mRefresh = (SwipeRefreshLayout) root.findViewById(R.id.swipe_refresh);
        mList = (ListView) root.findViewById(R.id.comments_list);
        mLengthTextView = (TextView) root.findViewById(R.id.content_length);
        mInput = (CommentEditText) root.findViewById(R.id.comments_text);
        mPostButton = root.findViewById(R.id.comments_post_button);

        mRefresh.setColorSchemeResources(R.color.colorAccent);
        // Pull to refresh forces a full reload: CommentsLoader.onForceLoad drops the cached list
        // and token because no next-page request has set its skip flag.
        mRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Analytics.sendEvent("pull_to_refresh", "comments");
                if (Network.isAvailable(getActivity())) {
                    getLoaderManager().getLoader(0).forceLoad();
                } else {
                    mRefresh.setRefreshing(false);
                    Network.showNotAvailableToast(getActivity());
                }
            }
        });

        // Posting is deferred: the text is captured now and handed to the data fragment as
        // ACTION_POST inside Auth.withLogin, and mDataListener then calls postComment.
        mPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CharSequence comment = mInput.getText();
                Auth.withLogin(ActivityWrapper.of(CommentsFragment.this), new Runnable() {
                    @Override
                    public void run() {
                        mData.setAction(ACTION_POST, comment);
                    }
                }, "comments_post_comment");
            }
        });

        mInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Only the keyboard's send action posts; returning false leaves every other action
                // to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    final CharSequence comment = mInput.getEditableText();
                    Auth.withLogin(ActivityWrapper.of(CommentsFragment.this), new Runnable() {
                        @Override
                        public void run() {
                            mData.setAction(ACTION_POST, comment);
                        }
                    }, "comments_send_comment");
                    return true;
                }
                return false;
            }
        });
        mInput.setSuggestionsAdapter(new UserSuggestionsAdapter(mImageLoader));
        mInput.setCallback(new CommentEditText.CommentEditorCallback() {
            @Override
            public void onTextChanged() {
                // The 600 limit applies to the encoded text, with user tags encoded, so the count
                // can differ from the visible length.
                int length = mInput.getEncodedText().length();

                mPostButton.setEnabled(length > 0 && length <= 600);

                // Update the text length if the user is about to exceed the allowed limit
                if (length + 50 > 600) {
                    // The counter appears once the length exceeds 550. At 560 it shows 560 of 600
                    // in the normal color and posting stays enabled; at 610 it uses the exceeded
                    // color and the post button is disabled.
                    Resources res = getResources();
                    mLengthTextView.setText(res.getString(R.string.comment_length,
                            length, 600));
                    mLengthTextView.setTextColor(res.getColor(length <= 600
                            ? R.color.comment_length_normal : R.color.comment_length_exceeded));
                    mLengthTextView.setVisibility(View.VISIBLE);
                } else {
                    mLengthTextView.setVisibility(View.GONE);
                }
            }

            @Override
            public void requestMatchingUsers(CharSequence text) {
                Bundle args = new Bundle();
                args.putString("filter", text.toString());

                // restartLoader discards the previous search, so only results for the newest
                // filter text reach the suggestions.
                getLoaderManager().restartLoader(USER_LOADER_ID, args, mSearchUserLoaderCallbacks);
            }

            @Override
            public boolean requestMoreUsers() {
                // Returns false when no user search has started yet or the loader reports no
                // further page.
                SearchUserLoader loader = (SearchUserLoader) (Object) getLoaderManager().getLoader(USER_LOADER_ID);
                return loader != null && loader.loadNextPage();

            }

            @Override
            public void requestMatchingTags(CharSequence text) {
                Bundle args = new Bundle();
                args.putString("filter", text.toString());

                getLoaderManager().restartLoader(TAG_LOADER_ID, args, mSearchTagLoaderCallbacks);
            }

            @Override
            public boolean requestMoreTags() {
                SearchTagLoader loader = (SearchTagLoader) (Object) getLoaderManager().getLoader(TAG_LOADER_ID);
                return loader != null && loader.loadNextPage();
            }

            @Override
            public void cancelTextInput() {
            }
        });
        mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Show the caption options menu if the user long pressed on the caption
                int headerCount = mList.getHeaderViewsCount();
                // Header positions cover both the caption row and the progress row; each opens the
                // caption menu, which shows nothing for an empty caption.
                if (headerCount > 0 && position < headerCount) {
                    showCaptionOptionsMenu(mFeedItem.title);
                    return true;
                } // else, show the comment options menu
                // Footer rows (the pending comment preview) give null and are ignored, but the
                // long press is still consumed.
                Comment comment = getCommentFromList(position);
                if (comment != null) {
                    showCommentOptionsMenu(comment);
                }
                return true;
            }
        });

        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Starts true because a freshly shown list is at its top.
            boolean mOnTop = true;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Refresh is enabled again only when scrolling stops at the top, so scrolling back
                // through the top does not start a pull.
                if (scrollState == SCROLL_STATE_IDLE) {
                    if (mOnTop) {
                        // At top of the list
                        mRefresh.setEnabled(true);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // At the top means no rows at all, or a first row starting at or below the list's
                // top edge; visibleItemCount is tested first so getChildAt(0) is never read on an
                // empty list.
                mOnTop = visibleItemCount == 0 ||
                        (firstVisibleItem == 0 && view.getChildAt(0).getY() >= 0);
                if (!mOnTop) {
                    // Not at top of the list, disable SwipeRefreshLayout
                    mRefresh.setEnabled(false);
                    // If it look like the user is approaching the last loaded comment, try loading
                    // the next page
                    if (firstVisibleItem < NEXT_PAGE_THRESHOLD && !mLoadingNextPage) {
                        CommentsLoader loader =
                                (CommentsLoader) (Object) getLoaderManager().getLoader(0);
                        if (loader != null) {
                            // loadNextPage returns false when there is no next-page token, so the
                            // flag and spinner are set only for a real request; onLoadFinished
                            // clears the flag.
                            if (loader.loadNextPage()) {
                                mLoadingNextPage = true;
                                mProgress.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        });

        // Two header views precede the adapter rows, the caption text and the progress row, so
        // list positions are offset by the header count.
        View header = inflater.inflate(R.layout.comments_list_header, mList, false);
        mHeader = (TextView) header.findViewById(R.id.comments_header);

        View progressHeader = inflater.inflate(R.layout.comments_list_progress_header, mList, false);
        mProgress = progressHeader.findViewById(R.id.progress);

        mList.addHeaderView(header);
        mList.addHeaderView(progressHeader);
        mList.setAdapter(mAdapter);

        if (mShowKeyboard) {
            mInput.requestFocus();
        }

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        // A dialog restored after recreation still points at the previous fragment instance, so
        // each dialog found by tag is given this instance's listener.
        DeleteCommentDialogFragment dialog = (DeleteCommentDialogFragment)
                getFragmentManager().findFragmentByTag(DeleteCommentDialogFragment.TAG);
        if (dialog != null) {
            dialog.setListener(mDeleteCommentListener);
        }
        CommentOptionsDialogFragment optionsDialog = (CommentOptionsDialogFragment)
                getFragmentManager().findFragmentByTag(CommentOptionsDialogFragment.TAG);
        if (optionsDialog != null) {
            optionsDialog.setListener(mCommentOptionsListener);
        }
        CaptionOptionsDialogFragment captionOptionsDialog = (CaptionOptionsDialogFragment)
                getFragmentManager().findFragmentByTag(CaptionOptionsDialogFragment.TAG);
        if (captionOptionsDialog != null) {
            captionOptionsDialog.setListener(mCaptionOptionsListener);
        }
        BlockUserDialogFragment blockUserDialog = (BlockUserDialogFragment)
                getFragmentManager().findFragmentByTag(BlockUserDialogFragment.TAG);
        if (blockUserDialog != null) {
            blockUserDialog.setListener(mBlockUserListener);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        // The data fragment must already be registered under its tag; mData is used without a null
        // check here and in every action.
        mData = (CommentsActivity.DataFragment) getFragmentManager()
                .findFragmentByTag(CommentsActivity.DataFragment.TAG);

        if (savedState != null) {
            mCommentText = savedState.getCharSequence(KEY_COMMENT_TEXT, null);
            mPreviousCommentText = savedState.getCharSequence(KEY_PREVIOUS_COMMENT_TEXT, null);
            // Restoring the post times and ring index keeps the rate limit in force across
            // recreation.
            mCommentTimeStamp = savedState.getLongArray(KEY_COMMENT_TIMESTAMPS);
            mCommentTimeStampIndex = savedState.getInt(KEY_COMMENT_TIMESTAMP_INDEX, 0);
        }
        mData.setListener(mDataListener);

        // Operations still pending from a previous instance get this instance's callbacks so their
        // results reach the new views.
        if (mData.postedComment != null) {
            mData.postedComment.then(mPostCommentCallback);
        }
        if (mData.deletedComment != null) {
            mData.deletedComment.then(mDeleteCommentCallback);
        }
        if (mData.blockedUser != null) {
            mData.blockedUser.then(mBlockUserCallback);
        }
        if (mData.unblockedUser != null) {
            mData.unblockedUser.then(mUnblockUserCallback);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putCharSequence(KEY_COMMENT_TEXT, mCommentText);
        outState.putCharSequence(KEY_PREVIOUS_COMMENT_TEXT, mPreviousCommentText);
        outState.putLongArray(KEY_COMMENT_TIMESTAMPS, mCommentTimeStamp);
        outState.putInt(KEY_COMMENT_TIMESTAMP_INDEX, mCommentTimeStampIndex);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Auth gets the first chance to consume the result of its login flow; other results go to
        // the default handling.
        if (!Auth.onActivityResult(ActivityWrapper.of(this), requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mInput.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mInput.onPause();
    }

    /**
     * Runs its checks in order and returns quietly on each failure except a missing network, which
     * shows a toast.
     */
    private void postComment(CharSequence comment) {
        if (StringUtils.isEmpty(comment)) {
            return;
        }
        // The comparison is against the previous successful post only, so retrying a post that
        // failed is allowed.
        if (StringUtils.isNotEmpty(mPreviousCommentText) &&
                comment.toString().contentEquals(mPreviousCommentText)) {
            // Don't post the same comment twice in a row
            return;
        }
        // Don't post more than four comments a minute
        if (!commentAllowed()) {
            return;
        }
        if (!Network.isAvailable(mAppContext)) {
            Network.showNotAvailableToast(mAppContext);
            return;
        }
        // The text sent is built from the live input with user tags encoded by TagUtils, not from
        // the comment argument, which is used only for the preview and retry.
        Editable editable = mInput.getEditableText();
        if (editable != null) {
            String encodedComment = TagUtils.encodeUserTags(getActivity(), editable);

            if (mInput.getEncodedText().length() > 600) {
                // The post button is disabled if the text is too long. Just return to be safe.
                return;
            }

            // The input is cleared and posting disabled until mPostCommentCallback re-enables it;
            // the preview footer stands in for the comment until the reload removes it.
            mInput.setText("");
            mPostButton.setEnabled(false);
            mCommentText = comment;
            showCommentPreview(comment);

            SketchFuture<FeedClient.Result> postedComment =
                    mFeed.postComment(mFeedItem.uuid, encodedComment);
            postedComment.then(mPostCommentCallback);
            // Stored on the data fragment so that a recreated fragment can attach
            // mPostCommentCallback again.
            mData.postedComment = postedComment;
            Analytics.sendEvent("comment", "post_comment");
        }
    }

    /**
     * Adds a disabled copy of the pending comment as a list footer, with collaboration and feed
     * links linkified; nothing is added while a preview already exists or the fragment has no
     * activity.
     */
    private void showCommentPreview(CharSequence commentText) {
        Activity activity = getActivity();

        if (mCommentFooter == null && activity != null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            View comment = inflater.inflate(R.layout.comments_list_row, mList, false);
            TextView text = (TextView) comment.findViewById(R.id.comment_row_text);
            text.setText(commentText);

            Linkify.addLinks(text, Constants.COLLABORATION_URL_PATTERN, null);
            Linkify.addLinks(text, Constants.FEED_URL_PATTERN, null);
            text.setEnabled(false);

            comment.setEnabled(false);
            mCommentFooter = comment;
            mList.addFooterView(mCommentFooter);
            mList.smoothScrollToPosition(mList.getCount());
        }
    }

    /**
     * The field is cleared before the view is removed, so a repeated call does nothing.
     */
    private void removeCommentPreview() {
        if (mCommentFooter != null && getActivity() != null) {
            View preview = mCommentFooter;
            mCommentFooter = null;
            mList.removeFooterView(preview);
        }
    }

    /**
     * Empty ids are ignored; without network only a toast is shown and nothing is stored on the
     * data fragment.
     */
    private void deleteComment(String commentId) {
        if (StringUtils.isNotEmpty(commentId)) {
            if (Network.isAvailable(mAppContext)) {
                SketchFuture<Boolean> deletedComment =
                        mFeed.deleteComment(mFeedItem.uuid, commentId);
                deletedComment.then(mDeleteCommentCallback);
                mData.deletedComment = deletedComment;
                Analytics.sendEvent("comment", "remove_comment");
            } else {
                Network.showNotAvailableToast(mAppContext);
            }
        }
    }

    /**
     * With 2 headers, 10 comments and a preview footer the count is 13: positions 0 and 1 are
     * headers, 12 is greater than 13 - 1 - 1 = 11 and so is the footer, and position 5 maps to
     * adapter item 3.
     */
    private Comment getCommentFromList(int position) {
        boolean isHeader = position < mList.getHeaderViewsCount();
        boolean isFooter = position > (mList.getCount() - mList.getFooterViewsCount() - 1);

        if (isHeader || isFooter) {
            return null;
        }
        return mAdapter.getItem(position - mList.getHeaderViewsCount());
    }

    private void showCommentOptionsMenu(Comment comment) {
        String userId = SyncSettingsHelper.getUserId();
        // Delete is offered to the comment's author and to the sketch owner; block or unblock only
        // to a logged-in sketch owner on someone else's comment.
        boolean showDelete = StringUtils.isNotEmpty(userId) && (userId.equals(comment.user.id) ||
                userId.equals(mFeedItem.userId));
        boolean showBlockedUser = StringUtils.isNotEmpty(userId) && userId.equals(mFeedItem.userId)
                && !userId.equals(comment.user.id) && Auth.isLoggedIn(mAppContext);

        Block.Type blockUserType = Block.Type.NONE;
        if (showBlockedUser) {
            // The choice between unblock and block follows the comment author's current blocked
            // flag from the last load.
            blockUserType = comment.user.blocked ? Block.Type.UNBLOCK : Block.Type.BLOCK;
        }

        CommentOptionsDialogFragment dialog = CommentOptionsDialogFragment.newInstance(comment.id,
                showDelete, blockUserType);
        dialog.setListener(mCommentOptionsListener);
        dialog.show(getFragmentManager(), CommentOptionsDialogFragment.TAG);
    }

    private void showCaptionOptionsMenu(String captionText) {
        if (StringUtils.isNotEmpty(captionText)) {
            CaptionOptionsDialogFragment optionsDialog =
                    CaptionOptionsDialogFragment.newInstance(captionText);
            optionsDialog.setListener(mCaptionOptionsListener);
            optionsDialog.show(getFragmentManager(), CaptionOptionsDialogFragment.TAG);
        }
    }

    /**
     * Replying tags the comment's author in the input, focuses it and toggles the soft keyboard;
     * unknown ids do nothing.
     */
    private void reply(String commentId) {
        Comment comment = mAdapter.getItem(commentId);
        if (comment != null) {
            mInput.addUserTag(comment.user);
            mInput.requestFocus();

            InputMethodManager manager = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    private void copy(String commentText) {
        ClipboardManager clipboard = (ClipboardManager)
                getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard entry is labelled with the app name string.
        String commentCopyLabel = getResources().getString(R.string.sketch_launcher_app_name_txt);

        clipboard.setPrimaryClip(ClipData.newPlainText(commentCopyLabel, commentText));
    }

    private void addCommentTime() {
        // Overwrites the oldest slot with the current time and advances the index modulo four, so
        // the index again points at the oldest of the last four post times.
        mCommentTimeStamp[mCommentTimeStampIndex] = System.currentTimeMillis();
        ++mCommentTimeStampIndex;
        if (mCommentTimeStampIndex == NBR_COMMENTS_PER_MIN) {
            mCommentTimeStampIndex = 0;
        }
    }

    private boolean commentAllowed() {
        // Posts at 0 s, 10 s, 20 s and 30 s fill all four slots and wrap the index to slot 0; at
        // 40 s, 40 - 0 is not over a minute, so the post is refused, and at 61 s it is allowed.
        // Unfilled slots keep their initial value, far in the past.
        return System.currentTimeMillis() - mCommentTimeStamp[mCommentTimeStampIndex] >
                TimeUnit.MINUTES.toMillis(1);
    }

    private final LoaderManager.LoaderCallbacks<PagedList<Comment>> mLoaderCallback =
            new LoaderManager.LoaderCallbacks<PagedList<Comment>>() {
        @Override
        public Loader<PagedList<Comment>> onCreateLoader(int id, Bundle args) {
            // A new loader is created for this sketch's id; it is cached by the LoaderManager
            // under id 0.
            return new CommentsLoader(getActivity(), mFeedId, mFeedItem.uuid);
        }

        @Override
        public void onLoadFinished(Loader<PagedList<Comment>> loader, PagedList<Comment> data) {
            // Collect the users of the loaded comments
            if (data != null) {
                // Users with a null name are skipped because mCommentUsers orders and compares by
                // name.
                for (Comment comment : data) {
                    if (comment.user != null && comment.user.name != null) {
                        mCommentUsers.add(comment.user);
                    }
                }
            }
            mInput.setUsers(mCommentUsers);
            // The first visible position is read before the adapter changes, for the next-page
            // correction below.
            int scrollPosition = mList.getFirstVisiblePosition();
            int itemCount = 0;
            if (mLoadingNextPage) {
                // Remember the top of list item counts (not including the header view) so that
                // it is possible to correctly set the list scroll position after loading a new
                // page
                itemCount = mList.getCount() - mList.getHeaderViewsCount();
            }
            // The adapter receives the comments together with the known users, which it uses for
            // the caption tags read back below.
            mAdapter.setData(data, mCommentUsers);

            mHeader.setText(TagUtils.formatTags(mFeedItem.title, mAdapter.getUsers(),
                    mCaptionTagClickListener));
            mHeader.setMovementMethod(LinkMovementMethod.getInstance());
            mHeader.setFocusable(false);
            mHeader.setFocusableInTouchMode(false);
            // A first load or a normal reload scrolls to the last row; only a next-page load keeps
            // the view in place.
            if (mFirstStart) {
                mList.setSelection(mList.getCount());
            } else if (mLoadingNextPage && data != null) {
                // Keep the previously visible comments in place after the new page was added
                int position =
                    (data.size() - itemCount) + scrollPosition;

                // Keeps the same comments in view after older ones were merged above them. For
                // example, with 20 comments shown (itemCount 20), 40 delivered and a first visible
                // position of 3, which already counts the headers, the selection becomes 20 + 3 = 23.
                mList.setSelection(position);
            } else {
                mList.setSelection(mList.getCount());
            }
            mFirstStart = false;
            mLoadingNextPage = false;
            mRefresh.setRefreshing(false);

            // A successful post triggers a reload, so the preview footer is dropped once the real
            // list is shown.
            removeCommentPreview();

            Activity activity = getActivity();
            // Reports the total comment count and the item back to the calling activity.
            if (activity != null && data != null) {
                Intent result = new Intent();
                result.putExtra("new_comment_count", data.getTotalCount());
                result.putExtra("preview_item", mFeedItem);
                activity.setResult(Activity.RESULT_OK, result);
            }
            // Collects ids of the sketch owner and of users tagged in the caption or comments that
            // are not yet in mCommentUsers, so their names can be fetched.
            Set<String> userIds = new HashSet<String>();
            if (data != null) {
                // Add the owner of the sketch
                userIds.add(mFeedItem.userId);

                // Add the users that are tagged in the sketch caption
                userIds.addAll(TagUtils.parseUserTags(mFeedItem.title));

                // Add users that are tagged in comments
                for (Comment comment : data) {
                    userIds.addAll(TagUtils.parseUserTags(comment.text));
                }
                // Skip users that are already known
                for (CollabServer.User user : mCommentUsers) {
                    if (!TextUtils.isEmpty(user.id)) {
                        userIds.remove(user.id);
                    }
                }
            }
            // The progress row is hidden only after this lookup returns, or at once when nothing
            // needs fetching.
            if (userIds.size() > 0) {
                FeedClient.get().getUsers(userIds).then(new SketchFuture.ResultListener<List<CollabServer.User>>() {
                    @Override
                    public void onResult(List<CollabServer.User> users) {
                        // The fragment may have been detached while the request ran, in which case
                        // the views are left alone.
                        if (!isAdded()) {
                            return;
                        }
                        mProgress.setVisibility(View.GONE);

                        if (users == null) {
                            return;
                        }
                        for (CollabServer.User user : users) {
                            if (user.name != null) {
                                mCommentUsers.add(user);
                            }
                        }
                        mAdapter.setUsers(mCommentUsers);
                        mInput.setUsers(mCommentUsers);
                        // Reformat and possibly add links to user names
                        mHeader.setText(TagUtils.formatTags(mFeedItem.title, mAdapter.getUsers(),
                                mCaptionTagClickListener));
                    }
                });
            } else {
                mProgress.setVisibility(View.GONE);
            }
        }

        @Override
        public void onLoaderReset(Loader<PagedList<Comment>> loader) {
            // Clearing the adapter releases the loader's list when the loader is reset.
            mAdapter.setData(null, null);
        }
    };

    private final CommentsActivity.DataFragment.DataListener mDataListener =
            new CommentsActivity.DataFragment.DataListener() {
        @Override
        public void onAction(int action, CharSequence data) {
            // An action with empty text does nothing.
            if (StringUtils.isEmpty(data)) {
                return;
            }
            switch (action) {
                case ACTION_POST:
                    postComment(data);
                    break;
                case ACTION_DELETE:
                    deleteComment(data.toString());
                    break;
                case ACTION_BLOCK:
                    // Block and unblock futures are kept on the data fragment like posts and
                    // deletes, so a recreated fragment can reattach their callbacks.
                    mData.blockedUser = Block.blockUser(mAppContext, data.toString(),
                            mBlockUserCallback);
                    break;
                case ACTION_UNBLOCK:
                    mData.unblockedUser = Block.unblockUser(mAppContext, data.toString(),
                            mUnblockUserCallback);
                default:
                    break;
            }
        }
    };

    private final SketchFuture.ResultListener<FeedClient.Result> mPostCommentCallback =
            new SketchFuture.ResultListener<FeedClient.Result>() {
        @Override
        public void onResult(FeedClient.Result result) {
            // View state is touched only while attached; the failure toast below uses the
            // application context and is shown even when detached.
            if (isAdded()) {
                mData.clearAction();
                mData.postedComment = null;
                mPostButton.setEnabled(true);

                if (result.success) {
                    if (StringUtils.isNotEmpty(mCommentText)) {
                        mPreviousCommentText = mCommentText;
                    }
                    // Only successful posts count toward the per-minute limit.
                    addCommentTime();
                    // Reload all comments and remove the preview
                    getLoaderManager().getLoader(0).forceLoad();
                } else {
                    removeCommentPreview();
                    if (StringUtils.isNotEmpty(mCommentText)) {
                        // Restore the comment as input so that the user can attempt
                        // to repost
                        Editable text = mInput.getEditableText();
                        if (text != null) {
                            text.clear();
                            text.append(mCommentText);
                            // The restored text is selected in full so the user can resend it or
                            // replace it.
                            mInput.setSelection(0, mCommentText.length());
                        }
                    }
                }
            }
            if (!result.success) {
                // Error code 403 gets the blocked message; every other failure, including one with
                // no error object, gets the generic one.
                if (result.error != null && result.error.getErrorCode() == 403) {
                    // The user is currently blocked
                    Toast.makeText(mAppContext, R.string.user_blocked_comment,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mAppContext, R.string.add_comment_failed,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Loads a sketch's comments, one page at a time, and keeps the merged list so that later pages
     * are appended to it. A plain forced load starts again from the first page; loadNextPage
     * instead requests a load that fetches the page after the stored token.
     */
    private static class CommentsLoader extends AsyncTaskLoader<PagedList<Comment>> {
        private final FeedClient.Feed mServer;
        private final String mPublishId;
        /**
         * Last delivered list; onStartLoading reuses it and the next page is appended to it.
         */
        private PagedList<Comment> mComments;
        /**
         * Token for the page after the last one loaded; null or empty means there are no more
         * pages.
         */
        private String mNextToken;
        /**
         * Set by a load that had no network, so the toast is shown when the result is delivered on
         * the main thread.
         */
        private boolean mShowNoNetworkToast;
        /**
         * Set by loadNextPage so that the following forced load keeps mComments and mNextToken
         * instead of starting over.
         */
        private boolean mSkipResetOnForceReload;

        public CommentsLoader(Context context, FeedId feedId, String publishId) {
            super(context);
            mPublishId = publishId;
            mServer = FeedClient.get().asFeed(feedId);
        }

        @Override
        protected void onStartLoading() {
            // A cached list is delivered at once; a load follows only if content changed while
            // stopped or nothing is cached yet.
            if (mComments != null) {
                deliverResult(mComments);
            }
            if (takeContentChanged() || mComments == null) {
                forceLoad();
            }
        }

        @Override
        public void deliverResult(PagedList<Comment> data) {
            // Caching the delivered data here means a null result also clears the cache, so the
            // next start reloads.
            mComments = data;
            if (mShowNoNetworkToast) {
                mShowNoNetworkToast = false;
                Network.showNotAvailableToast(getContext());
            }

            super.deliverResult(data);
        }

        /**
         * Forced loads from the fragment (refresh, post, delete, block) start again from the first
         * page; the skip flag is cleared after one use either way.
         */
        @Override
        protected void onForceLoad() {
            super.onForceLoad();
            if (!mSkipResetOnForceReload) {
                mComments = null;
                mNextToken = null;
            }
            mSkipResetOnForceReload = false;
        }

        @Override
        protected void onReset() {
            super.onReset();
            mComments = null;
            mNextToken = null;
        }

        /**
         * onContentChanged starts a load at once while the loader is started, otherwise at the
         * next start; the skip flag makes that load continue from mNextToken.
         */
        public boolean loadNextPage() {
            if (StringUtils.isNotEmpty(mNextToken)) {
                mSkipResetOnForceReload = true;
                onContentChanged();
                return true;
            }
            return false;
        }

        /**
         * With 20 comments cached and a token, a next page of 20 with total count -1 gives a
         * combined list of 40 and a total of 40; the merged list is then sorted by createdDate.
         */
        @Override
        public PagedList<Comment> loadInBackground() {
            PagedList<Comment> comments = null;
            if (Network.isAvailable(getContext())) {
                if (StringUtils.isNotEmpty(mNextToken)) {
                    comments = mServer.loadMoreComments(mNextToken);
                    if (comments != null) {
                        mNextToken = comments.getNextToken();
                        if (mComments != null) {
                            List<Comment> combinedComments = new ArrayList<Comment>(mComments.size() + comments.size());
                            combinedComments.addAll(mComments);
                            combinedComments.addAll(comments);
                            int totalCount = comments.getTotalCount();
                            if (totalCount < 0) {
                                // A negative total from the server is replaced by the combined
                                // size.
                                totalCount = combinedComments.size();
                            }
                            comments = new PagedList<Comment>(combinedComments, comments.getNextToken(),
                                    totalCount);
                        }
                    } else {
                        // When the next page fails, the first page is loaded instead and replaces
                        // the merged list.
                        comments = mServer.loadComments(mPublishId);
                        if (comments != null) {
                            mNextToken = comments.getNextToken();
                        }
                    }
                } else {
                    comments = mServer.loadComments(mPublishId);
                    if (comments != null) {
                        mNextToken = comments.getNextToken();
                    }
                }
                if (comments != null) {
                    // Sorting by createdDate puts merged pages and the first page in one
                    // consistent order, whatever order the server returned.
                    Collections.sort(comments, new Comparator<Comment>() {
                        @Override
                        public int compare(Comment a, Comment b) {
                            return CollectionUtils.compare(a.createdDate, b.createdDate);
                        }
                    });
                }
            } else {
                // Without network the result is null and the toast is deferred to deliverResult.
                mShowNoNetworkToast = true;
            }
            return comments;
        }
    }

    private final DeleteCommentDialogFragment.DeleteCommentListener mDeleteCommentListener =
            new DeleteCommentDialogFragment.DeleteCommentListener() {
        @Override
        public void onDelete(final String commentId) {
            // Deletion goes through login and the data fragment, so mDataListener runs
            // deleteComment.
            Auth.withLogin(ActivityWrapper.of(CommentsFragment.this), new Runnable() {
                @Override
                public void run() {
                    mData.setAction(ACTION_DELETE, commentId);
                }
            }, "comments_delete");
        }
    };

    /**
     * Known users ordered by name ignoring case; two users whose names differ only in case count
     * as one, and the one added first is kept. Names must not be null.
     */
    private final TreeSet<CollabServer.User> mCommentUsers =
            new TreeSet<CollabServer.User>(new Comparator<CollabServer.User>() {
        @Override
        public int compare(CollabServer.User a, CollabServer.User b) {
            return a.name.compareToIgnoreCase(b.name);
        }
    });

    private final LoaderManager.LoaderCallbacks<List<CollabServer.User>> mSearchUserLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<List<CollabServer.User>>() {
        @Override
        public Loader<List<CollabServer.User>> onCreateLoader(int id, Bundle args) {
            // The filter typed after the mention trigger arrives in the args built in
            // requestMatchingUsers.
            return new SearchUserLoader(getActivity(), args.getString("filter"));
        }

        @Override
        public void onLoadFinished(Loader<List<CollabServer.User>> loader, List<CollabServer.User> data) {
            // Each finished search replaces the input's user suggestions.
            mInput.setUserSuggestions(data);
        }

        @Override
        public void onLoaderReset(Loader<List<CollabServer.User>> loader) {
        }
    };

    private final LoaderManager.LoaderCallbacks<List<Hashtag>> mSearchTagLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<List<Hashtag>>() {
        @Override
        public Loader<List<Hashtag>> onCreateLoader(int id, Bundle args) {
            // The filter comes from requestMatchingTags.
            return new SearchTagLoader(getActivity(), args.getString("filter"));
        }

        @Override
        public void onLoadFinished(Loader<List<Hashtag>> loader, List<Hashtag> data) {
            mInput.setHashtagSuggestions(data);
        }

        @Override
        public void onLoaderReset(Loader<List<Hashtag>> loader) {
        }
    };

    private final CommentOptionsDialogFragment.CommentOptionsListener mCommentOptionsListener =
            new CommentOptionsDialogFragment.CommentOptionsListener() {
        @Override
        public void onReply(String commentId) {
            Analytics.sendEvent("comment", "reply_comment");
            reply(commentId);
        }

        // Copying needs the comment text from the adapter; an unknown id copies nothing.
        @Override
        public void onCopy(String commentId) {
            String commentText = mAdapter.getCommentText(commentId);
            if (commentText != null) {
                Analytics.sendEvent("comment", "copy_comment");
                copy(commentText);
            }
        }

        // Deleting asks for confirmation first; mDeleteCommentListener runs the deletion once
        // confirmed.
        @Override
        public void onDelete(String commentId) {
            DeleteCommentDialogFragment dialog =
                    DeleteCommentDialogFragment.newInstance(commentId);
            dialog.setListener(mDeleteCommentListener);
            dialog.show(getFragmentManager(), DeleteCommentDialogFragment.TAG);
        }

        @Override
        public void onBlock(String commentId) {
            // Get the user ID for the comment that was long pressed
            Comment comment = mAdapter.getItem(commentId);
            if (comment != null) {
                BlockUserDialogFragment dialog = BlockUserDialogFragment.newInstance(comment.user.id);
                dialog.setListener(mBlockUserListener);
                dialog.show(getFragmentManager(), BlockUserDialogFragment.TAG);
            }
        }

        @Override
        public void onUnblock(String commentId) {
            // Get the user ID for the comment that was long pressed
            final Comment comment = mAdapter.getItem(commentId);
            if (comment != null) {
                // Unblocking runs without a confirmation dialog, only behind login.
                Auth.withLogin(ActivityWrapper.of(CommentsFragment.this), new Runnable() {
                    @Override
                    public void run() {
                        mData.setAction(ACTION_UNBLOCK, comment.user.id);
                    }
                }, "comments_unblock");
            }
        }
    };

    private final CaptionOptionsDialogFragment.CaptionOptionsListener mCaptionOptionsListener =
            new CaptionOptionsDialogFragment.CaptionOptionsListener() {
        @Override
        public void onCopy(String captionText) {
            if (StringUtils.isNotEmpty(captionText)) {
                Analytics.sendEvent("comment", "copy_caption");
                copy(captionText);
            }
        }
    };

    /**
     * Opens the user or hashtag screen when a tag in the caption header is tapped.
     */
    private final TagUtils.TaggedTextListener mCaptionTagClickListener =
            new TagUtils.TaggedTextListener() {
        @Override
        public void onUserClick(CollabServer.User user) {
            Analytics.sendEvent("usertag_click", "comments_header");
            TagUtils.launchUserActivity(getActivity(), user.id);
        }

        @Override
        public void onHashtagClick(String tag) {
            Analytics.sendEvent("hashtag_click", "comments_header");
            TagUtils.launchHashtagActivity(getActivity(), tag);
        }
    };

    private final SketchFuture.ResultListener<Boolean> mDeleteCommentCallback =
            new SketchFuture.ResultListener<Boolean>() {
        @Override
        public void onResult(Boolean success) {
            // The fragment state is updated only while attached; the failure toast is shown either
            // way.
            if (isAdded()) {
                mData.clearAction();
                mData.deletedComment = null;
                if (success) {
                    // Reload the comments
                    getLoaderManager().getLoader(0).forceLoad();
                }
            }
            if (!success) {
                Toast.makeText(mAppContext, R.string.delete_comment_failed, Toast.LENGTH_SHORT).show();
            }
        }
    };

    private final SketchFuture.ResultListener<Boolean> mBlockUserCallback =
            new SketchFuture.ResultListener<Boolean>() {
        @Override
        public void onResult(Boolean success) {
            // A successful block reloads the comments, which refreshes each author's blocked flag
            // used by the options menu.
            if (isAdded()) {
                mData.clearAction();
                mData.blockedUser = null;
                if (success) {
                    // Reload the comments to reflect the newly blocked user
                    getLoaderManager().getLoader(0).forceLoad();
                }
            }
            if (!success) {
                Toast.makeText(mAppContext, R.string.block_failed, Toast.LENGTH_SHORT).show();
            }
        }
    };

    private final BlockUserDialogFragment.BlockUserListener mBlockUserListener =
            new BlockUserDialogFragment.BlockUserListener() {
        @Override
        public void onBlock(final String userId) {
            // The confirmed block goes through login and the data fragment, where mDataListener
            // calls Block.blockUser.
            Auth.withLogin(ActivityWrapper.of(CommentsFragment.this), new Runnable() {
                @Override
                public void run() {
                    mData.setAction(ACTION_BLOCK, userId);
                }
            }, "comments_block");
        }
    };

    private final SketchFuture.ResultListener<Boolean> mUnblockUserCallback =
            new SketchFuture.ResultListener<Boolean>() {
        @Override
        public void onResult(Boolean success) {
            // Mirrors the block callback: clear the pending action and future, then reload on
            // success.
            if (isAdded()) {
                mData.clearAction();
                mData.unblockedUser = null;
                if (success) {
                    // Reload the comments to reflect the newly unblocked user
                    getLoaderManager().getLoader(0).forceLoad();
                }
            }
            if (!success) {
                Toast.makeText(mAppContext, R.string.unblock_failed, Toast.LENGTH_SHORT).show();
            }
        }
    };
}
