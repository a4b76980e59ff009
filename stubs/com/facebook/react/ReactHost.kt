// Stand-in for React Native's host (com.facebook.react.ReactHost, ReactPackage, ReactApplication and
// the app entry point). It runs no JS: it holds the packages and Expo modules, one
// ReactApplicationContext, and hands out native modules (created on first use, as TurboModules are),
// view managers and Expo modules by name, so that a test or example can play the JS side.
package com.facebook.react

import android.app.Activity
import android.content.Context
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.uimanager.ViewManager
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module

/** A library's modules and view managers; a module is created only when its name is asked for. */
interface ReactPackage {
  fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? = null

  fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}

interface ReactApplication {
  val reactHost: ReactHost
}

object ReactNativeApplicationEntryPoint {
  /** The real one loads React Native's native libraries; the stand-in has none to load. */
  @JvmStatic
  fun loadReactNative(context: Context) {}
}

class ReactHost(context: Context, private val packages: List<ReactPackage>, expoModules: List<Class<out Module>>) {
  val reactContext = ReactApplicationContext(context)
  private val nativeModules = HashMap<String, NativeModule>()
  private val viewManagers by lazy {
    packages.flatMap { it.createViewManagers(reactContext) }.associateBy { it.getName() }
  }
  /** Expo creates its modules when the host starts. */
  private val expoModules = expoModules.map { type ->
    type.getDeclaredConstructor().newInstance().also { it.onCreate(AppContext(reactContext)) }
  }.associateBy { it.moduleName }

  @Synchronized
  fun getNativeModule(name: String): NativeModule? =
    nativeModules[name] ?: packages.firstNotNullOfOrNull { it.getModule(name, reactContext) }
      ?.also { it.initialize(); nativeModules[name] = it }

  fun getViewManager(name: String): ViewManager<*, *>? = viewManagers[name]

  fun getExpoModule(name: String): Module? = expoModules[name]

  /** Calls a native module's method by name, as JS does; only methods that a class or spec marks @ReactMethod are reachable. */
  fun callNativeMethod(moduleName: String, methodName: String, vararg args: Any?): Any? {
    val module = getNativeModule(moduleName) ?: error("No native module $moduleName")
    val method = generateSequence<Class<*>>(module.javaClass) { it.superclass }.flatMap { it.declaredMethods.asSequence() }
      .first { it.name == methodName && it.isAnnotationPresent(ReactMethod::class.java) }
    return method.invoke(module, *args)
  }

  fun onHostResume(activity: Activity?) = reactContext.onHostResume(activity)

  fun onHostPause(activity: Activity?) = reactContext.onHostPause()

  fun onHostDestroy(activity: Activity?) = reactContext.onHostDestroy()

  /** Tears the host down: Expo modules get OnDestroy and native modules are invalidated. */
  @Synchronized
  fun destroy() {
    expoModules.values.forEach { it.onDestroy() }
    nativeModules.values.forEach { it.invalidate() }
  }
}
