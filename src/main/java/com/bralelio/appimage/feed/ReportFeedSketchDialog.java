/*
 * Report dialog for a sketch in a feed. Both factory methods put a FeedId and a sketch id into the
 * fragment arguments, and reportSubject reads them back to send the report through the matching
 * FeedClient feed.
 */
package com.bralelio.appimage.feed;

import android.os.Bundle;

import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.ui.ReportSketchDialog;

/**
 * Implementation of the report dialog for feed items.
 */
public class ReportFeedSketchDialog extends ReportSketchDialog {
  public static final String TAG = ReportFeedSketchDialog.class.getName();

  private static final String KEY_FEED_ID = "feed_id";
  private static final String KEY_SKETCH_ID = "sketch_id";

  /**
   * Use when the caller already has the FeedId of the sketch's feed.
   */
  public static ReportFeedSketchDialog newFeedItemInstance(FeedId feedId, String sketchId) {
    ReportFeedSketchDialog instance = new ReportFeedSketchDialog();
    Bundle args = new Bundle();
    args.putParcelable(KEY_FEED_ID, feedId);
    args.putString(KEY_SKETCH_ID, sketchId);
    instance.setArguments(args);
    return instance;
  }

  /**
   * Builds a USER-type FeedId from the user id, so published sketches are reported through that
   * user's feed.
   */
  public static ReportFeedSketchDialog newPublishedSketchInstance(String userId,
                                                                  String sketchId) {
    ReportFeedSketchDialog instance = new ReportFeedSketchDialog();
    Bundle args = new Bundle();
    FeedId feedId = new FeedId(FeedId.FeedType.USER, userId);
    args.putParcelable(KEY_FEED_ID, feedId);
    args.putString(KEY_SKETCH_ID, sketchId);
    instance.setArguments(args);
    return instance;
  }

  @Override
  protected void reportSubject(String reason, String comments, String emailAddress,
                               final ReportedCallback callback) {
    Bundle args = getArguments();
    FeedId feedId = args.getParcelable(KEY_FEED_ID);
    String id = args.getString(KEY_SKETCH_ID);
    FeedClient.Feed feed = FeedClient.get().asFeed(feedId);
    // The callback gets true only for a non-null true result; the analytics event below is sent as
    // soon as the request starts, without waiting for the result.
    feed.report(id, reason, comments, emailAddress)
        .then((Boolean result) -> {
          if (callback != null) {
            callback.onReported(result != null && result);
          }
        });
    Analytics.sendEvent("report", "feed_" + feed.getAnalyticsType());
  }

  @Override
  protected String getSubjectId() {
    // Reads the same sketch id that reportSubject sends.
    return getArguments().getString(KEY_SKETCH_ID);
  }
}
