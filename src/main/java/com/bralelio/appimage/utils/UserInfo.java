package com.bralelio.appimage.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import com.bralelio.appimage.collaboration.CollabServer;
import com.bralelio.appimage.collaboration.CollabUtils;
import com.bralelio.appimage.collaboration.InvalidUsernameException;
import com.bralelio.appimage.login.SyncSettingsHelper;

import java.io.File;
import java.io.IOException;
import java.util.Observable;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Global holder of the current user's information
 */
public class UserInfo extends Observable {
    /**
     * The current user
     */
    private volatile CollabServer.User mUser;
    /**
     * The futures are volatile so the double-checked locking in getUser, getImage and getBackdrop
     * sees a fully published future without taking the lock.
     */
    private volatile SketchFuture<CollabServer.User> mUserFuture;
    private volatile SketchFuture<Bitmap> mProfileImageFuture;
    private volatile SketchFuture<Bitmap> mBackdropFuture;

    private static final String BACKDROP_FILE_SUFFIX = "-backdrop";

    private Context mContext;
    /**
     * Disk cache for the current user's profile image only; it has one fixed path, and any key
     * other than mUser.id is ignored. The backdrop key (id + "-backdrop") never matches, so take
     * does nothing and get returns null for it.
     */
    private BitmapFileCache mFileCache = new BitmapFileCache() {
        @Override
        public void take(String key, File file) {
            // We only support taking images for the current user
            if (key.equals(mUser.id)) {
                try {
                    // Make sure the files folder exists
                    File toFile = getFile();
                    File parentDirectory = toFile.getParentFile();
                    if (parentDirectory != null) {
                        // mkdirs returns false when the folder already exists, so isDirectory
                        // covers that case; the copy runs only when the folder is usable.
                        if (parentDirectory.mkdirs() || parentDirectory.isDirectory()) {
                            FileUtils.copyFile(file, toFile);
                        }
                    }
                } catch (IOException ignored) {
                    // Ignored
                }
            }
        }

        @Override
        public Bitmap get(String key) {
            // If mUser.id is null, equals returns false and nothing is read.
            if (key.equals(mUser.id)) {
                File file = getFile();
                if (file.exists()) {
                    return BitmapFactory.decodeFile(file.getAbsolutePath());
                }
            }
            return null;
        }

        @Override
        public Bitmap get(String key, BitmapFileDecoder decoder) {
            // The decoder is ignored; the whole file is always decoded with BitmapFactory.
            return get(key);
        }

        @Override
        public void remove(String key) {
            if (key.equals(mUser.id)) {
                FileUtils.deleteQuietly(getFile());
            }
        }

        // The file name is "profile_image" plus the extension FileUtils reports for the last path
        // segment of thumbUrl, or no suffix when it reports null. A thumbUrl ending in "abc.png"
        // with extension png maps to user_info/profile_image.png. The name does not include the
        // user id, so every user shares this path.
        private File getFile() {
            String url = StringUtils.isNotEmpty(mUser.thumbUrl) ?
                    Uri.parse(mUser.thumbUrl).getLastPathSegment(): "";
            String extension = FileUtils.getExtension(url);
            return new File(mContext.getCacheDir() + "/user_info/",
                    "profile_image" + (extension == null? "" :  "." + extension));
        }
    };

    /**
     * Get the shared instance
     */
    public static UserInfo getInstance() {
        // Lazy singleton. The JVM creates INSTANCE when Singleton is first loaded, and class
        // initialization makes this thread-safe without locking.
        return UserInfo.Singleton.INSTANCE;
    }

    /**
     * Get current user id.
     * Note that the user may still be being loaded from a server and this method may return null.
     *
     * @return the user id, or null if it can't be loaded yet
     */
    public String getId() {
        // Requires initialize to have run; until then mUser is null and this dereference throws.
        return mUser.id;
    }

    /**
     * Get current user name.
     * Note that the user may still be being loaded from a server and this method may return null.
     * This is the full name.
     *
     * @return the user name, or null if it can't be loaded yet
     */
    public String getName() {
        return mUser.name;
    }

    /** Get the name of the current user to show in the UI **/
    public String getUIUserName() {
        return mUser.getUIUserName();
    }

