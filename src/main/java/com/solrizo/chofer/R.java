package com.solrizo.chofer;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131034179;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131165301;
        public static int ic_launcher_foreground = 2131165302;
        public static int splash = 2131165317;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;       // 0x7f0b001c
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;            // 0x7f0c0000
        public static int ic_launcher_background = 2131492865; // 0x7f0c0001
        public static int ic_launcher_foreground = 2131492866; // 0x7f0c0002
        public static int ic_launcher_round = 2131492867;      // 0x7f0c0003
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131623964;
        public static int custom_url_scheme = 2131623990;
        public static int gcm_defaultSenderId = 2131623992;
        public static int google_api_key = 2131623993;
        public static int google_app_id = 2131623994;
        public static int google_crash_reporting_api_key = 2131623995;
        public static int google_storage_bucket = 2131623996;
        public static int package_name = 2131623998;
        public static int project_id = 2131623999;
        public static int title_activity_main = 2131624002;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
    }

    public static final class xml {
        private xml() {}
        public static int config = 2131820544;
        public static int file_paths = 2131820545;
    }
}
