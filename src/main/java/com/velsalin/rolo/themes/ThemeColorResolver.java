/*
 * Turns a string color key into a theme attribute id and resolves that attribute against the
 * caller's Resources.Theme, returning a packed ARGB int. One shared instance is built in a static
 * initializer and handed out by getInstance. Lookup happens only when ThemeHelper.isKnownTheme()
 * is true; otherwise a warning is logged and dark gray is returned. Several keys map to the same
 * attribute, so different names can yield the same color.
 */
package com.velsalin.rolo.themes;

import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;

import com.velsalin.rolo.R;
import com.velsalin.rolo.util.Utilities;

public class ThemeColorResolver {

    /**
     * Assigned once in the static block and never reassigned here; the class holds no other state.
     */
    private static ThemeColorResolver instance;

    /**
     * Calling this triggers class initialization first, so the returned instance is already built
     * and not null.
     */
    public static ThemeColorResolver getInstance() {
        return instance;
    }

    static {
        instance = new ThemeColorResolver();
    }

    /**
     * resId is a key name, not a resource id. The result is Color.DKGRAY whenever the theme is not
     * known, the key has no case, or the theme does not resolve the attribute. The switch below
     * throws NullPointerException for a null resId, but only on the known-theme path.
     */
    public int resolveColor(String resId, Resources.Theme theme) {
        int attrId = -1;
        // Stays as the result unless a successful attribute lookup overwrites it.
        int color = Color.DKGRAY;
        // Without this check R.attr values are not consulted at all, so every key gives the
        // fallback color.
        if (ThemeHelper.isKnownTheme()) {
            // String switch matching is exact and case-sensitive, so a key such as "colorprimary"
            // falls through to the unknown-key path.
            switch (resId) {
                case "fb_color":
                    attrId = R.attr.fb_color;
                    break;
                case "twitter_color":
                    attrId = R.attr.twitter_color;
                    break;
                case "window_bg_color":
                    attrId = R.attr.window_bg_color;
                    break;
                case "profile_picture_bg_color":
                    attrId = R.attr.profile_picture_bg_color;
                    break;
                case "colorPrimary":
                    attrId = R.attr.colorPrimary;
                    break;
                case "colorAccent":
                    attrId = R.attr.colorAccent;
                    break;
                case "colorGray":
                    attrId = R.attr.colorGray;
                    break;
                case "roloPrimaryTextColor":
                    attrId = R.attr.rolo_primary_text_color;
                    break;
                case "roloSecondaryTextColor":
                    attrId = R.attr.rolo_secondary_text_color;
                    break;
                case "roloTertiaryTextColor":
                    attrId = R.attr.rolo_tertiary_text_color;
                    break;
                case "divider_color":
                    attrId = R.attr.divider_color;
                    break;
                case "card_ripple_color":
                    attrId = R.attr.card_ripple_color;
                    break;
                case "toolbar_color":
                    attrId = R.attr.toolbar_color;
                    break;
                case "fab_color_normal":
                    attrId = R.attr.fab_color_normal;
                    break;
                case "fab_color_pressed":
                    attrId = R.attr.fab_color_pressed;
                    break;
                case "error_color":
                    attrId = R.attr.error_color;
                    break;
                // This key and "success_color" both resolve the same attribute, so they always
                // return equal colors.
                case "import_status_tick_bg_color":
                    attrId = R.attr.success_color;
                    break;
                case "success_color":
                    attrId = R.attr.success_color;
                    break;
                case "success_color_bg":
                    attrId = R.attr.success_color_bg;
                    break;
                case "accent_color_bg":
                    attrId = R.attr.accent_color_bg;
                    break;
                case "call_log_tips_bg_color":
                    attrId = R.attr.call_log_tips_bg_color;
                    break;
                case "tab_bg_color":
                    attrId = R.attr.tab_bg_color;
                    break;
                case "card_bg_color":
                    attrId = R.attr.card_bg_color;
                    break;
                case "avatar_bg_color":
                    attrId = R.attr.avatar_bg_color;
                    break;
                case "info_badge_color":
                    attrId = R.attr.info_badge_color;
                    break;
                case "info_badge_text_color":
                    attrId = R.attr.info_badge_text_color;
                    break;
                case "shadow_start_color":
                    attrId = R.attr.shadow_start_color;
                    break;
                case "shadow_end_color":
                    attrId = R.attr.shadow_end_color;
                    break;
                case "dialer_bg_color":
                    attrId = R.attr.dialer_bg_color;
                    break;
                case "dialog_bg_color":
                    attrId = R.attr.dialog_bg_color;
                    break;
                // The key must be passed exactly as written here; it resolves
                // warning_card_bg_color, whose name differs from the key.
                case "dialog_waring_card_bg_color":
                    attrId = R.attr.warning_card_bg_color;
                    break;
                case "notes_dialog_header_color":
                    attrId = R.attr.notes_dialog_header_color;
                    break;
                case "reminders_dialog_header_color":
                    attrId = R.attr.reminders_dialog_header_color;
                    break;
                case "sms_dialog_header_color":
                    attrId = R.attr.sms_dialog_header_color;
                    break;
                case "invite_via_sms_dialog_header_color":
                    attrId = R.attr.invite_via_sms_dialog_header_color;
                    break;
                case "dialog_footer_color":
                    attrId = R.attr.dialog_footer_color;
                    break;
                case "alert_badge_color":
                    attrId = R.attr.alert_badge_color;
                    break;
                case "unread_alert_badge_color":
                    // The key says alert but the attribute is the unread SMS badge color.
                    attrId = R.attr.unread_sms_badge_color;
                    break;
                case "unread_sms_badge_text_color":
                    attrId = R.attr.unread_sms_badge_text_color;
                    break;
                case "alert_badge_text_color":
                    attrId = R.attr.alert_badge_text_color;
                    break;
                case "rolo_tag_border_color":
                    attrId = R.attr.rolo_tag_border_color;
                    break;
                case "profile_image_overlay_color_add_ctc":
                    // Key and attribute names do not line up in this pair: the "_add_ctc" key
                    // reads profile_image_overlay_color, while the plain
                    // "profile_image_overlay_color" key below reads profile_picture_bg_color.
                    attrId = R.attr.profile_image_overlay_color;
                    break;
                case "profile_image_overlay_color":
                    attrId = R.attr.profile_picture_bg_color;
                    break;
                case "tab_text_color":
                    // Tab text keys reuse the general text attributes: unselected uses secondary
                    // text color and selected uses primary, so changing those attributes also
                    // changes tabs.
                    attrId = R.attr.rolo_secondary_text_color;
                    break;
                case "tab_selected_text_color":
                    attrId = R.attr.rolo_primary_text_color;
                    break;
                case "button_text_color":
                    attrId = R.attr.button_text_color;
                    break;
                case "selector_row_bg":
                    attrId = R.attr.selector_row_bg;
                    break;
                case "selector_avatar_bg":
                    attrId = R.attr.selector_avatar_bg;
                    break;
                case "tips_bg_color":
                    attrId = R.attr.tips_bg_color;
                    break;
                case "loading_content_color":
                    attrId = R.attr.loading_content_color;
                    break;
            }
            // Unknown names keep attrId at -1, so the dark gray fallback is returned
            TypedValue typedValue = new TypedValue();
            // With resolveRefs true, a reference such as @color/x is followed to its final value.
            // On false the fallback color is kept. typedValue.type is not checked, so the
            // attribute must end in a plain color value for data to be a color.
            if (theme.resolveAttribute(attrId, typedValue, true)) {
                color = typedValue.data;
            }
        } else {
            // No attribute is looked up on this path, so the caller receives Color.DKGRAY for
            // every key.
            Utilities.log(Log.WARN, "########## ATTENTION... Couldn't access local attrs.");
        }
        return color;
    }
}
