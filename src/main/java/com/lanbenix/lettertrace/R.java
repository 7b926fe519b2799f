package com.lanbenix.lettertrace;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_background_color = 0x7f020004;
        private color() {}
    }

    public static final class mipmap {
        public static int ic_lettertrace = 0x7f080000;
        public static int ic_lettertrace_background = 0x7f080001;
        public static int ic_lettertrace_foreground = 0x7f080002;
        public static int ic_lettertrace_round = 0x7f080003;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        private string() {}
    }

    public static final class style {
        public static int GdxTheme = 0x7f0a0000;
        private style() {}
    }
}
