package com.bralelio.appimage.feed;

/**
 * A feed the server offers: its name, its type ("feed" or "hashtag") and the label to show.
 */
public class FeedTab {

    public final String name;
    public final String type;
    public final String label;

    public FeedTab(String name, String type, String label) {
        this.name = name;
        this.type = type;
        this.label = label;
    }
}
