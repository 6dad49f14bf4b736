/*
 * Lists the followers or the followed users of the user whose id arrives in the launching Intent,
 * plus an action-bar field that filters that list by a typed prefix. The intent action picks the
 * list type, and the activity hosts one UserListFragment that it finds by tag or adds. The
 * fragment builds its loader through List21LoaderFactory, which reads the current prefix. Each
 * keystroke clears the list and restarts a 400 ms timer whose callback reloads. mLoadingList and
 * mReloadNeeded allow one load at a time, and the fragment's status listener runs any reload that
 * was held back. The follow cache for the user is reset on a fresh start and on a real finish, and
 * the prefix survives recreation through the saved state.
 */
package com.bralelio.appimage.feed;

import android.annotation.TargetApi;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.CollapsibleActionView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.feed.FollowLoader.FollowItemType;
import com.bralelio.appimage.feed.SearchFragment.StatusListener;
import com.bralelio.appimage.utils.StringUtils;

/**
 * Displays all followers/following for a user.
 */
public class FeedFollowActivity extends AppCompatActivity {

    /**
     * onCreate throws IllegalArgumentException when this extra is missing or empty.
     */
    public static final String EXTRA_USER_ID = "user_id";
    /**
     * Any action other than ACTION_SHOW_FOLLOWING, including none, shows followers.
     */
    public static final String ACTION_SHOW_FOLLOWERS = "com.bralelio.appimage.action.SHOW_FOLLOWERS";
    public static final String ACTION_SHOW_FOLLOWING = "com.bralelio.appimage.action.SHOW_FOLLOWING";

    private static final String KEY_PREFIX = "prefix";
    /**
     * Debounce delay: typing "a" and then "b" 100 ms later gives one reload, 400 ms after the "b".
     */
    private static final long WAIT_BEFORE_SEARCH_REQUEST_MS = 400;

    /**
     * Used to query all results or search results depending on the passed prefix.
     */
    private class List21LoaderFactory implements SearchFragment.LoaderFactory<UserListLoader> {

        public List21LoaderFactory() {}

        @Override
        public UserListLoader newLoader() {

            // The prefix is read when the loader is created, so a restartLoader after the prefix
            // changes picks up the new text. "an" gives a FollowSearchLoader, while null or ""
            // gives the full FollowLoader.
            if (StringUtils.isNotEmpty(mFindPrefix)) {
                return new FollowSearchLoader(
                        FeedFollowActivity.this, mFindPrefix, mUserId, mFollowItemType);
            } else {
                return new FollowLoader(FeedFollowActivity.this, mUserId, mFollowItemType);
            }
        }

    }


    /**
     * Collapsible search field shown in the action bar.
     */
    private class SearchView extends RelativeLayout implements CollapsibleActionView {

        /**
         * The text field inside the inflated layout; init() sets it, and the activity attaches its
         * listeners to it directly.
         */
        private EditText mText;


        public SearchView(Context context) {

            super(context);
            init();
        }


        public SearchView(Context context, AttributeSet attrs, int defStyleAttr) {

            super(context, attrs, defStyleAttr);
            init();
        }


        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public SearchView(
                Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

            super(context, attrs, defStyleAttr, defStyleRes);
            init();
        }


        public SearchView(Context context, AttributeSet attrs) {

            super(context, attrs);
            init();
        }


        private void init() {

            // The layout inflates into this view, so findViewById below can find search_text.
            LayoutInflater.from(getContext()).inflate(R.layout.follow_search_view, this);

            setGravity(Gravity.FILL_HORIZONTAL);
            mText = (EditText) findViewById(R.id.search_text);
            // The field stays hidden until the menu item expands this action view.
            mText.setVisibility(View.GONE);
        }


        @Override
        public void onActionViewExpanded() {

            mText.setVisibility(View.VISIBLE);
            mText.requestFocus();

            InputMethodManager imm = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mText, 0);
            // mClearItem is set in onCreateOptionsMenu before this view exists, so it is never
            // null here.
            mClearItem.setVisible(true);
        }


