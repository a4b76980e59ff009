// Stand-in for LiveKit React Native's setup object: it holds the audio processing controller whose
// capture post-processor the capture pipeline (played by a test) calls.
package com.livekit.reactnative

import android.content.Context
import com.livekit.reactnative.audio.processing.AudioProcessingController

object LiveKitReactNative {
  lateinit var audioProcessingController: AudioProcessingController
    private set

  @JvmStatic
  fun setup(context: Context) {
    audioProcessingController = AudioProcessingController()
  }
}
