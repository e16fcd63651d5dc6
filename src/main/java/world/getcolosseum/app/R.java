package world.getcolosseum.app;

/* Android resource identifiers of the app */
public final class R
{
    private R() { }

    public static final class array
    {
        private array() { }

        public static int bundled_libs = 2130903041;
        public static int load_local_libs = 2130903046;
        public static int qt_libs = 2130903047;
    }

    public static final class color
    {
        private color() { }

        public static int ic_launcher_background = 2131099713;
    }

    public static final class drawable
    {
        private drawable() { }

        public static int ic_launcher_foreground = 2131230843;
    }

    public static final class string
    {
        private string() { }

        public static int fatal_error_msg = 2131624003;
        public static int bundle_local_qt_libs = 2131623966;
        public static int system_libs_prefix = 2131624016;
        public static int use_local_qt_libs = 2131624017;
    }

    public static final class mipmap
    {
        private mipmap() { }

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class xml
    {
        private xml() { }

        public static int network_security_config = 2131820544;
        public static int qtprovider_paths = 2131820545;
    }
}
