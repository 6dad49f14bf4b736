package com.bralelio.appimage.provider;

import android.provider.BaseColumns;

/**
 * Column names of the clientaction_events table in ClientActionEventsProvider. _ID comes from
 * BaseColumns. The provider fills CREATED_DATE on insert when it is absent.
 */
public class ClientActionEventsColumns implements BaseColumns {

    /**
     * The Id for the client action
     * <P>Type: TEXT</P>
     */
    public static final String CLIENT_ACTION_ID = "client_action_id";

    /**
     * The title of clientaction
     * <P>Type: TEXT</P>
     */
    public static final String TITLE = "title";

    /**
     * The message of the client action
     * <P>Type: TEXT</P>
     */
    public static final String MESSAGE = "message";

    /**
     * The url of image
     * <P>Type: TEXT</P>
     */
    public static final String IMAGE_URI = "image_uri";

    /**
     * The url of thumbnail image
     * <P>Type: TEXT</P>
     */
    public static final String THUMB_URI = "thumb_uri";

    /**
     * The type of the client action
     * <P>Type: TINYINT</P>
     */
    public static final String TYPE = "type";

    /**
     * The urgency of the client action
     * <P>Type: TINYINT</P>
     */
    public static final String URGENCY = "urgency";

    /**
     * The version of the client action
     * <P>Type: INTEGER</P>
     */
    public static final String VERSION = "version";

    /**
     * The created date of the client action
     * <P>Type: INTEGER</P>
     */
    public static final String CREATED_DATE = "created";

    /**
     * Whether the client action was viewed
     * <P>Type: TINYINT</P>
     */
    public static final String VIEWED = "viewed";

    /**
     * Holds constants only and is never instantiated.
     */
    private ClientActionEventsColumns() {

    }
}
