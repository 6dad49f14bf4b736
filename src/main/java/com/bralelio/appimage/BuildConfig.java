package com.bralelio.appimage;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bralelio.appimage";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "googlePlayLive";
  public static final int VERSION_CODE = 17039363;
  public static final String VERSION_NAME = "8.2.A.0.3";
  public static final String SHA1 = "f2ee5ef8f1acc55d7fa22291c247663971c6d84d";
}
