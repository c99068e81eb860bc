package com.dortefen.wbpush;

public final class R {
    public static final class string {
        public static final int action_settings = 0x7f09008e;
        public static final int hello_world = 0x7f09015d;
        public static final int wpush_app_name = 0x7f09026a;
        public static final int wpush_appid_empty = 0x7f09026b;
        public static final int wpush_arrive_notification_message = 0x7f09026c;
        public static final int wpush_authenticate_error = 0x7f09026d;
        public static final int wpush_bind_alias_ok = 0x7f09026e;
        public static final int wpush_bind_alias_uri = 0x7f09026f;
        public static final int wpush_bind_token_uri = 0x7f090270;
        public static final int wpush_bind_user_id_deny = 0x7f090271;
        public static final int wpush_bind_user_id_ok = 0x7f090272;
        public static final int wpush_bind_user_uri = 0x7f090273;
        public static final int wpush_click_notification_message = 0x7f090274;
        public static final int wpush_current_env = 0x7f090275;
        public static final int wpush_get_device_id_uri = 0x7f090276;
        public static final int wpush_internal_error = 0x7f090277;
        public static final int wpush_key = 0x7f090278;
        public static final int wpush_live_report_uri = 0x7f090279;
        public static final int wpush_log = 0x7f09027a;
        public static final int wpush_messageid_empty = 0x7f09027b;
        public static final int wpush_msg_report_uri = 0x7f09027c;
        public static final int wpush_network_error = 0x7f09027d;
        public static final int wpush_no_location = 0x7f09027e;
        public static final int wpush_official_env = 0x7f09027f;
        public static final int wpush_pause_push = 0x7f090280;
        public static final int wpush_permission_deny = 0x7f090281;
        public static final int wpush_recv_passthrough_message = 0x7f090282;
        public static final int wpush_register_fail = 0x7f090283;
        public static final int wpush_register_push_ok = 0x7f090284;
        public static final int wpush_register_success = 0x7f090285;
        public static final int wpush_resume_push = 0x7f090286;
        public static final int wpush_sandbox_env = 0x7f090287;
        public static final int wpush_set_accept_time = 0x7f090288;
        public static final int wpush_set_accept_time_fail = 0x7f090289;
        public static final int wpush_set_accept_time_success = 0x7f09028a;
        public static final int wpush_set_account = 0x7f09028b;
        public static final int wpush_set_account_fail = 0x7f09028c;
        public static final int wpush_set_account_success = 0x7f09028d;
        public static final int wpush_set_alias = 0x7f09028e;
        public static final int wpush_set_alias_fail = 0x7f09028f;
        public static final int wpush_set_alias_success = 0x7f090290;
        public static final int wpush_set_env = 0x7f090291;
        public static final int wpush_settings = 0x7f090292;
        public static final int wpush_subscribe_topic = 0x7f090293;
        public static final int wpush_subscribe_topic_fail = 0x7f090294;
        public static final int wpush_subscribe_topic_success = 0x7f090295;
        public static final int wpush_unbinder = 0x7f090296;
        public static final int wpush_unset_account = 0x7f090297;
        public static final int wpush_unset_account_fail = 0x7f090298;
        public static final int wpush_unset_account_success = 0x7f090299;
        public static final int wpush_unset_alias = 0x7f09029a;
        public static final int wpush_unset_alias_fail = 0x7f09029b;
        public static final int wpush_unset_alias_success = 0x7f09029c;
        public static final int wpush_unsubscribe_topic = 0x7f09029d;
        public static final int wpush_unsubscribe_topic_fail = 0x7f09029e;
        public static final int wpush_unsubscribe_topic_success = 0x7f09029f;
        public static final int wpush_userid_empty = 0x7f0902a0;
        public static final int wpush_userid_had_binder = 0x7f0902a1;
    }

    public static final class layout {
        public static final int getui_notification = 0x7f040074;
    }

    public static final class id {
        public static final int getui_big_bigtext_defaultView = 0x7f1001a9;
        public static final int getui_big_bigview_defaultView = 0x7f1001a8;
        public static final int getui_big_defaultView = 0x7f1001a0;
        public static final int getui_big_default_Content = 0x7f10019f;
        public static final int getui_big_imageView_headsup = 0x7f10019d;
        public static final int getui_big_imageView_headsup2 = 0x7f100198;
        public static final int getui_big_notification = 0x7f1001a4;
        public static final int getui_big_notification_content = 0x7f1001a7;
        public static final int getui_big_notification_date = 0x7f1001a2;
        public static final int getui_big_notification_icon = 0x7f1001a1;
        public static final int getui_big_notification_icon2 = 0x7f1001a3;
        public static final int getui_big_notification_title = 0x7f1001a5;
        public static final int getui_big_notification_title_center = 0x7f1001a6;
        public static final int getui_big_text_headsup = 0x7f10019e;
        public static final int getui_bigview_banner = 0x7f100195;
        public static final int getui_bigview_expanded = 0x7f100194;
        public static final int getui_headsup_banner = 0x7f100197;
        public static final int getui_icon_headsup = 0x7f100199;
        public static final int getui_message_headsup = 0x7f10019c;
        public static final int getui_notification_L = 0x7f1001b2;
        public static final int getui_notification_L_context = 0x7f1001b7;
        public static final int getui_notification_L_icon = 0x7f1001ab;
        public static final int getui_notification_L_line1 = 0x7f1001af;
        public static final int getui_notification_L_line2 = 0x7f1001b3;
        public static final int getui_notification_L_line3 = 0x7f1001b6;
        public static final int getui_notification_L_right_icon = 0x7f1001b8;
        public static final int getui_notification_L_time = 0x7f1001b5;
        public static final int getui_notification__style2_title = 0x7f10018e;
        public static final int getui_notification_bg = 0x7f100186;
        public static final int getui_notification_date = 0x7f100188;
        public static final int getui_notification_download_L = 0x7f1001ac;
        public static final int getui_notification_download_content = 0x7f100192;
        public static final int getui_notification_download_content_L = 0x7f1001b0;
        public static final int getui_notification_download_info_L = 0x7f1001b1;
        public static final int getui_notification_download_progressBar_L = 0x7f1001ae;
        public static final int getui_notification_download_progressbar = 0x7f100193;
        public static final int getui_notification_download_title_L = 0x7f1001ad;
        public static final int getui_notification_headsup = 0x7f100196;
        public static final int getui_notification_icon = 0x7f100187;
        public static final int getui_notification_icon2 = 0x7f100189;
        public static final int getui_notification_l_layout = 0x7f1001aa;
        public static final int getui_notification_style1 = 0x7f10018a;
        public static final int getui_notification_style1_content = 0x7f10018c;
        public static final int getui_notification_style1_title = 0x7f10018b;
        public static final int getui_notification_style2 = 0x7f10018d;
        public static final int getui_notification_style3 = 0x7f10018f;
        public static final int getui_notification_style3_content = 0x7f100190;
        public static final int getui_notification_style4 = 0x7f100191;
        public static final int getui_notification_title_L = 0x7f1001b4;
        public static final int getui_root_view = 0x7f100185;
        public static final int getui_time_headsup = 0x7f10019b;
        public static final int getui_title_headsup = 0x7f10019a;
    }

    public static final class drawable {
        public static final int ic_launcher = 0x7f020196;
    }
}
