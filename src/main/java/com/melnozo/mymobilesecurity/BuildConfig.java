package com.melnozo.mymobilesecurity;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.melnozo.map";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "genericProduction";
  public static final String FLAVOR_brand = "generic";
  public static final String FLAVOR_server = "production";
  public static final int VERSION_CODE = 2000000068;
  public static final String VERSION_NAME = "2.0.68";
}
