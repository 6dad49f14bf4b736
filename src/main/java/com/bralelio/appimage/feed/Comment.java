/*
 * Plain mutable holder for one comment: its id, text, author and creation time, set by the
 * constructor and read through public fields.
 */
package com.bralelio.appimage.feed;

import com.bralelio.appimage.collaboration.CollabServer;

public class Comment {

    public String id;
    public long createdDate;
    public String text;
    public CollabServer.User user;

    public Comment(String id, String text, CollabServer.User user, long createdDate) {
        this.id = id;
        this.user = user;
        this.text = text;
        this.createdDate = createdDate;
    }
}
