package se.tv4.fotbollskanalen;

public final class R {
    private R() {
    }

    public static final class anim {
        private anim() {
        }

        public static int fade_in = 2130771996;

        public static int fade_out = 2130771997;

        public static int more_popup_enter = 2130772011;

        public static int more_popup_exit = 2130772012;
    }

    public static final class array {
        private array() {
        }

        public static int cast_expanded_controller_control_buttons = 2130903040;
    }

    public static final class attr {
        private attr() {
        }

        public static int metaButtonBarButtonStyle = 2130969470;

        public static int metaButtonBarStyle = 2130969471;
    }

    public static final class bool {
        private bool() {
        }

        public static int com_braze_firebase_cloud_messaging_registration_enabled = 2131034114;

        public static int isTablet = 2131034118;
    }

    public static final class color {
        private color() {
        }

        public static int accent = 2131099673;

        public static int application_background = 2131099682;

        public static int avatar_color = 2131099683;

        public static int badge_color = 2131099688;

        public static int black = 2131099691;

        public static int black_40 = 2131099693;

        public static int black_60 = 2131099694;

        public static int black_80 = 2131099695;

        public static int bufferingview_tint_color = 2131099707;

        public static int cast_background = 2131099721;

        public static int cast_controls = 2131099722;

        public static int cast_expanded_controls = 2131099735;

        public static int cast_text = 2131099746;

        public static int controls = 2131099795;

        public static int green_400 = 2131099854;

        public static int green_600 = 2131099855;

        public static int horizontal_loader_background = 2131099861;

        public static int horizontal_loader_progress = 2131099862;

        public static int html_page_loader_background = 2131099863;

        public static int ic_launcher_background = 2131099864;

        public static int navigation_bar_background = 2131100537;

        public static int navigation_bar_icon = 2131100538;

        public static int navigation_bar_icon_color = 2131100539;

        public static int navigation_bar_icon_selected = 2131100540;

        public static int navigation_bar_label = 2131100541;

        public static int navigation_bar_label_selected = 2131100542;

        public static int navigation_bar_separator = 2131100543;

        public static int navigation_bar_txt_color = 2131100544;

        public static int oneui_figma_background_framed = 2131100554;

        public static int oneui_figma_background_ghost = 2131100555;

        public static int oneui_figma_background_white = 2131100556;

        public static int oneui_figma_foreground_framed = 2131100557;

        public static int oneui_figma_foreground_ghost = 2131100558;

        public static int oneui_figma_foreground_white = 2131100559;

        public static int oneui_gradient_end_color = 2131100560;

        public static int oneui_gradient_start_color = 2131100561;

        public static int play_list_collapsed_background = 2131100566;

        public static int play_list_expanded_background = 2131100567;

        public static int player_color_timeline_played = 2131100568;

        public static int player_color_timeline_unplayed = 2131100569;

        public static int player_placeholder_color = 2131100570;

        public static int primary = 2131100579;

        public static int primary_dark = 2131100580;

        public static int progress_indicator = 2131100589;

        public static int ripple_color_highlight = 2131100593;

        public static int rotate_background = 2131100596;

        public static int searchview_background = 2131100597;

        public static int searchview_controls = 2131100598;

        public static int searchview_hint = 2131100599;

        public static int searchview_text = 2131100600;

        public static int splash_background = 2131100605;

        public static int sponsor_splash_background = 2131100606;

        public static int system_text = 2131100613;

        public static int system_text_background = 2131100614;

        public static int text_secondary = 2131100616;

        public static int text_size_background_color = 2131100617;

        public static int text_size_text_color = 2131100618;

        public static int white = 2131100631;

        public static int white_80 = 2131100633;

        public static int white_90 = 2131100634;

        public static int white_95 = 2131100635;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int bottom_navigation_padding = 2131165267;

        public static int bottom_navigation_text_size = 2131165268;

        public static int cast_connecting_text_size = 2131165274;

        public static int menu_item_icon_size = 2131165877;

        public static int more_popupmenu_offset_y = 2131165878;

        public static int next_content_button_diameter = 2131166092;

        public static int next_content_header_font_size = 2131166093;

        public static int next_content_information_font_size = 2131166094;

        public static int next_content_pie_progress_thickness = 2131166095;

        public static int oneui_dimen_std_button3_background_corner_radius = 2131166111;

