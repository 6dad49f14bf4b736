package com.bralelio.appimage;

import android.content.Context;

import com.bralelio.appimage.login.SyncSettingsHelper;
import com.bralelio.appimage.model.SketchMetadata;
import com.bralelio.appimage.storage.LocalStorage;
import com.bralelio.appimage.utils.HttpApiRequest;
import com.bralelio.appimage.utils.StorageApiRequest;
import com.bralelio.appimage.utils.SystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.StandIn;

/**
 * Starts the backend stand-in (stubs/standin) once per test sandbox and points the app at it: the
 * device properties config.sketch.storage_url, app_url and content_url are overridden where
 * Constants reads them (utils.SystemProperties). StorageApiRequest and AppServiceApiRequest keep
 * the URL they read when their class loads, so call start() before anything sends a request.
 */
public final class StandInBackend {

    private static StandIn sServer;

    private StandInBackend() {
    }

    public static synchronized StandIn start() throws Exception {
        if (sServer == null) {
            StandIn server = StandIn.start(0);
            SystemProperties.override("config.sketch.storage_url", server.baseUrl());
            SystemProperties.override("config.sketch.app_url", server.baseUrl());
            SystemProperties.override("config.sketch.content_url", server.baseUrl() + "/content");
            Field url = StorageApiRequest.class.getDeclaredField("sServiceUrl");
            url.setAccessible(true);
            if (!(server.baseUrl() + "/api").equals(url.get(null))) {
                server.stop();
                throw new IllegalStateException("StorageApiRequest was loaded before the stand-in started");
            }
            sServer = server;
        }
        return sServer;
    }

    /** Has the stand-in hold the requests under path until open is counted down. */
    public static void hold(StandIn server, String path, CountDownLatch open) {
        server.register(path, exchange -> {
            try {
                open.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            server.handle(exchange);
        });
    }

    /** Signs in on the stand-in with a provider code; returns {access token, user id}. */
    public static String[] signIn(String code) throws Exception {
        start();
        HttpApiRequest request = new StorageApiRequest(HttpApiRequest.Method.POST, "auth", null);
        request.addHeader("Authorization", "Basic any");
        request.addParam("grant_type", "authorization_code");
        request.addParam("code_type", "googlejwt");
        request.addParam("code", code);
        request.addParam("scope", "read write");
        HttpApiRequest.Response response = request.execute();
        return new String[]{response.json.getString("access_token"), response.json.getString("user_id")};
    }

    /** Signs in and stores the token where the client classes read it; returns {token, user id}. */
    public static String[] useAccount(String code) throws Exception {
        String[] account = signIn(code);
        SyncSettingsHelper.updateUser(account[1], null);
        SyncSettingsHelper.updateToken("googlejwt", account[0], Long.MAX_VALUE);
        return account;
    }

    /** A sketch saved on this device (its files: sketch.xml and a preview), not yet synced. */
    public static SketchMetadata localSketch(Context context, String xml) throws Exception {
        File zip = File.createTempFile("sketch", ".zip", context.getCacheDir());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("sketch.xml"));
            out.write(xml.getBytes("UTF-8"));
            out.putNextEntry(new ZipEntry("preview.webp"));
            out.write(new byte[]{'R', 'I', 'F', 'F'});
        }
        SketchMetadata meta = new SketchMetadata();
        meta.setCreatedDate(System.currentTimeMillis());
        meta.setModifiedDate(meta.getCreatedDate());
        LocalStorage local = LocalStorage.getInstance(context);
        return local.queryDatabase(local.importData(zip, meta));
    }
}
