package com.talnovo.pay;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int app_background = 0x7f020002;
        public static int brand_blue = 0x7f020003;
        public static int brand_blue_dark = 0x7f020004;
        public static int brand_navy = 0x7f020005;
        public static int white = 0x7f020013;
    }

    public static final class drawable {
        private drawable() {}
        public static int brand_logo = 0x7f040000;
        public static int brand_mark = 0x7f040001;
        public static int ic_launcher_foreground = 0x7f040017;
        public static int ic_launcher_monochrome = 0x7f040018;
        public static int ic_notification = 0x7f040019;
        public static int ic_notification_fg = 0x7f04001a;
        public static int ic_notification_fg_master = 0x7f04001b;
        public static int splash_transparent = 0x7f040028;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0000;
    }

    public static final class style {
        private style() {}
        public static int Theme_TalnoVoPay = 0x7f0b0005;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f0d0000;
        public static int network_security_config = 0x7f0d0001;
    }
}
