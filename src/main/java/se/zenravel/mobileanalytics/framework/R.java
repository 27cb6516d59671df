package se.zenravel.mobileanalytics.framework;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int alpha = 2130968624;
        public static int font = 2130969144;
        public static int fontProviderAuthority = 2130969146;
        public static int fontProviderCerts = 2130969147;
        public static int fontProviderFetchStrategy = 2130969149;
        public static int fontProviderFetchTimeout = 2130969150;
        public static int fontProviderPackage = 2130969151;
        public static int fontProviderQuery = 2130969152;
        public static int fontStyle = 2130969154;
        public static int fontVariationSettings = 2130969155;
        public static int fontWeight = 2130969156;
        public static int ttcIndex = 2130969936;

        private attr() {
        }
    }

    public static final class color {
        public static int notification_action_color_filter = 2131100545;
        public static int notification_icon_bg_color = 2131100546;
        public static int ripple_material_light = 2131100595;
        public static int secondary_text_default_material_light = 2131100602;

        private color() {
        }
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 2131165348;
        public static int compat_button_inset_vertical_material = 2131165349;
        public static int compat_button_padding_horizontal_material = 2131165350;
        public static int compat_button_padding_vertical_material = 2131165351;
        public static int compat_control_corner_material = 2131165352;
        public static int compat_notification_large_icon_max_height = 2131165353;
        public static int compat_notification_large_icon_max_width = 2131165354;
        public static int notification_action_icon_size = 2131166096;
        public static int notification_action_text_size = 2131166097;
        public static int notification_big_circle_margin = 2131166098;
        public static int notification_content_margin_start = 2131166099;
        public static int notification_large_icon_height = 2131166100;
        public static int notification_large_icon_width = 2131166101;
        public static int notification_main_column_padding_top = 2131166102;
        public static int notification_media_narrow_margin = 2131166103;
        public static int notification_right_icon_size = 2131166104;
        public static int notification_right_side_padding_top = 2131166105;
        public static int notification_small_icon_background_padding = 2131166106;
        public static int notification_small_icon_size_as_large = 2131166107;
        public static int notification_subtext_size = 2131166108;
        public static int notification_top_pad = 2131166109;
        public static int notification_top_pad_large_text = 2131166110;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int notification_action_background = 2131231393;
        public static int notification_bg = 2131231394;
        public static int notification_bg_low = 2131231395;
        public static int notification_bg_low_normal = 2131231396;
        public static int notification_bg_low_pressed = 2131231397;
        public static int notification_bg_normal = 2131231398;
        public static int notification_bg_normal_pressed = 2131231399;
        public static int notification_icon_background = 2131231400;
        public static int notification_template_icon_bg = 2131231402;
        public static int notification_template_icon_low_bg = 2131231403;
        public static int notification_tile_bg = 2131231404;
        public static int notify_panel_notification_icon_bg = 2131231405;

        private drawable() {
        }
    }

    public static final class id {
        public static int accessibility_action_clickable_span = 2131361832;
        public static int accessibility_custom_action_0 = 2131361833;
        public static int accessibility_custom_action_1 = 2131361834;
        public static int accessibility_custom_action_10 = 2131361835;
        public static int accessibility_custom_action_11 = 2131361836;
        public static int accessibility_custom_action_12 = 2131361837;
        public static int accessibility_custom_action_13 = 2131361838;
        public static int accessibility_custom_action_14 = 2131361839;
        public static int accessibility_custom_action_15 = 2131361840;
        public static int accessibility_custom_action_16 = 2131361841;
        public static int accessibility_custom_action_17 = 2131361842;
        public static int accessibility_custom_action_18 = 2131361843;
        public static int accessibility_custom_action_19 = 2131361844;
        public static int accessibility_custom_action_2 = 2131361845;
        public static int accessibility_custom_action_20 = 2131361846;
        public static int accessibility_custom_action_21 = 2131361847;
        public static int accessibility_custom_action_22 = 2131361848;
        public static int accessibility_custom_action_23 = 2131361849;
        public static int accessibility_custom_action_24 = 2131361850;
        public static int accessibility_custom_action_25 = 2131361851;
        public static int accessibility_custom_action_26 = 2131361852;
        public static int accessibility_custom_action_27 = 2131361853;
        public static int accessibility_custom_action_28 = 2131361854;
        public static int accessibility_custom_action_29 = 2131361855;
        public static int accessibility_custom_action_3 = 2131361856;
        public static int accessibility_custom_action_30 = 2131361857;
        public static int accessibility_custom_action_31 = 2131361858;
        public static int accessibility_custom_action_4 = 2131361859;
        public static int accessibility_custom_action_5 = 2131361860;
        public static int accessibility_custom_action_6 = 2131361861;
        public static int accessibility_custom_action_7 = 2131361862;
        public static int accessibility_custom_action_8 = 2131361863;
        public static int accessibility_custom_action_9 = 2131361864;
        public static int action_container = 2131361876;
        public static int action_divider = 2131361878;
        public static int action_image = 2131361879;
        public static int action_text = 2131361885;
        public static int actions = 2131361886;
        public static int async = 2131361928;
        public static int blocking = 2131361968;
        public static int chronometer = 2131362052;
        public static int dialog_button = 2131362208;
        public static int forever = 2131362346;
        public static int icon = 2131362413;
        public static int icon_group = 2131362414;
        public static int info = 2131362428;
        public static int italic = 2131362433;
        public static int line1 = 2131362457;
        public static int line3 = 2131362458;
        public static int normal = 2131362629;
        public static int notification_background = 2131362631;
        public static int notification_main_column = 2131362632;
        public static int notification_main_column_container = 2131362633;
        public static int right_icon = 2131362784;
        public static int right_side = 2131362785;
        public static int tag_accessibility_actions = 2131362928;
        public static int tag_accessibility_clickable_spans = 2131362929;
        public static int tag_accessibility_heading = 2131362930;
        public static int tag_accessibility_pane_title = 2131362931;
        public static int tag_screen_reader_focusable = 2131362935;
        public static int tag_transition_group = 2131362937;
        public static int tag_unhandled_key_event_manager = 2131362938;
        public static int tag_unhandled_key_listeners = 2131362939;
        public static int text = 2131362942;
        public static int text2 = 2131362943;
        public static int time = 2131362963;
        public static int title = 2131362966;
        public static int view_tree_lifecycle_owner = 2131363131;
        public static int view_tree_saved_state_registry_owner = 2131363133;
        public static int view_tree_view_model_store_owner = 2131363134;

        private id() {
        }
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 2131427406;

        private integer() {
        }
    }

    public static final class layout {
        public static int custom_dialog = 2131558469;
        public static int notification_action = 2131558579;
        public static int notification_action_tombstone = 2131558580;
        public static int notification_template_custom_big = 2131558587;
        public static int notification_template_icon_group = 2131558588;
        public static int notification_template_part_chronometer = 2131558592;
        public static int notification_template_part_time = 2131558593;

        private layout() {
        }
    }

    public static final class string {
        public static int status_bar_notification_info_overflow = 2131886811;

        private string() {
        }
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification = 2131952296;
        public static int TextAppearance_Compat_Notification_Info = 2131952297;
        public static int TextAppearance_Compat_Notification_Line2 = 2131952299;
        public static int TextAppearance_Compat_Notification_Time = 2131952302;
        public static int TextAppearance_Compat_Notification_Title = 2131952304;
        public static int Widget_Compat_NotificationActionContainer = 2131952678;
        public static int Widget_Compat_NotificationActionText = 2131952679;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] ColorStateListItem = new int[]{16843173, 16843551, 16844359, 2130968624, 2130969272};
        public static int ColorStateListItem_alpha = 3;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_color = 0;
        public static int ColorStateListItem_android_lStar = 2;
        public static int ColorStateListItem_lStar = 4;
        public static int[] FontFamily = new int[]{2130969146, 2130969147, 2130969148, 2130969149, 2130969150, 2130969151, 2130969152, 2130969153};
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969144, 2130969154, 2130969155, 2130969156, 2130969936};
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFallbackQuery = 2;
        public static int FontFamily_fontProviderFetchStrategy = 3;
        public static int FontFamily_fontProviderFetchTimeout = 4;
        public static int FontFamily_fontProviderPackage = 5;
        public static int FontFamily_fontProviderQuery = 6;
        public static int FontFamily_fontProviderSystemFontFamily = 7;
        public static int[] GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 1;
        public static int[] GradientColorItem = new int[]{16843173, 16844052};
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_type = 2;

        private styleable() {
        }
    }
}
