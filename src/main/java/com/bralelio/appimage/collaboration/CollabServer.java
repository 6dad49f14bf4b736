/*
 * Defines the calls the collaboration code makes to the collaboration server: creating collabs,
 * publishing, loading and paging sketches, following users, liking collabs, loading and updating
 * user profiles, and reporting. It also defines the types those calls use. LoadUserOptions is a
 * set of bit flags that are OR-ed into loadUser's options argument, CachePolicy selects cache use
 * for loadUser, and CollabServerError is the checked failure for follow and like calls.
 * Collaboration is a mutable record keyed by a final id. User is a serializable value whose with*
 * methods return altered copies.
 */
package com.bralelio.appimage.collaboration;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Pair;

import com.bralelio.appimage.feed.PagedList;
import com.bralelio.appimage.model.SketchMetadata;
import com.bralelio.appimage.utils.HttpUtils;
import com.bralelio.appimage.utils.InvalidTokenError;
import com.bralelio.appimage.utils.StringUtils;

import java.io.Serializable;
import java.util.List;

/**
 * Interface for creating, updating and retrieving SketchMetadata items from the collaboration
 * server.
 */
public interface CollabServer {
    /**
     * For use with loadUser
     */
    interface LoadUserOptions {
        /**
         * Each constant is a distinct bit, so options combine with |. For example, FOLLOW |
         * PROFILE = 0x05, and all four flags together give 0x0F.
         */
        int FOLLOW = 0x01;
        int SKETCHES = 0x02;
        int PROFILE = 0x04;
        int COLLABORATIONS = 0x08;
    }
    /**
     * Checked exception thrown by follow, unfollow, like and unlike, alongside InvalidTokenError.
     */
    class CollabServerError extends Exception {
        /**
         * Exception is Serializable, so a fixed serialVersionUID is declared.
         */
        private static final long serialVersionUID = 1L;

        public CollabServerError(String message) {
            super(message);
        }

