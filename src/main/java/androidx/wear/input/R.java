package androidx.wear.input;

public final class R {

    private R() {
    }

    public static final class array {
        private array() {
        }

        public static int progress_spinner_sequence = 0x7f030002;
    }

    public static final class color {
        private color() {
        }

        public static int action_button_background = 0x7f06001b;
        public static int ambient_mode_text = 0x7f06001c;
        public static int black = 0x7f060024;
        public static int black_54p = 0x7f060025;
        public static int black_86p = 0x7f060026;
        public static int blue_a400 = 0x7f060027;
        public static int button_icon_color = 0x7f060031;
        public static int card_default_background = 0x7f060036;
        public static int circular_button_disabled = 0x7f06003b;
        public static int circular_button_normal = 0x7f06003c;
        public static int circular_button_pressed = 0x7f06003d;
        public static int dark_blue = 0x7f060052;
        public static int dark_grey = 0x7f060053;
        public static int dark_red = 0x7f060054;
        public static int dialog_background = 0x7f06007b;
        public static int dialog_shade_background = 0x7f06007c;
        public static int disabled_text_light = 0x7f060081;
        public static int dismiss_close = 0x7f060082;
        public static int dismiss_close_pressed = 0x7f060083;
        public static int dismiss_overlay_bg = 0x7f060084;
        public static int green = 0x7f06008b;
        public static int grey = 0x7f06008c;
        public static int light_grey = 0x7f060090;
        public static int orange = 0x7f060320;
        public static int primary_text_dark = 0x7f060326;
        public static int primary_text_light = 0x7f06032b;
        public static int red_a200 = 0x7f06032d;
        public static int secondary_text_light = 0x7f060335;
        public static int semitransparent_grey = 0x7f060336;
        public static int white = 0x7f060346;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int action_item_background = 0x7f0800b1;
        public static int action_item_icon_background = 0x7f0800b2;
        public static int ic_cc_settings_button_bottom = 0x7f0800ea;
        public static int ic_cc_settings_button_center = 0x7f0800eb;
        public static int ic_cc_settings_button_e = 0x7f0800ec;
        public static int ic_cc_settings_button_top = 0x7f0800ed;
        public static int ic_expand_less_white_22 = 0x7f0800f0;
        public static int ic_more_horiz_24dp_wht = 0x7f0800f5;
        public static int ic_more_vert_24dp_wht = 0x7f0800f6;
        public static int preference_wrapped_icon = 0x7f080149;
    }

    public static final class id {
        private id() {
        }

        public static int nested_icon = 0x7f0a0145;
    }

    public static final class string {
        private string() {
        }

        public static int buttons_rect_bottom_center = 0x7f110041;
        public static int buttons_rect_bottom_left = 0x7f110042;
        public static int buttons_rect_bottom_right = 0x7f110043;
        public static int buttons_rect_left_bottom = 0x7f110044;
        public static int buttons_rect_left_center = 0x7f110045;
        public static int buttons_rect_left_top = 0x7f110046;
        public static int buttons_rect_right_bottom = 0x7f110047;
        public static int buttons_rect_right_center = 0x7f110048;
        public static int buttons_rect_right_top = 0x7f110049;
        public static int buttons_rect_top_center = 0x7f11004a;
        public static int buttons_rect_top_left = 0x7f11004b;
        public static int buttons_rect_top_right = 0x7f11004c;
        public static int buttons_round_bottom_center = 0x7f11004d;
        public static int buttons_round_bottom_left = 0x7f11004e;
        public static int buttons_round_bottom_left_lower = 0x7f11004f;
        public static int buttons_round_bottom_left_upper = 0x7f110050;
        public static int buttons_round_bottom_right = 0x7f110051;
        public static int buttons_round_bottom_right_lower = 0x7f110052;
        public static int buttons_round_bottom_right_upper = 0x7f110053;
        public static int buttons_round_center_left = 0x7f110054;
        public static int buttons_round_center_right = 0x7f110055;
        public static int buttons_round_top_center = 0x7f110056;
        public static int buttons_round_top_left = 0x7f110057;
        public static int buttons_round_top_left_lower = 0x7f110058;
        public static int buttons_round_top_left_upper = 0x7f110059;
        public static int buttons_round_top_right = 0x7f11005a;
        public static int buttons_round_top_right_lower = 0x7f11005b;
        public static int buttons_round_top_right_upper = 0x7f11005c;
    }
}
