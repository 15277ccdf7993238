package dk.alvivia.cirk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "dk.alvivia.cirk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "playstore";
  public static final int VERSION_CODE = 305;
  public static final String VERSION_NAME = "8ee241d";
  // Fields from build type: release
  public static final boolean DISABLE_DEBUG_LOGS = true;
  public static final boolean DISABLE_SMS = true;
  public static final boolean DISABLE_SSL_VERIFICATION = false;
  public static final String CIRK_VERSION_DISPLAY = "1.3.%s-playstore";
}
