package com.renvivel.perfectlib.makeupcam.template;

import com.renvivel.thirdparty.com.google.common.collect.ImmutableSet;

import java.util.Set;

public final class TemplateConsts {
    /**
     * Effects drawn from their pattern alone, which never get a palette.
     */
    public static final Set<String> PATTERN_ONLY_EFFECTS = ImmutableSet.of("eye_wear", "earrings", "ring", "bracelet", "watch", "necklace");

    private TemplateConsts() {
    }

    /**
     * The languages of a template's texts; DEF is the default text.
     */
    public enum LocaleEnum {
        DEF, ENU, CHT, CHS, JPN, KOR, DEU, ESP, FRA, ITA, PLK, PTB, PTG, PRT, RUS, NLD, IDN, MYS, THA, TUR, FAS
    }

    /**
     * The text as an integer, or -1 when it is not one.
     */
    public static int atoi(String text) {
        return atoi(text, -1);
    }

    /**
     * The trimmed text as an integer, or the fallback when it is null or not an integer.
     */
    public static int atoi(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /**
     * The text as a float, or 0 when it is not one.
     */
    public static float atof(String text) {
        return atof(text, 0F);
    }

    public static float atof(String text, float fallback) {
        try {
            return Float.parseFloat(text.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
