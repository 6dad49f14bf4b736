/*
 * Converts gender between its stored string form, list positions and localized labels. Stored
 * strings are "female", "male", any other non-empty text, or null for not set. The position of
 * each constant doubles as an index into the label resource array.
 */
package com.bralelio.appimage.profile;

import android.content.Context;
import android.text.TextUtils;

import com.bralelio.appimage.R;
import com.bralelio.appimage.collaboration.CollabServer;
import com.bralelio.appimage.utils.StringUtils;

public enum Gender {
    NOT_SET, FEMALE, MALE, FREE_TEXT;

    /**
     * Labels are looked up by ordinal, so this array must follow the declaration order of the
     * constants; reordering either side mislabels entries.
     */
    public final static int[] GENDER_RES_ID = new int[]{
            R.string.edit_profile_not_set,
            R.string.edit_profile_female,
            R.string.edit_profile_male,
            R.string.edit_profile_free_text
    };

    public int getPosition() {
        return ordinal();
    }

    /**
     * Position must lie between 0 and 3, otherwise the values array index throws.
     */
    public static Gender get(int position) {
        return Gender.values()[position];
    }

    /**
     * Comparison ignores case, so "Female" gives FEMALE, while any other non-empty text such as
     * "other" gives FREE_TEXT.
     */
    public static Gender get(String gender) {
        if (TextUtils.isEmpty(gender)) {
            return NOT_SET;

        } else if ("female".equalsIgnoreCase(gender)) {
            return FEMALE;

        } else if ("male".equalsIgnoreCase(gender)) {
            return MALE;

        } else {
            return FREE_TEXT;
        }
    }

    /**
     * Reverses the string mapping; free text that is empty turns into null, the same as not set.
     */
    public static String getString(Gender gender, String freeText) {
        switch (gender) {
            case NOT_SET:
                return null;
            case FEMALE:
                return "female";
            case MALE:
                return "male";
            case FREE_TEXT:
                if (StringUtils.isNotEmpty(freeText)) {
                    return freeText;
                } else {
                    return null;
                }
        }
        return null;
    }

    /**
     * Male and female get their localized label, looked up by position. Free text returns the
     * user's own string rather than the generic free-text label.
     */
    public static String getLocalizedString(Context context, CollabServer.User user) {
        switch (Gender.get(user.gender)) {
            case NOT_SET:
                return null;

            case FEMALE:
            case MALE:
                return context.getString(Gender.GENDER_RES_ID[get(user.gender).getPosition()]);

            case FREE_TEXT:
                String userGender = user.gender;
                if (StringUtils.isNotEmpty(userGender)) {
                    return userGender;
                } else {
                    return null;
                }
        }
        return null;
    }
}
