/*
 * Drives the AudioRoute Expo module through Robolectric's shadow AudioManager. The tests set which
 * communication devices exist and which one is active, then check what the module reports and what
 * it emits to JS. The module is looked up by name on the app's own React host, so each test also
 * needs it registered there.
 */
package ai.lanvera.audioroute

import ai.lanvera.mobile.MainApplication
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(RobolectricTestRunner::class)
class AudioRouteModuleTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  private val module = app.reactHost.getExpoModule("AudioRoute")!!
  private val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private val earpiece = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build()
  private val speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()
  private val headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build()

  /**
   * The expected route: input and output share one description, made of a port label and the
   * device's product name.
   */
  private fun route(port: String, device: AudioDeviceInfo): Map<String, Any> {
    val description = mapOf("port" to port, "name" to device.productName.toString())
    return mapOf("input" to description, "output" to description)
  }

  @Test
  fun reportsTheCommunicationRouteAndExternalDevices() {
    shadowOf(audioManager).setAvailableCommunicationDevices(listOf(earpiece, speaker))
    assertEquals(false, module.callFunction("hasExternalCallDevice"))
    shadowOf(audioManager).setAvailableCommunicationDevices(listOf(earpiece, speaker, headset))
    assertEquals(true, module.callFunction("hasExternalCallDevice"))

    // Once the Bluetooth SCO device is the communication device, both directions report the
    // "bluetooth" port.
    audioManager.setCommunicationDevice(headset)
    assertEquals(route("bluetooth", headset), module.callFunction("getAudioRoute"))
    assertNull(module.callFunction("getAudioSessionState"))
    // Its result is not checked, so this passes as long as the call does not throw.
    module.callFunction("setOutputToSpeaker", true)
  }

  @Test
  fun emitsRouteChangesOnlyWhileObserved() {
    shadowOf(audioManager).setAvailableCommunicationDevices(listOf(earpiece, headset))
    // Each switch sets the device, fires the registered change listeners and idles the main
    // looper, so an event posted there reaches the JS call list before the assertions run.
    fun switchTo(device: AudioDeviceInfo) {
      audioManager.setCommunicationDevice(device)
      shadowOf(audioManager).callOnCommunicationDeviceChangedListeners(device)
      shadowOf(Looper.getMainLooper()).idle()
    }
    // This list is taken before any switch and read after each one, so it must reflect later
    // calls.
    val events = app.reactHost.reactContext.jsCalls

    module.startObservingFromJS()
    switchTo(earpiece)
    assertEquals(listOf("onAudioRouteChange"), events.map { it.method })
    assertEquals(route("earpiece", earpiece), events.single().args.single())

    module.stopObservingFromJS()
    switchTo(headset)
    assertEquals(1, events.size)
  }
}
