/*
 * Stand-in for the analytics helper library (Google Tag Manager pushes), a service that is not
 * rebuilt here. It sends nothing: every push is kept in memory as a line of text, in order.
 */
package com.sonymobile.gagtmhelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GaGtmUtils {

    private static final GaGtmUtils INSTANCE = new GaGtmUtils();

    public final List<String> pushed = new CopyOnWriteArrayList<>();

    public static GaGtmUtils getInstance() {
        return INSTANCE;
    }

    public void pushAppView(String screen) {
        pushed.add("view " + screen);
    }

    public void pushEvent(String category, String action, String label, long value) {
        pushed.add("event " + category + " " + action + " " + label + " " + value);
    }

    public void pushTiming(String category, long ms, String name, String label) {
        pushed.add("timing " + category + " " + name + " " + label + " " + ms);
    }
}
