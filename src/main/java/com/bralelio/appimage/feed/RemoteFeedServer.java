/*
 * Wraps the sketch-sharing server's REST endpoints for feeds, published sketches, likes, comments,
 * follows, blocks, tag and user search, and collabs, and turns their JSON replies into FeedItem,
 * User, Comment, Hashtag and Collab objects. Each public call reads the current token and user id
 * from SyncSettingsHelper, builds a request with a relative path, runs it synchronously and checks
 * the status. When the server's JSON carries an error code, that code is raised as a
 * FeedServerError; I/O, JSON and other status failures become a FeedServerError with code
 * EC_UNKNOWN. List calls return a PagedList whose next path comes from getPagingInfo and is passed
 * back into the matching load-more or find-more method. Publishing chooses between a versioned
 * publish of an already synced sketch and a fresh upload of its resources, based on the sketch's
 * metadata.
 */
package com.bralelio.appimage.feed;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import com.bralelio.appimage.analytics.UsageAnalyticsService;
import com.bralelio.appimage.collaboration.Collab;
import com.bralelio.appimage.collaboration.CollabServer.User;
import com.bralelio.appimage.login.SyncSettingsHelper;
import com.bralelio.appimage.model.SketchMetadata;
import com.bralelio.appimage.storage.ContainerError;
import com.bralelio.appimage.storage.LocalStorage;
import com.bralelio.appimage.storage.RemoteStorage;
import com.bralelio.appimage.utils.FileUtils;
import com.bralelio.appimage.utils.HttpApiRequest;
import com.bralelio.appimage.utils.HttpApiRequest.Method;
import com.bralelio.appimage.utils.HttpApiRequest.Response;
import com.bralelio.appimage.utils.InvalidTokenError;
import com.bralelio.appimage.utils.SketchResourceUploader;
import com.bralelio.appimage.utils.SketchResourceUploader.Upload;
import com.bralelio.appimage.utils.StorageApiRequest;
import com.bralelio.appimage.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * No state is kept between calls except the context, so login changes take effect on the next call
 * because every method reads the token and user id again.
 */
public class RemoteFeedServer {
    /**
     * Used only for the cache directory, local storage, the resource uploader and the analytics
     * flush.
     */
    private final Context mContext;

    /**
     * Keeps the application context instead of the one passed in, so holding this object does not
     * keep a shorter-lived context alive.
     */
    RemoteFeedServer(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Fetches the list of feed tabs for the device locale, in server order, with one FeedTab per
     * element of the "data" array built from its name, type and label.
     */
    public List<FeedTab> loadAvailableFeeds() throws FeedServerError, InvalidTokenError {
        List<FeedTab> feedTabs = new ArrayList<FeedTab>();
        HttpApiRequest request;
        try {
            // A null token means nobody is signed in; the request is still made, but it carries a
            // simple token instead of user credentials.
            String authToken = getToken();
            request = new StorageApiRequest(Method.GET, "feeds/", authToken);
            if (authToken == null) {
                request.addSimpleToken();
            }
            // Locale.toString() gives forms such as "en_US", or an empty string for the root
            // locale; an empty value is replaced with "en" so the parameter is always present.
            String locale = Locale.getDefault().toString();
            locale = StringUtils.isEmpty(locale) ? "en" : locale;
            request.addParam("locale", locale);
            Response response = request.execute();
            // A response without a success status is thrown directly rather than parsed. The catch
            // below only handles JSON and I/O failures, so this error reaches the caller
            // unchanged.
            if (response.isSuccess()) {
                JSONArray items = response.json.getJSONArray("data");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject object = items.getJSONObject(i);
                    FeedTab tab = new FeedTab(object.getString("name"),
                            object.getString("type"), object.getString("label"));
                    feedTabs.add(tab);
                }
            } else {
                throw new FeedServerError("Failed to load available feeds");
            }
        } catch (JSONException|IOException e) {
            throw new FeedServerError("Failed to load available feeds", e);
        }
        return feedTabs;
    }

    /**
     * loadItems returns null on a failed status, and this method turns that into an error naming
     * the feed, so callers never receive a null list.
     */
    public PagedList<FeedItem> loadFeed(FeedId feedId) throws FeedServerError, InvalidTokenError {
        try {
            // getFeedPath maps the feed kind to its base path, for example a USER feed "u1"
            // becomes "users/u1/publishes".
            PagedList<FeedItem> pagedList = loadItems(getFeedPath(feedId));
            if (pagedList == null) {
                throw new FeedServerError("Failed to load " + feedId);
            }
            return pagedList;
        } catch (IOException | JSONException e) {
            throw new FeedServerError("Failed to load " + feedId, e);
        }
    }

    /**
     * nextUrl should be the next value of an earlier PagedList, which getPagingInfo has already
     * stripped to a relative path.
     */
    public PagedList<FeedItem> loadMoreItems(String nextUrl) throws FeedServerError, InvalidTokenError {
        try {
            PagedList<FeedItem> pagedList = loadItems(nextUrl);
            if (pagedList == null) {
                throw new FeedServerError("Failed to load more items");
            }
            return pagedList;
        } catch (IOException | JSONException e) {
            throw new FeedServerError("Failed to load more items", e);
        }
    }

    /**
     * Liking is a POST to the item's likes collection; the server identifies the liker from the
     * token, so no user id is added to the path.
     */
    public void likeInFeed(FeedId feedId, String feedItemId)
            throws InvalidTokenError, FeedServerError {
        likeItem(getFeedItemPath(feedId, feedItemId) + "/likes", true);
    }

    /**
     * Unliking is a DELETE on the signed-in user's own entry, so the path ends with that user's
     * id, for example ".../p9/likes/me42".
     */
    public void unlikeInFeed(FeedId feedId, String feedItemId)
            throws InvalidTokenError, FeedServerError {
        likeItem(getFeedItemPath(feedId, feedItemId) + "/likes/" + getUserId(), false);
    }

    /**
     * Same like request as likeInFeed, but addressed through the publishing user's path, for
     * example "users/u1/publishes/p9/likes".
     */
    public void likeOnUser (String userId, String publishId)
            throws InvalidTokenError, FeedServerError {
        likeItem("users/" + userId + "/publishes/" + publishId + "/likes", true);
    }

    /**
     * Deletes the current user's like entry under the owner's publish path.
     */
    public void unlikeOnUser(String userId, String publishId)
            throws InvalidTokenError, FeedServerError {
        likeItem("users/" + userId + "/publishes/" + publishId + "/likes/" + getUserId(), false);
    }

    /**
     * Publishes a local sketch and returns the FeedItem the server reports. An
     * IllegalStateException is thrown, not wrapped, when the sketch has neither a UUID nor a valid
     * id.
     */
    public FeedItem publishSketch(SketchMetadata sketch, String title, boolean allowEdits, boolean allowImageExport)
        throws InvalidTokenError, FeedServerError {
        return publishSketchImpl(sketch, title, allowEdits, allowImageExport);
    }

