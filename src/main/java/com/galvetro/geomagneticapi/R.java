package com.galvetro.geomagneticapi;

/**
 * Used to store Resources ID
 */
public final class R {
    public static final class drawable {
        public static final int booth = 2131230846;
        public static final int location_mark = 2131231041;
    }
    public static final class string {
        public static final int app_name = 2131689531;
    }
}
