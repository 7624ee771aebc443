package cn.pelraria.app;

/**
 * 自动生成的构建配置。
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "cn.pelraria.unified";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "1.0.2";

    /** 产品风味 */
    public static final String FLAVOR = "unified";
}
