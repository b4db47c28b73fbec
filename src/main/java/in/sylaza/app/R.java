package in.sylaza.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int launch_background = 0x7f070006;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0b0000;
    }

    public static final class style {
        private style() {}
        public static int LaunchTheme = 0x7f0d0000;
        public static int NormalTheme = 0x7f0d0001;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0f0000;
    }
}