        public CollabServerError(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Only id is fixed at construction; every other field is public and mutable and is filled in
     * after the object is created.
     */
    class Collaboration {
        public final String id;

        public long rowId;
        public long createdDate;
        public long modifiedDate;
        public long likeCount;

        public boolean viewed;
        public Uri shareUri;
        public String previewKey;
        public boolean likedByMe;
        public boolean followedByMe;
        public String resourceUrl;
        public String sketchId;
        public String creator;
        public int sketchCount;
        public Uri previewUri;

        public List<SketchMetadata> sketches;

        public Collaboration(String id) {
            this.id = id;
        }

        @Override
        public String toString() {
            // Builds a labelled one-line dump of the scalar fields; previewUri and the sketches
            // list are not included.
            return "UID=" + id +
                    "LID=" + rowId +
                    " Created=" + createdDate +
                    " Mod=" + modifiedDate +
                    " Like=" + likeCount +
                    " Viewed=" + viewed +
                    " Share=" + shareUri +
                    " Preview=" + previewKey +
                    " LikedByMe=" + likedByMe +
                    " FollowedByMe=" + followedByMe +
                    " ResourceUrl=" + resourceUrl +
                    " SketchId=" + sketchId +
                    " Creator=" + creator +
                    " SketchCount=" + sketchCount;
        }
    }

    /**
     * Passed to loadUser to choose how the cache is used for that call.
     */
    enum CachePolicy {
        USE_CACHE,
        USE_CACHE_ONLY,
        NO_CACHE
    }

    /**
     * Handed to create and addSketch along with a progress listener.
     */
    interface IsCancelledCallback {
        boolean isPublishCancelled();
    }

    /**
     * Used for creating a collaboration.
     *
     * @param sketchMetadata The metadata of the new collab
     * @return The new collaboration
     */
    Collaboration create(SketchMetadata sketchMetadata, HttpUtils.Progress progress,
                         IsCancelledCallback isCancelled);

    /**
     * Used for retrieving sketches.
     *
     * @param id The id of the collaboration
     * @param sketchId The id of the sketch to retrieve
     * @return The SketchMetadata of the specified sketch and collab
     */
    SketchMetadata loadSketch(String id, String sketchId);

    /**
     * Used for loading a page of sketches in a collaboration.
     *
     * @param collabId The id of the collaboration
     * @return An paged list of metadata of the specified collaboration and sketches
     */
    PagedList<SketchMetadata> loadSketches(String collabId);

    /**
     * Used for loading a page of sketches in a collaboration.
     *
     * @param collabId The id of the collaboration
     * @return An paged list of metadata of the specified collaboration and sketches
     */
    PagedList<SketchMetadata> loadMoreItems(String collabId);

    /**
     * Used for publishing sketches.
     *
     * @param sketchMetadata The sketch metadata to publish
     * @return The metadata of the newly published sketch
     */
    SketchMetadata addSketch(SketchMetadata sketchMetadata,
                             HttpUtils.Progress progress, IsCancelledCallback isCancelled);

    /**
     * Used to follow another user.
     */
    void follow(String userId) throws CollabServerError, InvalidTokenError;

    /**
     * Used to unfollow a user.
     */
    void unfollow(String userId) throws CollabServerError, InvalidTokenError;

    boolean isFollowing(String userId);

    /**
     * Used to like a collaboration.
     * @param collabId The id of collaboration to like
     */
    void like(String collabId, String viralLoopCollabId) throws InvalidTokenError, CollabServerError;

    /**
     * Used to unlike a collaboration.
     * @param collabId The id of collaboration to unlike
     */
    void unlike(String collabId, String viralLoopCollabId) throws InvalidTokenError, CollabServerError;

    /**
     * canUseCache lets the caller allow or refuse a cached answer for this load.
     */
    Collaboration load(String sketchId, boolean canUseCache);

    boolean delete(String id, String sketchId);

    /**
     * Serializable, so a User can be stored or passed whole. Most fields are final, but
     * nbrFollowers, nbrCollaborations and followed can be changed in place.
     */
    class User implements Serializable {
        /**
         * Version marker given to a User made by the no-argument constructor.
         */
        public static final int INVALID_VERSION = -1;

        public final String id;
        public final String name;
        public final String userName;
        public final String thumbUrl;
        public final int version;
        public int nbrFollowers;
        public final int nbrFollowing;
        public final int nbrSketches;
        public int nbrCollaborations;
        public boolean followed;
        public final boolean blocked;
        public final boolean showAsAdmin;
        public final String shareUrl;
        public final String description;
        public final String status;
        public final String gender;
        public final String backdropUrl;
        public final boolean usernameEditable;

        /**
         * Gives a placeholder user: every string null, every count 0, every flag false and version
         * INVALID_VERSION.
         */
        public User() {
            this(null, null, null, null, INVALID_VERSION, 0, 0, 0, 0, false, false, false, null, null, null, null, null, false);
        }

        /**
         * Arguments are positional, and showAsAdmin comes before shareUrl; swapping same-typed
         * arguments here compiles without error but stores values in the wrong fields.
         */
        public User(String id, String name, String userName, String thumbUrl, int version, int nbrFollowers, int nbrFollowing, int nbrSketches,
                    int nbrCollaborations, boolean followed, boolean blocked, boolean showAsAdmin, String shareUrl,
                    String description, String status, String gender,
                    String backdropUrl, boolean usernameEditable) {
            this.id = id;
            this.name = name;
            this.userName = userName;
            this.thumbUrl = thumbUrl;
            this.version = version;
            this.nbrFollowers = nbrFollowers;
            this.nbrFollowing = nbrFollowing;
            this.nbrSketches = nbrSketches;
            this.nbrCollaborations = nbrCollaborations;
            this.followed = followed;
            this.blocked = blocked;
            this.shareUrl = shareUrl;
            this.showAsAdmin = showAsAdmin;
            this.description = description;
            this.status = status;
            this.gender = gender;
            this.backdropUrl = backdropUrl;
            this.usernameEditable = usernameEditable;
        }

        /**
         * Returns a copy that differs only in blocked; this instance is not changed.
         */
        public User withBlock(boolean blocked) {
            return new User(id, name, userName, thumbUrl, version, nbrFollowers, nbrFollowing, nbrSketches,
                    nbrCollaborations, followed, blocked, showAsAdmin, shareUrl, description, status, gender, backdropUrl, usernameEditable);
        }

        /**
         * Changes both the flag and the count in one copy. For example, withFollowers(true, 11) on
         * a user with 10 followers returns a copy with followed true and nbrFollowers 11, with
         * every other field the same.
         */
        public User withFollowers(boolean followed, int followers) {
            return new User(id, name, userName, thumbUrl, version, followers, nbrFollowing, nbrSketches,
                    nbrCollaborations, followed, blocked, showAsAdmin, shareUrl, description, status, gender, backdropUrl, usernameEditable);
        }

        /**
         * Copy that differs only in backdropUrl.
         */
        public User withBackdrop(String newBackdropUrl) {
            return new User(id, name, userName, thumbUrl, version, nbrFollowers, nbrFollowing, nbrSketches,
                    nbrCollaborations, followed, blocked, showAsAdmin, shareUrl, description, status, gender,
                    newBackdropUrl, usernameEditable);
        }

        /**
         * Copy that differs only in thumbUrl.
         */
        public User withThumbnail(String newThumb) {
            return new User(id, name, userName, newThumb, version, nbrFollowers, nbrFollowing, nbrSketches,
                    nbrCollaborations, followed, blocked, showAsAdmin, shareUrl, description, status, gender,
                    backdropUrl, usernameEditable);
        }

        public String getUIUserName() {
            return (StringUtils.isEmpty(userName) ? "" : "@" + userName);
        }

        @Override
        public String toString() {
            return "ID = " + id + " Name = " + name + "userName = " + userName + " Thumb = " + thumbUrl +
                    " Version = " + Integer.toString(version) + " Followers = " + nbrFollowers +
                    " Following = " + nbrFollowing + "Sketches = " + nbrSketches +
                    " Collaborations = " + nbrCollaborations + " Followed = " + followed +
                    " Blocked = " + blocked + " ShowAsAdmin = " + showAsAdmin +
                    " ShareUrl = " + shareUrl + " Description = " + description +
                    " Status = " + status + " Gender = " + gender + " BackdropUrl = " + backdropUrl +
                    " UsernameEditable = " + usernameEditable;
        }

        /**
         * Compares every field, including the mutable nbrFollowers, nbrCollaborations and
         * followed. Two null strings count as equal, and a null never equals a non-null value.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            User user = (User) o;

            if (version != user.version) return false;
            if (id != null ? !id.equals(user.id) : user.id != null) return false;
            if (name != null ? !name.equals(user.name) : user.name != null) return false;
            if (userName != null ? !userName.equals(user.userName) : user.userName != null)
                return false;
            if (thumbUrl != null ? !thumbUrl.equals(user.thumbUrl) : user.thumbUrl != null)
                return false;
            if (nbrFollowers != user.nbrFollowers) return false;
            if (nbrFollowing != user.nbrFollowing) return false;
            if (nbrSketches != user.nbrSketches) return false;
            if (nbrCollaborations != user.nbrCollaborations) return false;
            if (followed != user.followed) return false;
            if (blocked != user.blocked) return false;
            if (showAsAdmin != user.showAsAdmin) return false;
            if (shareUrl != null ? !shareUrl.equals(user.shareUrl) : user.shareUrl != null)
                return false;
            if (description != null ? !description.equals(user.description) : user.description != null)
                return false;
            if (status != null ? !status.equals(user.status) : user.status != null)
                return false;
            if (gender != null ? !gender.equals(user.gender) : user.gender != null)
                return false;
            if (backdropUrl != null ? !backdropUrl.equals(user.backdropUrl) : user.backdropUrl != null)
                return false;
            return usernameEditable == user.usernameEditable;
        }

        @Override
        public int hashCode() {
            // Combines the same fields as equals with the usual multiplier of 31, so equal users
            // hash alike; a null string adds 0 and a boolean adds 1 or 0. Because the mutable
            // fields are included, changing one alters the hash of a user already stored in a hash
            // set or map.
            int result = id != null ? id.hashCode() : 0;
            result = 31 * result + (name != null ? name.hashCode() : 0);
            result = 31 * result + (userName != null ? userName.hashCode() : 0);
            result = 31 * result + (thumbUrl != null ? thumbUrl.hashCode() : 0);
            result = 31 * result + version;
            result = 31 * result + nbrFollowers;
            result = 31 * result + nbrFollowing;
            result = 31 * result + nbrSketches;
            result = 31 * result + nbrCollaborations;
            result = 31 * result + (followed ? 1 : 0);
            result = 31 * result + (blocked ? 1 : 0);
            result = 31 * result + (showAsAdmin ? 1 : 0);
            result = 31 * result + (shareUrl != null ? shareUrl.hashCode() : 0);
            result = 31 * result + (description != null ? description.hashCode() : 0);
            result = 31 * result + (status != null ? status.hashCode() : 0);
            result = 31 * result + (gender != null ? gender.hashCode() : 0);
            result = 31 * result + (backdropUrl != null ? backdropUrl.hashCode() : 0);
            result = 31 * result + (usernameEditable ? 1 : 0);
            return result;
        }
    }

    /**
     * options is an OR of LoadUserOptions flags, and cachePolicy picks one of the CachePolicy
     * values.
     */
    User loadUser(final String id, CachePolicy cachePolicy, int options);

    void preloadUsers(List<String> userIds);

    Pair<SketchMetadata, User> loadPublicInvite(String id);

    /**
     * Besides InvalidTokenError, this can throw InvalidUsernameException, so callers changing the
     * username must handle both.
     */
    boolean updateUserInfo(String userId, String username, String usernameDisplay, String description, String status, String gender, Bitmap userThumb, Bitmap userBackdrop) throws InvalidTokenError, InvalidUsernameException;

    boolean updateUserEmail(String id, String email) throws InvalidTokenError;

    boolean validateUsername(String username) throws InvalidTokenError;

    boolean report(String reason, String id, String userComment, String userEmail, String userSketchId) throws InvalidTokenError;
}