        public static int oneui_figma_corner_radius = 2131166112;

        public static int playlist_button_text_size = 2131166232;

        public static int playlist_duration_text_size = 2131166233;

        public static int playlist_status_text_size = 2131166234;

        public static int playlist_title_text_size = 2131166235;

        public static int sponsor_splash_max_text_size = 2131166236;

        public static int sponsor_splash_min_text_size = 2131166237;

        public static int sponsor_splash_sponsored_by_text_size = 2131166238;

        public static int sponsor_splash_step_text_size = 2131166239;

        public static int toolbar_button_max_width = 2131166242;

        public static int toolbar_button_min_width = 2131166243;

        public static int toolbar_button_width = 2131166244;

        public static int toolbar_height = 2131166245;

        public static int toolbar_icon_size = 2131166246;

        public static int toolbar_margin_right = 2131166247;

        public static int toolbar_progressbar_height = 2131166248;

        public static int toolbar_title_text_size = 2131166249;

        public static int widget_margin = 2131166259;

        public static int widget_preview_size = 2131166260;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int button_ripple = 2131230850;

        public static int custom_ripple = 2131230945;

        public static int home_selector = 2131231034;

        public static int horizontal_progressbar_drawable = 2131231035;

        public static int ic_back = 2131231041;

        public static int ic_bh = 2131231042;

        public static int ic_cast_audio = 2131231049;

        public static int ic_cast_close = 2131231050;

        public static int ic_cast_pause = 2131231051;

        public static int ic_cast_play = 2131231052;

        public static int ic_cast_stop = 2131231053;

        public static int ic_close = 2131231057;

        public static int ic_close_white = 2131231061;

        public static int ic_close_x_filled = 2131231062;

        public static int ic_colgate = 2131231063;

        public static int ic_down = 2131231067;

        public static int ic_fbk_launcher_foreground = 2131231068;

        public static int ic_font_size = 2131231069;

        public static int ic_home = 2131231102;

        public static int ic_home_selected = 2131231103;

        public static int ic_latest = 2131231105;

        public static int ic_launch_white_24dp = 2131231106;

        public static int ic_logo = 2131231109;

        public static int ic_logo_transparent_green_text = 2131231110;

        public static int ic_logo_white = 2131231111;

        public static int ic_matches = 2131231115;

        public static int ic_mcd = 2131231116;

        public static int ic_my_feed = 2131231258;

        public static int ic_my_feed_selected = 2131231259;

        public static int ic_personal = 2131231263;

        public static int ic_play = 2131231264;

        public static int ic_play_list = 2131231266;

        public static int ic_profile = 2131231268;

        public static int ic_profile_selected = 2131231269;

        public static int ic_refresh = 2131231270;

        public static int ic_rotate_hint = 2131231271;

        public static int ic_schedule_white_24dp = 2131231272;

        public static int ic_search_hint = 2131231274;

        public static int ic_search_new = 2131231275;

        public static int ic_searchview_close = 2131231276;

        public static int ic_searchview_voice = 2131231277;

        public static int ic_share = 2131231279;

        public static int ic_spinner_green = 2131231280;

        public static int ic_sponsor_cmore = 2131231281;

        public static int ic_sponsor_oddset_1200 = 2131231282;

        public static int ic_stat_notify_fotbollskanalen = 2131231283;

        public static int ic_svea_rgb = 2131231284;

        public static int ic_video = 2131231286;

        public static int ic_zoom_in = 2131231295;

        public static int ic_zoom_out = 2131231296;

        public static int loading_spinner = 2131231297;

        public static int my_feed_selector = 2131231386;

        public static int myfeed_widget_preview = 2131231387;

        public static int news_widget_preview = 2131231389;

        public static int next_content_progress_bar = 2131231390;

        public static int picture_in_picture = 2131231439;

        public static int play_list_gradient = 2131231440;

        public static int play_list_status_rounded_corner = 2131231441;

        public static int refresh_spinner_drawable = 2131231484;

        public static int rotate_hint_background = 2131231485;

        public static int shape_with_borders = 2131231486;

        public static int splash_background = 2131231487;

        public static int splash_loading_spinner_drawable = 2131231488;

        public static int sponsor_splash_background = 2131231489;

        public static int tv4_splash_drawable = 2131231493;

        public static int volume_2 = 2131231494;

