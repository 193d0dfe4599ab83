package cn.cyvinex.mappy;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "cn.cyvinex.mappy";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 141;
    public static final String VERSION_NAME = "1.4.1";
}
