package me.quavovia.app;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f0010;
        public static int nav_library = 0x7f0f00ba;
        public static int nav_player = 0x7f0f00bb;
        public static int nav_settings = 0x7f0f00bc;
        public static int google_web_client_id = 0x7f0f0075;
        public static int library_empty_title = 0x7f0f007a;
        public static int library_empty_body = 0x7f0f0078;
        public static int library_empty_hint = 0x7f0f0079;
        public static int onb_next = 0x7f0f00c2;
        public static int onb_finish = 0x7f0f00bf;
        public static int onb_skip = 0x7f0f00c8;
        public static int onb_lang_title = 0x7f0f00c1;
        public static int onb_lang_body = 0x7f0f00c0;
        public static int onb_voice_title = 0x7f0f00cc;
        public static int onb_voice_body = 0x7f0f00c9;
        public static int onb_voice_section_voice = 0x7f0f00cb;
        public static int onb_voice_section_style = 0x7f0f00ca;
        public static int onb_share_title = 0x7f0f00c7;
        public static int onb_share_step1 = 0x7f0f00c4;
        public static int onb_share_step2 = 0x7f0f00c5;
        public static int onb_share_step3 = 0x7f0f00c6;
        public static int onb_share_footer = 0x7f0f00c3;
        public static int settings_title = 0x7f0f00da;
        public static int settings_sign_out = 0x7f0f00d8;
        public static int settings_voice = 0x7f0f00db;
        public static int settings_language = 0x7f0f00d3;
        public static int settings_cadence = 0x7f0f00d2;
        public static int settings_push = 0x7f0f00d4;
        public static int settings_section_account = 0x7f0f00d5;
        public static int settings_section_podcast = 0x7f0f00d7;
        public static int settings_section_notifications = 0x7f0f00d6;
        public static int settings_signout = 0x7f0f00d9;
        public static int account_signout_confirm_title = 0x7f0f000c;
        public static int account_signout_confirm_body = 0x7f0f000b;
        public static int account_cancel = 0x7f0f0000;
        public static int account_legal_privacy = 0x7f0f0009;
        public static int account_legal_terms = 0x7f0f000a;
        public static int account_delete_label = 0x7f0f0001;
        public static int account_delete_step1_title = 0x7f0f0004;
        public static int account_delete_step1_body = 0x7f0f0002;
        public static int account_delete_step1_cta = 0x7f0f0003;
        public static int account_delete_step2_title = 0x7f0f0007;
        public static int account_delete_step2_body = 0x7f0f0005;
        public static int account_delete_step2_cta = 0x7f0f0006;
        public static int account_deleting_label = 0x7f0f0008;
        public static int welcome_subline = 0x7f0f00ef;
        public static int welcome_cta_google = 0x7f0f00ec;
        public static int welcome_legal = 0x7f0f00ed;
        public static int welcome_sign_in_error = 0x7f0f00ee;
        public static int paywall_title = 0x7f0f00ce;
        public static int paywall_body = 0x7f0f00cd;
        public static int trial_pill_days = 0x7f0f00ea;
        public static int trial_pill_last_day = 0x7f0f00eb;
        public static int trial_pill_cta = 0x7f0f00e9;
        public static int trial_end_title = 0x7f0f00e8;
        public static int trial_end_body = 0x7f0f00e5;
        public static int trial_end_cta_pick = 0x7f0f00e7;
        public static int trial_end_cta_later = 0x7f0f00e6;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f050016;
        public static int quavovia_bg_dark = 0x7f05001c;
        public static int quavovia_accent_dark = 0x7f05001a;
        public static int quavovia_bg_light = 0x7f05001d;
        public static int quavovia_accent_light = 0x7f05001b;
    }

    public static final class style {
        private style() {}
        public static int Theme_QuavoVia = 0x7f100030;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f07006d;
        public static int quavovia_logo = 0x7f0700ca;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120002;
    }
}
