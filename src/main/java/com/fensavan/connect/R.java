package com.fensavan.connect;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class id {
        private id() {}
        public static int webview      = 0x7f0800c5;
        public static int progress     = 0x7f080081;
        public static int offline      = 0x7f08007b;
        public static int ad_container = 0x7f08003a;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class style {
        private style() {}
        public static int Theme_AroConnect = 0x7f0f010a;
    }

    public static final class color {
        private color() {}
        public static int green = 0x7f050042;
        public static int white = 0x7f050069;
    }

    public static final class string {
        private string() {}
        public static int app_name        = 0x7f0e001d;
        public static int site_url        = 0x7f0e0053;
        public static int offline_message = 0x7f0e0044;
        public static int admob_app_id    = 0x7f0e001b;
    }
}
