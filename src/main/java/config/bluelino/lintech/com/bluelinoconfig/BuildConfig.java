package config.bluelino.lintech.com.bluelinoconfig;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "config.bluelino.lintech.com.bluelinoconfig";
  public static final String BUILD_TYPE = "release";
  // Fields from default config.
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "1.6";
}
