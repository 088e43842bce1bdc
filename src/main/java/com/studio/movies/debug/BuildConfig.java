package com.studio.movies.debug;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.movies.crums";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "com_movies_crums";
  public static final int VERSION_CODE = 200;
  public static final String VERSION_NAME = "2.0.0";
}
