package com.miravel.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.miravel.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "0.5.2";
  public static final String SIGNALING_BASE_URL = "https://remote-signaling.example";
}
