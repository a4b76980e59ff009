package com.brirovel

import ai.lanvera.mobile.MainApplication
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.InvocationTargetException

@RunWith(RobolectricTestRunner::class)
class RnUniffiModuleTest {
  @Test
  fun bothBlockingMethodsCallIntoTheCrateLibrary() {
    val host = (RuntimeEnvironment.getApplication() as MainApplication).reactHost
    assertTrue(host.getNativeModule("RnUniffi") is NativeRnUniffiSpec)
    // The crate is built outside this project, so its library is missing here.
    for (method in listOf("installRustCrate", "cleanupRustCrate")) {
      val error = assertThrows(InvocationTargetException::class.java) { host.callNativeMethod("RnUniffi", method) }
      assertTrue(error.targetException is UnsatisfiedLinkError && "rn-uniffi" in error.targetException.message!!)
    }
  }
}
