/*
 * Implements CollabServer by calling a remote HTTP API. Most operations build a StorageApiRequest
 * against a relative path such as collaborations/<id>/sketches, execute it, and turn the JSON
 * reply into Collaboration, SketchMetadata or User objects through the read helpers at the end of
 * the class. Publishing goes through publish, which either references a sketch the server already
 * holds or uploads the sketch in full, and switches from the first path to the second on a version
 * conflict. User data is cached as raw JSON files under the app cache directory: loadUser and
 * preloadUsers write them and loadUser reads them back. Each request gets its token from getToken
 * at the moment it is built.
 */
package com.bralelio.appimage.collaboration;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.configuration.Constants;
import com.bralelio.appimage.feed.PagedList;
import com.bralelio.appimage.login.SyncSettingsHelper;
import com.bralelio.appimage.model.SketchMetadata;
import com.bralelio.appimage.storage.ContainerError;
import com.bralelio.appimage.storage.RemoteStorage;
import com.bralelio.appimage.utils.FileUtils;
import com.bralelio.appimage.utils.GlobalFutureImageCache;
import com.bralelio.appimage.utils.HttpApiRequest;
import com.bralelio.appimage.utils.HttpUtils;
import com.bralelio.appimage.utils.InvalidTokenError;
import com.bralelio.appimage.utils.SketchResourceUploader;
import com.bralelio.appimage.utils.StorageApiRequest;
import com.bralelio.appimage.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Error handling differs by method. Loaders and publishers log failures and return null or false.
 * Follow, unfollow, like and unlike throw CollabServerError instead, and on an invalid token they
 * clear the stored token before rethrowing.
 */
public class RemoteCollabServer implements CollabServer {

    /**
     * Supplies the cache directory for temporary and JSON cache files, and the context handed to
     * SketchResourceUploader.
     */
    private final Context mContext;
    /**
     * Optional fixed token. When null, getToken reads the shared token from SyncSettingsHelper on
     * every call, so a later login or clearToken affects the next request.
     */
    private final String  mToken;

    /**
     * Passes no fixed token, so every request uses whatever token SyncSettingsHelper currently
     * stores.
     */
    public RemoteCollabServer(Context context) {
        this(context, null);
    }

    /**
     * A non-null token here is used for all requests in place of the stored one, including after
     * execute has cleared the stored token.
     */
    public RemoteCollabServer(Context context, String token) {
        mContext = context;
        mToken = token;
    }

    /**
     * Create a Collaboration from a Sketch.
     * <p/>
     * This uploads the Sketch to the server and creates a Collaboration for it, returning the newly
     * created Collaboration.
     *
     * @param sketch   The Sketch to publish.
     * @param progress Not used.
     * @return The created Collaboration, or null if the Sketch could not be uploaded.
     */
    @Override
    public Collaboration create(SketchMetadata sketch, HttpUtils.Progress progress, IsCancelledCallback isCancelled) {
        // With isNewCollab true, publish fills only the collaboration side of the pair, so second
        // is the result. A null pair means the publish was cancelled or failed.
        Pair<SketchMetadata, Collaboration> result = publish(sketch, isCancelled, true);
        return result != null ? result.second : null;
    }

    /**
     * Add Sketch to a Collaboration.
     * <p/>
     * This uploads the Sketch to the server and adds the Sketch to the specified Collaboration,
     * returning the newly added Sketch.
     *
     * @param sketch   The Sketch to publish.
     * @param progress Not used.
     * @return The uploaded Sketch with updated metadata (a UUID), or null if the Sketch could not
     * be uploaded.
     */
    @Override
    public SketchMetadata addSketch(SketchMetadata sketch, HttpUtils.Progress progress, IsCancelledCallback isCancelled) {
        // With isNewCollab false, the pair carries the added sketch in first and null in second.
        Pair<SketchMetadata, Collaboration> result = publish(sketch, isCancelled, false);
        return result != null ? result.first : null;
    }

    /**
     * Chooses the upload path from the sketch's sync state and turns I/O, token and container
     * failures into a logged null. The IllegalArgumentException for a missing local ID is thrown
     * before the try block, so it reaches the caller.
     */
    private Pair<SketchMetadata, Collaboration> publish(SketchMetadata metadata, IsCancelledCallback isCancelled,
                                                        boolean isNewCollab) {
        if (!metadata.hasValidId()) {
            throw new IllegalArgumentException("Missing local ID");
        }

        try {
            String token = getToken();
            RemoteStorage storage = new RemoteStorage(token);

            // Checked before any upload, so a cancellation requested before publishing starts
            // sends nothing to the server.
            if (isCancelled != null && isCancelled.isPublishCancelled()) {
                return null;
            }

            // A UUID with a valid version and local changes takes a full upload. A UUID without a
            // valid version raises a ContainerError, which is caught below and yields null. A UUID
            // with a valid version and no changes reuses the server copy through
            // publishSyncedSketch. A sketch with no UUID takes a full upload.
            if (metadata.hasUuid()) {
                if (metadata.hasValidVersion() && metadata.isModified()) {
                    return publishUnsyncedSketch(storage, metadata, token, isCancelled, isNewCollab);
                } else if (!metadata.hasValidVersion()) {
                    throw new ContainerError("Sketch has bad state. Cannot publish.");
                } else {
                    return publishSyncedSketch(storage, metadata, token, isCancelled, isNewCollab);
                }
            } else if (metadata.hasValidId()) {
                return publishUnsyncedSketch(storage, metadata, token, isCancelled, isNewCollab);
            } else {
                throw new IllegalStateException("Sketch must have ID or UUID to be published");
            }
        } catch (IOException | InvalidTokenError | ContainerError e) {
            // InvalidTokenError is only logged here; unlike the execute helper, this path does not
            // clear the stored token.
            Log.e("Sketch", "Failed to publish sketch", e);
        }

        return null;
    }


