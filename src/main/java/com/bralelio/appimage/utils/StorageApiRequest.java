/*
 * Builds HTTP requests against the storage service's /api base, which is resolved once at class
 * load. A Bearer Authorization header is added when a token is given; a null token sends none.
 */
package com.bralelio.appimage.utils;

import com.bralelio.appimage.configuration.Constants;

public class StorageApiRequest extends HttpApiRequest {

    private static final String sServiceUrl;
    static {
        sServiceUrl = Constants.getStorageServiceUrl() + "/api";
    }

    public StorageApiRequest(final Method method, final String path, final String token) {
        super(method, sServiceUrl, path);
        if (null != token) {
            addHeader("Authorization", "Bearer " + token);
        }
    }

}
