package com.urbanairship.preferencecenter.core;

public final class R {
    private R() {}

    public static final class color {
        public static int ua_preference_center_accent = 0x7f0603f2;
        public static int ua_preference_center_alert_button_text = 0x7f0603f3;
        public static int ua_preference_center_background = 0x7f0603f4;
        public static int ua_preference_center_dialog_button_negative = 0x7f0603f5;
        public static int ua_preference_center_dialog_button_positive = 0x7f0603f6;
        public static int ua_preference_center_dialog_input_outline = 0x7f0603f7;
        public static int ua_preference_center_divider_color = 0x7f0603f8;
        public static int ua_preference_center_error = 0x7f0603f9;
        public static int ua_preference_center_section_break_label_background = 0x7f0603fa;
        public static int ua_preference_center_section_break_label_text = 0x7f0603fb;
        public static int ua_preference_center_status_bar = 0x7f0603fc;
        public static int ua_preference_center_subscription_type_chip_background = 0x7f0603fd;
        public static int ua_preference_center_subscription_type_chip_check_mark = 0x7f0603fe;
        public static int ua_preference_center_subscription_type_chip_checked_background = 0x7f0603ff;
        public static int ua_preference_center_subscription_type_chip_stroke = 0x7f060400;
        public static int ua_preference_center_subscription_type_chip_surface = 0x7f060401;
        public static int ua_preference_center_subscription_type_chip_unchecked_background = 0x7f060402;
        public static int ua_preference_center_surface = 0x7f060403;
        public static int ua_preference_center_ui_text_color = 0x7f060404;

        private color() {}
    }

    public static final class dimen {
        public static int ua_preference_center_subscription_type_chip_margin = 0x7f070454;
        public static int ua_preference_center_subscription_type_chip_min_height = 0x7f070455;
        public static int ua_preference_center_subscription_type_chip_size = 0x7f070456;
        public static int ua_preference_center_subscription_type_chip_stroke_focused_width = 0x7f070457;
        public static int ua_preference_center_subscription_type_chip_stroke_width = 0x7f070458;
        public static int ua_preference_center_unlabeled_section_item_top_padding = 0x7f070459;

        private dimen() {}
    }

    public static final class drawable {
        public static int ua_ic_preference_center_arrow_back = 0x7f0802c2;
        public static int ua_ic_preference_center_checked = 0x7f0802c3;
        public static int ua_ic_preference_center_delete = 0x7f0802c4;
        public static int ua_ic_preference_center_email = 0x7f0802c5;
        public static int ua_ic_preference_center_info_circle = 0x7f0802c6;
        public static int ua_ic_preference_center_phone = 0x7f0802c7;
        public static int ua_ic_preference_center_unchecked = 0x7f0802cc;

        private drawable() {}
    }

    public static final class string {
        public static int ua_preference_center_action_subscribe = 0x7f130231;
        public static int ua_preference_center_action_unsubscribe = 0x7f130232;
        public static int ua_preference_center_contact_management_email_description = 0x7f130233;
        public static int ua_preference_center_contact_management_pending = 0x7f130234;
        public static int ua_preference_center_contact_management_redacted_description = 0x7f130235;
        public static int ua_preference_center_contact_management_resend_description = 0x7f130236;
        public static int ua_preference_center_contact_management_sms_description = 0x7f130237;
        public static int ua_preference_center_empty = 0x7f130238;
        public static int ua_preference_center_error_retry = 0x7f130239;
        public static int ua_preference_center_item_error = 0x7f13023a;
        public static int ua_preference_center_label = 0x7f13023b;
        public static int ua_preference_center_subscribed_description = 0x7f13023c;
        public static int ua_preference_center_subscription_item_description = 0x7f13023d;
        public static int ua_preference_center_unsubscribed_description = 0x7f13023e;

        private string() {}
    }
}
