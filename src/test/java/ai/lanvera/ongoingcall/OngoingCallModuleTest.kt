/*
 * Tests the OngoingCall Expo module. start launches OngoingCallService with the call details, the
 * service posts a foreground notification, and that notification's hang-up action reaches JS as an
 * onHangUp call; stop stops the same service. A second test ties the hang-up receiver's lifetime
 * to the React host.
 */
package ai.lanvera.ongoingcall

import ai.lanvera.mobile.MainApplication
import android.app.Notification
import android.graphics.Color
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OngoingCallModuleTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  private val host = app.reactHost
  private val module = host.getExpoModule("OngoingCall")!!

  /**
   * Counts receivers registered on the application whose filter includes the hang-up action.
   */
  private fun hangUpReceivers() =
    shadowOf(app).registeredReceivers.count { it.intentFilter.hasAction(OngoingCallService.ACTION_HANG_UP) }

  private fun hangUps() = host.reactContext.jsCalls.count { it.module == "OngoingCall" && it.method == "onHangUp" }

  @Test
  fun startShowsTheCallNotificationWhoseHangUpReachesJs() {
    // The arguments are a title, a hex color, a text and a millisecond timestamp as a string,
    // which the notification's when field receives as a Long.
    assertEquals(true, module.callFunction("start", "Call with Ana", "#FF0000", "00:42", "1700000000000"))
    val intent = shadowOf(app).peekNextStartedService()
    // The service is built from the intent that start sent, since Robolectric only records started
    // services and does not run them.
    val service = Robolectric.buildService(OngoingCallService::class.java, intent).create().startCommand(0, 1).get()
    val notification = shadowOf(service).lastForegroundNotification
    assertEquals(
      listOf("Call with Ana", "00:42", Color.RED, 1700000000000L, true, "Hang up"),
      listOf(
        notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString(),
        notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString(),
        notification.color,
        notification.`when`,
        notification.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER),
        notification.actions.single().title.toString(),
      ),
    )

    notification.actions.single().actionIntent.send()
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(1, hangUps())

    assertEquals(true, module.callFunction("stop"))
    assertEquals(intent.component, shadowOf(app).nextStoppedService.component)
  }

  @Test
  fun theHangUpReceiverIsRegisteredOnceAndRemovedOnDestroy() {
    // One receiver exists before any call, and destroying the host unregisters it.
    assertEquals(1, hangUpReceivers())
    host.destroy()
    assertEquals(0, hangUpReceivers())
  }
}
