package com.selnevel.game;

/**
 * The project's own resource ids.
 */
public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 0x7f05001f;
    }

    public static final class color {
        private color() {}

        public static int icon_background = 0x7f030017;
    }

    public static final class string {
        private string() {}

        public static int mochi_admob_banner_id = 0x7f0a001f;

        public static int mochi_ads_audience = 0x7f0a0020;

        public static int mochi_ads_mode = 0x7f0a0021;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0b0000;
    }
}
