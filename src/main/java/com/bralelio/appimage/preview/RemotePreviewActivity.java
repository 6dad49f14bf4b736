/*
 * Shows a remote sketch preview with its author, publish time, title and like controls laid over
 * the image, on top of PreviewActivity. onCreate finds the views and builds the loaders. When the
 * base class asks for an item's info, loadPreviewInfo fills the user, time, like and title views,
 * and each async callback checks that the same item is still shown before it touches a view. A
 * like press goes through Auth.withLogin, flips the item's state at once, asks the subclass's
 * doLikeUpdate to send it, and reverts on failure; the item's likeUpdateOngoing flag blocks a
 * second press meanwhile. Between onStart and onStop, a runnable posted on mRemoteInfo reposts
 * itself every minute to refresh the relative publish date.
 */
package com.bralelio.appimage.preview;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.SketchAnimations;
import com.bralelio.appimage.collaboration.CollabServer;
import com.bralelio.appimage.collaboration.CollabUtils;
import com.bralelio.appimage.collaboration.Publisher;
import com.bralelio.appimage.configuration.DebugConfig;
import com.bralelio.appimage.feed.FeedItem;
import com.bralelio.appimage.login.ActivityWrapper;
import com.bralelio.appimage.login.Auth;
import com.bralelio.appimage.profile.ProfileActivity;
import com.bralelio.appimage.utils.CachedLoader;
import com.bralelio.appimage.utils.DeviceUtils;
import com.bralelio.appimage.utils.GlobalFutureImageCache;
import com.bralelio.appimage.utils.GlobalImageFileCache;
import com.bralelio.appimage.utils.HashMapCache;
import com.bralelio.appimage.utils.ImageLoader;
import com.bralelio.appimage.utils.StringUtils;
import com.bralelio.appimage.utils.SystemUIUtils;
import com.bralelio.appimage.utils.UserLoader;

import java.util.ArrayList;

/**
 * Abstract because subclasses must supply report and doLikeUpdate; they may also swap the actions
 * layout through getActionsLayoutResId.
 */
public abstract class RemotePreviewActivity<ItemType extends RemotePreviewSketchItem> extends PreviewActivity<ItemType> {

    private View mTopInfo;
    private Toolbar mToolbar;
    private View mBottomInfo;
    private View mActionInfo;
    private View mButtonContainer;
    private View mRemoteInfo;
    private View mUserDateInfo;
    private View mUserNamePublishDateInfo;
    private TextView mTitle;
    private View mTitleScroll;
    private ImageView mUserIcon;
    private TextView mName;
    private TextView mPublishDate;
    private TextView mUserName;
    private TextView mLikeCounter;
    private ImageView mLikeIcon;
    private TextView mCommentsCounter;
    private UserLoader mUserLoader;
    private ImageLoader mImageLoader;
    private ImageLoader mProfileImageLoader;
    /**
     * Used as the top margin of the toolbar and remote info block, and as the threshold in the
     * multi-window check of the toolbar layout listener.
     */
    private int mStatusBarHeight;
    /**
     * Scratch buffer reused by every getLocationOnScreen call; only index 0, the x coordinate, is
     * read.
     */
    private int[] mLocation = new int[2];
    /**
     * Gray placeholder shown in a preview view until its thumbnail or full preview arrives.
     */
    private ColorDrawable mNotLoadedDrawable = new ColorDrawable(Color.GRAY);
    /**
     * Collapsed height of the title scroll view; a taller title stays clipped here until the title
     * is tapped.
     */
    private int mTitleScrollHeight;
    /**
     * In multi-window mode the title is hidden when the preview is shorter than this height.
     */
    private int mLimitHeightForTitle;

    /**
     * Lets doLikeUpdate report back; success false makes handleLikePressed undo its immediate
     * toggle.
     */
    public interface LikeUpdateCallback {

        void onLikeUpdated(boolean success);
    }

    /**
     * Snapshot of the displayed values, filled by saveUIInfo and applied by restoreUIInfo, so the
     * views can be refilled without loading again.
     */
    public static class UIInfoHolder {

