package kr.vallelia.schedulehelper;

/**
 * 리소스 ID 클래스.
 */
public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f050007;
        public static int ic_launcher_foreground = 0x7f050008;
        public static int ic_launcher_monochrome = 0x7f050009;
        public static int ic_stat_callcal = 0x7f05000a;
        public static int ic_tab_card = 0x7f05000b;
        public static int ic_tab_help = 0x7f05000c;
        public static int ic_tab_history = 0x7f05000d;
        public static int ic_tab_home = 0x7f05000e;
        public static int ic_tab_settings = 0x7f05000f;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        public static int confirm_title = 0x7f0a0009;

        private string() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f0d0000;

        private xml() {
        }
    }
}
