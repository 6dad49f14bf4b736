package com.bralelio.appimage.utils;

import android.content.Context;

import com.bralelio.appimage.login.Auth;
import com.bralelio.appimage.tools.stickertool.Category;

import java.util.List;

public class Categories {
    /**
     * Get the newest category.
     * @param categories The categories to search.
     * @return The newest category, or null if there are none.
     */
    public static Category getNewestCategory(Context context, List<Category> categories) {
        boolean supported = Auth.isSupported(context);
        // A null or empty list gives null. Reduce passes (item, best so far) and starts from the
        // first element. On equal created dates the earlier winner is kept, so the first such
        // category in list order wins.
        return (categories != null && categories.size() > 0) ? CollectionUtils.reduce(categories, categories.get(0), new CollectionUtils.Function2<Category, Category, Category>() {
            @Override
            public Category apply(Category a, Category b) {
                if (supported) {
                    return (a.getCreatedDate() > b.getCreatedDate()) ? a : b;
                }

                // If login is not supported, prefer categories that don't require auth.
                if (a.isAuthRequired()) {
                    return b;
                } else if (b.isAuthRequired()) {
                    return a;
                } else {
                    return (a.getCreatedDate() > b.getCreatedDate()) ? a : b;
                }
            }
        }) : null;
    }
}