        Bitmap previewBitmap;
        Drawable likeDrawable;
        CharSequence likes;
        CharSequence title;
        Bitmap userIconBitmap;
        CharSequence name;
        CharSequence userName;
        CharSequence comments;
        CharSequence publishDate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The base onCreate may already have finished the activity; then the views below need not
        // be set up, so setup stops here.
        if (isFinishing()) {
            return;
        }

        mStatusBarHeight = SystemUIUtils.getStatusbarHeight(this);

        Resources resources = getResources();
        mTitleScrollHeight = (int) resources.getDimension(R.dimen.viewmode_title_scroll_height);
        mLimitHeightForTitle = (int) resources.getDimension(R.dimen.viewmode_limit_height_for_title);

        mToolbar = (Toolbar) findViewById(R.id.preview_toolbar);
        // Zero insets let the toolbar's contents reach its edges.
        mToolbar.setContentInsetsAbsolute(0, 0);

        setSupportActionBar(mToolbar);

        ((ViewGroup.MarginLayoutParams) mToolbar.getLayoutParams()).topMargin = mStatusBarHeight;

        // Runs on each toolbar layout to drop the status bar margins in multi-window mode and to
        // resize the user and date block.
        mToolbar.addOnLayoutChangeListener(mToolbarOnLayoutChangeListener);

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // No up arrow is shown in the toolbar.
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        if (!DebugConfig.isScreenshotEnabled()) {
            // Disable screen capture
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        enableProgressBars();

        mBottomInfo = findViewById(R.id.bottom_info);
        mActionInfo = findViewById(R.id.action_info);
        mButtonContainer = findViewById(R.id.button_container);
        mTopInfo = findViewById(R.id.top_info);
        mRemoteInfo = findViewById(R.id.remote_info);

        ((ViewGroup.MarginLayoutParams) mRemoteInfo.getLayoutParams()).topMargin = mStatusBarHeight;

        // Must run after mActionInfo, mButtonContainer, mRemoteInfo and mToolbar are assigned,
        // because it changes their layout params.
        adjustToNavbar();

        mUserDateInfo = findViewById(R.id.user_date_info);
        mUserNamePublishDateInfo = findViewById(R.id.user_name_publish_date);
        mName = (TextView) findViewById(R.id.user_name);
        mUserIcon = (ImageView) findViewById(R.id.user_icon);
        mPublishDate = (TextView) findViewById(R.id.publish_date);
        mUserName = (TextView) findViewById(R.id.user_user_name);
        mTitle = (TextView) findViewById(R.id.title);

        mTitle.setOnClickListener(mTitleClickListener);

        mTitleScroll = findViewById(R.id.title_scroll_view);
        // Returning true consumes touches that reach the scroll view itself, so dragging does not
        // scroll it; a tap on the title expands it instead.
        mTitleScroll.setOnTouchListener((v, event) -> true);

        ViewGroup actionsContainer = (ViewGroup) findViewById(R.id.actions_container);

        // The inflated layout must contain views with the ids like_count, like_icon and
        // comment_count; the lookups below and the click listener rely on them.
        int layoutResId = getActionsLayoutResId();

        LayoutInflater.from(this).inflate(layoutResId, actionsContainer);

        mLikeCounter = (TextView) actionsContainer.findViewById(R.id.like_count);
        mLikeIcon = (ImageView) actionsContainer.findViewById(R.id.like_icon);

        mBottomInfo.setVisibility(View.VISIBLE);

        mLikeIcon.setOnClickListener(mLikeOnClickListener);

        mCommentsCounter = (TextView) actionsContainer.findViewById(R.id.comment_count);

        // Each activity gets its own HashMapCache for users, while both image loaders share the
        // global memory and file caches.
        mUserLoader = new UserLoader(CollabUtils.newServerConnection(getApplicationContext()), new HashMapCache<>());
        mImageLoader = ImageLoader.builder(this).withMemoryCache(GlobalFutureImageCache.getInstance()).
                withFileCache(GlobalImageFileCache.getInstance(getApplicationContext())).build();
        mProfileImageLoader = ImageLoader.builder(getApplicationContext()).withMemoryCache(GlobalFutureImageCache.getInstance()).
                withFileCache(GlobalImageFileCache.getInstance(getApplicationContext())).build();

        // Clears any flag left set on the items; handleLikePressed ignores presses while it is
        // true, and no callback in this activity would clear it.
        for (int i = 0; i < mPreviewItems.size(); i++) {

            RemotePreviewSketchItem item = getPreviewSketchItem(i);

            if (item != null) {
                item.likeUpdateOngoing = false;
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.viewmode_remote_preview;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The first refresh comes one minute (60000 ms) after start; the runnable then reposts
        // itself.
        mRemoteInfo.postDelayed(mRefreshPublishDates, 1000 * 60);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stops the repeating refresh and puts the default avatar back in the user icon.
        mRemoteInfo.removeCallbacks(mRefreshPublishDates);
        mUserIcon.setImageResource(R.drawable.default_avatar_small_40dp);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Auth gets the first chance at the result; only results it does not consume reach the
        // base class.
        if (!Auth.onActivityResult(ActivityWrapper.of(this), requestCode, resultCode, data)) {

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);

        // The navigation bar's position can change when the window mode changes, so the margins
        // are worked out again and the layout listener recalculates on the next toolbar layout.
        adjustToNavbar();

        mToolbar.addOnLayoutChangeListener(mToolbarOnLayoutChangeListener);
    }

    private final View.OnLayoutChangeListener mToolbarOnLayoutChangeListener = new View.OnLayoutChangeListener() {

        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

            // In multi-window mode, a visible frame whose top lies below the status bar height
            // means the window is not under the status bar. Example: status bar 24 px, window in
            // the lower half with rect.top 900, so both margins become 0.
            if (SystemUIUtils.isInMultiWindowMode(RemotePreviewActivity.this)) {
                Rect rect = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

                if (rect.top > mStatusBarHeight) {
                    ((ViewGroup.MarginLayoutParams) mRemoteInfo.getLayoutParams()).topMargin = 0;
                    ((ViewGroup.MarginLayoutParams) mToolbar.getLayoutParams()).topMargin = 0;
                }
            }
            // Runs on every toolbar layout, not only in multi-window mode.
            adjustUserPublishWidth();
        }
    };

    /**
     * Posted so that positions are read after layout. In LTR the width is the gap from the
     * toolbar's left edge to the block's left edge: toolbar at x 0, block at x 150, width 150. In
     * RTL it is the gap from the block's right edge to the toolbar's right edge: toolbar 0 to
     * 1080, block at 800 with width 200, width 80.
     */
    private void adjustUserPublishWidth() {

        mToolbar.post(() -> {
            mToolbar.getLocationOnScreen(mLocation);

            // Read before mLocation is overwritten by the next call.
            int toolbarX = mLocation[0];

            mUserDateInfo.getLocationOnScreen(mLocation);

            int userX = mLocation[0];
            int containerWidth = userX - toolbarX;

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mUserDateInfo.getLayoutParams();

            if (SystemUIUtils.isRTL(RemotePreviewActivity.this)) {
                containerWidth = toolbarX + mToolbar.getWidth() - userX - mUserDateInfo.getWidth();
            }
            layoutParams.width = containerWidth;

            mUserDateInfo.setLayoutParams(layoutParams);
        });
    }

    @Override
    protected void hideUI(boolean clicked) {
        super.hideUI(clicked);

        // Instant variant; animateHideUI below handles the faded one.
        mTopInfo.setVisibility(View.INVISIBLE);
        mToolbar.setVisibility(View.INVISIBLE);
        mBottomInfo.setVisibility(View.INVISIBLE);
        mButtonContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void showUI(boolean clicked) {
        super.showUI(clicked);

        mTopInfo.setVisibility(View.VISIBLE);
        mToolbar.setVisibility(View.VISIBLE);
        mBottomInfo.setVisibility(View.VISIBLE);
        mButtonContainer.setVisibility(View.VISIBLE);
    }

    protected ImageLoader getProfileImageLoader() {
        return mProfileImageLoader;
    }

    /**
     * Uses the position from findItemPos; the result can be null, and each caller checks for that.
     */
    private ItemType getSketchItem() {
        int pos = findItemPos();

        return getPreviewSketchItem(pos);
    }

    @Override
    protected void loadPreviewImage(ItemType item, View imageView, PreviewLoadListener listener) {

        // The gray placeholder shows until loadPreviewImage reports a bitmap through the listener.
        setPreviewImageDrawable(imageView, mNotLoadedDrawable);

        loadPreviewImage(item, listener);
    }

    /**
     * Two-stage load keyed by uuid. If the thumbnail is found, onLoaded gets it and the full
     * preview later replaces it through onChangeBitmap; if not, the preview goes to onLoaded. The
     * preview load starts only inside the thumbnail callback, even when that result is null, and
     * the listener is never called if both are null.
     */
    protected void loadPreviewImage(ItemType item, PreviewLoadListener listener) {
        String thumbUri = FeedItem.getThumbKey(item.uuid);

        mImageLoader.load(thumbUri, (Uri) null, result -> {

            // The activity may be gone by the time the callback runs, so its views are left alone.
            if (isFinishing() || isDestroyed()) {
                return;
            }

            if (result != null) {
                listener.onLoaded(result, item.id, item.uuid);
            }
            String previewUri = FeedItem.getPreviewKey(item.uuid);
            // An empty or missing previewUri becomes a null Uri, so only the key is given for the
            // preview.
            Uri otherUri = StringUtils.isEmpty(item.previewUri) ? null : Uri.parse(item.previewUri);

            mImageLoader.load(previewUri, otherUri, newResult -> {

                if (isFinishing() || isDestroyed() || newResult == null) {
                    return;
                }
                // Checks the thumbnail result held by the outer callback to decide whether this is
                // the first bitmap or a replacement.
                if (result == null) {
                    listener.onLoaded(newResult, item.id, item.uuid);
                } else {
                    listener.onChangeBitmap(newResult, item.id, item.uuid);
                }
            });
        });
    }

    @Override
    protected void loadPreviewInfo(ItemType item) {
        // Called for each newly shown item. Null hides the title here; subclasses can set one
        // through the protected loadPreviewTitle.
        loadPreviewUserInfo(item.userId);
        loadPreviewTimeInfo(item.publishDate, item.id);
        loadPreviewLikeInfo(item);
        loadPreviewTitle(null);

        // The options menu is rebuilt for the new item.
        invalidateOptionsMenu();
    }

    /**
     * For views that subclasses add; does nothing before KitKat.
     */
    protected void adjustViewToNavbar(View view) {

        if (DeviceUtils.hasAPILevel(Build.VERSION_CODES.KITKAT)) {
            adjustViewToNavbar(view, SystemUIUtils.getNavbarPosition(this), SystemUIUtils.isRTL(this), true);
        }
    }

    /**
     * Before KitKat nothing is moved. With the navigation bar at the END side, the toolbar gets a
     * margin of the bar's width on that side: the left one in RTL, the right one in LTR.
     */
    private void adjustToNavbar() {

        if (!DeviceUtils.hasAPILevel(Build.VERSION_CODES.KITKAT)) {
            return;
        }

        SystemUIUtils.NavbarPosition navbarPosition = SystemUIUtils.getNavbarPosition(this);
        boolean rtl = SystemUIUtils.isRTL(this);

        adjustViewToNavbar(mActionInfo, navbarPosition, rtl, true);
        adjustViewToNavbar(mButtonContainer, navbarPosition, rtl, true);
        adjustViewToNavbar(mRemoteInfo, navbarPosition, rtl, false);

        ViewGroup.MarginLayoutParams toolbarLayoutParams = (ViewGroup.MarginLayoutParams) mToolbar.getLayoutParams();
        if (navbarPosition == SystemUIUtils.NavbarPosition.END) {

            if (rtl) {
                toolbarLayoutParams.leftMargin = SystemUIUtils.getNavbarWidth(this);
            } else {
                toolbarLayoutParams.rightMargin = SystemUIUtils.getNavbarWidth(this);
            }
        }
    }

    /**
     * Clears the previous author's name and avatar first so they are not shown while the new user
     * loads. The shared click listener opens the profile for the userId captured here.
     */
    private void loadPreviewUserInfo(String userId) {
        mUserIcon.setImageResource(R.drawable.default_avatar_small_40dp);

        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(RemotePreviewActivity.this, ProfileActivity.class);
                i.putExtra("user_id", userId);
                startActivity(i);

                mExploreAnalytics.profileClickAction();
            }
        };

        mUserIcon.setOnClickListener(onClickListener);

        mName.setText("");
        mUserName.setText("");
        mUserNamePublishDateInfo.setVisibility(View.INVISIBLE);
        mName.setOnClickListener(onClickListener);
        mUserName.setOnClickListener(onClickListener);

        // With a null userId the names stay empty and their row stays invisible.
        if (userId != null) {

            CachedLoader.LoaderListener<CollabServer.User> loadUserListener = new CachedLoader.LoaderListener<CollabServer.User>() {

                @Override
                public void onLoadResult(CollabServer.User user) {

                    if (isFinishing() || isDestroyed() || user == null) {
                        return;
                    }

                    // The user may have swiped to another item while loading; a result is applied
                    // only if the shown item still has this userId.
                    ItemType item = getSketchItem();

                    if (item == null || !userId.equals(item.userId)) {
                        return;
                    }
                    mName.setText(user.name);
                    mUserName.setText(user.getUIUserName());
                    mUserNamePublishDateInfo.setVisibility(View.VISIBLE);

                    if (StringUtils.isNotEmpty(user.thumbUrl)) {

                        CachedLoader.LoaderListener<Bitmap> imageLoadListener = new CachedLoader.LoaderListener<Bitmap>() {

                            @Override
                            public void onLoadResult(Bitmap bitmap) {

                                if (isFinishing() || isDestroyed()) {
                                    return;
                                }

                                // Checked again because the avatar arrives after a second async
                                // load.
                                ItemType item = getSketchItem();

                                if (item == null || !userId.equals(item.userId)) {
                                    return;
                                }

                                if (bitmap != null) {
                                    mUserIcon.setImageBitmap(bitmap);
                                } else {
                                    mUserIcon.setImageResource(R.drawable.default_avatar_small_40dp);
                                }
                            }
                        };

                        // The thumb URL serves both as the cache key and as the Uri to fetch from.
                        mProfileImageLoader.load(user.thumbUrl, Uri.parse(user.thumbUrl), imageLoadListener);
                    }
                }
            };

            // userId serves both as the cache key and as the user to load.
            mUserLoader.load(userId, userId, loadUserListener);
        }
    }

