package ai.lanvera.mobile

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.livekit.reactnative.LiveKitReactNative

// JS side of the capture probe. Attaches a CaptureFormatProbe as LiveKit's capture post-processor
// and reports what it observed over the RnnoiseProbe NativeModule.
class RnnoiseProbeModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    private val probe = CaptureFormatProbe()

    override fun getName(): String = "RnnoiseProbe"

    @ReactMethod
    fun attach(promise: Promise) {
        try {
            // Any failure here resolves false instead of rejecting, so JS only ever gets a boolean.
            LiveKitReactNative.audioProcessingController.capturePostProcessor = probe
            promise.resolve(true)
        } catch (t: Throwable) {
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun detach(promise: Promise) {
        try {
            LiveKitReactNative.audioProcessingController.capturePostProcessor = null
        } catch (_: Throwable) {
        }
        // Detach always resolves true, even when clearing the post-processor threw.
        promise.resolve(true)
    }

    @ReactMethod
    fun getReport(promise: Promise) {
        // The report comes from the same probe instance that attach installs.
        promise.resolve(probe.report())
    }
}