        public static int volume_mute = 2131231495;
    }

    public static final class font {
        private font() {
        }

        public static int lato_font = 2131296256;

        public static int latobold = 2131296257;

        public static int quattro_news_font = 2131296258;

        public static int quattronewsmedium = 2131296259;

        public static int quattronewsregular = 2131296260;

        public static int quattronewsultrabold = 2131296261;
    }

    public static final class id {
        private id() {
        }

        public static int appBarLayout = 2131361925;

        public static int avatarView = 2131361934;

        public static int backImageView = 2131361936;

        public static int bottomContainer = 2131361971;

        public static int bottomNavigationContainer = 2131361972;

        public static int bottomNavigationView = 2131361973;

        public static int buttons_container = 2131362009;

        public static int cancelButton = 2131362012;

        public static int cancelCountdownTextView = 2131362013;

        public static int castConnectingTextView = 2131362022;

        public static int castConnectingView = 2131362023;

        public static int castMiniController = 2131362024;

        public static int castMiniControllerContainer = 2131362025;

        public static int closeButton = 2131362058;

        public static int close_button = 2131362062;

        public static int collapsingToolbarLayout = 2131362069;

        public static int container = 2131362170;

        public static int contentOverlay = 2131362174;

        public static int duration = 2131362247;

        public static int fl_network_error = 2131362336;

        public static int fl_open_app = 2131362337;

        public static int fl_open_personalization = 2131362338;

        public static int fl_refresh = 2131362339;

        public static int fl_refresh_container = 2131362340;

        public static int fontSizeButton = 2131362344;

        public static int gamesNavigationItem = 2131362350;

        public static int homeButton = 2131362396;

        public static int homeNavigationItem = 2131362397;

        public static int html_popup_view_spinner = 2131362401;

        public static int html_popup_view_webview = 2131362402;

        public static int image = 2131362420;

        public static int imageView3 = 2131362421;

        public static int imageView4 = 2131362422;

        public static int imageView5 = 2131362423;

        public static int imageView6 = 2131362424;

        public static int iv_preview = 2131362441;

        public static int latestNavigationItem = 2131362445;

        public static int linearLayout = 2131362460;

        public static int linearlayout_1 = 2131362461;

        public static int linearlayout_2 = 2131362462;

        public static int logoImageView = 2131362478;

        public static int lv_collection = 2131362479;

        public static int media_route_menu_item = 2131362512;

        public static int moreNavigationItem = 2131362522;

        public static int more_popup_menu_layout = 2131362523;

        public static int myProfileButton = 2131362611;

        public static int nextPlayButton = 2131362623;

        public static int nextPlayView = 2131362624;

        public static int nextProgressBar = 2131362625;

        public static int pb_refresh = 2131362743;

        public static int playListRecyclerView = 2131362752;

        public static int play_again_button = 2131362753;

        public static int playerPageConstraintLayout = 2131362755;

        public static int playerView = 2131362756;

        public static int playlist = 2131362757;

        public static int playlistSheet = 2131362758;

        public static int progressBar = 2131362765;

        public static int rl_container = 2131362786;

        public static int rl_toolbar = 2131362787;

        public static int rotate_hint_image_view = 2131362788;

        public static int rotate_hint_view = 2131362789;

        public static int searchButton = 2131362832;

        public static int select_text_size_bottom_sheet = 2131362849;

        public static int select_text_size_compose_view = 2131362850;

        public static int shareButton = 2131362855;

        public static int showBrowserButton = 2131362859;

        public static int spinner = 2131362881;

        public static int sponsorBetssonImageView = 2131362884;

        public static int sponsorCmoreImageView = 2131362885;

        public static int sponsorDynamicImageView = 2131362886;

        public static int sponsorTextView = 2131362887;

        public static int sponsoredByTextView = 2131362888;

        public static int standalone_container = 2131362896;

        public static int status = 2131362906;

        public static int swipeRefresh = 2131362922;

        public static int systemText = 2131362924;

        public static int targetVideoContainer = 2131362941;

        public static int title = 2131362966;

        public static int titleTextView = 2131362968;

        public static int toolbar = 2131362974;

        public static int toolbarTitle = 2131362975;

        public static int tv_category = 2131363004;

        public static int tv_date = 2131363016;

        public static int tv_title = 2131363058;

        public static int videoContainer = 2131363110;

