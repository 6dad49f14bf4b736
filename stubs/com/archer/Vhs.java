/*
 * Stand-in for an outside library whose job the code does not show; the dashboard calls
 * start(Activity) first in onCreate. It does nothing.
 */
package com.archer;

import android.app.Activity;

public class Vhs {

    public static void start(Activity activity) {
    }
}
