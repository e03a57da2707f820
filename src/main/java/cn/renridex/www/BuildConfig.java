package cn.renridex.www;

/**
 * 自动生成的文件。请勿修改。
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "cn.renridex.www";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.0.4";
    public static final int VERSION_CODE = 104;
}
