package com.daldario.cloud.accessibility;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.daldario.cloud.accessibility";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE_EX = 150;
}