    /**
     * Blocks are stored under the signed-in user, with the blocked user's id sent as the "user_id"
     * parameter.
     */
    public void blockUser(String blockUserId) throws InvalidTokenError, FeedServerError {
        try {
            HttpApiRequest request = new StorageApiRequest(Method.POST,
                    "users/" + getUserId() + "/blocks", getToken());
            request.addParam("user_id", blockUserId);
            Response resp = request.execute();
            if (!resp.isSuccess()) {
                throw new FeedServerError("Failed to block user. Status: " + resp.status);
            }
        } catch (IOException e) {
            throw new FeedServerError("Failed to block user", e);
        }
    }

    /**
     * The block entry is addressed by the blocked user's id under the current user's path.
     */
    public void unblockUser(String blockedUserId) throws InvalidTokenError, FeedServerError {
        try {
            Response resp = new StorageApiRequest(Method.DELETE,
                    "users/" + getUserId() + "/blocks/" + blockedUserId, getToken()).execute();
            if (!resp.isSuccess()) {
                throw new FeedServerError("Failed to unblock user. Status: " + resp.status);
            }
        } catch (IOException e) {
            throw new FeedServerError("Failed to unblock user", e);
        }
    }

    /**
     * userId is the owner given by the caller, not the signed-in user, so the path can point at
     * another user's publish; whether that is allowed is up to the server.
     */
    public void removePublishedSketch(String userId, String sketchId) throws InvalidTokenError, FeedServerError {
        try {
            String url = "users/" + userId + "/publishes/" + sketchId;
            Response response = new StorageApiRequest(Method.DELETE, url, getToken()).execute();
            if (!response.isSuccess()) {
                throw new FeedServerError("Could not remove published sketch. HTTP status: " + response.status);
            }
        } catch (IOException e) {
            throw new FeedServerError("Could not remove published sketch", e);
        }
    }

    /**
     * Only the title and image-export flag are sent; the booleans go as the strings "true" or
     * "false" through String.valueOf.
     */
    public void updatePublishedSketch(String sketchId, String title, boolean allowImageExport)
        throws InvalidTokenError, FeedServerError {
        try {
            String url = "users/" + getUserId() + "/publishes/" + sketchId;
            HttpApiRequest request = new StorageApiRequest(Method.PUT, url, getToken());
            request.addParam("title", title);
            request.addParam("allow_image_export", String.valueOf(allowImageExport));
            Response response = request.execute();
            if (!response.isSuccess()) {
                throw new FeedServerError("Could not edit published sketch. HTTP status: " + response.status);
            }
        } catch (IOException e) {
            throw new FeedServerError("Could not edit published sketch", e);
        }
    }

    /**
     * Loads one item of a feed. The "by_me" include is requested only with a token, because
     * per-user flags such as "liked" need a signed-in user.
     */
    public FeedItem loadFeedSketch(FeedId feedId, String sketchId)
        throws InvalidTokenError, FeedServerError {
        HttpApiRequest request;
        try {
            String authToken = getToken();
            request = new StorageApiRequest(Method.GET, getFeedItemPath(feedId, sketchId), authToken);
            // Signed-in requests ask for by_me; anonymous ones carry the simple token instead, and
            // parseFeedItem then reads liked as false because by_me is absent.
            if (authToken != null) {
                request.addParam("include", "by_me");
            } else {
                request.addSimpleToken();
            }
            Response response = request.execute();
            if (!response.isSuccess()) {
                throw new FeedServerError("Failed to load sketch from feed. HTTP status: " + response.status);
            } else if (response.json == null) {
                throw new FeedServerError("Failed to load sketch from feed. json is null");
            } else {
                return parseFeedItem(response.json);
            }
        } catch (IOException | JSONException e) {
            throw new FeedServerError("Failed to load sketch from feed", e);
        }
    }

    /**
     * Takes an absolute URI, such as a share link, instead of a path relative to the storage API,
     * so it builds a plain HttpApiRequest and adds the bearer header itself.
     */
    public FeedItem loadPublishedSketch(Uri sketchUri) throws InvalidTokenError, FeedServerError {
        HttpApiRequest req;
        try {
            String authToken = getToken();
            // The full URI string is passed as the request target, so the host comes from the link
            // itself rather than from a fixed API base.
            req = new HttpApiRequest(HttpApiRequest.Method.GET, sketchUri.toString(), "");
            if (authToken != null) {
                // This is the only place here that writes the Authorization header by hand; the
                // other calls pass the token to StorageApiRequest.
                req.addHeader("Authorization", "Bearer " + authToken);
                req.addParam("include", "by_me");
            } else {
                req.addSimpleToken();
            }
            Response response = req.execute();
            if (!response.isSuccess()) {
                throw new FeedServerError("Failed to load published sketch. HTTP status: " + response.status);
            } else if (response.json == null) {
                throw new FeedServerError("Failed to load published sketch, json data is null");
            } else {
                return parseFeedItem(response.json);
            }
        } catch (IOException | JSONException e) {
            throw new FeedServerError("Failed to load the user's sketch", e);
        }
    }

    /**
     * Returns the users who liked a feed item. "expand=user" asks for full user objects in "data"
     * so that parseUsers can read them, and "total_count" fills the PagedList total.
     */
    public PagedList<User> loadLikesFeedItem(FeedId feedId, String sketchId)
        throws InvalidTokenError, FeedServerError {
        try {
            HttpApiRequest req = new StorageApiRequest(Method.GET,
                    getFeedItemPath(feedId, sketchId) + "/likes", getToken());
            // Without the expanded user objects, parseUser would fail on the required "id" and
            // "mod_version" fields.
            req.addParam("expand", "user");
            req.addParam("include", "total_count,by_me");
            Response response = req.execute();
            if (!response.isSuccess()) {
                throw new FeedServerError("Failed to load likes for feed item "
                        + sketchId + ". Server returned status " + response.status);
            }
            // The paging pair is read before parsing users; first is the relative next path and
            // second is the total, or -1 when the server sends none.
            Pair<String, Integer> paging = getPagingInfo(response);
            List<User> users = parseUsers(response.json.getJSONArray("data"));
            return new PagedList<>(users, paging.first, paging.second);
        } catch (IOException | JSONException e) {
            throw new FeedServerError("Failed to load likes for feed item " + sketchId, e);
        }
    }

    /**
     * Same as loadLikesFeedItem, but addresses the publish through its owner's user path.
     */
    public PagedList<User> loadLikesPublishedSketch(String userId, String sketchId)
        throws InvalidTokenError, FeedServerError{
        try {
            HttpApiRequest req = new StorageApiRequest(Method.GET, "users/" + userId
                    + "/publishes/" + sketchId + "/likes", getToken());
            req.addParam("expand", "user");
            req.addParam("include", "total_count,by_me");
            Response response = req.execute();
            if (!response.isSuccess()) {
                throw new FeedServerError("Failed to load likes for published sketch "
                        + sketchId + ". Server returned status " + response.status);
            }
            Pair<String, Integer> paging = getPagingInfo(response);
            List<User> users = parseUsers(response.json.getJSONArray("data"));
            return new PagedList<>(users, paging.first, paging.second);
        } catch (IOException | JSONException e) {
            throw new FeedServerError("Failed to load likes for published sketch " + sketchId, e);
        }
    }

