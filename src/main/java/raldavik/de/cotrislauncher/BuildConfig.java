package raldavik.de.cotrislauncher;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "raldavik.de.cotrislauncher";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 135;
    public static final String VERSION_NAME = "3.0.2";
}
