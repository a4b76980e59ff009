// Stand-in for React Native's UI manager and view manager classes (com.facebook.react.uimanager):
// only the members this project calls, plus what lets a test mount a view as the host's renderer does.
package com.facebook.react.uimanager

import android.app.Activity
import android.content.Context
import android.view.View
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

interface UIManager {
  fun resolveView(reactTag: Int): View?
}

object UIManagerHelper {
  /** The UI manager of the shown activity, whose views carry their react tag as id; null with no activity. */
  @JvmStatic
  fun getUIManagerForReactTag(context: ReactContext, reactTag: Int): UIManager? {
    val activity = context.currentActivity ?: return null
    return object : UIManager {
      override fun resolveView(reactTag: Int): View? = activity.findViewById(reactTag)
    }
  }
}

/** The context of mounted views: the activity's theme, with the host's JS side. */
class ThemedReactContext(val reactApplicationContext: ReactApplicationContext, base: Context) : ReactContext(base) {
  override val currentActivity: Activity? get() = reactApplicationContext.currentActivity

  override fun <T : JavaScriptModule> getJSModule(moduleInterface: Class<T>): T =
    reactApplicationContext.getJSModule(moduleInterface)
}

open class LayoutShadowNode

interface ViewManagerWithGeneratedInterface

interface ViewManagerDelegate<T : View> {
  fun setProperty(view: T, propName: String, value: Any?)
}

abstract class BaseViewManagerDelegate<T : View, U : BaseViewManager<T, out LayoutShadowNode>>(
  @JvmField protected val mViewManager: U,
) : ViewManagerDelegate<T> {
  /** Base view props (layout, style) belong to the host's renderer, not to a component. */
  override fun setProperty(view: T, propName: String, value: Any?) {}
}

abstract class ViewManager<T : View, C : LayoutShadowNode> {
  abstract fun getName(): String

  protected abstract fun createViewInstance(reactContext: ThemedReactContext): T

  open fun getDelegate(): ViewManagerDelegate<T>? = null

  /** Mounts a view as the renderer does: its react tag becomes its id. */
  fun createView(reactTag: Int, reactContext: ThemedReactContext): T =
    createViewInstance(reactContext).also { it.id = reactTag }
}

abstract class BaseViewManager<T : View, C : LayoutShadowNode> : ViewManager<T, C>()

abstract class SimpleViewManager<T : View> : BaseViewManager<T, LayoutShadowNode>()
