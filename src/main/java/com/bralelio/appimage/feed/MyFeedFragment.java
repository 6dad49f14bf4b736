/*
 * Shows the feed as sketch cards and puts publishes from FeedPublisher that are still running, or
 * are done but not yet in the feed, at the top. onLoadFinished keeps the loaded page in mAllItems,
 * asks the server for the names of tagged users it doesn't know yet, and gives the items to the
 * adapter. updateAdapter then builds a new list with the pending publishes first. Between onStart
 * and onStop a publish listener rebuilds that list on each transfer update and reloads the feed
 * when a transfer finishes. Likes are shown at once and then set back if the server call fails.
 */
package com.bralelio.appimage.feed;

import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.bralelio.appimage.R;
import com.bralelio.appimage.collaboration.CollabActivity;
import com.bralelio.appimage.collaboration.CollabServer;
import com.bralelio.appimage.login.ActivityWrapper;
import com.bralelio.appimage.login.Auth;
import com.bralelio.appimage.model.SketchMetadata;
import com.bralelio.appimage.preview.FeedPreviewSketchItem;
import com.bralelio.appimage.profile.ProfileActivity;
import com.bralelio.appimage.ui.CardImageView;
import com.bralelio.appimage.utils.Transferrer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class MyFeedFragment extends FeedFragment {

  /**
   * Passed when opening the comments activity; onActivityResult lets Auth handle a result first
   * and sends it to super only if Auth doesn't.
   */
  private static final int COMMENT_REQUEST_CODE = 50;

  /**
   * Holds only the loaded page; updateAdapter builds a separate merged list, so pending publishes
   * are never stored here.
   */
  private final List<FeedBaseItem> mAllItems = new ArrayList<>();
  /**
   * Buffers reused by getLocationOnScreen; index 0 is x and index 1 is y.
   */
  private final int[] mPreviewPos = new int[2];
  private final int[] mParentPos = new int[2];
  /**
   * Sorted by name ignoring case, so two users whose names differ only in case count as one entry;
   * the ids kept here are left out of later name lookups.
   */
  private final TreeSet<CollabServer.User> mMentionedUsers =
      new TreeSet<>((CollabServer.User u1, CollabServer.User u2) -> u1.name.compareToIgnoreCase(u2.name));
  private SketchCardAdapter mSketchCardAdapter;

  private final Transferrer.TransferListener<FeedPublisher.Publish> mPublishListener =
      new Transferrer.TransferListener<FeedPublisher.Publish>() {
        @Override
        public void onTransferUpdated(FeedPublisher.Publish publish) {
          updateAdapter();
        }

        @Override
        public void onTransferFinished(FeedPublisher.Publish publish) {
          updateAdapter();
          resetFocusPosition();
          // Loader 0 is taken to be the feed loader; the cast goes through Object because the
          // generic Loader returned here can't be cast straight to FeedItemLoader.
          FeedItemLoader loader =
              (FeedItemLoader) (Object) getLoaderManager().getLoader(0);
          // The reload brings the published item back from the server; getPendingFeedItems then
          // drops the completed publish because its id is already in the feed.
          loader.forceRefresh();
        }
      };

  @Override
  public void onLoadFinished(Loader<List<FeedItem>> loader, List<FeedItem> data) {
    // There can occasionally be duplicates between the pending feed items
    // and the first page of results, so remember everything and dedupe when
    // we create the final list
    mAllItems.clear();
    if (data != null) {
      mAllItems.addAll(data);
    }

    Set<String> newIds = new HashSet<>();
    if (data != null) {
      for (FeedItem item : data) {
        // Gathers the ids of users tagged in each title; the set removes repeats across items.
        newIds.addAll(TagUtils.parseUserTags(item.title));
      }

      // Remove any known userIds and we'll only load names for ones we
      // don't have
      for (CollabServer.User user : mMentionedUsers) {
        if (!TextUtils.isEmpty(user.id)) {
          newIds.remove(user.id);
        }
      }
    }

    // Load the unknown mentioned users in one bulk request.
    if (newIds.size() > 0) {
      FeedClient.get().getUsers(newIds).then(users -> {
        // The reply can arrive after the fragment has been detached, when the adapter must not be
        // touched.
        if (!isAdded()) {
          return;
        }

        if (users == null) {
          return;
        }
        for (CollabServer.User user : users) {
          if (user.name != null) {
            mMentionedUsers.add(user);
          }
        }
        // Passes the whole set, old users and new ones.
        mSketchCardAdapter.setUsers(mMentionedUsers);
      });
    }

    // Sets the plain loaded list first; updateAdapter replaces it with a merged list only when
    // some publish is pending.
    mSketchCardAdapter.setItems(mAllItems);
    updateAdapter();

    updateUI();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (!Auth.onActivityResult(ActivityWrapper.of(this), requestCode, resultCode, data)) {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  protected SketchCardAdapter createAdapter() {
    mSketchCardAdapter = new SketchCardAdapter(getActivity());
    mSketchCardAdapter.setOnItemClickListener(mSketchCardListener);

    // In landscape, limit the card width relative to the screen height
    Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE))
        .getDefaultDisplay();
    DisplayMetrics metrics = new DisplayMetrics();
    display.getMetrics(metrics);
    if (metrics.widthPixels > metrics.heightPixels) {
      // Example: a 1920x1080 landscape screen gets cards 1080 * 4 / 5 = 864 px wide; portrait
      // keeps the adapter's default width.
      mSketchCardAdapter.setCardWidth(metrics.heightPixels * 4 / 5);
    }
    return mSketchCardAdapter;
  }

  @Override
  protected boolean hasEdgeDecoration() {
    return false;
  }

  @Override
  protected String getEmptyText() {
    return getString(R.string.my_feed_no_follows);
  }

  @SuppressWarnings("ConstantConditions")
  private List<FeedItem> getPendingFeedItems(List<FeedBaseItem> feedItems) {
    List<FeedItem> pendingFeedItems = new ArrayList<>();
    FeedPublisher publisher = FeedPublisher.getInstance(getActivity());
    for (FeedPublisher.Publish publish : publisher.getAll()) {
      SketchMetadata meta = publish.getMeta();
      // The placeholder id "pending-publish-" + meta id keeps it apart from server items; both
      // image URLs are the local thumbnail, and the other fields are null, zero or false.
      if (publish.inProgress() && meta != null) {
        // Publish still in progress, render a placeholder
        String imageUrl = meta.getThumbUri().toString();
        pendingFeedItems.add(new FeedItem("pending-publish-" + meta.getId(),
            -1L, imageUrl, 0, 0,
            imageUrl, null, null, null,
            null, null, null, 0L, 0L, false, false));
      } else if (publish.isCompleted()) {
        // Publish is completed, render as a normal feed item if it's not
        // already in the feed
        FeedItem item = publish.getFeedItem();
        // A completed publish already in the loaded feed is skipped, so it is not shown twice.
        if (findItem(feedItems, item.id) == null) {
          pendingFeedItems.add(item);
        }
      }
    }

    // Reverse the order returned by the publisher
    Collections.reverse(pendingFeedItems);
    return pendingFeedItems;
  }

  /**
   * Linear scan that skips entries that aren't FeedItems and returns the first one with a matching
   * id, or null; id must not be null, since equals is called on it.
   */
  public static FeedItem findItem(List<FeedBaseItem> list, String id) {
    for (int i=0; i<list.size(); i++) {
      FeedBaseItem feedItem = list.get(i);
      if (feedItem instanceof FeedItem) {
        FeedItem item = (FeedItem) feedItem;
        if (id.equals(item.id)) {
          return item;
        }
      }
    }
    return null;
  }

  @Override
  public void onStart() {
    super.onStart();
    FeedPublisher publisher = FeedPublisher.getInstance(getActivity());
    // The listener is added before updateAdapter, so transfer changes during start also refresh
    // the list.
    publisher.addListener(mPublishListener);
    updateAdapter();
    publisher.purge();
  }

  private void updateAdapter() {
    List<FeedItem> pendingItems = getPendingFeedItems(mAllItems);
    // With nothing pending the adapter keeps the list it already has, normally the one set in
    // onLoadFinished.
    if (!pendingItems.isEmpty()) {
      ArrayList<FeedBaseItem> feedItems = new ArrayList<>();
      feedItems.addAll(pendingItems);
      feedItems.addAll(mAllItems);
      mSketchCardAdapter.setItems(feedItems);
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    FeedPublisher publisher = FeedPublisher.getInstance(getActivity());
    // Pairs with onStart, so no adapter updates reach the fragment while it is stopped.
    publisher.removeListener(mPublishListener);
  }

  private final SketchCardAdapter.SketchCardListener mSketchCardListener =
      new SketchCardAdapter.SketchCardListener() {
          @Override
          public void onLikeClick(SketchCardAdapter.CardViewHolder holder) {
            // Runs doLikeFeedItem once the user is signed in through Auth.withLogin.
            Auth.withLogin(ActivityWrapper.of(MyFeedFragment.this),
                () -> doLikeFeedItem(holder),
                "my_feed_like_unlike");
          }

          @Override
          public void onLikeCountClick(SketchCardAdapter.CardViewHolder holder) {
            Intent intent = new Intent(getActivity(), LikesActivity.class);
            intent.putExtra("feed_item_id", holder.feedItem.id);
            intent.putExtra("feed_id", mFeedId);
            startActivity(intent);
          }

          @Override
          public void onCommentClick(SketchCardAdapter.CardViewHolder holder) {
            launchComments(holder.feedItem, true);
          }

          @Override
          public void onCommentCountClick(SketchCardAdapter.CardViewHolder holder) {
            launchComments(holder.feedItem, false);
          }

          @Override
          public void onProfileClick(SketchCardAdapter.CardViewHolder holder) {
            Intent intent = new Intent(getActivity(), ProfileActivity.class);
            intent.putExtra("user_id", holder.feedItem.userId);
            startActivity(intent);
            getHandler().getAnalyticsLogger().profileClickAction();
          }

          @Override
          public void onHashtagClick(SketchCardAdapter.CardViewHolder holder, String hashtag) {
            TagUtils.launchHashtagActivity(getActivity(), hashtag);
            getHandler().getAnalyticsLogger().hashtagClickAction();
          }

          @Override
          public void onUserTagClick(SketchCardAdapter.CardViewHolder holder,
                                     CollabServer.User user) {
            TagUtils.launchUserActivity(getActivity(), user.id);
            getHandler().getAnalyticsLogger().userTagClickAction();
          }

          @Override
          public void onCollabClick(SketchCardAdapter.CardViewHolder holder) {
            Intent intent = new Intent(getActivity(), CollabActivity.class);
            intent.putExtra("collaboration_id", holder.feedItem.collabId);
            intent.putExtra("collaboration_type", FeedId.FeedType.COLLAB);
            startActivity(intent);
          }

          @Override
          public void onPreviewClick(SketchCardAdapter.CardViewHolder holder) {
            startFeedPreviewActivity(holder.feedItem.id);
          }

          // Flips the like at once, marks the holder as pending, then settles it when the server
          // answers; a failure shows a toast and restores likedByMe.
          private void doLikeFeedItem(SketchCardAdapter.CardViewHolder holder) {
            final Context context = getActivity();
            if (context == null) {
              return;
            }
            final String feedItemId = holder.feedItem.id;
            final boolean initialLikeState = holder.feedItem.likedByMe;

            // Optimistic operation, don't block the user if there's a failure on the server
            final FeedItem item = holder.feedItem;
            // Example: likeCount 10 and not liked becomes 11 and liked; liked with 10 becomes 9.
            holder.feedItem.likeCount += initialLikeState ? -1L : 1L;
            holder.feedItem.likedByMe = !initialLikeState;
            holder.likePending = true;
            holder.updateLikeState();
            getHandler().getAnalyticsLogger().likeAction(!initialLikeState);

            // Only clear the pending state if the holder still shows the same item
            Runnable onComplete = () -> {
              // The holder may have been recycled for another item by the time the request
              // finishes, so its pending flag is cleared only if the id still matches.
              if (holder.feedItem.id.equals(feedItemId)) {
                holder.likePending = false;
                holder.updateLikeState();
              }
            };

            if (initialLikeState) {
              FeedClient.get().unlike(mFeedId, holder.feedItem.id).then(result -> {
                item.likeCount += 1L;
                // A null result or false counts as a failure, and the sketch is marked as liked
                // again.
                if (result == null || !result) {
                  Toast.makeText(context, R.string.unlike_sketch_failed,
                      Toast.LENGTH_LONG).show();
                  item.likedByMe = true;
                }
                onComplete.run();
              });
            } else {
              FeedClient.get().like(mFeedId, holder.feedItem.id)
                  .then(result -> {
                    item.likeCount -= 1L;
                    if (result == null || !result.success) {
                      // A 403 error gets its own blocked-user message; any other failure, or a
                      // null result, gets the generic like-failed message.
                      if (result != null && result.error != null && result.error.getErrorCode() == 403) {
                        Toast.makeText(context, R.string.user_blocked_like,
                            Toast.LENGTH_LONG).show();
                      } else {
                        Toast.makeText(context, R.string.like_sketch_failed,
                            Toast.LENGTH_LONG).show();
                      }
                      item.likedByMe = false;
                    }
                    onComplete.run();
                  });
            }
          }

          // focus is true from the comment button and false from the comment count, and it decides
          // whether the keyboard opens.
          private void launchComments(FeedItem item, boolean focus) {
            Intent intent = new Intent(getActivity(), CommentsActivity.class);
            FeedPreviewSketchItem previewItem = new FeedPreviewSketchItem(item);
            intent.putExtra("preview_item", previewItem);
            intent.putExtra("feed_id", mFeedId);
            intent.putExtra("show_keyboard", focus);
            startActivityForResult(intent, COMMENT_REQUEST_CODE);
            getHandler().getAnalyticsLogger().commentViewAction();
          }
        };

  @Override
  protected void refreshChildViews() {
    // Fixup the correct offsets on a few images on the screen
    int scrollPos = mLayoutManager.findFirstVisibleItemPosition();
    int scrollEnd = mLayoutManager.findLastVisibleItemPosition();

    // Read the list's position on the screen
    mRecyclerView.getLocationOnScreen(mParentPos);

    // Update the scroll position of each visible preview image
    for (int i = scrollPos; i < scrollEnd + 1; i++) {
      // Holders can be null for positions not laid out yet; other view types are skipped.
      RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForLayoutPosition(i);
      if (holder != null && holder instanceof SketchCardAdapter.CardViewHolder) {
        CardImageView imageView = ((SketchCardAdapter.CardViewHolder) holder).previewImage;
        if (imageView != null) {
          imageView.getLocationOnScreen(mPreviewPos);
          // Example: list top y=100, image top y=300, image height 200, list height 1000 gives
          // (300-100+200)/(1000+200), about 0.33.
          imageView.setImageScrollPos((float) (mPreviewPos[1] - mParentPos[1] +
              imageView.getHeight()) / (mRecyclerView.getHeight() + imageView.getHeight()));
        }
      }
    }
  }
}
