/*
 * Shows a publish dialog fragment for either a local sketch, named by the intent's data URI, or an
 * already-published feed item passed as a parcelable extra, and acts on the dialog's send
 * callback. onCreate adds the fragment only when none is registered under its tag, so a recreated
 * activity reuses the restored fragment. onStart attaches this activity's listener each time,
 * because a restored fragment still points at the old instance's listener. On send, the title's
 * tags are recorded; then the choices are either returned as result extras or used to publish or
 * update the post, and the activity finishes.
 */
package com.bralelio.appimage;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.bralelio.appimage.feed.FeedClient;
import com.bralelio.appimage.feed.FeedPublisher;
import com.bralelio.appimage.feed.TagUtils;
import com.bralelio.appimage.feed.UserHistory;
import com.bralelio.appimage.preview.FeedPreviewSketchItem;
import com.bralelio.appimage.storage.LocalStorage;
import com.bralelio.appimage.utils.SketchFuture;

public class PublishActivity extends AppCompatActivity {

    public static final String EXTRA_SKIP_PUBLISH = "skip_publish";

    public static final String EXTRA_FEED_ITEM = "feed_item";

    public static final String EXTRA_FORCE_COLLAB = "force_collab";

    public static final String RESULT_TITLE = "result_title";

    public static final String RESULT_COLLAB = "result_collab";

    public static final String RESULT_ALLOW_EXPORT = "result_allow_export";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

        FeedPreviewSketchItem feedItem = getIntent().getParcelableExtra(EXTRA_FEED_ITEM);
        // The edit title is set before the early return below, so it is also applied when the
        // activity is recreated.
        if (feedItem != null) setTitle(R.string.sketch_edit_post_title);

        PublishDialogFragment f = (PublishDialogFragment) getFragmentManager().
                findFragmentByTag(PublishDialogFragment.TAG);
        // A fragment restored from saved state is kept as is; adding another would stack two
        // dialogs under the same tag.
        if (f != null) return;

        Intent intent = getIntent();
        Uri sketchUri = intent.getData();

        // When both the data URI and the feed item are present, the dialog is built for the local
        // sketch.
        if (sketchUri != null) {
            long sketchId = ContentUris.parseId(sketchUri);
            boolean forceCollab = intent.getBooleanExtra(EXTRA_FORCE_COLLAB, false);
            f = PublishDialogFragment.newInstance(sketchId, forceCollab);
        } else {
            f = PublishDialogFragment.newInstance(feedItem);
        }

        getFragmentManager().beginTransaction()
                .add(android.R.id.content, f, PublishDialogFragment.TAG)
                .commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        PublishDialogFragment publishFragment = (PublishDialogFragment) getFragmentManager().
                findFragmentByTag(PublishDialogFragment.TAG);
        if (publishFragment != null) {
            // Without this, onSend would reach the listener of a destroyed activity after a
            // configuration change.
            publishFragment.setListener(mPublishDialogListener);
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

    @Override
    public void onBackPressed() {
        PublishDialogFragment f = (PublishDialogFragment) getFragmentManager()
                .findFragmentByTag(PublishDialogFragment.TAG);
        // The fragment handles back first; the activity closes only when the fragment is absent or
        // returns false.
        if (f == null || !f.onBackPressed()) super.onBackPressed();
    }

    private final PublishDialogFragment.PublishDialogListener mPublishDialogListener =
            new PublishDialogFragment.PublishDialogListener() {
        @Override
        public void onSend(String title, boolean collab, boolean allowExport) {
            // User and hash tags are recorded on every send, including skip-publish mode, where
            // nothing is uploaded.
            UserHistory.addUsers(TagUtils.parseUserTags(title));
            UserHistory.addHashTags(TagUtils.parseHashTags(title));

            if (getIntent().getBooleanExtra(EXTRA_SKIP_PUBLISH, false)) {
                Intent intent = new Intent();
                intent.putExtra(RESULT_TITLE, title);
                intent.putExtra(RESULT_COLLAB, collab);
                intent.putExtra(RESULT_ALLOW_EXPORT, allowExport);
                setResult(Activity.RESULT_OK, intent);
            } else {
                Uri sketchUri = getIntent().getData();
                FeedPreviewSketchItem uploadedItem = getIntent()
                        .getParcelableExtra(EXTRA_FEED_ITEM);

                // Unlike onCreate, the feed item is checked first here, so when both extras are
                // set the existing post is updated. When neither is set, no result is set, and the
                // caller receives the default cancelled result.
                if (uploadedItem != null) {
                    updateExisting(uploadedItem.uuid, title, allowExport);
                    setResult(Activity.RESULT_OK);
                } else if (sketchUri != null) {
                    long id = ContentUris.parseId(sketchUri);
                    sendNew(id, title, collab, allowExport);
                    setResult(Activity.RESULT_OK);
                }
            }
            // finish runs right away, so the upload or update below continues after the activity
            // is gone.
            finish();
        }
    };

    private void sendNew(long id, final String title, final boolean collab,
                         final boolean allowExport) {
        LocalStorage st = LocalStorage.getInstance(this);
        // The database lookup runs through SketchFuture. If no metadata is found for the id,
        // nothing is enqueued and no error is shown.
        SketchFuture.execute(() -> st.queryDatabase(id)).then(metadata -> {
            if (metadata == null) return;
            FeedPublisher.getInstance(this).enqueue(metadata, title, collab, allowExport);
        });
    }

    private void updateExisting(String uuid, String title, boolean allowExport) {
        FeedClient.get().updatePublishedSketch(uuid, title, allowExport)
                .then(success -> {
                    // A failed update is only reported with a toast; the activity has already
                    // returned RESULT_OK.
                    if (!success) {
                        Toast.makeText(this, R.string.sketch_edit_post_update_failed,
                                Toast.LENGTH_LONG).show();
                    }
                });
    }


}
