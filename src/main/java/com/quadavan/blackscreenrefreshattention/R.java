package com.quadavan.blackscreenrefreshattention;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f050021;
        public static int purple_200 = 0x7f0500cb;
        public static int purple_500 = 0x7f0500cc;
        public static int purple_700 = 0x7f0500cd;
        public static int teal_200 = 0x7f0500db;
        public static int teal_700 = 0x7f0500dc;
        public static int white = 0x7f0500e3;
    }

    public static final class drawable {
        private drawable() {}

        public static int bubble_background = 0x7f070060;
        public static int ic_launcher_background = 0x7f070083;
        public static int ic_launcher_foreground = 0x7f070084;
        public static int placeholder = 0x7f0700ab;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class string {
        private string() {}

        public static int about_button = 0x7f0e001b;
        public static int about_subtitle = 0x7f0e001c;
        public static int about_title = 0x7f0e001d;
        public static int app_description = 0x7f0e001f;
        public static int app_name = 0x7f0e0020;
        public static int black_screen_features = 0x7f0e0023;
        public static int downloading_images = 0x7f0e0048;
        public static int footer_text = 0x7f0e004e;
        public static int grant_overlay_permission = 0x7f0e004f;
        public static int hide_on_lock = 0x7f0e0051;
        public static int lock_on_show = 0x7f0e0056;
        public static int overlay_permission_granted = 0x7f0e00c9;
        public static int remove_black_screen_when_time_elapses = 0x7f0e00d1;
        public static int run_overlay_service = 0x7f0e00d2;
        public static int show_black_screen = 0x7f0e00d5;
        public static int show_black_screen_now = 0x7f0e00f1;
        public static int show_black_screen_when_usage = 0x7f0e00d6;
        public static int show_bubble = 0x7f0e00d7;
        public static int show_on_unlock = 0x7f0e00d8;
        public static int show_tutorial = 0x7f0e00d9;
        public static int start_black_screen = 0x7f0e00db;
        public static int stop_black_screen = 0x7f0e00e0;
        public static int system_wide_black_screen = 0x7f0e00e2;
        public static int system_wide_black_screen_description = 0x7f0e00e3;
        public static int tap_on_empty_area = 0x7f0e00e5;
        public static int turn_screen_off = 0x7f0e00e9;
        public static int turn_tips_off = 0x7f0e00ea;
        public static int tutorial_step1 = 0x7f0e00eb;
        public static int tutorial_step2 = 0x7f0e00ec;
        public static int usage_statistics = 0x7f0e00ed;
        public static int usage_statistics_description = 0x7f0e00ee;
        public static int you_are_missing_more = 0x7f0e00f2;
        public static int you_need_to_wait_min_sec = 0x7f0e00ef;
        public static int you_need_to_wait_sec = 0x7f0e00f0;
    }

    public static final class style {
        private style() {}

        public static int Theme_BlackScreenRefreshAttention = 0x7f0f01a0;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f110000;
        public static int data_extraction_rules = 0x7f110001;
    }
}
