/*
 * Calls RemoteFeedServer directly, without screens, while StandInBackend.useAccount switches the
 * account that requests act as. One RemoteFeedServer instance per test serves every account. The
 * tests cover publishing, global and followed feeds, likes and comments, and errors for a blocked
 * user. A last test covers follower paging with the backend's page size set to 1.
 */
package com.bralelio.appimage.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.bralelio.appimage.StandInBackend;
import com.bralelio.appimage.collaboration.CollabServer.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class RemoteFeedServerTest {

    /**
     * Feed ids for the global feed and the followed users' feed.
     */
    private static final FeedId GLOBAL = new FeedId(FeedId.FeedType.FEED, "global");
    private static final FeedId MY = new FeedId(FeedId.FeedType.FEED, "my");

    /**
     * Linear search by id; null when the item is not in the loaded page.
     */
    private static FeedItem find(PagedList<FeedItem> items, String id) {
        for (FeedItem item : items) {
            if (item.id.equals(id)) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void publishListLikeAndComment() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RemoteFeedServer server = new RemoteFeedServer(context);
        String[] ann = StandInBackend.useAccount("feed-ann");
        // With these arguments the new item must carry a collaboration id.
        FeedItem item = server.publishSketch(StandInBackend.localSketch(context, "<sketch/>"),
                "Sunset #sky", true, false);
        assertNotNull(item.collabId);

        // As bob, the item is in the global feed, but it appears in MY only after he follows ann.
        StandInBackend.useAccount("feed-bob");
        assertNotNull(find(server.loadFeed(GLOBAL), item.id));
        assertNull(find(server.loadFeed(MY), item.id));
        server.followUser(ann[1]);
        assertNotNull(find(server.loadFeed(MY), item.id));

        // Like, comment and read use three different feed ids for the same item, and all three
        // reach it.
        server.likeInFeed(GLOBAL, item.id);
        server.postCommentFeedItem(new FeedId(FeedId.FeedType.HASHTAG, "sky"), item.id, "Nice!");
        FeedItem seen = server.loadFeedSketch(new FeedId(FeedId.FeedType.USER, ann[1]), item.id);
        assertTrue(seen.likedByMe);
        assertEquals(1, seen.likeCount);
        assertEquals(1, seen.commentCount);
        PagedList<Comment> comments = server.loadCommentsFeedItem(GLOBAL, item.id);
        assertEquals("Nice!", comments.get(0).text);
        // A single comment gives a total count of 1.
        assertEquals(1, comments.getTotalCount());
    }

    @Test
    public void blockedUserCanNeitherLikeNorFollow() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RemoteFeedServer server = new RemoteFeedServer(context);
        String[] bob = StandInBackend.useAccount("block-bob");
        // ann is the current account after this line, so the publish and the block are hers.
        String[] ann = StandInBackend.useAccount("block-ann");
        FeedItem item = server.publishSketch(StandInBackend.localSketch(context, "<sketch/>"),
                null, false, false);
        server.blockUser(bob[1]);

        // Back as bob, liking and following ann must each throw FeedServerError with
        // EC_USER_IS_BLOCKED; fail() runs if either succeeds.
        StandInBackend.useAccount("block-bob");
        try {
            server.likeInFeed(GLOBAL, item.id);
            fail();
        } catch (RemoteFeedServer.FeedServerError e) {
            assertEquals(RemoteFeedServer.FeedServerError.EC_USER_IS_BLOCKED, e.getErrorCode());
        }
        try {
            server.followUser(ann[1]);
            fail();
        } catch (RemoteFeedServer.FeedServerError e) {
            assertEquals(RemoteFeedServer.FeedServerError.EC_USER_IS_BLOCKED, e.getErrorCode());
        }
    }

    @Test
    public void followersComePageByPage() throws Exception {
        RemoteFeedServer server = new RemoteFeedServer(RuntimeEnvironment.getApplication());
        String[] ann = StandInBackend.signIn("paged-ann");
        for (String follower : new String[]{"paged-bob", "paged-cid"}) {
            StandInBackend.useAccount(follower);
            server.followUser(ann[1]);
        }
        // The page size is set after the follows, so the two followers split into two pages of
        // one.
        StandIn backend = StandInBackend.start();
        backend.pageSize = 1;
        try {
            PagedList<User> first = server.loadFollowers(ann[1]);
            PagedList<User> second = server.loadMoreFollows(first.getNextToken());
            assertEquals(2, first.getTotalCount());
            assertEquals(1, second.size());
            // The second page's next token is empty, which marks the last page.
            assertTrue(second.getNextToken().isEmpty());
            assertTrue(!first.get(0).id.equals(second.get(0).id));
        } finally {
            // Restores the page size of 20 that other tests rely on.
            backend.pageSize = 20;
        }
    }
}
