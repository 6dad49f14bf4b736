/*
 * Stand-in for the Crashlytics crash-reporting SDK, which is not rebuilt here. It sends nothing:
 * logged exceptions are kept in memory, where they can be read back.
 */
package com.crashlytics.android;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Crashlytics {

    public static final List<Throwable> LOGGED = new CopyOnWriteArrayList<>();

    public static void logException(Throwable throwable) {
        LOGGED.add(throwable);
    }
}
