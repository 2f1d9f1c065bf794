package com.quanelix.gaidgetterplugin;

public final class R {

    public static final class string {
        public static int app_name = 2131951661;

        private string() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132148225;
        public static int data_extraction_rules = 2132148227;

        private xml() {
        }
    }

    private R() {
    }
}