    /**
     * Continuation of either likes list; nextUrl already holds its query, so no expand or include
     * parameters are added again.
     */
    public PagedList<User> loadMoreLikes(String nextUrl) throws InvalidTokenError, FeedServerError {
        try {
            Response response =
                    new StorageApiRequest(Method.GET, nextUrl, getToken()).execute();
            if (!response.isSuccess()) {
                throw new FeedServerError("Failed to load more likes for published sketch. "
                        + "Server returned status " + response.status);
            }
            Pair<String, Integer> paging = getPagingInfo(response);
            List<User> users = parseUsers(response.json.getJSONArray("data"));
            return new PagedList<>(users, paging.first, paging.second);
        } catch (IOException | JSONException e) {
            throw new FeedServerError("Failed to load more likes for published sketch", e);
        }
    }

    /**
     * Only status 201 counts as success; any other status, including other 2xx codes, is an error.
     */
    public void followUser(String userId) throws InvalidTokenError, FeedServerError {
        try {
            String token = getToken();
            Response response = new StorageApiRequest(
                    Method.POST, "users/" + userId + "/followers/", token).execute();
            if (response.status != 201) {
                // Surfaces a coded server error, for example one whose code matches
                // EC_FOLLOW_LIMIT_REACHED, before falling back to a generic error that carries
                // only the status.
                throwIfKnownError(response.json);
                throw new FeedServerError(
                        "Failed to follow user " + userId + ". Server returned status: " + response.status);
            }
        } catch (JSONException | IOException e) {
            throw new FeedServerError("Failed to follow user with id: " + userId, e);
        }
    }

    /**
     * The follower entry to delete is the current user's id under the target user's followers.
     */
    public void unfollowUser(String userId) throws InvalidTokenError, FeedServerError {
        try {
            String token = getToken();
            String myuserid = getUserId();
            Response response = new StorageApiRequest(
                    Method.DELETE, "users/" + userId + "/followers/" + myuserid, token).execute();
            // A 404 is accepted as well as 204, so unfollowing someone the server holds no follow
            // entry for does not throw. Only IOException is caught because the body is never
            // parsed.
            if (response.status != 204 && response.status != 404) {
                throw new FeedServerError("Failed to unfollow user " + userId
                        + ". Server returned status: " + response.status);
            }
        } catch (IOException e) {
            throw new FeedServerError("Failed to unfollow user with id: " + userId, e);
        }
    }

    /**
     * Same follow flow as followUser, applied to a collab's followers collection, with 201 as the
     * only success status.
     */
    public void followCollab(String collabId) throws InvalidTokenError, FeedServerError {
        try {
            String token = getToken();
            Response response = new StorageApiRequest(
                    Method.POST, "collabs/" + collabId + "/followers/", token).execute();
            if (response.status != 201) {
                throwIfKnownError(response.json);
                throw new FeedServerError(
                        "Failed to follow collab " + collabId + ". Server returned status: " + response.status);
            }
        } catch (JSONException | IOException e) {
            throw new FeedServerError("Failed to follow collab with id: " + collabId, e);
        }
    }

    /**
     * Like unfollowUser, 204 and 404 both count as success.
     */
    public void unfollowCollab(String collabId) throws InvalidTokenError, FeedServerError {
        try {
            String token = getToken();
            String myuserid = getUserId();
            Response response = new StorageApiRequest(
                    Method.DELETE, "collabs/" + collabId + "/followers/" + myuserid, token).execute();
            if (response.status != 204 && response.status != 404) {
                throw new FeedServerError("Failed to unfollow collab " + collabId
                        + ". Server returned status: " + response.status);
            }
        } catch (IOException e) {
            throw new FeedServerError("Failed to unfollow collab with id: " + collabId, e);
        }
    }

    /**
     * Files a report on a feed item; reportType, reason and contact go as the "type",
     * "description" and "contact" parameters.
     */
    public void reportFeedItem(FeedId feedId, String sketchId, String reportType, String reason, String contact)
            throws InvalidTokenError, FeedServerError {
        try {
            String url = getFeedItemPath(feedId, sketchId) + "/reports";
            HttpApiRequest req = new StorageApiRequest(Method.POST, url, getToken());
            req.addParam("type", reportType);
            req.addParam("description", reason);
            req.addParam("contact", contact);
            Response response = req.execute();
            if (!response.isSuccess()) {
                throwIfKnownError(response.json);
                throw new FeedServerError(
                        "Failed to report feed item. HTTP status: " + response.status);
            }
        } catch (IOException | JSONException e) {
            throw new FeedServerError("Failed report feed item " + sketchId, e);
        }
    }

    /**
     * Same report request as reportFeedItem, addressed through the owner's publish path.
     */
    public void reportPublishedSketch(String userId, String sketchId, String reportType, String reason, String contact)
            throws InvalidTokenError, FeedServerError {
        try {
            String url = "users/" + userId + "/publishes/" + sketchId + "/reports";
            HttpApiRequest req = new StorageApiRequest(Method.POST, url, getToken());
            req.addParam("type", reportType);
            req.addParam("description", reason);
            req.addParam("contact", contact);
            Response response = req.execute();
            if (!response.isSuccess()) {
                throwIfKnownError(response.json);
                throw new FeedServerError(
                        "Failed to report published sketch. HTTP status: " + response.status);
            }
        } catch (IOException | JSONException e) {
            throw new FeedServerError("Failed report published sketch " + sketchId, e);
        }
    }

    /**
     * The first page of users following userId, with by_me flags so each User shows whether the
     * current user follows or has blocked them.
     */
    public PagedList<User> loadFollowers(String userId) throws InvalidTokenError, FeedServerError {
        try {
            HttpApiRequest request = new StorageApiRequest(Method.GET,
                    "users/" + userId + "/followers", getToken());
            request.addParam("expand", "user");
            request.addParam("include", "by_me");
            Response resp = request.execute();
            if (!resp.isSuccess()) {
                throw new FeedServerError("Failed to load followers for " + userId
                        + ". HTTP status: " + resp.status);
            }
            Pair<String, Integer> paging = getPagingInfo(resp);
            List<User> users = parseUsers(resp.json.getJSONArray("data"));
            return new PagedList<>(users, paging.first, paging.second);
        } catch (IOException | JSONException e) {
            throw new FeedServerError("Failed to load the user's followers", e);
        }
    }