    /**
     * Copies the thumbnail into a temporary JPEG in the cache directory, uploads it and returns
     * the storage key. The finally block removes the temporary file whether the upload succeeded
     * or threw.
     */
    private String uploadPreview(RemoteStorage storage, SketchMetadata metadata)
            throws IOException, ContainerError, InvalidTokenError {
        File preview = null;
        try {
            preview = File.createTempFile("preview-" + metadata.getId(), ".jpg", mContext.getCacheDir());
            FileUtils.copyFile(metadata.getThumbUri(), preview);
            return storage.putResource(preview);
        }
        finally {
            FileUtils.deleteQuietly(preview);
        }
    }

    /**
     * Publishes a sketch the server already holds by sending its UUID instead of its file, so only
     * the preview is uploaded. The If-Match header carries the local version, and a 412 reply to
     * it leads to a full upload.
     */
    private Pair<SketchMetadata, Collaboration> publishSyncedSketch(RemoteStorage storage, SketchMetadata metadata,
                                                                    String token, IsCancelledCallback isCancelled,
                                                                    boolean isNewCollab)
            throws ContainerError, IOException, InvalidTokenError {
        // Upload preview first.
        String previewKey = uploadPreview(storage, metadata);

        // Cancellation is checked after the preview upload but before the POST, so a preview
        // already uploaded stays in storage.
        if (isCancelled != null && isCancelled.isPublishCancelled()) {
            return null;
        }

        // A new collaboration is posted to the collection root. A sketch added to an existing
        // collaboration goes to that collaboration's sketches, for example collab ID abc gives
        // collaborations/abc/sketches.
        String url;
        if (isNewCollab) {
            url = "collaborations/";
        }
        else {
            url = "collaborations/" + metadata.getCollabId() + "/sketches";
        }

        HttpApiRequest request = new StorageApiRequest(HttpApiRequest.Method.POST, url, token);
        request.addHeader("If-Match", String.valueOf(metadata.getVersion()));
        request.addParam("sketch_id", metadata.getUuid());
        request.addParam("preview_key", previewKey);
        // parent_id is sent only when adding to an existing collaboration and the sketch records a
        // parent.
        if (!isNewCollab && metadata.hasParent()) {
            request.addParam("parent_id", metadata.getParentUuid());
        }

        HttpApiRequest.Response response = request.execute();
        // Only 201 counts as success. A 201 reply without a JSON body falls through to return
        // null, even though the success event has already been sent.
        if (response.status == 201) {
            Analytics.sendEvent("publish_collaboration", "success");

            // Which side of the pair is filled depends on isNewCollab, matching what create and
            // addSketch read.
            if (response.json != null) {
                if (isNewCollab) {
                    return Pair.create(null, readCollaboration(response.json));
                }
                else {
                    return Pair.create(readSketch(response.json), null);
                }
            }
        }
        else if (response.status == 412) {
            // The If-Match version was rejected; fall back to a full upload.
            return publishUnsyncedSketch(storage, metadata, token, isCancelled, isNewCollab);
        }
        else {
            // Any status other than 201 or 412 is recorded as a failure. The 412 path records its
            // own outcome inside publishUnsyncedSketch.
            Analytics.sendEvent("publish_collaboration", "failure");
        }
        return null;
    }

    /**
     * Full upload path. The sketch file goes up through SketchResourceUploader, then a POST links
     * the returned resource key and a preview key to the new or existing collaboration.
     */
    private Pair<SketchMetadata, Collaboration> publishUnsyncedSketch(RemoteStorage storage, SketchMetadata metadata,
                                                                      String token, IsCancelledCallback isCancelled,
                                                                      boolean isNewCollab)
            throws ContainerError, IOException, InvalidTokenError {
        // Upload sketch file.
        SketchResourceUploader uploader = SketchResourceUploader.getInstance(mContext);
        // The upload result carries sketchKey and may carry previewKey; the thumbnail is uploaded
        // separately through uploadPreview only when previewKey is empty. An upload error becomes
        // a ContainerError, which publish catches and logs, so the caller sees null.
        SketchResourceUploader.Upload upload = uploader.upload(metadata, token);
        if (upload.error != null) {
            throw new ContainerError("Failed to upload collaboration", upload.error);
        }

        // Upload preview.
        String previewKey = StringUtils.isEmpty(upload.previewKey)
                ? uploadPreview(storage, metadata)
                : upload.previewKey;

        // Cancellation is honoured only before the final POST, so resources uploaded above remain
        // in storage.
        if (isCancelled != null && isCancelled.isPublishCancelled()) {
            return null;
        }

        String url;
        if (isNewCollab) {
            url = "collaborations/";
        }
        else {
            url = "collaborations/" + metadata.getCollabId() + "/sketches";
        }
        HttpApiRequest request = new StorageApiRequest(HttpApiRequest.Method.POST, url, token);
        // resource_key points the server at the newly uploaded file, in place of the sketch_id
        // used by the synced path. No If-Match header is sent on this path.
        request.addParam("resource_key", upload.sketchKey);
        request.addParam("preview_key", previewKey);
        if (!isNewCollab && metadata.hasParent()) {
            request.addParam("parent_id", metadata.getParentUuid());
        }

        HttpApiRequest.Response response = request.execute();
        // Replies are handled as in the synced path, except that there is no 412 fallback: every
        // non-201 status is a failure.
        if (response.status == 201) {
            Analytics.sendEvent("publish_collaboration", "success");

            if (response.json != null) {
                if (isNewCollab) {
                    return Pair.create(null, readCollaboration(response.json));
                }
                else {
                    return Pair.create(readSketch(response.json), null);
                }
            }
        }
        else {
            Analytics.sendEvent("publish_collaboration", "failure");
        }

        return null;
    }

