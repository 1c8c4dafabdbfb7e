package com.tellanex.tvplayer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.tellanex.tvplayer";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "sideload";
  public static final int VERSION_CODE = 10024;
  public static final String VERSION_NAME = "1.0.24";
}
