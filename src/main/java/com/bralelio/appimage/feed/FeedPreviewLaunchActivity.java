package com.bralelio.appimage.feed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.widget.Toast;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.configuration.Constants;
import com.bralelio.appimage.utils.StringUtils;

import java.util.Collections;
import java.util.List;

public class FeedPreviewLaunchActivity extends Activity {
  private static final String KEY_FEED_ID = "FeedPreviewLaunchActivity:feed_id";
  private static final int PREVIEW_REQUEST_CODE = 1527;

  private FeedId mFeedId;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // On recreation the preview was already started, so only the feed id is recovered for
    // onActivityResult and nothing is reloaded.
    if (savedInstanceState != null) {
      mFeedId = savedInstanceState.getParcelable(KEY_FEED_ID);
      return;
    }

    Intent intent = getIntent();
    String action = intent.getAction();
    // Any action other than VIEW or NDEF_DISCOVERED finishes without loading anything.
    if (!Intent.ACTION_VIEW.equals(action) && !NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
      finish();
      return;
    }

    Uri data = intent.getData();
    if (data != null && "sketch".equals(data.getScheme())) {
      data = Uri.parse(data.toString().replace("sketch://",
          Constants.getStorageServiceUrl() + "/"));
    }
    if (data == null) {
      finish();
      return;
    }
    final Uri publishedUri = data;

    new AsyncTask<Void, Void, Pair<FeedItem, FeedId.FeedType>>() {
      @Override protected Pair<FeedItem, FeedId.FeedType> doInBackground(Void... params) {
        FeedId.FeedType feedType = FeedId.FeedType.USER;
        List<String> pathSegments = publishedUri.getPathSegments();
        // A link whose first path segment is "public", such as "/public/xyz", is loaded as a
        // legacy collab feed; any other path, or none, stays USER.
        if (pathSegments != null && !pathSegments.isEmpty() && "public".equals(pathSegments.get(0))){
          feedType = FeedId.FeedType.LEGACY_COLLAB;
        }
        FeedItem feedItem = FeedClient.get().loadSketchFromUrl(feedType, publishedUri);
        // One retry with identical arguments; a second null is reported as a failure in
        // onPostExecute.
        if (feedItem == null) {
          feedItem = FeedClient.get().loadSketchFromUrl(feedType, publishedUri);
        }
        // Only USER links are promoted to COLLAB, and only when the loaded item has a collab id;
        // LEGACY_COLLAB is never changed.
        if (feedType == FeedId.FeedType.USER && feedItem != null && StringUtils.isNotEmpty(feedItem.collabId)){
          feedType = FeedId.FeedType.COLLAB;
        }
        return Pair.create(feedItem, feedType);
      }

      @Override protected void onPostExecute(Pair<FeedItem, FeedId.FeedType> feedItem) {
        // The load can outlive the activity, and starting a preview or showing UI from a dead
        // activity must be avoided.
        if (isFinishing() || isDestroyed()) {
          return;
        }

        if (feedItem.first == null) {
          Toast.makeText(getApplicationContext(), R.string.sketch_fail, Toast.LENGTH_LONG).show();
          finish();
          return;
        }

        // mFeedId is set only here, so onSaveInstanceState and onActivityResult have nothing to
        // save or delete until a load succeeds.
        mFeedId = FeedClient.get().createLocalFeed(feedItem.second,
            Collections.singletonList(feedItem.first));

        Analytics.sendEvent("feed_open_from", "share_link");
        Intent previewIntent = new Intent(FeedPreviewLaunchActivity.this,
            FeedPreviewActivity.class);
        previewIntent.putExtra("sketch_uuid", feedItem.first.id);
        previewIntent.putExtra("launch_direct", true);
        previewIntent.putExtra("feed_id", mFeedId);
        startActivityForResult(previewIntent, PREVIEW_REQUEST_CODE);
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (mFeedId != null) {
      outState.putParcelable(KEY_FEED_ID, mFeedId);
    }
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Any result from the preview ends this launcher; the local feed exists only for that preview
    // and is deleted afterwards.
    if (requestCode == PREVIEW_REQUEST_CODE) {
      finish();
      if (mFeedId != null) {
        FeedClient.get().deleteLocalFeed(mFeedId);
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

}
