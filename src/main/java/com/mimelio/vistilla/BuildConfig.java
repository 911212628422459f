package com.mimelio.vistilla;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mimelio.vistilla";
  public static final String BUILD_TYPE = "release";
  public static final String DEFAULT_SERVER = "https://app.server.example";
  public static final int VERSION_CODE = 98;
  public static final String VERSION_NAME = "0.9.20";
}
