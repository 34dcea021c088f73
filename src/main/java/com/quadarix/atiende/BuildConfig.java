package com.quadarix.atiende;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quadarix.atiende";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sideload";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.1.0";
  public static final String BASE_URL = System.getProperty("atiende.url", "https://itsupport.vendor.example");
  public static final String UPDATE_MANIFEST_URL = BASE_URL + "/api/app/android/latest.json";
}
