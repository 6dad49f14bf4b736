package com.draratro.snei.np.android.common;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Common utility class containing frequently used methods.
 */
public class AccountUrls {

    // URL template for creating an account without setting up payment information
    private static String CREATE_ACCOUNT_URL = "https://account.%ssonyentertainmentnetwork.com/water/create-account-nobilling.action";

    // URL template for editing payment methods
    private static String EDIT_BILLING_URL = "https://account.%ssonyentertainmentnetwork.com/water/edit-billing.action";

    // URL template for redirecting to the "Forgot Password"
    private static String FORGOT_PASSWORD_URL = "https://account.%ssonyentertainmentnetwork.com/water/forgot-password.action";

    // URL template for editing account settings
    private static String ACCOUNT_MANAGEMENT_URL = "https://account.%ssonyentertainmentnetwork.com/water/account-management.action";

    // URL template for getting gift card passcode redemption
    private static String REDEEM_GIFT_CARD_URL = "https://account.%ssonyentertainmentnetwork.com/water/redeem-gift-card.action";

    // URL template to get terms of service
    private static String TERMS_OF_SERVICE_URL = "https://account.%ssonyentertainmentnetwork.com/water/terms-of-service.action";

    // URL template to get privacy policy
    private static String PRIVACY_POLICY_URL = "https://account.%ssonyentertainmentnetwork.com/water/privacy-policy.action";

    // URL template to get health warnings
    private static String HEALTH_WARNINGS_URL = "https://account.%ssonyentertainmentnetwork.com/water/health-warnings.action";

    /**
     * Page IDs 1 to 8 map to the templates above. Any other ID has no URL.
     */
    @SuppressLint("UseSparseArrays")
    private static final Map<Integer, String> urlsById = new HashMap<Integer, String>();
    static {
        urlsById.put(1, CREATE_ACCOUNT_URL);
        urlsById.put(2, EDIT_BILLING_URL);
        urlsById.put(3, FORGOT_PASSWORD_URL);
        urlsById.put(4, ACCOUNT_MANAGEMENT_URL);
        urlsById.put(5, REDEEM_GIFT_CARD_URL);
        urlsById.put(6, TERMS_OF_SERVICE_URL);
        urlsById.put(7, PRIVACY_POLICY_URL);
        urlsById.put(8, HEALTH_WARNINGS_URL);
    }

    /**
     * Returns {@code true} if a URL is known for the specified page ID.
     *
     * @param pageId a page ID
     * @return {@code true} if a URL is known for the page ID
     */
    public static boolean isKnownPage(int pageId) {
        if (urlsById.containsKey(pageId)) {
            return true;
        }
        return false;
    }

    /**
     * Returns null for an unknown page ID.
     */
    public static Uri buildUri(int pageId, String params, String env) {
        // pageId Null determination
        if (urlsById.get(pageId) == null) {
            return null;
        }
        return buildUrl(urlsById.get(pageId), params, env);
    }

    /**
     * The params are appended right after the path, so they must carry their own leading "?", as
     * toQueryString produces.
     */
    private static Uri buildUrl(String urlId, String loginId, String env) {
        StringBuilder sb = new StringBuilder();
        sb.append(urlId);
        if (TextUtils.isEmpty(loginId)) {
            sb.append("");
        } else {
            sb.append(loginId);
        }

        // The environment prefix fills the host placeholder of the template.
        String envPrefix = "";
        // Null, empty, or "np" leaves the host as "account.…". Any other value such as "x" gives
        // "account.x.…".
        if (!TextUtils.isEmpty(env) && !env.equals("np")) {
            envPrefix = env + ".";
        }

        // Only the template is used as the format string; the params are appended as they are.
        return Uri.parse(String.format(urlId, envPrefix) + sb.substring(urlId.length()));
    }

    /**
     * Keys and values are appended without URL encoding, in the bundle's key order. A value that
     * is missing or not a String becomes "key=null".
     */
    public static String toQueryString(Bundle bundle) {
        if (bundle == null) {
            return "";
        }
        Set<String> keySet = bundle.keySet();
        int size = keySet.size();
        if (size <= 0) {
            return "";
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append("?");
            int index = 0;
            for (String key : bundle.keySet()) {
                if (index > 0) {
                    builder.append("&");
                }
                String value = bundle.getString(key);
                builder.append(key).append("=").append(value);
                index++;
            }
            return builder.toString();
        }
    }
}
