/*
 * Checks that the RnUniffi module is a NativeRnUniffiSpec, and that installing the crate and then
 * cleaning it up twice returns true, true, false, because the second cleanup finds nothing
 * installed.
 */
package com.brirovel

import ai.lanvera.mobile.MainApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RnUniffiModuleTest {
  @Test
  fun installThenCleanupTheCrateAndCleanupWithNothingInstalled() {
    val host = (RuntimeEnvironment.getApplication() as MainApplication).reactHost
    assertTrue(host.getNativeModule("RnUniffi") is NativeRnUniffiSpec)
    // Called without a promise, each method returns its value directly.
    val results = listOf("installRustCrate", "cleanupRustCrate", "cleanupRustCrate").map { host.callNativeMethod("RnUniffi", it) }
    assertEquals(listOf(true, true, false), results)
  }
}
