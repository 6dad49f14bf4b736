/*
 * Keeps the current account's recently used mentions and hashtags in Settings as delimited
 * strings. The keys carry the user id from UserInfo, so each account has its own history. The add
 * methods put the given items at the front, drop older copies and cap the list at 20. The getters
 * split the stored string back into a list, and getHashtags also filters it by prefix.
 */
package com.bralelio.appimage.feed;

import android.text.TextUtils;

import com.bralelio.appimage.utils.CollectionUtils;
import com.bralelio.appimage.utils.Settings;
import com.bralelio.appimage.utils.UserInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/*
 * 用户的历史
 */
public class UserHistory {

    private UserHistory() {
    }

    public static void addUsers(List<String> userIds) {
        final String key = getMentionKey();
        String val = Settings.getInstance().getString(key, "");
        // For example, stored "a,b,c" plus ["c", "d", "c"] deduplicates to {c, d}. Removal leaves
        // [a, b], the front insert gives [c, d, a, b], and the stored value becomes "c,d,a,b".
        List<String> list = new ArrayList<>(Arrays.asList(TextUtils.split(val, ",")));
        Set<String> uniqueUsers = new LinkedHashSet<>(userIds);
        list.removeAll(uniqueUsers);
        list.addAll(0, uniqueUsers);
        // Only the 20 most recent entries are kept.
        if (list.size() > 20) {
            list = list.subList(0, 20);
        }
        val = TextUtils.join(",", list);
        Settings.getInstance().setString(key, val);
    }

    public static void addHashTags(List<String> hashtags) {
        final String key = getHashtagKey();
        String val = Settings.getInstance().getString(key, "");
        // Hashtags are joined with "#", which the hashtag pattern never lets into a tag name.
        List<String> list = new ArrayList<>(Arrays.asList(TextUtils.split(val, "#")));
        Set<String> uniqueHashTags = new LinkedHashSet<>(hashtags);
        list.removeAll(uniqueHashTags);
        list.addAll(0, uniqueHashTags);
        if (list.size() > 20) {
            list = list.subList(0, 20);
        }
        val = TextUtils.join("#", list);
        Settings.getInstance().setString(key, val);
    }

    public static List<String> getUsers() {
        String val = Settings.getInstance().getString(getMentionKey(), "");
        // Entries come back in stored order, most recent first.
        return Arrays.asList(TextUtils.split(val, ","));
    }

    public static List<String> getHashtags(final String constraint) {
        String val = Settings.getInstance().getString(getHashtagKey(), "");
        Set<String> tags = new LinkedHashSet<>(Arrays.asList(TextUtils.split(val, "#")));
        // The set keeps the stored order. startsWith is case-sensitive, and an empty constraint
        // matches every tag.
        return CollectionUtils.filter(tags, tag -> tag.startsWith(constraint));
    }

    private static String getHashtagKey() {
        // Appending the account id keeps each account's history under a separate settings key.
        return "hashtag_history_" + UserInfo.getInstance().getId();
    }

    private static String getMentionKey() {
        return "mention_history_" + UserInfo.getInstance().getId();
    }
}
