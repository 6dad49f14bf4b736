/*
 * Builds and sends JSON API requests over HttpURLConnection. A caller creates an HttpApiRequest
 * with a method, base URL and path, then adds headers, parameters or a body, and calls execute,
 * which runs executeInternal. executeInternal moves query parameters from the path into the
 * parameter map. It puts those parameters in the URL for GET, or in a form-encoded body for POST,
 * PUT and DELETE. It adds device headers through addRequestProperties, follows 301 and 302
 * redirects by recursion, and wraps the reply in a Response with the status and parsed JSON. The
 * static version and Android id set through the setters, and a pool of SSL contexts, are shared by
 * every request.
 */
package com.bralelio.appimage.utils;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class used to build and execute HTTP requests towards our API.
 */
public class HttpApiRequest {

    /**
     * Token value sent by addSimpleToken; it is built once, at class load, by passing this int
     * array to UCSUtils.fromUCS15.
     */
    private static final String sTag
            = UCSUtils.fromUCS15(new int[]{1308622970, 6640896, 7562752,
            1493172304, 1342177358, 5924352,
            5072640, 1493172327, 1358954547,
            3556096, 5068800, 1124073520,
            1207959629, 4943616, 7100160,
            1207959642, 32});

    private static final int READ_TIMEOUT = 20000;
    private static final int CONNECTION_TIMEOUT = 20000;
    private static final String ENCODING = "utf-8";
    /**
     * SSL contexts shared by all requests; executeInternal obtains one for each HTTPS connection
     * and recycles it in its finally block, and new ones come from SSLUtils.createSSLContext.
     */
    private static final ResourcePool<SSLContext> sSslContextPool //
            = new ResourcePool<>(2, new ResourcePool.ResourcePoolFactory<SSLContext>() {
        @Override
        public SSLContext newInstance() {
            return SSLUtils.createSSLContext();
        }
    });

    /**
     * Read on every request; a null value is sent as "unset" in the version header.
     */
    private static String sVersion;
    /**
     * The Android id header is only added while this is non-empty.
     */
    private static String sAndroidId;

    /**
     * Enum describing a supported HTTP method
     */
    public enum Method {
        GET,
        PUT,
        POST,
        DELETE
    }

    /**
     * Represents a response from a call towards our API.
     */
    public static final class Response {
        public final int status;
        public final JSONObject json;

        Response(int status, JSONObject json) {
            this.status = status;
            this.json = json;
        }

        /**
         * True only for 2xx statuses, e.g. 204 is a success while 301 and 404 are not.
         */
        public boolean isSuccess() {
            return (status < 300 && status >= 200);
        }

        @Override
        public String toString() {
            return "Status=" + status + ", JSON=" + json;
        }
    }

    private static volatile int sReqId;

    /**
     * One value per name, so adding a name again replaces the earlier value.
     */
    private final Map<String, String> mHeaders = new HashMap<>();
    private final Map<String, String> mParams = new HashMap<>();

    private final String mServiceUrl;
    private final String mPath;
    private final Method mMethod;
    /**
     * The body and mParams exclude each other: addParam clears the body and setBody clears the
     * parameters.
     */
    private String mBody;

    /**
     * Every request starts with an Accept header for JSON, which a later addHeader call with the
     * same name replaces.
     */
    public HttpApiRequest(Method method, String serviceUrl, String path) {
        mServiceUrl = serviceUrl;
        mMethod = method;
        mPath = path;
        addHeader("Accept", "application/json");
    }

    /**
     * Null or empty values are stored as an empty string, so the header is still sent.
     */
    public void addHeader(String name, String value) {
        if (!StringUtils.isNotEmpty(value)) {
            value = "";
        }
        mHeaders.put(name, value);
    }

    /**
     * Null or empty values are stored as an empty string; adding any parameter discards a body set
     * earlier.
     */
    public void addParam(String name, String value) {
        if (!StringUtils.isNotEmpty(value)) {
            value = "";
        }
        mParams.put(name, value);
        mBody = null;
    }

    public void setBody(String body) {
        mBody = body;
        mParams.clear();
    }

    /**
     * Replaces any Authorization header with the simple token scheme built from sTag.
     */
    public void addSimpleToken() {
        mHeaders.put("Authorization", "SimpleToken token=" + sTag);
    }

