// Stand-in for React Native's NativeGestureUtil: a native view that takes a gesture cancels the JS
// touch of its root, which reaches the JS side as a touch cancel for the view.
package com.facebook.react.uimanager.events

import android.view.MotionEvent
import android.view.View
import com.facebook.react.bridge.ReactContext

object NativeGestureUtil {
  @JvmStatic
  fun notifyNativeGestureStarted(view: View, event: MotionEvent) {
    (view.context as? ReactContext)?.getJSModule(RCTEventEmitter::class.java)?.receiveEvent(view.id, "topTouchCancel", null)
  }
}
