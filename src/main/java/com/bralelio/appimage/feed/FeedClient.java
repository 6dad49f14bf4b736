/*
 * Caches social feed data and keeps it current: feed tabs, feed items, user lists such as likes
 * and followers, and collabs. Data comes from RemoteFeedServer, and legacy collabs come from
 * RemoteCollabServer. Most public calls either do the work on the caller's thread or wrap the same
 * work in a SketchFuture run on AsyncTask.THREAD_POOL_EXECUTOR. Each loaded list lives in a
 * per-key CacheItem that holds a mutable working list and an unmodifiable snapshot handed to
 * callers. Likes, comments, edits and removals patch every cached copy of an item and then notify
 * Observable observers on the main thread. Reset methods flag or drop entries so the next load
 * goes back to the server, and every caught invalid-token error clears the stored token.
 */
package com.bralelio.appimage.feed;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.bralelio.appimage.SketchApplication;
import com.bralelio.appimage.collaboration.Collab;
import com.bralelio.appimage.collaboration.CollabServer;
import com.bralelio.appimage.collaboration.CollabServer.CollabServerError;
import com.bralelio.appimage.collaboration.CollabServer.Collaboration;
import com.bralelio.appimage.collaboration.CollabServer.User;
import com.bralelio.appimage.collaboration.RemoteCollabServer;
import com.bralelio.appimage.configuration.Constants;
import com.bralelio.appimage.feed.FeedId.FeedType;
import com.bralelio.appimage.login.SyncSettingsHelper;
import com.bralelio.appimage.model.SketchMetadata;
import com.bralelio.appimage.utils.CollectionUtils.Function;
import com.bralelio.appimage.utils.InvalidTokenError;
import com.bralelio.appimage.utils.SketchFuture;
import com.bralelio.appimage.utils.StringUtils;
import com.bralelio.appimage.utils.UserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import static com.bralelio.appimage.feed.FeedId.FeedSubType.LOCAL;
import static com.bralelio.appimage.feed.FeedId.FeedType.COLLAB;
import static com.bralelio.appimage.feed.FeedId.FeedType.LEGACY_COLLAB;
import static com.bralelio.appimage.feed.FeedId.FeedType.USER;

/**
 * Single process-wide instance, reached through get(). It extends Observable, so screens register
 * as observers and are told to re-read their lists after any cache change. Notifications are
 * delivered on the main looper, either directly or by posting through mMainThread.
 */
@SuppressWarnings("unchecked")
public class FeedClient extends Observable {

  /**
   * Fixed feed keys that share the mItems key space with user ids, hashtags and collab ids.
   * publishSketch marks FEED_GLOBAL and FEED_MY stale, and follow or unfollow of a user resets
   * FEED_MY.
   */
  public static final String FEED_FEATURED = "featured";
  public static final String FEED_POPULAR = "popular";
  public static final String FEED_GLOBAL = "global";
  public static final String FEED_MY = "my";
  /**
   * Age limit used only by the IfNeeded reset methods: an entry is reset once lastLoad plus this
   * value is earlier than the current time.
   */
  private static final long FEED_CACHE_TIMEOUT = Constants.FEED_CACHE_VALID_TIME;

  /**
   * Both search caches are static and constructed with a capacity of 30 and an expiration of
   * 180000 ms (3 minutes). Only the first page of a prefix search is stored, keyed by the exact
   * prefix string. The loadMore search calls always go to the server.
   */
  private static final int SEARCH_CACHE_SIZE = 30;
  private static final long SEARCH_EXPIRATION = TimeUnit.MINUTES.toMillis(3);
  private static SearchCache<User> mUserSearchCache = new SearchCache(SEARCH_CACHE_SIZE, SEARCH_EXPIRATION);
  private static SearchCache<Hashtag> mTagSearchCache = new SearchCache(SEARCH_CACHE_SIZE, SEARCH_EXPIRATION);

  /**
   * Keyed by feed id: user ids, hashtags such as "art" (no "#"), collab ids, the names above, or
   * random keys for local feeds.
   */
  private final ConcurrentHashMap<String, CacheItem<FeedItem>> mItems = new ConcurrentHashMap<>();
  /**
   * User lists keyed by an id plus a type suffix, for example followers of "u1" under "u1_fs" and
   * likes of publish "p9" under "p9_lk", so the three list kinds for one id never collide.
   */
  private final ConcurrentHashMap<String, CacheItem<User>> mUserLists = new ConcurrentHashMap<>();
  /**
   * Feed tab lists keyed by the default Locale's toString form, such as "en_US", so a locale
   * change loads a fresh set of tabs.
   */
  private final ConcurrentHashMap<String, CacheItem<FeedTab>> mFeeds = new ConcurrentHashMap<>();
  /**
   * Collab lists keyed by user id; follow, unfollow and publish flag the current user's entry for
   * reload.
   */
  private final ConcurrentHashMap<String, CacheItem<Collab>> mCollabs = new ConcurrentHashMap<>();

  /**
   * Newer feed endpoints; mCollabServer below is used only for the LEGACY_COLLAB paths and for
   * user lookups.
   */
  private final RemoteFeedServer mServer;
  private final CollabServer mCollabServer;
  /**
   * Handler on the main looper, used to post observer notifications and to test whether the
   * current thread is already the main thread.
   */
  private final Handler mMainThread;

  /**
   * Private so that Holder is the only creator; both servers are built from the application
   * context.
   */
  private FeedClient() {
    mServer = new RemoteFeedServer(SketchApplication.context);
    mCollabServer = new RemoteCollabServer(SketchApplication.context);
    mMainThread = new Handler(Looper.getMainLooper());
  }

  /**
   * Holder.INSTANCE is created the first time this method touches the Holder class.
   */
  public static FeedClient get() {
    return Holder.INSTANCE;
  }

  /**
   * Registers an in-memory feed under a random UUID key and returns a LOCAL FeedId for it. The
   * entry gets a copy of items as its working list and an unmodifiable view of the caller's list
   * as its snapshot, and lastLoad is set to now. An empty items list makes shouldReload true, so
   * the first loadFeed rebuilds the entry from its copy.
   */
  public FeedId createLocalFeed(FeedType type, List<FeedItem> items) {
    String key = UUID.randomUUID().toString();
    CacheItem cacheItem = new CacheItem();
    cacheItem.lastLoad = System.currentTimeMillis();
    cacheItem.list = new ArrayList<>(items);
    cacheItem.returnList = Collections.unmodifiableList(items);
    mItems.put(key, cacheItem);
    return new FeedId(type, LOCAL, key);
  }

  /**
   * Only LOCAL ids are removed, so passing a server feed id leaves the server feed's cache
   * untouched.
   */
  public void deleteLocalFeed(FeedId feedId) {
    if (feedId.subType == LOCAL) {
      mItems.remove(feedId.id);
    }
  }

  /**
   * Likes an item in the background. The feed id is first mapped to its remote owner, then
   * dispatched: USER feeds go to the user endpoint, LEGACY_COLLAB to the collab server, and any
   * other type to the generic feed endpoint.
   */
  public SketchFuture<Result> like(final FeedId feedId, final String publishId) {
    final SketchFuture<Result> future = new SketchFuture<>(new Callable<Result>() {
      @Override
      public Result call() throws Exception {
        // For a LOCAL feed this looks the item up in the local list; if the item is not there a
        // FeedServerError is thrown and escapes call().
        FeedId remoteFeedId = asRemoteFeedId(feedId, publishId);
        if (remoteFeedId.type == USER) {
          return likeUserItemInternal(remoteFeedId.id, publishId);
        } else if (remoteFeedId.type == LEGACY_COLLAB) {
          return likeLegacyCollabItemInternal(remoteFeedId, publishId);
        } else {
          return likeFeedItemInternal(remoteFeedId, publishId);
        }
      }
    });
    AsyncTask.THREAD_POOL_EXECUTOR.execute(future);
    return future;
  }

