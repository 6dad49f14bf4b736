/*
 * Finds two kinds of in-text tags: hashtags, written "#" followed by letters or decimal digits,
 * and user tags, written "[u:id]". It either extracts them as strings, decorates them with
 * clickable spans, or converts between stored and display form. formatTags turns stored text into
 * display text: hashtags get click spans, and each user tag is replaced by "@name" with a
 * UserSpan. encodeUserTags goes the other way for edited text, turning UserSpans back into
 * "[u:id]" and adding bidi marks chosen from the surrounding text direction or the keyboard's
 * locale. Launch helpers open the hashtag or profile screen with the tag or id as an intent extra.
 */
package com.bralelio.appimage.feed;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.text.TextUtilsCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import com.bralelio.appimage.collaboration.CollabServer.User;
import com.bralelio.appimage.profile.ProfileActivity;
import com.bralelio.appimage.utils.StringUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * 标签工具类
 */
public class TagUtils {

    // 标签模式
    private static final Pattern HASHTAG_PATTERN = Pattern.compile("#([\\p{L}\\p{Nd}]+)");

    // 用户标签模式
    private static final Pattern USERTAG_PATTERN = Pattern.compile("\\[u:([\\w\\-]+)\\]");

    // 返回一个排序器
    public static Collator newCollator() {
        // Primary strength ignores case and accent differences, so "cafe" and "Café" compare
        // equal.
        Collator collator = Collator.getInstance(Locale.ENGLISH);
        collator.setStrength(Collator.PRIMARY);
        return collator;
    }

