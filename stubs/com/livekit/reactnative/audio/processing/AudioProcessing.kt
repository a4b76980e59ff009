// Stand-in for LiveKit's audio processing hooks: the processor interface and the controller that
// holds the capture post-processor.
package com.livekit.reactnative.audio.processing

import java.nio.ByteBuffer

interface AudioProcessorInterface {
  fun getName(): String

  fun isEnabled(): Boolean

  fun initializeAudioProcessing(sampleRateHz: Int, numChannels: Int)

  fun resetAudioProcessing(newRate: Int)

  fun processAudio(numBands: Int, numFrames: Int, buffer: ByteBuffer)
}

class AudioProcessingController {
  @Volatile var capturePostProcessor: AudioProcessorInterface? = null
}
