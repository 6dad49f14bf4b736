package com.bralelio.appimage.configuration;

/**
 * Settings keys used for collaborations.
 */
public class CollaborationKeys {

    /**
     * Settings key. Renaming the string loses values saved under the old one.
     */
    public static final String CAMPAIGN_COLLABORATION_URL = "campaign_collaboration_url";

}
