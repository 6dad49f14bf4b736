/*
 * Hands the base activity holder a fixed list holding only the web view activity class, filled
 * once in the static block. The browser capability passed to the constructor goes with it.
 */
package com.draratro.snei.np.android.account.oauth.inapp;

import android.app.Activity;

import com.draratro.snei.np.android.account.oauth.WebViewActivity;
import com.draratro.snei.np.android.account.oauth.internal.sso.ActivityHolder;
import com.draratro.snei.np.android.account.oauth.internal.util.BrowserCapability;

import java.util.ArrayList;
import java.util.List;

final class WebViewActivityHolder extends ActivityHolder {

    private static final List<Class<? extends Activity>> activities = new ArrayList<Class<? extends Activity>>();

    static {
        activities.add(WebViewActivity.class);
    }

    public WebViewActivityHolder(BrowserCapability capability) {
        super(capability, activities);
    }

}
