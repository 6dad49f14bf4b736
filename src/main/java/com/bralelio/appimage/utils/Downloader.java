package com.bralelio.appimage.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide download manager. Each download runs as an AsyncTask on a private pool. State
 * changes reach listeners through notifyUpdate, and the end of a download also through
 * notifyFinish.
 */
public class Downloader extends Transferrer<Downloader.Download> {
	
	private static final String TEMP_FILE_PREFIX = "content-download-temp";
	private static final String TEMP_FILE_SUFFIX = ".zip";
	
	private static final int MAX_ATTEMPTS = 3;
	private static final int MAX_THREADS = 2;
	private static final long MAX_IDLE_TIME = 60;
	
	private static Downloader sInstance;

	private final BlockingQueue<Runnable> mWorkQueue = new LinkedBlockingQueue<Runnable>();
	private final ThreadPoolExecutor mExecutor;
	
	private Downloader(Context context) {
		super(context);
		// Core and maximum size are equal and the queue is unbounded. At most two downloads run at
		// once, and the rest wait in order.
		mExecutor = new ThreadPoolExecutor(
				MAX_THREADS, MAX_THREADS, MAX_IDLE_TIME, TimeUnit.SECONDS, mWorkQueue);
		// Lets both threads exit after 60 idle seconds.
		mExecutor.allowCoreThreadTimeOut(true);
	}
	
	public static synchronized Downloader getInstance(Context context) {
		if (sInstance == null) {
			// The application context is kept so the singleton does not hold on to an Activity.
			sInstance = new Downloader(context.getApplicationContext());
		}
		return sInstance;
	}
	
	/**
	 * Lists a download as PRE_QUEUE so listeners see it before enqueue starts it. An older entry
	 * with the same id is replaced, or this throws if that entry is still in progress.
	 */
	public void prequeue(Download download) {
		Download old = findDownload(download.id);
		if (old != null) {
			if (old.inProgress()) {
				throw new IllegalStateException(
						"Already queued for download: " + download.id);
			}
			
			mTransfers.remove(old);
		}
		
		download.state = State.PRE_QUEUE;
		mTransfers.add(download);
		notifyUpdate(download);
	}
	
	public void enqueue(Download download) {
		Download old = findDownload(download.id);
		if (old != null) {
			if (old.inProgress()) {
				throw new IllegalStateException(
						"Already queued for download: " + download.id);
			}
			
			// A download in PRE_QUEUE was already listed by prequeue, so the list is left
			// unchanged.
			if (download.state != State.PRE_QUEUE)
				mTransfers.remove(old);
		}
		
		if (download.state != State.PRE_QUEUE)
			mTransfers.add(download);
		
		DownloadTask task = new DownloadTask(download);
		// An AsyncTask must be started from the main thread.
		task.executeOnExecutor(mExecutor);
	}
	
	public Download findDownload(String id) {
		return find(id);
	}
	
	public void fail(Download download) {
		if (download == null) return;
		// Once transferring or completed, a download can no longer be marked failed. A download
		// failed while still queued is skipped by doInBackground.
		synchronized (download) {
			if (download.state == State.TRANSFERING || download.state == State.COMPLETED) return;
			
			download.state = State.FAILED;
		}
		notifyUpdate(download);
	}
	
	/**
	 * Removes temporary download files.
	 */
	
