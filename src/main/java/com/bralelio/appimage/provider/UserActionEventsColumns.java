/*
 * Column name constants for user action events; constructor is private, so it only holds
 * constants.
 */
package com.bralelio.appimage.provider;

import android.provider.BaseColumns;

public class UserActionEventsColumns implements BaseColumns {

    public static final String DATA = "data";

    public static final String TYPE = "type";

    public static final String LABEL = "label";

    private UserActionEventsColumns() {
    }

}