        @Override
        public void onActionViewCollapsed() {

            mText.setVisibility(View.GONE);
            mClearItem.setVisible(false);

            InputMethodManager imm = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mText.getWindowToken(), 0);
            // Clearing fires the text watcher, which resets the prefix to "" and schedules a
            // reload of the full, unfiltered list.
            clearText();
        }


        public void clearText() {

            mText.getText().clear();
        }


        public void setText(String text) {

            mText.setText(text);
        }


        public boolean isEmpty() {

            return mText.getText().length() == 0;
        }

    }

    /**
     * Runs after the {@link #WAIT_BEFORE_SEARCH_REQUEST_MS} if the user has not continued typing.
     */
    private Runnable mCallback = new Runnable() {

        @Override
        public void run() {

            // A timer that fires during a load is deferred, and mStatusListener runs it when that
            // load finishes.
            if (mLoadingList) {
                // Set flag so that we do not do more than 1 search at a time
                mReloadNeeded = true;
            } else {
                reloadList();
            }
        }

    };

    /**
     * Gets called whenever the user types in the {@link #mSearchView}.
     */
    private final TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}


        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Trimming makes input of only spaces count as empty, so the factory falls back to the
            // full list.
            mFindPrefix = s.toString().trim();

            // Clear out the old list in between key presses
            mFragment.clear();

            // Reset the timer for the following search
            mSearchView.removeCallbacks(mCallback);
            // Removing the earlier callback before posting keeps only one pending search, so only
            // the last keystroke's timer fires.
            mSearchView.postDelayed(mCallback, WAIT_BEFORE_SEARCH_REQUEST_MS);
        }


        @Override
        public void afterTextChanged(Editable s) {}

    };

    /**
     * Listens for the search key action to hide the keyboard.
     */
    private final OnEditorActionListener mOnEditorActionListener = new OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // The keyboard is hidden only when a prefix is typed. The search action is
                // consumed in both cases, so an empty search does nothing.
                if (mFindPrefix != null && mFindPrefix.length() >= 1) {
                    mSearchView.mText.clearFocus();

                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSearchView.mText.getWindowToken(), 0);
                }
                return true;
            }
            return false;
        }

    };

    private final StatusListener mStatusListener = new StatusListener() {

        @Override
        public void onLoadFinished(Loader loader) {

            // Runs the search held back by mCallback during the load that just ended, with the
            // latest prefix.
            mLoadingList = false;

            if (mReloadNeeded) {
                mReloadNeeded = false;
                reloadList();
            }
        }

    };

    private String mUserId;
    private String mFindPrefix;
    private MenuItem mSearchItem;
    private SearchView mSearchView;
    private MenuItem mClearItem;
    private FollowItemType mFollowItemType;
    private UserListFragment mFragment;
    /**
     * Set when a debounced search arrives while a load is running.
     */
    private boolean mReloadNeeded;
    /**
     * True from reloadList until the fragment reports that the load finished.
     */
    private boolean mLoadingList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mUserId = intent.getStringExtra(EXTRA_USER_ID);

        if (StringUtils.isEmpty(mUserId)) {
            throw new IllegalArgumentException("User id cannot be empty");
        }

        if (ACTION_SHOW_FOLLOWING.equals(intent.getAction())) {
            mFollowItemType = FollowItemType.FOLLOWING;
        } else {
            mFollowItemType = FollowItemType.FOLLOWERS;
        }

        // Only a fresh start clears the cache; recreation after a configuration change keeps the
        // cached list.
        if (savedInstanceState == null) {
            if (mFollowItemType == FollowItemType.FOLLOWERS) {
                FeedClient.get().resetFollowersCache(mUserId);
            } else {
                FeedClient.get().resetFollowingCache(mUserId);
            }
        }

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            int title;
            if (mFollowItemType == FollowItemType.FOLLOWERS) {
                title = R.string.followers;
            } else {
                title = R.string.following;
            }
            bar.setTitle(title);
            bar.setDisplayHomeAsUpEnabled(true);
        }

        if (savedInstanceState != null) {
            // Restores the prefix, which onCreateOptionsMenu puts back into the search field.
            mFindPrefix = savedInstanceState.getString(KEY_PREFIX, null);
        }

        // The fragment manager keeps the fragment across recreation, so it is looked up by tag to
        // avoid adding a second one.
        mFragment = (UserListFragment) getFragmentManager().findFragmentByTag(UserListFragment.TAG);

        if (mFragment == null) {
            mFragment = UserListFragment.newInstance(3);

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(android.R.id.content, mFragment, UserListFragment.TAG);
            ft.commitAllowingStateLoss();
        }

        // The factory and listener are inner objects of this activity instance, so each new
        // instance attaches them again, including when the fragment was found by tag.
        mFragment.setLoaderFactory(new List21LoaderFactory());
        mFragment.registerStatusListener(mStatusListener);
    }


    private void reloadList() {

        // The flag is set before restarting, so a debounced search that fires during the load is
        // deferred rather than started in parallel.
        mLoadingList = true;
        mFragment.restartLoader(mFindPrefix);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putString(KEY_PREFIX, mFindPrefix);
    }


    @Override
    protected void onStart() {

        super.onStart();
        Analytics.sendActivityStart("FeedFollowActivity");
    }


    @Override
    protected void onDestroy() {

        super.onDestroy();

        // The cache is cleared only when the user really leaves, not on rotation.
        if (!isChangingConfigurations() && isFinishing()) {
            if (mFollowItemType == FollowItemType.FOLLOWERS) {
                FeedClient.get().resetFollowersCache(mUserId);
            } else {
                FeedClient.get().resetFollowingCache(mUserId);
            }
        }

        if (mSearchView != null) {
            // Drops a pending debounced search so it cannot reload after the activity is gone.
            mSearchView.removeCallbacks(mCallback);
        }

        if (mFragment != null) {
            // Detaches the listener, which refers to this activity, from a fragment that may
            // outlive it.
            mFragment.unregisterStatusListener(mStatusListener);
        }
    }


    @Override
    public void onBackPressed() {

        // Finishes directly instead of delegating to the superclass.
        finish();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.find_clear:
                // The clear button works in two steps: first press empties the text, a second
                // press on empty text collapses the search field.
                if (mSearchView.isEmpty()) {
                    mSearchItem.collapseActionView();
                } else {
                    mSearchView.clearText();
                }
                return true;

            case R.id.find:
                String label = mFollowItemType == FollowItemType.FOLLOWERS
                        ? "followers" : "following";
                Analytics.sendEvent("follow_find_click", label);
                // Only logs analytics. Returning false leaves the selection unconsumed.
                return false;

            case android.R.id.home:
                finish();

                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Runs again whenever the menu is rebuilt, creating a new SearchView each time.
        new MenuInflater(this).inflate(R.menu.follow_menu, menu);

        // mClearItem must be set before any expand, because the SearchView expand and collapse
        // callbacks change its visibility.
        mClearItem = menu.findItem(R.id.find_clear);
        mSearchItem = menu.findItem(R.id.find);
        mClearItem.setVisible(false);

        mSearchView = new SearchView(this);
        mSearchView.mText.addTextChangedListener(mTextWatcher);
        mSearchView.mText.setOnEditorActionListener(mOnEditorActionListener);

        mSearchItem.setActionView(mSearchView);

        if (StringUtils.isNotEmpty(mFindPrefix)) {
            // Setting the text fires the watcher, which clears the list and schedules the search
            // for the restored prefix.
            mSearchView.setText(mFindPrefix);
            mSearchItem.expandActionView();
        }

        return super.onCreateOptionsMenu(menu);
    }

}
