/*
 * Builds an HTTP request to the app service URL, adding a simple token and a "locale" parameter
 * from the default locale, or "en" when that string is empty.
 */
package com.bralelio.appimage.utils;

import android.text.TextUtils;

import com.bralelio.appimage.configuration.Constants;

import java.util.Locale;

public class AppServiceApiRequest extends HttpApiRequest {
    private static final String sServiceUrl = Constants.getAppServiceUrl();

    public AppServiceApiRequest(HttpApiRequest.Method method, String path) {
        super(method, sServiceUrl, path);

        addSimpleToken();
        String locale = Locale.getDefault().toString();
        addParam("locale", TextUtils.isEmpty(locale) ? "en" : locale);
    }
}