    /**
     * Delete the specified Collaboration Sketch.
     *
     * @param collabId The ID of the Collaboration the Sketch belongs to.
     * @param sketchId The ID of the Sketch to delete.
     * @return True if the Collaboration Sketch was successfully deleted.
     */
    @Override
    public boolean delete(String collabId, String sketchId) {
        // Executes the request directly rather than through the execute helper, so an
        // InvalidTokenError is logged and returns false without clearing the stored token.
        try {
            String token = getToken();
            HttpApiRequest request = new StorageApiRequest(HttpApiRequest.Method.DELETE,
                                                           "collaborations/" + collabId + "/sketches/" + sketchId,
                                                           token);
            HttpApiRequest.Response response = request.execute();
            // A 404 is treated like a 204, so a sketch already gone on the server still counts as
            // deleted. In both cases any cached collaboration JSON at collabs/json/<collabId> is
            // removed.
            if (response.status == 204 || response.status == 404) {
                // Clear cached collaboration.
                File jsonCacheDir = new File(mContext.getCacheDir(), "collabs/json/");
                File collabJsonFile;
                if (jsonCacheDir.isDirectory()) {
                    collabJsonFile = new File(jsonCacheDir, collabId);
                    if (collabJsonFile.exists()) {
                        FileUtils.deleteQuietly(collabJsonFile);
                    }
                }

                return true;
            }
        }
        catch (IOException | InvalidTokenError e) {
            Log.e("Sketch", "Failed to delete sketch in collaboration", e);
        }
        return false;
    }

    /**
     * Adds the current user, taken from SyncSettingsHelper, to the collaboration's followers. Only
     * status 201 counts as success; any other status or an IOException becomes a
     * CollabServerError. An invalid token clears the stored token through execute and is then
     * rethrown.
     */
    @Override
    public void follow(String collabId) throws CollabServerError, InvalidTokenError {
        try {
            String token = getToken();
            String userId = SyncSettingsHelper.getUserId();
            HttpApiRequest request =
                    new StorageApiRequest(HttpApiRequest.Method.POST, "collaborations/" + collabId + "/followers/", token);
            request.addParam("user_id", userId);
            HttpApiRequest.Response response = execute(request);
            if (response.status != 201) {
                throw new CollabServerError("Failed to follow collab " + collabId
                                            + ". Server returned status " + response.status);
            }
        }
        catch (IOException e) {
            throw new CollabServerError("Failed to follow collab " + collabId, e);
        }
    }

    /**
     * Mirror of follow: deletes followers/<userId> and accepts only 204.
     */
    @Override
    public void unfollow(String collabId) throws CollabServerError, InvalidTokenError {
        try {
            String token = getToken();
            String userId = SyncSettingsHelper.getUserId();
            HttpApiRequest request =
                    new StorageApiRequest(HttpApiRequest.Method.DELETE,
                                          "collaborations/" + collabId + "/followers/" + userId,
                                          token);
            HttpApiRequest.Response response = execute(request);
            if (response.status != 204) {
                throw new CollabServerError("Failed to unfollow collab " + collabId
                                            + ". Server returned status " + response.status);
            }
        }
        catch (IOException e) {
            throw new CollabServerError("Failed to unfollow collab " + collabId, e);
        }
    }

    /**
     * Posts a like from the current user on one sketch; 201 is the only accepted status.
     */
    @Override
    public void like(String collabId, String sketchId) throws InvalidTokenError, CollabServerError {
        try {
            String token = getToken();
            String userId = SyncSettingsHelper.getUserId();
            HttpApiRequest request =
                    new StorageApiRequest(HttpApiRequest.Method.POST,
                                          "collaborations/" + collabId + "/sketches/" + sketchId + "/likes/",
                                          token);
            request.addParam("user_id", userId);
            HttpApiRequest.Response response = execute(request);
            if (response.status != 201) {
                throw new CollabServerError("Failed to like collab/sketch "
                                            + collabId + "/" + sketchId
                                            + ". Server returned status " + response.status);
            }
        }
        catch (IOException e) {
            throw new CollabServerError("Failed to like sketch " + sketchId, e);
        }
    }

