package cn.pelraria.app;

/**
 * 应用资源索引。
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_bg = 0x7f040008;
        public static int brand_logo_mark = 0x7f040001;
        public static int ic_launcher_fg = 0x7f040009;
        public static int splash_logo = 0x7f040018;
        public static int splash_bg = 0x7f040017;
        public static int brand_logo_full = 0x7f040000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0001;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f0d0000;
    }

    public static final class style {
        private style() {}
        public static int Theme_Pelraria = 0x7f0b0008;
    }

    /** 原始资源：内置 CA 证书 */
    public static final class raw {
        private raw() {}
        public static int pelraria_ca = 0x7f090000;
    }
}
