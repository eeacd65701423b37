/*
 * Holds fixed integer resource ids, grouped by resource kind, for code that needs a string or icon
 * id without a generated resource class. The download notifier reads plugin_fs_title and
 * plugin_fs_done through Context.getString, and passes the launcher icon id to the notification
 * builder as its small icon.
 */
package com.lt.plugin.fs;

/**
 * Final holder of nested constant groups. It has no instance state, and none of its values is
 * computed at run time.
 */
public final class AppResources {

    /**
     * String resource ids. plugin_fs_title is read with Context.getString and one format argument:
     * an empty string when the notification is set up, and task.getFilename() once a task starts.
     * plugin_fs_done is the completed message. The other entries are listed only so their ids stay
     * fixed for code that looks them up by constant. Renaming a field here changes nothing in the
     * resources, so the name and the value must stay in step.
     */
    public static final class Strings {
        /**
         * Each value is a compile-time constant, so javac copies it into every class that reads
         * it. Changing a number here has no effect on those classes until they are rebuilt as
         * well.
         */
        public static final int abc_action_bar_home_description = 2131689472;
        public static final int abc_action_bar_up_description = 2131689473;
        public static final int abc_action_menu_overflow_description = 2131689474;
        public static final int abc_action_mode_done = 2131689475;
        public static final int abc_activity_chooser_view_see_all = 2131689476;
        public static final int abc_activitychooserview_choose_application = 2131689477;
        public static final int abc_capital_off = 2131689478;
        public static final int abc_capital_on = 2131689479;
        public static final int abc_font_family_body_1_material = 2131689480;
        public static final int abc_font_family_body_2_material = 2131689481;
        public static final int abc_font_family_button_material = 2131689482;
        public static final int abc_font_family_caption_material = 2131689483;
        public static final int abc_font_family_display_1_material = 2131689484;
        public static final int abc_font_family_display_2_material = 2131689485;
        public static final int abc_font_family_display_3_material = 2131689486;
        public static final int abc_font_family_display_4_material = 2131689487;
        public static final int abc_font_family_headline_material = 2131689488;
        public static final int abc_font_family_menu_material = 2131689489;
        public static final int abc_font_family_subhead_material = 2131689490;
        public static final int abc_font_family_title_material = 2131689491;
        public static final int abc_menu_alt_shortcut_label = 2131689492;
        public static final int abc_menu_ctrl_shortcut_label = 2131689493;
        public static final int abc_menu_delete_shortcut_label = 2131689494;
        public static final int abc_menu_enter_shortcut_label = 2131689495;
        public static final int abc_menu_function_shortcut_label = 2131689496;
        public static final int abc_menu_meta_shortcut_label = 2131689497;
        public static final int abc_menu_shift_shortcut_label = 2131689498;
        public static final int abc_menu_space_shortcut_label = 2131689499;
        public static final int abc_menu_sym_shortcut_label = 2131689500;
        public static final int abc_prepend_shortcut_label = 2131689501;
        public static final int abc_search_hint = 2131689502;
        public static final int abc_searchview_description_clear = 2131689503;
        public static final int abc_searchview_description_query = 2131689504;
        public static final int abc_searchview_description_search = 2131689505;
        public static final int abc_searchview_description_submit = 2131689506;
        public static final int abc_searchview_description_voice = 2131689507;
        public static final int abc_shareactionprovider_share_with = 2131689508;
        public static final int abc_shareactionprovider_share_with_application = 2131689509;
        public static final int abc_toolbar_collapse_description = 2131689510;
        /**
         * A value must equal the id that the resource build gave the same name. If it does not,
         * Context.getString either throws Resources.NotFoundException or quietly returns some
         * other string, and nothing here can detect the mismatch.
         */
        public static final int app_name = 2131689532;
        public static final int appbar_scrolling_view_behavior = 2131689533;
        public static final int bottom_sheet_behavior = 2131689535;
        public static final int character_counter_content_description = 2131689538;
        public static final int character_counter_pattern = 2131689539;
        public static final int fab_transformation_scrim_behavior = 2131689560;
        public static final int fab_transformation_sheet_behavior = 2131689561;
        public static final int hide_bottom_view_on_scroll_behavior = 2131689576;
        public static final int mtrl_chip_close_icon_content_description = 2131689596;
        public static final int password_toggle_content_description = 2131689611;
        public static final int path_password_eye = 2131689612;
        public static final int path_password_eye_mask_strike_through = 2131689613;
        public static final int path_password_eye_mask_visible = 2131689614;
        public static final int path_password_strike_through = 2131689615;
        public static final int plugin_cancel = 2131689625;
        /**
         * Read with no format arguments, so any format placeholder in this resource's text appears
         * literally in the message and in the "m" result field.
         */
        public static final int plugin_fs_done = 2131689626;
        public static final int plugin_fs_e_path = 2131689627;
        public static final int plugin_fs_share = 2131689628;
        /**
         * Context.getString formats this entry with String.format. The resource text therefore
         * needs a placeholder for the file name to appear. Extra arguments are ignored, and an
         * empty argument leaves the title with nothing in the placeholder's place.
         */
        public static final int plugin_fs_title = 2131689629;
        public static final int plugin_go_setting = 2131689630;
        public static final int plugin_m_n = 2131689631;
        public static final int plugin_m_n2 = 2131689632;
        public static final int plugin_no_perm = 2131689633;
        public static final int plugin_no_perm_file = 2131689634;
        public static final int plugin_not_packaged = 2131689635;
        public static final int plugin_not_packaged2 = 2131689636;
        public static final int plugin_not_pkg = 2131689637;
        public static final int plugin_not_pur = 2131689638;
        public static final int plugin_request_perm_setting = 2131689639;
        public static final int rationale_ask = 2131689641;
        public static final int rationale_ask_again = 2131689642;
        public static final int search_menu_title = 2131689647;
        public static final int status_bar_notification_info_overflow = 2131689666;
        public static final int title_settings_dialog = 2131689667;
    }

    /**
     * Holds the icon id that initNotification passes to setSmallIcon. Every notification the
     * notifier posts reuses this builder setting, so a wrong id here affects all of them, not just
     * one task's.
     */
    public final static class Mipmap {
        public static final int ic_launcher = 2131558411;
    }
}
