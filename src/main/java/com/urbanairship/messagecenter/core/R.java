package com.urbanairship.messagecenter.core;

public final class R {
    private R() {}

    public static final class color {
        public static int ua_message_center_accent = 0x7f0603ea;
        public static int ua_message_center_background = 0x7f0603eb;
        public static int ua_message_center_error = 0x7f0603ec;
        public static int ua_message_center_secondary_variant = 0x7f0603ed;
        public static int ua_message_center_surface = 0x7f0603ee;
        public static int ua_message_center_surface_container = 0x7f0603ef;
        public static int ua_message_center_surface_variant = 0x7f0603f0;
        public static int ua_message_center_ui_text_color = 0x7f0603f1;

        private color() {}
    }

    public static final class drawable {
        public static int ua_ic_edit_24 = 0x7f0802a5;
        public static int ua_ic_edit_off_24 = 0x7f0802a6;
        public static int ua_ic_message_center_arrow_back = 0x7f0802a8;
        public static int ua_ic_message_center_delete = 0x7f0802a9;
        public static int ua_ic_message_center_info = 0x7f0802aa;
        public static int ua_ic_message_center_more_vertical = 0x7f0802ab;
        public static int ua_ic_message_center_round_error_outline = 0x7f0802ac;
        public static int ua_ic_refresh_24 = 0x7f0802cd;
        public static int ua_ic_thumbnail_placeholder_24 = 0x7f0802ce;
        public static int ua_ic_thumbnail_placeholder_36 = 0x7f0802cf;
        public static int ua_message_item_thumbnail_placeholder = 0x7f0802e2;
        public static int ua_message_item_unread_indicator = 0x7f0802e3;
        public static int ua_message_list_item_background = 0x7f0802e4;

        private drawable() {}
    }

    public static final class plurals {
        public static int ua_mc_description_deleted = 0x7f110003;
        public static int ua_mc_description_marked_read = 0x7f110004;

        private plurals() {}
    }

    public static final class string {
        public static int ua_announce_enter_edit_mode = 0x7f1301d1;
        public static int ua_announce_leave_edit_mode = 0x7f1301d2;
        public static int ua_delete_all = 0x7f1301de;
        public static int ua_description_delete = 0x7f1301df;
        public static int ua_description_delete_all = 0x7f1301e0;
        public static int ua_description_mark_all_read = 0x7f1301e1;
        public static int ua_description_mark_read = 0x7f1301e2;
        public static int ua_description_mark_unread = 0x7f1301e3;
        public static int ua_description_message_list_pane = 0x7f1301e4;
        public static int ua_description_message_pane = 0x7f1301e5;
        public static int ua_edit_toolbar_item_title_with_count = 0x7f1301e7;
        public static int ua_enter_edit_mode = 0x7f1301ed;
        public static int ua_leave_edit_mode = 0x7f1301f7;
        public static int ua_mark_all_read = 0x7f1301fc;
        public static int ua_mark_unread = 0x7f1301fe;
        public static int ua_mc_action_click = 0x7f1301ff;
        public static int ua_mc_action_select = 0x7f130200;
        public static int ua_mc_action_unselect = 0x7f130201;
        public static int ua_mc_description_state_selected = 0x7f130202;
        public static int ua_mc_description_state_unread = 0x7f130203;
        public static int ua_mc_description_title_and_date = 0x7f130204;

        private string() {}
    }
}
