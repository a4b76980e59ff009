// Stand-in for React Native's bridge (com.facebook.react.bridge), which no registry here serves:
// only the members this project calls, plus what lets a test play the JS side. Maps and arrays are
// plain Java collections; whatever reaches JS is recorded in ReactContext.jsCalls.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import com.facebook.react.turbomodule.core.interfaces.CallInvokerHolder
import java.lang.reflect.Proxy
import java.util.Collections
import java.util.concurrent.CopyOnWriteArraySet

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod(val isBlockingSynchronousMethod: Boolean = false)

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?, throwable: Throwable?)
  fun reject(code: String, message: String?) = reject(code, message, null)
  fun reject(code: String, throwable: Throwable?) = reject(code, throwable?.message, throwable)
}

interface LifecycleEventListener {
  fun onHostResume()
  fun onHostPause()
  fun onHostDestroy()
}

/** A JS-side module; calls made on it are recorded, not run. */
interface JavaScriptModule

interface NativeModule {
  fun getName(): String
  fun initialize()
  fun invalidate()
}

abstract class BaseJavaModule : NativeModule {
  override fun initialize() {}
  override fun invalidate() {}
}

abstract class ReactContextBaseJavaModule(private val context: ReactApplicationContext) : BaseJavaModule() {
  protected val reactApplicationContext: ReactApplicationContext get() = context
}

/** Holds the address of the JS runtime; the stand-in host runs no JS, so it holds 0. */
class JavaScriptContextHolder(private val address: Long) {
  fun get(): Long = address
}

/** One call that reached the JS side: an event emitter's emit, a view event or an Expo event. */
data class JSCall(val module: String, val method: String, val args: List<Any?>)

open class ReactContext(base: Context) : ContextWrapper(base) {
  private val lifecycleListeners = CopyOnWriteArraySet<LifecycleEventListener>()
  private var activity: Activity? = null
  val jsCalls: MutableList<JSCall> = Collections.synchronizedList(mutableListOf())
  val javaScriptContextHolder: JavaScriptContextHolder? = JavaScriptContextHolder(0)
  val jsCallInvokerHolder: CallInvokerHolder? = object : CallInvokerHolder {}

  open val currentActivity: Activity? get() = activity

  private var resumed = false

  /** A listener added while the host is resumed is resumed at once, as in React Native. */
  fun addLifecycleEventListener(listener: LifecycleEventListener) {
    lifecycleListeners.add(listener)
    if (resumed) listener.onHostResume()
  }

  fun onHostResume(activity: Activity?) {
    this.activity = activity
    resumed = true
    lifecycleListeners.forEach { it.onHostResume() }
  }

  fun onHostPause() {
    resumed = false
    lifecycleListeners.forEach { it.onHostPause() }
  }

  fun onHostDestroy() {
    resumed = false
    lifecycleListeners.forEach { it.onHostDestroy() }
    activity = null
  }

  open fun <T : JavaScriptModule> getJSModule(moduleInterface: Class<T>): T =
    moduleInterface.cast(
      Proxy.newProxyInstance(moduleInterface.classLoader, arrayOf(moduleInterface)) { _, method, args ->
        jsCalls.add(JSCall(moduleInterface.simpleName, method.name, args?.toList() ?: emptyList()))
        null
      },
    )!!

  fun runOnUiQueueThread(runnable: Runnable) {
    if (Looper.myLooper() == Looper.getMainLooper()) runnable.run() else Handler(Looper.getMainLooper()).post(runnable)
  }
}

class ReactApplicationContext(context: Context) : ReactContext(context)

interface ReadableMap {
  fun hasKey(name: String): Boolean
  fun getBoolean(name: String): Boolean
  fun getDouble(name: String): Double
  fun getInt(name: String): Int
  fun getString(name: String): String?
  fun getMap(name: String): ReadableMap?
  fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
  fun putBoolean(key: String, value: Boolean)
  fun putDouble(key: String, value: Double)
  fun putInt(key: String, value: Int)
  fun putString(key: String, value: String?)
}

interface ReadableArray {
  fun size(): Int
  fun getMap(index: Int): ReadableMap?
}

interface WritableArray : ReadableArray {
  fun pushMap(map: ReadableMap?)
}

class JavaOnlyMap : WritableMap {
  private val values = HashMap<String, Any?>()

  override fun hasKey(name: String) = values.containsKey(name)
  override fun getBoolean(name: String) = values[name] as Boolean
  override fun getDouble(name: String) = (values[name] as Number).toDouble()
  override fun getInt(name: String) = (values[name] as Number).toInt()
  override fun getString(name: String) = values[name] as String?
  override fun getMap(name: String) = values[name] as ReadableMap?
  override fun toHashMap() = HashMap(values)
  override fun putBoolean(key: String, value: Boolean) { values[key] = value }
  override fun putDouble(key: String, value: Double) { values[key] = value }
  override fun putInt(key: String, value: Int) { values[key] = value }
  override fun putString(key: String, value: String?) { values[key] = value }
  override fun toString() = values.toString()

  companion object {
    /** A map from alternating keys and values, as JS would send it. */
    @JvmStatic
    fun of(vararg keysAndValues: Any?) = JavaOnlyMap().apply {
      for (i in keysAndValues.indices step 2) values[keysAndValues[i] as String] = keysAndValues[i + 1]
    }
  }
}

class JavaOnlyArray : WritableArray {
  private val values = ArrayList<Any?>()

  override fun size() = values.size
  override fun getMap(index: Int) = values[index] as ReadableMap?
  override fun pushMap(map: ReadableMap?) { values.add(map) }
}

object Arguments {
  @JvmStatic fun createMap(): WritableMap = JavaOnlyMap()

  @JvmStatic fun createArray(): WritableArray = JavaOnlyArray()
}
