package com.bralelio.appimage.feed;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.bralelio.appimage.collaboration.CollabServer;

import java.util.List;

/**
 * Loader that loads a list of users.
 */
public abstract class UserListLoader extends AsyncTaskLoader<List<CollabServer.User>> {

    /**
     * Creates a new loader.
     *
     * @param context the context
     */
    public UserListLoader(Context context) {
        super(context);
    }

    /**
     * Starts loading the next page of users, if there is one.
     *
     * @return {@code true} if loading of the next page was started
     */
    public abstract boolean loadNextPage();
}
