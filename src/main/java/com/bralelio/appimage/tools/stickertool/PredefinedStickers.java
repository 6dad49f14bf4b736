/*
 * Keeps a fixed table of built-in sticker names, each paired with the name of its thumbnail, and
 * hands callers a copy of that table.
 */
package com.bralelio.appimage.tools.stickertool;

import java.util.Arrays;

/**
 * Has only static members; its single table is read through getPredefinedStickers.
 */
public class PredefinedStickers {

    /**
     * Forty-two rows, each a two-element array of sticker name then thumbnail name. In every row
     * the thumbnail name is the sticker name with "_thumb" appended, e.g. "predef_sticker_09_sun"
     * and "predef_sticker_09_sun_thumb". Rows are listed by the two-digit number after
     * "predef_sticker_", and the returned copy keeps that order. New rows should keep the same
     * two-element shape.
     */
    private static final String[][] predefinedStickers = {
            { "predef_sticker_01_beard1", "predef_sticker_01_beard1_thumb" },
            { "predef_sticker_01_moustache1", "predef_sticker_01_moustache1_thumb" },
            { "predef_sticker_02_mouth1", "predef_sticker_02_mouth1_thumb" },
            { "predef_sticker_02_mouth3", "predef_sticker_02_mouth3_thumb" },
            { "predef_sticker_03_nose1", "predef_sticker_03_nose1_thumb" },
            { "predef_sticker_03_nose_pig", "predef_sticker_03_nose_pig_thumb" },
            { "predef_sticker_04_eyes1", "predef_sticker_04_eyes1_thumb" },
            { "predef_sticker_04_eyes2", "predef_sticker_04_eyes2_thumb" },
            { "predef_sticker_04_eyes4", "predef_sticker_04_eyes4_thumb" },
            { "predef_sticker_05_ears1", "predef_sticker_05_ears1_thumb" },
            { "predef_sticker_05_ears3", "predef_sticker_05_ears3_thumb" },
            { "predef_sticker_06_wig_emo", "predef_sticker_06_wig_emo_thumb" },
            { "predef_sticker_06_wig_purple", "predef_sticker_06_wig_purple_thumb" },
            { "predef_sticker_06_wig_riri", "predef_sticker_06_wig_riri_thumb" },
            { "predef_sticker_07_antler", "predef_sticker_07_antler_thumb" },
            { "predef_sticker_07_crown2", "predef_sticker_07_crown2_thumb" },
            { "predef_sticker_07_hat1", "predef_sticker_07_hat1_thumb" },
            { "predef_sticker_07_hat2", "predef_sticker_07_hat2_thumb" },
            { "predef_sticker_07_partyhat1", "predef_sticker_07_partyhat1_thumb" },
            { "predef_sticker_07_partyhat2", "predef_sticker_07_partyhat2_thumb" },
            { "predef_sticker_07_rabbithelmet", "predef_sticker_07_rabbithelmet_thumb" },
            { "predef_sticker_09_rainbow", "predef_sticker_09_rainbow_thumb" },
            { "predef_sticker_09_sun", "predef_sticker_09_sun_thumb" },
            { "predef_sticker_10_owl", "predef_sticker_10_owl_thumb" },
            { "predef_sticker_10_shark", "predef_sticker_10_shark_thumb" },
            { "predef_sticker_10_tiger", "predef_sticker_10_tiger_thumb" },
            { "predef_sticker_11_car", "predef_sticker_11_car_thumb" },
            { "predef_sticker_11_plane", "predef_sticker_11_plane_thumb" },
            { "predef_sticker_13_balloons", "predef_sticker_13_balloons_thumb" },
            { "predef_sticker_13_candy", "predef_sticker_13_candy_thumb" },
            { "predef_sticker_13_cheese", "predef_sticker_13_cheese_thumb" },
            { "predef_sticker_13_heart", "predef_sticker_13_heart_thumb" },
            { "predef_sticker_13_lollipop", "predef_sticker_13_lollipop_thumb" },
            { "predef_sticker_13_medal", "predef_sticker_13_medal_thumb" },
            { "predef_sticker_18_arrow3", "predef_sticker_18_arrow3_thumb" },
            { "predef_sticker_18_lightningbolt1", "predef_sticker_18_lightningbolt1_thumb" },
            { "predef_sticker_18_speechbubble1", "predef_sticker_18_speechbubble1_thumb" },
            { "predef_sticker_18_speechbubble2", "predef_sticker_18_speechbubble2_thumb" },
            { "predef_sticker_18_speechbubble3", "predef_sticker_18_speechbubble3_thumb" },
            { "predef_sticker_18_txt_boom", "predef_sticker_18_txt_boom_thumb" },
            { "predef_sticker_18_txt_love", "predef_sticker_18_txt_love_thumb" },
            { "predef_sticker_18_txt_wow", "predef_sticker_18_txt_wow_thumb" }

    };

    /**
     * Returns a copy of the predefined stickers.
     * Each inner array contains two entries:
     * 1) The name of the sticker
     * 2) The name of its thumbnail
     *
     * @return the predefined stickers
     */
    public static String[][] getPredefinedStickers() {
        // Arrays.copyOf copies only the outer array, so the row arrays are shared with the table.
        // Reordering or replacing rows in the result leaves the table untouched, but writing into
        // a row, such as result[0][1] = "x", changes it for every later caller.
        return Arrays.copyOf(predefinedStickers, predefinedStickers.length);
    }
}