    /**
     * Mirror of loadFollowers for the users that userId follows.
     */
    public PagedList<User> loadFollowing(String userId) throws InvalidTokenError, FeedServerError {
        try {
            HttpApiRequest request = new StorageApiRequest(Method.GET,
                    "users/" + userId + "/following", getToken());
            request.addParam("expand", "user");
            request.addParam("include", "by_me");
            Response resp = request.execute();
            if (!resp.isSuccess()) {
                throw new FeedServerError("Failed to load following for " + userId
                        + ". HTTP status: " + resp.status);
            }
            Pair<String, Integer> paging = getPagingInfo(resp);
            List<User> users = parseUsers(resp.json.getJSONArray("data"));
            return new PagedList<>(users, paging.first, paging.second);
        } catch (IOException | JSONException e) {
            throw new FeedServerError("Failed to load the user's followings", e);
        }
    }

    /**
     * Shared continuation for both follower and following lists, since the next path alone
     * identifies which list it is.
     */
    public PagedList<User> loadMoreFollows(String next)
            throws InvalidTokenError, FeedServerError {
        try {
            HttpApiRequest request =
                    new StorageApiRequest(Method.GET, next, getToken());
            Response resp = request.execute();
            if (!resp.isSuccess()) {
                throw new FeedServerError(
                        "Failed to load more follows. HTTP status: " + resp.status);
            }
            Pair<String, Integer> paging = getPagingInfo(resp);
            List<User> users = parseUsers(resp.json.getJSONArray("data"));
            return new PagedList<>(users, paging.first, paging.second);
        } catch (IOException | JSONException e) {
            throw new FeedServerError("Failed to load more follows", e);
        }
    }

    /**
     * Common body for every user search. Empty or null query and orderBy are left out, so
     * continuation calls that pass null for both request only the given url.
     */
    private PagedList<User> searchUsers(String query, String orderBy, String url)
            throws InvalidTokenError, FeedServerError {
        try {
            HttpApiRequest request = new StorageApiRequest(Method.GET, url, getToken());
            // The query is sent as a prefix, so a search for "ann" matches names starting with
            // those letters as the server applies it.
            if (StringUtils.isNotEmpty(query)) {
                request.addParam("prefix", query);
            }
            if (StringUtils.isNotEmpty(orderBy)) {
                request.addParam("filter", orderBy);
            }
            Response resp = request.execute();
            if (!resp.isSuccess()) {
                throw new FeedServerError("Failed to load searched users. HTTP status: " + resp.status);
            }
            Pair<String, Integer> paging = getPagingInfo(resp);
            List<User> users = parseUsers(resp.json.getJSONArray("data"));
            return new PagedList<>(users, paging.first, paging.second);
        } catch (IOException | JSONException e) {
            throw new FeedServerError("Failed to load searched users", e);
        }
    }

    /**
     * A first search over all users, sorted with the "relevance" filter.
     */
    public PagedList<User> loadSearchedUsers(String query)
        throws InvalidTokenError, FeedServerError{
        return searchUsers(query, "relevance", "users/search");
    }

    /**
     * Continues a search from a next path; no prefix or filter is added.
     */
    public PagedList<User> loadMoreSearchedUsers(String url)
        throws InvalidTokenError, FeedServerError {
        return searchUsers(null, null, url);
    }

    /**
     * Searches by name within one user's followers, with no filter value sent.
     */
    public PagedList<User> findFollowersByName(String userId, String name)
        throws InvalidTokenError, FeedServerError {
        return searchUsers(name, null, "users/" + userId + "/followers");
    }

    /**
     * Continuation of findFollowersByName.
     */
    public PagedList<User> findMoreFollowersByName(String url)
        throws InvalidTokenError, FeedServerError {
        return searchUsers(null, null, url);
    }

    /**
     * Searches by name within the users that userId follows.
     */
    public PagedList<User> findFollowingsByName(String userId, String name)
        throws InvalidTokenError, FeedServerError {
        return searchUsers(name, null, "users/" + userId + "/following");
    }

    /**
     * Continuation of findFollowingsByName.
     */
    public PagedList<User> findMoreFollowingsByName(String url)
        throws InvalidTokenError, FeedServerError {
        return searchUsers(null, null, url);
    }

    /**
     * Unlike searchUsers, the prefix is always added, even when query is null or empty; "count"
     * asks for the usage count that parseTags requires on each tag.
     */
    public PagedList<Hashtag> findTagsByName(String query)
            throws InvalidTokenError, FeedServerError {
        try {
            HttpApiRequest request =
                    new StorageApiRequest(Method.GET, "tags", getToken());
            request.addParam("prefix", query);
            request.addParam("include", "count");
            Response resp = request.execute();
            if (!resp.isSuccess()) {
                throw new FeedServerError(
                        "Failed to load searched tags for " + query + ". HTTP status: " + resp.status);
            }
            Pair<String, Integer> paging = getPagingInfo(resp);
            List<Hashtag> items = parseTags(resp.json);
            return new PagedList<>(items, paging.first, paging.second);
        } catch (IOException | JSONException e) {
            throw new FeedServerError("Failed to load searched tags", e);
        }
    }

    /**
     * Continuation of a tag search; the next path replaces both the prefix and the include
     * parameters.
     */
    public PagedList<Hashtag> findMoreTagsByName(String url)
            throws InvalidTokenError, FeedServerError {
        try {
            HttpApiRequest request =
                    new StorageApiRequest(Method.GET, url, getToken());
            Response resp = request.execute();
            if (!resp.isSuccess()) {
                throw new FeedServerError(
                        "Failed to load more searched tags for . HTTP status: " + resp.status);
            }
            Pair<String, Integer> paging = getPagingInfo(resp);
            List<Hashtag> items = parseTags(resp.json);
            return new PagedList<>(items, paging.first, paging.second);
        } catch (IOException | JSONException e) {
            throw new FeedServerError("Failed to load more searched tags", e);
        }
    }

    /**
     * Comments can be read while signed out. "user.by_me" asks for by_me flags on each comment's
     * embedded user, and "expand=user" provides that embedded object, which parseComment requires.
     */
    public PagedList<Comment> loadCommentsFeedItem(FeedId feedId, String sketchId)
        throws InvalidTokenError, FeedServerError {
        try {
            String authToken = getToken();
            HttpApiRequest req = new StorageApiRequest(Method.GET,
                    getFeedItemPath(feedId, sketchId) + "/comments", authToken);
            req.addParam("expand", "user");
            // The total_count from this include becomes the PagedList total; without it
            // getPagingInfo reports -1.
            req.addParam("include", "total_count,user.by_me");
            if (authToken == null) {
                req.addSimpleToken();
            }
            Response response = req.execute();
            if (!response.isSuccess()) {
                throw new FeedServerError("Failed to load comments. Status: " + response.status);
            }
            Pair<String, Integer> paging = getPagingInfo(response);
            List<Comment> comments = parseComments(response.json);
            return new PagedList<>(comments, paging.first, paging.second);
        } catch (IOException | JSONException e) {
            throw new FeedServerError("Failed to load comments", e);
        }
    }

