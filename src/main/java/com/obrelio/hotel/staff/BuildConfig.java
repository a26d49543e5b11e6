package com.obrelio.hotel.staff;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.obrelio.hotel.staff";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 23;
  public static final String VERSION_NAME = "0.14.1";
  public static final String API_URL = System.getProperty("hotel.api.url", "https://app.staff-portal.example/api/api.php");
}
