package resources.app.unity;

/**
 * Wrapper class for application resources.
 *
 */
public final class R {

    private R() {

    }

    /**
     * Resources for drawable images.
     *
     */
    public static final class drawable {

        private drawable() {

        }

        public static int stat_notify_chat = 2131231383;

    }

    /**
     * Resources for mipmap images.
     *
     */
    public static final class mipmap {

        private mipmap() {

        }

        public static int app_icon = 2131755008;
        public static int app_icon_round = 2131755009;
        public static int ic_launcher_background = 2131755010;
        public static int ic_launcher_foreground = 2131755011;
        public static int push_icon = 2131755012;

    }

    /**
     * Resources for string values.
     *
     */
    public static final class string {

        private string() {

        }

        public static int app_name = 2131951650;
        public static int game_view_content_description = 2131951831;

    }

    /**
     * Resources for xml resource files.
     *
     */
    public static final class xml {

        private xml() {

        }

        public static int network_security_config = 2132148229;

    }

}