    /**
     * Same comment listing as loadCommentsFeedItem, addressed through the owner's publish path.
     */
    public PagedList<Comment> loadCommentsPublishedSketch(String userId, String sketchId)
            throws InvalidTokenError, FeedServerError {
        try {
            String authToken = getToken();
            HttpApiRequest req = new StorageApiRequest(Method.GET, "users/" + userId
                    + "/publishes/" + sketchId + "/comments", authToken);
            req.addParam("expand", "user");
            req.addParam("include", "total_count,user.by_me");
            if (authToken == null) {
                req.addSimpleToken();
            }
            Response response = req.execute();
            if (!response.isSuccess()) {
                throw new FeedServerError("Failed to load comments. Status: " + response.status);
            }
            Pair<String, Integer> paging = getPagingInfo(response);
            List<Comment> comments = parseComments(response.json);
            return new PagedList<>(comments, paging.first, paging.second);
        } catch (IOException | JSONException e) {
            throw new FeedServerError("Failed to load comments", e);
        }
    }

    /**
     * Continuation for either comment list; the simple token is again used when nobody is signed
     * in.
     */
    public PagedList<Comment> loadMoreComments(String nextUrl)
            throws InvalidTokenError, FeedServerError {
        try {
            String authToken = getToken();
            HttpApiRequest req = new StorageApiRequest(Method.GET, nextUrl, authToken);
            if (authToken == null) {
                req.addSimpleToken();
            }
            Response response = req.execute();
            if (!response.isSuccess()) {
                throw new FeedServerError("Failed to load more comments. Status: " + response.status);
            }
            Pair<String, Integer> paging = getPagingInfo(response);
            List<Comment> comments = parseComments(response.json);
            return new PagedList<>(comments, paging.first, paging.second);
        } catch (IOException | JSONException e) {
            throw new FeedServerError("Failed to load more comments", e);
        }
    }

    /**
     * Posts the text as the "text" parameter. A coded error from the server, such as a block,
     * surfaces through throwIfKnownError before the generic status error.
     */
    public void postCommentFeedItem(
            FeedId feedId, String sketchId, String comment) throws InvalidTokenError, FeedServerError {
        try {
            String url = getFeedItemPath(feedId, sketchId) + "/comments";
            HttpApiRequest req = new StorageApiRequest(Method.POST, url, getToken());
            req.addParam("text", comment);
            Response response = req.execute();
            if (!response.isSuccess()) {
                throwIfKnownError(response.json);
                throw new FeedServerError("Failed to post comment. Status: " + response.status);
            }
        } catch (IOException | JSONException e) {
            throw new FeedServerError("Failed to post comment", e);
        }
    }

    /**
     * Same as postCommentFeedItem, but addressed through the owner's publish path.
     */
    public void postCommentPublishedSketch(String userId, String sketchId, String comment)
            throws InvalidTokenError, FeedServerError {
        try {
            String url = "users/" + userId + "/publishes/" + sketchId + "/comments";
            HttpApiRequest req = new StorageApiRequest(Method.POST, url, getToken());
            req.addParam("text", comment);
            Response response = req.execute();
            if (!response.isSuccess()) {
                throwIfKnownError(response.json);
                throw new FeedServerError("Failed to post comment. Status: " + response.status);
            }
        } catch (IOException | JSONException e) {
            throw new FeedServerError("Failed to post comment", e);
        }
    }

    /**
     * Deletes one comment by id; only IOException is caught since the reply is not parsed.
     */
    public void deleteCommentFeedItem(FeedId feedId, String sketchId, String commentId)
            throws InvalidTokenError, FeedServerError {
        try {
            String url = getFeedItemPath(feedId, sketchId) + "/comments/" + commentId;
            Response response = new StorageApiRequest(Method.DELETE, url, getToken()).execute();
            if (!response.isSuccess()) {
                throw new FeedServerError("Failed to remove comment. Status: " + response.status);
            }
        } catch (IOException e) {
            throw new FeedServerError("Failed to remove comment", e);
        }
    }

    /**
     * Deletes one comment through the owner's publish path.
     */
    public void deleteCommentPublishedSketch(String userId, String sketchId, String commentId)
            throws InvalidTokenError, FeedServerError {
        try {
            String url = "users/" + userId + "/publishes/" + sketchId + "/comments/" + commentId;
            Response response = new StorageApiRequest(Method.DELETE, url, getToken()).execute();
            if (!response.isSuccess()) {
                throw new FeedServerError("Failed to remove comment. Status: " + response.status);
            }
        } catch (IOException e) {
            throw new FeedServerError("Failed to remove comment", e);
        }
    }

    /**
     * Loads one collab, anonymously if needed. parseCollab requires every mandatory field, so a
     * reply missing, for example, "first_publish_id" becomes a FeedServerError through the
     * JSONException catch.
     */
    public Collab loadCollab(String collabId) throws InvalidTokenError, FeedServerError {
        try {
            String authToken = getToken();
            HttpApiRequest req = new StorageApiRequest(
                    Method.GET, "collabs/" + collabId, authToken);
            if (authToken == null) {
                req.addSimpleToken();
            }
            Response response = req.execute();
            if (!response.isSuccess()) {
                throw new FeedServerError("Failed to load collab " + collabId + ". Status: " + response.status);
            }
            return parseCollab(response.json);
        } catch (IOException | JSONException e) {
            throw new FeedServerError("Failed to load collab", e);
        }
    }

    /**
     * Lists a user's collabs. "legacy" asks the server to mark legacy collabs, which parseCollab
     * reads with a default of false.
     */
    public PagedList<Collab> loadCollabs(String userId) throws InvalidTokenError, FeedServerError {
        try {
            String authToken = getToken();
            HttpApiRequest req = new StorageApiRequest(
                    Method.GET, "users/" + userId + "/collabs", authToken);
            req.addParam("include", "total_count,legacy");
            if (authToken == null) {
                req.addSimpleToken();
            }
            Response response = req.execute();
            if (!response.isSuccess()) {
                throw new FeedServerError("Failed to load collabs for " + userId + ". Status: " + response.status);
            }
            Pair<String, Integer> paging = getPagingInfo(response);
            List<Collab> collabs = parseCollabs(response.json);
            return new PagedList<>(collabs, paging.first, paging.second);
        } catch (IOException | JSONException e) {
            throw new FeedServerError("Failed to load collabs", e);
        }
    }

    /**
     * Continuation of loadCollabs from a next path.
     */
    public PagedList<Collab> loadMoreCollabs(String nextUrl)
            throws InvalidTokenError, FeedServerError {
        try {
            String authToken = getToken();
            HttpApiRequest req = new StorageApiRequest(Method.GET, nextUrl, authToken);
            if (authToken == null) {
                req.addSimpleToken();
            }
            Response response = req.execute();
            if (!response.isSuccess()) {
                throw new FeedServerError("Failed to load more collabs. Status: " + response.status);
            }
            Pair<String, Integer> paging = getPagingInfo(response);
            List<Collab> collabs = parseCollabs(response.json);
            return new PagedList<>(collabs, paging.first, paging.second);
        } catch (IOException | JSONException e) {
            throw new FeedServerError("Failed to load more collabs", e);
        }
    }

