package com.brimerix.unifiedsender;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String LIBRARY_PACKAGE_NAME = "com.brimerix.unifiedsender";
  public static final String BUILD_TYPE = "release";
  // Fields from build type: release
  public static final String TELIA_SERVICE_VERSION = "2.0.0";
  public static final String CMORE_SERVICE_VERSION = "2.0.0";
  public static final String UNIFIED_SENDER_LIBRARY_VERSION = "1.3.4";
  public static final String UNIFIED_RECEIVER_LIBRARY_VERSION = "3.0.0";
}