	public void cleanUp(final Context context) {
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				return filename.startsWith(TEMP_FILE_PREFIX);
			}
		};
		File[] files = context.getCacheDir().listFiles(filter);
		
		if (files != null) {
			for (File file:files) {
				if (!file.delete())
					Log.e("Sketch", "Failed to delete download temp: " + file);
			}
		}
	}
	
	/**
	 * An interface for being notified about downloads.
	 */
	
	public interface DownloadListener extends Transferrer.TransferListener<Download> {}
	
	public interface Callback {
		
		/**
		 * Called upon the completion of a download to check the integrity of the file.
		 * @param download The download.
		 * @param file The downloaded file. This will not be null.
		 * @return true if the file is ok, false if it is bad and the download failed.
		 */
		
		public boolean onFileDownloaded(Download download, File file);
		
		/**
		 * Called upon the failure of a download to request a URL to retry.
		 * @param download The failed download.
		 * @param attempt The attempt number the last time the download failed (the first = 0).
		 * @return the URL of a new location to try download from, or null if the attempts should stop.
		 */
		
		public String onDownloadRetry(Download download, int attempt);
		
	}
	
	public static class Download extends Transfer {
		
		public String url;
		public File file;
		public final Callback callback;
		
		/**
		 * Creates a download.
		 * @param id The ID of the content.
		 * @param url The URL to download the content from.
		 * @param callback The callback to be called upon completion.
		 */
		
		public Download(String id, String url, Callback callback) {
			super(id);
			this.url = url;
			this.callback = callback;
		}
		
	}
	
	private class DownloadTask extends AsyncTask<Void, Pair<Long, Long>, File> {
		
		private final Download mDownload;
		
		private String mUrl;
		
		public DownloadTask(Download dl) {
			mDownload = dl;
		}

		@Override
		protected void onPreExecute() {
			mDownload.state = State.QUEUED;
			notifyUpdate(mDownload);
		}
		
		@Override
		protected File doInBackground(Void... params) {
			// If Download has been failed before queuing.
			synchronized (mDownload) {
				if (mDownload.state == State.FAILED) return null;
				
				mUrl = mDownload.url;
				mDownload.state = State.TRANSFERING;
			}
			// A total of -1 marks the size as not yet known.
			publishProgress(Pair.create(0L, -1L));
			int attempts = 0;
			
			// First attempt
			if (mUrl == null) {
				// With no initial URL, the callback is asked first with attempt 0. That uses one
				// of the MAX_ATTEMPTS, leaving at most two fetches.
				mUrl = mDownload.callback != null ? 
						mDownload.callback.onDownloadRetry(mDownload, attempts++) : null;
			}
			
			while (mUrl != null && attempts < MAX_ATTEMPTS) {
				mDownload.error = null;
				File file = null;
				try {
					file = File.createTempFile(TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX);
					HttpUtils.get(mUrl, file, new HttpUtils.Progress() {
						public void onProgress(long done, long total) {
							publishProgress(Pair.create(done, total));
						}
					});
					
					// Let the callback verify the downloaded file
					return mDownload.callback == null || mDownload.callback.
							onFileDownloaded(mDownload, file) ? file : null;
				} catch(IOException e) {
					mDownload.error = e;
					Log.e("Sketch", "Error downloading", e);
					
					// Delete the erroneous file
					if (file != null && file.exists()) {
						if (!file.delete()) {
							Log.e("Sketch", "Failed to delete content download temp.");	
						}
					}
					
					if (mDownload.callback != null) {
						// The postfix increment passes the attempt that just failed, then counts
						// it. With a URL given up front, the callback sees 0, 1 and 2, and the
						// loop stops after the third failure.
						mUrl = mDownload.callback.onDownloadRetry(mDownload, attempts++);
					} else {
						break;
					}
				}
			}
			
			return null;

		}
		
		@Override
		protected void onProgressUpdate(Pair<Long, Long>... values) {
			mDownload.completed = values[0].first;
			mDownload.totalSize = values[0].second;
			notifyUpdate(mDownload);
		}

		@Override
		protected void onPostExecute(File result) {
			// May have been cancelled
			if (findDownload(mDownload.id) == null)
				return;
			
			mDownload.file = result;
			// Records the URL of the last attempt, which may be a retry URL supplied by the
			// callback.
			mDownload.url = mUrl;
			if (result != null) {
				mDownload.state = Transferrer.State.COMPLETED;
				// Reports the progress as full to listeners.
				mDownload.completed = mDownload.totalSize;
				Analytics.sendEvent("content_download", "completed");
			} else {
				mDownload.state = Transferrer.State.FAILED;
				Toast.makeText(mContext, R.string.download_failed, Toast.LENGTH_LONG).show();
				Analytics.sendEvent("content_download", "failed");
			}
			notifyUpdate(mDownload);
			notifyFinish(mDownload);
		}
		
		@Override
		protected void onCancelled(File result) {
			// May have been cancelled
			if (findDownload(mDownload.id) == null)
				return;
			
			mDownload.state = Transferrer.State.FAILED;
			Analytics.sendEvent("content_download", "cancelled");
			notifyUpdate(mDownload);
			notifyFinish(mDownload);
		}
		
	}

}