    /**
     * Deletes the current user's like and accepts only 204, so a 404 for a like that does not
     * exist is reported as CollabServerError.
     */
    @Override
    public void unlike(String collabId, String sketchId) throws InvalidTokenError, CollabServerError {
        try {
            String token = getToken();
            String userId = SyncSettingsHelper.getUserId();
            HttpApiRequest request =
                    new StorageApiRequest(HttpApiRequest.Method.DELETE,
                                          "collaborations/" + collabId + "/sketches/" + sketchId + "/likes/" + userId,
                                          token);
            HttpApiRequest.Response response = execute(request);
            if (response.status != 204) {
                throw new CollabServerError("Failed to unlike collab/sketch "
                                            + collabId + "/" + sketchId
                                            + ". Server returned status " + response.status);
            }
        }
        catch (IOException e) {
            throw new CollabServerError("Failed to unlike sketch " + sketchId, e);
        }
    }

    /**
     * Wraps request.execute so that an InvalidTokenError also clears the token stored in
     * SyncSettingsHelper before it is rethrown. Only follow, unfollow, like and unlike use this
     * helper; the other methods call execute on the request directly.
     */
    private HttpApiRequest.Response execute(HttpApiRequest request) throws IOException, InvalidTokenError {
        try {
            return request.execute();
        }
        catch (InvalidTokenError e) {
            SyncSettingsHelper.clearToken();
            throw e;
        }
    }

    /**
     * Request and load a Collaboration.
     *
     * @param collabId The ID of the Collaboration.
     * @return The Collaboration, or null if the Collaboration could not be loaded from the
     * server.
     */
    @Override
    public Collaboration load(String collabId, boolean fromFirst) {
        // Always requests by_me, which readCollaboration uses to set the like and follow flags;
        // fromFirst adds data-from=first. The reply is parsed without touching any cache, and a
        // parse failure inside readCollaboration also yields null.
        try {
            String token = getToken();
            HttpApiRequest request =
                    new StorageApiRequest(HttpApiRequest.Method.GET, "collaborations/" + collabId, token);

            request.addParam("include", "by_me");

            if (fromFirst) {
                request.addParam("data-from", "first");
            }

            HttpApiRequest.Response response = request.execute();
            if (response != null && response.json != null) {
                return readCollaboration(response.json);
            }
        }
        catch (IOException | InvalidTokenError e) {
            Log.e("Sketch", "Failed to load collaboration", e);
        }
        return null;
    }

    private Collaboration load(HttpApiRequest request, final File jsonFile, CachePolicy cachePolicy) {
        try {
            if (cachePolicy != CachePolicy.NO_CACHE && jsonFile != null && jsonFile.exists()) {
                JSONObject cached = new JSONObject(FileUtils.readFile(jsonFile));
                return readCollaboration(cached);
            }
            // Don't bother fetching when cache only is set.
            else if (cachePolicy == CachePolicy.USE_CACHE_ONLY) {
                return null;
            }
            else {
                HttpApiRequest.Response response = request.execute();
                if (response != null && response.json != null) {
                    if (jsonFile != null) {
                        FileUtils.writeFile(response.json.toString(), jsonFile);
                    }
                    return readCollaboration(response.json);
                }
            }
        }
        catch (IOException | InvalidTokenError | JSONException e) {
            Log.e("Sketch", "Failed to load collaboration", e);
        }
        return null;
    }

    @Override
    public SketchMetadata loadSketch(String collabId, String sketchId) {
        // Without a token the request carries the simple token instead of the by_me include. A
        // non-success status, or a parse failure inside readSketch, gives null.
        try {
            String token = getToken();
            StorageApiRequest request =
                    new StorageApiRequest(HttpApiRequest.Method.GET,
                                          "collaborations/" + collabId + "/sketches/" + sketchId,
                                          token);

            // Request user info if user is logged in, otherwise add standard token.
            if (token == null) {
                request.addSimpleToken();
            }
            else {
                request.addParam("include", "by_me");
            }

            HttpApiRequest.Response response = request.execute();
            if (response.isSuccess()) {
                return readSketch(response.json);
            }
        }
        catch (IOException | InvalidTokenError e) {
            Log.e("Sketch", "Failed to load sketch in collaboration", e);
        }

        return null;
    }

    @Override
    public PagedList<SketchMetadata> loadSketches(String collabId) {
        // Requests the first page of a collaboration's sketches. Later pages go through
        // loadMoreItems, using the continuation path produced by getPagingInfo.
        return loadItems("collaborations/" + collabId + "/sketches");
    }

    @Override
    public PagedList<SketchMetadata> loadMoreItems(String  continuationToken) {
        // The continuation token is a relative API path already stripped of its api/ prefix by
        // getPagingInfo, so it is used directly as the request URL.
        return loadItems(continuationToken);
    }

