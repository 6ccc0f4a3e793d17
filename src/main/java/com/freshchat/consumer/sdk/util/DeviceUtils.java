/*
 * Reads screen, locale and build facts for the rest of the SDK. Tablet detection first checks the
 * configuration's screen size class, then measures the physical diagonal from real pixel
 * dimensions and display density, so the two pixel getters feed it. Each pixel getter uses the
 * most exact API the running version offers and falls back step by step. Device info is gathered
 * into a string map that stays partial if any read throws.
 */
package com.freshchat.consumer.sdk.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.freshchat.consumer.sdk.Freshchat;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DeviceUtils {

    /**
     * A null context fails both size checks, so false is returned before windowManager is touched.
     */
    public static boolean isTablet(Context context, WindowManager windowManager) {
        if (isLargeScreen(context) || isXLargeScreen(context)) {
            // Density comes from windowManager's display while the pixel counts come from the
            // context's window service, so both should refer to the same screen.
            DisplayMetrics dm = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(dm);

            // Compute screen size
            int width = getScreenWidth(context);
            int height = getScreenHeight(context);
            // Pixels divided by dots per inch give inches per axis; for example 1600 by 2560
            // pixels at 320 dpi give 5 and 8 inches, and a diagonal of about 9.43.
            double screenDiagonal = Math.sqrt(Math.pow(width / dm.xdpi, 2)
                    + Math.pow(height / dm.ydpi, 2));

            BigDecimal bigDecimal = BigDecimal.valueOf(screenDiagonal);
            // Rounding to one decimal with HALF_UP makes a diagonal of 6.05 become 6.1 and count
            // as a tablet, while 6.04 becomes 6.0 and does not.
            bigDecimal = bigDecimal.setScale(1, RoundingMode.HALF_UP);
            return bigDecimal.compareTo(BigDecimal.valueOf(6.1)) >= 0;
        } else {
            return false;
        }
    }

    /**
     * check if the layout direction is right to left or left to right
     *
     * @return true - RTL, false - LTR
     */
    public static boolean isRtl(Context context) {
        // Stays 0 before API 17, so older versions always report left to right.
        int layoutDirectionFromLocale = 0;
        if (SdkVersion.isJellyBeanMr1OrLater()) {
            layoutDirectionFromLocale = TextUtils.getLayoutDirectionFromLocale(
                    LocaleHelper.getLocale(context));
        }
        // TextUtils returns 0 for a left-to-right locale, so any other value is treated as right
        // to left.
        return layoutDirectionFromLocale != 0;
    }

    /**
     * Determine the current screen's real width in pixels,
     * including any software-defined buttons.
     */
    @TargetApi(17)
    public static int getScreenWidth(Context context) {
        final WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = window.getDefaultDisplay();

        // this returns the full screen real estate, regardless of software defined buttons
        if (SdkVersion.isJellyBeanMr1OrLater()) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getRealMetrics(displayMetrics);
            return displayMetrics.widthPixels;
        }

        // On versions between the two checks the raw width is read by reflection; any failure,
        // including a missing method, is swallowed and falls through to display.getWidth().
        if (SdkVersion.isIceCreamSandwichOrLater()) {
            try {
                return (Integer) Display.class.getMethod("getRawWidth").invoke(display);
            } catch (Exception e) {

            }
        }

        // fallback when the raw size is unavailable
        return display.getWidth();
    }

    /**
     * Determine the current screen's real height in pixels,
     * including any software-defined buttons.
     */
    @TargetApi(17)
    public static int getScreenHeight(Context context) {
        final WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = window.getDefaultDisplay();

        // this returns the full screen real estate, regardless of software defined buttons
        if (SdkVersion.isJellyBeanMr1OrLater()) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getRealMetrics(displayMetrics);
            return displayMetrics.heightPixels;
        }

        // Same version ladder as getScreenWidth, so width and height agree when isTablet combines
        // them.
        if (SdkVersion.isIceCreamSandwichOrLater()) {
            try {
                return (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (Exception e) {

            }
        }

        // fallback when the raw size is unavailable
        return display.getHeight();
    }

    private static boolean isLargeScreen(Context context) {
        // Masking keeps only the size bits of screenLayout so other layout flags do not affect the
        // comparison; a null context gives false.
        return context != null && (context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private static boolean isXLargeScreen(Context context) {
        // Same masking as isLargeScreen but compared with the raw value 4; a null context gives
        // false.
        return context != null && (context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) ==
                4;
    }

    public static Map<String, String> getDeviceInfo(Context context) {
        // Entries are put in order, so an exception in a later lookup such as the app version
        // leaves only the entries added before it; the map itself is always returned.
        Map<String, String> deviceMap = new HashMap<>();
        try {
            String manufacturer = android.os.Build.MANUFACTURER;
            String model = android.os.Build.MODEL;
            String osVersion = android.os.Build.VERSION.RELEASE;
            int osVersionCode = android.os.Build.VERSION.SDK_INT;

            deviceMap.put("manufacturer", manufacturer);
            deviceMap.put("model", model);
            deviceMap.put("os", "Android");
            deviceMap.put("os_version", osVersion);
            // Numeric values are stored as strings so every entry fits the String map.
            deviceMap.put("os_version_code", String.valueOf(osVersionCode));
            deviceMap.put("app_version", AppInfoUtils.getAppVersionName(context));
            deviceMap.put("app_version_code", String.valueOf(AppInfoUtils.getAppVersionCode(context)));
            deviceMap.put("sdk_version_code", String.valueOf(Freshchat.getSDKVersionCode()));

        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return deviceMap;
    }

    /**
     * A utility method which returns true if the current device is Xiaomi.
     *
     * @return boolean
     */
    public static boolean isXiaomi() {
        // Locale.ENGLISH keeps the uppercase conversion independent of the device locale, where
        // rules such as the Turkish dotted i would change the letters and break the match.
        String brand = android.os.Build.MANUFACTURER.toUpperCase(Locale.ENGLISH);
        return brand.contains("XIAOMI");
    }
}
