package com.bralelio.appimage.profile;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;

import com.bralelio.appimage.StandInBackend;
import com.bralelio.appimage.login.SyncSettingsHelper;
import com.bralelio.appimage.utils.HttpApiRequest;
import com.bralelio.appimage.utils.Settings;
import com.bralelio.appimage.utils.StorageApiRequest;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Users and publishes on the backend stand-in for the feed and social tests, and the app signed
 * in as one of those users. A user is {token, id}.
 */
public final class SocialFixture {

    private SocialFixture() {
    }

    /** A stand-in user named name (a new one per call). */
    public static String[] user(String name) throws Exception {
        String payload = "{\"sub\":\"" + name + System.nanoTime() + "\",\"name\":\"" + name + "\"}";
        String code = "h." + Base64.encodeToString(payload.getBytes("UTF-8"),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".s";
        return StandInBackend.signIn(code);
    }

    /** Signs the app in as u (terms accepted, token valid for the stand-in's 30 days). */
    public static void signInApp(String[] u) {
        Settings.getInstance().setBool(SyncSettingsHelper.SyncKeys.ACCEPTED, true);
        SyncSettingsHelper.updateToken(SyncSettingsHelper.AUTH_TYPE_GOOGLE_TOKEN, u[0],
                System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
        SyncSettingsHelper.updateUser(u[1], u[1]);
    }

    /** Signs the app out again: the settings outlive a test, the next test class starts signed out. */
    public static void signOutApp() {
        Settings settings = Settings.getInstance();
        for (String key : new String[]{SyncSettingsHelper.SyncKeys.TOKEN, SyncSettingsHelper.SyncKeys.AUTH_TYPE,
                SyncSettingsHelper.SyncKeys.USER_ID, SyncSettingsHelper.SyncKeys.ACCOUNT_DIGEST}) {
            settings.setString(key, null);
        }
        settings.setLong(SyncSettingsHelper.SyncKeys.TOKEN_EXPIRATION, null);
        settings.setBool(SyncSettingsHelper.SyncKeys.ACCEPTED, null);
        settings.setBool(SyncSettingsHelper.SyncKeys.ENABLED, null);
    }

    /** Calls the stand-in's API as u (params as name, value pairs). */
    public static HttpApiRequest.Response call(String[] u, HttpApiRequest.Method method, String path,
                                               String... params) throws Exception {
        HttpApiRequest request = new StorageApiRequest(method, path, u == null ? null : u[0]);
        for (int i = 0; i < params.length; i += 2) {
            request.addParam(params[i], params[i + 1]);
        }
        return request.execute();
    }

    /**
     * Publishes a sketch of u with the title; more params (allow_edits, parent_id) may follow. Its
     * resource is a small picture unless more has a resource_key (see upload).
     */
    public static JSONObject publish(String[] u, String title, String... more) throws Exception {
        String[] params = new String[6 + more.length];
        params[0] = "resource_key";
        params[1] = upload(u, null);
        params[2] = "preview_key";
        params[3] = upload(u, null);
        params[4] = "title";
        params[5] = title;
        System.arraycopy(more, 0, params, 6, more.length);
        return call(u, HttpApiRequest.Method.POST, "users/" + u[1] + "/publishes", params).json;
    }

    /** The owner's publish as the stand-in has it now, seen by u. */
    public static JSONObject item(String[] u, String owner, String publishId) throws Exception {
        return call(u, HttpApiRequest.Method.GET, "users/" + owner + "/publishes/" + publishId).json;
    }

    /** Uploads the file (a small picture when null) as a resource of u; returns its key. */
    public static String upload(String[] u, File file) throws Exception {
        JSONObject res = call(u, HttpApiRequest.Method.POST, "resources/", "type", "normal").json;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpURLConnection c = (HttpURLConnection) new URL(res.getString("resource_url")).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(file == null ? png.toByteArray() : Files.readAllBytes(file.toPath()));
        }
        c.getResponseCode();
        return res.getString("resource_key");
    }

    /** Runs the main looper, 20 ms at a time, until done holds (background requests finish meanwhile). */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
    }
}
