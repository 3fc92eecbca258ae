package ke.co.suds.counter;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f050043;
        public static int suds_ground = 0x7f050060;
        private color() {}
    }

    public static final class drawable {
        public static int caller_avatar = 0x7f070058;
        public static int caller_btn = 0x7f070059;
        public static int caller_btn_primary = 0x7f07005a;
        public static int caller_btn_wa = 0x7f07005b;
        public static int caller_card_bg = 0x7f07005c;
        public static int caller_chip = 0x7f07005d;
        public static int caller_chip_wa = 0x7f07005e;
        public static int ic_launcher_background = 0x7f07007c;
        public static int ic_launcher_foreground = 0x7f07007d;
        public static int ic_stat_suds = 0x7f07007e;
        public static int splash = 0x7f07008e;
        private drawable() {}
    }

    public static final class id {
        public static int caller_avatar = 0x7f080046;
        public static int caller_brand = 0x7f080047;
        public static int caller_close = 0x7f080048;
        public static int caller_last = 0x7f080049;
        public static int caller_name = 0x7f08004a;
        public static int caller_open = 0x7f08004b;
        public static int caller_phone = 0x7f08004c;
        public static int caller_place = 0x7f08004d;
        public static int caller_place_box = 0x7f08004e;
        public static int caller_primary = 0x7f08004f;
        public static int caller_source = 0x7f080050;
        public static int caller_tag = 0x7f080051;
        public static int caller_wa = 0x7f080052;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int caller_card = 0x7f0b001d;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;
        public static int custom_url_scheme = 0x7f0e0036;
        public static int gcm_defaultSenderId = 0x7f0e0038;
        public static int google_api_key = 0x7f0e0039;
        public static int google_app_id = 0x7f0e003a;
        public static int google_crash_reporting_api_key = 0x7f0e003b;
        public static int google_storage_bucket = 0x7f0e003c;
        public static int package_name = 0x7f0e003e;
        public static int project_id = 0x7f0e003f;
        public static int title_activity_main = 0x7f0e0042;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0f0005;
        public static int AppTheme_NoActionBar = 0x7f0f0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;
        private style() {}
    }

    public static final class xml {
        public static int config = 0x7f110000;
        public static int data_extraction_rules = 0x7f110001;
        public static int file_paths = 0x7f110002;
        public static int network_security_config = 0x7f110004;
        private xml() {}
    }
}