    /**
     * Get current user's profile image url.
     * Note that the user may still be being loaded from a server and this method may return null.
     *
     * @return the user's profile image url
     */
    public String getImageUrl() {
        return mUser.thumbUrl;
    }

    /**
     * Get future for the current user
     *
     * @return the future for the current user
     */
    public SketchFuture<CollabServer.User> getUser() {
        // Double-checked locking. The future wraps the mUser object current at creation time.
        if (mUserFuture == null) {
            synchronized (this) {
                if (mUserFuture == null) {
                    mUserFuture = new SketchFuture<CollabServer.User>(mUser);
                }
            }
        }
        return mUserFuture;
    }

    /**
     * Get future for the current user's profile image
     *
     * @return the future for the current user's profile image; a future with null result if there is no image
     */
    public SketchFuture<Bitmap> getImage() {
        if (mProfileImageFuture == null) {
            synchronized (this) {
                if (mProfileImageFuture == null) {
                    // The null-result future is returned but not stored, so a later call retries
                    // once the user and thumbUrl are known.
                    if (mUser == null || !StringUtils.isNotEmpty(mUser.thumbUrl)) {
                        return new SketchFuture<Bitmap>((Bitmap)null);
                    }
                    // The profile image is keyed by the user id in both the shared memory cache
                    // and mFileCache.
                    mProfileImageFuture = ImageLoader.builder(mContext)
                            .withMemoryCache(GlobalFutureImageCache.getInstance())
                            .withFileCache(mFileCache).build().load(mUser.id, Uri.parse(mUser.thumbUrl));
                }
            }
        }
        return mProfileImageFuture;
    }

    /**
     * Get future for the current user's backdrop image
     *
     * @return the future for the current user's backdrop image; a future with null result if there is no image
     */
    public SketchFuture<Bitmap> getBackdrop() {
        if (mBackdropFuture == null) {
            synchronized (this) {
                if (mBackdropFuture == null) {
                    if (mUser == null || !StringUtils.isNotEmpty(mUser.backdropUrl)) {
                        return new SketchFuture<Bitmap>((Bitmap)null);
                    }
                    // The key gets BACKDROP_FILE_SUFFIX so the backdrop does not collide with the
                    // profile image in the shared memory cache.
                    mBackdropFuture = ImageLoader.builder(mContext)
                            .withMemoryCache(GlobalFutureImageCache.getInstance())
                            .withFileCache(mFileCache).build().load(mUser.id + BACKDROP_FILE_SUFFIX, Uri.parse(mUser.backdropUrl));
                }
            }
        }
        return mBackdropFuture;
    }

    /**
     * Reset the current user
     */
    public void reset() {
        Settings settings = Settings.getInstance();

        // Reset the global user settings and notify observers
        synchronized (this) {
            settings.setString("UserInfo:id", null);
            settings.setString("UserInfo:name", null);
            settings.setString("UserInfo:userName", null);
            settings.setString("UserInfo:thumbUrl", null);
            settings.setInteger("UserInfo:version", null);
            settings.setInteger("UserInfo:followers", null);
            settings.setInteger("UserInfo:following", null);
            settings.setInteger("UserInfo:sketches", null);
            settings.setInteger("UserInfo:collaborations", null);
            settings.setString("UserInfo:shareUrl", null);
            settings.setString("UserInfo:description", null);
            settings.setString("UserInfo:status", null);
            settings.setString("UserInfo:gender", null);
            settings.setString("UserInfo:backdropUrl", null);
            settings.setBool("UserInfo:show_as_admin", false);

            // Remove image from disk cache
            if (mUser != null && mUser.id != null) {
                mFileCache.remove(mUser.id);
            }

            // Reset instance variables
            mUser = new CollabServer.User();
            mUserFuture = new SketchFuture<CollabServer.User>(mUser);
            mProfileImageFuture = null;
            mBackdropFuture = null;

            // setChanged runs under the lock. notifyObservers runs outside it, so observer
            // callbacks do not hold this lock.
            setChanged();
        }
        notifyObservers();
    }

