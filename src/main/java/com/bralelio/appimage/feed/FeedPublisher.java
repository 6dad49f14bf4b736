/*
 * Publishes sketches to the feed server as tracked transfers through one app-wide instance whose
 * tasks run on a two-thread pool. enqueue derives an id from the sketch metadata and reuses an
 * in-progress Publish or creates a new one. It then registers the Publish in mTransfers and runs a
 * PublishTask. The task moves the Publish from QUEUED to TRANSFERING and then to COMPLETED or
 * FAILED, reporting each step through notifyUpdate and ending with notifyFinish. For full-access
 * publishes of collab sketches it also stamps a local publish date through the sketch content
 * provider.
 */
package com.bralelio.appimage.feed;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.bralelio.appimage.R;
import com.bralelio.appimage.login.SyncSettingsHelper;
import com.bralelio.appimage.model.SketchMetadata;
import com.bralelio.appimage.provider.SketchProvider;
import com.bralelio.appimage.utils.StringUtils;
import com.bralelio.appimage.utils.Transferrer;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FeedPublisher extends Transferrer<FeedPublisher.Publish> {
  private static FeedPublisher sInstance;
  private final Executor mExecutor;

  private FeedPublisher(Context c) {
    // The application context keeps the long-lived singleton from holding on to an activity.
    super(c.getApplicationContext());
    // A fixed pool of two threads with an unbounded queue means at most two publishes upload at
    // once and the rest wait; core-thread timeout lets idle threads exit after 60 seconds.
    ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 2, 60, TimeUnit.SECONDS,
        new LinkedBlockingQueue<Runnable>());
    executor.allowCoreThreadTimeOut(true);
    mExecutor = executor;
  }

  /**
   * Synchronized so concurrent first calls still create a single instance.
   */
  public synchronized static FeedPublisher getInstance(Context c) {
    if (sInstance == null) {
      sInstance = new FeedPublisher(c);
    }
    return sInstance;
  }

  private class PublishTask extends AsyncTask<Void, Void, FeedItem> {
    private final Publish mPublish;
    /**
     * Default failure message, replaced only by a server 403 error.
     */
    private int errorStringResId = R.string.sketch_publish_failed;
    public PublishTask(Publish publish) {
      mPublish = publish;
    }

    @Override protected void onPreExecute() {
      mPublish.state = State.QUEUED;
      notifyUpdate(mPublish);
    }

    @Override protected FeedItem doInBackground(Void... params) {
      // Without a valid token the stored token is cleared and null is returned, which
      // onPostExecute reports as FAILED with the default message.
      if (!SyncSettingsHelper.hasValidToken()){
        SyncSettingsHelper.clearToken();
        return null;
      }
      mPublish.state = State.TRANSFERING;
      // Triggers onProgressUpdate on the main thread so listeners see the TRANSFERING state.
      publishProgress();
      FeedItem feedItem = null;
      try {
        feedItem = FeedClient.get().publishSketch(mPublish.meta, mPublish.mTitle,
            mPublish.mAllowFullAccess, mPublish.mAllowImageExport);
        if (mPublish.mAllowFullAccess) {
          updatePublishDate(mPublish.meta, feedItem);
        }
      } catch (RemoteFeedServer.FeedServerError e) {
        if (e.getErrorCode() == 403){
          errorStringResId = R.string.user_blocked_generic;
        }
      }
      return feedItem;
    }

    @Override protected void onProgressUpdate(Void... values) {
      notifyUpdate(mPublish);
    }

    @Override protected void onPostExecute(FeedItem feedItem) {
      if (feedItem != null) {
        mPublish.state = State.COMPLETED;
      } else {
        mPublish.state = State.FAILED;
        Toast.makeText(mContext, errorStringResId, Toast.LENGTH_LONG).show();
      }
      // Stored even when null, so getFeedItem returns null for a failed publish.
      mPublish.feedItem = feedItem;
      notifyUpdate(mPublish);
      notifyFinish(mPublish);
    }

    /**
     * A cancelled task reports the same final states as onPostExecute but shows no toast.
     */
    @Override protected void onCancelled(FeedItem feedItem) {
      if (feedItem != null) {
        mPublish.state = State.COMPLETED;
      } else {
        mPublish.state = State.FAILED;
      }
      notifyUpdate(mPublish);
      notifyFinish(mPublish);
    }
  }

  public static class Publish extends Transferrer.Transfer {
    private String mTitle;
    private boolean mAllowFullAccess;
    private boolean mAllowImageExport;
    private PublishTask task;
    private SketchMetadata meta;
    private FeedItem feedItem;

    private Publish(String id, SketchMetadata metadata) {
      super(id);
      meta = metadata;
    }

    /**
     * Metadata can be replaced only before the publish is queued; later calls are ignored.
     */
    public void setMeta(SketchMetadata metadata){
      if (state == State.NOT_STARTED || state == State.PRE_QUEUE){
        this.meta = metadata;
      }
    }

    public void setTitle(String title) {
      mTitle = title;
    }

    public void setAllowFullAccess(boolean allowFullAccess) {
      mAllowFullAccess = allowFullAccess;
    }

    public void setAllowImageExport(boolean allowImageExport) {
      mAllowImageExport = allowImageExport;
    }

    public SketchMetadata getMeta() {
      return meta;
    }

    public FeedItem getFeedItem() {
      return feedItem;
    }
  }

  public void enqueue(SketchMetadata meta, String title, boolean fullAccess, boolean allowImageExport) {
    // Example ids: uuid "u1", version 3 and modified 1000 give "u1v3m1000"; uuid "u1" with collab
    // id "c9" and no valid version gives "u1clc9"; no uuid with id 42 gives "id42m1000". Metadata
    // with neither a uuid nor a valid id is silently not published.
    String id = calculateId(meta);
    if (id == null) {
      return;
    }

    Publish publish = obtainPublish(id, meta, title, fullAccess, allowImageExport);
    // A Publish is returned still in progress only when the same id is already running, so a
    // duplicate enqueue shows the failure toast and starts no second task.
    if (publish.inProgress()) {
      Toast.makeText(mContext, R.string.sketch_publish_failed, Toast.LENGTH_LONG).show();
      return;
    }

    if (publish.state != State.PRE_QUEUE) {
      mTransfers.add(publish);
    }

    publish.task = new PublishTask(publish);
    publish.task.executeOnExecutor(mExecutor);
  }

  private Publish obtainPublish(String id, SketchMetadata metadata, String title,
                                boolean fullAccess, boolean allowImageExport) {
    Publish publish = find(id);
    // A missing or finished entry is replaced by a fresh Publish with the new title and flags; an
    // in-progress one is returned as is, ignoring the new arguments.
    if (publish == null || !publish.inProgress()) {
      publish = new Publish(id, metadata);
      publish.setTitle(title);
      publish.setAllowFullAccess(fullAccess);
      publish.setAllowImageExport(allowImageExport);
    }
    return publish;
  }

  private String calculateId(SketchMetadata meta) {
    if (meta.hasUuid()) {
      if (meta.hasValidVersion()) {
        return meta.getUuid() + "v" + meta.getVersion() + "m" + meta.getModifiedDate();
      } else if (StringUtils.isNotEmpty(meta.getCollabId())) {
        return meta.getUuid() + "cl" + meta.getCollabId();
      } else {
        return meta.getUuid();
      }
    } else if (meta.hasValidId()) {
      return "id" + meta.getId() + "m" + meta.getModifiedDate();
    } else {
      return null;
    }
  }

  private void updatePublishDate(SketchMetadata sketch, FeedItem feedItem) {
    if (sketch == null || feedItem == null){
      return;
    }
    // Only sketches with a collab id that matches the published item's collab id get a local
    // publish date.
    if (!StringUtils.isNotEmpty(sketch.getCollabId()) || !sketch.getCollabId().equals(feedItem.collabId)){
      return;
    }
    ContentValues values = new ContentValues();
    values.put("publish_date", System.currentTimeMillis());

    // Matches rows by parent uuid, collab id and exact modified timestamp; the timestamp is a
    // number concatenated into the clause, while the two strings are bound as arguments.
    String where = "parent_id=? AND " +
        "collab_id=? AND " +
        "modified=" + sketch.getModifiedDate();
    String[] whereArgs = new String[] {
        String.valueOf(sketch.getParentUuid()),
        sketch.getCollabId()
    };

    mContext.getContentResolver().update(SketchProvider.SKETCH_CONTENT_URI, values, where, whereArgs);
  }

}