    /**
     * Shared by first-page and continuation requests. Logged-in callers also get order=descending,
     * while anonymous requests carry only the simple token. A success reply without a data array
     * throws JSONException, which is logged and yields null.
     */
    private PagedList<SketchMetadata> loadItems(String url) {
        try {
            String token = getToken();
            StorageApiRequest request = new StorageApiRequest(HttpApiRequest.Method.GET, url, token);

            // Request user info if user is logged in, otherwise add standard token.
            if (token != null) {
                request.addParam("include", "by_me");
                request.addParam("order", "descending");
            }
            else {
                request.addSimpleToken();
            }

            HttpApiRequest.Response response = request.execute();
            if (response.isSuccess()) {
                // The PagedList receives the next path and the total count, with -1 when the
                // server sent no count.
                Pair<String, Integer> pagingInfo = getPagingInfo(response);

                JSONArray dataArray = response.json.getJSONArray("data");
                List<SketchMetadata> sketches = readSketches(dataArray);

                PagedList<SketchMetadata> result =
                        new PagedList<>(sketches, pagingInfo.first, pagingInfo.second);

                return result;
            }
        }
        catch (IOException | InvalidTokenError | JSONException e) {
            Log.e("Sketch", "Failed to load collaboration", e);
        }
        return null;
    }

    @Override
    public Pair<SketchMetadata, User> loadPublicInvite(String inviteId) {
        // Uses a plain HttpApiRequest with the invite ID as the path and never calls getToken. It
        // asks the server to embed the invited sketch.
        try {
            HttpApiRequest request =
                    new HttpApiRequest(HttpApiRequest.Method.GET, inviteId, "");

            request.addParam("include", "specified_sketch");

            HttpApiRequest.Response response = request.execute();
            if (response != null && response.isSuccess() && response.json != null) {
                // getJSONObject throws when specified_sketch or its nested user is missing; the
                // exception is logged and the method returns null. The sender comes from that
                // nested user, which readSketch also reads for the owner.
                JSONObject json = response.json.getJSONObject("specified_sketch");
                SketchMetadata sketch = readSketch(json);
                User sender = readUser(json.getJSONObject("user"));
                return Pair.create(sketch, sender);
            }
        }
        catch (IOException | InvalidTokenError | JSONException e) {
            Log.e("Sketch", "Failed to load public invite", e);
        }
        return null;
    }

    @Override
    public User loadUser(String userId, CachePolicy cachePolicy, int information) {
        // result keeps a parsed cached user even when the cache is stale, so USE_CACHE_ONLY can
        // still return it. Under the other policies a stale entry is refetched, and if the fetch
        // fails the method returns null rather than the stale user.
        User result = null;

        try {
            File jsonDir = new File(mContext.getCacheDir(), "collab_users/json/");
            File jsonFile;
            // mkdirs returns false both on failure and when the directory already exists, hence
            // the isDirectory check. If neither holds, the user is fetched without reading or
            // writing any cache file.
            if (!jsonDir.mkdirs() && !jsonDir.isDirectory()) {
                Log.w("Sketch", "Failed to create cache directory for collab user JSON.");
                jsonFile = null;
            }
            else {
                jsonFile = new File(jsonDir, userId);
            }

            // First try to return a cached version.
            if (cachePolicy != CachePolicy.NO_CACHE && jsonFile != null && jsonFile.exists()) {
                String content = FileUtils.readFile(jsonFile);

                // Don't attempt to read empty file.
                if (!TextUtils.isEmpty(content)) {
                    // Freshness is measured from the file's modification time, which is reset by
                    // the write below and by preloadUsers. A file written 10 seconds ago, with a
                    // longer USER_CACHE_VALID_TIME, is returned without a request.
                    result = readUser(new JSONObject(content));

                    // If cache time is valid, return the user, otherwise continue and fetch it
                    // from the server.
                    if (System.currentTimeMillis() - jsonFile.lastModified()
                        < Constants.USER_CACHE_VALID_TIME) {
                        return result;
                    }
                }
            }

            // Don't bother fetching when cache only is set.
            if (cachePolicy == CachePolicy.USE_CACHE_ONLY) {
                // Under USE_CACHE_ONLY the result is a cached user of any age, or null when no
                // non-empty cache file exists.
                return result;
            }

            String token = getToken();
            HttpApiRequest request =
                    new StorageApiRequest(HttpApiRequest.Method.GET, "users/" + userId, token);

            // Bit flags in 'information' select which extra data the server includes.
            StringBuilder include = new StringBuilder("by_me,");
            // The flags combine by OR, and by_me is always requested, with each segment keeping
            // its trailing comma. For example, information 3 (1|2) yields
            // by_me,followers,following,sketches, and 0 yields just by_me,.
            if ((information & 1) != 0) {
                include.append("followers,following,");
            }
            if ((information & 2) != 0) {
                include.append("sketches,");
            }
            if ((information & 8) != 0) {
                include.append("collaborations,");
            }
            // Bit 4 is checked after bit 8, so profile comes last when both are set; 12 gives
            // by_me,collaborations,profile,.
            if ((information & 4) != 0) {
                include.append("profile,");
            }
            request.addParam("include", include.toString());

            HttpApiRequest.Response response = request.execute();
            if (response != null && response.isSuccess() && response.json != null) {
                // The raw reply is written rather than the parsed User, so readUser can parse it
                // again on a later cached load; writing also resets the freshness clock.
                if (jsonFile != null) {
                    FileUtils.writeFile(response.json.toString(), jsonFile);
                }
                return readUser(response.json);
            }
        }
        catch (IOException | InvalidTokenError | JSONException e) {
            Log.e("Sketch", "Failed to load user", e);
        }
        return null;
    }