    // 高亮标签视图
    // Returns the number of spans found.
    public static int highlightHashTags(Spannable spannable) {
        // Existing HashtagSpans are removed first so that repeated calls on the same text do not
        // stack spans. For example, "#a b #c" ends with exactly 2 spans and returns 2.
        int count = 0;
        final int start = 0;
        final int end = spannable.length();
        for (HashtagSpan span : spannable.getSpans(start, end, HashtagSpan.class)) {
            spannable.removeSpan(span);
        }
        // Group 1 excludes the "#", and the match stops at any character that is not a letter or
        // decimal digit. For example, "#café_x" matches "#café".
        Matcher matcher = HASHTAG_PATTERN.matcher(spannable);
        while (matcher.find()) {
            spannable.setSpan(new HashtagSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                }

                // Click does nothing here; the span only changes how the tag is drawn.
                @Override
                public void onClick(View widget) {

                }
            }, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            count++;
        }
        return count;
    }

    // 解析标签的文本
    public static List<String> parseHashTags(@Nullable String text) {
        // Duplicates are kept in text order. For example, "#a #b1 #a" gives ["a", "b1", "a"].
        if (text == null || text.length() == 0) {
            return Collections.emptyList();
        }
        List<String> tags = new ArrayList<>();
        Matcher matcher = HASHTAG_PATTERN.matcher(text);
        while (matcher.find()) {
            tags.add(matcher.group(1));
        }
        return tags;
    }

    // 解析用户标签的文本
    @SuppressWarnings("WeakerAccess")
    public static List<String> parseUserTags(@Nullable CharSequence text) {
        if (text == null || text.length() == 0) {
            return Collections.emptyList();
        }
        List<String> tags = new ArrayList<>();
        // User ids here may contain word characters and hyphens. For example, "hi [u:ab-1]" gives
        // ["ab-1"].
        Matcher matcher = USERTAG_PATTERN.matcher(text);
        while (matcher.find()) {
            tags.add(matcher.group(1));
        }
        return new ArrayList<>(tags);
    }

    // 格式标签视图
    public static Spannable formatTags(CharSequence text, Map<String, User> users,
                                       TaggedTextListener listener) {
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        // Hashtag spans are set on the original text first. SpannableStringBuilder shifts them as
        // the user-tag replacements that follow change the text length.
        formatHashTags(sb, listener);
        formatUserTags(sb, users, listener);
        return sb;
    }

    // 启动标签活动页
    public static void launchHashtagActivity(Context context, String tag) {
        Intent intent = new Intent(context, HashtagActivity.class);
        intent.putExtra("hashtag", tag);
        context.startActivity(intent);
    }

    // 启动用户活动页
    public static void launchUserActivity(Context context, String userId) {
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra("user_id", userId);
        context.startActivity(intent);
    }

    // 格式标签视图
    private static void formatHashTags(SpannableStringBuilder sb, final TaggedTextListener listener) {
        Matcher matcher = HASHTAG_PATTERN.matcher(sb);
        while (matcher.find()) {
            final String tag = matcher.group(1);
            sb.setSpan(new HashtagSpan() {
                @Override
                public void onClick(View widget) {
                    if (listener != null) {
                        listener.onHashtagClick(tag);
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                }
            }, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    // 格式用户标签视图
    private static void formatUserTags(SpannableStringBuilder sb, Map<String, User> users,
                                       final TaggedTextListener listener) {

        // This is a hand scan rather than USERTAG_PATTERN, so any characters between "[u:" and the
        // next "]" are used as the lookup key.
        final String startToken = "[u:";
        final String endToken = "]";
        final int startTokenLength = startToken.length();
        final int endTokenLength = endToken.length();
        int position = TextUtils.indexOf(sb, startToken);
        int length = sb.length();
        while (position >= 0) {
            int end = -1;
            int start = position + startTokenLength;
            // Finds the first "]" after the opening token and stops there.
            for (int i = start; i < length && end < 0; i++) {
                char c = sb.charAt(i);
                if (c == ']') {
                    end = i;
                }
            }
            if (end >= 0) {
                CharSequence userId = sb.subSequence(start, end);
                final User user = users.get(userId.toString());
                String userName;
                if (user != null) {
                    // The display name prefers userName, then name, then a bare "@".
                    userName = !StringUtils.isEmpty(user.userName) ? "@" + user.userName :
                            (StringUtils.isNotEmpty(user.name) ? "@" + user.name : "@");
                } else {
                    userName = "@";
                }
                // 替换字符
                sb.replace(position, end + endTokenLength, userName);
                // An unknown id still gets replaced by "@", but with no clickable span.
                if (user != null) {
                    UserSpan userSpan = new UserSpan(user);
                    userSpan.setOnUserSpanClickListener(new UserSpan.OnUserSpanClickListener() {
                        @Override
                        public void onUserSpanClick(User component) {
                            if (listener != null) {
                                listener.onUserClick(component);
                            }
                        }
                    });
                    sb.setSpan(userSpan, position, position + userName.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                int newStart = position + userName.length();
                // Scanning resumes after the inserted name, and the length is refreshed because
                // the replacement changed it.
                position = TextUtils.indexOf(sb, startToken, newStart);
                length = sb.length();
            } else {
                // An opening token without a closing "]" ends processing, leaving the rest of the
                // text as it is.
                position = -1;
            }
        }
    }

    /**
     * Spans without a user id are left as plain text. For each other span, direction comes from
     * the nearest strong character before it, or failing that after it. RTL wraps the tag in RLE
     * and PDF, LTR wraps it in LRE and PDF, and unknown writes it bare and makes sure the text
     * starts with an RLM or LRM that matches the keyboard direction.
     */
    public static String encodeUserTags(Context context, Editable text) {
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        UserSpan[] spans = sb.getSpans(0, sb.length() - 1, UserSpan.class);
        for (UserSpan span : spans) {
            User user = span.getUser();
            if (user != null && !TextUtils.isEmpty(user.id)) {
                int start = sb.getSpanStart(span);
                // A neighbouring embedding mark, such as one written by an earlier encoding, is
                // pulled into the replaced range so marks are not duplicated.
                if (start > 0 && isEmbeddingChar(sb.charAt(start - 1))) {
                    start--;
                }
                int end = sb.getSpanEnd(span);
                if (end < sb.length() && isEmbeddingChar(sb.charAt(end))) {
                    end++;
                }
                // The scan starts just before the span. When the span is at offset 0, it starts at
                // -1 and returns UNKNOWN at once.
                DirectionStatus directionStatus = findPreTextDirectionStatus(sb, start - 1);
                if (directionStatus == DirectionStatus.UNKNOWN) {
                    directionStatus = findPostTextDirectionStatus(sb, end);
                }
                if (directionStatus == DirectionStatus.RTL) {
                    sb.replace(start, end, "\u202B[u:" + user.id + "]\u202c");
                } else if (directionStatus == DirectionStatus.LTR) {
                    sb.replace(start, end, "\u202A[u:" + user.id + "]\u202c");
                } else {
                    sb.replace(start, end, "[u:" + user.id + "]");
                    char firstChar = sb.charAt(0);
                    // A leading direction mark is added only if the text does not already begin
                    // with one.
                    if (firstChar != '\u200F' && firstChar != '\u200E') {
                        sb.insert(0, isKeyboardLanguageRTL(context) ? "\u200F" : "\u200E");
                    }
                }
            }
        }
        return sb.toString();
    }

    private static DirectionStatus findPreTextDirectionStatus(CharSequence text, int position) {
        DirectionStatus directionStatus = DirectionStatus.UNKNOWN;
        boolean found = false;
        // Walks left, skipping whitespace and neutral characters such as digits and punctuation,
        // until the first strong character. For example, "שלום @bob" yields RTL from the Hebrew
        // letters.
        while (position >= 0 && !found) {
            char c = text.charAt(position);
            if (!Character.isWhitespace(c)) {
                if (isLTRChar(c)) {
                    directionStatus = DirectionStatus.LTR;
                    found = true;
                } else if (isRTLChar(c)) {
                    directionStatus = DirectionStatus.RTL;
                    found = true;
                }
            }
            position--;
        }
        return directionStatus;
    }

    private static DirectionStatus findPostTextDirectionStatus(CharSequence text, int position) {
        DirectionStatus directionStatus = DirectionStatus.UNKNOWN;
        boolean found = false;
        int length = text.length();
        // This mirrors the backward scan, walking right from position to the end of the text.
        while (position < length && !found) {
            char c = text.charAt(position);
            if (!Character.isWhitespace(c)) {
                if (isLTRChar(c)) {
                    directionStatus = DirectionStatus.LTR;
                    found = true;
                } else if (isRTLChar(c)) {
                    directionStatus = DirectionStatus.RTL;
                    found = true;
                }
            }
            position++;
        }
        return directionStatus;
    }

    private static boolean isRTLChar(char c) {
        byte direction = Character.getDirectionality(c);
        // Embedding and override marks count as right-to-left here, while isLTRChar accepts only
        // plain left-to-right letters.
        return direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
                direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC ||
                direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING ||
                direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE;
    }

    private static boolean isLTRChar(char c) {
        byte direction = Character.getDirectionality(c);
        return direction == Character.DIRECTIONALITY_LEFT_TO_RIGHT;
    }

    private static boolean isKeyboardLanguageRTL(Context context) {
        // Falls back from the current input subtype to the last used one, then to the configured
        // locale.
        InputMethodManager imMgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        InputMethodSubtype inputMethodSubtype = imMgr.getCurrentInputMethodSubtype();
        Locale locale;
        if (inputMethodSubtype != null) {
            locale = toLocale(inputMethodSubtype.getLocale());
        } else {
            inputMethodSubtype = imMgr.getLastInputMethodSubtype();
            if (inputMethodSubtype != null) {
                locale = toLocale(inputMethodSubtype.getLocale());
            } else {
                locale = context.getResources().getConfiguration().locale;
            }
        }
        // 1 is the right-to-left layout direction value.
        return (TextUtilsCompat.getLayoutDirectionFromLocale(locale) == 1);
    }

    private static Locale toLocale(String localeString) {
        // "en_US" becomes Locale("en", "US") and "fr" becomes Locale("fr"). A third part, if
        // present, is ignored.
        String[] parts = localeString.split("_", 3);
        if (parts.length >= 2) {
            return new Locale(parts[0], parts[1]);
        }
        return new Locale(parts[0]);
    }

    public static boolean isEmbeddingChar(char c) {
        // These are the RLE, LRE, PDF, LRM and RLM marks that encodeUserTags writes.
        return (c == '\u202B' || c == '\u202A' || c == '\u202c' || c == '\u200E' || c == '\u200F');
    }

    private enum DirectionStatus {
        LTR,
        RTL,
        UNKNOWN
    }

    // 标签的Span
    @SuppressWarnings("WeakerAccess")
    public static abstract class HashtagSpan extends ClickableSpan {
    }

    // 标签的文本监听器
    public interface TaggedTextListener {
        void onHashtagClick(String tag);

        void onUserClick(User user);
    }
}
