package com.priralor.android.outlooksync;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.priralor.android.outlooksync";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.8.0";

  public static final int VERSION_CODE = 3800;
}
