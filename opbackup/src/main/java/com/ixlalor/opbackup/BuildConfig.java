package com.ixlalor.opbackup;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixlalor.opbackup";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 811;
  public static final String VERSION_NAME = "2.3.0.2.210416185440.7ed6d1d";
}
