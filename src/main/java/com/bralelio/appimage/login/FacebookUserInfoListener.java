/*
 * Fills the server user's name and picture from the Facebook profile once the user future
 * resolves. With a picture URL, the image is loaded under the user's id and
 * FacebookUserInfoBitmapListener stores the name and bitmap together. Without one, only a
 * non-empty name is stored.
 */
package com.bralelio.appimage.login;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.bralelio.appimage.collaboration.CollabServer;
import com.bralelio.appimage.utils.ImageLoader;
import com.bralelio.appimage.utils.SketchFuture;
import com.bralelio.appimage.utils.UserInfo;

class FacebookUserInfoListener implements SketchFuture.ResultListener<CollabServer.User> {

    final FacebookAuthenticator authenticator;
    final Uri url;
    final Context context;
    final String name;

    FacebookUserInfoListener(FacebookAuthenticator authenticator, Uri url, Context context, String
            name){
        this.authenticator = authenticator;
        this.url = url;
        this.context = context;
        this.name = name;
    }

    @Override
    public void onResult(CollabServer.User user) {
        if (user == null) {
            return;
        }
        // Only fill in users that are new or have no name and thumbnail yet
        if (user.version != -1 && (user.version != 1 || !TextUtils.isEmpty(user.name) || !TextUtils.isEmpty(user.thumbUrl))) {
            return;
        }
        if (url != null) {
            ImageLoader imageLoader = ImageLoader.builder(context).build();
            final FacebookUserInfoBitmapListener bindedListener = new FacebookUserInfoBitmapListener(this);
            imageLoader.load(user.id, url, bindedListener);
        } else if (!TextUtils.isEmpty(name)) {
            UserInfo.getInstance().set(name, null, null, null, null, null, null);
        }
    }
}