    /**
     * Update the user's information on the server
     *
     * @param name the updated name
     * @param userName the updated username
     * @param status the updated status
     * @param description the updated description
     * @param gender the updated gender
     * @param profileImage the updated profile image; null if unchanged
     * @param backdropImage the updated backdrop image; null if unchanged
     * @return a future for the updated user, or for the username error
     */
    public SketchFuture<Pair<CollabServer.User, InvalidUsernameException>> set(final String name, final String userName,
                                                                               final String status, final String description,
                                                                               final String gender,
                                                                               final Bitmap profileImage, final Bitmap backdropImage) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final SketchFuture<Pair<CollabServer.User, InvalidUsernameException>> future;

        // Start thread to update the user's information
        synchronized (this) {
            // The id is captured under the lock, so the background call updates the user who was
            // current when set was called.
            final String userId = mUser.id;
            final SketchCompletableFuture<CollabServer.User> userFuture =
                    new SketchCompletableFuture<CollabServer.User>();
            // getUser now returns this incomplete future, so callers wait until the update ends.
            // It is completed on both the success and the failure path.
            mUserFuture = userFuture;
            future = new SketchFuture<Pair<CollabServer.User, InvalidUsernameException>>(
                    new Callable<Pair<CollabServer.User, InvalidUsernameException>>() {
                        @Override
                        public Pair<CollabServer.User, InvalidUsernameException> call() throws Exception {
                            InvalidUsernameException invalidUserName = null;

                            try {
                                // Try to upload the user information
                                CollabServer server = CollabUtils.newServerConnection(mContext);
                                // If updateUserInfo returns false, execution falls through to the
                                // failure result with a null exception.
                                if (server.updateUserInfo(userId, name, userName, status, description,
                                        gender, profileImage, backdropImage)) {

                                    // Succeeded! Reload user from server
                                    CollabServer.User newUser =
                                            server.loadUser(userId, CollabServer.CachePolicy.NO_CACHE, 15);

                                    // Check that the user was loaded
                                    if (newUser != null) {
                                        // Update settings
                                        synchronized (UserInfo.this) {
                                            UserInfo.this.mUser = newUser;
                                            Settings settings = Settings.getInstance();
                                            settings.setString("UserInfo:id", newUser.id);
                                            settings.setString("UserInfo:name", newUser.name);
                                            settings.setString("UserInfo:userName", newUser.userName);
                                            settings.setString("UserInfo:thumbUrl", newUser.thumbUrl);
                                            settings.setInteger("UserInfo:version", newUser.version);
                                            settings.setInteger("UserInfo:followers", newUser.nbrFollowers);
                                            settings.setInteger("UserInfo:following", newUser.nbrFollowing);
                                            settings.setInteger("UserInfo:sketches", newUser.nbrSketches);
                                            settings.setBool("UserInfo:show_as_admin", newUser.showAsAdmin);
                                            settings.setString("UserInfo:description", newUser.description);
                                            settings.setString("UserInfo:status", newUser.status);
                                            settings.setString("UserInfo:gender", newUser.gender);
                                            settings.setString("UserInfo:backdropUrl", newUser.backdropUrl);
                                            settings.setBool("UserInfo:usernameEditable", newUser.usernameEditable);

                                            if (StringUtils.isNotEmpty(newUser.thumbUrl)) {
                                                // Start loading the profile image
                                                mFileCache.remove(newUser.id);
                                                GlobalFutureImageCache.getInstance().remove(newUser.id);
                                                mProfileImageFuture = ImageLoader.builder(mContext).withHandler(handler)
                                                        .withMemoryCache(GlobalFutureImageCache.getInstance())
                                                        .withFileCache(mFileCache).build()
                                                        .load(newUser.id, Uri.parse(newUser.thumbUrl));
                                            }
                                            if (StringUtils.isNotEmpty(newUser.backdropUrl)) {
                                                // Start loading the backdrop image
                                                mFileCache.remove(newUser.id + BACKDROP_FILE_SUFFIX);
                                                GlobalFutureImageCache.getInstance().remove(newUser.id + BACKDROP_FILE_SUFFIX);
                                                mBackdropFuture = ImageLoader.builder(mContext).withHandler(handler)
                                                        .withMemoryCache(GlobalFutureImageCache.getInstance())
                                                        .withFileCache(mFileCache).build()
                                                        .load(newUser.id + BACKDROP_FILE_SUFFIX, Uri.parse(newUser.backdropUrl));
                                            }
                                        }

                                        // Notified observers that user has changed
                                        setChanged();
                                        notifyObservers();

                                        // Complete the user future
                                        userFuture.complete(mUser);

                                        // Success!
                                        return new Pair<CollabServer.User, InvalidUsernameException>(mUser, null);
                                    }
                                }
                            } catch (InvalidTokenError invalidTokenError) {
                                /* Invalid token; silently ignore */
                            } catch (InvalidUsernameException e) {
                                invalidUserName = e;
                            } catch (Exception e) {
                                // Complete the user future so getUser callers do not wait forever
                                userFuture.complete(mUser);
                                throw e;
                            }

                            // Complete the user future
                            userFuture.complete(mUser);

                            // Failed
                            return new Pair<CollabServer.User, InvalidUsernameException>(null, invalidUserName);
                        }
                    });
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(future);
        return future;
    }

