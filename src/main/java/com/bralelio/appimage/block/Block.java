/*
 * Starts block or unblock requests for a user through the feed client and reports each started
 * request to analytics. Both public entry points go through one shared helper. The helper returns
 * null for an empty id or an offline device. Otherwise it attaches the caller's listener to the
 * returned future and hands that future back.
 */
package com.bralelio.appimage.block;

import android.content.Context;

import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.feed.FeedClient;
import com.bralelio.appimage.utils.Network;
import com.bralelio.appimage.utils.SketchFuture;
import com.bralelio.appimage.utils.StringUtils;

public class Block {

    public enum Type {

        NONE, BLOCK, UNBLOCK;

        public int getId() {
            return ordinal();
        }

        /**
         * Maps a stored ordinal back to a Type; any value at or past the number of constants (3
         * here) falls back to NONE instead of throwing.
         */
        public static Type getType(int ordinal) {
            if (ordinal >= values().length) {
                return NONE;
            }
            return values()[ordinal];
        }
    }

    public static SketchFuture<Boolean> blockUser(Context context, String userId,
                                                  SketchFuture.ResultListener<Boolean> resultListener) {
        return handleUserBlock(context, userId, resultListener, Type.BLOCK);
    }

    public static SketchFuture<Boolean> unblockUser(Context context, String userId,
                                                    SketchFuture.ResultListener<Boolean> resultListener) {
        return handleUserBlock(context, userId, resultListener, Type.UNBLOCK);
    }

    private static SketchFuture<Boolean> handleUserBlock(Context context, String userId,
                                                         SketchFuture.ResultListener<Boolean> resultListener,
                                                         Type type) {
        // Null means no request was started, so callers must check it before using the future;
        // NONE is refused because it names no server call.
        if (StringUtils.isEmpty(userId) || type == Type.NONE) {
            return null;
        }

        if (!Network.isAvailable(context)) {
            Network.showNotAvailableToast(context);
            return null;
        }

        SketchFuture<Boolean> future;
        if (type == Type.BLOCK) {
            future = FeedClient.get().blockUser(userId);
        } else {
            future = FeedClient.get().unblockUser(userId);
        }
        future.then(resultListener);
        // The event is sent as soon as the request is started, not when it succeeds, so it counts
        // attempts.
        Analytics.sendEvent("block", type == Type.BLOCK ? "block_user" : "unblock_user");

        return future;
    }
}