    /**
     * Shared body of the four like and unlike methods; the flag picks both the HTTP method and the
     * wording of the error.
     */
    private void likeItem(String likePath, boolean like) throws InvalidTokenError, FeedServerError {
        try {
            // POST creates the like entry and DELETE removes it, so the callers must pass a
            // collection path for like=true and an entry path ending in the user id for
            // like=false.
            Method method = like ? Method.POST : Method.DELETE;
            Response response = new StorageApiRequest(method, likePath, getToken())
                    .execute();
            if (!response.isSuccess()) {
                throwIfKnownError(response.json);
                throw new FeedServerError("Failed to " + (like ? "like" : "unlike")
                        + " for sketch . Server returned status " + response.status);
            }
        } catch (IOException | JSONException e) {
            throw new FeedServerError("Failed to " + (like ? "like" : "unlike") + " sketch", e);
        }
    }

    /**
     * Loads one page of feed items. It returns null on a failed status instead of throwing,
     * leaving the message to loadFeed and loadMoreItems, and lets JSON and I/O exceptions through
     * for them to wrap.
     */
    private PagedList<FeedItem> loadItems(String url)
            throws JSONException, IOException, InvalidTokenError {
        String authToken = getToken();
        HttpApiRequest req = new StorageApiRequest(Method.GET, url, authToken);
        if (authToken != null) {
            req.addParam("include", "by_me");
        } else {
            req.addSimpleToken();
        }
        Response response = req.execute();
        if (response.isSuccess()) {
            // An analytics flush is submitted after each successful feed page, and only then.
            UsageAnalyticsService.submitFlush(mContext);
            Pair<String, Integer> paging = getPagingInfo(response);
            List<FeedItem> items = parseFeedItems(response.json.getJSONArray("data"));
            return new PagedList<>(items, paging.first, paging.second);
        }
        // Null here means the server answered with a non-success status.
        return null;
    }

    /**
     * Chooses the publish path. For a sketch with a UUID: a valid version that is modified goes to
     * the unsynced upload, an invalid version is an error, and a valid unmodified version goes to
     * the synced publish. A sketch with only a valid id uses the unsynced upload.
     */
    private FeedItem publishSketchImpl(SketchMetadata sketch, String title, boolean allowEdits, boolean allowImageExport)
            throws InvalidTokenError, FeedServerError {
        String userId = getUserId();
        String token = getToken();
        // Example: a sketch with a UUID, version 7 and no local changes takes the synced path,
        // which sends If-Match "7".
        if (sketch.hasUuid()) {
            if (sketch.hasValidVersion() && sketch.isModified()) {
                return publishUnsyncedSketch(sketch, userId, title ,allowEdits, allowImageExport, token);
            } else if (!sketch.hasValidVersion()) {
                throw new FeedServerError("Sketch has bad state. Cannot publish.");
            } else {
                return publishSyncedSketch(sketch, userId, title, allowEdits, allowImageExport, token);
            }
        } else if (sketch.hasValidId()) {
            return publishUnsyncedSketch(sketch, userId, title, allowEdits, allowImageExport, token);
        } else {
            // Unchecked and not wrapped in FeedServerError, so callers that only catch
            // FeedServerError will not catch it.
            throw new IllegalStateException("Sketch must have ID or UUID to be published");
        }
    }

    /**
     * Exports the local preview to a temporary cache file, uploads it through RemoteStorage and
     * returns the key from putResource. The finally block removes the temporary file whether the
     * upload succeeds or fails.
     */
    private String uploadPreview(SketchMetadata sketch, String token)
            throws FeedServerError, IOException, ContainerError, InvalidTokenError {
        File preview = null;
        try {
            // The sketch id in the file-name prefix only helps tell files apart; createTempFile
            // adds a unique suffix, so concurrent uploads of one sketch do not collide.
            preview = File.createTempFile(
                    "preview-upload-" + sketch.getId(), null, mContext.getCacheDir());
            LocalStorage.getInstance(mContext).exportPreview(sketch.getId(), preview);
            RemoteStorage storage = new RemoteStorage(token);
            return storage.putResource(preview);
        } finally {
            FileUtils.deleteQuietly(preview);
        }
    }

    /**
     * Publishes a sketch that already exists on the server by UUID, with the version as a
     * precondition. A 412 reply, HTTP's "Precondition Failed", sends it down the full upload path
     * instead.
     */
    private FeedItem publishSyncedSketch(SketchMetadata sketch, String userId,
            String title, boolean allowEdits, boolean allowImageExport, String token)
            throws InvalidTokenError, FeedServerError {
        try {
            // The preview is uploaded before the publish request, so after a 412 fallback it may
            // be uploaded a second time by the unsynced path.
            String previewKey = uploadPreview(sketch, token);
            HttpApiRequest req = new StorageApiRequest(
                    Method.POST, "users/" + userId + "/publishes", token);
            // If-Match carries the local version number; the server answers 412 when it no longer
            // matches its copy.
            req.addHeader("If-Match", String.valueOf(sketch.getVersion()));
            req.addParam("sketch_id", sketch.getUuid());
            req.addParam("preview_key", previewKey);
            req.addParam("title", title);
            req.addParam("parent_id", sketch.getParentUuid());
            req.addParam("allow_edits", String.valueOf(allowEdits));
            req.addParam("allow_image_export", String.valueOf(allowImageExport));
            Response response = req.execute();
            if (response.isSuccess()) {
                return parseFeedItem(response.json);
            } else if (response.status == 412) {
                return publishUnsyncedSketch(sketch, userId, title, allowEdits, allowImageExport, token);
            } else {
                throwIfKnownError(response.json);
                throw new FeedServerError("Failed to publish synced sketch. HTTP status: " + response.status);
            }
        } catch (IOException | ContainerError | JSONException e) {
            throw new FeedServerError("Failed to publish synced sketch", e);
        }
    }

