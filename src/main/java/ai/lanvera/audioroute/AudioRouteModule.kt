/*
 * Reports to JavaScript, as an Expo module, which device carries call audio and whether an
 * external call device is present. On API 31 and above, the route comes from AudioManager's
 * communication device, and changes arrive through a communication-device listener. Below API 31,
 * the route is inferred from AudioManager flags, and changes arrive through device added or
 * removed callbacks. Both paths turn device type ids into shared port strings through kindOf, and
 * listeners exist only between OnStartObserving and OnStopObserving.
 */
package ai.lanvera.audioroute

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.Executor

/**
 * Reports the current call-audio route and emits `onAudioRouteChange` while observed.
 */
class AudioRouteModule : Module() {
  /**
   * Both kinds of registration deliver their callbacks on this main-looper handler, so emitRoute
   * always runs on the main thread.
   */
  private val handler = Handler(Looper.getMainLooper())
  private var communicationListener: AudioManager.OnCommunicationDeviceChangedListener? = null
  private var deviceCallback: AudioDeviceCallback? = null

  /**
   * Looked up on every access and null when there is no React context; then observing registers
   * nothing and the route falls back to port "other".
   */
  private val audioManager: AudioManager?
    get() = appContext.reactContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

  override fun definition() = ModuleDefinition {
    Name("AudioRoute")
    Events("onAudioRouteChange")

    Function("getAudioRoute") { describeCurrentRoute() }

    Function("hasExternalCallDevice") { hasExternalCallDevice() }

    // No audio session state is reported on Android.
    Function<Any?>("getAudioSessionState") { null }

    // No-op on Android.
    Function("setOutputToSpeaker") { _: Boolean -> }

    OnStartObserving { startObserving() }
    OnStopObserving { stopObserving() }
  }

  /**
   * Only one of the two fields is set, chosen by SDK level, and stopObserving relies on that field
   * to unregister.
   */
  private fun startObserving() {
    val manager = audioManager ?: return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      val listener = AudioManager.OnCommunicationDeviceChangedListener { emitRoute() }
      communicationListener = listener
      // The executor posts each callback onto the main handler, matching the thread used by the
      // pre-31 device callback.
      manager.addOnCommunicationDeviceChangedListener(Executor { handler.post(it) }, listener)
    } else {
      val callback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) = emitRoute()
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) = emitRoute()
      }
      deviceCallback = callback
      manager.registerAudioDeviceCallback(callback, handler)
    }
  }

  /**
   * Removes whichever registration is stored and clears both fields; a field that is already null
   * is skipped.
   */
  private fun stopObserving() {
    val manager = audioManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      communicationListener?.let { manager?.removeOnCommunicationDeviceChangedListener(it) }
    }
    communicationListener = null
    deviceCallback?.let { manager?.unregisterAudioDeviceCallback(it) }
    deviceCallback = null
  }

  private fun emitRoute() = sendEvent("onAudioRouteChange", describeCurrentRoute())

  private fun describeCurrentRoute(): Map<String, Any> {
    // Below API 31, or when no communication device is set, the flag-based fallback is used
    // instead.
    val description = activeDevice()?.let(::describe) ?: fallbackDescription()
    // The same description is reported for both input and output.
    return mapOf("input" to description, "output" to description)
  }

  private fun activeDevice(): AudioDeviceInfo? {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null
    return audioManager?.communicationDevice
  }

  private fun fallbackDescription(): Map<String, Any> {
    val manager = audioManager ?: return portOnly("other")
    // Order decides ties: with SCO on and a wired headset plugged in, the port is "bluetooth";
    // with no flag set, it is "earpiece".
    val port = when {
      manager.isBluetoothScoOn -> "bluetooth"
      manager.isWiredHeadsetOn -> "wired"
      manager.isSpeakerphoneOn -> "builtIn"
      else -> "earpiece"
    }
    // The name comes from the first output whose kind matches the chosen port, for example
    // TYPE_BUILTIN_EARPIECE for "earpiece"; it is empty if none matches.
    val name = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
      .firstOrNull { kindOf(it.type) == port }?.productName?.toString() ?: ""
    return mapOf("port" to port, "name" to name)
  }

  private fun portOnly(port: String): Map<String, String> = mapOf("port" to port, "name" to "")

  /**
   * Whether a call device other than the earpiece or built-in speaker is available;
   * null when there is no AudioManager.
   */
  private fun hasExternalCallDevice(): Boolean? {
    val devices = audioManager?.let { manager ->
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        manager.availableCommunicationDevices
      } else {
        manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).filter { info ->
          info.type in CALL_DEVICE_TYPES_BEFORE_31
        }
      }
    } ?: return null
    // For example, earpiece plus speaker plus USB headset gives true through "usb"; earpiece and
    // speaker alone give false, and an empty list gives false.
    return devices.any { kindOf(it.type).let { kind -> kind != "earpiece" && kind != "builtIn" } }
  }

  private fun describe(device: AudioDeviceInfo): Map<String, Any> =
    mapOf("port" to kindOf(device.type), "name" to (device.productName?.toString() ?: ""))

  /**
   * Several type ids share one kind, and unknown ids give "other", which hasExternalCallDevice
   * counts as external.
   */
  private fun kindOf(type: Int): String = when (type) {
    AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "earpiece"
    AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "builtIn"
    AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "wired"
    AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "bluetooth"
    AudioDeviceInfo.TYPE_BUILTIN_MIC, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE -> "builtIn"
    AudioDeviceInfo.TYPE_BLE_BROADCAST -> "bluetooth"
    AudioDeviceInfo.TYPE_BUS -> "carAudio"
    AudioDeviceInfo.TYPE_USB_HEADSET -> "usb"
    AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLE_SPEAKER -> "bluetooth"
    AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_ACCESSORY -> "usb"
    AudioDeviceInfo.TYPE_DOCK -> "carAudio"
    else -> "other"
  }

  private companion object {
    /**
     * AudioDeviceInfo type ids treated as call-audio devices on API < 31.
     */
    val CALL_DEVICE_TYPES_BEFORE_31 = setOf(
      AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
      AudioDeviceInfo.TYPE_WIRED_HEADSET,
      AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
      AudioDeviceInfo.TYPE_USB_HEADSET,
      AudioDeviceInfo.TYPE_HEARING_AID,
    )
  }
}
