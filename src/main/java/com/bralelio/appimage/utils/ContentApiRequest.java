/*
 * Builds an HTTP request to the content service with a SimpleToken Authorization header and a
 * "locale" parameter from the default locale, or "en" when that string is empty. A non-empty user
 * token is appended to the same header as a sketch-token field.
 */
package com.bralelio.appimage.utils;

import android.text.TextUtils;

import com.bralelio.appimage.configuration.Constants;

import java.util.Locale;

public class ContentApiRequest extends HttpApiRequest {
    // Authorization tag.
    private static String sTag = UCSUtils.fromUCS15(new int[]{ 1308622970, 6640896,
            7562752, 1493172304, 1342177358, 5924352, 5072640, 1493172327,
            1358954547, 3556096, 5068800, 1124073520, 1207959629, 4943616,
            7100160, 1207959642, 32 });

    public ContentApiRequest(Method method, String path) {
        this(method, path, null);
    }

    public ContentApiRequest(Method method, String path, String token) {
        super(method, Constants.getContentServiceUrl(), path);

        // Both a null and an empty token give the header without sketch-token.
        if (TextUtils.isEmpty(token)) {
            addHeader("Authorization", "SimpleToken token=" + sTag);
        } else {
            addHeader("Authorization", "SimpleToken token=" + sTag + ", sketch-token=" + token);
        }
        String locale = Locale.getDefault().toString();
        addParam("locale", TextUtils.isEmpty(locale) ? "en" : locale);
    }
}
