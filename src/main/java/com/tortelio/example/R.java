package com.tortelio.example;

public final class R {

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165259;
        public static final int activity_vertical_margin = 2131165260;
    }

    public static final class drawable {
        public static final int ic_launcher = 2131230968;
    }

    public static final class layout {
        public static final int activity_main = 2131427365;
    }

    public static final class raw {
        public static final int spherical_pano = 2131623943;
    }

    public static final class string {
        public static final int app_name = 2131689531;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131755014;
        public static final int AppTheme = 2131755015;
    }
}