    /**
     * Uploads the sketch resources through SketchResourceUploader, then publishes them by resource
     * key. The uploader's error is checked first because a failed upload leaves no key to publish.
     */
    private FeedItem publishUnsyncedSketch(SketchMetadata sketch, String userId, String title,
            boolean allowEdits, boolean allowImageExport, String token)
            throws InvalidTokenError, FeedServerError {
        SketchResourceUploader uploader = SketchResourceUploader.getInstance(mContext);
        // The uploader may return a preview key; when it does not, a separate preview upload fills
        // the gap below.
        Upload upload = uploader.upload(sketch, token);
        if (upload.error != null) {
            throw new FeedServerError("Failed to upload to feed", upload.error);
        }
        try {
            String previewKey = upload.previewKey;
            // An empty or null preview key triggers uploadPreview, so the publish request always
            // carries a preview key.
            if (StringUtils.isEmpty(previewKey)) {
                previewKey = uploadPreview(sketch, token);
            }
            HttpApiRequest req = new StorageApiRequest(
                    Method.POST, "users/" + userId + "/publishes", token);
            req.addParam("resource_key", upload.sketchKey);
            req.addParam("preview_key", previewKey);
            req.addParam("title", title);
            req.addParam("parent_id", sketch.getParentUuid());
            req.addParam("allow_edits", String.valueOf(allowEdits));
            req.addParam("allow_image_export", String.valueOf(allowImageExport));
            Response response = req.execute();
            if (!response.isSuccess()) {
                throwIfKnownError(response.json);
                throw new FeedServerError(
                        "Failed to publish unsynced sketch. HTTP status: "
                                + response.status);
            }
            return parseFeedItem(response.json);
        } catch (IOException | ContainerError | JSONException e) {
            throw new FeedServerError("Failed to publish unsynced sketch", e);
        }
    }

    /**
     * Returns a pair of next path and total count. The next path is the server's "next" link with
     * its first four characters, the length of "api/", removed, so
     * "api/users/u1/followers?cursor=9" becomes "users/u1/followers?cursor=9", which can be given
     * straight back to a load-more method.
     */
    private static Pair<String,Integer> getPagingInfo(Response response) {
        // A missing "paging" object leaves next as null and total as -1, meaning the list has no
        // further page and no known total.
        JSONObject paging = response.json.optJSONObject("paging");
        String next = null;
        int total = -1;
        if (paging != null) {
            // optString with no default returns an empty string when "next" is absent; that value
            // skips the trimming and is returned unchanged.
            next = paging.optString("next");
            total = paging.optInt("total_count", -1);
            if (StringUtils.isNotEmpty(next)) {
                // The substring assumes at least four characters, which the non-empty check does
                // not guarantee.
                next = next.substring("api/".length(), next.length());
            }
        }
        return new Pair<String, Integer>(next, total);
    }

