package com.bralelio.appimage.configuration;

/**
 * Settings key names. The stored value keeps its old key string.
 */
public class LoggedInKeys {

    /**
     * Settings key for the ID used to uniquely identify a device at the server side
     */
    public static final String SERVER_DEVICE_ID = "server_device_id";
}
