/*
 * Formats times for display: a relative phrase for a past moment, with anything under a minute old
 * shown as a fixed "now" string, and the current UTC hour and minute.
 */
package com.bralelio.appimage.utils;

import android.content.Context;

import com.bralelio.appimage.R;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateUtils {
    public static final long MIN_RESOLUTION = 60 * 1000;

    public static String getRelativeTimeString(Context context, long epochMillis) {
        String dateString;
        // Times 30 s ago, or in the future (a negative difference), show "now"; a time 5 minutes
        // ago goes to the platform's relative span text with minute resolution and no flags.
        if (System.currentTimeMillis() - epochMillis < MIN_RESOLUTION) {
            dateString = context.getString(R.string.collab_sketch_publish_date_now);
        } else {
            dateString = android.text.format.DateUtils.getRelativeTimeSpanString(epochMillis, System.currentTimeMillis(), MIN_RESOLUTION, 0).toString();
        }
        return dateString;
    }

    /**
     * Returns string of current UTC hours:minutes in h:m.
     */
    public static String getCurrentUTCTimeString() {
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(System.currentTimeMillis());
        // Fields are not zero-padded, so 09:05 UTC gives "9:5".
        return Integer.toString(cal.get(Calendar.HOUR_OF_DAY)) + ":" + Integer.toString(cal.get(Calendar.MINUTE));
    }
}
