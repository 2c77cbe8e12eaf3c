package com.g5e.KD;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.g5e.KD";
  public static final String BUILD_TYPE = "release";
  // Fields from build type: release
  public static final String BUILD_DATE = "Apr 21 2021 22:43:23";
}
