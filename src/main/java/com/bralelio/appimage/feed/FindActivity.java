/*
 * Search screen with a text field in the action bar and two tabs, users and tags, in a ViewPager.
 * Each text change updates the trimmed prefix and reloads the focused tab's list. The reload runs
 * at once when results are cached or the prefix is empty; otherwise it is posted after a 400 ms
 * debounce. Per-tab flags mLoadingList and mReloadNeeded ensure a tab runs one load at a time: a
 * request that arrives mid-load is deferred until onLoadFinished. onAttachFragment wires each
 * fragment's loader factory, which records the prefix it queried. onPageSelected uses that record
 * to re-query only when the prefix has changed.
 */
package com.bralelio.appimage.feed;

import android.app.Fragment;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.collaboration.CollabServer;
import com.bralelio.appimage.profile.SearchUserLoader;
import com.bralelio.appimage.utils.StringUtils;

public class FindActivity extends AppCompatActivity {
    /**
     * Tab indexes, used both as ViewPager positions and as indexes into every two-element per-tab
     * array below.
     */
    private static final int USERS = 0;
    private static final int TAGS = 1;
    private static final long WAIT_BEFORE_SEARCH_REQUEST_MS = 400;

    private EditText mEditText;
    private View mCustomView;
    private String mFindPrefix;
    private int mFocusedTab;
    private boolean[] mLoadingList = new boolean[2];
    private boolean[] mReloadNeeded = new boolean[2];
    /**
     * Prefix each tab's loader last queried with, written in the loader factories and compared in
     * onPageSelected.
     */
    private String[] mLastPrefix = new String[2];
    private SearchFragment<?>[] mFragments = new SearchFragment<?>[2];
    private final TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            final String oldPrefix = mFindPrefix;
            mFindPrefix = s.toString().trim();
            // A change that trims to the same prefix, such as adding a trailing space, triggers
            // nothing.
            if (mFindPrefix.equals(oldPrefix)) {
                return;
            }

            boolean isCached = false;
            // An empty prefix counts as cached, so clearing the text reloads immediately instead
            // of waiting.
            if (!StringUtils.isEmpty(mFindPrefix)){
                if (mFocusedTab == USERS) {
                    isCached = FeedClient.get().hasCachedMatchingUsers(mFindPrefix);
                } else {
                    isCached = FeedClient.get().hasCachedMatchingTags(mFindPrefix);
                }
            } else {
                isCached = true;
            }

            if (!isCached) {
                // While the tag prefix only grows, for example "ca" to "cat", the shown tags are
                // filtered locally during the wait; otherwise the list is cleared until fresh
                // results arrive.
                if (mFocusedTab == TAGS && oldPrefix != null && mFindPrefix.length() > 1
                        && mFindPrefix.startsWith(oldPrefix)) {
                    mFragments[TAGS].filter(mFindPrefix);
                } else {
                    mFragments[mFocusedTab].clear();
                }
            }

