/*
 * Stand-in for the analytics helper library's observer of the system analytics setting. The
 * setting does not exist here, so nothing ever changes it.
 */
package com.sonymobile.gagtmhelper;

import android.content.Context;
import android.database.ContentObserver;

public class GaGtmSubscriber extends ContentObserver {

    public GaGtmSubscriber(Context context) throws IllegalArgumentException {
        super(null);
        if (context == null) {
            throw new IllegalArgumentException("context");
        }
    }
}