    /**
     * A publishDate of 0 means not published, and then an unfinished publish in Publisher for this
     * id shows "publishing"; an id of -1 skips that lookup. Under 60000 ms shows "now". Otherwise
     * the text is a relative span at minute resolution with abbreviations, for example about five
     * minutes ago for a date 300000 ms back.
     */
    protected void loadPreviewTimeInfo(long publishDate, long id) {
        CharSequence timeString;

        if (publishDate == 0) {
            timeString = getText(R.string.collab_sketch_not_published);

            if (id != -1) {

                Publisher publisher = Publisher.getInstance(this);
                Publisher.Publish publish = publisher.findPublish((int) id);
                if (publish != null && !publish.isCompleted()) {
                    timeString = getText(R.string.collab_sketch_publishing);
                }
            }
        } else if (System.currentTimeMillis() - publishDate < 60000) {
            timeString = getText(R.string.collab_sketch_publish_date_now);
        } else {
            timeString = DateUtils.getRelativeTimeSpanString(publishDate, System.currentTimeMillis(), 60000, DateUtils.FORMAT_ABBREV_ALL);
        }
        mPublishDate.setText(timeString);
    }

    protected void loadPreviewLikeInfo(ItemType item) {

        // A count of 0 or below shows the no-like icon even if likedByMe is set; otherwise a
        // filled icon marks the user's own like and an outline icon marks others' likes.
        if (item.likeCounter <= 0) {
            mLikeIcon.setImageResource(R.drawable.ic_feed_no_like_light);
        } else {
            mLikeIcon.setImageResource(item.likedByMe ? R.drawable.ic_feed_like_filled : R.drawable.ic_feed_like_light);
        }

        Animation animation = mLikeIcon.getAnimation();

        // Pulses only while the user's own like is being sent; an unlike in flight shows none. An
        // animation already running is not restarted, because this method also runs on each
        // toggle.
        if (!item.likedByMe || !item.likeUpdateOngoing) {
            mLikeIcon.clearAnimation();
        } else if (animation == null || !animation.hasStarted()) {
            mLikeIcon.startAnimation(SketchAnimations.getPulseAnimation(mLikeIcon));
        }

        loadLikeCounter(item, mLikeCounter);
    }