        public static int videoPlayerContainer = 2131363111;

        public static int video_title_text = 2131363113;

        public static int videosNavigationItem = 2131363114;

        public static int viewPager = 2131363118;

        public static int webContainer = 2131363141;

        public static int webView = 2131363142;
    }

    public static final class integer {
        private integer() {
        }

        public static int seek_button_step = 2131427404;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131558428;

        public static int activity_splash = 2131558429;

        public static int activity_splash_dynamic = 2131558430;

        public static int activity_splash_sponsors = 2131558431;

        public static int activity_splash_svenskaspel = 2131558432;

        public static int activity_splash_tv4 = 2131558433;

        public static int activity_splash_uefa_sponsors = 2131558434;

        public static int activity_standalone_player = 2131558435;

        public static int fragment_bonnierplayer = 2131558495;

        public static int fragment_next_content = 2131558496;

        public static int fragment_player_page = 2131558506;

        public static int fragment_tab_group = 2131558507;

        public static int html_popup_view = 2131558508;

        public static int more_popup_menu = 2131558530;

        public static int more_popup_menu_button = 2131558531;

        public static int page_loading_view = 2131558641;

        public static int play_list_item = 2131558642;

        public static int play_list_view = 2131558643;

        public static int profile_menu_item_action_layout = 2131558646;

        public static int today_widget = 2131558651;

        public static int today_widget_news_item = 2131558652;

        public static int tv4play_layout_spinner = 2131558653;

        public static int tv4play_videoplayer_layout_adviewer = 2131558654;
    }

    public static final class menu {
        private menu() {
        }

        public static int bottom_navigation_menu = 2131689472;

        public static int expanded_controller = 2131689473;

        public static int main_menu = 2131689474;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131755008;

        public static int ic_launcher_round = 2131755009;
    }

    public static final class plurals {
        private plurals() {
        }

        public static int ad_break_overlay__ad_starts_in = 2131820544;

        public static int ad_break_overlay__video_starts_in = 2131820545;
    }

    public static final class string {
        private string() {
        }

        public static int ad_break_overlay__ad_counter = 2131886107;

        public static int ad_break_overlay__visit_advertiser = 2131886108;

        public static int ad_indicator__ad = 2131886109;

        public static int app_name = 2131886111;

        public static int asset_statements = 2131886113;

        public static int bottom_navigation_home = 2131886115;

        public static int bottom_navigation_latest = 2131886116;

        public static int bottom_navigation_matches = 2131886117;

        public static int bottom_navigation_my_feed = 2131886118;

        public static int bottom_navigation_video = 2131886119;

        public static int cancel = 2131886133;

        public static int cast = 2131886134;

        public static int cast_receiver_id = 2131886169;

        public static int channels = 2131886186;

        public static int chromecast__commercial = 2131886190;

        public static int chromecast__error = 2131886191;

        public static int chromecast__loading = 2131886192;

        public static int chromecast__playing = 2131886193;

        public static int cmore_sponsor_details = 2131886197;

        public static int com_braze_api_key = 2131886199;

        public static int com_braze_custom_endpoint = 2131886200;

        public static int com_braze_firebase_cloud_messaging_sender_id = 2131886203;

        public static int com_google_firebase_crashlytics_mapping_file_id = 2131886198;

        public static int connecting = 2131886229;

        public static int controlls__jump_to_live_title = 2131886232;

        public static int controlls__pause_title = 2131886233;

        public static int controlls__start_over_title = 2131886234;

        public static int controlls__voting_title = 2131886235;

        public static int cta__cast__close = 2131886238;

        public static int cta__push_next__see_credits = 2131886239;

        public static int default_web_client_id = 2131886242;

        public static int desc = 2131886243;

        public static int end_poster__play_from_beginning = 2131886245;

        public static int error__expired_vod = 2131886252;

        public static int error__playback_drm = 2131886253;

        public static int error__playback_hdmi = 2131886254;

        public static int error__subscription = 2131886255;

        public static int error__subscription_title = 2131886256;

        public static int error__user_denied = 2131886257;

        public static int error_message__ad_blocker__header = 2131886260;

        public static int error_message__ad_blocker__message = 2131886261;

        public static int error_message__problem_general = 2131886269;

        public static int error_message__stream_limit__button_back = 2131886270;

        public static int error_message__stream_limit__button_close = 2131886271;