    /**
     * Preload data for a list of users in one request and cache it.
     *
     * @param memberIds List of user IDs.
     */
    @Override
    public void preloadUsers(List<String> memberIds) {
        // Fetches every listed user with one request such as users?ids=a,b,c. Each returned object
        // is written into the collab_users/json directory that loadUser reads, so later loadUser
        // calls with a caching policy can be answered from disk within USER_CACHE_VALID_TIME.
        try {
            String token = getToken();
            HttpApiRequest request =
                    new StorageApiRequest(HttpApiRequest.Method.GET, "users", token);

            request.addParam("ids", TextUtils.join(",", memberIds));

            HttpApiRequest.Response response = request.execute();
            // The status is not checked: any reply with a JSON body goes to writeUsers, which logs
            // and stops if the body has no data array.
            if (response != null && response.json != null) {
                File jsonDir = new File(mContext.getCacheDir(), "collab_users/json/");
                writeUsers(jsonDir, response.json);
            }
        }
        catch (IOException | InvalidTokenError e) {
            Log.e("Sketch", "Failed to preload users", e);
        }
    }

    @Override
    public boolean isFollowing(String collabId) {
        // Scans the collaboration's follower list for an entry whose id equals the current user
        // ID. Any exception, including a missing data array or a token error, is logged and
        // reported as not following.
        try {
            String userId = SyncSettingsHelper.getUserId();
            String token = getToken();
            String url = "collaborations/" + collabId + "/followers";
            HttpApiRequest.Response response = new StorageApiRequest(HttpApiRequest.Method.GET, url, token).execute();
            if (response.isSuccess()) {
                JSONArray jsonArray = response.json.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i += 1) {
                    if (jsonArray.getJSONObject(i).getString("id").equals(userId)) {
                        return true;
                    }
                }
            }
        }
        catch (Exception e) {
            Log.e("Sketch", "Failed to load following", e);
        }

