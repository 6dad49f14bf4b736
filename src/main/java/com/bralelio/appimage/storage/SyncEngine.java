/*
 * Synchronises sketches between a local store and a remote store for one user: sync first pushes
 * local changes (uploads and remote deletes), then pulls newer remote versions. An optional
 * handler is polled between sketches so a run can stop early, and a cancelled pass simply returns
 * without error. Failures of a single sketch are logged and reported to analytics while the loop
 * goes on, but a token error, a no-service cause or a failed remote listing aborts the run.
 * Uploading first means the sync info written by uploads is in place when download compares
 * versions.
 */
package com.bralelio.appimage.storage;

import android.util.Log;

import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.model.SketchMetadata;
import com.bralelio.appimage.utils.CollectionUtils;
import com.bralelio.appimage.utils.InvalidTokenError;
import com.bralelio.appimage.utils.SketchResourceUploader;
import com.bralelio.appimage.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SyncEngine {
  /**
   * Compile-time switch; while false the verbose log calls are dropped.
   */
  private static final boolean DEBUG = false;

  /**
   * Set as owner on downloaded sketches and stored in local sync info after each successful
   * metadata upload.
   */
  private final String mUserId;

  private final RemoteStorage mRemote;
  private final LocalStorage mLocal;

  private final SketchResourceUploader mUploader;

  /**
   * Optional; while null, isCancelled is always false and a sync can't be stopped.
   */
  private SyncHandler mSyncHandler;

  /**
   * Polled before each pass and before each sketch; returning true ends the current pass early
   * without an error, leaving the rest for a later sync.
   */
  public interface SyncHandler {
    boolean isSyncCancelled();
  }

  public SyncEngine(RemoteStorage remote, LocalStorage local, SketchResourceUploader uploader,
                    String userId) {

    mLocal = local;
    mRemote = remote;
    mUploader = uploader;
    mUserId = userId;
  }

  public void setHandler(SyncHandler handler) {
    mSyncHandler = handler;
  }

  /**
   * A cancelled run returns normally, so callers can't tell a finished sync from a stopped one by
   * its result.
   */
  public void sync() throws SyncError, InvalidTokenError {
    uploadAll();
    downloadAll();
  }

  private boolean isCancelled() {
    return mSyncHandler != null && mSyncHandler.isSyncCancelled();
  }

  private void uploadAll() throws SyncError, InvalidTokenError {

    if (DEBUG) Log.v("Sketch", "Upload all");

    if (isCancelled()) return;

    List<SketchMetadata> list = mLocal.list();

    for (SketchMetadata meta : list) {
      if (isCancelled()) return;

      // Temporary sketches are never synchronised in either direction.
      if (meta.isTemp()) continue;

      // The checks run in order: a deleted sketch with a uuid is removed remotely, a deleted one
      // without a uuid was never uploaded and is skipped, and an unchanged uploaded one is
      // skipped.
      try {

        // deleted and has uuid - remove from remote too
        if (meta.hasUuid() && meta.isDeleted()) {
          deleteSingle(meta);
          continue;
        }

        // was uploaded and not changed - don't upload
        if (meta.hasUuid() && !meta.isModified()) continue;

        // don't reupload deleted sketches
        if (meta.isDeleted()) continue;

        // wasn't uploaded or changed - upload
        uploadSingle(meta);

      } catch (SyncError e) {

        // With no service every later sketch would fail too, so only this cause stops the pass;
        // other sync errors skip just this sketch.
        if (e.getCause() instanceof RemoteStorage.NoServiceError) {
          throw e; // aborts upload
        }

        Log.e("Sketch", "Upload failed for ID=" + meta.getId(), e);
        Analytics.sendException(e);

      } catch (InvalidTokenError e) {
        // Every later request would use the same token, so the whole upload stops here.
        Analytics.sendEvent("sketch_upload", e.getClass().getSimpleName());
        throw e; // aborts upload
      }
    }
  }

  private void uploadSingle(SketchMetadata meta) throws SyncError, InvalidTokenError {

    if (DEBUG) Log.v("Sketch", "Upload: " + meta.getId());

    try {

      long uploadStart = System.currentTimeMillis();
      // The uploader reports failure through the error field rather than by throwing, hence the
      // check below.
      SketchResourceUploader.Upload upload = mUploader.uploadWithoutPreview(meta, mRemote.getToken());

      if (upload.error != null) {
        Analytics.sendEvent("sketch_upload", upload.error.getClass().getSimpleName());
        throw new SyncError(upload.error);
      }

      // The returned keys are passed on as the sketch and preview paths stored with the remote
      // metadata.
      updateMeta(upload.meta, upload.sketchKey, upload.previewKey);

      Analytics.sendEvent("sketch_upload", "OK");
      Analytics.sendTiming("sketch_upload_time", System.currentTimeMillis() - uploadStart);

    } catch (ContainerError e) {
      Analytics.sendEvent("sketch_upload", e.getClass().getSimpleName());
      throw new SyncError(e);
    }
  }

  /**
   * Stores metadata remotely, then records the remote uuid, version and modified date plus the
   * user id locally so the sketch is linked to its remote copy.
   */
  private void updateMeta(SketchMetadata meta, String xmlPath, String previewPath) throws ContainerError, InvalidTokenError {

    try {
      SketchMetadata remoteMeta = mRemote.putMetadata(meta, xmlPath, previewPath);
      mLocal.updateSyncInfo(meta.getId(), remoteMeta.getUuid(), remoteMeta.getVersion(),
              remoteMeta.getModifiedDate(), mUserId);

    } catch (RemoteStorage.ConflictError e) {
      // on conflict - drop remote identity and store the metadata as a new remote sketch

      SketchMetadata data = new SketchMetadata(meta);
      data.setUuid(null);
      data.setVersion(0);
      // Local sync info is reset before the retry, so if the retry throws, the local sketch is no
      // longer tied to the conflicting remote uuid.
      mLocal.updateSyncInfo(meta.getId(), data.getUuid(), data.getVersion(), 0, null);

      // new version must have got uploaded correctly but failed to store metadata
      // because of conflict - repeat metadata upload
      updateMeta(data, xmlPath, previewPath);
    }
  }

  /**
   * The local record is removed only after the remote delete succeeds; on a container error it
   * stays flagged deleted, so the next upload pass tries again.
   */
  private void deleteSingle(SketchMetadata meta) throws SyncError, InvalidTokenError {
    try {
      mRemote.delete(meta.getUuid(), meta.getVersion());
      mLocal.delete(meta.getId());
    } catch (RemoteStorage.ConflictError ignored) {
      // deleting old version
      // probably something strange has happened: deleting sketch that was modified on another device
      // skipping it - remote check for conflicts protects us
    } catch (ContainerError e) {
      throw new SyncError("Delete failed for " + meta.getUuid(), e);
    }
  }

  /**
   * A container error from listing either store aborts the whole download pass, while a single
   * failed download is logged and skipped.
   */
  private void downloadAll() throws SyncError, InvalidTokenError {

    if (DEBUG) Log.v("Sketch", "Download all");

    if (isCancelled()) return;

    try {

      List<SketchMetadata> remote = mRemote.list();

      // newest first
      Collections.sort(remote, new Comparator<SketchMetadata>() {
        @Override
        public int compare(SketchMetadata o1, SketchMetadata o2) {
          // Arguments are swapped to sort descending: modified dates 5 and 9 order the 9 first.
          return CollectionUtils.compare(o2.getModifiedDate(), o1.getModifiedDate());
        }
      });

      List<SketchMetadata> localList = mLocal.list();

      for (SketchMetadata meta : localList) {
        // remove local copies of sketches gone from remote, unless they have unsaved changes
        if (meta.isDeleted() || !meta.isModified()) {
          // Sketches without a uuid were never uploaded and are never removed here.
          if (meta.hasUuid() && findSketch(remote, meta.getUuid()) == null) {
            mLocal.delete(meta.getId());
          }
        }
      }

      for (SketchMetadata meta : remote) {
        if (isCancelled()) return;

        SketchMetadata local = findSketch(localList, meta.getUuid());
        // Downloads only when the remote version is newer: local 3 against remote 3 is skipped,
        // against remote 4 it is fetched; no local match means a new sketch.
        if (local != null && local.getVersion() >= meta.getVersion()) continue;

        try {
          downloadSingle(meta, local);
        } catch (SyncError e) {
          Log.e("Sketch", "Download failed for ID=" + meta.getUuid(), e);
          Analytics.sendException(e);
        }
      }

    } catch (ContainerError e) {
      throw new SyncError(e);
    }
  }

  /**
   * Fetches the remote archive into a temp file and imports it with the remote metadata; a locally
   * modified copy is first re-imported with id -1 and no data file, before the remote version is
   * imported.
   */
  private void downloadSingle(SketchMetadata sketch, SketchMetadata local) throws SyncError {

    if (DEBUG) Log.v("Sketch", "Download: " + sketch.getUuid());

    File tmpFile = null;

    try {

      long downloadStart = System.currentTimeMillis();

      tmpFile = File.createTempFile("remote-sketch", ".zip");
      mRemote.get(sketch.getUri(), tmpFile);

      // local file was modified, but still present - save it
      if (local != null && local.isModified()) {
        SketchMetadata copy = new SketchMetadata(local);
        copy.setId(-1);
        mLocal.importData(null, copy);
      }

      sketch.setOwner(mUserId);

      if (StringUtils.isNotEmpty(sketch.getCollabId())) {
        // was collaboration
        sketch.setPublishDate(-1L);
      }

      mLocal.importData(tmpFile, sketch);

      Analytics.sendEvent("sketch_download", "OK");
      Analytics.sendTiming("sketch_download_time", System.currentTimeMillis() - downloadStart);

    } catch (IOException | ContainerError e) {
      Analytics.sendEvent("sketch_download", e.getClass().getSimpleName());
      throw new SyncError(e);

    } finally {
      // The temp file is removed whether the import succeeded or failed; a failed delete is only
      // logged.
      if (tmpFile != null && tmpFile.exists()) {
        if (tmpFile.delete()) {
          if (DEBUG) Log.v("Sketch", "Deleted temp: " + tmpFile);
        } else {
          Log.e("Sketch", "Failed to delete temp: " + tmpFile);
        }
      }
    }
  }

  /**
   * Linear search by uuid; a null uuid returns null without scanning, so sketches never uploaded
   * never match.
   */
  private static SketchMetadata findSketch(List<SketchMetadata> list, String uuid) {

    if (uuid != null) {
      for (SketchMetadata sketch : list) {
        if (uuid.equals(sketch.getUuid())) {
          return sketch;
        }
      }
    }
    return null;
  }

  /**
   * Wraps the underlying error as its cause; uploadAll inspects that cause to decide whether to
   * abort.
   */
  public static class SyncError extends Exception {

    private static final long serialVersionUID = 1L;

    public SyncError(Throwable error) {
      super(error);
    }

    public SyncError(String detailMessage, Throwable throwable) {
      super(detailMessage, throwable);
    }
  }
}
