/*
 * Decides whether a fixed expiration moment has passed, judged by a remote server's clock instead
 * of the device's. The constructor parses the expiration text as GMT. The first isNotExpired call
 * sends an HTTP HEAD request and reads the response's Date header. Later calls advance that server
 * time by the local time elapsed since then, without further requests.
 */
package com.draratro.snei.np.android.common;

import android.content.Context;

import com.draratro.snei.np.android.common.net.http.NpClientProtocolException;
import com.draratro.snei.np.android.common.net.http.NpHttpClient;
import com.draratro.snei.np.android.common.net.http.NpHttpResponse;
import com.draratro.snei.np.android.common.net.http.NpHttpResponseHandler;
import com.draratro.snei.np.android.common.net.http.methods.NpHttpHead;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ExpirationChecker {

    private static final String TAG = "d";

    private final Date expirationDate;
    private final String requestUrl;
    private final String userAgent;
    /**
     * Null until a fetch succeeds; together with localTimeMillis it anchors server time to the
     * local clock.
     */
    private Long cachedServerDate = null;
    private long localTimeMillis = 0;

    /**
     * A malformed expiration string is logged and rethrown as an unchecked exception, so no
     * instance exists without a parsed date. The text must end with a zone name, as the pattern
     * requires.
     */
    public ExpirationChecker(Context context, String expirationDate, String requestUrl) {

        try {
            userAgent = context.getPackageName() + ".USER_AGENT";
            this.requestUrl = requestUrl;
            final SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss z", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            this.expirationDate = format.parse(expirationDate);
        } catch (ParseException e) {
            Logger.error(TAG, "Invalid expirationDate format: " + expirationDate);
            throw new RuntimeException(e);
        }
    }

    public long fetchServerDate() throws IOException {
        NpHttpClient client = null;

        try {
            final NpHttpHead head = new NpHttpHead(requestUrl);

            client = NpHttpClient.newInstance(userAgent);
            client.setTimeoutMillis(30000);
            // The cast to Long is needed because handleResponse returns Object. The status code is
            // only logged, so any response with a Date header yields a value, and one without it
            // throws.
            return (Long) client.execute(head, new NpHttpResponseHandler() {

                @Override
                public Object handleResponse(NpHttpResponse response) throws NpClientProtocolException,
                        IOException {
                    return parseServerDate(response);
                }

                public Long parseServerDate(NpHttpResponse response)
                        throws NpClientProtocolException, IOException {
                    final int responseCode = response.getStatusCode();
                    Logger.infof(TAG, "responseCode=%d", responseCode);

                    final long serverDate = response.getHeaderFieldDate("Date", -1L);
                    if (serverDate < 0L) {
                        throw new NpClientProtocolException("No Date header found.");
                    }

                    return serverDate;
                }
            });
        } finally {
            // Runs on success and on any exception from the request or the handler.
            if (client != null) {
                client.close();
            }
        }
    }

    public boolean isNotExpired() throws IOException {
        if (cachedServerDate == null) {
            // If the fetch throws, the cache stays null and the next call tries again.
            cachedServerDate = fetchServerDate();
            localTimeMillis = System.currentTimeMillis();
            Logger.infof(TAG, "Server date=%s", new Date(cachedServerDate));
            Logger.infof(TAG, "Local date=%s", new Date(localTimeMillis));
        }

        // Example: a server time of 1,000,000 ms recorded at local time 5,000 ms and read again at
        // local time 65,000 ms gives 1,060,000 ms. A time equal to the expiration date counts as
        // expired, because before is strict.
        final Date nowDate = new Date(cachedServerDate + (System.currentTimeMillis() - localTimeMillis));
        if (nowDate.before(this.expirationDate)) {
            return true;
        } else {
            Logger.error(TAG, String.format("Expired: exp=\"%s\" cur=\"%s\"", this.expirationDate, nowDate));
            return false;
        }
    }
}
