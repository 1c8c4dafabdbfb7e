package com.tellanex.tvplayer;

/* AUTO-GENERATED FILE.  DO NOT MODIFY. */

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int banner = 2131034112;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131361792;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131492865;
    }

    public static final class xml {
        private xml() {}

        public static int update_paths = 2131689472;
    }
}
