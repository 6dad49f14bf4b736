/*
 * Wraps a bearer token and turns sketch storage operations into HTTP calls on StorageApiRequest
 * and HttpUtils. list and readJson read sketch metadata from the server. putResource first creates
 * a resource record and then uploads the file to the URL the server returns. putMetadata uses the
 * resulting key to create or update a sketch record. Both delete and putMetadata send the expected
 * version in If-Match, so a stale version comes back as ConflictError. Other non-success statuses
 * and every IOException or JSONException are rethrown as ContainerError.
 */
package com.bralelio.appimage.storage;

import android.net.Uri;
import android.text.TextUtils;

import com.bralelio.appimage.model.SketchMetadata;
import com.bralelio.appimage.utils.HttpApiRequest.Method;
import com.bralelio.appimage.utils.HttpApiRequest.Response;
import com.bralelio.appimage.utils.HttpUtils;
import com.bralelio.appimage.utils.HttpUtils.Progress;
import com.bralelio.appimage.utils.InvalidTokenError;
import com.bralelio.appimage.utils.StorageApiRequest;
import com.bralelio.appimage.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteStorage {
    /**
     * Passed unchanged to every StorageApiRequest this instance builds; it is fixed at
     * construction.
     */
    private final String mToken;

    /**
     * Raised only by putMetadata, when the server answers 503.
     */
    public static class NoServiceError extends ContainerError {
        private static final long serialVersionUID = 1L;

        public NoServiceError(Throwable cause) {
            super(cause);
        }

        public NoServiceError(String message) {
            super(message);
        }

        public NoServiceError(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Raised by delete and putMetadata for both 404 and 412, which the code treats alike as a
     * version or existence conflict.
     */
    public static class ConflictError extends ContainerError {
        private static final long serialVersionUID = 1L;

        public ConflictError(Throwable cause) {
            super(cause);
        }

        public ConflictError(String message) {
            super(message);
        }

        public ConflictError(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Sent as the lowercased "type" parameter of putResource, so PUBLIC_IMAGE becomes
     * "public_image".
     */
    public static enum ResourceType {
        NORMAL, PUBLIC_IMAGE
    }

    public RemoteStorage(String bearerToken) {
        mToken = bearerToken;
    }

    public String getToken() {
        return mToken;
    }

    /**
     * Issues GET on "sketches/" and accepts only status 200. Each element of the "data" array is
     * mapped through readJson. A single malformed entry raises JSONException, which fails the
     * whole list as ContainerError instead of skipping that entry.
     */
    public List<SketchMetadata> list() throws ContainerError, InvalidTokenError {
        try {
            StorageApiRequest http = new StorageApiRequest(Method.GET, "sketches/", mToken);
            Response rsp = http.execute();
            if (rsp.status != 200) {
                throw new ContainerError("Unexpected HTTP response: "
                        + rsp.status);
            }

            JSONArray sketchList = rsp.json.getJSONArray("data");
            List<SketchMetadata> metas = new ArrayList<SketchMetadata>();
            for (int i = 0; i < sketchList.length(); i++) {
                metas.add(readJson(sketchList.getJSONObject(i)));
            }
            return metas;

        } catch (JSONException e) {
            throw new ContainerError("Failed to parse sketch list.", e);

        } catch (IOException e) {
            throw new ContainerError(e);
        }
    }

    /**
     * Hands the URI's string form and the destination file to HttpUtils.get. No token is sent, and
     * any IOException is wrapped as ContainerError.
     */
    public void get(Uri uri, File dest)
            throws ContainerError {
        try {
            HttpUtils.get(uri.toString(), dest);
        } catch (IOException e) {
            throw new ContainerError(e);
        }
    }

    /**
     * Delete the sketch specified by its UUID from the remote storage.
     * @param uuid specifies the UUID of the sketch to delete.
     * @param expectedVersion version number to be a precondition for the deletion.
     */
    public void delete(String uuid, long expectedVersion)
            throws ContainerError, ConflictError, InvalidTokenError {
        if (uuid == null) {
            throw new IllegalArgumentException("uuid cannot be null");
        }
        try {
            StorageApiRequest apiRequest =
                new StorageApiRequest(Method.DELETE, "sketches/" + uuid, mToken);
            // The version becomes the precondition value; for example, expectedVersion 7 is sent
            // as "If-Match: 7".
            apiRequest.addHeader("If-Match", String.valueOf(expectedVersion));
            Response rsp = apiRequest.execute();
            // Only 204 counts as success. A 200 or any other status falls through to
            // ContainerError.
            if (rsp.status == 204) {
                return;
            } else if (rsp.status == 404 || rsp.status == 412) {
                throw new ConflictError(
                        "Remote delete failed. HTTP Status = " + rsp.status);
            }
            throw new ContainerError(
                    "Remote delete failed. HTTP Status = " + rsp.status);

        } catch (IOException e) {
            throw new ContainerError(e);
        }
    }

    /**
     * Works in two requests. A POST to "resources/" must return 201 with resource_key and
     * resource_url. The file is then PUT to that URL, and only the key is returned. If the upload
     * fails after the record was created, the caller receives ContainerError and never sees the
     * key. A null resourceType omits the type parameter, and progress is passed straight to
     * HttpUtils.put.
     */
    public String putResource(File resourceFile,
            ResourceType resourceType, Progress progress) throws ContainerError, InvalidTokenError {
        if (resourceFile == null) {
            throw new IllegalArgumentException("file cannot be null");
        }
        try {
            final StorageApiRequest request =
                    new StorageApiRequest(Method.POST, "resources/", mToken);
            if (resourceType != null) {
                request.addParam("type", resourceType.name().toLowerCase(Locale.US));
            }
            Response rsp = request.execute();
            if (rsp.status != 201) {
                throw new ContainerError("Resource creation failed. Status: " + rsp.status);
            }
            String resKey = rsp.json.getString("resource_key");
            String resUrl = rsp.json.getString("resource_url");
            HttpUtils.put(resourceFile, resUrl, progress);
            return resKey;

        } catch (IOException e) {
            throw new ContainerError("Resource upload failed", e);

        } catch (JSONException e) {
            throw new ContainerError("Resource upload failed", e);
        }
    }

    /**
     * Uploads as NORMAL with a null progress argument.
     */
    public String putResource(File file) throws ContainerError, InvalidTokenError {
        return putResource(file, ResourceType.NORMAL, null);
    }

    /**
     * Uploads as NORMAL while reporting through the given progress.
     */
    public String putResource(File file, Progress progress)
            throws ContainerError, InvalidTokenError {
        return putResource(file, ResourceType.NORMAL, progress);
    }

    /**
     * Chooses the request by whether meta already has a UUID. With one, it sends a version-guarded
     * PUT to "sketches/<uuid>". Without one, it sends a POST to "sketches/" carrying created_date.
     * On 200 or 201 it returns a new SketchMetadata that carries the server's id and version.
     */
    public SketchMetadata putMetadata(SketchMetadata meta,
            String resourceKey, String previewImageKey)
            throws ContainerError, InvalidTokenError {
        if (meta == null) {
            throw new IllegalArgumentException("meta cannot be null");
        }
        // The resource key is mandatory, while the preview key may be null and is then left out.
        if (TextUtils.isEmpty(resourceKey)) {
            throw new IllegalArgumentException("sketchKey cannot be empty");
        }
        try {
            StorageApiRequest rest;
            if (meta.hasUuid()) {
                // Update operation (PUT)
                rest = new StorageApiRequest(Method.PUT,
                        "sketches/" + meta.getUuid(), mToken);
                // The current version goes out twice, as the If-Match precondition and as a form
                // parameter.
                rest.addHeader("If-Match", String.valueOf(meta.getVersion()));
                rest.addParam("version", String.valueOf(meta.getVersion()));
            } else {
                // Create operation (POST)
                rest = new StorageApiRequest(Method.POST,
                        "sketches/", mToken);
                rest.addParam("created_date", String.valueOf(meta.getCreatedDate()));
            }
            if (StringUtils.isNotEmpty(meta.getParentUuid())) {
                rest.addParam("parent_id", meta.getParentUuid());
            }
            rest.addParam("resource_key", resourceKey);
            if (previewImageKey != null) {
                rest.addParam("preview_key", previewImageKey);
            }
            rest.addParam("modified_date", String.valueOf(meta.getModifiedDate()));
            Response rsp = rest.execute();
            // These checks run before the switch, so 404, 412 and 503 get their specific error
            // types rather than the generic default.
            if (rsp.status == 404 || rsp.status == 412) {
                // Conflict
                throw new ConflictError("Update failed due to change conflict.");
            }
            if (rsp.status == 503) {
                // Service Unavailable
                throw new NoServiceError("Service unavailable. Remote update failed.");
            }
            switch (rsp.status) {
                case 200:
                case 201: {
                    // Successfully created or updated
                    SketchMetadata updated = new SketchMetadata(meta);
                    updated.setUuid(rsp.json.getString("id"));
                    updated.setVersion(rsp.json.getLong("version"));
                    return updated;
                }
                default:
                    throw new ContainerError(
                            "Unexpected HTTP status: " + rsp.status);
            }
        } catch (JSONException e) {
            throw new ContainerError(e);
        } catch (IOException e) {
            throw new ContainerError(e);
        }
    }
    
    /**
     * Missing id, resource_url, version, created_date or modified_date throws JSONException. A
     * missing parent_id or collaboration_id gives null, and a missing legacy_collaboration gives
     * false.
     */
    private static SketchMetadata readJson(JSONObject sketch) throws JSONException {
        SketchMetadata meta = new SketchMetadata();
        meta.setUuid(sketch.getString("id"));
        meta.setUri(Uri.parse(sketch.getString("resource_url")));
        meta.setVersion(sketch.getLong("version"));
        meta.setCreatedDate(sketch.getLong("created_date"));
        meta.setModifiedDate(sketch.getLong("modified_date"));
        meta.setParentUuid(sketch.optString("parent_id", null));
        meta.setCollabId(sketch.optString("collaboration_id", null));
        meta.setLegacy(sketch.optBoolean("legacy_collaboration"));
        return meta;
    }
}
