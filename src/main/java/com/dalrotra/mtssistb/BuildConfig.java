package com.dalrotra.mtssistb;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.dalrotra.supernovabih";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "supernova";
  public static final int VERSION_CODE = 19537;
  public static final String VERSION_NAME = "1.95.37";
}