            // Cancelling the pending request debounces typing: "c", "ca", "cat" typed within 400
            // ms produce a single request for "cat".
            mCustomView.removeCallbacks(mCallbacks[mFocusedTab]);
            if (isCached) {
                mCallbacks[mFocusedTab].run();
            } else {
                mCustomView.postDelayed(mCallbacks[mFocusedTab], WAIT_BEFORE_SEARCH_REQUEST_MS);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    private final TextView.OnEditorActionListener mOnEditorActionListener =
        new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The keyboard is hidden only for a non-empty prefix, but the search action is
                    // always consumed.
                    if (mFindPrefix != null && mFindPrefix.length() >= 1) {
                        mEditText.clearFocus();
                        InputMethodManager imm =
                                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                    }
                    return true;
                }
                return false;
            }
        };
    /**
     * One runnable per tab; when that tab is mid-load the request only sets a flag, which the
     * matching status listener acts on later.
     */
    private final Runnable[] mCallbacks = new Runnable[]{new Runnable() {
        @Override
        public void run() {
            if (mLoadingList[USERS]) {
                mReloadNeeded[USERS] = true;
            } else {
                reloadList(USERS);
            }
        }
    }, new Runnable() {
        @Override
        public void run() {
            if (mLoadingList[TAGS]) {
                mReloadNeeded[TAGS] = true;
            } else {
                reloadList(TAGS);
            }
        }
    }};
    /**
     * When a load finishes the loading flag is cleared and any deferred reload runs with the
     * current prefix; the tags listener also re-filters the shown tags first.
     */
    private final SearchFragment.StatusListener[] mStatusListeners = new SearchFragment.StatusListener[]{
            new SearchFragment.StatusListener() {
                @Override
                public void onLoadFinished(Loader loader) {
                    mLoadingList[USERS] = false;
                    if (mReloadNeeded[USERS]) {
                        mReloadNeeded[USERS] = false;
                        reloadList(USERS);
                    }
                }
            }, new SearchFragment.StatusListener() {
        @Override
        public void onLoadFinished(Loader loader) {
            mLoadingList[TAGS] = false;
            if (mReloadNeeded[TAGS]) {
                mReloadNeeded[TAGS] = false;
                mFragments[TAGS].filter(mFindPrefix);
                reloadList(TAGS);
            }
        }
    }};

    private void reloadList(int which) {
        // Before the fragment is attached nothing happens and the loading flag stays false, so
        // later requests are not blocked.
        if (mFragments[which] != null) {
            mLoadingList[which] = true;
            mFragments[which].restartLoader(mFindPrefix);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            LayoutInflater inflater = LayoutInflater.from(actionBar.getThemedContext());
            mCustomView = inflater.inflate(R.layout.find_input, null);
            actionBar.setCustomView(mCustomView, new ActionBar.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        mEditText = (EditText) mCustomView.findViewById(R.id.find_text);

        // Focus is requested only on first creation, not after a configuration change.
        if (savedInstanceState == null) {
            mEditText.requestFocus();
        }

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        // Finishes when the layout lacks the tab or pager view.
        if (tabLayout == null || viewPager == null) {
            finish();
            return;
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                mFocusedTab = position;
                // Switching tabs re-queries only if the prefix differs from what that tab last
                // loaded; the reload is posted so it runs after the page change completes.
                if (mFindPrefix != null && !mFindPrefix.equals(mLastPrefix[position])) {
                    mFragments[position].filter(mFindPrefix);
                    mCustomView.post(mCallbacks[position]);
                }
            }
        });
        FindActivityTabsAdapter tabsAdapter = new FindActivityTabsAdapter();
        viewPager.setAdapter(tabsAdapter);

        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.sendActivityStart("FindActivity");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The watcher is attached only while resumed, so text changes made before onResume do not
        // start searches.
        mEditText.addTextChangedListener(mTextWatcher);
        mEditText.setOnEditorActionListener(mOnEditorActionListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mEditText.removeTextChangedListener(mTextWatcher);
        mEditText.setOnEditorActionListener(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the listeners and drops the fragment references so the arrays no longer
        // point at fragments from this activity instance.
        for (int i = 0; i < mFragments.length; ++i) {
            if (mFragments[i] != null) {
                mFragments[i].unregisterStatusListener(mStatusListeners[i]);
                mFragments[i] = null;
            }
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Every tab fragment, including ones the framework recreates after a restore, passes
        // through here, so the wiring is done here rather than in getItem.
        super.onAttachFragment(fragment);

        if (fragment instanceof UserListFragment) {
            UserListFragment userListFragment = (UserListFragment) fragment;
            SearchFragment.LoaderFactory<UserListLoader> factory = new SearchFragment.LoaderFactory<UserListLoader>() {
                @Override
                public UserListLoader newLoader() {
                    // The prefix is recorded when the loader is created, so onPageSelected
                    // compares against what was actually queried.
                    mLastPrefix[USERS] = mFindPrefix;
                    return new SearchUserLoader(FindActivity.this, mFindPrefix);
                }
            };
            userListFragment.setLoaderFactory(factory);
            UserListFragment.UserItemClickListener listener = new UserListFragment.UserItemClickListener() {
                @Override
                public boolean handleItemClick(CollabServer.User user) {
                    Analytics.sendEvent("find_click", "user");
                    return false;
                }
            };
            userListFragment.setItemClickListener(listener);
            userListFragment.registerStatusListener(mStatusListeners[USERS]);
            mFragments[USERS] = userListFragment;
        } else if (fragment instanceof TagListFragment) {
            TagListFragment tagListFragment = (TagListFragment) fragment;
            SearchFragment.LoaderFactory<SearchTagLoader> factory = new SearchFragment.LoaderFactory<SearchTagLoader>() {
                @Override
                public SearchTagLoader newLoader() {
                    mLastPrefix[TAGS] = mFindPrefix;
                    String findPrefix = mFindPrefix;
                    // A leading '#' is stripped for the query: "#cat" searches "cat", while
                    // mLastPrefix keeps "#cat".
                    if (StringUtils.isNotEmpty(findPrefix) && findPrefix.startsWith("#")) {
                        findPrefix = findPrefix.substring(1);
                    }
                    return new SearchTagLoader(FindActivity.this, findPrefix);
                }
            };
            tagListFragment.setLoaderFactory(factory);
            TagListFragment.TagItemClickListener listener = new TagListFragment.TagItemClickListener() {
                @Override
                public boolean handleItemClick(Hashtag tag) {
                    Analytics.sendEvent("find_click", "tag");
                    return false;
                }
            };
            tagListFragment.setItemClickListener(listener);
            tagListFragment.registerStatusListener(mStatusListeners[TAGS]);
            mFragments[TAGS] = tagListFragment;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.find_options, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                mEditText.setEnabled(false);
                finish();
                return true;
            }
            case R.id.find_clear: {
                // Clearing fires the watcher while resumed, and the empty prefix counts as cached,
                // so the focused tab reloads at once.
                mEditText.getText().clear();
                mFindPrefix = "";
                InputMethodManager imm =
                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mEditText, 0);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    private class FindActivityTabsAdapter extends FragmentStatePagerAdapter {
        public FindActivityTabsAdapter() {
            super(getFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            if (position == USERS) {
                return UserListFragment.newInstance(3);
            } else {
                return new TagListFragment();
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == USERS) {
                return getString(R.string.search_tab_users);
            } else {
                return getString(R.string.search_tab_tags);
            }
        }

        @Override
        public int getCount() {
            // Must match the USERS and TAGS indexes used by getItem and getPageTitle.
            return 2;
        }
    }

}
