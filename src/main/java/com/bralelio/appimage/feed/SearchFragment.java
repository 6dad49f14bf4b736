package com.bralelio.appimage.feed;

import android.content.Loader;

/**
 * Interface for fragments that show search results loaded by a loader.
 */
public interface SearchFragment<T extends Loader> {
  void setLoaderFactory(LoaderFactory<T> factory);
  void filter(CharSequence s);
  void restartLoader(String prefix);
  void clear();
  void registerStatusListener(StatusListener listener);
  void unregisterStatusListener(StatusListener listener);

  /**
   * Creates the loader the fragment uses for each search.
   */
  interface LoaderFactory<T extends Loader> {
    T newLoader();
  }

  /**
   * Notified when the fragment's loader finishes.
   */
  interface StatusListener {
    void onLoadFinished(Loader loader);
  }
}
