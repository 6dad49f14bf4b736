package com.bralelio.appimage.storage;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.Log;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.login.Auth;
import com.bralelio.appimage.login.SyncSettingsHelper;
import com.bralelio.appimage.model.BackgroundLayer;
import com.bralelio.appimage.model.Layer;
import com.bralelio.appimage.model.Sketch;
import com.bralelio.appimage.model.SketchMetadata;
import com.bralelio.appimage.model.SketchSettings;
import com.bralelio.appimage.model.TextLayer;
import com.bralelio.appimage.provider.SketchProvider;
import com.bralelio.appimage.storage.SketchXmlUtils.SketchBuilder;
import com.bralelio.appimage.storage.SketchXmlUtils.SketchLoadResult;
import com.bralelio.appimage.utils.FileUtils;
import com.bralelio.appimage.utils.SketchSizeCheckResult;
import com.bralelio.appimage.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Used for the storage layer persistence of sketches. Deals with the sketches database, the local
 * cache and storing and reading layers to and from XML.
 */
public class LocalStorage {

    private static LocalStorage sInstance;
    private static final boolean DEBUG = false;

    private final Context mContext;

    public static final int DELETE_BATCH_SIZE = 50;

    public interface LocalStorageSaveCallback {
        void onSketchIdCreated(int sketchId, long startTime);
        void onMetaCreated(SketchMetadata meta);
    }

    public enum SortOrder {
        ID,
        RECENT
    }

    protected LocalStorage(Context context) {
        mContext = context;
    }

    private static final String[] PROJECTION = {
            "_id",
            "uuid",
            "version",
            "created",
            "modified",
            "synced_date",
            "deleted",
            "collab_id",
            "parent_id",
            "publish_date",
            "original_id",
            "owner",
            "legacy"
    };

    private static final String WHERE_BASE = "version>= 0 AND original_id=0";

    private static final String WHERE_NO_OWNER = "version>= 0 AND original_id=0 AND owner IS NULL";

    /**
     * Logged-in users also see sketches without an owner. Every base filter requires version >= 0,
     * which hides rows mid-insert, and original_id = 0, which hides working copies (> 0) and
     * never-saved temps (-1).
     */
    private static final String WHERE_OWNER =
            "version>= 0 AND original_id=0 AND (owner=?  OR owner IS NULL)";

