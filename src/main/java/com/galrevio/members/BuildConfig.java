package com.galrevio.members;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.galrevio.members";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20127200;
  public static final String VERSION_NAME = "2.1.2720";
}
