/*
 * Looks up theme-dependent resources for the SDK's views. Colors and drawables are fetched with
 * the calls suited to the running API level. Styled attribute lookups resolve an attribute to a
 * resource ID through either the current theme or an explicit style, returning -1 when it is
 * absent. A missing attribute can be logged by name, found through the resource table or, failing
 * that, by scanning R.attr fields with reflection on a background thread.
 */
package com.freshchat.consumer.sdk.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.freshchat.consumer.sdk.R;
import com.freshchat.consumer.sdk.core.SdkMessage;

import java.lang.reflect.Field;

@SuppressWarnings("deprecation")
public class ThemeResources {

    /**
     * Returns a color compatible with pre 23 and post
     *
     * @param context   The context.
     * @param id        The color id.
     * @param fallback  The fallback.
     * @return The color, dependent on platform.
     */
    public static int getColorCompat(Context context, int id, int fallback) {
        int result;
        try {
            if (SdkVersion.isMarshmallowOrLater()) {
                // From API 23 the theme-aware overload is used; earlier levels only have the
                // one-argument form.
                result = context.getResources().getColor(id, context.getTheme());
            } else {
                result = context.getResources().getColor(id);
            }
        } catch (Resources.NotFoundException e) {
            // An unknown id yields the caller's fallback instead of throwing.
            result = fallback;
        }
        return result;
    }

    public static int getStyledResourceId(Context context, int style, int resId, boolean logErrorIfMissing) {
        TypedArray ta = null;
        int resourceId = -1;
        try {
            // Style 0 reads the attribute from the context's current theme; any other value reads
            // it from that style resource.
            if (style == 0) {
                ta = context.getTheme().obtainStyledAttributes(new int[]{resId});
            } else {
                ta = context.obtainStyledAttributes(style, new int[]{resId});
            }
            // An index count of zero means the attribute has no value, so resourceId keeps -1.
            if (ta != null && ta.getIndexCount() != 0) {
                resourceId = ta.getResourceId(0, -1);
            } else {
                if (logErrorIfMissing) {
                    warnMissingAttribute(context, resId);
                }
            }
        } catch (Exception e) {
        } finally {
            if (ta != null) {
                // Recycling in finally returns the TypedArray on every path, including after an
                // exception.
                ta.recycle();
            }
        }
        // Exceptions during lookup are swallowed, so -1 covers both a missing attribute and a
        // failed lookup.
        return resourceId;
    }

    public static int getThemeResourceId(Context context, int resId, boolean logErrorIfMissing) {
        return getStyledResourceId(context, 0, resId, logErrorIfMissing);
    }

    public static Drawable getDrawable(Context context, int id) {
        if (context == null) return null;
        final Drawable drawable = ContextCompat.getDrawable(context, id);
        // setAutoMirrored exists from API 19, so on older levels the drawable is not mirrored for
        // right-to-left layouts.
        if (drawable != null && SdkVersion.isKitKatOrLater()) {
            drawable.setAutoMirrored(true);
        }
        return drawable;
    }

    public static int getThemeAttrId(Context context, int resId) {
        // Same as getThemeResourceId with logging always on.
        return getThemeResourceId(context, resId, true);
    }

    private final static void warnMissingAttribute(final Context context, final int attributeId) {
        // This runs only in case of a missing attribute
        final String resName = getResourceEntryName(context, attributeId);
        final boolean resFound = !StringUtils.isBlank(resName);

        if (resFound) {
            final String format = SdkMessage.THEME_ATTRIBUTE_MISSING.toString();
            final String debugMessage = format.replace("{{resource_name}}", resName);
            AppLogger.log("FRESHCHAT", debugMessage);
        } else {
            // If a resource entry is not found: we run it in a separate thread and search manually
            // using reflection.
            new Thread(new Runnable() {
                public void run() {
                    // Each public field of R.attr is compared by value with the missing ID; every
                    // match is logged, and fields that throw IllegalAccessException are skipped.
                    for (Field field : R.attr.class.getFields()) {
                        try {
                            if (field.getInt(null) == attributeId) {
                                String name = field.getName();
                                String format = SdkMessage.THEME_ATTRIBUTE_MISSING.toString();
                                String debugMessage = format.replace("{{resource_name}}", name);
                                AppLogger.log("FRESHCHAT", debugMessage);
                            }
                        } catch (IllegalAccessException e) {
                        }

                    }
                }
            }).start();
        }
    }

    public static String getResourceEntryName(Context context, int resourceId) {
        // A null context, a non-positive id or absent Resources all give "" without a lookup.
        if (context == null || resourceId <= 0 || context.getResources() == null) {
            return "";
        }

        String resourceName;
        try {
            resourceName = context.getResources().getResourceEntryName(resourceId);
        } catch (Resources.NotFoundException e) {
            resourceName = "";
        }
        return resourceName;
    }

}
