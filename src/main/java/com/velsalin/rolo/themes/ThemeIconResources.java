/*
 * Maps an icon-set type code to an array of drawable resource ids. For most types it picks a light
 * or a non-light variant via ThemeHelper.isLightTheme(). The class is an eagerly created singleton
 * with no other fields, so a result depends only on the type and on theme and remote-config state
 * at call time. Each call builds a new array, so callers may keep or change it without affecting
 * later calls. Within each case the two variants have the same length and order, so a position
 * picked by a caller names the same slot under either theme.
 */
package com.velsalin.rolo.themes;

import com.velsalin.rolo.R;
import com.velsalin.rolo.remoteconfig.RemoteConfigManager;

public class ThemeIconResources {
    /**
     * Created when the class loads, so getInstance never returns null and needs no locking.
     */
    private static ThemeIconResources instance = new ThemeIconResources();

    public static ThemeIconResources getInstance() {
        return instance;
    }

    // Returns the drawables of an icon set for the current theme, or null for an unknown type.
    public int[] getIconIds(int type) {
        // Types without a case, such as 56, 59, 65, 80, anything below 11 and anything above 86,
        // reach the final null, so callers must check the result before indexing it.
        switch (type) {
            // Tab icons in the order home, call, message, contacts; the same set is returned under
            // every theme.
            case 11:
                return new int[]{
                        R.drawable.white_tab_home,
                        R.drawable.white_tab_call,
                        R.drawable.white_tab_message,
                        R.drawable.white_tab_contacts
                };
            // Badged versions of type 11 in the same order, so an index valid for one is valid for
            // the other.
            case 12:
                return new int[]{
                        R.drawable.white_tab_home_badge,
                        R.drawable.white_tab_call_badge,
                        R.drawable.white_tab_message_badge,
                        R.drawable.white_tab_contacts_badge
                };
            // Three type codes share one quick-action set, ordered share, note, reminder, SMS.
            case 13:
            case 14:
            case 86:
                // The theme is queried on every lookup, so a theme change takes effect on the next
                // call with no cache to clear.
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.ez_share,
                            R.drawable.ez_add_note,
                            R.drawable.ez_add_reminder,
                            R.drawable.ez_sms
                    };
                }
                return new int[]{
                        R.drawable.ez_share_white,
                        R.drawable.ez_add_note_white,
                        R.drawable.ez_add_reminder_white,
                        R.drawable.ez_sms_white
                };
            // Same as types 13, 14 and 86 except slot 3, which is call instead of SMS.
            case 15:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.ez_share,
                            R.drawable.ez_add_note,
                            R.drawable.ez_add_reminder,
                            R.drawable.ez_call
                    };
                }
                return new int[]{
                        R.drawable.ez_share_white,
                        R.drawable.ez_add_note_white,
                        R.drawable.ez_add_reminder_white,
                        R.drawable.ez_call_white
                };
            // Slot 0 is next and slot 1 is previous in both variants.
            case 16:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.tips_next,
                            R.drawable.tips_previous
                    };
                }
                return new int[]{
                        R.drawable.tips_next_white,
                        R.drawable.tips_previous_white
                };
            case 17:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.help_questionmark
                    };
                }
                return new int[]{
                        R.drawable.white_help_questionmark
                };
            case 18:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.invite_fb_contact
                    };
                }
                return new int[]{
                        R.drawable.invite_fb_contact_white
                };
            case 19:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.tips_close
                    };
                }
                return new int[]{
                        R.drawable.close_white
                };
            // Slot 0 is the date icon and slot 1 the time icon.
            case 20:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.date_black,
                            R.drawable.time_black
                    };
                }
                return new int[]{
                        R.drawable.date_white,
                        R.drawable.time_white
                };
            // Slot order is back, close, backspace; type 35 returns the same back drawable alone.
            case 21:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.back_black,
                            R.drawable.close_black,
                            R.drawable.backspace_black
                    };
                }
                return new int[]{
                        R.drawable.back_white,
                        R.drawable.close_white,
                        R.drawable.backspace_white
                };
            // Both branches return the same two arrows, so this type gives down at slot 0 and up
            // at slot 1 under any theme.
            case 22:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.down_arrow,
                            R.drawable.up_arrow
                    };
                }
                return new int[]{
                        R.drawable.down_arrow,
                        R.drawable.up_arrow
                };
            // Types 23 to 29 are single profile-field icons: organization, education, relation,
            // event, website, address and email, each a one-entry array.
            case 23:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.profile_org
                    };
                }
                return new int[]{
                        R.drawable.profile_organization_white
                };
            case 24:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.profile_education
                    };
                }
                return new int[]{
                        R.drawable.profile_education_white
                };
            case 25:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.profile_relation
                    };
                }
                return new int[]{
                        R.drawable.profile_relation_white
                };
            case 26:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.profile_event
                    };
                }
                return new int[]{
                        R.drawable.profile_event_white
                };
            case 27:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.profile_website
                    };
                }
                return new int[]{
                        R.drawable.profile_website_white
                };
            case 28:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.profile_address
                    };
                }
                return new int[]{
                        R.drawable.profile_address_white
                };
            case 29:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.profile_email
                    };
                }
                return new int[]{
                        R.drawable.profile_email_white
                };
            // The light variant uses the call-log SMS drawable, while the other variant uses the
            // profile one; type 31 pairs the call drawables the same way.
            case 30:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.calllog_sms
                    };
                }
                return new int[]{
                        R.drawable.profile_sms_white
                };
            case 31:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.calllog_call
                    };
                }
                return new int[]{
                        R.drawable.profile_call_white
                };
            // Type 32 gives the incoming chat bubble and type 33 the outgoing one. Here the light
            // and non-light drawables have unrelated names instead of a _white suffix.
            case 32:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.bubble_them
                    };
                }
                return new int[]{
                        R.drawable.dt_incoming_bubble
                };
            case 33:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.bubble_me
                    };
                }
                return new int[]{
                        R.drawable.dt_outgoing_bubble
                };
            // Type 57 returns exactly the same arrays as this type.
            case 34:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.edit_pencil
                    };
                }
                return new int[]{
                        R.drawable.profile_edit
                };
            case 35:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.back_black
                    };
                }
                return new int[]{
                        R.drawable.back_white
                };
            case 36:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.plus
                    };
                }
                return new int[]{
                        R.drawable.plus_white
                };
            case 37:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.restore_non_paid_info
                    };
                }
                return new int[]{
                        R.drawable.restore_non_paid_info_white
                };
            // Slot order is received, outgoing, missed, matching in both variants.
            case 38:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.received_call,
                            R.drawable.outgoing_call,
                            R.drawable.missed_call
                    };
                }
                return new int[]{
                        R.drawable.received_call_white,
                        R.drawable.outgoing_call_white,
                        R.drawable.missed_call_white
                };
            case 39:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.eas_menu_arrow_black,
                            R.drawable.eas_menu_close_black
                    };
                }
                return new int[]{
                        R.drawable.eas_menu_arrow_white,
                        R.drawable.eas_menu_close_white
                };
            case 40:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.rologram_badge
                    };
                }
                return new int[]{
                        R.drawable.rologram_badge_white
                };
            case 41:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.contact_card_avatar
                    };
                }
                return new int[]{
                        R.drawable.contact_card_avatar_white
                };
            // Slot 0 marks a sent message and slot 1 a delivered one.
            case 42:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.sms_thread_sms_sent,
                            R.drawable.message_delivered_double_tick
                    };
                }
                return new int[]{
                        R.drawable.sms_thread_sms_sent_white,
                        R.drawable.message_delivered_double_tick_white
                };
            // Types 43 to 46 give one empty-state image each. For 46 the two variants use
            // differently named drawables, thumbs_up and merge_empty_white.
            case 43:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.reminder_empty
                    };
                }
                return new int[]{
                        R.drawable.reminder_empty_white
                };
            case 44:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.note_empty
                    };
                }
                return new int[]{
                        R.drawable.note_empty_white
                };
            case 45:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.empty_visiting_card
                    };
                }
                return new int[]{
                        R.drawable.visiting_card_empty_white
                };
            case 46:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.thumbs_up
                    };
                }
                return new int[]{
                        R.drawable.merge_empty_white
                };
            // Eleven menu icons. Slot 0 is the same premium drawable in both variants, and the
            // other ten pair a plain drawable with its _white form in the same order.
            case 47:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.m_upgrade_premium_white,
                            R.drawable.link_connected,
                            R.drawable.m_visiting_cards,
                            R.drawable.m_reminder,
                            R.drawable.m_notes,
                            R.drawable.m_merge_duplicates,
                            R.drawable.m_tour,
                            R.drawable.m_share,
                            R.drawable.m_rate,
                            R.drawable.m_app_settings,
                            R.drawable.m_about_help
                    };
                }
                return new int[]{
                        R.drawable.m_upgrade_premium_white,
                        R.drawable.link_connected_white,
                        R.drawable.m_visiting_cards_white,
                        R.drawable.m_reminder_white,
                        R.drawable.m_notes_white,
                        R.drawable.m_merge_duplicates_white,
                        R.drawable.m_tour_white,
                        R.drawable.m_share_white,
                        R.drawable.m_rate_white,
                        R.drawable.m_app_settings_white,
                        R.drawable.m_about_help_white
                };
            // Types 48 to 51 are single action-bar icons: menu, more, search and delete.
            case 48:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.action_bar_menu
                    };
                }
                return new int[]{
                        R.drawable.action_bar_menu_white
                };
            // Type 73 returns exactly the same arrays as this type.
            case 49:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.action_bar_more
                    };
                }
                return new int[]{
                        R.drawable.actionbar_option
                };
            case 50:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.action_bar_search
                    };
                }
                return new int[]{
                        R.drawable.actionbar_search_white
                };
            case 51:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.action_bar_delete
                    };
                }
                return new int[]{
                        R.drawable.action_bar_delete_white
                };
            // Five biller actions, ordered done, delete, edit, view SMS, help.
            case 52:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.biller_done,
                            R.drawable.biller_delete,
                            R.drawable.biller_edit,
                            R.drawable.biller_view_sms,
                            R.drawable.biller_help
                    };
                }
                return new int[]{
                        R.drawable.biller_done_white,
                        R.drawable.biller_delete_white,
                        R.drawable.biller_edit_white,
                        R.drawable.biller_view_sms_white,
                        R.drawable.biller_help_white
                };
            // Slot 0 is camera and slot 1 is gallery; the light variant uses menu_ drawables.
            case 53:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.menu_camera,
                            R.drawable.menu_gallery
                    };
                }
                return new int[]{
                        R.drawable.camera_white,
                        R.drawable.gallery_white
                };
            // Slot 3 is ez_rem_call under a light theme but ez_call_white otherwise. Type 55
            // differs from this type only in slot 0, done instead of archive.
            case 54:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.ez_archive,
                            R.drawable.ez_delete,
                            R.drawable.ez_edit,
                            R.drawable.ez_rem_call
                    };
                }
                return new int[]{
                        R.drawable.ez_archive_white,
                        R.drawable.ez_delete_white,
                        R.drawable.ez_edit_white,
                        R.drawable.ez_call_white
                };
            case 55:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.ez_done,
                            R.drawable.ez_delete,
                            R.drawable.ez_edit,
                            R.drawable.ez_rem_call
                    };
                }
                return new int[]{
                        R.drawable.ez_done_white,
                        R.drawable.ez_delete_white,
                        R.drawable.ez_edit_white,
                        R.drawable.ez_call_white
                };
            case 57:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.edit_pencil
                    };
                }
                return new int[]{
                        R.drawable.profile_edit
                };
            case 58:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.field_close
                    };
                }
                return new int[]{
                        R.drawable.edit_close_white
                };
            case 60:
                if (ThemeHelper.isLightTheme()) {
                    // The light variant is the _black back arrow, and the other variant is the
                    // plain actionbar_back.
                    return new int[]{
                            R.drawable.actionbar_back_black
                    };
                }
                return new int[]{
                        R.drawable.actionbar_back
                };
            // Types 61 to 64 return the black variant only when the theme is light and the remote
            // connection feature is enabled. In every other combination, including a light theme
            // with the feature off, they return the icon a non-light theme gets.
            case 61:
                if (ThemeHelper.isLightTheme() && RemoteConfigManager.getInstance().isConnectionFeatureEnabled()) {
                    return new int[]{
                            R.drawable.actionbar_option_black
                    };
                }
                return new int[]{
                        R.drawable.actionbar_option
                };
            case 62:
                if (ThemeHelper.isLightTheme() && RemoteConfigManager.getInstance().isConnectionFeatureEnabled()) {
                    return new int[]{
                            R.drawable.actionbar_fav_fill_black
                    };
                }
                return new int[]{
                        R.drawable.star_fill
                };
            case 63:
                if (ThemeHelper.isLightTheme() && RemoteConfigManager.getInstance().isConnectionFeatureEnabled()) {
                    return new int[]{
                            R.drawable.actionbar_fav_line_black
                    };
                }
                return new int[]{
                        R.drawable.star_border
                };
            case 64:
                if (ThemeHelper.isLightTheme() && RemoteConfigManager.getInstance().isConnectionFeatureEnabled()) {
                    return new int[]{
                            R.drawable.actionbar_edit_black
                    };
                }
                return new int[]{
                        R.drawable.profile_edit
                };
            case 66:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.link_connected
                    };
                }
                return new int[]{
                        R.drawable.link_connected_white
                };
            // No theme check: field_close is returned under every theme, and it is also the light
            // variant of type 58.
            case 67:
                return new int[]{
                        R.drawable.field_close
                };
            case 68:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.connected_tick
                    };
                }
                return new int[]{
                        R.drawable.conn_tick_white
                };
            // The non-light drawable is shared with type 68, so off the light theme both types
            // show the same tick.
            case 69:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.invited_tick
                    };
                }
                return new int[]{
                        R.drawable.conn_tick_white
                };
            case 70:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.search_empty_image
                    };
                }
                return new int[]{
                        R.drawable.search_empty_image_white
                };
            // Slot 0 is call and slot 1 is SMS; the non-light pair matches the drawables of types
            // 31 and 30.
            case 71:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.call_resp,
                            R.drawable.sms_resp
                    };
                }
                return new int[]{
                        R.drawable.profile_call_white,
                        R.drawable.profile_sms_white
                };
            // Shares its non-light close drawable with type 58.
            case 72:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.ask_help_close
                    };
                }
                return new int[]{
                        R.drawable.edit_close_white
                };
            case 73:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.action_bar_more
                    };
                }
                return new int[]{
                        R.drawable.actionbar_option
                };
            case 74:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.more_red_dot
                    };
                }
                return new int[]{
                        R.drawable.more_red_dot_white
                };
            case 75:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.sync_blue
                    };
                }
                return new int[]{
                        R.drawable.sync_white
                };
            case 76:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.tick
                    };
                }
                return new int[]{
                        R.drawable.tick_white
                };

            case 77:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.action_bar_delete_white
                    };
                }
                return new int[]{
                        R.drawable.action_bar_delete
                };
            case 78:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.block_black
                    };
                }
                return new int[]{
                        R.drawable.block_white
                };
            // Slot 0 is the same send drawable under both themes, while slots 1 to 3 switch
            // between plain and _white forms.
            case 79:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.conn_help_resp_send_white,
                            R.drawable.conn_help_resp_private,
                            R.drawable.conn_help_resp_public,
                            R.drawable.conn_help_resp_attach_pin
                    };
                }
                return new int[]{
                        R.drawable.conn_help_resp_send_white,
                        R.drawable.conn_help_resp_private_white,
                        R.drawable.conn_help_resp_public_white,
                        R.drawable.conn_help_resp_attach_pin_white
                };
            // Case order in a switch does not change which branch runs, so listing 85 before 81 to
            // 84 has no effect.
            case 85:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.copy,
                    };
                }
                return new int[]{
                        R.drawable.selector_copy,
                };
            // Types 81 to 84 each return a one-entry array; the trailing commas in these
            // initializers add no extra elements.
            case 81:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.backup_ads_free,
                    };
                }
                return new int[]{
                        R.drawable.ad_free_white,
                };
            case 82:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.backup_awesome_themes,
                    };
                }
                return new int[]{
                        R.drawable.themes_white,
                };
            case 83:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.backup_unlimited_backup,
                    };
                }
                return new int[]{
                        R.drawable.backup_white,
                };
            case 84:
                if (ThemeHelper.isLightTheme()) {
                    return new int[]{
                            R.drawable.backup_visiting_cards,
                    };
                }
                return new int[]{
                        R.drawable.visitingcards_scan_white,
                };
        }
        // Reached only for types without a case, since every case returns directly.
        return null;
    }
}
