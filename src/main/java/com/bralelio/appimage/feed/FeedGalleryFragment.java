/*
 * Shows a feed as a grid and keeps the adapter's sign-in header in step with the login state.
 * createAdapter builds the adapter and stores it, and every later header change goes through that
 * stored reference, so setHeaderStatus needs createAdapter to have run first. The auth listener is
 * registered only between onStart and onStop. When a login or logout finishes, it recomputes the
 * header and asks loader 0 to clear its feed cache. Load results, loader resets and refreshes also
 * recompute the header before handing on to the base class.
 */
package com.bralelio.appimage.feed;

import android.content.Loader;

import com.bralelio.appimage.R;
import com.bralelio.appimage.login.ActivityWrapper;
import com.bralelio.appimage.login.Auth;

import java.util.List;

public class FeedGalleryFragment extends FeedFragment {

    private FeedItemAdapter mFeedItemAdapter;

    /**
     * onAuthStart does nothing; only the end of a login or logout affects the grid.
     */
    private final Auth.AuthListener mLoginListener = new Auth.AuthListener() {
        @Override
        public void onAuthEnd() {
            // Shows the header only while signed out, then clears the cached feed for this
            // fragment's loader with id 0.
            setHeaderStatus(!Auth.isLoggedIn(getActivity()));
            ((FeedItemLoader) (Object) getLoaderManager().getLoader(0)).forceRefresh();
        }

        @Override
        public void onAuthStart() {
        }
    };

    public static FeedGalleryFragment newInstance(FeedId id) {
        FeedGalleryFragment fragment = new FeedGalleryFragment();
        fragment.setArguments(getArgumentsBundle(id));

        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();

        Auth.addListener(mLoginListener);
    }

    @Override
    public void onStop() {
        super.onStop();

        Auth.removeListener(mLoginListener);
    }

    @Override
    public void onLoadFinished(Loader<List<FeedItem>> loader, List<FeedItem> data) {
        // The header appears only when at least one item loaded and the user is signed out, so a
        // null or empty result hides it.
        setHeaderStatus(data != null && data.size() > 0 && !Auth.isLoggedIn(getActivity()));

        super.onLoadFinished(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<List<FeedItem>> loader) {
        // A reset loader has no data, so the header is hidden.
        setHeaderStatus(false);

        super.onLoaderReset(loader);
    }

    @Override
    public void onRefresh() {
        // Unlike onLoadFinished, a refresh shows the header whenever the user is signed out, even
        // before any data exists.
        setHeaderStatus(!Auth.isLoggedIn(getActivity()));

        super.onRefresh();
    }

    @Override
    protected FeedItemAdapter createAdapter() {
        // The adapter starts with a header exactly when the user is signed out at creation time.
        mFeedItemAdapter = new FeedItemAdapter(getActivity(), !Auth.isLoggedIn(getActivity()));
        mFeedItemAdapter.setOnItemClickListener(new FeedItemAdapter.OnItemClickListener() {
            @Override
            public void onFeedItemClick(String id) {
                startFeedPreviewActivity(id);
            }

            @Override
            public void onSignInItemClick() {
                // The sign-in cell starts a login from this fragment.
                Auth.login(ActivityWrapper.of(FeedGalleryFragment.this), null, "feed_gallery_signin_header");
            }
        });

        return mFeedItemAdapter;
    }

    @Override
    protected int getSpanCount() {
        // The column count comes from resources, so it can differ by screen configuration.
        return getResources().getInteger(R.integer.dashboard_feed_column_count);
    }

    /**
     * Toggling is a no-op when the value is unchanged, because the adapter only redraws on a real
     * change.
     */
    private void setHeaderStatus(boolean hasHeader) {
        mFeedItemAdapter.setHeaderStatus(hasHeader);
    }
}