  /**
   * Mirror of like with the same three-way dispatch, but the result is only a Boolean, so a server
   * error carries no detail back to the caller.
   */
  public SketchFuture<Boolean> unlike(final FeedId feedId, final String publishId) {
    final SketchFuture<Boolean> future = new SketchFuture<>(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        FeedId remoteFeedId = asRemoteFeedId(feedId, publishId);
        if (remoteFeedId.type == USER) {
          return unlikeUserItemInternal(remoteFeedId.id, publishId);
        } else if (remoteFeedId.type == LEGACY_COLLAB) {
          return unlikeLegacyCollabItemInternal(remoteFeedId, publishId);
        } else {
          return unlikeFeedItemInternal(remoteFeedId, publishId);
        }
      }
    });
    AsyncTask.THREAD_POOL_EXECUTOR.execute(future);
    return future;
  }

  /**
   * Deletes a published sketch owned by userId on a pool thread and then drops the item from every
   * cached feed.
   */
  public SketchFuture<Boolean> remove(final String userId, final String publishId) {
    final SketchFuture<Boolean> future = new SketchFuture<>(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        return removeFeedItemInternal(userId, publishId);
      }
    });
    AsyncTask.THREAD_POOL_EXECUTOR.execute(future);
    return future;
  }

  /**
   * Deletes a comment in the background; on success the comment count of each cached copy of the
   * item goes down by one.
   */
  public SketchFuture<Boolean> deleteComment(final FeedId feedId, final String publishId, final String commentId) {
    final SketchFuture<Boolean> future = new SketchFuture<>(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        return deleteCommentInternal(feedId, publishId, commentId);
      }
    });
    AsyncTask.THREAD_POOL_EXECUTOR.execute(future);
    return future;
  }

  /**
   * Posts a comment in the background and returns a Result, which carries the server error when
   * one is caught.
   */
  public SketchFuture<Result> postComment(final FeedId feedId, final String publishId, final String commentText) {
    final SketchFuture<Result> future = new SketchFuture<>(new Callable<Result>() {
      @Override
      public Result call() throws Exception {
        return postCommentInternal(feedId, publishId, commentText);
      }
    });
    AsyncTask.THREAD_POOL_EXECUTOR.execute(future);
    return future;
  }

  /**
   * Block and unblock only call the server; no cached list is changed and no observer is notified.
   */
  public SketchFuture<Boolean> blockUser(final String blockUserId) {
    final SketchFuture<Boolean> future = new SketchFuture<>(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        return blockUserInternal(blockUserId);
      }
    });
    AsyncTask.THREAD_POOL_EXECUTOR.execute(future);
    return future;
  }

  public SketchFuture<Boolean> unblockUser(final String unblockUserId) {
    final SketchFuture<Boolean> future = new SketchFuture<>(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        return unblockUserInternal(unblockUserId);
      }
    });
    AsyncTask.THREAD_POOL_EXECUTOR.execute(future);
    return future;
  }

  /**
   * Reports an item in the background. Legacy collab items use the collab server with the remote
   * collab id; every other type goes through reportInternal.
   */
  public SketchFuture<Boolean> report(final FeedId feedId, final String publishId, final String reason, final String details, final String email) {
    final SketchFuture<Boolean> future = new SketchFuture<>(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        FeedId remoteFeedId = asRemoteFeedId(feedId, publishId);
        if (remoteFeedId.type == LEGACY_COLLAB) {
          return reportLegacyCollabInternal(publishId, remoteFeedId.id, reason, details, email);
        } else {
          return reportInternal(remoteFeedId, publishId, reason, details, email);
        }
      }
    });
    AsyncTask.THREAD_POOL_EXECUTOR.execute(future);
    return future;
  }

  /**
   * Follows a user in the background; cached user lists that contain that user are patched and
   * FEED_MY is reset.
   */
  public SketchFuture<Result> followUser(final String user) {
    final SketchFuture<Result> future = new SketchFuture<>(new Callable<Result>() {
      @Override
      public Result call() throws Exception {
        return followUserInternal(user);
      }
    });
    AsyncTask.THREAD_POOL_EXECUTOR.execute(future);
    return future;
  }

  public SketchFuture<Boolean> unfollowUser(final String user) {
    final SketchFuture<Boolean> future = new SketchFuture<>(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        return unfollowUserInternal(user);
      }
    });
    AsyncTask.THREAD_POOL_EXECUTOR.execute(future);
    return future;
  }

  /**
   * Follow and unfollow of a collab dispatch on the collab's type, adjust the user's collaboration
   * count and flag the current user's collab list for reload.
   */
  public SketchFuture<Boolean> followCollab(final FeedId collab) {
    final SketchFuture<Boolean> future = new SketchFuture<>(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        return followCollabInternal(collab);
      }
    });
    AsyncTask.THREAD_POOL_EXECUTOR.execute(future);
    return future;
  }

  public SketchFuture<Boolean> unfollowCollab(final FeedId collab) {
    final SketchFuture<Boolean> future = new SketchFuture<>(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        return unfollowCollabInternal(collab);
      }
    });
    AsyncTask.THREAD_POOL_EXECUTOR.execute(future);
    return future;
  }

  /**
   * Publishes synchronously, so call it off the main thread. It marks every affected cached feed
   * stale and sends at most one notification. It returns null when the token is invalid or the
   * server fails, except that a 403 is rethrown to the caller. The title is trimmed before upload,
   * but hashtags are parsed from the untrimmed title.
   */
  public FeedItem publishSketch(SketchMetadata sketch, String title, boolean exportPermission, boolean commentsAllowed) throws RemoteFeedServer.FeedServerError {
    try {
      FeedItem feedItem = mServer.publishSketch(sketch, title.trim(), exportPermission, commentsAllowed);
      // Each resetFeedCacheInternal call only flags an entry that already exists, and OR-ing the
      // results records whether any cached feed changed; feeds never loaded are left alone.
      boolean hasChange = resetFeedCacheInternal(SyncSettingsHelper.getUserId());
      hasChange |= resetFeedCacheInternal(FEED_GLOBAL);
      hasChange |= resetFeedCacheInternal(FEED_MY);

      List<String> hashTags = TagUtils.parseHashTags(title);
      for (String hashTag : hashTags) {
        hasChange |= resetFeedCacheInternal(hashTag);
      }

      // A publish into a collab also stales that collab's item feed and the current user's collab
      // list.
      if (StringUtils.isNotEmpty(feedItem.collabId)) {
        hasChange |= resetFeedCacheInternal(feedItem.collabId);
        hasChange |= resetCollabsCacheInternal(SyncSettingsHelper.getUserId());
      }

      if (hasChange) {
        setChanged();
        postNotifyObservers();
      }

      // The returned item has a collab id while the local sketch had none, so this publish added
      // the user to a collab and the counter goes up by one.
      if (StringUtils.isNotEmpty(feedItem.collabId) && StringUtils.isEmpty(sketch.getCollabId())) {
        UserInfo.getInstance().increaseCollaborationCount();
      }
      return feedItem;
    } catch (InvalidTokenError e) {
      SyncSettingsHelper.clearToken();
      Log.e("Sketch", "Invalid token");
    } catch (RemoteFeedServer.FeedServerError e) {
      Log.e("Sketch", "Error publishing sketch, id: " + sketch.getId(), e);
      // Only a 403 reaches the caller as an exception; any other error code ends in a null return.
      if (e.getErrorCode() == 403) {
        throw e;
      }
    }
    return null;
  }

  /**
   * Edits the title and export flag of a published sketch in the background; tags in the new title
   * cause those hashtag feeds to be reset.
   */
  public SketchFuture<Boolean> updatePublishedSketch(final String sketchId, final String newTitle, final boolean exportPermission) {
    final SketchFuture<Boolean> future = new SketchFuture<>(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        return updatePublishedSketchInternal(sketchId, newTitle, exportPermission);
      }
    });
    AsyncTask.THREAD_POOL_EXECUTOR.execute(future);
    return future;
  }

  /**
   * Fast path: when the locale's entry is present and does not need reloading, its snapshot is
   * wrapped in a SketchFuture with no background work. Age is checked only inside
   * loadAvailableFeeds, so an old but non-empty entry is returned here without a server call.
   */
  public SketchFuture<List<FeedTab>> getAvailableFeeds() {
    CacheItem<FeedTab> cacheItem = mFeeds.get(Locale.getDefault().toString());
    if (cacheItem != null && !cacheItem.shouldReload()) {
      return new SketchFuture<>(cacheItem.returnList);
    } else {
      SketchFuture<List<FeedTab>> future = new SketchFuture<>(new Callable<List<FeedTab>>() {
        @Override
        public List<FeedTab> call() throws Exception {
          return loadAvailableFeeds();
        }
      });
      AsyncTask.THREAD_POOL_EXECUTOR.execute(future);
      return future;
    }
  }

  /**
   * Returns the cached snapshot directly when shouldReload is false. Otherwise loadFeed runs on a
   * pool thread, and its result can be null for a missing legacy collab or when the first load of
   * a feed fails.
   */
  public SketchFuture<List<FeedItem>> getFeed(final FeedId feedId) {
    CacheItem<FeedItem> cacheItem = mItems.get(feedId.id);
    if (cacheItem != null && !cacheItem.shouldReload()) {
      log("FeedClient.getFeed(" + feedId + ") returning cached list");
      return new SketchFuture<>(cacheItem.returnList);
    } else {
      log("FeedClient.getFeed(" + feedId + ") loading items");
      SketchFuture<List<FeedItem>> loadFeedFuture = new SketchFuture<>(new Callable<List<FeedItem>>() {
        @Override
        public List<FeedItem> call() throws Exception {
          return loadFeed(feedId);
        }
      });
      AsyncTask.THREAD_POOL_EXECUTOR.execute(loadFeedFuture);
      return loadFeedFuture;
    }
  }

  /**
   * Collab loads are not cached, so every call reaches a server.
   */
  public SketchFuture<Collab> getCollab(final FeedId collabId) {
    SketchFuture<Collab> collabFuture = new SketchFuture<>(new Callable<Collab>() {
      @Override
      public Collab call() throws Exception {
        return loadCollab(collabId);
      }
    });
    AsyncTask.THREAD_POOL_EXECUTOR.execute(collabFuture);
    return collabFuture;
  }

  public SketchFuture<Collab> getCollabWithCreator(final FeedId collabId) {
    SketchFuture<Collab> collabFuture = new SketchFuture<>(new Callable<Collab>() {
      @Override
      public Collab call() throws Exception {
        return loadCollabWithCreator(collabId);
      }
    });
    AsyncTask.THREAD_POOL_EXECUTOR.execute(collabFuture);
    return collabFuture;
  }

  /**
   * Loads one item on a pool thread; see loadSketch for how cached copies are refreshed.
   */
  public SketchFuture<FeedItem> getSketch(final FeedId feedId, final String itemId) {
    SketchFuture<FeedItem> collabFuture = new SketchFuture<>(new Callable<FeedItem>() {
      @Override
      public FeedItem call() throws Exception {
        return loadSketch(feedId, itemId);
      }
    });
    AsyncTask.THREAD_POOL_EXECUTOR.execute(collabFuture);
    return collabFuture;
  }

  /**
   * Loads the tab list for the current locale, reusing the cache while it is fresh. An entry older
   * than Constants.FEEDS_CACHE_VALID_TIME is flagged for reload first. On server failure the
   * previous snapshot is returned, which is null when the locale has never loaded successfully.
   */
  public List<FeedTab> loadAvailableFeeds() {
    String key = Locale.getDefault().toString();
    CacheItem<FeedTab> cacheItem = mFeeds.get(key);
    // Example: with lastLoad at 1000 and a validity of 500, any call after time 1500 sets reload
    // and forces a fetch.
    if (cacheItem != null && cacheItem.lastLoad + Constants.FEEDS_CACHE_VALID_TIME < System.currentTimeMillis()) {
      cacheItem.reload = true;
    }

    if (cacheItem == null || cacheItem.shouldReload()) {
      log("FeedClient.loadAvailableFeeds()");
      try {
        // putIfAbsent followed by get makes concurrent first callers share one CacheItem instead
        // of each installing their own.
        if (cacheItem == null) {
          mFeeds.putIfAbsent(key, new CacheItem());
          cacheItem = mFeeds.get(key);
        }

        List<FeedTab> availableFeeds = mServer.loadAvailableFeeds();
        // The existing list object is refilled in place so that any reference to it stays current;
        // the snapshot is then rebuilt from it.
        if (cacheItem.list != null) {
          cacheItem.list.clear();
          cacheItem.list.addAll(availableFeeds);
        } else {
          cacheItem.list = availableFeeds;
        }
        cacheItem.returnList = unmodifiableCopyOfList(cacheItem.list);
        cacheItem.reload = false;
        cacheItem.lastLoad = System.currentTimeMillis();
      } catch (InvalidTokenError e) {
        SyncSettingsHelper.clearToken();
        Log.e("Sketch", "Invalid token");
      } catch (RemoteFeedServer.FeedServerError e) {
        Log.e("Sketch", "Error loading list of feeds", e);
      }
    } else {
      log("FeedClient.loadAvailableFeeds() returning from cache");
    }
    // When no entry existed, cacheItem was assigned before the try block's server call, so this
    // dereference only sees an installed entry.
    return cacheItem.returnList;
  }

  /**
   * Synchronous feed load shared by getFeed and Feed.loadSketches. A fresh entry's snapshot is
   * returned as is. Otherwise the items are fetched from the right source and refilled into the
   * entry, and a new snapshot is taken. The result is null if a legacy collab is gone, and it is
   * the old snapshot, possibly null, if the fetch fails.
   */
  public List<FeedItem> loadFeed(FeedId feedId) {
    CacheItem<FeedItem> cacheItem = mItems.get(feedId.id);
    if (cacheItem == null || cacheItem.shouldReload()) {

      log("FeedClient.loadFeed(" + feedId + ") loading items");

      try {
        // Same putIfAbsent-then-get step as loadAvailableFeeds, so parallel loads of one feed
        // write into the same entry.
        if (cacheItem == null) {
          mItems.putIfAbsent(feedId.id, new CacheItem());
          cacheItem = mItems.get(feedId.id);
        }
        PagedList items;
        // A LOCAL feed has no server copy: it is rebuilt from its own working list under the
        // entry's lock, with a null next token, so paging stops.
        if (feedId.subType == LOCAL) {
          synchronized (cacheItem) {
            items = new PagedList(new ArrayList<>(cacheItem.list), null, 0);
          }
        } else if (feedId.type == LEGACY_COLLAB) {
          // The legacy collab server returns null for a collab it cannot load; the placeholder
          // entry is then removed so the feed is not left cached as empty.
          PagedList<SketchMetadata> sketches = mCollabServer.loadSketches(feedId.id);
          if (sketches == null) {
            mItems.remove(feedId.id);
            return null;
          } else {
            items = convertToFeedItems(feedId.id, sketches);
          }
        } else {
          items = mServer.loadFeed(feedId);
        }

        // The next-page token is stored before the list is replaced; loadMoreFeedItemsInternal
        // reads it to continue paging.
        cacheItem.nextToken = items.getNextToken();
        // The entry's monitor guards list and returnList against updateItems, removeItem and the
        // load-more paths, which lock the same object while walking or appending.
        synchronized (cacheItem) {
          if (cacheItem.list != null) {
            cacheItem.list.clear();
            cacheItem.list.addAll(items);
          } else {
            cacheItem.list = items;
          }

          cacheItem.returnList = unmodifiableCopyOfList(cacheItem.list);
        }
        cacheItem.reload = false;
        cacheItem.lastLoad = System.currentTimeMillis();

      } catch (InvalidTokenError e) {
        SyncSettingsHelper.clearToken();
        Log.e("Sketch", "Invalid token");
      } catch (RemoteFeedServer.FeedServerError e) {
        Log.e("Sketch", "Error loading " + feedId + " feed", e);
      }
    } else {
      log("FeedClient.loadFeed(" + feedId + ") returning from cache");
    }
    // Callers get the unmodifiable snapshot, never the working list, so later in-place refills do
    // not change a list a caller is iterating.
    return cacheItem.returnList;
  }

  /**
   * Loads one user through the collab server's user cache, falling back to the network according
   * to CachePolicy.USE_CACHE.
   */
  public SketchFuture<User> getUser(final String userId) {
    SketchFuture<User> userFuture = new SketchFuture<>(new Callable<User>() {
      @Override
      public User call() {
        return mCollabServer.loadUser(userId, CollabServer.CachePolicy.USE_CACHE, 0);
      }
    });
    AsyncTask.THREAD_POOL_EXECUTOR.execute(userFuture);
    return userFuture;
  }

  /**
   * Resolves a set of user ids on a pool thread; see loadUsers for the side effect on the set.
   */
  public SketchFuture<List<User>> getUsers(final Set<String> users) {
    SketchFuture<List<User>> usersFuture = new SketchFuture<>(new Callable<List<User>>() {
      @Override
      public List<User> call() {
        return loadUsers(users);
      }
    });
    AsyncTask.THREAD_POOL_EXECUTOR.execute(usersFuture);
    return usersFuture;
  }

  /**
   * Resolves ids in two passes. The first pass reads the cache only, and the ids it found are
   * removed from the caller's set, which is modified. The ids still missing are preloaded in one
   * batch and then loaded one by one. Example: {a, b, c} with only a cached gives result [a] and
   * leaves the set as {b, c}; after preloading, b and c are appended, so cache hits come first.
   * Ids that neither pass resolves are left out.
   */
  public List<User> loadUsers(Set<String> users) {
    List<User> result = new ArrayList<>();
    if (users.isEmpty()) {
      return result;
    }

    for (String userId : users) {
      User user = mCollabServer.loadUser(userId, CollabServer.CachePolicy.USE_CACHE_ONLY, 0);
      if (user != null) {
        result.add(user);
      }
    }

    for (User user : result) {
      users.remove(user.id);
    }

    // Only the unresolved ids are preloaded, which avoids network work for users already in the
    // cache.
    if (users.size() > 0) {
      mCollabServer.preloadUsers(new ArrayList<>(users));
      for (String userId : users) {
        User user = mCollabServer.loadUser(userId, CollabServer.CachePolicy.USE_CACHE, 0);
        if (user != null) {
          result.add(user);
        }
      }
    }

    return result;
  }

  /**
   * Fetches the next page in the background. USER feeds use the user-publishes path, and every
   * other type, legacy collabs included, uses the generic path. The Boolean is false when there
   * was nothing more or the fetch failed.
   */
  public SketchFuture<Boolean> startLoadOfMoreFeedItems(final FeedId feedId) {
    SketchFuture<Boolean> loadMoreFuture = new SketchFuture<>(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        if (feedId.type == USER) {
          return loadMoreUserPublishesInternal(feedId.id);
        } else {
          return loadMoreFeedItemsInternal(feedId);
        }
      }
    });
    AsyncTask.THREAD_POOL_EXECUTOR.execute(loadMoreFuture);
    return loadMoreFuture;
  }

  /**
   * Loads the first page of comments synchronously, using the user endpoint for USER feeds and the
   * feed endpoint otherwise. The page's total count is then copied into every cached copy of the
   * item, and observers hear about it only if some copy's count actually changed. Returns null on
   * token or server failure.
   */
  public PagedList<Comment> loadComments(FeedId feedId, final String publishId) {
    log("FeedClient.loadComments(" + feedId + ", " + publishId + ")");
    try {
      FeedId remoteFeedId = asRemoteFeedId(feedId, publishId);
      PagedList<Comment> allComments;
      if (remoteFeedId.type == USER) {
        allComments = mServer.loadCommentsPublishedSketch(remoteFeedId.id, publishId);
      } else {
        allComments = mServer.loadCommentsFeedItem(remoteFeedId, publishId);
      }
      final int commentCount = allComments.getTotalCount();
      if (updateItems(publishId, new Function<FeedItem, Boolean>() {
        @Override
        public Boolean apply(FeedItem input) {
          // A negative total count is treated as unknown and leaves cached counts alone; equal
          // counts return false so no needless notification is sent.
          if (commentCount >= 0 && input.commentCount != commentCount) {
            input.commentCount = commentCount;
            return true;
          }
          return false;
        }
      })) {
        setChanged();
        postNotifyObservers();
      }
      return allComments;

    } catch (InvalidTokenError e) {
      SyncSettingsHelper.clearToken();
      Log.e("Sketch", "Invalid token");
    } catch (RemoteFeedServer.FeedServerError e) {
      Log.e("Sketch", "Error loading comments for " + publishId, e);
    }
    return null;
  }

  /**
   * Continues a comment listing from a token returned by an earlier page; the result is not
   * cached, and it is null on failure.
   */
  public PagedList<Comment> loadMoreComments(String nextToken) {
    PagedList<Comment> result = null;

    log("FeedClient.loadMoreComments()");

    try {
      result = mServer.loadMoreComments(nextToken);

    } catch (InvalidTokenError e) {
      SyncSettingsHelper.clearToken();
      Log.e("Sketch", "Invalid token");
    } catch (RemoteFeedServer.FeedServerError e) {
      Log.e("Sketch", "Error loading more comments", e);
    }
    return result;
  }

  /**
   * Loads the likers of an item, cached under publishId plus "_lk". The key does not include the
   * feed, so the same item seen from two feeds shares one likes list. After loading, the total
   * like count is synced into every cached copy of the item, in the same way as loadComments.
   */
  public List<User> loadLikes(FeedId feedId, final String publishId) {
    String listKey = publishId + LIKES_TYPE;
    CacheItem<User> cacheItem = mUserLists.get(listKey);
    if (cacheItem == null || cacheItem.shouldReload()) {
      try {

        log("FeedClient.loadFeedItemLikes(" + feedId + ", " + publishId + ")");

        if (cacheItem == null) {
          mUserLists.putIfAbsent(listKey, new CacheItem());
          cacheItem = mUserLists.get(listKey);
        }
        PagedList likes;
        FeedId remoteFeedId = asRemoteFeedId(feedId, publishId);
        if (remoteFeedId.type == USER) {
          likes = mServer.loadLikesPublishedSketch(remoteFeedId.id, publishId);
        } else {
          likes = mServer.loadLikesFeedItem(remoteFeedId, publishId);
        }
        cacheItem.nextToken = likes.getNextToken();
        if (cacheItem.list == null) {
          cacheItem.list = likes;
        } else {
          cacheItem.list.clear();
          cacheItem.list.addAll(likes);
        }
        cacheItem.returnList = unmodifiableCopyOfList(cacheItem.list);
        cacheItem.reload = false;
        cacheItem.lastLoad = System.currentTimeMillis();

        // As with comments, a negative total means unknown and leaves the cached counts unchanged.
        final int likeCount = likes.getTotalCount();
        if (updateItems(publishId, new Function<FeedItem, Boolean>() {
          @Override
          public Boolean apply(FeedItem input) {
            if (likeCount >= 0 && input.likeCount != likeCount) {
              input.likeCount = likeCount;
              return true;
            }
            return false;
          }
        })) {
          setChanged();
          postNotifyObservers();
        }
      } catch (InvalidTokenError e) {
        SyncSettingsHelper.clearToken();
        Log.e("Sketch", "Invalid token");
      } catch (RemoteFeedServer.FeedServerError e) {
        Log.e("Sketch", "Error loading likes for " + feedId, e);
      }
    }
    // On failure this returns the previous snapshot, or null when the list never loaded.
    return cacheItem.returnList;
  }

  /**
   * Appends the next page of likers to the cached list in the background; it does nothing when no
   * likes list or no token is cached.
   */
  public SketchFuture<Boolean> startLoadOfMoreLikes(final String publishId) {
    SketchFuture<Boolean> loadLikesFuture = new SketchFuture<>(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        return loadMoreLikesInternal(publishId);
      }
    });
    AsyncTask.THREAD_POOL_EXECUTOR.execute(loadLikesFuture);
    return loadLikesFuture;
  }

  /**
   * Loads the followers of userId, cached under userId plus "_fs", and refills the list in place
   * on reload. On failure the previous snapshot, possibly null, is returned.
   */
  public List<User> loadFollowers(String userId) {
    String listKey = userId + FOLLOWERS_TYPE;
    CacheItem<User> cacheItem = mUserLists.get(listKey);
    if (cacheItem == null || cacheItem.shouldReload()) {
      try {

        log("FeedClient.loadFollowers(" + userId + ")");

        if (cacheItem == null) {
          mUserLists.putIfAbsent(listKey, new CacheItem());
          cacheItem = mUserLists.get(listKey);
        }
        PagedList followers = mServer.loadFollowers(userId);
        cacheItem.nextToken = followers.getNextToken();
        if (cacheItem.list == null) {
          cacheItem.list = followers;
        } else {
          cacheItem.list.clear();
          cacheItem.list.addAll(followers);
        }
        cacheItem.returnList = unmodifiableCopyOfList(cacheItem.list);
        cacheItem.reload = false;
        cacheItem.lastLoad = System.currentTimeMillis();
      } catch (InvalidTokenError e) {
        SyncSettingsHelper.clearToken();
        Log.e("Sketch", "Invalid token");
      } catch (RemoteFeedServer.FeedServerError e) {
        Log.e("Sketch", "Error loading followers for " + userId, e);
      }
    }
    return cacheItem.returnList;
  }

  /**
   * Next page of followers, appended in the background.
   */
  public SketchFuture<Boolean> startLoadOfMoreFollowers(final String userId) {
    SketchFuture<Boolean> loadFollowersFuture = new SketchFuture<>(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        return loadMoreFollowersInternal(userId);
      }
    });
    AsyncTask.THREAD_POOL_EXECUTOR.execute(loadFollowersFuture);
    return loadFollowersFuture;
  }

  /**
   * Same flow as loadFollowers, but for the users that userId follows, cached under the "_fg"
   * suffix.
   */
  public List<User> loadFollowing(String userId) {
    String listKey = userId + FOLLOWING_TYPE;
    CacheItem<User> cacheItem = mUserLists.get(listKey);
    if (cacheItem == null || cacheItem.shouldReload()) {
      try {

        log("FeedClient.loadFollowing(" + userId + ")");

        if (cacheItem == null) {
          mUserLists.putIfAbsent(listKey, new CacheItem());
          cacheItem = mUserLists.get(listKey);
        }
        PagedList following = mServer.loadFollowing(userId);
        cacheItem.nextToken = following.getNextToken();
        if (cacheItem.list == null) {
          cacheItem.list = following;
        } else {
          cacheItem.list.clear();
          cacheItem.list.addAll(following);
        }
        cacheItem.returnList = unmodifiableCopyOfList(cacheItem.list);
        cacheItem.reload = false;
        cacheItem.lastLoad = System.currentTimeMillis();
      } catch (InvalidTokenError e) {
        SyncSettingsHelper.clearToken();
        Log.e("Sketch", "Invalid token");
      } catch (RemoteFeedServer.FeedServerError e) {
        Log.e("Sketch", "Error loading following for " + userId, e);
      }
    }
    return cacheItem.returnList;
  }

  /**
   * Next page of followed users, appended in the background.
   */
  public SketchFuture<Boolean> startLoadOfMoreFollowing(final String userId) {
    SketchFuture<Boolean> loadFollowingFuture = new SketchFuture<>(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        return loadMoreFollowingInternal(userId);
      }
    });
    AsyncTask.THREAD_POOL_EXECUTOR.execute(loadFollowingFuture);
    return loadFollowingFuture;
  }

  /**
   * Loads one item fresh, then copies its comment count, like count and liked flag into every
   * cached copy. That patch sets no changed flag, so observers are not notified by this call.
   * Returns null when the item is missing or the load fails.
   */
  public FeedItem loadSketch(FeedId feedId, final String publishId) {
    FeedItem feedItem = null;
    try {
      log("FeedClient.loadSketch(" + feedId + ", " + publishId + ")");
      FeedId remoteFeedId = asRemoteFeedId(feedId, publishId);
      if (remoteFeedId.type == LEGACY_COLLAB) {
        SketchMetadata sketch = mCollabServer.loadSketch(remoteFeedId.id, publishId);
        if (sketch != null) {
          // The loaded sketch is tagged with the collab id taken from the passed feed id before it
          // is wrapped as a FeedItem.
          sketch.setCollabId(feedId.id);
          feedItem = new FeedItem(sketch);
        }
      } else {
        feedItem = mServer.loadFeedSketch(remoteFeedId, publishId);
      }
      if (feedItem != null) {
        final FeedItem newFeedItem = feedItem;
        updateItems(publishId, new Function<FeedItem, Boolean>() {
          @Override
          public Boolean apply(FeedItem input) {
            input.commentCount = newFeedItem.commentCount;
            input.likeCount = newFeedItem.likeCount;
            input.likedByMe = newFeedItem.likedByMe;
            return true;
          }
        });
      }
    } catch (InvalidTokenError e) {
      SyncSettingsHelper.clearToken();
      Log.e("Sketch", "Invalid token");
    } catch (RemoteFeedServer.FeedServerError e) {
      Log.e("Sketch", "Error loading sketch, " + publishId + ", from feed " + feedId, e);
    }
    return feedItem;
  }

  /**
   * Resolves a shared link into an item. Legacy collab links go through the public-invite lookup
   * and skip cache patching. Other links are loaded from the feed server, and cached copies are
   * then refreshed with the loaded counts and liked flag.
   */
  public FeedItem loadSketchFromUrl(FeedType type, Uri uri) {
    log("FeedClient.loadSketchFromUrl()");
    if (type == LEGACY_COLLAB) {
      Pair<SketchMetadata, ?> public_invite = mCollabServer.loadPublicInvite(uri.toString());
      if (public_invite != null && public_invite.first != null) {
        return new FeedItem(public_invite.first);
      }
      return null;
    }
    try {
      FeedItem feedItem = mServer.loadPublishedSketch(uri);
      final FeedItem newFeedItem = feedItem;
      updateItems(feedItem.id, new Function<FeedItem, Boolean>() {
        @Override
        public Boolean apply(FeedItem input) {
          input.commentCount = newFeedItem.commentCount;
          input.likeCount = newFeedItem.likeCount;
          input.likedByMe = newFeedItem.likedByMe;
          return true;
        }
      });
      return feedItem;
    } catch (InvalidTokenError e) {
      SyncSettingsHelper.clearToken();
      Log.e("Sketch", "Invalid token");
    } catch (RemoteFeedServer.FeedServerError e) {
      Log.e("Sketch", "Error loading sketch from url, " + uri, e);
    }
    return null;
  }

  /**
   * Prefix search for users; a cached page for the same exact prefix is returned without a server
   * call, and a fresh result is stored for later calls. Returns null on failure, and a failure is
   * not cached.
   */
  public PagedList<User> loadMatchingUsers(String usernamePrefix) {
    try {

      log("FeedClient.loadMatchingUsers(" + usernamePrefix + ")");

      PagedList<User> users = mUserSearchCache.get(usernamePrefix);
      if (users != null) {
        return users;
      }
      users = mServer.loadSearchedUsers(usernamePrefix);
      mUserSearchCache.put(usernamePrefix, users);
      return users;

    } catch (InvalidTokenError e) {
      SyncSettingsHelper.clearToken();
      Log.e("Sketch", "Invalid token");
    } catch (RemoteFeedServer.FeedServerError e) {
      Log.e("Sketch", "Error searching for users", e);
    }
    return null;
  }

  /**
   * The following page of a user search, always fetched from the server with the token from the
   * previous page.
   */
  public PagedList<User> loadMoreMatchingUsers(String nextToken) {
    try {

      log("FeedClient.loadMoreMatchingUsers()");

      return mServer.loadMoreSearchedUsers(nextToken);

    } catch (InvalidTokenError e) {
      SyncSettingsHelper.clearToken();
      Log.e("Sketch", "Invalid token");
    } catch (RemoteFeedServer.FeedServerError e) {
      Log.e("Sketch", "Error searching for more users", e);
    }
    return null;
  }

  /**
   * Filters one user's followers by name, uncached; the loadMore variant continues it from a
   * token.
   */
  public PagedList<User> loadMatchingFollowers(String userId, String nameFilter) {
    try {

      log("FeedClient.loadMatchingFollowers(" + userId + ", " + nameFilter + ")");

      return mServer.findFollowersByName(userId, nameFilter);

    } catch (InvalidTokenError e) {
      SyncSettingsHelper.clearToken();
      Log.e("Sketch", "Invalid token");
    } catch (RemoteFeedServer.FeedServerError e) {
      Log.e("Sketch", "Error searching for followers", e);
    }
    return null;
  }

  public PagedList<User> loadMoreMatchingFollowers(String nextToken) {
    try {

      log("FeedClient.loadMoreMatchingFollowers()");

      return mServer.findMoreFollowersByName(nextToken);

    } catch (InvalidTokenError e) {
      SyncSettingsHelper.clearToken();
      Log.e("Sketch", "Invalid token");
    } catch (RemoteFeedServer.FeedServerError e) {
      Log.e("Sketch", "Error searching for more followers", e);
    }
    return null;
  }

  /**
   * Lets a caller check whether loadMatchingUsers would answer from memory, for example to skip a
   * loading indicator.
   */
  public boolean hasCachedMatchingUsers(String usernamePrefix) {
    return mUserSearchCache.get(usernamePrefix) != null;
  }

  /**
   * Same as loadMatchingFollowers, but over the users that userId follows.
   */
  public PagedList<User> loadMatchingFollowings(String userId, String nameFilter) {
    try {

      log("FeedClient.loadMatchingFollowings(" + userId + ", " + nameFilter + ")");

      return mServer.findFollowingsByName(userId, nameFilter);

    } catch (InvalidTokenError e) {
      SyncSettingsHelper.clearToken();
      Log.e("Sketch", "Invalid token");
    } catch (RemoteFeedServer.FeedServerError e) {
      Log.e("Sketch", "Error searching for followings", e);
    }
    return null;
  }

  public PagedList<User> loadMoreMatchingFollowings(String nextToken) {
    try {

      log("FeedClient.loadMoreMatchingFollowings()");

      return mServer.findMoreFollowingsByName(nextToken);

    } catch (InvalidTokenError e) {
      SyncSettingsHelper.clearToken();
      Log.e("Sketch", "Invalid token");
    } catch (RemoteFeedServer.FeedServerError e) {
      Log.e("Sketch", "Error searching for more followings", e);
    }
    return null;
  }

  /**
   * Prefix search for hashtags, with the same cache-then-server flow as loadMatchingUsers.
   */
  public PagedList<Hashtag> loadMatchingTags(String tagPrefix) {
    try {

      log("FeedClient.loadMatchingTags(" + tagPrefix + ")");

      PagedList<Hashtag> matches = mTagSearchCache.get(tagPrefix);
      if (matches != null) {
        return matches;
      }
      matches = mServer.findTagsByName(tagPrefix);
      mTagSearchCache.put(tagPrefix, matches);
      return matches;

    } catch (InvalidTokenError e) {
      SyncSettingsHelper.clearToken();
      Log.e("Sketch", "Invalid token");
    } catch (RemoteFeedServer.FeedServerError e) {
      Log.e("Sketch", "Error searching for tags", e);
    }
    return null;
  }

  public PagedList<Hashtag> loadMoreMatchingTags(String nextToken) {
    try {

      log("FeedClient.loadMoreMatchingTags()");

      return mServer.findMoreTagsByName(nextToken);

    } catch (InvalidTokenError e) {
      SyncSettingsHelper.clearToken();
      Log.e("Sketch", "Invalid token");
    } catch (RemoteFeedServer.FeedServerError e) {
      Log.e("Sketch", "Error searching for more tags", e);
    }
    return null;
  }

  /**
   * True when a tag search for this exact query is still held by the tag search cache.
   */
  public boolean hasCachedMatchingTags(String query) {
    return mTagSearchCache.get(query) != null;
  }

  /**
   * Both public collab loaders share loadCollaboration; the flag only affects the legacy server
   * call.
   */
  public Collab loadCollab(FeedId collabId) {
    return loadCollaboration(collabId, false);
  }

  public Collab loadCollabWithCreator(FeedId collabId) {
    return loadCollaboration(collabId, true);
  }

  /**
   * Newer collabs come straight from the feed server, and includeCreator is not used on that path.
   * Legacy collabs are loaded from the collab server and converted into a Collab, with the preview
   * and share URIs turned into strings. The result is null when the legacy record is missing or
   * any error is caught.
   */
  private Collab loadCollaboration(FeedId collabId, boolean includeCreator) {
    Collab collab = null;
    try {

      log("FeedClient.loadCollab(collab:" + collabId + ")");

      if (collabId.type != LEGACY_COLLAB) {
        collab = mServer.loadCollab(collabId.id);
      } else {
        Collaboration legacyCollab = mCollabServer.load(collabId.id, includeCreator);
        if (legacyCollab != null) {
          collab = new Collab(collabId.id, legacyCollab.createdDate, legacyCollab.previewUri.toString(), legacyCollab.shareUri.toString(),
              legacyCollab.creator, legacyCollab.sketchCount, 0, legacyCollab.followedByMe, true, legacyCollab.resourceUrl, legacyCollab.sketchId);
        }
      }
    } catch (InvalidTokenError e) {
      SyncSettingsHelper.clearToken();
      Log.e("Sketch", "Invalid token");
    } catch (RemoteFeedServer.FeedServerError e) {
      Log.e("Sketch", "Error loading collab " + collabId.id, e);
    }
    return collab;
  }

  /**
   * Loads the collabs of userId into mCollabs, following the same load, refill and snapshot steps
   * as the user lists. On failure the previous snapshot, possibly null, is returned.
   */
  public List<Collab> loadCollabs(String userId) {
    CacheItem<Collab> cacheItem = mCollabs.get(userId);
    if (cacheItem == null || cacheItem.shouldReload()) {
      try {

        log("FeedClient.loadCollabs(" + userId + ")");

        if (cacheItem == null) {
          mCollabs.putIfAbsent(userId, new CacheItem());
          cacheItem = mCollabs.get(userId);
        }
        PagedList collabs = mServer.loadCollabs(userId);
        cacheItem.nextToken = collabs.getNextToken();
        if (cacheItem.list == null) {
          cacheItem.list = collabs;
        } else {
          cacheItem.list.clear();
          cacheItem.list.addAll(collabs);
        }
        cacheItem.returnList = unmodifiableCopyOfList(cacheItem.list);
        cacheItem.reload = false;
        cacheItem.lastLoad = System.currentTimeMillis();

      } catch (InvalidTokenError e) {
        SyncSettingsHelper.clearToken();
        Log.e("Sketch", "Invalid token");
      } catch (RemoteFeedServer.FeedServerError e) {
        Log.e("Sketch", "Error loading collabs for " + userId, e);
      }
    }
    return cacheItem.returnList;
  }

  /**
   * Appends the next page of userId's collabs in the background.
   */
  public SketchFuture<Boolean> startLoadOfMoreCollabs(final String userId) {
    SketchFuture<Boolean> loadCollabsFuture = new SketchFuture<>(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        return loadMoreCollabsInternal(userId);
      }
    });
    AsyncTask.THREAD_POOL_EXECUTOR.execute(loadCollabsFuture);
    return loadCollabsFuture;
  }

  /**
   * Public reset: flags the feed for reload and always notifies observers, even when no entry
   * existed. Observers are notified directly on the main thread, or through a posted runnable from
   * any other thread.
   */
  public void resetFeedCache(String feedKey) {
    resetFeedCacheInternal(feedKey);
    setChanged();
    // Observable.notifyObservers runs callbacks on the calling thread, so this test keeps observer
    // callbacks on the main thread.
    if (Looper.myLooper() == mMainThread.getLooper()) {
      notifyObservers();
    } else {
      postNotifyObservers();
    }
  }

  /**
   * The user-list resets remove the whole entry instead of flagging it, so the next load starts
   * from an empty CacheItem.
   */
  public void resetFollowersCache(String userId) {
    log("FeedClient.resetFollowersCache(" + userId + ") resetting cache");
    resetUserListsCache(userId, FOLLOWERS_TYPE);
  }

  public void resetFollowingCache(String userId) {
    log("FeedClient.resetFollowingCache(" + userId + ") resetting cache");
    resetUserListsCache(userId, FOLLOWING_TYPE);
  }

  public void resetLikesCache(String publishedSketchId) {
    log("FeedClient.resetLikesCache(" + publishedSketchId + ") resetting cache");
    resetUserListsCache(publishedSketchId, LIKES_TYPE);
  }

  /**
   * Resets a feed only if it was loaded and is older than FEED_CACHE_TIMEOUT; feeds never loaded
   * are skipped.
   */
  public void resetFeedCacheIfNeeded(FeedId feedId) {
    CacheItem cacheItem = mItems.get(feedId.id);
    if (cacheItem != null && (cacheItem.lastLoad + FEED_CACHE_TIMEOUT) < System.currentTimeMillis()) {
      log("FeedClient.resetFeedCacheIfNeeded(" + feedId + ") resetting cache");
      resetFeedCache(feedId.id);
    }
  }

  /**
   * User publishes are stored in mItems under the user id, so this is a feed reset for that key.
   */
  public void resetUserPublishesCache(String userId) {
    resetFeedCache(userId);
  }

  /**
   * Same age test as resetFeedCacheIfNeeded, applied to a user's publishes keyed by user id.
   */
  public void resetUserPublishesCacheIfNeeded(String userId) {
    CacheItem cacheItem = mItems.get(userId);
    if (cacheItem != null && (cacheItem.lastLoad + FEED_CACHE_TIMEOUT) < System.currentTimeMillis()) {
      log("FeedClient.resetUserPublishesCacheIfNeeded(" + userId + ") resetting cache");
      resetFeedCache(userId);
    }
  }

  /**
   * Flags the user's collab list and always notifies, using the same main-thread test as
   * resetFeedCache.
   */
  public void resetCollabsCache(String userId) {
    resetCollabsCacheInternal(userId);
    setChanged();
    if (Looper.myLooper() == mMainThread.getLooper()) {
      notifyObservers();
    } else {
      postNotifyObservers();
    }
  }

  /**
   * Resets the collab list only when it exists and is older than FEED_CACHE_TIMEOUT.
   */
  public void resetCollabsCacheIfNeeded(String userId) {
    CacheItem cacheItem = mCollabs.get(userId);
    if (cacheItem != null && (cacheItem.lastLoad + FEED_CACHE_TIMEOUT) < System.currentTimeMillis()) {
      resetCollabsCache(userId);
    }
  }

  /**
   * Empties the four cache maps; the static user and tag search caches are left as they are.
   */
  public void resetAllCaches() {
    mFeeds.clear();
    mItems.clear();
    mUserLists.clear();
    mCollabs.clear();
    setChanged();
    if (Looper.myLooper() == mMainThread.getLooper()) {
      notifyObservers();
    } else {
      postNotifyObservers();
    }
  }

  /**
   * Likes through the generic feed endpoint, then adds one to the like count and sets likedByMe in
   * every cached copy. The success flag of the Result is whether any cached copy was found, so a
   * like on an item not held in any cached feed reports false with no error even though the server
   * call returned. A server error is returned inside the Result.
   */
  private Result likeFeedItemInternal(final FeedId feedId, final String publishId) {
    log("FeedClient.likeFeedItemInternal(" + feedId + ", " + publishId + ")");
    try {
      mServer.likeInFeed(feedId, publishId);
      boolean hasLiked = updateItems(publishId, new Function<FeedItem, Boolean>() {
        @Override
        public Boolean apply(FeedItem input) {
          input.likeCount++;
          input.likedByMe = true;
          return true;
        }
      });
      if (hasLiked) {
        setChanged();
        postNotifyObservers();
      }
      log("FeedClient.likeFeedItemInternal(" + feedId + ", " + publishId + ") done");
      return new Result(hasLiked, null);
    } catch (InvalidTokenError e) {
      SyncSettingsHelper.clearToken();
      Log.e("Sketch", "Invalid token");
      log("FeedClient.likeFeedItemInternal(" + feedId + ", " + publishId + ") failed");
      return Result.failure();
    } catch (RemoteFeedServer.FeedServerError e) {
      Log.e("Sketch", "Error while liking sketch: " + e.getMessage());
      return Result.failure(e);
    }
  }

  /**
   * Unlikes through the feed endpoint and takes one off each cached copy's like count. Returns
   * true only if some cached copy changed; caught errors return false.
   */
  private boolean unlikeFeedItemInternal(final FeedId feedId, final String publishId) {
    log("FeedClient.unlikeFeedItemInternal(" + feedId + ", " + publishId + ")");
    try {
      mServer.unlikeInFeed(feedId, publishId);
      boolean hasUnliked = updateItems(publishId, new Function<FeedItem, Boolean>() {
        @Override
        public Boolean apply(FeedItem input) {
          input.likeCount--;
          input.likedByMe = false;
          return true;
        }
      });

      log("FeedClient.unlikeFeedItemInternal(" + feedId + ", " + publishId + ") done");

      if (hasUnliked) {
        setChanged();
        postNotifyObservers();
      }
      return hasUnliked;
    } catch (InvalidTokenError e) {
      SyncSettingsHelper.clearToken();
      Log.e("Sketch", "Invalid token");
    } catch (RemoteFeedServer.FeedServerError e) {
      Log.e("Sketch", "Error while unliking sketch", e);
    }

    log("FeedClient.unlikeFeedItemInternal(" + feedId + ", " + publishId + ") failed");

    return false;
  }

  /**
   * User-endpoint like, which reports success once the server call returns, whether or not a
   * cached copy was found.
   */
  private Result likeUserItemInternal(final String userId, final String publishId) {

    log("FeedClient.likeUserItemInternal(" + userId + ", " + publishId + ")");

    try {
      mServer.likeOnUser(userId, publishId);
      boolean hasLiked = updateItems(publishId, new Function<FeedItem, Boolean>() {
        @Override
        public Boolean apply(FeedItem input) {
          input.likeCount++;
          input.likedByMe = true;
          return true;
        }
      });
      if (hasLiked) {
        setChanged();
        postNotifyObservers();
      }
      log("FeedClient.likeUserItemInternal(" + userId + ", " + publishId + ") done");
      return Result.success();
    } catch (InvalidTokenError e) {
      SyncSettingsHelper.clearToken();
      Log.e("Sketch", "Invalid token");
      log("FeedClient.likeUserItemInternal(" + userId + ", " + publishId + ") failed");
      return Result.failure();
    } catch (RemoteFeedServer.FeedServerError e) {
      Log.e("Sketch", "Error while liking sketch: " + e.getMessage());
      return Result.failure(e);
    }
  }

  /**
   * User-endpoint unlike; like unlikeFeedItemInternal, the result is whether any cached copy was
   * updated.
   */
  private boolean unlikeUserItemInternal(final String userId, final String publishId) {
    log("FeedClient.unlikeUserItemInternal(" + userId + ", " + publishId + ")");

    try {
      mServer.unlikeOnUser(userId, publishId);
      boolean hasUnliked = updateItems(publishId, new Function<FeedItem, Boolean>() {
        @Override
        public Boolean apply(FeedItem input) {
          input.likeCount--;
          input.likedByMe = false;
          return true;
        }
      });

      log("FeedClient.unlikeUserItemInternal(" + userId + ", " + publishId + ") done");

      if (hasUnliked) {
        setChanged();
        postNotifyObservers();
      }
      return hasUnliked;
    } catch (InvalidTokenError e) {
      SyncSettingsHelper.clearToken();
      Log.e("Sketch", "Invalid token");
    } catch (RemoteFeedServer.FeedServerError e) {
      Log.e("Sketch", "Error while unliking sketch", e);
    }

    log("FeedClient.unlikeUserItemInternal(" + userId + ", " + publishId + ") failed");

    return false;
  }

  /**
   * Legacy collab like through the collab server, addressed by collab id and publish id. Collab
   * server and token errors both end in a failure Result with no error attached.
   */
  private Result likeLegacyCollabItemInternal(final FeedId feedId, final String publishId) throws RemoteFeedServer.FeedServerError {
    log("FeedClient.likeLegacyCollabItemInternal(" + feedId + ", " + publishId + ")");
    try {
      mCollabServer.like(feedId.id, publishId);
      boolean hasLiked = updateItems(publishId, new Function<FeedItem, Boolean>() {
        @Override
        public Boolean apply(FeedItem input) {
          input.likeCount++;
          input.likedByMe = true;
          return true;
        }
      });
      if (hasLiked) {
        setChanged();
        postNotifyObservers();
      }
      return Result.success();
    } catch (CollabServerError e) {
      Log.e("Sketch", "Collab server error", e);
    } catch (InvalidTokenError e) {
      SyncSettingsHelper.clearToken();
      Log.e("Sketch", "Invalid token");
    }
    return Result.failure();
  }

  /**
   * Legacy collab unlike; it returns true once the server call returns, whether or not a cached
   * copy was changed.
   */
  private boolean unlikeLegacyCollabItemInternal(final FeedId feedId, final String publishId) throws RemoteFeedServer.FeedServerError {
    log("FeedClient.unlikeLegacyCollabItemInternal(" + feedId + ", " + publishId + ")");
    try {
      mCollabServer.unlike(feedId.id, publishId);
      boolean hasUnliked = updateItems(publishId, new Function<FeedItem, Boolean>() {
        @Override
        public Boolean apply(FeedItem input) {
          input.likeCount--;
          input.likedByMe = false;
          return true;
        }
      });
      if (hasUnliked) {
        setChanged();
        postNotifyObservers();
      }
      return true;
    } catch (CollabServerError e) {
      Log.e("Sketch", "Collab server error", e);
    } catch (InvalidTokenError e) {
      SyncSettingsHelper.clearToken();
      Log.e("Sketch", "Invalid token");
    }
    return false;
  }

  /**
   * Deletes on the server first and then removes the item from every cached feed. The return value
   * is whether any cached feed held the item, not whether the server call succeeded.
   */
  private boolean removeFeedItemInternal(String userId, String publishId) {
    log("FeedClient.removeFeedItemInternal(" + userId + ", " + publishId + ")");
    try {
      mServer.removePublishedSketch(userId, publishId);
      boolean hasChanged = removeItem(publishId);
      if (hasChanged) {
        setChanged();
        postNotifyObservers();
      }
      return hasChanged;
    } catch (InvalidTokenError e) {
      SyncSettingsHelper.clearToken();
      Log.e("Sketch", "Invalid token");
    } catch (RemoteFeedServer.FeedServerError e) {
      Log.e("Sketch", "Error while removing sketch", e);
    }
    return false;
  }

  /**
   * Deletes through the collab server after mapping a local feed to its remote collab id. The item
   * is dropped from local caches whatever the server answered, but observers are notified only
   * when the server reports a deletion.
   */
  private boolean removeLegacyCollabItemInternal(FeedId feedId, String publishId) throws RemoteFeedServer.FeedServerError {
    log("FeedClient.removeLegacyCollabItemInternal(" + feedId + ", " + publishId + ")");
    FeedId remoteFeedId = asRemoteFeedId(feedId, publishId);
    boolean hasDeleted = mCollabServer.delete(remoteFeedId.id, publishId);
    removeItem(publishId);
    if (hasDeleted) {
      setChanged();
      postNotifyObservers();
    }
    return hasDeleted;
  }

  /**
   * Sends the trimmed title and export flag, resets each hashtag feed named in the new title, and
   * then rewrites title and export permission in every cached copy. Returns whether any cached
   * copy changed.
   */
  private boolean updatePublishedSketchInternal(String sketchId, final String newTitle, final boolean newExportPermission) {
    try {
      mServer.updatePublishedSketch(sketchId, newTitle.trim(), newExportPermission);

      // Each resetFeedCache call here notifies observers on its own, so a title with several tags
      // triggers several notifications.
      List<String> hashTags = TagUtils.parseHashTags(newTitle);
      for (String hashTag : hashTags) {
        resetFeedCache(hashTag);
      }

      boolean hasChanged = updateItems(sketchId, new Function<FeedItem, Boolean>() {
        @Override
        public Boolean apply(FeedItem input) {
          input.title = newTitle.trim();
          input.allowImageExport = newExportPermission;
          return true;
        }
      });
      if (hasChanged) {
        setChanged();
        postNotifyObservers();
      }
      log("FeedClient.updatePublishedSketchInternal(" + sketchId + ", " + newTitle + ") done");
      return hasChanged;
    } catch (InvalidTokenError e) {
      SyncSettingsHelper.clearToken();
      Log.e("Sketch", "Invalid token");
    } catch (RemoteFeedServer.FeedServerError e) {
      Log.e("Sketch", "Error while liking sketch", e);
    }

    log("FeedClient.updatePublishedSketchInternal(" + sketchId + ", " + newTitle + ") failed");

    return false;
  }

  /**
   * After the server accepts the comment, each cached copy's comment count goes up by one locally
   * instead of reloading the comment list.
   */
  private Result postCommentInternal(FeedId feedId, final String publishId, String commentText) {
    log("FeedClient.postCommentInternal(" + feedId + ", " + publishId + ", " + commentText + ")");
    try {
      FeedId remoteFeedId = asRemoteFeedId(feedId, publishId);
      if (remoteFeedId.type == USER) {
        mServer.postCommentPublishedSketch(remoteFeedId.id, publishId, commentText);
      } else {
        mServer.postCommentFeedItem(remoteFeedId, publishId, commentText);
      }
      boolean hasChanged = updateItems(publishId, new Function<FeedItem, Boolean>() {
        @Override
        public Boolean apply(FeedItem input) {
          input.commentCount++;
          return true;
        }
      });
      if (hasChanged) {
        setChanged();
        postNotifyObservers();
      }
      return Result.success();
    } catch (InvalidTokenError e) {
      SyncSettingsHelper.clearToken();
      Log.e("Sketch", "Invalid token");
      return Result.failure();
    } catch (RemoteFeedServer.FeedServerError e) {
      Log.e("Sketch", "Error while posting comment: " + e.getMessage());
      return Result.failure(e);
    }
  }

  /**
   * Returns true once the server call returns, whether or not a cached copy's comment count was
   * lowered.
   */
  private boolean deleteCommentInternal(FeedId feedId, String publishId, String commentId) {
    log("FeedClient.deleteCommentInternal(" + feedId + ", " + publishId + ", " + commentId + ")");
    try {
      FeedId remoteFeedId = asRemoteFeedId(feedId, publishId);
      if (remoteFeedId.type == USER) {
        mServer.deleteCommentPublishedSketch(remoteFeedId.id, publishId, commentId);
      } else {
        mServer.deleteCommentFeedItem(remoteFeedId, publishId, commentId);
      }
      boolean hasChanged = updateItems(publishId, new Function<FeedItem, Boolean>() {
        @Override
        public Boolean apply(FeedItem input) {
          input.commentCount--;
          return true;
        }
      });
      if (hasChanged) {
        setChanged();
        postNotifyObservers();
      }
      return true;
    } catch (InvalidTokenError e) {
      SyncSettingsHelper.clearToken();
      Log.e("Sketch", "Invalid token");
    } catch (RemoteFeedServer.FeedServerError e) {
      Log.e("Sketch", "Error while deleting comment", e);
    }
    return false;
  }

  /**
   * True once the server accepts the block; there is no local state to update.
   */
  private boolean blockUserInternal(String blockUserId) {
    log("FeedClient.blockUserInternal(" + blockUserId + ")");
    try {
      mServer.blockUser(blockUserId);
      return true;
    } catch (InvalidTokenError e) {
      SyncSettingsHelper.clearToken();
      Log.e("Sketch", "Invalid token");
    } catch (RemoteFeedServer.FeedServerError e) {
      Log.e("Sketch", "Error while blocking user", e);
    }
    return false;
  }

  private boolean unblockUserInternal(String unblockUserId) {
    log("FeedClient.unblockUserInternal(" + unblockUserId + ")");
    try {
      mServer.unblockUser(unblockUserId);
      return true;
    } catch (InvalidTokenError e) {
      SyncSettingsHelper.clearToken();
      Log.e("Sketch", "Invalid token");
    } catch (RemoteFeedServer.FeedServerError e) {
      Log.e("Sketch", "Error while unblocking user", e);
    }
    return false;
  }

  /**
   * Reports through the user endpoint for USER feeds and the feed endpoint otherwise.
   */
  private boolean reportInternal(FeedId feedId, String publishId, String reason, String details, String email) {
    log("FeedClient.report(" + feedId + ")");
    try {
      if (feedId.type == USER) {
        mServer.reportPublishedSketch(feedId.id, publishId, reason, details, email);
      } else {
        mServer.reportFeedItem(feedId, publishId, reason, details, email);
      }
      return true;
    } catch (InvalidTokenError e) {
      SyncSettingsHelper.clearToken();
      Log.e("Sketch", "Invalid token");
    } catch (RemoteFeedServer.FeedServerError e) {
      // A 403 from the server is counted as success, and it is not logged.
      if (e.getErrorCode() == 403) {
        return true;
      }
      Log.e("Sketch", "Error while reporting sketch", e);
    }
    return false;
  }

  /**
   * Only token errors are caught here, so other failures from the collab server's report call
   * escape.
   */
  private boolean reportLegacyCollabInternal(String publishId, String collabId, String reason, String details, String email) {
    log("FeedClient.reportLegacyCollabInternal()");
    try {
      mCollabServer.report(publishId, collabId, reason, details, email);
      return true;
    } catch (InvalidTokenError e) {
      SyncSettingsHelper.clearToken();
      Log.e("Sketch", "Invalid token");
      return false;
    }
  }

  /**
   * After the server unfollow, each cached user list is scanned for the unfollowed user. Within
   * each list the first match has followed cleared, its follower count lowered by one and the
   * snapshot rebuilt. FEED_MY is then reset, which also notifies observers.
   */
  private boolean unfollowUserInternal(String user) throws RemoteFeedServer.FeedServerError {
    try {
      mServer.unfollowUser(user);
      for (CacheItem<User> cacheItem : mUserLists.values()) {
        if (cacheItem.list == null) {
          continue;
        }
        // The id comparison calls equals on each cached user's id, so every user in a cached list
        // is expected to have a non-null id.
        for (User unfollowedUser : cacheItem.list) {
          if (unfollowedUser.id.equals(user)) {
            synchronized (cacheItem) {
              unfollowedUser.followed = false;
              unfollowedUser.nbrFollowers--;
              cacheItem.returnList = unmodifiableCopyOfList(cacheItem.list);
            }
            break;
          }
        }
      }
      // Reset after every successful unfollow, so a cached FEED_MY feed reloads on its next read.
      resetFeedCache(FEED_MY);
      return true;
    } catch (InvalidTokenError e) {
      SyncSettingsHelper.clearToken();
      Log.e("Sketch", "Invalid token");
    } catch (RemoteFeedServer.FeedServerError e) {
      Log.e("Sketch", "Error unfollowing user, " + user, e);
    }
    return false;
  }

  /**
   * Mirror of unfollowUserInternal: marks the user as followed and adds one follower in each
   * cached list, then resets FEED_MY. Server errors go back inside the Result.
   */
  private Result followUserInternal(String user) {
    try {
      mServer.followUser(user);
      for (CacheItem<User> cacheItem : mUserLists.values()) {
        if (cacheItem.list == null) {
          continue;
        }
        for (User followedUser : cacheItem.list) {
          if (followedUser.id.equals(user)) {
            synchronized (cacheItem) {
              followedUser.followed = true;
              followedUser.nbrFollowers++;
              cacheItem.returnList = unmodifiableCopyOfList(cacheItem.list);
            }
            break;
          }
        }
      }
      resetFeedCache(FEED_MY);
      return Result.success();
    } catch (InvalidTokenError e) {
      SyncSettingsHelper.clearToken();
      Log.e("Sketch", "Invalid token");
      return Result.failure();
    } catch (RemoteFeedServer.FeedServerError e) {
      return Result.failure(e);
    }
  }

  /**
   * Unfollows through the legacy or new server by collab type, then lowers the stored
   * collaboration count and flags the current user's collab list. Observers are notified only when
   * that list was cached.
   */
  private boolean unfollowCollabInternal(FeedId collab) throws RemoteFeedServer.FeedServerError {
    try {
      if (collab.type == LEGACY_COLLAB) {
        mCollabServer.unfollow(collab.id);
      } else {
        mServer.unfollowCollab(collab.id);
      }
      // The count is lowered only after the server call returns; a caught error returns false and
      // leaves the count unchanged.
      UserInfo.getInstance().decreaseCollaborationCount();
      if (resetCollabsCacheInternal(SyncSettingsHelper.getUserId())) {
        setChanged();
        postNotifyObservers();
      }
      return true;
    } catch (InvalidTokenError e) {
      SyncSettingsHelper.clearToken();
      Log.e("Sketch", "Invalid token");
    } catch (CollabServerError e) {
      Log.e("Sketch", "Collab server error when unfollowing " + collab, e);
    } catch (RemoteFeedServer.FeedServerError e) {
      Log.e("Sketch", "Error unfollowing collab " + collab, e);
    }
    return false;
  }

  /**
   * Mirror of unfollowCollabInternal: follow on the right server, raise the collaboration count,
   * then flag the collab list.
   */
  private boolean followCollabInternal(FeedId collab) {
    try {
      if (collab.type == LEGACY_COLLAB) {
        mCollabServer.follow(collab.id);
      } else {
        mServer.followCollab(collab.id);
      }
      UserInfo.getInstance().increaseCollaborationCount();
      if (resetCollabsCacheInternal(SyncSettingsHelper.getUserId())) {
        setChanged();
        postNotifyObservers();
      }
      return true;
    } catch (InvalidTokenError e) {
      SyncSettingsHelper.clearToken();
      Log.e("Sketch", "Invalid token");
    } catch (CollabServerError e) {
      Log.e("Sketch", "Collab server error when following " + collab, e);
    } catch (RemoteFeedServer.FeedServerError e) {
      Log.e("Sketch", "Error following collab: " + collab, e);
    }
    return false;
  }

  /**
   * Appends the next page of a loaded feed. It returns false with no server call when the feed was
   * never loaded or has no next token, as StringUtils.isEmpty judges it. On success the page is
   * appended under the entry's lock, the snapshot is rebuilt, and observers are always notified.
   */
  private boolean loadMoreFeedItemsInternal(FeedId feedId) {
    CacheItem<FeedItem> cacheItem = mItems.get(feedId.id);
    if (cacheItem == null || StringUtils.isEmpty(cacheItem.nextToken)) {
      log("FeedClient.loadMoreFeedItems(" + feedId + ") no more items to load");
      return false;
    }
    try {
      log("FeedClient.loadMoreFeedItems(" + feedId + ") loading more items");
      PagedList items;
      if (feedId.type == LEGACY_COLLAB) {
        PagedList<SketchMetadata> sketches = mCollabServer.loadMoreItems(cacheItem.nextToken);
        // A null legacy page becomes an empty page with a null token, so the append is empty and
        // the next call stops at the token check.
        if (sketches == null) {
          items = new PagedList(Collections.emptyList(), null, 0);
        } else {
          items = convertToFeedItems(feedId.id, sketches);
        }
      } else {
        items = mServer.loadMoreItems(cacheItem.nextToken);
      }
      // Each page replaces the token, so paging ends when the server returns an empty token.
      cacheItem.nextToken = items.getNextToken();
      synchronized (cacheItem) {
        cacheItem.list.addAll(items);
        cacheItem.returnList = unmodifiableCopyOfList(cacheItem.list);
      }
      setChanged();
      postNotifyObservers();
      return true;
    } catch (InvalidTokenError e) {
      SyncSettingsHelper.clearToken();
      Log.e("Sketch", "Invalid token");
    } catch (RemoteFeedServer.FeedServerError e) {
      Log.e("Sketch", "Error loading " + feedId + " feed", e);
    }
    return false;
  }

  /**
   * Same append flow for a user's publishes keyed by user id, always through the feed server's
   * paging call.
   */
  private boolean loadMoreUserPublishesInternal(String userId) {
    CacheItem<FeedItem> cacheItem = mItems.get(userId);
    if (cacheItem == null || StringUtils.isEmpty(cacheItem.nextToken)) {
      return false;
    }
    try {

      log("FeedClient.loadMoreUserPublishes(" + userId + ") loading items");

      PagedList moreItems = mServer.loadMoreItems(cacheItem.nextToken);
      cacheItem.nextToken = moreItems.getNextToken();
      synchronized (cacheItem) {
        cacheItem.list.addAll(moreItems);
        cacheItem.returnList = unmodifiableCopyOfList(cacheItem.list);
      }

      setChanged();
      postNotifyObservers();

      return true;
    } catch (InvalidTokenError e) {
      SyncSettingsHelper.clearToken();
      Log.e("Sketch", "Invalid token");
    } catch (RemoteFeedServer.FeedServerError e) {
      Log.e("Sketch", "Error loading items for " + userId + " with next token", e);
    }
    return false;
  }

  /**
   * Appends more likers to publishId's likes list and rebuilds its snapshot; it stops early when
   * there is no entry or no token.
   */
  private boolean loadMoreLikesInternal(String publishId) {
    CacheItem<User> cacheItem = mUserLists.get(publishId + LIKES_TYPE);
    if (cacheItem == null || StringUtils.isEmpty(cacheItem.nextToken)) {
      return false;
    }
    try {

      log("FeedClient.loadMoreLikesInternal(" + publishId + ") loading items");

      PagedList moreItems = mServer.loadMoreLikes(cacheItem.nextToken);
      cacheItem.nextToken = moreItems.getNextToken();
      cacheItem.list.addAll(moreItems);
      cacheItem.returnList = unmodifiableCopyOfList(cacheItem.list);

      setChanged();
      postNotifyObservers();

      return true;
    } catch (InvalidTokenError e) {
      SyncSettingsHelper.clearToken();
      Log.e("Sketch", "Invalid token");
    } catch (RemoteFeedServer.FeedServerError e) {
      Log.e("Sketch", "Error loading likes for " + publishId + " with next token", e);
    }
    return false;
  }

  /**
   * Appends the next followers page for userId, using the token saved by the previous page.
   */
  private boolean loadMoreFollowersInternal(String userId) {
    CacheItem<User> cacheItem = mUserLists.get(userId + FOLLOWERS_TYPE);
    if (cacheItem == null || StringUtils.isEmpty(cacheItem.nextToken)) {
      return false;
    }
    try {

      log("FeedClient.loadMoreFollowersInternal(" + userId + ") loading items");

      // Followers and following both page through loadMoreFollows; only the stored token differs.
      PagedList moreItems = mServer.loadMoreFollows(cacheItem.nextToken);
      cacheItem.nextToken = moreItems.getNextToken();
      cacheItem.list.addAll(moreItems);
      cacheItem.returnList = unmodifiableCopyOfList(cacheItem.list);

      setChanged();
      postNotifyObservers();

      return true;
    } catch (InvalidTokenError e) {
      SyncSettingsHelper.clearToken();
      Log.e("Sketch", "Invalid token");
    } catch (RemoteFeedServer.FeedServerError e) {
      Log.e("Sketch", "Error loading followers for " + userId + " with next token", e);
    }
    return false;
  }

  /**
   * Appends the next page of users that userId follows.
   */
  private boolean loadMoreFollowingInternal(String userId) {
    CacheItem<User> cacheItem = mUserLists.get(userId + FOLLOWING_TYPE);
    if (cacheItem == null || StringUtils.isEmpty(cacheItem.nextToken)) {
      return false;
    }
    try {

      log("FeedClient.loadMoreFollowingInternal(" + userId + ") loading items");

      PagedList moreItems = mServer.loadMoreFollows(cacheItem.nextToken);
      cacheItem.nextToken = moreItems.getNextToken();
      cacheItem.list.addAll(moreItems);
      cacheItem.returnList = unmodifiableCopyOfList(cacheItem.list);

      setChanged();
      postNotifyObservers();

      return true;
    } catch (InvalidTokenError e) {
      SyncSettingsHelper.clearToken();
      Log.e("Sketch", "Invalid token");
    } catch (RemoteFeedServer.FeedServerError e) {
      Log.e("Sketch", "Error loading following for " + userId + " with next token", e);
    }
    return false;
  }

  /**
   * Appends the next page of userId's collabs and notifies observers.
   */
  private boolean loadMoreCollabsInternal(String userId) {
    CacheItem<Collab> cacheItem = mCollabs.get(userId);
    if (cacheItem == null || StringUtils.isEmpty(cacheItem.nextToken)) {
      return false;
    }
    try {

      log("FeedClient.loadMoreCollabsInternal(" + userId + ") loading items");

      PagedList moreItems = mServer.loadMoreCollabs(cacheItem.nextToken);
      cacheItem.nextToken = moreItems.getNextToken();
      cacheItem.list.addAll(moreItems);
      cacheItem.returnList = unmodifiableCopyOfList(cacheItem.list);

      setChanged();
      postNotifyObservers();

      return true;
    } catch (InvalidTokenError e) {
      SyncSettingsHelper.clearToken();
      Log.e("Sketch", "Invalid token");
    } catch (RemoteFeedServer.FeedServerError e) {
      Log.e("Sketch", "Error loading collabs for " + userId + " with next token", e);
    }
    return false;
  }

  /**
   * Removes the list stored under id plus type suffix; observers are notified only when an entry
   * was there to remove.
   */
  private void resetUserListsCache(String userId, String listType) {
    CacheItem cacheItem = mUserLists.remove(userId + listType);
    if (cacheItem != null) {
      setChanged();
      if (Looper.myLooper() == mMainThread.getLooper()) {
        notifyObservers();
      } else {
        postNotifyObservers();
      }
    }
  }

  /**
   * Flags an existing feed for reload without removing it, so its old snapshot can still be served
   * until the reload runs. Returns whether an entry existed, which callers use to decide whether
   * to notify.
   */
  private boolean resetFeedCacheInternal(String feedKey) {
    CacheItem cacheItem = mItems.get(feedKey);
    if (cacheItem != null) {
      cacheItem.reload = true;
      return true;
    }
    return false;
  }

  /**
   * Same flag-only reset as resetFeedCacheInternal, applied to a user's collab list.
   */
  private boolean resetCollabsCacheInternal(String userId) {
    CacheItem cacheItem = mCollabs.get(userId);
    if (cacheItem != null) {
      cacheItem.reload = true;
      return true;
    }
    return false;
  }

  /**
   * Maps a LOCAL feed id to the server-side id that owns the item: the item's collabId for COLLAB
   * and LEGACY_COLLAB, its userId for USER, and the local key for any other type. Non-local ids
   * are returned unchanged. Example: a LOCAL USER feed whose item "p1" has userId "u7" becomes a
   * USER FeedId with id "u7".
   */
  private FeedId asRemoteFeedId(FeedId feedId, String publishId) throws RemoteFeedServer.FeedServerError {
    if (feedId.subType == LOCAL) {
      FeedItem feedItem = getLocalFeedSketch(feedId.id, publishId);
      String remoteId = feedId.id;
      if (feedId.type == COLLAB || feedId.type == LEGACY_COLLAB) {
        remoteId = feedItem.collabId;
      } else if (feedId.type == USER) {
        remoteId = feedItem.userId;
      }
      return new FeedId(feedId.type, remoteId);
    }
    return feedId;
  }

  /**
   * Posting hands notifyObservers to the main thread. Observable clears its changed flag when it
   * notifies, so several posts queued after one setChanged deliver a single notification.
   */
  private void postNotifyObservers() {
    mMainThread.post(new Runnable() {
      @Override
      public void run() {
        notifyObservers();
      }
    });
  }

  /**
   * Applies updateFunction to the first item with id publishId in each cached feed, under that
   * feed's lock. A feed's snapshot is rebuilt only when the function returns true. Returns true if
   * any feed was changed, so the caller can decide whether to notify.
   */
  private boolean updateItems(String publishId, Function<FeedItem, Boolean> updateFunction) {
    boolean hasChanged = false;
    for (Map.Entry<String, CacheItem<FeedItem>> mapItem : mItems.entrySet()) {
      CacheItem<FeedItem> cacheItem = mapItem.getValue();
      if (cacheItem.list != null) {
        synchronized (cacheItem) {
          for (FeedItem item : cacheItem.list) {
            if (item.id.equals(publishId)) {
              if (updateFunction.apply(item)) {
                hasChanged = true;
                cacheItem.returnList = unmodifiableCopyOfList(cacheItem.list);
              }
              // Only the first match in a feed is visited, so a feed holding the same id twice has
              // its later copy left as it was.
              break;
            }
          }
        }
      }
    }
    return hasChanged;
  }

  /**
   * Removes the first item with id publishId from each cached feed under its lock and rebuilds
   * that feed's snapshot. Returns whether any feed lost an item.
   */
  private boolean removeItem(String publishId) {
    boolean hasChanged = false;
    for (CacheItem<FeedItem> cacheItem : mItems.values()) {
      if (cacheItem.list != null) {
        synchronized (cacheItem) {
          Iterator<FeedItem> it = cacheItem.list.iterator();
          while (it.hasNext()) {
            FeedItem feedItem = it.next();
            if (feedItem.id.equals(publishId)) {
              it.remove();
              cacheItem.returnList = unmodifiableCopyOfList(cacheItem.list);
              hasChanged = true;
              break;
            }
          }
        }
      }
    }
    return hasChanged;
  }

  /**
   * Copying before wrapping gives a snapshot that later clear, addAll or remove calls on the
   * working list cannot alter.
   */
  private static <T> List<T> unmodifiableCopyOfList(List<T> list) {
    return Collections.unmodifiableList(new ArrayList<>(list));
  }

  /**
   * Wraps legacy sketches as feed items. Each sketch is copied, tagged with the collab id and
   * given a null parent UUID before wrapping, so the server's objects are not modified. The page
   * keeps the source next token, and its count is the number of converted items.
   */
  private PagedList<FeedItem> convertToFeedItems(String collabId, PagedList<SketchMetadata> sketches) throws RemoteFeedServer.FeedServerError {
    List<FeedItem> result = new ArrayList<>();
    for (SketchMetadata sketch : sketches) {
      SketchMetadata copy = new SketchMetadata(sketch);
      copy.setCollabId(collabId);
      copy.setParentUuid(null);
      result.add(new FeedItem(copy));
    }
    return new PagedList(result, sketches.getNextToken(), result.size());
  }

  /**
   * Linear search of a local feed's working list by item id. A missing feed or a missing item both
   * end in a FeedServerError, so callers treat them as a failed server call.
   */
  private FeedItem getLocalFeedSketch(String feedId, String publishId) throws RemoteFeedServer.FeedServerError {
    CacheItem<FeedItem> cacheItem = mItems.get(feedId);
    if (cacheItem != null) {
      for (FeedItem item : cacheItem.list) {
        if (item.id.equals(publishId)) {
          return item;
        }
      }
    }
    throw new RemoteFeedServer.FeedServerError("Local feed item not found");
  }

  /**
   * Returns a Feed view bound to one FeedId, so screens can act on items by publish id without
   * carrying the feed id around. Every method forwards to this client with the bound id.
   */
  public Feed asFeed(final FeedId feedId) {
    return new Feed() {

      @Override
      public SketchFuture<Result> like(String publishId) {
        return FeedClient.this.like(feedId, publishId);
      }

      @Override
      public SketchFuture<Boolean> unlike(String publishId) {
        return FeedClient.this.unlike(feedId, publishId);
      }

      @Override
      public SketchFuture<Boolean> remove(String publishId) {
        // Removal depends on the feed type. Legacy collab items are deleted through the collab
        // server on a pool thread. USER feeds remove through the feed's own user id. All other
        // feeds use the signed-in user's id as the owner.
        if (feedId.type == LEGACY_COLLAB) {
          SketchFuture<Boolean> legacyCollabTask = new SketchFuture<>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
              return removeLegacyCollabItemInternal(feedId, publishId);
            }
          });
          AsyncTask.THREAD_POOL_EXECUTOR.execute(legacyCollabTask);
          return legacyCollabTask;
        } else if (feedId.type == USER) {
          return FeedClient.this.remove(feedId.id, publishId);
        }
        return FeedClient.this.remove(SyncSettingsHelper.getUserId(), publishId);
      }

      @Override
      public SketchFuture<Result> postComment(String publishId, String commentText) {
        return FeedClient.this.postComment(feedId, publishId, commentText);
      }

      @Override
      public SketchFuture<Boolean> deleteComment(String publishId, String commentId) {
        return FeedClient.this.deleteComment(feedId, publishId, commentId);
      }

      @Override
      public SketchFuture<Boolean> report(String publishId, String reason, String details, String email) {
        return FeedClient.this.report(feedId, publishId, reason, details, email);
      }

      @Override
      public FeedId getFeedId() {
        return feedId;
      }

      @Override
      public List<FeedItem> loadSketches() {
        return FeedClient.this.loadFeed(feedId);
      }

      @Override
      public SketchFuture<List<FeedItem>> getSketches() {
        return FeedClient.this.getFeed(feedId);
      }

      @Override
      public SketchFuture<Boolean> startLoadOfMoreSketches() {
        return FeedClient.this.startLoadOfMoreFeedItems(feedId);
      }

      @Override
      public PagedList<Comment> loadComments(String publishId) {
        return FeedClient.this.loadComments(feedId, publishId);
      }

      @Override
      public PagedList<Comment> loadMoreComments(String nextToken) {
        return FeedClient.this.loadMoreComments(nextToken);
      }

      @Override
      public List<User> loadLikes(String publishId) {
        return FeedClient.this.loadLikes(feedId, publishId);
      }

      @Override
      public SketchFuture<Boolean> startLoadOfMoreLikes(String publishId) {
        return FeedClient.this.startLoadOfMoreLikes(publishId);
      }

      @Override
      public String getAnalyticsType() {
        // Maps feed types to analytics labels; any other type reports the feed id itself, such as
        // "featured".
        switch (feedId.type) {
          case USER: return "published_sketch";
          case COLLAB: return "collab";
          case HASHTAG: return "hashtag";
          case LEGACY_COLLAB: return "collaboration";
          default: return feedId.id;
        }
      }
    };
  }

  /**
   * Outcome of calls that need to pass a server error back to the caller. The error is null on
   * success, and also when the failure came from an invalid token.
   */
  public static class Result {
    public final boolean success;
    public final RemoteFeedServer.FeedServerError error;

    public Result(boolean success, RemoteFeedServer.FeedServerError error) {
      this.success = success;
      this.error = error;
    }

    public static Result success() {
      return new Result(true, null);
    }

    public static Result failure() {
      return new Result(false, null);
    }

    public static Result failure(RemoteFeedServer.FeedServerError error) {
      return new Result(false, error);
    }
  }

  private static void log(String message) {}

  /**
   * Per-feed view returned by asFeed. Its methods mirror the client's feed-scoped methods without
   * the feed id argument.
   */
  public interface Feed {

    FeedId getFeedId();

    List<FeedItem> loadSketches();
    SketchFuture<List<FeedItem>> getSketches();
    SketchFuture<Boolean> startLoadOfMoreSketches();

    SketchFuture<Result> like(String publishId);

    SketchFuture<Boolean> unlike(String publishId);

    SketchFuture<Boolean> remove(String publishId);

    SketchFuture<Result> postComment(String itemId, String commentText);
    SketchFuture<Boolean> deleteComment(String itemId, String commentId);
    SketchFuture<Boolean> report(String itemId, String reason, String details, String email);
    PagedList<Comment> loadComments(String itemId);
    PagedList<Comment> loadMoreComments(String nextToken);

    List<User> loadLikes(String itemId);
    SketchFuture<Boolean> startLoadOfMoreLikes(String itemId);

    String getAnalyticsType();
  }

  /**
   * One cached list plus the data needed to page it and to decide when to reload it. The list and
   * returnList fields are guarded by the instance's own monitor in the feed-item paths.
   */
  private static class CacheItem<T> {
    /**
     * Token for the next server page; empty or null means there are no more pages.
     */
    String nextToken;
    /**
     * Set by the reset methods and by loadAvailableFeeds' age check; cleared after a successful
     * load.
     */
    boolean reload;
    /**
     * Working list that loads refill in place and load-more calls append to.
     */
    List<T> list;
    /**
     * Unmodifiable snapshot given to callers, rebuilt after every change to list.
     */
    List<T> returnList;
    /**
     * Time in milliseconds of the last successful load, compared against the cache timeouts.
     */
    long lastLoad;

    /**
     * An empty list also counts as needing a reload, so a feed whose last load returned no items
     * is fetched again on every read.
     */
    boolean shouldReload() {
      return reload || list == null || list.isEmpty() || returnList == null;
    }
  }

  /**
   * Holder-class idiom: INSTANCE is created during Holder's class initialization, which the JVM
   * runs once, the first time get() reads the field.
   */
  private static class Holder {
    public static FeedClient INSTANCE = new FeedClient();
  }

  /**
   * Suffixes appended to an id to form mUserLists keys, so followers, following and likes lists
   * for the same id stay separate.
   */
  private static final String FOLLOWERS_TYPE = "_fs";
  private static final String FOLLOWING_TYPE = "_fg";
  private static final String LIKES_TYPE = "_lk";
}
