package com.quadavan.blackscreenrefreshattention;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quadavan.blackscreenrefreshattention";
  public static final String BUILD_TYPE = "release";
  public static final String FLICKR_API_KEY = "YOUR_FLICKR_API_KEY";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "2.3";
}
