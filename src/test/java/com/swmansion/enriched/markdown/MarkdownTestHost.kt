package com.swmansion.enriched.markdown

import ai.lanvera.mobile.MainActivity
import ai.lanvera.mobile.MainApplication
import android.os.Looper
import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.facebook.react.bridge.JSCall
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Plays the host's renderer: mounts a component's view in an activity and sets its props. */
class MarkdownTestHost {
  val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val host = (activity.application as MainApplication).reactHost
  private val context = ThemedReactContext(host.reactContext, activity)

  @Suppress("UNCHECKED_CAST")
  fun <T : View> mount(component: String, vararg props: Pair<String, Any?>): T {
    val manager = host.getViewManager(component) as ViewManager<T, *>
    val view = manager.createView(7, context)
    activity.setContentView(FrameLayout(activity).apply { addView(view, ViewGroup.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT)) })
    props.forEach { (name, value) -> set(view, name, value) }
    settle()
    return view
  }

  @Suppress("UNCHECKED_CAST")
  fun <T : View> set(view: T, name: String, value: Any?) =
    (host.getViewManager(if (view is EnrichedMarkdown) "EnrichedMarkdown" else "EnrichedMarkdownText") as ViewManager<T, *>)
      .getDelegate()!!.setProperty(view, name, value)

  fun settle(millis: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

  /** The events that reached JS as events of the view with tag 7, by name. */
  fun events(): List<JSCall> = host.reactContext.jsCalls.filter { it.method == "receiveEvent" && it.args[0] == 7 }

  fun eventNames() = events().map { it.args[1] }
}

/** The spans of a type that cover the first occurrence of a word. */
fun <T> Spanned.spansOver(word: String, type: Class<T>): List<T> {
  val start = indexOf(word)
  return getSpans(start, start + word.length, type).filter { getSpanStart(it) <= start && getSpanEnd(it) >= start + word.length }
}
