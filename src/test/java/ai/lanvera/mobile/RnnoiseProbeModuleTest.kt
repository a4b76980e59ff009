/*
 * Tests the RnnoiseProbe module and CaptureFormatProbe, which record the format and sample peaks
 * that LiveKit's capture post-processor is fed. The first test goes through the module and the
 * processor it installs, and the second drives a probe directly.
 */
package ai.lanvera.mobile

import com.facebook.react.bridge.ReadableMap
import com.livekit.reactnative.LiveKitReactNative
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Packs float samples at 4 bytes each in the given byte order, so the probe can be fed bytes it
 * then reads in another order.
 */
private fun frame(order: ByteOrder, vararg samples: Float): ByteBuffer =
  ByteBuffer.allocate(samples.size * 4).order(order).apply { asFloatBuffer().put(samples) }

/**
 * Returns both peaks, read from the same bytes in native order and in big-endian order.
 */
private fun peaks(report: ReadableMap) = listOf(report.getDouble("peakNativeOrder"), report.getDouble("peakBigEndian"))

@RunWith(RobolectricTestRunner::class)
class RnnoiseProbeModuleTest {
  @Test
  fun attachReportsWhatTheCapturePipelineFedThenDetaches() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val host = (activity.application as MainApplication).reactHost
    fun call(method: String) = TestPromise().also { host.callNativeMethod("RnnoiseProbe", method, it) }.await().value

    assertEquals(true, call("attach"))
    val processor = LiveKitReactNative.audioProcessingController.capturePostProcessor!!
    processor.initializeAudioProcessing(48000, 1)
    // Feeds three big-endian frames of 480 floats, with only the first sample non-zero.
    repeat(3) { processor.processAudio(1, 480, frame(ByteOrder.BIG_ENDIAN, 0.25f, *FloatArray(479))) }
    processor.resetAudioProcessing(16000)

    val report = call("getReport") as ReadableMap
    // From 480 floats, bufferBytes is 480 × 4 = 1920 and bandsTimesFrames is 1 × 480 = 480. The
    // reset replaces the 48000 rate with 16000 and counts one reset.
    assertEquals(
      listOf(16000, 1, 1, 480, 1920, 480, 480, 1, 16000),
      listOf("sampleRateHz", "numChannels", "numBands", "numFrames", "bufferBytes", "floatsInBuffer", "bandsTimesFrames", "resets", "lastResetRate")
        .map(report::getInt),
    )
    assertEquals(3.0, report.getDouble("framesSeen"), 0.0)
    // The same bytes read in native (little-endian) order are a tiny denormal.
    val nativeReading = Float.fromBits(Integer.reverseBytes(0.25f.toRawBits())).toDouble()
    assertEquals(listOf(nativeReading, 0.25), peaks(report))

    assertEquals(true, call("detach"))
    assertNull(LiveKitReactNative.audioProcessingController.capturePostProcessor)
  }

  @Test
  fun peaksSkipNonFiniteSamplesSurviveResetsAndStopAfterTheFrameLimit() {
    val probe = CaptureFormatProbe()
    val native = ByteOrder.nativeOrder()
    // NaN and infinity are skipped, so the peak is |−0.5| = 0.5.
    probe.processAudio(1, 3, frame(native, Float.NaN, Float.POSITIVE_INFINITY, -0.5f))
    assertEquals(0.5, peaks(probe.report())[0], 0.0)
    probe.resetAudioProcessing(8000)
    assertEquals(0.5, peaks(probe.report())[0], 0.0)
    // That makes 200 frames in all. The 0.9 frame after them must not move the peak, so the probe
    // stops counting by then.
    repeat(199) { probe.processAudio(1, 1, frame(native, 0.1f)) }
    probe.processAudio(1, 1, frame(native, 0.9f))
    assertEquals(0.5, peaks(probe.report())[0], 0.0)
  }
}
