package com.brirovel

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.turbomodule.core.interfaces.CallInvokerHolder

/**
 * RnUniffi over the Rust crate's native library "rn-uniffi", which is built outside this project:
 * each blocking spec method hands the host's JS runtime (and, for install, its call invoker) to the
 * crate and returns what the crate returns. The library is loaded on the first call.
 */
class RnUniffiModule(reactContext: ReactApplicationContext) : NativeRnUniffiSpec(reactContext) {
  override fun installRustCrate(): Boolean {
    crateLibrary
    val context = reactApplicationContext
    return nativeInstallRustCrate(context.javaScriptContextHolder!!.get(), context.jsCallInvokerHolder!!)
  }

  override fun cleanupRustCrate(): Boolean {
    crateLibrary
    return nativeCleanupRustCrate(reactApplicationContext.javaScriptContextHolder!!.get())
  }

  private external fun nativeInstallRustCrate(runtimePointer: Long, callInvoker: CallInvokerHolder): Boolean

  private external fun nativeCleanupRustCrate(runtimePointer: Long): Boolean

  private companion object {
    val crateLibrary by lazy { System.loadLibrary("rn-uniffi") }
  }
}
