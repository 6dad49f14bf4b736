package com.bralelio.appimage;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * Robolectric starts this in place of SketchApplication in every test (it looks for "Test" + the
 * application's name). Its native graphics must touch a pixel buffer on the main thread first:
 * when a worker thread is first, it can't find the java.nio classes and the test JVM ends.
 */
public class TestSketchApplication extends SketchApplication {

	@Override
	public void onCreate() {
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
		super.onCreate();
	}
}
