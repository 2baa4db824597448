package org.telnotix.wallet;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int logo_mark = 2131230844;
        public static int ic_launcher_foreground = 2131230843;
        public static int logo_word = 2131230845;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
    }
    public static final class color {
        private color() {}
        public static int launcher_background = 2131099713;
    }
    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 2131820544;
        public static int update_files = 2131820545;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131623964;
    }
}
