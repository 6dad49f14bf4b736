/*
 * Hosts the comments screen. It reads the preview item, feed id and keyboard flag from the
 * launching intent and hands them to a CommentsFragment. It also adds a headless DataFragment with
 * retained instance, which keeps network futures and a queued action across configuration changes.
 * Both fragments are looked up by tag first, so after rotation the existing ones are reused rather
 * than added twice. Auth gets the first chance at activity results, and the Up button simply
 * finishes.
 */
package com.bralelio.appimage.feed;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.login.ActivityWrapper;
import com.bralelio.appimage.login.Auth;
import com.bralelio.appimage.preview.FeedPreviewSketchItem;
import com.bralelio.appimage.utils.SketchFuture;

public class CommentsActivity extends AppCompatActivity {
    public static final String EXTRA_PREVIEW_ITEM = "preview_item";
    public static final String EXTRA_FEED_ID = "feed_id";
    public static final String EXTRA_NEW_COMMENT_COUNT = "new_comment_count";
    public static final String EXTRA_SHOW_KEYBOARD = "show_keyboard";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        FeedPreviewSketchItem item = intent.getParcelableExtra(EXTRA_PREVIEW_ITEM);
        FeedId id = intent.getParcelableExtra(EXTRA_FEED_ID);
        boolean showKeyboard = intent.getBooleanExtra(EXTRA_SHOW_KEYBOARD, false);

        // A retained fragment outlives the activity on rotation, so this lookup finds it again and
        // its futures and pending action are kept.
        DataFragment dataFragment = (DataFragment) getFragmentManager()
                .findFragmentByTag(DataFragment.TAG);
        if (dataFragment == null) {
            dataFragment = DataFragment.newInstance();
            dataFragment.setRetainInstance(true);
            getFragmentManager().beginTransaction().add(dataFragment, DataFragment.TAG).commit();
        }

        CommentsFragment feedFragment = (CommentsFragment) getFragmentManager()
                .findFragmentByTag(CommentsFragment.TAG);
        // The intent values are used only on first creation; a restored CommentsFragment keeps its
        // own arguments.
        if (feedFragment == null) {
            feedFragment = CommentsFragment.newInstance(id, item, showKeyboard);
            getFragmentManager().beginTransaction().add(android.R.id.content, feedFragment,
                    CommentsFragment.TAG).commit();
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Analytics.sendActivityStart("Comments");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Auth returns true for results it handled itself; any other result goes to the default
        // handling.
        if (!Auth.onActivityResult(ActivityWrapper.of(this), requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public static class DataFragment extends Fragment {

        public static final String TAG = "CommentsActivity$DataFragment";

        public SketchFuture<FeedClient.Result> postedComment;

        public SketchFuture<Boolean> deletedComment;

        public SketchFuture<Boolean> blockedUser;

        public SketchFuture<Boolean> unblockedUser;

        private DataListener mListener;

        /**
         * Set to Integer.MIN_VALUE by clearAction to mean no action.
         */
        private int mAction;

        private CharSequence mData;

        private boolean mActionPending;

        public static DataFragment newInstance() {
            return new DataFragment();
        }

        /**
         * Attaching a listener replays a pending action, so an action set while no listener was
         * attached is delivered on reattach.
         */
        public void setListener(DataListener listener) {
            mListener = listener;

            if (mActionPending && mListener != null) {
                mListener.onAction(mAction, mData);
            }
        }

        /**
         * The action is delivered at once if a listener exists, and it is also kept pending. Each
         * later setListener replays it until clearAction is called, so a handler should call
         * clearAction once it has acted.
         */
        public void setAction(int action, CharSequence data) {
            if (mListener != null) {
                mListener.onAction(action, data);
            }

            mActionPending = true;
            mAction = action;
            mData = data;
        }

        public void clearAction() {
            mActionPending = false;
            mAction = Integer.MIN_VALUE;
            mData = null;
        }

        public interface DataListener {

            void onAction(int action, CharSequence data);
        }
    }
}
