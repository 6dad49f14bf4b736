package com.bralelio.appimage.feed;

import android.graphics.Bitmap;
import android.os.Looper;

import com.bralelio.appimage.StandInBackend;
import com.bralelio.appimage.login.SyncSettingsHelper;
import com.bralelio.appimage.utils.HttpApiRequest;
import com.bralelio.appimage.utils.HttpUtils;
import com.bralelio.appimage.utils.Settings;
import com.bralelio.appimage.utils.StorageApiRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Users and publishes on the backend stand-in, made over its API as other clients would. */
final class FeedTestData {

    private FeedTestData() {
    }

    /** Signs a new user in on the stand-in; returns {token, user id}. */
    static String[] user(String name) throws Exception {
        return StandInBackend.signIn(name + "@example.com");
    }

    /** Stores a user's sign-in in the app, as Auth does after a sign-in. */
    static void signInApp(String[] user) {
        Settings.getInstance().setBool(SyncSettingsHelper.SyncKeys.ACCEPTED, true);
        SyncSettingsHelper.updateUser(user[1], user[1]);
        SyncSettingsHelper.updateToken(SyncSettingsHelper.AUTH_TYPE_GOOGLE_TOKEN, user[0],
                System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30));
    }

    /** Publishes a small picture with a title (and more params, name then value); returns its publish id. */
    static String publish(String[] user, String title, String... params) throws Exception {
        HttpApiRequest request = request(user, HttpApiRequest.Method.POST, "users/" + user[1] + "/publishes");
        request.addParam("resource_key", upload(user));
        request.addParam("preview_key", upload(user));
        request.addParam("title", title);
        for (int i = 0; i < params.length; i += 2) {
            request.addParam(params[i], params[i + 1]);
        }
        return request.execute().json.getString("publish_id");
    }

    /** The publish as the stand-in has it now. */
    static org.json.JSONObject item(String[] user, String owner, String publishId) throws Exception {
        return request(user, HttpApiRequest.Method.GET, "users/" + owner + "/publishes/" + publishId).execute().json;
    }

    /** How many like the owner's publish now. */
    static int likes(String[] user, String[] owner, String pid) {
        try {
            return item(user, owner[1], pid).getInt("likes");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static HttpApiRequest request(String[] user, HttpApiRequest.Method method, String path) {
        HttpApiRequest request = new StorageApiRequest(method, path, null);
        request.addHeader("Authorization", "Bearer " + user[0]);
        return request;
    }

    /** Uploads a small picture; returns its resource key. */
    static String upload(String[] user) throws Exception {
        File file = File.createTempFile("sketch", ".png");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // Robolectric's native graphics must first touch NIO buffers on the main thread; done
        // first from a decoding thread, it aborts the JVM.
        bitmap.copyPixelsToBuffer(ByteBuffer.allocate(bitmap.getByteCount()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return upload(user, file);
    }

    static String upload(String[] user, File file) throws Exception {
        HttpApiRequest.Response resource = request(user, HttpApiRequest.Method.POST, "resources/").execute();
        HttpUtils.put(file, resource.json.getString("resource_url"));
        return resource.json.getString("resource_key");
    }

    /** Runs the main looper until done holds (background loads post their results to it). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
