package com.bralelio.appimage.feed;

import java.util.ArrayList;
import java.util.Collection;

/**
 * One page of a server list: the items, the token that fetches the next page (null on the last
 * page) and the total count the server reported.
 */
public class PagedList<T> extends ArrayList<T> {

    private final String mNextToken;
    private final int mTotalCount;

    public PagedList(Collection<? extends T> items, String nextToken, int totalCount) {
        super(items);
        mNextToken = nextToken;
        mTotalCount = totalCount;
    }

    public String getNextToken() {
        return mNextToken;
    }

    public int getTotalCount() {
        return mTotalCount;
    }
}
