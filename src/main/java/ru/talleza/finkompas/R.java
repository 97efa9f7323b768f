package ru.talleza.finkompas;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int compass_icon_00_background = 0x7f020004;
        public static int compass_icon_01_background = 0x7f020005;
        public static int compass_icon_02_background = 0x7f020006;
        public static int compass_icon_03_background = 0x7f020007;
        public static int compass_icon_04_background = 0x7f020008;
        public static int compass_icon_05_background = 0x7f020009;
        public static int compass_icon_06_background = 0x7f02000a;
        public static int compass_icon_07_background = 0x7f02000b;
        public static int compass_icon_08_background = 0x7f02000c;
        public static int compass_icon_09_background = 0x7f02000d;
        public static int compass_icon_10_background = 0x7f02000e;
    }

    public static final class drawable {
        private drawable() {}

        public static int app_icon = 0x7f040000;
        public static int app_icon_00 = 0x7f040001;
        public static int app_icon_01 = 0x7f040002;
        public static int app_icon_02 = 0x7f040003;
        public static int app_icon_03 = 0x7f040004;
        public static int app_icon_04 = 0x7f040005;
        public static int app_icon_05 = 0x7f040006;
        public static int app_icon_06 = 0x7f040007;
        public static int app_icon_07 = 0x7f040008;
        public static int app_icon_08 = 0x7f040009;
        public static int app_icon_09 = 0x7f04000a;
        public static int app_icon_10 = 0x7f04000b;
        public static int app_icon_legacy = 0x7f04000c;
        public static int compass_icon_00_foreground = 0x7f04000d;
        public static int compass_icon_01_foreground = 0x7f04000e;
        public static int compass_icon_02_foreground = 0x7f04000f;
        public static int compass_icon_03_foreground = 0x7f040010;
        public static int compass_icon_04_foreground = 0x7f040011;
        public static int compass_icon_05_foreground = 0x7f040012;
        public static int compass_icon_06_foreground = 0x7f040013;
        public static int compass_icon_07_foreground = 0x7f040014;
        public static int compass_icon_08_foreground = 0x7f040015;
        public static int compass_icon_09_foreground = 0x7f040016;
        public static int compass_icon_10_foreground = 0x7f040017;
        public static int ic_launcher = 0x7f04001e;
        public static int ic_reminder_compass = 0x7f04001f;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int compass_icon_00 = 0x7f080000;
        public static int compass_icon_01 = 0x7f080001;
        public static int compass_icon_02 = 0x7f080002;
        public static int compass_icon_03 = 0x7f080003;
        public static int compass_icon_04 = 0x7f080004;
        public static int compass_icon_05 = 0x7f080005;
        public static int compass_icon_06 = 0x7f080006;
        public static int compass_icon_07 = 0x7f080007;
        public static int compass_icon_08 = 0x7f080008;
        public static int compass_icon_09 = 0x7f080009;
        public static int compass_icon_10 = 0x7f08000a;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0a0000;
        public static int AppThemeBase = 0x7f0a0001;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7f0c0000;
        public static int file_paths = 0x7f0c0001;
    }
}
