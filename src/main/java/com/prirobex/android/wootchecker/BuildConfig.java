package com.prirobex.android.wootchecker;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.prirobex.android.wootchecker";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "4.54";
  public static final int VERSION_CODE = 154;
}
