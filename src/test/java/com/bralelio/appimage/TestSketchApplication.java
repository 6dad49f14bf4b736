package com.bralelio.appimage;

import android.graphics.Bitmap;
import android.support.v4.content.FileProvider;

import com.bralelio.appimage.feed.FeedPublisher;
import com.bralelio.appimage.utils.Settings;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Robolectric starts this in place of SketchApplication in every test (it looks for "Test" + the
 * application's name). Its native graphics must touch a pixel buffer on the main thread first:
 * when a worker thread is first, it can't find the java.nio classes and the test JVM ends.
 * FileProvider keeps the roots it read first in this JVM; each test has its own folders.
 * FeedPublisher lives for the JVM too, and my feed shows every publish it holds: one that an
 * earlier test sent may never hear it finished (Robolectric drops what is left queued on the main
 * looper when a test ends) and would show as uploading forever, so each test forgets them.
 * Settings lives for the JVM as well: its record that the bundled fonts are unzipped is cleared,
 * so FontUtils unzips them into each test's own files.
 */
public class TestSketchApplication extends SketchApplication {

	@Override
	public void onCreate() {
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
		if (context != null) {
			Settings.getInstance().setInteger("preinstalled_fonts_version", 0);
		}
		super.onCreate();
		try {
			Field roots = FileProvider.class.getDeclaredField("sCache");
			roots.setAccessible(true);
			((Map<?, ?>) roots.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		FeedPublisher publisher = FeedPublisher.getInstance(this);
		for (FeedPublisher.Publish publish : publisher.getAll()) {
			publisher.remove(publish.id);
		}
	}
}