    /**
     * A count of 0 or below shows an empty string, not "0".
     */
    protected void loadLikeCounter(ItemType item, TextView view) {

        if (item.likeCounter <= 0) {
            view.setText("");
        } else {
            view.setText(String.format("%d", item.likeCounter));
        }
    }

    /**
     * Null, empty text, or a preview below mLimitHeightForTitle in multi-window mode hides both
     * the title and its scroll view. Otherwise the scroll view is set to its collapsed height, and
     * the one-shot layout listener lets it wrap a shorter title.
     */
    protected void loadPreviewTitle(Spannable title) {

        mTitle.setText(title);

        if (StringUtils.isEmpty(title)) {
            mTitle.setVisibility(View.GONE);
            mTitleScroll.setVisibility(View.GONE);
        } else if (SystemUIUtils.isInMultiWindowMode(this) && getPreviewHeight() < mLimitHeightForTitle) {
            mTitle.setVisibility(View.GONE);
            mTitleScroll.setVisibility(View.GONE);
        } else {
            mTitle.setVisibility(View.VISIBLE);
            mTitleScroll.setVisibility(View.VISIBLE);
            // Added on each call; the listener removes itself after its first run, so only one
            // copy stays attached at a time.
            mTitle.addOnLayoutChangeListener(mTitleLayoutChangeListener);

            // Spanned text gets LinkMovementMethod so links can be tapped; setting the movement
            // method makes the view focusable, so focus is switched off again.
            if (mTitle.getText() instanceof Spanned) {
                mTitle.setMovementMethod(LinkMovementMethod.getInstance());
                mTitle.setFocusable(false);
                mTitle.setFocusableInTouchMode(false);
            }
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mTitleScroll.getLayoutParams();
            layoutParams.height = mTitleScrollHeight;
            mTitleScroll.setLayoutParams(layoutParams);
        }
    }

