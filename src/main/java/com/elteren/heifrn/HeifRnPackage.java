/*
 * Gives React Native a HeifRnModule for the module name "HeifRn"; equals is called on the literal,
 * so a null name yields null.
 */
package com.elteren.heifrn;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

public class HeifRnPackage implements ReactPackage {
  @Override
  public NativeModule getModule(String name, ReactApplicationContext reactContext) {
    return "HeifRn".equals(name) ? new HeifRnModule(reactContext) : null;
  }
}
