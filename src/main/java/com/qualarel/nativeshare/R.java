package com.qualarel.nativeshare;

public final class R {

    private R() {
    }

    public static final class id {

        public static int native_share_app_icon = 0x7f0a04b7;

        public static int native_share_app_name = 0x7f0a04b8;

        public static int native_share_grid_view_holder = 0x7f0a04b9;

        private id() {
        }
    }

    public static final class layout {

        public static int native_share_custom_dialog_holder = 0x7f0d01ca;

        public static int native_share_grid_element = 0x7f0d01cb;

        public static int native_share_grid_view = 0x7f0d01cc;

        private layout() {
        }
    }

    public static final class style {

        public static int Theme_NativeShareTransparent = 0x7f1402d3;

        private style() {
        }
    }
}
