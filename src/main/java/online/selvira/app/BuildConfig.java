package online.selvira.app;

/** Compile-time build values. */
public final class BuildConfig {
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "online.selvira.app";
    public static final int VERSION_CODE = 68;
    public static final String VERSION_NAME = "2.29.0";
    public static final String BASE_API_URL = "https://app.example/api";
    public static final String LOCATIONIQ_API_KEY = "YOUR_LOCATIONIQ_API_KEY";
}
