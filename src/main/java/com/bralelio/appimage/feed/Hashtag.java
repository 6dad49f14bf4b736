package com.bralelio.appimage.feed;

/**
 * Represents a hashtag with a count.
 */

public class Hashtag {
    /**
     * Both fields are final, so a Hashtag never changes after construction.
     */
    public final String name;
    public final long count;

    public Hashtag(String name, long count) {
        this.name = name;
        this.count = count;
    }
}
