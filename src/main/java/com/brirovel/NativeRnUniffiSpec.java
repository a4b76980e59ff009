/*
 * Declares the React Native module contract registered under the name RnUniffi. It leaves two
 * boolean-returning methods for a concrete subclass to implement.
 */
package com.brirovel;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeRnUniffiSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "RnUniffi";

  public NativeRnUniffiSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Nonnull
  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Blocking synchronous methods hand their return value straight back to the JavaScript caller,
   * with no promise or callback.
   */
  @ReactMethod(isBlockingSynchronousMethod =  true)
  public abstract boolean installRustCrate();
  @ReactMethod(isBlockingSynchronousMethod =  true)
  public abstract boolean cleanupRustCrate();
}
