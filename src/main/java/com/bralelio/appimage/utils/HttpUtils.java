/*
 * Downloads a URL to a file with get and uploads a file with put, each over one HttpURLConnection
 * with fixed timeouts. The public overloads pass MAX_REDIRECT_COUNT, and the private ones recurse
 * on a 307 reply whose Location differs from the current URL, lowering the count each time. Both
 * copy data through writeOutputStream, whose progress variant reports at most every
 * PROGRESS_REPORT_INTERVAL milliseconds. The callers wrap the caller's Progress to replace its -1
 * maximum with the known total. Any status other than 200 after redirects ends in an IOException.
 */
package com.bralelio.appimage.utils;

import android.text.TextUtils;

import com.bralelio.appimage.analytics.Analytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

    /**
     * Receives the bytes copied so far and the total, where the total is -1 when unknown.
     */
    public interface Progress {
        void onProgress(long current, long max);
    }

    private static final int CONNECTION_TIMEOUT = 20000;
    private static final int READ_TIMEOUT = 20000;
    private static final int MAX_REDIRECT_COUNT = 2;
    private static final int HTTP_TEMPORARY_REDIRECT = 307;
    private static long PROGRESS_REPORT_INTERVAL = 100;

    public static void get(String url, File outputFile) throws IOException {
        get(url, outputFile, null, MAX_REDIRECT_COUNT);
    }

    public static void get(String url, File outputFile, Progress progress) throws IOException {
        get(url, outputFile, progress, MAX_REDIRECT_COUNT);
    }

    /**
     * Checks arguments before opening a connection; once redirects reaches 0, a further 307 is not
     * followed and fails as a non-200 status.
     */
    private static void get(String url, File outputFile, Progress progress, int redirects)
            throws IOException {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("url cannot be null or empty");
        }
        if (outputFile == null) {
            throw new IllegalArgumentException("outFile cannot be null");
        }
        HttpURLConnection con = null;
        InputStream in = null;
        OutputStream os = null;
        long inputStreamSize = -1;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(CONNECTION_TIMEOUT);
            con.setReadTimeout(READ_TIMEOUT);
            con.setRequestMethod("GET");
            final int statusCode = con.getResponseCode();
            if (statusCode == HTTP_TEMPORARY_REDIRECT && redirects > 0) {
                String location = con.getHeaderField("Location");
                // A Location equal to the current URL is not followed, which stops a redirect to
                // itself; that reply then fails below.
                if (location != null && !TextUtils.equals(url.toString(), location)) {
                    get(location, outputFile, progress, redirects - 1);
                    return;
                }
            }
            if (statusCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("Download of " + url + " failed. Status: " + statusCode);
            }

            // Without a Content-Length header the total stays -1, and progress callbacks report -1
            // as the maximum.
            final String contentLength = con.getHeaderField("Content-Length");
            if (contentLength != null) {
                inputStreamSize = Long.parseLong(contentLength);
            }

            in = con.getInputStream();
            os = new FileOutputStream(outputFile);
            // The wrapper replaces the maximum with the Content-Length read above, since
            // writeOutputStream does not know it.
            if (progress != null) {
                final long contentLengthFinal = inputStreamSize;
                writeOutputStream(in, os, new Progress() {
                    @Override
                    public void onProgress(long current, long max) {
                        progress.onProgress(current, contentLengthFinal);
                    }
                });
            } else {
                writeOutputStream(in, os);
            }
            os.flush();
        } finally {
            FileUtils.closeQuietly(in);
            FileUtils.closeQuietly(os);
            if (con != null) {
                con.disconnect();
            }
        }
    }

    public static void put(File fileToUpload, String url) throws IOException {
        put(fileToUpload, url, null, MAX_REDIRECT_COUNT);
    }

    public static void put(File fileToUpload, String url, Progress progress) throws IOException {
        put(fileToUpload, url, progress, MAX_REDIRECT_COUNT);
    }

    /**
     * The whole file is sent before the status is read, so after a 307 the file is uploaded again
     * to the new Location, with progress starting again from zero.
     */
    private static void put(File fileToUpload, String url, Progress progress, int redirects)
            throws IOException {
        HttpURLConnection con = null;
        OutputStream os = null;
        InputStream input = null;
        // Each call has its own start time, so after a redirect only the final attempt's duration
        // is reported.
        final long start = System.currentTimeMillis();

        try {
            input = new FileInputStream(fileToUpload);
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(CONNECTION_TIMEOUT);
            con.setReadTimeout(READ_TIMEOUT);
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setRequestMethod("PUT");
            con.setRequestProperty("Content-Type", "application/octet-stream");

            con.connect();
            os = con.getOutputStream();
            if (progress != null) {
                final long finalTotal = fileToUpload.length();
                writeOutputStream(input, os, new Progress() {
                    @Override
                    public void onProgress(long current, long max) {
                        progress.onProgress(current, finalTotal);
                    }
                });
            } else {
                writeOutputStream(input, os);
            }

            os.flush();

            final int statusCode = con.getResponseCode();
            if (statusCode == HTTP_TEMPORARY_REDIRECT && redirects > 0) {
                final String location = con.getHeaderField("Location");
                if (location != null && !TextUtils.equals(url, location)) {
                    put(fileToUpload, location, progress, redirects - 1);
                    return;
                }
            }

            // Only 200 counts as success; other 2xx statuses also throw.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                Analytics.sendTiming("resource_upload_time", System.currentTimeMillis() - start);
            } else {
                throw new IOException("Resource upload failed. Status: " + statusCode);
            }
        } finally {
            FileUtils.closeQuietly(os);
            FileUtils.closeQuietly(input);

            if (con != null) {
                con.disconnect();
            }
        }
    }

    private static void writeOutputStream(InputStream in, OutputStream os) throws IOException {
        int bytesRead;
        byte[] buffer = new byte[8192];

        while ((bytesRead = in.read(buffer, 0, buffer.length)) > -1) {
            os.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Reports at most once per PROGRESS_REPORT_INTERVAL milliseconds and always passes -1 as the
     * maximum, leaving the total to the caller's wrapper.
     */
    private static void writeOutputStream(InputStream in, OutputStream os, Progress progress)
            throws IOException {
        int bytesRead;
        byte[] buffer = new byte[8192];

        int totalBytesWritten = 0;
        int bytesWritten = 0;
        // Starting at zero makes the first chunk always trigger a report, since the current time
        // is far past the interval.
        long started = 0;
        while ((bytesRead = in.read(buffer, 0, buffer.length)) > -1) {
            os.write(buffer, 0, bytesRead);
            totalBytesWritten += bytesRead;
            final long now = System.currentTimeMillis();
            if (now - started >= PROGRESS_REPORT_INTERVAL) {
                progress.onProgress(totalBytesWritten, -1);
                bytesWritten = totalBytesWritten;
                started = now;
            }
        }

        // A final report is sent when bytes arrived after the last timed report. E.g. if a first
        // read gives 8192 bytes and a second gives 100 within 100 ms, the loop reports 8192 and
        // this line reports 8292. An empty stream gets no report.
        if (bytesWritten != totalBytesWritten) {
            progress.onProgress(totalBytesWritten, -1);
        }
    }

}