    /**
     * One-shot: posted so the title's height is read after layout. A title that fits, for example
     * 80 px in a 120 px scroll view, gets a wrapping scroll view with no empty space; a taller one
     * stays clipped.
     */
    private final View.OnLayoutChangeListener mTitleLayoutChangeListener = new View.OnLayoutChangeListener() {

        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            mTitle.removeOnLayoutChangeListener(this);

            mTitleScroll.post(() -> {
                if (mTitleScroll.getVisibility() == View.VISIBLE) {
                    int titleHeight = mTitle.getHeight();

                    if (titleHeight <= mTitleScrollHeight) {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mTitleScroll.getLayoutParams();
                        layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;

                        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                        mTitleScroll.setLayoutParams(layoutParams);
                    }
                }
            });
        }
    };

    protected abstract void report();

    /**
     * A tap on the title lets the scroll view wrap the whole title; it stays expanded until
     * loadPreviewTitle sets the collapsed height again.
     */
    private final View.OnClickListener mTitleClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mTitleScroll.getLayoutParams();
            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            mTitleScroll.setLayoutParams(layoutParams);
        }
    };

    /**
     * Called before the immediate toggle in handleLikePressed, so during this call item.likedByMe
     * and likeCounter still hold their values from before the press; the callback must be called
     * once the request ends.
     */
    protected abstract void doLikeUpdate(final LikeUpdateCallback likeUpdateCallback);

    private final View.OnClickListener mLikeOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // handleLikePressed runs only through Auth.withLogin; the string tags where the login
            // request came from.
            Auth.withLogin(ActivityWrapper.of(RemotePreviewActivity.this), () -> handleLikePressed(), "remote_preview_like");
        }
    };

    /**
     * Example: a liked item with 5 likes shows unliked with 4 at once; if the request fails, it
     * goes back to liked with 5.
     */
    private void handleLikePressed() {
        final ItemType item = getSketchItem();

        // Items without a uuid are skipped, and likeUpdateOngoing stops a second press until the
        // first request reports back.
        if (item == null || item.uuid == null || item.likeUpdateOngoing) {
            return;
        }

        item.likeUpdateOngoing = true;

        // Keeps the state before the press so the callback can restore it.
        boolean liked = item.likedByMe;
        doLikeUpdate(new LikeUpdateCallback() {

            @Override
            public void onLikeUpdated(boolean success) {

                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // The flag is cleared even if another item is now shown, but the pulse is stopped
                // only on the item still displayed.
                item.likeUpdateOngoing = false;

                if (item.uuid.equals(getSketchUuid())) {
                    mLikeIcon.clearAnimation();
                }

                if (!success) {
                    // Revert the optimistic update
                    if (liked) {
                        item.likedByMe = true;
                        item.likeCounter++;
                    } else {
                        item.likedByMe = false;
                        item.likeCounter--;
                    }

                    if (item.uuid.equals(getSketchUuid())) {
                        loadPreviewLikeInfo(item);
                    }
                }
            }
        });

        // Applies the toggle right away so the icon and count change before the server answers.
        if (liked) {
            item.likedByMe = false;
            item.likeCounter--;
        } else {
            item.likedByMe = true;
            item.likeCounter++;
        }
        loadPreviewLikeInfo(item);
    }

    /**
     * Reads the currently shown item each time, so the date follows swipes between items.
     */
    private void refreshPublishDates() {
        ItemType item = getSketchItem();

        if (item == null) {
            return;
        }

        loadPreviewTimeInfo(item.publishDate, item.id);
    }

    private final Runnable mRefreshPublishDates = new Runnable() {

        @Override
        public void run() {

            refreshPublishDates();

            // Reposting from inside run keeps the refresh going every minute until onStop removes
            // it.
            mRemoteInfo.postDelayed(this, 1000 * 60);
        }
    };

    /**
     * Subclasses can return another layout; it needs the ids looked up in onCreate.
     */
    protected int getActionsLayoutResId() {
        return R.layout.viewmode_remote_preview_actions;
    }

    /**
     * Pairs with restoreUIInfo. The user icon is read as a BitmapDrawable, so its drawable must be
     * one when this is called.
     */
    protected void saveUIInfo(UIInfoHolder uiInfoHolder) {

        uiInfoHolder.previewBitmap = getPreviewImageBitmap();
        uiInfoHolder.userIconBitmap = ((BitmapDrawable) mUserIcon.getDrawable()).getBitmap();
        uiInfoHolder.name = mName.getText();
        uiInfoHolder.userName = mUserName.getText();
        uiInfoHolder.title = mTitle.getText();
        uiInfoHolder.publishDate = mPublishDate.getText();
        uiInfoHolder.likeDrawable = mLikeIcon.getDrawable();
        uiInfoHolder.likes = mLikeCounter.getText();
        uiInfoHolder.comments = mCommentsCounter.getText();
    }

    protected void restoreUIInfo(UIInfoHolder uiInfoHolder) {

        setPreviewImageBitmap(uiInfoHolder.previewBitmap);

        mUserIcon.setImageBitmap(uiInfoHolder.userIconBitmap);
        mName.setText(uiInfoHolder.name);
        mUserName.setText(uiInfoHolder.userName);

        // Goes through loadPreviewTitle so the title's visibility and height rules apply again.
        loadPreviewTitle(new SpannableStringBuilder(uiInfoHolder.title));
        mPublishDate.setText(uiInfoHolder.publishDate);
        mLikeIcon.setImageDrawable(uiInfoHolder.likeDrawable);
        mLikeCounter.setText(uiInfoHolder.likes);
        mCommentsCounter.setText(uiInfoHolder.comments);
    }

    /**
     * A null bitmap puts back the default avatar.
     */
    protected void setUserIconBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            mUserIcon.setImageBitmap(bitmap);
        } else {
            mUserIcon.setImageResource(R.drawable.default_avatar_small_40dp);
        }
    }

    protected void setName(String name) {
        mName.setText(name);
    }

    protected void setUserName(String userName) {
        mUserName.setText(userName);
    }

    /**
     * Fades the four views out; the false passed as notifyFragment ignores the caller's value.
     * When done, each view is made invisible and its alpha set back to 1, so a later instant
     * showUI shows it fully opaque.
     */
    @Override
    protected void animateHideUI(ArrayList<Animator> animators, boolean notifyFragment, final Runnable postRunnable) {
        animators.add(ObjectAnimator.ofFloat(mTopInfo, "alpha", 1, 0));
        animators.add(ObjectAnimator.ofFloat(mBottomInfo, "alpha", 1, 0));
        animators.add(ObjectAnimator.ofFloat(mButtonContainer, "alpha", 1, 0));
        animators.add(ObjectAnimator.ofFloat(mToolbar, "alpha", 1, 0));

        super.animateHideUI(animators, false, new Runnable() {

            @Override
            public void run() {
                mTopInfo.setVisibility(View.INVISIBLE);
                mTopInfo.setAlpha(1);

                mBottomInfo.setVisibility(View.INVISIBLE);
                mBottomInfo.setAlpha(1);

                mButtonContainer.setVisibility(View.INVISIBLE);
                mButtonContainer.setAlpha(1);

                mToolbar.setVisibility(View.INVISIBLE);
                mToolbar.setAlpha(1);

                if (postRunnable != null) {

                    postRunnable.run();
                }
            }
        });
    }

    @Override
    protected void animateShowUI(ArrayList<Animator> animators, boolean notifyFragment, Runnable postRunnable) {
        // Each view becomes visible at alpha 0 before its animator is added, so it does not flash
        // at full opacity; the end runnable forces alpha 1 in case an animation did not finish.
        mTopInfo.setVisibility(View.VISIBLE);
        mTopInfo.setAlpha(0);
        animators.add(ObjectAnimator.ofFloat(mTopInfo, "alpha", 0, 1));

        mBottomInfo.setVisibility(View.VISIBLE);
        mBottomInfo.setAlpha(0);
        animators.add(ObjectAnimator.ofFloat(mBottomInfo, "alpha", 0, 1));

        mButtonContainer.setVisibility(View.VISIBLE);
        mButtonContainer.setAlpha(0);
        animators.add(ObjectAnimator.ofFloat(mButtonContainer, "alpha", 0, 1));

        mToolbar.setVisibility(View.VISIBLE);
        mToolbar.setAlpha(0);
        animators.add(ObjectAnimator.ofFloat(mToolbar, "alpha", 0, 1));

        super.animateShowUI(animators, false, new Runnable() {

            @Override
            public void run() {
                mTopInfo.setAlpha(1);
                mBottomInfo.setAlpha(1);
                mButtonContainer.setAlpha(1);
                mToolbar.setAlpha(1);

                if (postRunnable != null) postRunnable.run();
            }
        });
    }

}
