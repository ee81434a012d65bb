package com.bridano.sdkandroid.core;

public final class R {

    public static final class attr {

        public static final int adSize                               = 2130903074;
        public static final int adSizes                              = 2130903075;
        public static final int adUnitId                             = 2130903076;
        public static final int circleCrop                           = 2130903121;
        public static final int imageAspectRatio                     = 2130903203;
        public static final int imageAspectRatioAdjust               = 2130903204;
    };


    public static final class drawable {

        public static final int common_full_open_on_phone              = 2131165299;
    };


    public static final class id {

        public static final int adjust_height                        = 2131230749;
        public static final int adjust_width                         = 2131230750;
        public static final int none                                 = 2131230928;
    };


    public static final class integer {

        public static final int google_play_services_version           = 2131296260;
    };


    public static final class string {

        public static final int common_google_play_services_enable_button   = 2131558456;
        public static final int common_google_play_services_enable_text   = 2131558457;
        public static final int common_google_play_services_enable_title   = 2131558458;
        public static final int common_google_play_services_install_button   = 2131558459;
        public static final int common_google_play_services_install_title   = 2131558461;
        public static final int common_google_play_services_notification_ticker   = 2131558463;
        public static final int common_google_play_services_unknown_issue   = 2131558464;
        public static final int common_google_play_services_unsupported_text   = 2131558465;
        public static final int common_google_play_services_update_button   = 2131558466;
        public static final int common_google_play_services_update_text   = 2131558467;
        public static final int common_google_play_services_update_title   = 2131558468;
        public static final int common_open_on_phone                 = 2131558471;
        public static final int common_signin_button_text            = 2131558472;
        public static final int common_signin_button_text_long       = 2131558473;
    };


    public static final class style {

        public static final int Theme_IAPTheme                       = 2131624222;
    };


    public static final class styleable {

        public static final int AdsAttrs_adSize                      = 0;
        public static final int AdsAttrs_adSizes                     = 1;
        public static final int AdsAttrs_adUnitId                    = 2;
        public static final int[] AdsAttrs                           = {2130903074, 2130903075, 2130903076};
        public static final int LoadingImageView_circleCrop          = 0;
        public static final int LoadingImageView_imageAspectRatio    = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust   = 2;
        public static final int[] LoadingImageView                   = {2130903121, 2130903203, 2130903204};
    };
}
