package eu.fenteno.bookva3;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "eu.fenteno.bookva3";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "google_iab";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "1.10.01.giab";
}
