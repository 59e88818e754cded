package ru.pritelix.fit;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;

        private mipmap() {}
    }

    public static final class color {
        public static int icon_background = 0x7f02000d;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f040015;

        private drawable() {}
    }
}
