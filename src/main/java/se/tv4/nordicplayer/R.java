package se.tv4.nordicplayer;

public final class R {

    private R() {
    }

    public static final class attr {
        public static int pw_use_texture_view = 2130969601;

        private attr() {
        }
    }

    public static final class color {
        public static int ad_indicator_overlay_color = 2131099676;
        public static int ad_marker_background = 2131099677;
        public static int ad_marker_text = 2131099678;
        public static int ad_overlay_extension_color = 2131099679;
        public static int button_dark_default = 2131099709;
        public static int button_dark_tv_focused = 2131099710;
        public static int button_dark_tv_pressed = 2131099711;
        public static int button_focused_background = 2131099712;
        public static int cast_dialog_separator_color = 2131099723;
        public static int cta_button_background = 2131099796;
        public static int cta_button_background_pressed = 2131099797;
        public static int dialog_background = 2131099837;
        public static int main_button_color = 2131100300;
        public static int oneui_button = 2131100548;
        public static int oneui_button_focused = 2131100549;
        public static int oneui_button_focused_pressed = 2131100550;
        public static int oneui_button_pressed_border = 2131100551;
        public static int oneui_button_unfocused = 2131100552;
        public static int oneui_button_unfocused_hue = 2131100553;
        public static int oneui_gradient_end_color = 2131100560;
        public static int oneui_gradient_start_color = 2131100561;
        public static int overlay_gradient_end_color = 2131100564;
        public static int overlay_gradient_start_color = 2131100565;
        public static int player_subtitles_background = 2131100571;
        public static int player_subtitles_edge = 2131100572;
        public static int player_subtitles_foreground = 2131100573;
        public static int player_subtitles_window = 2131100574;
        public static int popup_outline_color = 2131100575;
        public static int popup_overlay_color = 2131100576;
        public static int popup_overlay_secondary_text = 2131100577;
        public static int popup_overlay_sub_area_color = 2131100578;
        public static int push_next_btn_progress_color = 2131100590;
        public static int red_dark = 2131100592;
        public static int tab_button_selected = 2131100615;
        public static int timeline_ad = 2131100620;
        public static int timeline_buffered = 2131100621;
        public static int timeline_played = 2131100622;
        public static int timeline_scrubber = 2131100623;
        public static int timeline_unplayed = 2131100624;
        public static int white_alpha_10 = 2131100636;
        public static int white_alpha_20 = 2131100637;

        private color() {
        }
    }

    public static final class dimen {
        public static int cast_dialog_image_width = 2131165275;
        public static int cast_notification_image_size = 2131165304;
        public static int subtitle_bottom_padding = 2131166240;
        public static int subtitle_horizontal_padding = 2131166241;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int audio_subtext = 2131230839;
        public static int ic_arrow_right = 2131231038;
        public static int ic_close_ad = 2131231058;
        public static int ic_close_language = 2131231059;
        public static int ic_close_solid = 2131231060;
        public static int ic_device = 2131231064;
        public static int ic_live_off = 2131231107;
        public static int ic_live_on = 2131231108;
        public static int ic_option_selected = 2131231260;
        public static int ic_pause_tv = 2131231262;
        public static int ic_play_large = 2131231265;
        public static int ic_play_tv = 2131231267;
        public static int ic_seek_to_start = 2131231278;
        public static int ng_ic_close_x_filled = 2131231391;
        public static int ng_ic_volume_sound = 2131231392;
        public static int oneui_cmore_icon_subtext = 2131231406;
        public static int oneui_icon_flip_to_landscape_24x24 = 2131231407;
        public static int oneui_icon_flip_to_portrait_24x24 = 2131231408;
        public static int oneui_icon_forward_40x40 = 2131231409;
        public static int oneui_icon_pause_fill_40x40 = 2131231410;
        public static int oneui_icon_play_fill_40x40 = 2131231411;
        public static int oneui_icon_push_next_mini_play = 2131231412;
        public static int oneui_icon_rewind_40x40 = 2131231413;

        private drawable() {
        }
    }

    public static final class id {
        public static int ad_ui_clip = 2131361895;
        public static int ad_ui_container = 2131361896;
        public static int player = 2131362754;
        public static int view_scope = 2131363129;

        private id() {
        }
    }

    public static final class layout {
        public static int ads_display = 2131558436;
        public static int player_view = 2131558644;
        public static int player_view_texture = 2131558645;

        private layout() {
        }
    }

    public static final class plurals {
        public static int time__unit__day = 2131820549;
        public static int time__unit__hour = 2131820550;
        public static int time__unit__minute = 2131820551;
        public static int time__unit__second = 2131820552;

