package com.peltedor.call;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.peltedor.call";
  public static final String BUILD_TYPE = "debug";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final int VERSION_CODE = 95;
  public static final String VERSION_NAME = "0.95";
  public static final boolean TEACHER_APP = false;
}
