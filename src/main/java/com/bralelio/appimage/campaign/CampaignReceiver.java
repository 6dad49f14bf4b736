/*
 * Parses the install referrer broadcast into utm key/value pairs and saves the utm_content value
 * under a settings key chosen by utm_source. The whole string is URL-decoded first, then split on
 * & and =. Flags are gathered in one pass and the writes happen after the loop, so the order of
 * the two parameters in the referrer does not matter.
 */
package com.bralelio.appimage.campaign;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bralelio.appimage.utils.Settings;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class CampaignReceiver extends BroadcastReceiver {
    private static final String KEY_REFERRER = "referrer";

    private static final String PARAM_UTM_SOURCE = "utm_source";
    private static final String PARAM_UTM_CONTENT = "utm_content";

    // utm_source values:
    private static final String PARAM_UTM_SOURCE_COLLABORATION_URL = "collaboration_url";
    private static final String PARAM_UTM_SOURCE_PUBLISH_URL = "publish_url";
    private static final String PARAM_UTM_SOURCE_PROFILE_ID = "profile_id";

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra(KEY_REFERRER);
        if (referrer != null) {
            Log.i("Sketch", "Campaign receiver referrer string: " + referrer);
            try {
                // URLDecoder throws IllegalArgumentException on a malformed percent escape, which
                // the second catch below logs, leaving settings untouched.
                referrer = URLDecoder.decode(referrer, "UTF-8");
                String[] pairs = referrer.split("&");
                String collaborationUrl = null;
                boolean collaborationSource = false;
                boolean publishSource = false;
                boolean profileIdSource = false;
                for (int i = 0; i < pairs.length; i++) {
                    String[] entry = pairs[i].split("=");
                    // Only pairs that split into exactly two parts are used, so a pair with no
                    // value, or a value holding another =, is ignored.
                    if (entry.length == 2) {
                        if (PARAM_UTM_SOURCE.equals(entry[0])) {
                            // UTM source: collaboration_url
                            if (PARAM_UTM_SOURCE_COLLABORATION_URL.equals(entry[1])) {
                                collaborationSource = true;
                            // UTM source: publish_url
                            } else if (PARAM_UTM_SOURCE_PUBLISH_URL.equals(entry[1])) {
                                publishSource = true;
                            // UTM source: profile_id
                            } else if (PARAM_UTM_SOURCE_PROFILE_ID.equals(entry[1])) {
                                profileIdSource = true;
                            }
                        // UTM content carries the value for the given source
                        } else if (PARAM_UTM_CONTENT.equals(entry[0])) {
                            // If utm_content appears more than once, the last one wins.
                            collaborationUrl = entry[1];
                        }
                    }
                }
                Settings settings = Settings.getInstance();
                // Example: "utm_source=publish_url&utm_content=abc" sets only publishSource, so
                // "abc" is stored as campaign_publish_url. Repeated utm_source pairs can set
                // several flags, and the same value is then written under each matching key.
                if (collaborationSource && collaborationUrl != null) {
                    settings.setString("campaign_collaboration_url", collaborationUrl);
                }
                if (publishSource && collaborationUrl != null) {
                    settings.setString("campaign_publish_url", collaborationUrl);
                }
                if (profileIdSource && collaborationUrl != null) {
                    settings.setString("campaign_profile_id", collaborationUrl);
                }
            } catch (UnsupportedEncodingException e) {
                Log.e("Sketch", "Failed to decode referrer string", e);
            } catch (IllegalArgumentException e) {
                Log.e("Sketch", "Malformed referrer string", e);
            }
        } else {
            Log.w("Sketch", "Campaign receiver, referrer string is null");
        }
    }
}
