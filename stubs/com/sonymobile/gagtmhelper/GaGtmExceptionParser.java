/*
 * Stand-in for the analytics helper library's crash reporter; it sends nothing and records the
 * crash as a push in GaGtmUtils.
 */
package com.sonymobile.gagtmhelper;

public class GaGtmExceptionParser {

    public static void generateCrash(Thread thread, Throwable throwable) {
        GaGtmUtils.getInstance().pushed.add("crash " + thread.getName() + " " + throwable);
    }
}
