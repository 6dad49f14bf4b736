package com.bralelio.appimage.login;

import android.content.Intent;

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

    abstract public void updateEmail();

    abstract public void login();

    abstract public void logout();

    abstract public boolean onActivityResult(int requestCode, int resultCode, Intent intent);

}
