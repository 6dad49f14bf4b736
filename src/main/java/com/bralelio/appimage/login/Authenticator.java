package com.bralelio.appimage.login;

import android.content.Intent;
import android.os.AsyncTask;

import com.bralelio.appimage.collaboration.CollabServer;
import com.bralelio.appimage.collaboration.CollabUtils;
import com.bralelio.appimage.utils.InvalidTokenError;

/**
 * Base for each provider login. Results go to mCallback, and mSilent is kept for subclasses to
 * read.
 */
abstract public class Authenticator
{
    public interface AuthListener
    {
        public void onAuthResult(Authenticator authenticator, AuthResult authResult);
    }

    protected final ActivityWrapper mActivityWrapper;
    protected final AuthListener mCallback;
    protected final boolean mSilent;

    public Authenticator(ActivityWrapper activityWrapper, AuthListener callback, boolean silent)
    {
        mActivityWrapper = activityWrapper;
        mCallback = callback;
        mSilent = silent;
    }


    /**
     * Overrides must call super so that the email update still runs.
     */
    public void onFullyLoggedIn(){
        updateEmail();
    }

    abstract public String getId();

    /**
     * Sends the provider account's email to the server for the signed-in user, off the main
     * thread. A lost token drops it; the next login sends it again.
     */
    void sendEmail(final String email) {
        final CollabServer server = CollabUtils.newServerConnection(mActivityWrapper.getActivity());
        final String userId = SyncSettingsHelper.getUserId();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                server.updateUserEmail(userId, email);
            } catch (InvalidTokenError e) {
                // nothing to do: the email is sent again on the next login
            }
        });
    }

    abstract public void updateEmail();

    abstract public void login();

    abstract public void logout();

    abstract public boolean onActivityResult(int requestCode, int resultCode, Intent intent);

}
