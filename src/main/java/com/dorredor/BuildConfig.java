package com.dorredor;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.dorredor";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "0.3.0-sweet-crumbs";
  public static final String API_HOST = "api.bakery-service.example";
  public static final int API_PORT = 443;
  public static final int LOCAL_API_PORT = 8080;
}
