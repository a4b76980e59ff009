/*
 * Checks that the Oaid module reads the device OAID from the secure setting the OAID library uses,
 * forwards it to AppsFlyerLib and reports the outcome as a string.
 */
package ai.lanvera.oaid

import ai.lanvera.mobile.MainApplication
import ai.lanvera.mobile.TestPromise
import android.provider.Settings
import com.appsflyer.AppsFlyerLib
import com.github.gzuliyujiang.oaid.DeviceID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OaidModuleTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  private val module = app.reactHost.getExpoModule("Oaid")!!

  /**
   * Clears the forwarded OAID so that no test sees one left by another.
   */
  @Before
  fun forgetForwardedOaid() = AppsFlyerLib.getInstance().setOaidData(null)

  private fun deviceOaid(oaid: String?) = Settings.Secure.putString(app.contentResolver, DeviceID.OAID_SETTING, oaid)

  /**
   * The timeout in milliseconds is passed to the async function along with the promise.
   */
  private fun forward(timeoutMs: Int) =
    TestPromise().also { module.callAsyncFunction("forwardToAppsFlyer", it, timeoutMs) }.await().value

  @Test
  fun forwardsTheDeviceOaidToAppsFlyer() {
    deviceOaid("4f2a-91c0")
    assertEquals("forwarded", forward(1000))
    assertEquals("4f2a-91c0", AppsFlyerLib.getInstance().receivedOaid)
  }

  @Test
  fun zeroOrMissingOaidIsUnavailableAndALateOaidIsNotForwarded() {
    assertEquals("unavailable", forward(1000))
    deviceOaid("0000-0000")
    assertEquals("unavailable", forward(1000))
    deviceOaid("4f2a-91c0")
    // With a timeout of 0 the call reports "timeout" even though an OAID is now set, and nothing
    // reaches AppsFlyerLib.
    assertEquals("timeout", forward(0))
    assertNull(AppsFlyerLib.getInstance().receivedOaid)
  }
}
