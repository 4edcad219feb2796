package com.ralmevio.inblue.logiparc;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1699879170;
  public static final String VERSION_NAME = "4.7.2";
  public static final String APPLICATION_ID = "com.ralmevio.inblue.logiparc";
}
