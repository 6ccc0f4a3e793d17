/*
 * Builds a BCP 47 language tag from a Java Locale by checking each part in turn. The language must
 * be 2–3 letters and is lowercased; the region must be 2 letters (uppercased) or 3 digits; each
 * variant subtag must be 5–8 alphanumerics, or 4 characters starting with a digit. An invalid or
 * empty language becomes und, an invalid region or variant is dropped, and the parts that remain
 * are joined with hyphens.
 */
package com.freshchat.consumer.sdk.util;

import java.util.Locale;

/**
 * Utility class to handle locale to bcp47 tag conversions.
 */
public class LocaleTags {

    /**
     * For example, EN becomes en. In non-strict mode a malformed code such as e1 becomes und,
     * while strict mode returns an empty string.
     */
    private static String sanitizeLanguage(String code, boolean strict) {
        if (code == null || code.isEmpty()) {
            return "";
        }
        code = code.toLowerCase(Locale.ROOT);
        if (!isAlphaOfLength(code, 2, 3)) {
            code = "";
            if (!strict) {
                code = "und";
            }
        }

        return code;
    }

    public static String toBcp47Tag(Locale locale) {
        String language = locale.getLanguage();
        String region = locale.getCountry();
        // Underscores become hyphens here; sanitizeVariant then treats both separators alike when
        // splitting.
        String variant = StringUtils.isNotBlank(locale.getVariant()) ? locale.getVariant().replace('_', '-') : "";

        language = sanitizeLanguage(language, false);
        region = sanitizeRegion(region, false);
        variant = sanitizeVariant(variant);

        // Reached for a locale with no language, so a country-only locale gives und-US.
        if (language.isEmpty()) {
            language = "und";
        }

        if ("no".equals(language) && "NO".equals(region) && "NY".equals(variant)) {
            language = "nn";
            region = "NO";
            variant = "";
        }

        StringBuilder tag = new StringBuilder(16);
        tag.append(language);
        if (!region.isEmpty()) {
            tag.append('-').append(region);
        }

        if (!variant.isEmpty()) {
            tag.append('-').append(variant);
        }

        return tag.toString();
    }

    /**
     * Only ASCII letters pass, so accented or non-Latin letters fail the check.
     */
    private static boolean isAlphaOfLength(String text, int minLength, int maxLength) {
        int length = text.length();
        if (length < minLength || length > maxLength) {
            return false;
        }

        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (!(c >= 'a' && c <= 'z') && !(c >= 'A' && c <= 'Z')) {
                return false;
            }
        }

        return true;
    }

    private static String sanitizeVariant(String variant) {
        if (variant == null || variant.isEmpty()) {
            return "";
        }
        // If any subtag fails, the whole variant is discarded rather than keeping only the valid
        // subtags.
        variant = variant.replace('-', '_');
        String[] variants = variant.split("_");
        for (String v : variants) {
            if (!isValidVariantSubtag(v)) {
                return "";
            }
        }

        return variant;
    }

    private static boolean isThreeDigits(String text) {
        if (text.length() != 3) {
            return false;
        }

        for (int i = 0; i < 3; i++) {
            char c = text.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts, for example, fonipa (5–8 alphanumerics) or 1901 (4 characters with a leading
     * digit). Any other length fails, including the empty subtags left by doubled separators.
     */
    private static boolean isValidVariantSubtag(String subtag) {
        if (subtag.length() >= 5 && subtag.length() <= 8) {
            return isAlphanumeric(subtag);
        } else if (subtag.length() == 4) {
            char firstChar = subtag.charAt(0);
            return firstChar >= '0' && firstChar <= '9' && isAlphanumeric(subtag);
        } else {
            return false;
        }
    }

    private static boolean isAlphanumeric(String text) {
        for (int i = 0; i < text.length(); i += 1) {
            char c = text.charAt(i);
            if (!(c >= 'a' && c <= 'z') && !(c >= 'A' && c <= 'Z') && !(c >= '0' && c <= '9')) {
                return false;
            }
        }
        return true;
    }

    /**
     * For example, us becomes US and 419 is kept, while anything else gives an empty region in
     * either mode.
     */
    private static String sanitizeRegion(String region, boolean strict) {
        if (region == null || region.isEmpty()) {
            return "";
        }
        region = region.toUpperCase(Locale.ROOT);
        if (!isAlphaOfLength(region, 2, 2) && !isThreeDigits(region)) {
            region = "";
            if (!strict) {
                region = "";
            }
        }

        return region;
    }
}
