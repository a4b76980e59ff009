// Stand-in for React Native's ReactActivityDelegate: shows the surface of the main component (a
// root view tagged with its name, where JS would render) and passes the activity's lifecycle to the host.
package com.facebook.react

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout

open class ReactActivityDelegate(private val activity: Activity?, val mainComponentName: String?) {
  private val reactHost: ReactHost? get() = (activity?.application as? ReactApplication)?.reactHost

  open fun onCreate(savedInstanceState: Bundle?) {
    val activity = activity ?: return
    activity.setContentView(FrameLayout(activity).apply { tag = mainComponentName })
  }

  open fun onResume() {
    reactHost?.onHostResume(activity)
  }

  open fun onPause() {
    reactHost?.onHostPause(activity)
  }

  open fun onDestroy() {
    reactHost?.onHostDestroy(activity)
  }
}
