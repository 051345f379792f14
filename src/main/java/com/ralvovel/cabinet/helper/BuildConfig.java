package com.ralvovel.cabinet.helper;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.blzng.cabinet.helper";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "bl";
  public static final int VERSION_CODE = 193;
  public static final String VERSION_NAME = "1.9.3";
}