    /**
     * Builds a coded error from a server JSON reply, or returns null when the reply has no "code".
     * With a code present, "message" is required, and every value in "info" is read as a string
     * into the map.
     */
    private FeedServerError errorFromJson(JSONObject json) throws JSONException {
        if (json.has("code")) {
            int code = json.getInt("code");
            String errorMessage = json.getString("message");
            Map<String, String> info = new HashMap<>();
            // Example: {"code":5000,"message":"m","info":{"limit":"100"}} gives an error with code
            // 5000 and info {limit=100}.
            if (json.has("info")) {
                JSONObject extraInfo = json.getJSONObject("info");
                Iterator<String> keys = extraInfo.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = extraInfo.getString(key);
                    info.put(key, value);
                }
            }
            return new FeedServerError(errorMessage, code, info);
        }
        return null;
    }

    /**
     * Throws only when the body exists and has a "code"; otherwise it returns, and the caller
     * raises its own status-based error.
     */
    private void throwIfKnownError(JSONObject json) throws JSONException, FeedServerError {
        if (json != null) {
            FeedServerError error = errorFromJson(json);
            if (error != null) {
                throw error;
            }
        }
    }

    /**
     * Returns null when nobody is signed in; several loaders check for this to switch to the
     * simple token.
     */
    private String getToken() {
        return SyncSettingsHelper.getToken();
    }

    /**
     * Used to build the current user's own paths, such as block lists, like entries and follower
     * entries.
     */
    private String getUserId() {
        return SyncSettingsHelper.getUserId();
    }

    /**
     * Maps a FeedId to its base path. Any type not listed, for example a regular feed, uses
     * "feeds/<id>".
     */
    private String getFeedPath(FeedId feedId) {
        switch (feedId.type) {
            case HASHTAG:
                return "tags/" + feedId.id;
            case COLLAB:
                return "collabs/" + feedId.id + "/publishes";
            case LEGACY_COLLAB:
                return "collaborations/" + feedId.id + "/sketches";
            case USER:
                return "users/" + feedId.id + "/publishes";
            default:
                return "feeds/" + feedId.id;
        }
    }

    /**
     * Example: a HASHTAG feed "art" with sketch "p9" gives "tags/art/p9".
     */
    private String getFeedItemPath(FeedId feedId, String sketchId) {
        return getFeedPath(feedId) + "/" + sketchId;
    }

    /**
     * optJSONObject gives null for a non-object element, which then fails inside parseFeedItem.
     */
    private static List<FeedItem> parseFeedItems(JSONArray array) throws JSONException {
        List<FeedItem> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            result.add(parseFeedItem(array.optJSONObject(i)));
        }
        return result;
    }

    /**
     * Reads the required fields with get* calls, so any one of them missing throws JSONException
     * and fails the whole page. Optional fields fall back to null, 0 or false.
     */
    private static FeedItem parseFeedItem(JSONObject json) throws JSONException {
        long date = json.getLong("created_date");
        String id = json.getString("publish_id");
        String previewUrl = json.getString("preview_url");
        String userId = json.getString("user");
        String collabId = json.isNull("collaboration_id") ? null : json.getString("collaboration_id");
        String parentId = json.isNull("parent_id") ? null : json.getString("parent_id");
        String exportUrl = json.isNull("resource_url") ? null : json.getString("resource_url");
        long likesCount = json.getLong("likes");
        // A missing comment count becomes 0, while a missing likes count above throws.
        long commentsCount = json.optLong("comments", 0);
        String title = json.getString("title");
        // A title that arrives as the literal text "null" is turned back into a real null.
        title = "null".equals(title) ? null : title;
        int width = 0;
        int height = 0;
        boolean allowImageExport = json.optBoolean("allow_image_export", false);
        String shareUrl = json.optString("share_url", null);
        JSONObject byMe = json.optJSONObject("by_me");
        // by_me is present only on signed-in requests; without it the item is treated as not
        // liked.
        boolean like = byMe != null && byMe.optBoolean("liked");
        JSONObject previewInfo = json.optJSONObject("preview_info");
        String thumbnailUrl = null;
        if (previewInfo != null) {
            JSONArray previews = previewInfo.optJSONArray("previews");
            if (previews != null) {
                // Width and height stay 0 when there is no size object, and the thumbnail stays
                // null without a previews array or a matching entry.
                thumbnailUrl = findThumbnailUrl(previews);
            }
            JSONObject size = previewInfo.optJSONObject("size");
            // When "size" is present, both "width" and "height" are required.
            if (size != null) {
                width = size.getInt("width");
                height = size.getInt("height");
            }
        }
        return new FeedItem(id, date, previewUrl, width, height, thumbnailUrl,
                exportUrl, userId, collabId, parentId, title, shareUrl,
                commentsCount, likesCount, like, allowImageExport);
    }

    /**
     * Returns the url of the first preview whose type is "s", or null when none matches. Each
     * entry must have a "type" field.
     */
    private static String findThumbnailUrl(JSONArray json) throws JSONException {
        for (int i = 0; i < json.length(); i++) {
            JSONObject size = json.getJSONObject(i);
            if ("s".equals(size.getString("type"))) {
                return size.getString("url");
            }
        }
        return null;
    }

    /**
     * Keeps the server's order; the list is sized from the array length, so an empty "data" gives
     * an empty list.
     */
    private List<Comment> parseComments(JSONObject json) throws JSONException {
        JSONArray commentsJson = json.getJSONArray("data");
        List<Comment> result = new ArrayList<>(commentsJson.length());
        for (int i = 0; i < commentsJson.length(); i++) {
            JSONObject commentJson = commentsJson.getJSONObject(i);
            result.add(parseComment(commentJson));
        }
        return result;
    }

    /**
     * The embedded "user" object is required, which is why the comment loaders request
     * "expand=user".
     */
    private Comment parseComment(JSONObject commentJson) throws JSONException {
        String commentId = commentJson.getString("id");
        String commentText = commentJson.getString("text");
        long commentTime = commentJson.getLong("created_date");
        JSONObject userJson = commentJson.getJSONObject("user");
        User user = parseUser(userJson);
        return new Comment(commentId, commentText, user, commentTime);
    }

    /**
     * Non-object elements become null through optJSONObject and then fail in parseUser.
     */
    private static List<User> parseUsers(JSONArray usersJson) throws JSONException {
        List<User> result = new ArrayList<>();
        for (int i = 0; i < usersJson.length(); i++) {
            result.add(parseUser(usersJson.optJSONObject(i)));
        }
        return result;
    }

    /**
     * Only "id" and "mod_version" are strictly required; counters default to 0, optional texts to
     * null and flags to false.
     */
    private static User parseUser(JSONObject userJson) throws JSONException {
        String id = userJson.getString("id");
        // A null name becomes an empty display name, while a null username stays null.
        String displayName = userJson.isNull("name") ? "" : userJson.getString("name");
        String username = userJson.isNull("username") ? null : userJson.getString("username");
        String imageUrl = userJson.optString("image_url", null);
        int version = userJson.getInt("mod_version");
        int followerCount = userJson.optInt("followers", 0);
        int followingCount = userJson.optInt("following", 0);
        int sketchesCount = userJson.optInt("sketches", 0);
        int collabsCount = userJson.optInt("collaborations", 0);
        String shareUrl = userJson.optString("share_url", null);
        String description = userJson.optString("description", null);
        String status = userJson.optString("status", null);
        String gender = userJson.optString("gender", null);
        String backdropUrl = userJson.optString("backdrop_url", null);
        boolean isEditableUsername = userJson.optBoolean("username_editable", false);
        boolean isAdmin = userJson.optBoolean("show_as_admin", false);
        JSONObject byMe = userJson.optJSONObject("by_me");
        // Both flags need by_me, so on anonymous or non-by_me requests every user reads as neither
        // followed nor blocked.
        boolean isFollowed = byMe != null && byMe.optBoolean("followed");
        boolean isBlocked = byMe != null && byMe.optBoolean("blocked");
        return new User(id, displayName, username, imageUrl, version, followerCount, followingCount,
                sketchesCount, collabsCount, isFollowed, isBlocked, isAdmin, shareUrl,
                description, status, gender, backdropUrl, isEditableUsername);
    }

    /**
     * Each tag needs both "name" and "count", so a search made without include=count would throw
     * here.
     */
    private List<Hashtag> parseTags(JSONObject json) throws JSONException {
        JSONArray dataJson = json.getJSONArray("data");
        List<Hashtag> result = new ArrayList<>(dataJson.length());
        for (int i = 0; i < dataJson.length(); i++) {
            JSONObject tagJson = dataJson.getJSONObject(i);
            Hashtag tag = new Hashtag(
                    tagJson.getString("name"), tagJson.getLong("count"));
            result.add(tag);
        }
        return result;
    }

    /**
     * Parses each element of "data" with parseCollab, in server order.
     */
    private List<Collab> parseCollabs(JSONObject json) throws JSONException {
        JSONArray dataJson = json.getJSONArray("data");
        List<Collab> result = new ArrayList<>(dataJson.length());
        for (int i = 0; i < dataJson.length(); i++) {
            JSONObject collabJson = dataJson.getJSONObject(i);
            result.add(parseCollab(collabJson));
        }
        return result;
    }

    /**
     * Unlike parseFeedItem, nearly every field is required here, including "followed" and
     * "first_publish_id".
     */
    private Collab parseCollab(JSONObject collabJson) throws JSONException {
        String id = collabJson.getString("collab_id");
        long createdDate = collabJson.getLong("created_date");
        String previewUrl = collabJson.getString("preview_url");
        String shareUrl = collabJson.getString("share_url");
        String userId = collabJson.getString("user");
        int publishesCount = collabJson.getInt("publishes");
        int usersCount = collabJson.getInt("users");
        boolean followed = collabJson.getBoolean("followed");
        boolean isLegacy = collabJson.optBoolean("legacy", false);
        // Without a default, optString yields an empty string rather than null when "resource_url"
        // is absent.
        String legacyUrl = collabJson.optString("resource_url");
        String firstPublishId = collabJson.getString("first_publish_id");
        // The owner is normalised to null when the server sends an empty string or the literal
        // text "null".
        userId = StringUtils.isEmpty(userId) || userId.equals("null") ? null : userId;
        return new Collab(id, createdDate, previewUrl, shareUrl, userId,
                publishesCount, usersCount, followed, isLegacy, legacyUrl, firstPublishId);
    }

    /**
     * Checked error for every failure reported by these calls. getErrorCode separates the server's
     * coded errors from local and status failures, which use EC_UNKNOWN.
     */
    public static class FeedServerError extends Exception {
        /**
         * The -1 value marks errors built without a server code, from the message-only and cause
         * constructors.
         */
        public static final int EC_UNKNOWN = -1;
        public static final int EC_USER_IS_BLOCKED = 403;
        public static final int EC_FOLLOW_LIMIT_REACHED = 5000;
        private static final long serialVersionUID = 1L;

        /**
         * Holds the code from the reply's "code" field when built by errorFromJson, and EC_UNKNOWN
         * otherwise.
         */
        private final int mCode;
        private final Map<String, String> mInfo;

        public FeedServerError(String message) {
            super(message);
            mCode = EC_UNKNOWN;
            mInfo = Collections.emptyMap();
        }

        public FeedServerError(String message, Throwable cause) {
            super(message, cause);
            mCode = EC_UNKNOWN;
            mInfo = Collections.emptyMap();
        }

        /**
         * Used by errorFromJson; info is stored as given, never null on that path, while the other
         * constructors use an empty map.
         */
        public FeedServerError(String message, int code, Map<String,String> info) {
            super(message);
            mCode = code;
            mInfo = info;
        }

        public int getErrorCode() {
            return mCode;
        }

        public Map<String, String> getAdditionalInfo() {
            return mInfo;
        }
    }
}
