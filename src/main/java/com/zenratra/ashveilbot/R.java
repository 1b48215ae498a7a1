package com.zenratra.ashveilbot;

// Resource ids of the packaged resources.
public final class R {
    public static final class xml {
        public static final int accessibility_service_config = 0x7f030000;
    }
    public static final class string {
        public static final int acc_desc = 0x7f020000;
        public static final int app_name = 0x7f020001;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f010000;
    }
}
