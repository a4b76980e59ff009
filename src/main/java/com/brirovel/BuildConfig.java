package com.brirovel;

public final class BuildConfig {
  // Fields from default config.
  public static final String LIBRARY_PACKAGE_NAME = "com.brirovel";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
  // Field from build type: release
public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
}
