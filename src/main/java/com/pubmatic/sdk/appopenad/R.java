package com.pubmatic.sdk.appopenad;

public final class R {
    private R() {
    }

    public static final class animator {
        public static int pob_progress_animator = 2130837537;

        private animator() {
        }
    }

    public static final class color {
        public static int pob_app_name_text_color = 2131100486;
        public static int pob_app_open_header_bg = 2131100487;
        public static int pob_background_white = 2131100488;
        public static int pob_button_background = 2131100489;
        public static int pob_button_pressed = 2131100490;
        public static int pob_content_background = 2131100491;
        public static int pob_custom_page_background_color = 2131100495;
        public static int pob_forward_arrow_blue = 2131100496;
        public static int pob_forward_arrow_color = 2131100497;
        public static int pob_forward_text_color = 2131100498;
        public static int pob_forward_text_gray = 2131100499;
        public static int pob_semi_transparent_color = 2131100506;
        public static int pob_spinner_background = 2131100508;

        private color() {
        }
    }

    public static final class dimen {
        public static int pob_app_icon_margin_end = 2131166147;
        public static int pob_app_icon_size = 2131166148;
        public static int pob_app_name_max_width = 2131166149;
        public static int pob_app_name_text_size = 2131166150;
        public static int pob_content_padding = 2131166155;
        public static int pob_continue_text_margin_end = 2131166156;
        public static int pob_continue_text_size = 2131166157;
        public static int pob_forward_arrow_margin_end = 2131166227;
        public static int pob_forward_arrow_size = 2131166228;
        public static int pob_forward_btn_margin_start = 2131166229;
        public static int pob_forward_btn_padding_end = 2131166230;
        public static int pob_forward_btn_padding_start = 2131166231;
        public static int pob_forward_btn_size = 2131166232;
        public static int pob_header_bottom_margin = 2131166233;
        public static int pob_header_height = 2131166234;
        public static int pob_header_item_spacing = 2131166235;
        public static int pob_header_left_corner_radius = 2131166236;
        public static int pob_header_padding = 2131166237;
        public static int pob_header_padding_start = 2131166238;
        public static int pob_header_right_corner_radius = 2131166239;
        public static int pob_header_width = 2131166240;
        public static int pob_loading_indicator_margin_end = 2131166254;
        public static int pob_vector_icon_height = 2131166272;
        public static int pob_vector_icon_width = 2131166273;
        public static int pob_webview_corner_radius = 2131166274;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int pob_circular_progress_drawable = 2131231627;
        public static int pob_header_rounded_background = 2131231632;
        public static int pob_ic_forward_arrow_blue = 2131231640;
        public static int pob_webview_rounded_background = 2131231654;

        private drawable() {
        }
    }

    public static final class id {
        public static int pob_app_icon = 2131363057;
        public static int pob_app_name = 2131363058;
        public static int pob_app_open_forward_btn = 2131363059;
        public static int pob_app_open_forward_icon = 2131363060;
        public static int pob_content_container = 2131363062;
        public static int pob_continue_to_app = 2131363063;
        public static int pob_header_action_container = 2131363075;
        public static int pob_header_container = 2131363076;
        public static int pob_loading_indicator = 2131363083;

        private id() {
        }
    }

    public static final class layout {
        public static int pob_app_open_ad_container = 2131558880;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131951661;
        public static int pob_app_icon_description = 2131952188;
        public static int pob_continue_to_app = 2131952189;
        public static int pob_forward_button_description = 2131952190;
        public static int pob_loading_progress_description = 2131952191;

        private string() {
        }
    }
}
