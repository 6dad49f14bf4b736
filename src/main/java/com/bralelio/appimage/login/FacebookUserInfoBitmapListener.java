/*
 * Receives the loaded Facebook picture and stores it, with the owner's Facebook name, in UserInfo,
 * passing null for every other field.
 */
package com.bralelio.appimage.login;

import android.graphics.Bitmap;

import com.bralelio.appimage.utils.CachedLoader;
import com.bralelio.appimage.utils.UserInfo;

class FacebookUserInfoBitmapListener implements CachedLoader.LoaderListener<Bitmap> {
    final FacebookUserInfoListener owner;

    FacebookUserInfoBitmapListener(FacebookUserInfoListener owner){
        this.owner = owner;
    }

    @Override
    public void onLoadResult(Bitmap result) {
        UserInfo.getInstance().set(owner.name, null, null, null, null, result,
                null);
    }
}