    /**
     * Only the application context is kept, so the singleton does not hold on to an activity.
     * Contexts passed after the first call are ignored.
     */
    public static synchronized LocalStorage getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LocalStorage(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Save a sketch. If no ID has been assigned, this will create a new database record by insert.
     * If the sketch has been saved before, the existing entry will be updated including all
     * metadata fields.
     * @param sketch
     * @param settings If null, existing settings are left untouched.
     * @param callback
     * @return A content URI associated with the entry that was saved
     * @throws ContainerError
     */
    public synchronized Uri save(Sketch sketch, SketchSettings settings,
            LocalStorageSaveCallback callback) throws ContainerError {
        return save(sketch, settings, callback, true);
    }

    /**
     * Saves current state for crash recovery purposes. If the sketch has been opened from a saved
     * file, it's original id is retained and temp data stored in a new blob of files. When the
     * sketch is saved normally, data is moved to the original entry and the temp blob is deleted.
     * In case there is no original id, the working copy is treated as actual entry until it is
     * properly saved. Upon load, the working copy is always preferred.
     * @param sketch
     * @param settings If null, existing settings are left untouched.
     * @param callback
     * @return A content URI associated with the entry that was saved
     * @throws ContainerError
     */
    public synchronized Uri saveTemp(Sketch sketch, SketchSettings settings,
            LocalStorageSaveCallback callback) throws ContainerError {
        SketchMetadata metadata = sketch.getMetadata();
        // A saved sketch that is not yet a working copy gets its own working-copy row. Its id
        // moves to originalId, and id -1 makes updateDatabase insert a new row. A sketch that
        // already is a working copy keeps writing to its own row. originalId -1 marks a sketch
        // that has never been saved; restoreTemps turns such rows into regular entries.
        if (metadata.hasValidId()) {
            if (!metadata.isTemp()) {
                metadata.setOriginalId(metadata.getId());
                metadata.setId(-1);
            }
        } else {
            // mark you're not yet properly saved
            metadata.setOriginalId(-1);
        }
        return save(sketch, settings, callback, false);
    }

    private synchronized Uri save(Sketch sketch, SketchSettings settings,
            LocalStorageSaveCallback callback, boolean persist) throws ContainerError {
        if (sketch == null) {
            throw new IllegalArgumentException("sketch cannot be null");
        }

        long now = System.currentTimeMillis();

        SketchMetadata metadata = sketch.getMetadata();

        // Only a working copy that is being saved for real is folded back into its original. Its
        // own row id is kept in oldWorkingCopyId so its layer files can be moved over and its row
        // deleted once the original is rewritten. An originalId of -1 means there is no saved
        // original, so the working-copy row itself becomes the regular entry. Either way
        // original_id ends up 0, which is what makes the row show up in list().
        long oldWorkingCopyId = -1;
        // Transform the working copy to the original when persisting
        if (persist && metadata.hasValidId() && metadata.isTemp()) {
            if (metadata.getOriginalId() != -1) {
                oldWorkingCopyId = metadata.getId();
                metadata.setId(metadata.getOriginalId());
            }
            metadata.setOriginalId(0);
        }

        // Clearing the publish date here lets the update below store 0 for any sketch with a
        // collab id.
        if (StringUtils.isNotEmpty(metadata.getCollabId())) {
            // a shared sketch cannot be published
            metadata.setPublishDate(0);
        }

        if (metadata.hasValidId()) {
            SketchMetadata original = queryDatabase(metadata.getId());
            // The stored row wins over this in-memory copy. If the row is gone, has another
            // version, or was modified after this copy, overwriting it would lose those changes.
            // Instead the sketch forks into a new row with no id, no uuid, version -1 and the
            // current user as owner.
            if (original == null || original.getVersion() != metadata.getVersion() ||
                    original.getModifiedDate() > metadata.getModifiedDate()) {
                // Sketch modified since last saved - save as new entry
                metadata.setId(-1);
                metadata.setUuid(null);
                metadata.setVersion(-1);
                metadata.setOwner(getLoggedInUserId());
                updateDatabase(metadata);
            } else {
                // When logged in, the uuid and version from the row are kept, since sync may have
                // set them after this sketch was loaded. When logged out, the sketch is stripped
                // back to a purely local entry.
                if (Auth.isLoggedIn(mContext)) {
                    // Add meta data that was added after sync
                    metadata.setVersion(original.getVersion());
                    metadata.setUuid(original.getUuid());
                } else {
                    // Sketch should be marked 'local', wipe any meta data
                    metadata.setVersion(0);
                    metadata.setUuid(null);
                    metadata.setSyncedDate(0);
                    metadata.setOwner(null);
                }
            }
        } else {
            if (metadata.getCreatedDate() == 0) {
                // Set only at creation
                metadata.setCreatedDate(now);
            }
            // A version of -1 marks a row not yet completely written; it is cleared to 0 below
            // once the thumbnail exists.
            if (metadata.getVersion() == 0) {
                // marker for new entry
                metadata.setVersion(-1);
            }
            metadata.setOwner(getLoggedInUserId());
            updateDatabase(metadata);
        }
        if (callback != null) {
            // The id is reported before any file is written, so the callback sees the row id of a
            // save still in progress.
            callback.onSketchIdCreated(metadata.getId(), now);
        }

        // save thumbnail
        Bitmap thumb = createThumbnail(sketch);
        Uri thumbUri = SketchFileUtils.saveThumbnail(
                mContext,
                thumb,
                metadata.getId(),
                !sketch.hasOpaqueBackground());
        metadata.setThumbUri(thumbUri);

        // Clear the new entry marker
        if (metadata.getVersion() == -1) {
            metadata.setVersion(0);
        }
        // Between the first insert and this update the row holds version -1. WHERE_BASE,
        // WHERE_OWNER and WHERE_NO_OWNER all exclude that, so a save that stops midway leaves a
        // row that list() and count() never return.
        metadata.setModifiedDate(now);

        updateDatabase(metadata);

        if (callback != null) {
            callback.onMetaCreated(metadata);
        }

        // Previews exist only for properly saved sketches. A temp save drops any old preview,
        // since it may no longer match the working state.
        if (persist) {
            // save preview
            Bitmap preview = sketch.renderToBitmap();
            SketchFileUtils.savePreview(mContext, preview, metadata.getId(), !sketch.hasOpaqueBackground());
        } else {
            // remove preview if it exists, if being edited it might no longer be accurate
            FileUtils.deleteQuietly(new File(SketchFileUtils.getPreviewPath(mContext, metadata.getId())));
        }

        // save sketch xml
        String saveFolder = SketchFileUtils.getFilesDirectory(mContext, metadata.getId());
        // The working copy's layer images are moved into the original's layer folder before the
        // XML is built. storeLayers writes into, and prunes, the folder of the original id.
        if (persist && oldWorkingCopyId != -1) {
            copyLayerFiles(sketch, oldWorkingCopyId, metadata.getId());
        }
        SketchFileUtils.saveSketch(storeLayers(sketch), saveFolder);

        // save settings XML
        if (settings != null) {
            SketchFileUtils.saveSettings(
                    SketchSettingsXmlUtils.createSettingsXml(settings), saveFolder);
        }

        // The working copy is deleted last, after XML and settings exist under the original id. An
        // exception thrown earlier in this method leaves the working copy in place for the next
        // load(long).
        if (persist && oldWorkingCopyId != -1) {
            delete(oldWorkingCopyId);
        }

        long time = System.currentTimeMillis() - now;
        Analytics.sendTiming("sketch_save_time", time);

        return metadata.getUri();
    }

    /**
     * Renders at half size. Integer division rounds down, e.g. 1001 x 600 gives 500 x 300. The
     * canvas is scaled by 0.5 so full-size sketch coordinates still fit. A side shorter than 2
     * gives a zero dimension, which Bitmap.createBitmap rejects.
     */
    private Bitmap createThumbnail(Sketch sketch) {
        Bitmap thumb = Bitmap.createBitmap(
                sketch.getWidth() / 2,
                sketch.getHeight() / 2,
                Bitmap.Config.ARGB_8888);
        Canvas thumbCanvas = new Canvas(thumb);
        thumbCanvas.scale(0.5f, 0.5f);
        // The backdrop is drawn first so the sketch content lands on top of it.
        sketch.renderDrmBackdrop(thumbCanvas);
        sketch.render(thumbCanvas);
        return thumb;
    }

    /**
     * @return User ID if logged in, otherwise null
     */
    private String getLoggedInUserId() {
        return Auth.isLoggedIn(mContext) ? SyncSettingsHelper.getUserId() : null;
    }

    /**
     * Moves the layer files of the working copy into the layer directory of the original entry.
     */
    private void copyLayerFiles(Sketch sketch, long oldWorkingCopyId, long originalId) {
        File destDir = new File(SketchFileUtils.getLayerFilesDirectory(mContext, originalId));
        File sourceDir = new File(
                SketchFileUtils.getLayerFilesDirectory(mContext, oldWorkingCopyId));
        if (!destDir.exists() && !destDir.mkdirs()) {
            Log.e("Sketch", "Failed make layer dir");
        } else {
            for (int i = 0; i < sketch.getLayerCount(); i++) {
                String filename = SketchFileUtils.getLayerImageFileName(
                        sketch.getLayer(i).getId());
                File destFile = new File(destDir, filename);
                File sourceFile = new File(sourceDir, filename);
                // The target is deleted before the rename so renameTo does not run into an
                // existing file. Failures are only logged, and the loop carries on with the next
                // layer.
                if (destFile.exists() && !destFile.delete()) {
                    Log.e("Sketch", "Failed to delete layer");
                }
                if (sourceFile.exists() && !sourceFile.renameTo(destFile)) {
                    Log.e("Sketch", "Failed to overwrite layer");
                }
            }
        }
    }

    /**
     * Load a sketch from local storage.
     *
     * @param id Sketch ID
     * @return
     */
    public synchronized SketchLoadResult load(long id) {
        SketchMetadata metadata = queryDatabase(id);
        if (metadata == null) {
            Log.e("Sketch", "Sketch ID not found during load");
            return null;
        } else {
            // A working copy takes precedence over the saved entry. If it fails to load (null
            // result, non-zero resultCode, or any Throwable, errors included), it is deleted.
            // Later loads then go straight to the saved entry.
            SketchMetadata tmpMetadata = findWorkingCopy(id);
            if (tmpMetadata != null) {
                try {
                    SketchLoadResult result = load(tmpMetadata);
                    if (result != null && result.resultCode == SketchLoadResult.RESULT_OK) {
                        return result;
                    }
                    // clean up failed working copy
                    delete(tmpMetadata.getId());
                    Log.e("Sketch", "Failed to load working copy");
                    Analytics.sendEvent("autosave", "working copy failed");
                } catch (Throwable t) {
                    // clean up failed working copy
                    delete(tmpMetadata.getId());
                    Log.e("Sketch", "Failed to load working copy", t);
                    Analytics.sendException(t);
                }
            }
            return load(metadata);
        }
    }

    /**
     * Load a sketch from local storage.
     * @param meta
     * @return
     */
    public synchronized SketchLoadResult load(SketchMetadata meta) {

        long now = System.currentTimeMillis();
        SketchLoadResult result = null;

        // Load sketch XML from disk
        String saveFolder = SketchFileUtils.getFilesDirectory(mContext, meta.getId());
        String xml = SketchFileUtils.loadSketchXml(saveFolder);
        if (xml != null) {

            File file = new File(saveFolder, "layers/");
            String layersDir = file.toString();
            result = SketchXmlUtils.parse(mContext, xml, layersDir);
            if (result != null && result.sketch != null) {

                result.sketch.setMetadata(meta);
                // The loaded sketch starts out unmodified. If there is no settings XML,
                // result.settings stays as parse() left it.
                result.sketch.resetDirty();

                // load settings XML from disk
                String settingsXml = SketchFileUtils.loadSettingsXml(saveFolder);
                if (settingsXml != null) {
                    result.settings = SketchSettingsXmlUtils.parse(settingsXml);
                }
            }
        }

        long time = System.currentTimeMillis() - now;
        Analytics.sendTiming("sketch_load_time", time);

        return result;
    }


    /**
     * List all sketches sorted by last modified date
     * @return
     */
    public synchronized List<SketchMetadata> list() {
        return list(SortOrder.RECENT);
    }

    /**
     * List all sketches. All sketches owned OR not owned by anyone
     * @return All found sketches
     */
    public synchronized List<SketchMetadata> list(SortOrder sortOrder) {

        Cursor c = null;

        try {
            List<SketchMetadata> sketchList = new ArrayList<SketchMetadata>();
            String sortCol = null;
            switch (sortOrder) {
                case ID:
                    sortCol = "_id ASC";
                    break;
                case RECENT:
                    sortCol = "modified DESC";
                    break;
            }
            String userId = SyncSettingsHelper.getUserId();
            // Must match the filter in count(), so the count agrees with the list.
            boolean filterOnUserId = Auth.isLoggedIn(mContext) && StringUtils.isNotEmpty(userId);
            String where = filterOnUserId ? WHERE_OWNER : WHERE_NO_OWNER;
            String[] whereArgs = filterOnUserId? new String[] {userId} : null;

            c = mContext.getContentResolver().query(SketchProvider.SKETCH_CONTENT_URI,
                    PROJECTION,
                    where, whereArgs, sortCol);
            if (c != null) {
                while (c.moveToNext()) {
                    SketchMetadata metadata = readMetadata(c);
                    sketchList.add(metadata);
                }
            }
            return sketchList;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * List all sketches regardless of owner or state.
     * @return All found sketches
     */
    public synchronized List<SketchMetadata> debugList() {

        Cursor c = null;

        try {
            List<SketchMetadata> sketchList = new ArrayList<SketchMetadata>();
            String sortCol = "_id ASC";
            c = mContext.getContentResolver().query(SketchProvider.SKETCH_CONTENT_URI,
                    PROJECTION,
                    null, null, sortCol);
            if (c != null) {
                while (c.moveToNext()) {
                    SketchMetadata metadata = readMetadata(c);
                    sketchList.add(metadata);
                }
            }
            return sketchList;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * @return Number of saved, non-deleted sketches
     */
    public synchronized int count() {
        Cursor c = null;
        try {
            String userId = SyncSettingsHelper.getUserId();
            boolean filterOnUserId = Auth.isLoggedIn(mContext) && StringUtils.isNotEmpty(userId);
            String selection = filterOnUserId ? WHERE_OWNER : WHERE_NO_OWNER;
            String[] selectionArgs = filterOnUserId? new String[] {userId} : null;

            c = mContext.getContentResolver().query(
                    SketchProvider.SKETCH_CONTENT_URI,
                    new String[]{"count(*) AS count"},
                    selection,
                    selectionArgs,
                    null);
            int count = 0;

            if (c != null && c.moveToFirst()) {
                count = c.getInt(0);
            }

            return count;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public synchronized void upgrade() {

        Cursor c = null;

        try {
            c = mContext.getContentResolver().query(SketchProvider.SKETCH_CONTENT_URI,
                    new String[]{"_id"},
                    WHERE_BASE,
                    null,
                    "modified DESC");
            if (c != null) {
                // For sketches whose XML version is below 3, text layers are moved and shrunk by
                // this margin. With a padding of 16, x and y grow by 16, width drops by 32 and
                // height by 16. Only the sketch XML is rewritten; the database row is left as is.
                int padding = (int) mContext.getResources().getDimension(R.dimen.standard_medium_margin);
                while (c.moveToNext()) {
                    int index = c.getColumnIndex("_id");
                    long id = c.getInt(index);
                    // The base entry itself is upgraded, not a working copy that load(id) prefers:
                    // the XML below goes to the base entry's folder.
                    SketchMetadata baseMetadata = queryDatabase(id);
                    SketchLoadResult result = baseMetadata != null ? load(baseMetadata) : null;
                    if (result != null && result.resultCode == SketchLoadResult.RESULT_OK &&
                            result.version < 3 && result.sketch != null) {
                        for (int j = 0; j < result.sketch.getLayerCount(); j++) {
                            Layer layer = result.sketch.getLayer(j);
                            if (layer instanceof TextLayer) {
                                layer.setPosition(
                                        layer.getX() + padding,
                                        layer.getY() + padding
                                );
                                TextLayer textLayer = (TextLayer) layer;
                                textLayer.setSize(
                                        textLayer.getWidth() - 2 * padding,
                                        textLayer.getHeight() - padding
                                );
                            }
                        }

                        String saveFolder = SketchFileUtils.getFilesDirectory(mContext, id);
                        SketchFileUtils.saveSketch(storeLayers(result.sketch), saveFolder);
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Provides a preview image. If we have a preview image on disk, returns it.
     * Otherwise, renders one using local storage.
     *
     * @param id Sketch ID
     * @param destFile File where to write the image.
     * @throws ContainerError Thrown if file IO fails.
     */
    public synchronized void exportPreview(long id, File destFile) throws ContainerError {
        File previewFile = new File(SketchFileUtils.getPreviewPath(mContext, id));
        if (!previewFile.exists()) {
            // Nothing available on disk, try to render a new one
            SketchLoadResult result = load(id);
            if (result == null || result.resultCode != SketchLoadResult.RESULT_OK) {
                throw new ContainerError("Failed to get preview image for sketch " + id);
            }
            Bitmap bmp = result.sketch.renderToBitmap();
            SketchFileUtils.savePreview(
                    mContext,
                    bmp,
                    (int) id,
                    !result.sketch.hasOpaqueBackground());
        }
        try {
            FileUtils.copyFile(previewFile, destFile);
        } catch (IOException e) {
            throw new ContainerError(e);
        }
    }

    /**
     * Returns the existing preview file if available.
     *
     * @param id Sketch ID
     * @return File containing a preview image or null if not found.
     */
    public synchronized File getPreviewFile(long id) {
        File previewFile = new File(SketchFileUtils.getPreviewPath(mContext, id));
        return previewFile.exists()? previewFile : null;
    }

    /**
     * Exports a sketch to a file.
     *
     * @param id Sketch ID
     * @param zipFile File where to export data to
     * @param previewFile If non-null, this file will be filled with a preview image. Passing in
     * null will not generate a preview image, thus saving some time.
     * @return Sketch meta data
     * @throws ContainerError
     */
    public synchronized SketchMetadata exportData(int id, File zipFile, File previewFile)
            throws ContainerError {

        // The preview is written before the archive. The returned metadata comes from the database
        // and is null if the row is gone.
        if (id == -1) {
            throw new IllegalArgumentException("Invalid sketch ID");
        }
        if (zipFile == null) {
            throw new IllegalArgumentException("archive must not be null");
        }

        // Write a preview image if requested
        if (previewFile != null) {
            exportPreview(id, previewFile);
        }

        boolean success = SketchFileUtils.createSketchZipFile(mContext, id, zipFile);
        if (!success) {
            throw new ContainerError("Failed to create zip archive for sketch " + id);
        }

        // Read back the persisted meta data.
        return queryDatabase(id);
    }

    /**
     * Import a .sketch file. A database entry with the provided meta-data is inserted and the raw
     * data placed in persistent storage.
     * @param archive
     * @param meta
     * @return The ID of the imported entry, or -1 if unpacking failed.
     * @throws ContainerError
     */
    public synchronized int importData(File archive, SketchMetadata meta) throws ContainerError {
        if (meta == null) {
            throw new IllegalArgumentException("meta cannot be null");
        }

        // Make a copy, we'll be messing with it
        meta = new SketchMetadata(meta);

        // Set the proper ID
        meta.setId(-1);

        // Replace old content with newer version
        if (meta.hasUuid()) {
            SketchMetadata old = queryDatabase(meta.getUuid());
            if (old != null) {
                // An unmodified local row whose version is not newer than the import is
                // overwritten under its old id. Otherwise the old row's uuid, version, synced date
                // and owner are cleared, so it stays as a separate local sketch and the import
                // gets a new row.
                if (!old.isModified() && old.getVersion() <= meta.getVersion()) {
                    // Overwrite, keep old ID
                    meta.setId(old.getId());
                } else {
                    // Copy imported file as new
                    updateSyncInfo(old.getId(), null, 0, 0, null);
                }
            }
        }

        // Use loaded meta data as base (keep ID from DB)
        meta.setSyncedDate(meta.getModifiedDate());
        // This write inserts the row when no id was kept, so meta has an id before any files are
        // extracted under that id.
        updateDatabase(meta);

        // Extract files for the sketch
        if (archive != null) {
            // Old files are removed first so layers from previous content cannot survive next to
            // the unpacked ones.
            SketchFileUtils.deleteSketchFiles(mContext, meta.getId());
            if (!SketchFileUtils.unZipSketchFile(mContext, meta.getId(), archive)) {
                Log.e("Sketch", "Failed to unpack sketch archive: " + archive + " - Sketch corrupted!");
                return -1;
            }
        }

        // Perform final update
        updateDatabase(meta);

        return meta.getId();
    }

    /**
     * Update sync related info.
     * @param id Database ID
     * @param serverId Server ID
     * @param version Server Version
     * @param syncDate Date of last sync (set from server date)
     * @param owner ID of the user owning that sketch locally
     */
    public synchronized void updateSyncInfo(int id, String serverId, long version, long syncDate,
            String owner) {

        // Id -1 is a no-op. Null serverId or owner clears that column.
        if (id == -1) {
            return;
        }

        ContentValues initialValues = new ContentValues();
        initialValues.put("uuid", serverId);
        initialValues.put("version", version);
        initialValues.put("synced_date", syncDate);
        initialValues.put("owner", owner);
        Uri uri = ContentUris.withAppendedId(SketchProvider.SKETCH_CONTENT_URI, id);
        mContext.getContentResolver().update(uri, initialValues, null, null);
    }

    /**
     * Sets the publishDate
     * @param id Database ID
     * @param publishDate Timestamp when sketch was published
     */
    public synchronized void updatePublishDate(int id, long publishDate) {

        if (id == -1) {
            return;
        }

        ContentValues initialValues = new ContentValues();
        initialValues.put("publish_date", publishDate);
        Uri uri = ContentUris.withAppendedId(SketchProvider.SKETCH_CONTENT_URI, id);
        mContext.getContentResolver().update(uri, initialValues, null, null);
    }


    public synchronized boolean isSketchSizeBelowLimits(long sketchId) throws ContainerError {
        String saveFolder = SketchFileUtils.getFilesDirectory(mContext, sketchId);
        File sketchDir = new File(saveFolder);
        // This throws on a missing folder, on missing or empty XML, and on any error while
        // checking. It returns false only when the check runs and fails.
        if (!sketchDir.exists()) {
            throw new ContainerError("Sketch directory is missing");
        }
        String xml = SketchFileUtils.loadSketchXml(saveFolder);
        SketchSizeCheckResult result;
        if (StringUtils.isNotEmpty(xml)) {
            try {
                String layersDir = SketchFileUtils.getLayerFilesDirectory(mContext, sketchId);
                result = SketchXmlUtils.checkSketchSizeLimits(mContext, xml, layersDir);
                if (!result.success) {
                    Analytics.sendEvent("size_check", result.toAnalyticsLabel());
                }
                return result.success;
            } catch (Exception e) {
                throw new ContainerError(e);
            }
        }
        throw new ContainerError("Failed to parse sketch xml");
    }

    private String storeLayers(Sketch sketch) {
        int sketchId = sketch.getMetadata().getId();
        return storeLayers(
                sketch,
                SketchFileUtils.getLayerFilesDirectory(mContext, sketchId));
    }

    /**
     * Convert sketch to XML, writing the layer files to the given folder
     * @return XML representation
     */
    private String storeLayers(Sketch sketch, String layersFolder) {
        SketchBuilder builder = new SketchXmlUtils.SketchBuilder(sketch);

        int sketchId = sketch.getMetadata().getId();
        // Unused layer files are pruned before the current layers are written.
        SketchFileUtils.deleteUnusedLayerFiles(mContext, sketchId, sketch);

        // save the background layer
        BackgroundLayer bgLayer = sketch.getBackgroundLayer();
        if (bgLayer != null) {
            builder.appendBackgroundLayer(layersFolder, bgLayer);
        }

        // save the drawable layers
        for (int i=0; i<sketch.getLayerCount(); i++) {
            Layer layer = sketch.getLayer(i);
            // empty layers are skipped
            if (!layer.isEmpty()) {
                // make sure the layer is properly shrunk and offsets are set
                layer.shrink();
                // Layers are written in index order after the background. Empty layers appear
                // neither in the XML nor as files.
                builder.appendLayer(layersFolder, layer);
            }
        }
        return builder.build();
    }

    private void updateDatabase(SketchMetadata meta) throws ContainerError {
        ContentValues initialValues = new ContentValues();
        initialValues.put("uuid", meta.getUuid());
        initialValues.put("version", meta.getVersion());
        initialValues.put("created", meta.getCreatedDate());
        initialValues.put("modified", meta.getModifiedDate());
        initialValues.put("synced_date", meta.getSyncedDate());
        initialValues.put("deleted", meta.isDeleted());
        initialValues.put("collab_id", meta.getCollabId());
        initialValues.put("parent_id", meta.getParentUuid());
        initialValues.put("publish_date", meta.getPublishDate());
        initialValues.put("original_id", meta.getOriginalId());
        initialValues.put("owner", meta.getOwner());
        initialValues.put("legacy", meta.isLegacy());

        if (meta.hasValidId()) {
            Uri uri = ContentUris.withAppendedId(SketchProvider.SKETCH_CONTENT_URI, meta.getId());
            mContext.getContentResolver().update(uri, initialValues, null, null);
        } else {
            // The provider's returned URI must end in the numeric row id; it becomes the sketch id
            // and the base of its content URI.
            Uri uri = mContext.getContentResolver().insert(SketchProvider.SKETCH_CONTENT_URI, initialValues);
            if (uri != null) {
                // Set the newly created SketchId
                meta.setId(Integer.parseInt(uri.getLastPathSegment()));
                meta.setUri(ContentUris.withAppendedId(SketchProvider.SKETCH_CONTENT_URI, meta.getId()));
            } else {
                throw new ContainerError("Content provider insert failed for new sketch");
            }
        }
    }

    /**
     * Reads meta data for the sketch with the given database ID.
     * @param dbId
     * @return
     */
    public SketchMetadata queryDatabase(long dbId) {
        // Null projection returns all columns. There is no filter on deleted or original_id, so
        // working copies and flagged rows are returned too.
        Cursor c = null;
        SketchMetadata metadata = null;
        try {
            c = mContext.getContentResolver().query(
                    SketchProvider.SKETCH_CONTENT_URI, null,
                    "_id=?",
                    new String[] {String.valueOf(dbId)}, null);
            if (c != null && c.moveToFirst()) {
                metadata = readMetadata(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return metadata;
    }

    /**
     * Returns the first non-deleted row pointing at originalId, or null. Temps marked -1 are found
     * only when -1 is passed.
     */
    private SketchMetadata findWorkingCopy(long originalId) {
        Cursor c = null;
        SketchMetadata metadata = null;
        try {
            c = mContext.getContentResolver().query(
                    SketchProvider.SKETCH_CONTENT_URI, PROJECTION,
                    "original_id=? AND deleted=0",
                    new String[] {String.valueOf(originalId)}, null);
            if (c != null && c.moveToFirst()) {
                metadata = readMetadata(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return metadata;
    }

    /**
     * @param uuid
     * @return Entry matching the specified uuid if exists
     */
    public SketchMetadata queryDatabase(String uuid) {
        Cursor c = null;
        SketchMetadata metadata = null;
        try {
            c = mContext.getContentResolver().query(
                    SketchProvider.SKETCH_CONTENT_URI, PROJECTION,
                    "uuid=?",
                    new String[] {uuid}, null);
            if (c != null && c.moveToFirst()) {
                metadata = readMetadata(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return metadata;
    }

    private SketchMetadata readMetadata(Cursor cursor) {
        SketchMetadata metadata = new SketchMetadata();
        metadata.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        metadata.setCreatedDate(
                cursor.getLong(cursor.getColumnIndex("created")));
        metadata.setModifiedDate(
                cursor.getLong(cursor.getColumnIndex("modified")));
        metadata.setSyncedDate(
                cursor.getLong(cursor.getColumnIndex("synced_date")));
        metadata.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
        metadata.setVersion(
                cursor.getLong(cursor.getColumnIndex("version")));
        // Booleans are stored as integers
        long deleted =
                cursor.getLong(cursor.getColumnIndex("deleted"));
        metadata.setDeleted(deleted != 0);
        metadata.setUri(
                ContentUris.withAppendedId(SketchProvider.SKETCH_CONTENT_URI, metadata.getId()));
        metadata.setCollabId(
                cursor.getString(cursor.getColumnIndex("collab_id")));
        metadata.setParentUuid(
                cursor.getString(cursor.getColumnIndex("parent_id")));
        metadata.setPublishDate(
                cursor.getLong(cursor.getColumnIndex("publish_date")));
        // These file URIs are derived from the id alone; the files are not checked to exist.
        metadata.setPreviewUri(Uri.parse("file://" + SketchFileUtils.getPreviewPath(mContext, metadata.getId())));
        metadata.setThumbUri(Uri.parse("file://" + SketchFileUtils.getThumbnailPath(mContext, metadata.getId())));
        metadata.setOriginalId(cursor.getInt(
                cursor.getColumnIndex("original_id")));
        metadata.setOwner(cursor.getString(cursor.getColumnIndex("owner")));
        long legacy =
                cursor.getLong(cursor.getColumnIndex("legacy"));
        metadata.setLegacy(legacy != 0);
        return metadata;
    }

    /**
     * Delete a sketch from local storage. Deletes database entry and all on disk data.
     *
     * @param id Sketch ID
     */
    public synchronized void delete(long id) {
        // The row goes first, then its files. Working copies of this id are then deleted the same
        // way, and their own working copies in turn.
        Uri uri = ContentUris.withAppendedId(SketchProvider.SKETCH_CONTENT_URI, id);
        mContext.getContentResolver().delete(uri, null, null);
        SketchFileUtils.deleteSketchFiles(mContext, id);
        // Find any working copies
        SketchMetadata temp = findWorkingCopy(id);
        if (temp != null) {
            delete(temp.getId());
        }
    }

    /**
     * Flag a list of sketches as deleted, remove the files of all flagged sketches and purge the
     * flagged entries from the database.
     *
     * @param deleted List of all IDs that have been flagged as deleted
     * @param unSyncedOnly Whether to delete only unsynced entries. If in sync mode, use true.
     * Otherwise, just delete all marked entries
     */
    public synchronized void remove(List<Long> deleted, boolean unSyncedOnly) {

        if (deleted == null) {
            throw new IllegalStateException("Remove started with no list of ids to delete.");
        }

        // Delete any working copies of removed sketches
        deleteWorkingCopies(deleted);

        // Ids are flagged in batches of DELETE_BATCH_SIZE. For example, 120 ids give batches 0-49,
        // 50-99 and 100-119. The loop bound keeps every sublist non-empty. An empty list skips the
        // loop, so nothing is flagged or purged.
        for (int i=0; i < deleted.size(); i += DELETE_BATCH_SIZE) {

            // Flag sketches as deleted (these will not be listed)
            List<Long> sublist = deleted
                    .subList(i, Math.min(deleted.size(), i + DELETE_BATCH_SIZE));
            if (!sublist.isEmpty()) {
                ContentValues values = new ContentValues();
                values.put("deleted", "1");
                mContext.getContentResolver().update(
                        SketchProvider.SKETCH_CONTENT_URI,
                        values,
                        createSelectionFromIds(sublist, "_id"),
                        null);
            }

            List<Long> deletedIds = new ArrayList<Long>();

            // Fetch IDs of all deleted sketches (these might include prior sessions)
            String[] projection = new String[] {"_id"};
            Cursor c = null;
            try {
                // This collects every row flagged deleted, not just the current batch. Rows from
                // earlier batches or earlier sessions get their files deleted again on each pass.
                c = mContext.getContentResolver().query(
                        SketchProvider.SKETCH_CONTENT_URI,
                        projection,
                        "deleted= 1",
                        null,
                        null);
                if (c != null && c.moveToFirst()) {
                    int idIndex = c.getColumnIndex("_id");
                    do {
                        deletedIds.add(c.getLong(idIndex));
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            // Delete files on disk of all marked sketches
            for (Long id : deletedIds) {
                SketchFileUtils.deleteSketchFiles(mContext, id);
            }

            // Delete all flagged entries from DB
            if (!deletedIds.isEmpty()) {
                String where = "deleted=1";
                // When unSyncedOnly is set and sync is active, rows that have a uuid stay in the
                // table flagged deleted. They stay hidden from list() but their files are removed
                // above.
                if (unSyncedOnly && Auth.isLoggedIn(mContext) && SyncSettingsHelper.isEnabled()) {
                    where += " AND uuid IS NULL";
                }
                mContext.getContentResolver().delete(
                        SketchProvider.SKETCH_CONTENT_URI,
                        where, null);
            }
        }
    }

    private synchronized void deleteWorkingCopies(List<Long> removed) {
        Cursor c = null;

        try {
            c = mContext.getContentResolver().query(
                    SketchProvider.SKETCH_CONTENT_URI,
                    new String[] {
                            "_id",
                            "original_id"
                    },
                    "original_id>0",
                    null,
                    null);

            if (c != null && c.moveToFirst()) {
                int idIndex = c.getColumnIndex("_id");
                int originalIdIndex = c.getColumnIndex("original_id");
                // Only rows with original_id > 0 are scanned, so never-saved temps (-1) are not
                // matched to any removed id.
                Set<Long> removeSet = new HashSet<Long>(removed);
                do {
                    long workingId = c.getLong(idIndex);
                    long orignalId = c.getLong(originalIdIndex);
                    if (removeSet.contains(orignalId)) {
                        delete(workingId);
                    }
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Ids are joined as literal numbers with no bind arguments. For example, [3, 7] with "_id"
     * gives "_id=3 OR _id=7". The list must not be empty, because ids.get(0) throws on an empty
     * list.
     */
    private static String createSelectionFromIds(List<Long> ids, String idColumnName) {
        StringBuilder selection = new StringBuilder();
        selection.append(idColumnName).append("=").append(ids.get(0));
        for (int i = 1; i < ids.size(); i++) {
            selection.append(" OR ").append(idColumnName).append("=").append(ids.get(i));
        }
        return selection.toString();
    }

    /**
     * Reset all sync related info (only local sketches)
     */
    public synchronized void resetSync() {
        ContentValues resetValues = new ContentValues();
        // Only rows without an owner are reset; owned sketches keep their sync data.
        resetValues.put("uuid", (String) null);
        resetValues.put("version", 0);
        resetValues.put("synced_date", 0);
        mContext.getContentResolver().update(
                SketchProvider.SKETCH_CONTENT_URI, resetValues, "owner IS NULL", null);
    }

    /**
     * Duplicate an existing sketch. This currently is sketch export + sketch import
     *
     * @param sketchId Existing sketch ID
     * @return New Sketch ID or -1 if failed
     */
    public synchronized long copy(long sketchId) {
        File tempFile = null;
        try {

            // Create temp file
            tempFile = File.createTempFile("copy-temp-", null);

            // Export the existing sketch to zip file
            SketchMetadata metadata = exportData((int) sketchId, tempFile, null);

            // Update with a new date and blank the id
            SketchMetadata meta = new SketchMetadata();
            // The new metadata carries no uuid, so importData always inserts a new row rather than
            // overwriting one.
            meta.setCreatedDate(System.currentTimeMillis());
            meta.setModifiedDate(meta.getCreatedDate());
            meta.setOwner(metadata.getOwner());
            meta.setParentUuid(metadata.getParentUuid());
            meta.setCollabId(metadata.getCollabId());
            meta.setLegacy(metadata.isLegacy());

            // Import as new sketch
            return importData(tempFile, meta);

        } catch (ContainerError | IOException e) {
            Log.e("Sketch", "Failed to make a copy of sketch", e);
        } finally {
            // The temp archive is removed on success and on failure.
            FileUtils.deleteQuietly(tempFile);
        }
        return -1;
    }

    /**
     * Restore any working copies that were never properly saved as regular entries
     */
    public synchronized void restoreTemps() {
        ContentValues cv = new ContentValues();
        cv.put("original_id", 0);
        // Turns never-saved temps (original_id -1) into regular entries so list() shows them
        // again.
        int updated = mContext.getContentResolver().update(
                SketchProvider.SKETCH_CONTENT_URI, cv,
                "original_id=-1", null);
        if (updated > 0) {
            Analytics.sendEvent("autosave", "unsaved restored", updated);
        }
    }

    /**
     * Finds duplicate sketches and removes them.
     */
    public synchronized void repairSync() {
        // Duplicates match on CREATED and MODIFIED dates (in seconds) and thumbnail file size.
        // Of a matching pair, an entry with a uuid is preferred over one without; between two
        // entries with uuids, the one with the smaller uuid is kept.
        HashMap<String, SketchMetadata> map = new HashMap<String, SketchMetadata>();
        ArrayList<Long> removed = new ArrayList<Long>();
        List<SketchMetadata> entries = list();
        for (SketchMetadata meta : entries) {

            File thumbFile = new File(SketchFileUtils.getThumbnailPath(mContext, meta.getId()));
            // The key uses whole seconds. For example, created 12345678, modified 12349999 and a
            // 20480-byte thumbnail give "12345 - 12349-20480". A missing thumbnail counts as
            // length 0. Only entries that list() returns for the current user are compared.
            String hash = meta.getCreatedDate() / 1000 + " - " +
                    meta.getModifiedDate() / 1000+ "-" + thumbFile.length();

            SketchMetadata existing = map.get(hash);
            if (existing != null) {
                // Match
                if (meta.hasUuid()) {
                    if (!existing.hasUuid() || meta.getUuid().compareTo(existing.getUuid()) < 0) {
                        removed.add((long) existing.getId());
                        map.put(hash, meta);
                        continue;
                    }
                    removed.add((long) meta.getId());
                    continue;
                } else {
                    removed.add((long) meta.getId());
                    continue;
                }
            }
            map.put(hash, meta);
        }
        // Passing false purges every flagged row, synced or not.
        remove(removed, false);
        Analytics.sendEvent("sync_repair", "remove count", removed.size());
    }
}
