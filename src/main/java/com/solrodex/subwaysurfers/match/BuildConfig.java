package com.solrodex.subwaysurfers.match;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solrodex.subwaysurfers.match";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.14.1";
  public static final int VERSION_CODE = 1001401;
}