    /**
     * Starts with a redirect count of zero; InvalidTokenError comes from a 401 or 403 reply.
     */
    public Response execute() throws IOException, InvalidTokenError {
        return executeInternal(mMethod, mServiceUrl, mPath, 0);
    }

    /**
     * Redirects recurse into this method with a new base URL, a new path and a higher count; the
     * redirect's query parameters are merged into mParams first, so they carry over.
     */
    private Response executeInternal(Method method, String serviceUrl, String path,
                                     int redirectCount) throws IOException, InvalidTokenError {
        HttpURLConnection connection = null;
        OutputStream os = null;
        SSLContext sslContext = null;

        try {
            // Only these methods send parameters or a body; GET carries parameters in the URL
            // instead.
            final boolean doOutput = method == Method.POST || method == Method.PUT //
                    || method == Method.DELETE;
            Uri url = Uri.parse(serviceUrl + StringUtils.prependIfMissing(path, "/"));

            // Query parameters written into the path are moved into mParams; because addParam
            // clears mBody, a path with a query drops any body set through setBody.
            Set<String> parameterNames = url.getQueryParameterNames();
            if (!parameterNames.isEmpty()) {
                for (String paramName : parameterNames) {
                    addParam(paramName, url.getQueryParameter(paramName));
                }
                String urlPath = Uri.parse(serviceUrl).getPath();
                if (urlPath != null && !urlPath.isEmpty()) {
                    serviceUrl = serviceUrl.substring(0, serviceUrl.length() - urlPath.length());
                }
                // Uri.encode keeps "/" but escapes other reserved characters, and the query is not
                // carried over because it now lives in mParams.
                url = Uri.parse(serviceUrl + StringUtils.prependIfMissing(Uri.encode(url.getPath(),
                        "/"), "/"));
            } else {
                url = Uri.parse(serviceUrl + StringUtils.prependIfMissing(Uri.encode(path, "/"),
                        "/"));
            }

            // For GET, every merged parameter becomes a query parameter of the final URL.
            if (!mParams.isEmpty() && method == Method.GET) {
                final Uri.Builder builder = url.buildUpon();
                for (Map.Entry<String, String> e : mParams.entrySet()) {
                    builder.appendQueryParameter(e.getKey(), e.getValue());
                }
                url = builder.build();
            }

            connection = (HttpURLConnection) new URL(url.toString()).openConnection();

            // Only HTTPS connections use a pooled context; if the pool yields null, the connection
            // keeps its default socket factory.
            if (connection instanceof HttpsURLConnection) {
                final HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) connection;
                sslContext = sSslContextPool.obtain();
                if (sslContext != null) {
                    httpsUrlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                }
            }

            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod(method.toString());
            // Redirects are handled below, so the count can be limited and the Location's query
            // merged into the parameters.
            connection.setInstanceFollowRedirects(false);

            addRequestProperties(connection);

            // Parameters take priority over a body: they are encoded as a query string, e.g. name
            // "x y" becomes name=x%20y, and sent with its exact byte length as a fixed length.
            if (!mParams.isEmpty() && doOutput) {
                final Uri.Builder builder = new Uri.Builder();
                for (Map.Entry<String, String> e : mParams.entrySet()) {
                    builder.appendQueryParameter(e.getKey(), e.getValue());
                }
                final String query = builder.build().getEncodedQuery();

                connection.setFixedLengthStreamingMode(query.getBytes(ENCODING).length);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.connect();

                os = connection.getOutputStream();
                os.write(query.getBytes(ENCODING));
                os.flush();
            } else if (StringUtils.isNotEmpty(mBody) && doOutput) {
                connection.setFixedLengthStreamingMode(mBody.getBytes(ENCODING).length);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.connect();

                os = connection.getOutputStream();
                os.write(mBody.getBytes(ENCODING));
                os.flush();
            }

            // getResponseCode sends the request itself when connect was not called, as for GET or
            // requests with nothing to write.
            final int status = connection.getResponseCode();

            // Only 301 and 302 are followed; other 3xx statuses fall through and are read like any
            // status below 400.
            if (status == 301 || status == 302) {
                final String nextLocation = connection.getHeaderField("location");
                if (StringUtils.isNotEmpty(nextLocation)) {
                    // The check comes before following, so calls with counts 0 to 3 may follow,
                    // and a fifth redirect in a row throws.
                    if (redirectCount > 3) {
                        throw new IOException("Too many redirects!");
                    }

                    Uri nextUri = Uri.parse(nextLocation);
                    // Parameters already in mParams win over those of the redirect target.
                    for (String name : nextUri.getQueryParameterNames()) {
                        if (!mParams.containsKey(name)) {
                            mParams.put(name, nextUri.getQueryParameter(name));
                        }
                    }
                    // The target minus its query and path becomes the new base URL, and its path
                    // is passed separately so the next call rebuilds the URL the same way.
                    return executeInternal(method, nextUri.buildUpon().clearQuery().path("")
                            .build().toString(), nextUri.getPath(), redirectCount + 1);
                } else {
                    throw new IOException("Redirect location missing");
                }
            }

            String resp = null;
            JSONObject json = null;
            // Statuses of 400 and above are read from the error stream and checked for token
            // errors before any JSON parsing.
            if (status < 400) {
                resp = read(connection.getInputStream());
            } else {
                resp = read(connection.getErrorStream());
                handleInvalidToken(status, resp);
            }

            // An empty or missing reply gives a Response with null json; a reply that is not a
            // JSON object raises JSONException, which is rethrown as IOException below.
            if (!TextUtils.isEmpty(resp)) {
                json = new JSONObject(resp);
            }

            return new Response(status, json);
        } catch (MalformedURLException | JSONException e) {
            throw new IOException(e);
        } finally {
            FileUtils.closeQuietly(os);

            if (connection != null) {
                connection.disconnect();
            }

            // Returned to the pool only after the connection is closed, so the next HTTPS request
            // can reuse it.
            if (sslContext != null) {
                sSslContextPool.recycle(sslContext);
            }
        }
    }

    /**
     * Throws only for 401 and 403; the code comes from "error_code", else "error", and stays null
     * when the reply is empty, not JSON, or lacks both keys.
     */
    private void handleInvalidToken(int status, String resp) throws InvalidTokenError {
        if (status == 401 || status == 403) {
            String code = null;
            if (!TextUtils.isEmpty(resp)) {
                try {
                    JSONObject json = new JSONObject(resp);
                    code = json.has("error_code") ? json.getString("error_code") :
                            json.getString("error");
                } catch (JSONException e) {
                }
            }

            throw new InvalidTokenError(code);
        }
    }

    /**
     * Returns null for a missing stream, e.g. when getErrorStream has nothing to give.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }

        StringBuilder result = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(new BufferedInputStream(in), ENCODING));
            String line = null;
            // readLine strips line terminators and they are not added back, so a multi-line reply
            // is joined into one line before JSON parsing.
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        return result.toString();
    }

    /**
     * The static values are read into locals, so the emptiness check and the added header see the
     * same Android id even if setAndroidId runs meanwhile.
     */
    private void addRequestProperties(HttpURLConnection connection) {
        String androidId = sAndroidId;
        String version = sVersion;

        connection.addRequestProperty("x-somc-model", Build.MODEL);
        connection.addRequestProperty("x-somc-build", Build.ID);
        connection.addRequestProperty("x-somc-version", version == null ? "unset" : version);
        connection.addRequestProperty("x-somc-brand", Build.MANUFACTURER);
        if (StringUtils.isNotEmpty(androidId)) {
            connection.addRequestProperty("x-somc-android_id", androidId);
        }

        // Caller headers are added after the device headers; addRequestProperty appends, so a
        // caller header sharing a device header's name is sent alongside it.
        for (Map.Entry<String, String> e : mHeaders.entrySet()) {
            connection.addRequestProperty(e.getKey(), e.getValue());
        }
    }

    private String id(int x, int y) {
        return y == 0 ? String.valueOf(x) : x + "-" + y;
    }

    /**
     * Affects every later request in the process, since the field is static.
     */
    public static void setVersion(String version) {
        sVersion = version;
    }

    public static void setAndroidId(String androidId) {
        sAndroidId = androidId;
    }

}
