/*
 * Process-wide PeriodCache of feed items with a 59-minute period, created lazily by the
 * holder-class idiom on the first getInstance call.
 */
package com.bralelio.appimage.utils;

import com.bralelio.appimage.feed.FeedItem;

import java.util.concurrent.TimeUnit;

public class GlobalFeedItemCache extends PeriodCache<FeedItem> {
	private GlobalFeedItemCache() {
		super(TimeUnit.MINUTES.toMillis(59));
	}

	public static GlobalFeedItemCache getInstance() {
		return InstanceHolder.sInstance;
	}

	private static class InstanceHolder {
		public static final GlobalFeedItemCache sInstance = new GlobalFeedItemCache();
	}
}
