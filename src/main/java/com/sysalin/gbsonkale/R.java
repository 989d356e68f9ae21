package com.sysalin.gbsonkale;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int brand_black = 0x7f020002;
        public static int brand_red = 0x7f020003;
        public static int brand_red_dark = 0x7f020004;
        public static int card_dark = 0x7f020005;
        public static int card_light = 0x7f020006;
        public static int muted_dark = 0x7f020012;
        public static int muted_light = 0x7f020013;
        public static int page_dark = 0x7f020016;
        public static int page_light = 0x7f020017;
        public static int text_dark = 0x7f020018;
        public static int text_light = 0x7f020019;
        public static int white = 0x7f02001a;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_back = 0x7f040015;
        public static int ic_chevron_right = 0x7f040016;
        public static int ic_launcher = 0x7f040017;
        public static int ic_menu = 0x7f040018;
        public static int ic_nav_authors = 0x7f040019;
        public static int ic_nav_bookmark = 0x7f04001a;
        public static int ic_nav_columns = 0x7f04001b;
        public static int ic_nav_gallery = 0x7f04001c;
        public static int ic_nav_home = 0x7f04001d;
        public static int ic_nav_search = 0x7f04001e;
        public static int ic_nav_settings = 0x7f04001f;
        public static int ic_nav_video = 0x7f040020;
        public static int ic_notification = 0x7f040021;
        public static int ic_share = 0x7f040022;
        public static int logo_gb = 0x7f040023;
        public static int logo_gb_full = 0x7f040024;
        public static int logo_launcher = 0x7f040025;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090000;
        public static int gcm_defaultSenderId = 0x7f090014;
        public static int google_api_key = 0x7f090015;
        public static int google_app_id = 0x7f090016;
        public static int google_crash_reporting_api_key = 0x7f090017;
        public static int google_storage_bucket = 0x7f090018;
        public static int project_id = 0x7f090019;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0a0000;
    }
}
