package dev.renvaro.android;

/**
 * Build-time constants.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "dev.renvaro.android";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 40;
  public static final String VERSION_NAME = "1.2.37";
  public static final String API_BASE_URL = "https://service.example/";
  public static final String UPDATE_MANIFEST_URL = "https://service.example/api/releases/android";
  /** Commit revision of the sprite set bundled with this build. */
  public static final String BUNDLED_SPRITE_REVISION = "bf4c47ac82c33b330e33d98b8882d1cedb2f53e7";
}
