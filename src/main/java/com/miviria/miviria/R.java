package com.miviria.miviria;

public final class R {


    private R() {}

    public static final class color {
        public static int black = 2131034145;
        public static int bottom_nav_icon_tint_dark = 2131034146;
        public static int bottom_nav_icon_tint_light = 2131034147;
        public static int cyan = 2131034173;
        public static int cyan_dark_mode = 2131034174;
        public static int darkest_grey = 2131034175;
        public static int ic_launcher_background = 2131034224;
        public static int light_grey = 2131034225;
        public static int white = 2131034905;

        private color() {}
    }

    public static final class drawable {
        public static int challenges_icon_state = 2131165313;
        public static int community_icon_state = 2131165333;
        public static int home_icon_state = 2131165341;
        public static int ic_challenges_filled = 2131165350;
        public static int ic_challenges_outline = 2131165351;
        public static int ic_community_filled = 2131165355;
        public static int ic_community_outline = 2131165356;
        public static int ic_home_filled = 2131165357;
        public static int ic_home_outline = 2131165358;
        public static int ic_notification = 2131165367;
        public static int ic_profile_filled = 2131165368;
        public static int ic_profile_outline = 2131165369;
        public static int ic_stats_filled = 2131165371;
        public static int ic_stats_outline = 2131165372;
        public static int profile_icon_state = 2131165446;
        public static int stats_icon_state = 2131165447;

        private drawable() {}
    }

    public static final class id {
        public static int bottom_navigation = 2131230818;
        public static int challenges_nav_host = 2131230836;
        public static int community_nav_host = 2131230847;
        public static int home_nav_host = 2131230941;
        public static int navigation_challenges = 2131231042;
        public static int navigation_community = 2131231043;
        public static int navigation_home = 2131231045;
        public static int navigation_profile = 2131231046;
        public static int navigation_stats = 2131231047;
        public static int profile_nav_host = 2131231094;
        public static int splash = 2131231151;
        public static int stats_nav_host = 2131231168;
        public static int turbo_error_message = 2131231225;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int splash_background = 2131427435;
        public static int turbo_error = 2131427437;

        private layout() {}
    }

    public static final class menu {
        public static int bottom_nav_menu = 2131558400;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131820572;
        public static int asset_statements = 2131820574;
        public static int gcm_defaultSenderId = 2131820617;
        public static int google_api_key = 2131820618;
        public static int google_app_id = 2131820619;
        public static int google_crash_reporting_api_key = 2131820620;
        public static int google_storage_bucket = 2131820621;
        public static int project_id = 2131820732;
        public static int turbo_error_message = 2131820740;

        private string() {}
    }

    public static final class style {
        public static int Theme_StoryGraph = 2131886708;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2132017153;

        private xml() {}
    }
}