        return false;
    }

    @Override
    public boolean validateUsername(String username) throws InvalidTokenError {
        // A null or empty name is rejected locally, without a request.
        if (username == null || StringUtils.isEmpty(username)) {
            return false;
        }

        String token = getToken();
        try {
            HttpApiRequest request =
                    new StorageApiRequest(HttpApiRequest.Method.GET, "users/username", token);

            request.addParam("username", username);

            HttpApiRequest.Response response = request.execute();
            // When the reply omits available, the name counts as available. An IOException or an
            // unsuccessful status also ends in true, while InvalidTokenError propagates to the
            // caller.
            if (response != null && response.isSuccess()) {
                return response.json.optBoolean("available", true);
            }
        }
        catch (IOException e) {
            Log.e("Sketch", "Failed to validate username", e);
        }

        return true;
    }

    @Override
    public boolean updateUserInfo(String userId, String name, String username, String status, String description,
                                  String gender, Bitmap profilePic, Bitmap backdrop)
            throws InvalidTokenError, InvalidUsernameException {
        // A null userId returns false before any token lookup or image upload.
        if (userId == null) {
            return false;
        }

        String token = getToken();

        // Images are uploaded first so their storage keys can go into the same PUT. If a bitmap
        // was given but could not be uploaded, the update returns false before any user fields are
        // sent.
        String profileKey = getImageKey(token, profilePic, "sketch_profile");
        if (profilePic != null && profileKey == null) {
            return false;
        }

        String backdropKey = getImageKey(token, backdrop, "sketch_backdrop");
        if (backdrop != null && backdropKey == null) {
            return false;
        }

        try {
            // Null text fields are left out of the PUT, so a caller can update a subset of fields
            // by passing null for the rest.
            HttpApiRequest request =
                    new StorageApiRequest(HttpApiRequest.Method.PUT, "users/" + userId, token);

            // Add parameters.
            if (name != null) request.addParam("name", name);
            if (username != null) request.addParam("username", username);
            if (description != null) request.addParam("description", description);
            if (status != null) request.addParam("status", status);
            if (gender != null) request.addParam("gender", gender);
            if (StringUtils.isNotEmpty(backdropKey)) request.addParam("backdrop_key", backdropKey);
            if (StringUtils.isNotEmpty(profileKey)) request.addParam("image_key", profileKey);

            HttpApiRequest.Response response = request.execute();
            if (response != null && response.isSuccess()) {
                // Force refresh of image cache.
                GlobalFutureImageCache.getInstance().remove(userId);
                return true;
            }
            // Error codes 5001 and 5002 mean the username was rejected.
            else if (response != null && response.status == 400) {
                // For a 400 reply, code and earliest_change_date default to 0 when absent. Only
                // codes 5001 and 5002 become InvalidUsernameException; any other 400 returns
                // false.
                int errorCode = response.json.optInt("code", 0);
                JSONObject info = response.json.optJSONObject("info");
                long earliestChangeDate =
                        (info != null
                                ? info.optLong("earliest_change_date", 0)
                                : 0);
                if (errorCode == 5002 || errorCode == 5001) {
                    throw new InvalidUsernameException(errorCode, earliestChangeDate, response.json.optString("message"));
                }
            }
        }
        catch (IOException e) {
            Log.e("Sketch", "Failed to put user", e);
        }

        return false;
    }


    @Override
    public boolean updateUserEmail(String userId, String email) throws InvalidTokenError {
        // Null or empty arguments return false without a request. Otherwise the result is whether
        // the PUT succeeded, with I/O failures logged and returned as false.
        if (StringUtils.isEmpty(userId) || StringUtils.isEmpty(email)) {
            return false;
        }

        String token = getToken();
        try {
            HttpApiRequest request =
                    new StorageApiRequest(HttpApiRequest.Method.PUT, "users/" + userId, token);

            request.addParam("email", email);

            HttpApiRequest.Response response = request.execute();
            return response != null && response.isSuccess();
        }
        catch (IOException e) {
            Log.e("Sketch", "Failed to put user email address", e);
        }
        return false;
    }

    /**
     * Returns null for a null image, a failed PNG encode or an upload error; updateUserInfo tells
     * these apart by checking whether it passed a bitmap. Unlike uploadPreview, the temporary file
     * goes in the default temporary directory, and finally closes the stream and removes the file.
     */
    private String getImageKey(String token, Bitmap image, String prefix)
            throws InvalidTokenError {
        String imageKey = null;

        if (image != null) {
            File tempFile = null;
            FileOutputStream outputStream = null;
            try {
                tempFile = File.createTempFile(prefix, ".png");
                outputStream = new FileOutputStream(tempFile);

                if (image.compress(Bitmap.CompressFormat.PNG, 100, outputStream)) {
                    RemoteStorage storage = new RemoteStorage(token);
                    // Uploaded as a PUBLIC_IMAGE resource, whereas previews use the plain
                    // putResource overload.
                    imageKey = storage.putResource(tempFile, RemoteStorage.ResourceType.PUBLIC_IMAGE, null);
                }
            }
            catch (IOException | ContainerError e) {
                Log.e("Sketch", "Failed to store bitmap in temporary file.", e);
            }
            finally {
                FileUtils.closeQuietly(outputStream);
                FileUtils.deleteQuietly(tempFile);
            }
        }

        return imageKey;
    }

    /**
     * Returns null for a null array. readSketch returns null for an element it cannot parse, and
     * that null is added to the list unchanged.
     */
    private List<SketchMetadata> readSketches(JSONArray data) throws JSONException {
        if (data != null) {
            List<SketchMetadata> result = new ArrayList<>();
            for (int i = 0; i < data.length(); i += 1) {
                result.add(readSketch(data.getJSONObject(i)));
            }
            return result;
        }
        return null;
    }

    /**
     * sketches and likes each arrive either as an embedded array or as a bare count. An array of 3
     * sketches is parsed and gives sketchCount 3, while "sketches": 3 gives the same count with no
     * list. A missing required field such as collaboration_id or share_url throws JSONException,
     * which is logged and returns null.
     */
    private Collaboration readCollaboration(JSONObject json) {
        try {
            String id = json.getString("collaboration_id");
            long createdDate = json.getLong("created_date");
            long modifiedDate = json.getLong("modified_date");
            Collaboration result = new Collaboration(id);

            result.createdDate = createdDate;
            result.modifiedDate = modifiedDate;
            result.shareUri = Uri.parse(json.getString("share_url"));
            result.previewUri = Uri.parse(json.getString("preview_url"));
            // The preview key is built from the collaboration ID and modified date through
            // CollabUtils, not taken from preview_url.
            result.previewKey = CollabUtils.createPreviewKey(result.id, result.modifiedDate);
            result.resourceUrl = json.getString("resource_url");
            result.sketchId = json.getString("sketch_id");
            result.creator = json.optString("user");

            JSONArray sketches = json.optJSONArray("sketches");
            if (sketches != null) {
                result.sketches = readSketches(sketches);
                result.sketchCount = result.sketches.size();
            }
            else {
                result.sketchCount = json.getInt("sketches");
            }

            JSONArray likes = json.optJSONArray("likes");
            result.likeCount = likes != null ? likes.length() : json.getLong("likes");

            // by_me is present only when it was requested; without it, likedByMe and followedByMe
            // are not set here.
            JSONObject byMe = json.optJSONObject("by_me");
            if (byMe != null) {
                result.likedByMe = byMe.optBoolean("liked", false);
                result.followedByMe = byMe.optBoolean("followed", false);
            }

            return result;
        }
        catch (JSONException e) {
            Log.e("Sketch", "Failed to parse collaboration.", e);
            return null;
        }
    }

    /**
     * Returns the next page path and the total count. For example,
     * api/collaborations/abc/sketches?page=2 becomes collaborations/abc/sketches?page=2, ready for
     * loadMoreItems. Without a paging object, next stays null and the count stays -1.
     */
    private Pair<String, Integer> getPagingInfo(HttpApiRequest.Response response) {
        JSONObject paging = response.json.optJSONObject("paging");
        String next = null;
        int totalCount = -1;

        // Strip API prefix.
        if (paging != null) {
            next = paging.optString("next");
            totalCount = paging.optInt("total_count", -1);
            if (StringUtils.isNotEmpty(next)) {
                next = next.substring("api/".length(), next.length());
            }
        }

        return new Pair<>(next, totalCount);
    }

    /**
     * A missing created_date, sketch_id, collaboration_id or any of the three URLs throws
     * JSONException, which is logged and turns the whole sketch into null. likes and by_me are
     * optional.
     */
    private SketchMetadata readSketch(JSONObject json) {
        try {
            // Sketch properties
            SketchMetadata result = new SketchMetadata();

            long createdDate = json.getLong("created_date");
            result.setUuid(json.getString("sketch_id"));
            result.setCollabId(json.getString("collaboration_id"));
            result.setCreatedDate(createdDate);

            // Modified and publish dates are taken from the created date.
            result.setModifiedDate(createdDate);
            result.setPublishDate(createdDate);

            result.setUri(Uri.parse(json.getString("resource_url")));
            result.setPreviewUri(Uri.parse(json.getString("preview_url")));
            result.setShareUri(Uri.parse(json.getString("share_url")));
            result.setLikeCount(json.optInt("likes"));

            JSONObject byMe = json.optJSONObject("by_me");
            if (byMe != null) {
                result.setLikedByMe(byMe.optBoolean("liked"));
            }

            // user may be an embedded object or a plain ID string. With an object, the owner is
            // the id that readUser extracts from it.
            JSONObject user = json.optJSONObject("user");
            if (user != null) {
                User sketchOwner = readUser(user);
                if (sketchOwner != null) {
                    result.setOwner(sketchOwner.id);
                }
            }
            else {
                result.setOwner(json.optString("user"));
            }

            return result;
        }
        catch (JSONException e) {
            Log.e("Sketch", "Failed to parse collaboration sketch.", e);
            return null;
        }
    }

    /**
     * Uses only opt accessors, so missing fields never throw: absent strings become null, counts
     * 0, mod_version -1 and flags false.
     */
    private User readUser(JSONObject json) {
        String id = json.optString("id", null);
        String name = json.optString("name", null);
        // An explicit JSON null for username is caught by isNull and mapped to null before
        // optString is consulted.
        String username = json.isNull("username")
                ? null
                : json.optString("username", null);
        String imageUrl = json.optString("image_url", null);
        int mod = json.optInt("mod_version", -1);

        int followerCount = json.optInt("followers", 0);
        int followingCount = json.optInt("following", 0);
        int sketchCount = json.optInt("sketches", 0);
        int collabCount = json.optInt("collaborations", 0);
        String description = json.optString("description", null);
        String status = json.optString("status", null);
        String gender = json.optString("gender", null);
        String backdropUrl = json.optString("backdrop_url", null);
        boolean usernameEditable = json.optBoolean("username_editable", false);
        boolean showAsAdmin = json.optBoolean("show_as_admin", false);

        JSONObject byMe = json.optJSONObject("by_me");
        boolean following = byMe != null && byMe.optBoolean("followed");
        boolean blocked = byMe != null && byMe.optBoolean("blocked");
        String shareUrl = json.optString("share_url", null);
        return new User(id,
                        name,
                        username,
                        imageUrl,
                        mod,
                        followerCount,
                        followingCount,
                        sketchCount,
                        collabCount,
                        following,
                        blocked,
                        showAsAdmin,
                        shareUrl,
                        description,
                        status,
                        gender,
                        backdropUrl,
                        usernameEditable);
    }

    /**
     * Each file is named after the user's id and holds that user's raw JSON object, the format
     * loadUser reads back. A parse error stops the loop and leaves the files already written in
     * place.
     */
    private void writeUsers(File jsonDir, JSONObject data) {
        try {
            JSONArray members = data.getJSONArray("data");
            for (int i = 0; i < members.length(); i += 1) {
                User user = readUser(members.getJSONObject(i));
                File jsonFile = new File(jsonDir, user.id);
                FileUtils.writeFile(members.getJSONObject(i).toString(), jsonFile);
            }
        }
        catch (JSONException e) {
            Log.e("Sketch", "Failed to parse users data", e);
        }
    }

    @Override
    public boolean report(String sketchId, String collabId, String type, String description, String contact)
            throws InvalidTokenError {
        // getToken runs inside the try, but only IOException is caught, so InvalidTokenError
        // reaches the caller. Any non-success status yields false.
        String url = "collaborations/" + collabId + "/sketches/" + sketchId + "/reports";
        boolean success = false;

        try {
            HttpApiRequest request = new StorageApiRequest(HttpApiRequest.Method.POST, url, getToken());

            request.addParam("type", type);
            request.addParam("description", description);
            request.addParam("contact", contact);

            HttpApiRequest.Response response = request.execute();
            if (response != null && response.isSuccess()) {
                success = true;
            }
        }
        catch (IOException e) {
            Log.e("Sketch", "Failed to upload report", e);
        }

        return success;
    }

    /**
     * A fixed token passed to the constructor takes precedence. Otherwise the stored token is read
     * fresh on each call and may be null, which loadSketch and loadItems check to fall back to the
     * simple token.
     */
    private String getToken() {
        return mToken != null ? mToken : SyncSettingsHelper.getToken();
    }
}
