package com.selviza.cilltv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.selviza.cilltv";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 404562;
  public static final String VERSION_NAME = "1.0.404562";
  public static final String UI_PROFILE = "chromecast";
  public static final String UPDATE_BASE_URL = "https://updates.example";
}
