/*
 * Sorts URLs that a WebView is about to load into three kinds and lets subclasses act on them. A
 * URL whose scheme, authority and path equal the configured redirect URI goes to onRedirect and is
 * reported handled. Any other URL that the shared validator accepts is, by default, reported
 * unhandled. Every remaining URL goes to onOutboundUri, and its result is returned. validateUrl
 * runs only the acceptance check, while dispatchShouldOverrideUrlLoading runs the check and then
 * the matching action.
 */
package com.draratro.snei.np.android.account.oauth.webview.redirect;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.draratro.snei.np.android.common.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class RedirectUriHandler {

    private final static String TAG = "a";

    /**
     * One validator is shared by every instance. It accepts only HTTPS URIs whose authority
     * matches one of a fixed set of host patterns.
     */
    private static UriValidator sUriValidator = new DefaultUriValidator();

    /**
     * May be null, in which case no URI counts as a redirect and only the validator decides.
     */
    private final Uri mRedirectUri;

    public RedirectUriHandler(Uri redirectUri) {
        mRedirectUri = redirectUri;
    }

    /**
     * Gives the same verdict that dispatchShouldOverrideUrlLoading uses to pick a branch, but
     * calls no hook; a null or empty url is rejected.
     */
    public boolean validateUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            Logger.debugf(TAG, "url is null or empty.");
            return false;
        }
        final Uri uri = Uri.parse(url);
        return onValidateUri(uri);
    }

    public boolean dispatchShouldOverrideUrlLoading(WebView webView, String url) {
        if (webView == null) {
            Logger.debugf(TAG, "WebView is null.");
            return false;
        }

        if (TextUtils.isEmpty(url)) {
            Logger.debugf(TAG, "url is null or empty.");
            return false;
        }

        final Uri uri = Uri.parse(url);

        // Accepted URIs, redirect ones included, go to onHandleUri. Everything else, such as plain
        // http or an unlisted host, goes to onOutboundUri.
        final boolean allowed = onValidateUri(uri);
        if (allowed) {
            final boolean handled = onHandleUri(webView, uri);
            Logger.infof(TAG, "handled=%b, inboundUri=%s", handled, uri);
            return handled;
        }
        else {
            final boolean handled = onOutboundUri(webView, uri);
            Logger.infof(TAG, "handled=%b, outboundUri=%s", handled, uri);
            return handled;
        }
    }

    protected boolean onValidateUri(Uri uri) {
        // Redirect URIs are always allowed.
        if (isRedirectUri(uri)) {
            return true;
        }

        if (sUriValidator.isAllowed(uri)) {
            return true;
        }

        return false;
    }

    protected boolean onHandleUri(WebView webView, Uri uri) {
        // First attempt to redirect on the inbound URL.
        if (isRedirectUri(uri)) {
            // Stop processing further for redirect URIs and return "handled=true".
            onRedirect(webView, uri);
            return true;
        }

        return false;
    }

    private boolean isRedirectUri(Uri uri) {
        boolean result = false;

        // Query and fragment are not compared, so a redirect that carries parameters still
        // matches. The scheme compares case-insensitively, but authority and path must match
        // exactly.
        if (mRedirectUri != null
                && uri.getScheme().equalsIgnoreCase(mRedirectUri.getScheme())
                && uri.getAuthority().equals(mRedirectUri.getAuthority())
                && uri.getPath().equals(mRedirectUri.getPath())) {
            result = true;
        }

        return result;
    }

    protected abstract boolean onOutboundUri(WebView webView, Uri uri);

    protected abstract void onRedirect(WebView webView, Uri uri);

    private interface UriValidator {
        boolean isAllowed(Uri uri);
    }

    private static class DefaultUriValidator implements UriValidator {

        private final List<Pattern> mPatterns = new ArrayList<Pattern>();

        {
            // Each pattern must match the whole authority. Each repeat of the group takes one
            // dot-free label and its dot, so any number of middle labels is allowed, including
            // none. An authority with a port or user info fails because every pattern ends at the
            // domain.
            mPatterns.add(Pattern.compile("^auth\\.api\\.([^/?#.]+\\.)*sonyentertainmentnetwork\\.com$"));
            mPatterns.add(Pattern.compile("^auth\\.api\\.([^/?#.]+\\.)*playstation\\.com$"));
            mPatterns.add(Pattern.compile("^auth\\.api\\.([^/?#.]+\\.)*playstationnetwork\\.com$"));
            mPatterns.add(Pattern.compile("^account\\.([^/?#.]+\\.)*sonyentertainmentnetwork\\.com$"));
            mPatterns.add(Pattern.compile("^account\\.([^/?#.]+\\.)*playstation\\.com$"));
            mPatterns.add(Pattern.compile("^account\\.([^/?#.]+\\.)*playstationnetwork\\.com$"));
            mPatterns.add(Pattern.compile("^id\\.([^/?#.]+\\.)*sonyentertainmentnetwork\\.com$"));
            mPatterns.add(Pattern.compile("^id\\.([^/?#.]+\\.)*playstation\\.com$"));
            mPatterns.add(Pattern.compile("^id\\.([^/?#.]+\\.)*playstationnetwork\\.com$"));
            // Korea
            mPatterns.add(Pattern.compile("^cert\\.vno\\.co\\.kr$"));
        }

        @Override
        public boolean isAllowed(Uri uri) {
            if (uri == null) {
                return false;
            }
            // Only handle HTTPS scheme.
            final String scheme = uri.getScheme();
            if (!"https".equals(scheme)) {
                return false;
            }
            final String authority = uri.getAuthority();
            if (TextUtils.isEmpty(authority)) {
                return false;
            }

            // Patterns are tried in order, and the first full match accepts the URI.
            for (Pattern pattern : mPatterns) {
                final Matcher matcher = pattern.matcher(authority);
                if (matcher.matches()) {
                    return true;
                }
            }
            return false;
        }
    }
}
