package com.dralenia.demo.mekr;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.dralenia.demo.mekr";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 882;
  public static final String VERSION_NAME = "MEkrApplication 1.0.882";
}