        public static int error_message__stream_limit__button_details_about_streaming = 2131886272;

        public static int error_message__stream_limit__button_details_log_out_instructions = 2131886273;

        public static int error_message__stream_limit__button_details_log_out_instructions_short = 2131886274;

        public static int error_message__stream_limit_details__header_playing_now = 2131886275;

        public static int error_message__stream_limit_single_stream__header = 2131886276;

        public static int error_message__stream_limit_single_stream__header_this_stream = 2131886277;

        public static int error_message__stream_limit_single_stream__message = 2131886278;

        public static int error_message__stream_limit_single_stream__message_shortened = 2131886279;

        public static int error_message__stream_limit_stream_quota__header = 2131886280;

        public static int error_message__stream_limit_stream_quota__message = 2131886281;

        public static int error_message__stream_limit_stream_quota__message_shortened = 2131886282;

        public static int firebase_database_url = 2131886347;

        public static int fler_videor = 2131886348;

        public static int football_news_channel_id = 2131886349;

        public static int gcm_defaultSenderId = 2131886350;

        public static int google_api_key = 2131886358;

        public static int google_app_id = 2131886359;

        public static int google_crash_reporting_api_key = 2131886360;

        public static int google_storage_bucket = 2131886361;

        public static int host = 2131886363;

        public static int hostName = 2131886364;

        public static int inactive__continue_watching_no = 2131886368;

        public static int inactive__continue_watching_question = 2131886369;

        public static int inactive__continue_watching_yes = 2131886370;

        public static int language__audio = 2131886373;

        public static int language__da = 2131886375;

        public static int language__de = 2131886376;

        public static int language__default = 2131886377;

        public static int language__dub = 2131886378;

        public static int language__dubbing = 2131886379;

        public static int language__el = 2131886380;

        public static int language__en = 2131886381;

        public static int language__es = 2131886382;

        public static int language__fi = 2131886383;

        public static int language__fr = 2131886384;

        public static int language__it = 2131886385;

        public static int language__live = 2131886386;

        public static int language__nb = 2131886387;

        public static int language__nl = 2131886388;

        public static int language__no = 2131886389;

        public static int language__no_subtitles = 2131886390;

        public static int language__off = 2131886391;

        public static int language__pt = 2131886392;

        public static int language__qaa = 2131886393;

        public static int language__qaf = 2131886394;

        public static int language__qag = 2131886396;

        public static int language__qai = 2131886398;

        public static int language__qas = 2131886399;

        public static int language__qol = 2131886400;

        public static int language__subtitle = 2131886401;

        public static int language__subtitles = 2131886403;

        public static int language__subtitles_and_audio = 2131886404;

        public static int language__subtitles_off = 2131886405;

        public static int language__subtitles_size = 2131886406;

        public static int language__sv = 2131886408;

        public static int language__zh = 2131886410;

        public static int language_ar = 2131886411;

        public static int language_bg = 2131886413;

        public static int language_cs = 2131886415;

        public static int language_dk = 2131886418;

        public static int language_el = 2131886420;

        public static int language_et = 2131886424;

        public static int language_fa = 2131886426;

        public static int language_he = 2131886430;

        public static int language_hi = 2131886432;

        public static int language_hr = 2131886434;

        public static int language_hu = 2131886436;

        public static int language_is = 2131886438;

        public static int language_it = 2131886440;

        public static int language_ja = 2131886442;

        public static int language_lt = 2131886444;

        public static int language_lv = 2131886446;

        public static int language_mk = 2131886448;

        public static int language_no = 2131886451;

        public static int language_off = 2131886453;

        public static int language_pl = 2131886454;

        public static int language_pt = 2131886456;

        public static int language_qaa = 2131886458;

        public static int language_qad = 2131886459;

        public static int language_qd = 2131886461;

        public static int language_qhi = 2131886463;

        public static int language_qvi = 2131886465;

        public static int language_ro = 2131886467;

        public static int language_role_direct = 2131886469;

        public static int language_ru = 2131886470;

        public static int language_sk = 2131886472;

        public static int language_sl = 2131886474;

        public static int language_sq = 2131886476;

        public static int language_sr = 2131886478;

        public static int language_title = 2131886480;

        public static int language_tr = 2131886481;

        public static int language_uk = 2131886483;

        public static int language_zh = 2131886485;

