package com.sytezo.frameworks;

public final class R {

    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int background_primary = 0x7f060023;
        public static int button_color = 0x7f06002e;
        public static int button_color_pressed = 0x7f06002f;
        public static int button_color_selected = 0x7f060030;
        public static int color_accent = 0x7f060043;
        public static int color_primary = 0x7f060044;
        public static int color_primary_dark = 0x7f060045;
        public static int color_primary_darker = 0x7f060046;
        public static int text_color_dark = 0x7f06033f;
        public static int text_color_primary = 0x7f060340;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int bg_circle_button = 0x7f0800b8;
        public static int bg_circle_button_primary = 0x7f0800b9;
        public static int ic_baseline_check_24 = 0x7f0800e2;
        public static int ic_baseline_clear_24 = 0x7f0800e3;
    }

    public static final class id {
        private id() {
        }

        public static int btn_cancel = 0x7f0a0060;
        public static int btn_ok = 0x7f0a0061;
        public static int description = 0x7f0a008e;
        public static int title = 0x7f0a01f2;
    }

    public static final class layout {
        private layout() {
        }

        public static int wearable_confirmation_dialog = 0x7f0d008b;
    }

    public static final class string {
        private string() {
        }

        public static int cancel = 0x7f110064;
        public static int errorSendingEmail = 0x7f1100c0;
        public static int errorSendingLogEmail = 0x7f1100c2;
        public static int logFileDoesNotExist = 0x7f110118;
        public static int logFileNotFound = 0x7f11011b;
        public static int ok = 0x7f11018d;
        public static int problemOpeningLogFile = 0x7f1101a1;
        public static int sendEmailUsing = 0x7f1101b5;
        public static int viewLogUsing = 0x7f110215;
    }

    public static final class style {
        private style() {
        }

        public static int ShapeAppearance_App_CircleImageView = 0x7f120178;
    }
}
