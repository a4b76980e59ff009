package ai.lanvera.mobile

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.livekit.reactnative.audio.processing.AudioProcessorInterface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs

/**
 * Diagnostic-only [AudioProcessorInterface] that records the PCM layout it receives.
 *
 * It captures the `numBands` / `numFrames` / `bufferBytes` parameters of each call,
 * and tracks peak amplitudes decoded both as native-order and big-endian floats so
 * the two interpretations can be compared. The latest values are exposed via [report].
 */
internal class CaptureFormatProbe : AudioProcessorInterface {
  /**
   * Written by the audio callbacks and read by report() from another thread. Each field is read on
   * its own, so a report can mix values from different calls.
   */
  @Volatile private var sampleRateHz = 0
  @Volatile private var numChannels = 0
  @Volatile private var numBands = 0
  @Volatile private var numFrames = 0
  @Volatile private var bufferBytes = 0
  @Volatile private var framesSeen = 0L
  @Volatile private var resets = 0
  @Volatile private var lastResetRate = 0
  @Volatile private var peakNativeOrder = 0f
  @Volatile private var peakBigEndian = 0f
  // Number of frames over which peaks are accumulated; later frames leave the
  // peaks unchanged.
  private val peakFrameLimit = 200

  override fun getName(): String = "rnnoise-capture-format-probe"

  override fun isEnabled(): Boolean = true

  override fun initializeAudioProcessing(sampleRateHz: Int, numChannels: Int) {
    this.sampleRateHz = sampleRateHz
    this.numChannels = numChannels
  }

  override fun resetAudioProcessing(newRate: Int) {
    // A reset does not clear the peaks or framesSeen.
    resets += 1
    lastResetRate = newRate
    sampleRateHz = newRate
  }

  override fun processAudio(numBands: Int, numFrames: Int, buffer: ByteBuffer) {
    this.numBands = numBands
    this.numFrames = numFrames
    this.bufferBytes = buffer.capacity()
    // Counts from 1, so calls 1 through peakFrameLimit are scanned.
    framesSeen += 1

    // Bounded peak-amplitude check over the first peakFrameLimit frames,
    // decoded two ways so we can see which interpretation produces sane
    // values. After the bound, peaks stop updating so per-frame cost
    // settles near zero.
    if (framesSeen <= peakFrameLimit) {
      // duplicate() gives each view its own position and byte order, leaving the caller's buffer
      // untouched.
      val asNative = buffer.duplicate().order(ByteOrder.nativeOrder()).asFloatBuffer()
      val asBig = buffer.duplicate().order(ByteOrder.BIG_ENDIAN).asFloatBuffer()
      // Start from the stored peaks so they are a running maximum across frames.
      var peakN = peakNativeOrder
      var peakB = peakBigEndian
      // Both views cover the same bytes, so they hold the same float count, e.g. 1920 bytes -> 480
      // floats.
      val limit = asNative.remaining()
      for (i in 0 until limit) {
        val n = asNative.get(i)
        // The <= Float.MAX_VALUE test is false for NaN and for infinity, so bytes that decode to
        // those never become the peak.
        if (abs(n) <= Float.MAX_VALUE && abs(n) > peakN) peakN = abs(n)
        val b = asBig.get(i)
        if (abs(b) <= Float.MAX_VALUE && abs(b) > peakB) peakB = abs(b)
      }
      peakNativeOrder = peakN
      peakBigEndian = peakB
    }
  }

  /** Snapshot of the latest observed PCM layout + sampled peak amplitudes. */
  fun report(): WritableMap =
    Arguments.createMap().apply {
      putInt("sampleRateHz", sampleRateHz)
      putInt("numChannels", numChannels)
      putInt("numBands", numBands)
      putInt("numFrames", numFrames)
      putInt("bufferBytes", bufferBytes)
      // Derived: bytes the buffer would hold as floats, and samples-per-band*frame
      // product — helps tell "one flat interleaved array" from "per-band planes".
      putInt("floatsInBuffer", bufferBytes / Float.SIZE_BYTES)
      putInt("bandsTimesFrames", numBands * numFrames)
      // WritableMap has no long setter. A double holds the count exactly up to 2^53.
      putDouble("framesSeen", framesSeen.toDouble())
      putInt("resets", resets)
      putInt("lastResetRate", lastResetRate)
      putDouble("peakNativeOrder", peakNativeOrder.toDouble())
      putDouble("peakBigEndian", peakBigEndian.toDouble())
    }
}
