package brabenia.rock.bugreporter;

public final class R {
    public static final class style {
        public static final int AppBaseTheme=0x7f100006;
        public static final int AppTheme=0x7f100007;
    }
    public static final class string {
        public static final int action_settings=0x7f0f002c;
        public static final int app_name=0x7f0f003b;
        public static final int hello_world=0x7f0f0152;
    }
    public static final class menu {
        public static final int main=0x7f0c0002;
    }
    public static final class layout {
        public static final int activity_main=0x7f0b0025;
    }
    public static final class id {
        public static final int action_settings=0x7f09001a;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f0800f8;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f07004b;
        public static final int activity_vertical_margin=0x7f07004c;
    }
}
