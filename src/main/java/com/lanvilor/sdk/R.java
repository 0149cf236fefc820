package com.lanvilor.sdk;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int buttonSize = 2130968708;
        public static final int circleCrop = 2130968771;
        public static final int colorScheme = 2130968847;
        public static final int imageAspectRatio = 2130969119;
        public static final int imageAspectRatioAdjust = 2130969120;
        public static final int scopeUris = 2130969601;
    }

    public static final class color {
        private color() {}

        public static final int common_google_signin_btn_text_dark = 2131099842;
        public static final int common_google_signin_btn_text_dark_default = 2131099843;
        public static final int common_google_signin_btn_text_dark_disabled = 2131099844;
        public static final int common_google_signin_btn_text_dark_focused = 2131099845;
        public static final int common_google_signin_btn_text_dark_pressed = 2131099846;
        public static final int common_google_signin_btn_text_light = 2131099847;
        public static final int common_google_signin_btn_text_light_default = 2131099848;
        public static final int common_google_signin_btn_text_light_disabled = 2131099849;
        public static final int common_google_signin_btn_text_light_focused = 2131099850;
        public static final int common_google_signin_btn_text_light_pressed = 2131099851;
    }

    public static final class drawable {
        private drawable() {}

        public static final int common_full_open_on_phone = 2131230987;
        public static final int common_google_signin_btn_icon_dark = 2131230988;
        public static final int common_google_signin_btn_icon_dark_focused = 2131230989;
        public static final int common_google_signin_btn_icon_dark_normal = 2131230990;
        public static final int common_google_signin_btn_icon_light = 2131230993;
        public static final int common_google_signin_btn_icon_light_focused = 2131230994;
        public static final int common_google_signin_btn_icon_light_normal = 2131230995;
        public static final int common_google_signin_btn_text_dark = 2131230997;
        public static final int common_google_signin_btn_text_dark_focused = 2131230998;
        public static final int common_google_signin_btn_text_dark_normal = 2131230999;
        public static final int common_google_signin_btn_text_light = 2131231002;
        public static final int common_google_signin_btn_text_light_focused = 2131231003;
        public static final int common_google_signin_btn_text_light_normal = 2131231004;

    }

    public static final class id {
        private id() {}

        public static final int adjust_height = 2131296343;
        public static final int adjust_width = 2131296344;
        public static final int auto = 2131296380;
        public static final int dark = 2131296537;
        public static final int icon_only = 2131296689;
        public static final int light = 2131296780;
        public static final int none = 2131296977;
        public static final int standard = 2131297221;
        public static final int wide = 2131297456;
    }

    public static final class integer {
        private integer() {}

        public static final int google_play_services_version = 2131361814;
        public static final int max_count_of_segments = 2131361841;
        public static final int max_pool_size_for_segments = 2131361842;
        public static final int max_size_of_segment = 2131361843;
        public static final int min_size_of_segment = 2131361844;
        public static final int pool_size_for_files = 2131361863;
        public static final int pool_size_for_segments = 2131361864;
    }

    public static final class raw {
        private raw() {}

        public static final int gtm5k4ngt_v9 = 2131689472;
        public static final int sdk_tag_manager_file = 2131689474;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 2131755105;
        public static final int common_google_play_services_enable_button = 2131755264;
        public static final int common_google_play_services_enable_text = 2131755265;
        public static final int common_google_play_services_enable_title = 2131755266;
        public static final int common_google_play_services_install_button = 2131755267;
        public static final int common_google_play_services_install_text = 2131755268;
        public static final int common_google_play_services_install_title = 2131755269;
        public static final int common_google_play_services_notification_ticker = 2131755271;
        public static final int common_google_play_services_unknown_issue = 2131755272;
        public static final int common_google_play_services_unsupported_text = 2131755273;
        public static final int common_google_play_services_update_button = 2131755274;
        public static final int common_google_play_services_update_text = 2131755275;
        public static final int common_google_play_services_update_title = 2131755276;
        public static final int common_google_play_services_updating_text = 2131755277;
        public static final int common_google_play_services_wear_update_text = 2131755278;
        public static final int common_open_on_phone = 2131755279;
        public static final int common_signin_button_text = 2131755280;
        public static final int common_signin_button_text_long = 2131755281;
        public static final int sdk_tag_manager_key = 2131756003;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] LoadingImageView = new int[] {2130968771, 2130969119, 2130969120};
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;

        public static final int[] SignInButton = new int[] {2130968708, 2130968847, 2130969601};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}