        private plurals() {
        }
    }

    public static final class string {
        public static int ad_break_overlay__visit_advertiser = 2131886108;
        public static int ad_indicator__ad = 2131886109;
        public static int auth__force_logged_out = 2131886114;
        public static int cast__connect_cancel = 2131886135;
        public static int cast__connect_to = 2131886136;
        public static int cast__connected_to = 2131886137;
        public static int cast__connected_to_device = 2131886138;
        public static int cast__connecting_to_device = 2131886139;
        public static int chromecast__playing = 2131886193;
        public static int continue_watching__labels__next_episode = 2131886230;
        public static int continue_watching__play_next_title = 2131886231;
        public static int countdown__information = 2131886237;
        public static int episode_number_and_title = 2131886246;
        public static int error_message__button = 2131886262;
        public static int error_message__device_limit_description = 2131886263;
        public static int error_message__device_limit_title = 2131886264;
        public static int error_message__feedback_error = 2131886265;
        public static int error_message__loading_failure__content = 2131886266;
        public static int error_message__no_network_description = 2131886267;
        public static int error_message__not_authenticated = 2131886268;
        public static int error_message__problem_general = 2131886269;
        public static int error_message__stream_limit__button_details_log_out_instructions_short = 2131886274;
        public static int error_message__stream_limit_stream_quota__message_shortened = 2131886282;
        public static int error_playback_drm = 2131886283;
        public static int error_playback_hdmi = 2131886284;
        public static int error_subscription = 2131886285;
        public static int error_subscription_title = 2131886286;
        public static int error_user_denied = 2131886287;
        public static int general__back_to_startpage = 2131886351;
        public static int general__cancel = 2131886352;
        public static int general__close = 2131886353;
        public static int general__episode_number = 2131886354;
        public static int general__log_in = 2131886355;
        public static int general__season_number = 2131886356;
        public static int language__audio = 2131886373;
        public static int language__audio_text = 2131886374;
        public static int language__de = 2131886376;
        public static int language__en = 2131886381;
        public static int language__es = 2131886382;
        public static int language__fi = 2131886383;
        public static int language__fr = 2131886384;
        public static int language__nl = 2131886388;
        public static int language__qaf = 2131886394;
        public static int language__qaf_short = 2131886395;
        public static int language__qag = 2131886396;
        public static int language__qag_short = 2131886397;
        public static int language__qai = 2131886398;
        public static int language__qas = 2131886399;
        public static int language__qol = 2131886400;
        public static int language__subtitle_short = 2131886402;
        public static int language__subtitles = 2131886403;
        public static int language__subtitles_and_audio = 2131886404;
        public static int language__subtitles_size = 2131886406;
        public static int language__subtitles_size__preview = 2131886407;
        public static int language__sv = 2131886408;
        public static int language__sv_short = 2131886409;
        public static int language_ar = 2131886411;
        public static int language_ar_short = 2131886412;
        public static int language_bg = 2131886413;
        public static int language_bg_short = 2131886414;
        public static int language_cs = 2131886415;
        public static int language_cs_short = 2131886416;
        public static int language_de_short = 2131886417;
        public static int language_dk = 2131886418;
        public static int language_dk_short = 2131886419;
        public static int language_el = 2131886420;
        public static int language_el_short = 2131886421;
        public static int language_en_short = 2131886422;
        public static int language_es_short = 2131886423;
        public static int language_et = 2131886424;
        public static int language_et_short = 2131886425;
        public static int language_fa = 2131886426;
        public static int language_fa_short = 2131886427;
        public static int language_fi_short = 2131886428;
        public static int language_fr_short = 2131886429;
        public static int language_he = 2131886430;
        public static int language_he_short = 2131886431;
        public static int language_hi = 2131886432;
        public static int language_hi_short = 2131886433;
        public static int language_hr = 2131886434;
        public static int language_hr_short = 2131886435;
        public static int language_hu = 2131886436;
        public static int language_hu_short = 2131886437;
        public static int language_is = 2131886438;
        public static int language_is_short = 2131886439;
        public static int language_it = 2131886440;
        public static int language_it_short = 2131886441;
        public static int language_ja = 2131886442;
        public static int language_ja_short = 2131886443;
        public static int language_lt = 2131886444;
        public static int language_lt_short = 2131886445;
        public static int language_lv = 2131886446;
        public static int language_lv_short = 2131886447;
        public static int language_mk = 2131886448;
        public static int language_mk_short = 2131886449;
        public static int language_nl_short = 2131886450;
        public static int language_no = 2131886451;
        public static int language_no_short = 2131886452;
        public static int language_off = 2131886453;
        public static int language_pl = 2131886454;
        public static int language_pl_short = 2131886455;
        public static int language_pt = 2131886456;
        public static int language_pt_short = 2131886457;
        public static int language_qad = 2131886459;
        public static int language_qad_short = 2131886460;
        public static int language_qd = 2131886461;
        public static int language_qd_short = 2131886462;
        public static int language_qhi = 2131886463;
        public static int language_qhi_short = 2131886464;
        public static int language_qvi = 2131886465;
        public static int language_qvi_short = 2131886466;
        public static int language_ro = 2131886467;
        public static int language_ro_short = 2131886468;
        public static int language_role_direct = 2131886469;
        public static int language_ru = 2131886470;
        public static int language_ru_short = 2131886471;
        public static int language_sk = 2131886472;
        public static int language_sk_short = 2131886473;
        public static int language_sl = 2131886474;
        public static int language_sl_short = 2131886475;
        public static int language_sq = 2131886476;
        public static int language_sq_short = 2131886477;
        public static int language_sr = 2131886478;
        public static int language_sr_short = 2131886479;
        public static int language_title = 2131886480;
        public static int language_tr = 2131886481;
        public static int language_tr_short = 2131886482;
        public static int language_uk = 2131886483;
        public static int language_uk_short = 2131886484;
        public static int language_zh = 2131886485;
        public static int language_zh_short = 2131886486;
        public static int log_out_devices__headline = 2131886487;
        public static int mr_controller_stop_casting = 2131886612;
        public static int player__a11y__announcement_hiding_controls = 2131886736;
        public static int player__a11y__announcement_hours = 2131886737;
        public static int player__a11y__announcement_live = 2131886738;
        public static int player__a11y__announcement_minutes = 2131886739;
        public static int player__a11y__announcement_paused = 2131886740;
        public static int player__a11y__announcement_playing = 2131886741;
        public static int player__a11y__announcement_seconds = 2131886742;
        public static int player__a11y__announcement_showing_controls = 2131886743;
        public static int player__a11y__announcement_skipping_ahead = 2131886744;
        public static int player__a11y__announcement_skipping_back = 2131886745;
        public static int player__a11y__label_chromecast = 2131886746;
        public static int player__a11y__label_close_language_menu = 2131886747;
        public static int player__a11y__label_close_pause_ad = 2131886748;
        public static int player__a11y__label_close_player = 2131886749;
        public static int player__a11y__label_language_selected = 2131886750;
        public static int player__a11y__label_pause = 2131886751;
        public static int player__a11y__label_resume = 2131886752;
        public static int player__a11y__label_rotate_screen = 2131886753;
        public static int player__a11y__label_show_controls = 2131886754;
        public static int player__a11y__label_skip_ahead = 2131886755;
        public static int player__a11y__label_skip_back = 2131886756;
        public static int player__back_button_closes__message = 2131886757;
        public static int player__error_message__blocked_proxy_description = 2131886759;
        public static int player__error_message__blocked_proxy_headline = 2131886760;
        public static int player__error_message__content_not_published = 2131886761;
        public static int player__error_message__device_not_supported = 2131886762;
        public static int player__error_message__general = 2131886763;
        public static int player__pausead_information = 2131886765;
        public static int player__scrubbing_disabled__message = 2131886766;
        public static int player__text_size__large = 2131886767;
        public static int player__text_size__medium = 2131886768;
        public static int player__text_size__small = 2131886769;
        public static int player__text_size__x_large = 2131886770;
        public static int player_language_role_direct_short = 2131886771;
        public static int push_next_text_see_credits = 2131886776;
        public static int settings__log_out__log_out_from_other_devices = 2131886793;
        public static int skip_intro = 2131886797;
        public static int skip_recap = 2131886798;
        public static int start_over_choice__watch_from_beginning = 2131886806;
        public static int start_over_choice__watch_live = 2131886807;
        public static int stream_limit__continue_watching_other_device = 2131886831;
        public static int stream_limit__forced_logged_out_body = 2131886832;
        public static int stream_limit__logout_confirmation_description = 2131886833;
        public static int streaming__device_other = 2131886834;
        public static int streaming__locations_title = 2131886835;
        public static int streaming__open_locations = 2131886836;
        public static int streaming_location_format = 2131886837;

        private string() {
        }
    }

    public static final class styleable {
        public static int[] NordicPlayerView = {2130969601};
        public static int NordicPlayerView_pw_use_texture_view = 0;

        private styleable() {
        }
    }
}
