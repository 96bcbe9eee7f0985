package ir.lansavan.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ir.lansavan.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 64;
  public static final String VERSION_NAME = "1.8.5";
  public static final String API_BASE_URL = "https://api.example";
}
