/*
 * Compares Build.VERSION.SDK_INT with fixed API levels to gate version-specific code paths; each
 * method reads the current level on every call.
 */
package com.freshchat.consumer.sdk.util;

import android.os.Build;

public class SdkVersion {

    @SuppressWarnings("deprecation")
    public static boolean isGingerbreadMr1() {
        // Exact match, true on API 10 alone, unlike isGingerbreadMr1OrLater.
        return Build.VERSION.SDK_INT == 10;
    }

    @SuppressWarnings("deprecation")
    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= 26;
    }

    public static boolean supportsJellyBean() {
        // Same answer as isJellyBeanOrLater, API 16 and up.
        return isJellyBeanOrLater();
    }

    public static boolean isGingerbreadMr1OrLater() {
        return Build.VERSION.SDK_INT >= 10;
    }

    public static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= 11;
    }

    @SuppressWarnings("deprecation")
    public static boolean isHoneycombMr1OrLater() {
        return Build.VERSION.SDK_INT >= 12;
    }

    public static boolean isIceCreamSandwichOrLater() {
        return Build.VERSION.SDK_INT >= 14;
    }

    public static boolean isJellyBeanOrEarlier() {
        // The upper bound is 15, so API 16 itself returns false here.
        return Build.VERSION.SDK_INT <= 15;
    }

    public static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= 16;
    }

    @SuppressWarnings("deprecation")
    public static boolean isJellyBeanMr1OrLater() {
        return Build.VERSION.SDK_INT >= 17;
    }

    public static boolean isKitKatOrLater() {
        // VERSION_CODES values are compile-time constants inlined as 19, 21, 23, 24 and 25, so
        // these checks behave the same on devices older than the named release.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isKitKatOrEarlier() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isJellyBeanMr1OrEarlier() {
        // Pairs with isJellyBeanMr1OrLater: 16 and below here, 17 and above there, so exactly one
        // is true.
        return Build.VERSION.SDK_INT <= 16;
    }

    public static boolean isApi25OrEarlier() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1;
    }

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isMarshmallowOrEarlier() {
        // Includes 23, so on API 23 both this and isMarshmallowOrLater return true.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.M;
    }

    public static boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

}
