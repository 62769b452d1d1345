package com.miravel.app;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int statusBadge = 0x7f08009a;
        public static int pairingCode = 0x7f080075;
        public static int pairingDescription = 0x7f080076;
        public static int pairButton = 0x7f080074;
        public static int standbyStatus = 0x7f080099;
        public static int standbyButton = 0x7f080098;
        public static int accessibilityStatus = 0x7f080007;
        public static int accessibilityButton = 0x7f080006;
        public static int keyboardStatus = 0x7f080064;
        public static int keyboardButton = 0x7f080063;
        public static int remoteToolsButton = 0x7f08007b;
        public static int editRegistrationButton = 0x7f080051;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f070062;
        public static int ic_stat_remote = 0x7f070063;
        public static int bg_primary = 0x7f070050;
        public static int bg_surface = 0x7f070053;
        public static int bg_secondary = 0x7f070051;
        public static int bg_status = 0x7f070052;
        public static int bg_input = 0x7f07004f;
    }

    public static final class color {
        private color() {}
        public static int ink = 0x7f050037;
        public static int muted = 0x7f050045;
        public static int line = 0x7f050038;
        public static int surface = 0x7f05005a;
        public static int page = 0x7f050049;
        public static int primary = 0x7f05004a;
        public static int primary_dark = 0x7f05004b;
        public static int blue_soft = 0x7f050021;
        public static int danger = 0x7f05002c;
        public static int online = 0x7f050048;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0c0022;
        public static int notification_channel_name = 0x7f0c002f;
        public static int notification_title = 0x7f0c0030;
        public static int notification_waiting = 0x7f0c0031;
        public static int accessibility_service_name = 0x7f0c0020;
        public static int accessibility_service_description = 0x7f0c001f;
        public static int remote_keyboard_name = 0x7f0c0032;
        public static int runtime_error_title = 0x7f0c0033;
        public static int first_run_permissions_title = 0x7f0c002e;
        public static int first_run_permissions_message = 0x7f0c002b;
        public static int first_run_permissions_start = 0x7f0c002d;
        public static int first_run_permissions_later = 0x7f0c002a;
        public static int first_run_permissions_ready = 0x7f0c002c;
        public static int accessibility_disclosure_title = 0x7f0c001e;
        public static int accessibility_disclosure_message = 0x7f0c001d;
        public static int accessibility_disclosure_accept = 0x7f0c001b;
        public static int accessibility_disclosure_cancel = 0x7f0c001c;
    }

    public static final class style {
        private style() {}
        public static int Theme_MiraVel = 0x7f0d010a;
    }

    public static final class xml {
        private xml() {}
        public static int accessibility_service_config = 0x7f0f0000;
        public static int remote_keyboard_method = 0x7f0f0001;
    }
}