    /**
     * Loads asynchronously the user whose id SyncSettingsHelper holds. The current user is set as
     * an intermediate result, so callers get a value before the server answers.
     */
    public SketchFuture<CollabServer.User> updateFromServer() {
        String userId = SyncSettingsHelper.getUserId();
        mUserFuture = createUpdateFuture(null, userId);
        if (mUser != null) {
            mUserFuture.setIntermediateResult(mUser);
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(mUserFuture);
        return mUserFuture;
    }

    /**
     * Synchronous variant: the load runs on the calling thread, and the method returns null if the
     * future fails or is interrupted.
     */
    public CollabServer.User updateFromServer(String authToken, String userId) {
        SketchFuture<CollabServer.User> future = createUpdateFuture(authToken, userId);
        mUserFuture = future;
        future.run();
        try {
            return future.get();
        } catch (ExecutionException|InterruptedException ignored) {
            // Ignore
            return null;
        }
    }

    /**
     * Download user info from server and store it as the current user
     */
    private SketchFuture<CollabServer.User> createUpdateFuture(final String authToken, final String userId) {
        final Handler handler = new Handler(Looper.getMainLooper());
        return new SketchFuture<CollabServer.User>(handler, new Callable<CollabServer.User>() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public CollabServer.User call() throws Exception {
                Settings settings = Settings.getInstance();
                CollabServer.User newUser =
                        UserInfo.this.updateFromServerInternal(authToken, userId);
                if (newUser != null) {
                    synchronized (UserInfo.this) {
                        // Profile image changed?
                        if (newUser.thumbUrl != null &&
                                (!newUser.thumbUrl.equals(mUser.thumbUrl) || mProfileImageFuture == null)) {
                            // Start loading the profile image
                            mFileCache.remove(newUser.id);
                            GlobalFutureImageCache.getInstance().remove(newUser.id);
                            mProfileImageFuture = ImageLoader.builder(mContext).withHandler(handler)
                                    .withMemoryCache(GlobalFutureImageCache.getInstance())
                                    .withFileCache(mFileCache).build()
                                    .load(newUser.id, Uri.parse(newUser.thumbUrl));
                        }
                        if (newUser.backdropUrl != null &&
                                (!newUser.backdropUrl.equals(mUser.backdropUrl) || mBackdropFuture == null)) {
                            // Start loading the backdrop image
                            mFileCache.remove(newUser.id + BACKDROP_FILE_SUFFIX);
                            GlobalFutureImageCache.getInstance().remove(newUser.id + BACKDROP_FILE_SUFFIX);
                            mBackdropFuture = ImageLoader.builder(mContext).withHandler(handler)
                                    .withMemoryCache(GlobalFutureImageCache.getInstance())
                                    .withFileCache(mFileCache).build()
                                    .load(newUser.id + BACKDROP_FILE_SUFFIX, Uri.parse(newUser.backdropUrl));
                        }

                        // Read values and notify observers
                        if (!mUser.equals(newUser)) {
                            setChanged();
                        }

                        mUser = newUser;
                        settings.setString("UserInfo:id", mUser.id);
                        settings.setString("UserInfo:name", mUser.name);
                        settings.setString("UserInfo:userName", mUser.userName);
                        settings.setString("UserInfo:thumbUrl", mUser.thumbUrl);
                        settings.setInteger("UserInfo:version", mUser.version);
                        settings.setInteger("UserInfo:followers", mUser.nbrFollowers);
                        settings.setInteger("UserInfo:following", mUser.nbrFollowing);
                        settings.setInteger("UserInfo:sketches", mUser.nbrSketches);
                        settings.setInteger("UserInfo:collaborations", mUser.nbrCollaborations);
                        settings.setBool("UserInfo:show_as_admin", mUser.showAsAdmin);
                        settings.setString("UserInfo:description", mUser.description);
                        settings.setString("UserInfo:status", mUser.status);
                        settings.setString("UserInfo:gender", mUser.gender);
                        settings.setString("UserInfo:backdropUrl", mUser.backdropUrl);
                        settings.setBool("UserInfo:usernameEditable", mUser.usernameEditable);
                    }
                }
                notifyObservers();

                // When the load returned null, this is the previous user.
                return mUser;
            }
        });
    }