        public static int media_route_menu_title = 2131886584;

        public static int new__channels_open_table = 2131886682;

        public static int new__channels_overlay_title = 2131886683;

        public static int next_content_header = 2131886684;

        public static int next_content_stop_countdown = 2131886685;

        public static int player__controls__play = 2131886758;

        public static int player__generic_action_disabled__message = 2131886764;

        public static int player__pausead_information = 2131886765;

        public static int player__text_size__large = 2131886767;

        public static int player__text_size__medium = 2131886768;

        public static int player__text_size__small = 2131886769;

        public static int player__text_size__x_large = 2131886770;

        public static int profile = 2131886772;

        public static int program_metadata__episode = 2131886773;

        public static int program_metadata__season = 2131886774;

        public static int project_id = 2131886775;

        public static int quality__high = 2131886777;

        public static int quality__low = 2131886778;

        public static int quality__medium = 2131886779;

        public static int quality__title = 2131886780;

        public static int quality__unlimited = 2131886781;

        public static int refresh_page = 2131886784;

        public static int scheme = 2131886785;

        public static int search = 2131886786;

        public static int search_hint = 2131886787;

        public static int share = 2131886794;

        public static int skip_intro = 2131886797;

        public static int skip_recap = 2131886798;

        public static int spelar_nu = 2131886799;

        public static int sponsras_av = 2131886800;

        public static int start_over__start_over = 2131886801;

        public static int start_over__start_over_shortened = 2131886802;

        public static int start_over__watch_live = 2131886803;

        public static int start_over__watch_live_shortened = 2131886804;

        public static int start_over_choice__continue_playing_live_counter = 2131886805;

        public static int start_over_choice__watch_from_beginning = 2131886806;

        public static int start_over_choice__watch_live = 2131886807;

        public static int streaming__device_other = 2131886834;

        public static int streaming__locations_title = 2131886835;

        public static int streaming__open_locations = 2131886836;

        public static int sub_domain = 2131886838;

        public static int system_text_message = 2131886840;

        public static int today_widget_follow = 2131886843;

        public static int today_widget_retry = 2131886844;

        public static int today_widget_yesterday = 2131886845;

        public static int toolbar_app_title = 2131886846;

        public static int tv4_splash_text = 2131886849;

        public static int video_ratio = 2131886850;

        public static int web_sub_domain = 2131886853;
    }

    public static final class style {
        private style() {
        }

        public static int AppCompatFullscreen = 2131951627;

        public static int AppTheme = 2131951628;

        public static int AppTheme_AlertDialog = 2131951629;

        public static int AppTheme_BottomNavigation = 2131951630;

        public static int AppTheme_BottomNavigation_TextAppearance = 2131951631;

        public static int AppTheme_Toolbar = 2131951632;

        public static int AppTheme_ToolbarSearchView = 2131951633;

        public static int CastExpandedControllerStyle = 2131952073;

        public static int CastMediaRouteButtonStyle = 2131952075;

        public static int CastMediaRouteChooser = 2131952076;

        public static int CastMediaRouterTheme = 2131952077;

        public static int CastMediaRouterThemeBase = 2131952078;

        public static int CastMiniControllerStyle = 2131952080;

        public static int CastMiniControllerStyle_Subtitle = 2131952081;

        public static int CastMiniControllerStyle_Title = 2131952082;

        public static int MorePopupAnimation = 2131952141;

        public static int PlayerAdsPopupTheme = 2131952158;

        public static int PlayerNextContentHeader = 2131952159;

        public static int PlayerNextContentInformation = 2131952160;

        public static int SplashTheme = 2131952240;

        public static int SponsorSplashTheme = 2131952241;

        public static int myActionButtonStyle = 2131952984;

        public static int roundedCorners = 2131952985;
    }

    public static final class styleable {
        private styleable() {
        }

        public static int[] ButtonBarContainerTheme = {2130969470, 2130969471};

        public static int ButtonBarContainerTheme_metaButtonBarButtonStyle = 0;

        public static int ButtonBarContainerTheme_metaButtonBarStyle = 1;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 2132082688;

        public static int myfeed_today_widget_info = 2132082690;

        public static int network_security_config = 2132082691;

        public static int news_today_widget_info = 2132082692;

        public static int remote_config_defaults = 2132082693;

        public static int searchable = 2132082694;
    }
}
