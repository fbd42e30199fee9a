package com.kv1.mobi;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.kv1.mobi";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 237;
  public static final String VERSION_NAME = "1.0.0";
}