    /**
     * Initialize from persisted settings
     *
     * @param context the application context
     */
    public void initialize(Context context) {
        // The application context is kept so this singleton does not hold on to an activity.
        mContext = context.getApplicationContext();
        // Only load from settings when no user has been set
        if (mUser == null) {
            Settings settings = Settings.getInstance();
            // Missing settings give version -1 and counts 0. The two literal false values are
            // passed as they stand.
            mUser = new CollabServer.User(settings.getString("UserInfo:id"),
                    settings.getString("UserInfo:name"), settings.getString("UserInfo:userName"),
                    settings.getString("UserInfo:thumbUrl"),
                    settings.getInteger("UserInfo:version", -1),
                    settings.getInteger("UserInfo:followers", 0),
                    settings.getInteger("UserInfo:following", 0),
                    settings.getInteger("UserInfo:sketches", 0),
                    settings.getInteger("UserInfo:collaborations", 0),
                    false, false,
                    settings.getBool("UserInfo:show_as_admin", false),
                    settings.getString("UserInfo:shareUrl"), settings.getString("UserInfo:description"),
                    settings.getString("UserInfo:status"), settings.getString("UserInfo:gender"),
                    settings.getString("UserInfo:backdropUrl"),
                    settings.getBool("UserInfo:usernameEditable", false));
            // Only marks the object changed; observers are told at the next notifyObservers call.
            setChanged();
        } else {
            mUser = new CollabServer.User();
            setChanged();
        }
    }

    /**
     * Increase collaboration count by 1
     */
    public void increaseCollaborationCount() {
        updateCollaborationCount(1);
    }

    /**
     * Decrease collaboration count by 1
     */
    public void decreaseCollaborationCount() {
        updateCollaborationCount(-1);
    }

    /**
     * Update collaboration count by the specified amount
     */
    private void updateCollaborationCount(int change) {
        Settings settings = Settings.getInstance();
        synchronized (this) {
            if (mUser != null) {
                // There is no bound, so decreasing a count of 0 stores -1.
                mUser.nbrCollaborations += change;
                settings.setInteger("UserInfo:collaborations", mUser.nbrCollaborations);
                setChanged();
            }
        }
        // Observers are notified outside the lock, as in reset.
        notifyObservers();
    }

    /**
     * Read the user from the server.
     */
    private CollabServer.User updateFromServerInternal(String authToken, String userId) {
        CollabServer server;
        // A null or empty token uses the default connection.
        if (TextUtils.isEmpty(authToken))
            server = CollabUtils.newServerConnection(mContext);
        else
            server = CollabUtils.newServerConnection(mContext, authToken);
        // NO_CACHE makes this a fresh server read; a null result passes straight back to the
        // caller.
        CollabServer.User newUser = server.loadUser(userId, CollabServer.CachePolicy.NO_CACHE, 15);

        return newUser;
    }

    // Defer Singleton class construction until getInstance method is first invoked
    private static class Singleton {
        /**
         * Created on the first getInstance call, when Singleton is first loaded.
         */
        private static final UserInfo INSTANCE = new UserInfo();
    }
}
