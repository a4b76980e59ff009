// Stand-in for Expo's module base class and definition DSL (expo.modules.kotlin.modules): the DSL
// calls this project makes, plus what lets a test play the JS side (call a function by name, start
// or stop observing events) and the host create and destroy a module.
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import com.facebook.react.bridge.JSCall
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  lateinit var appContext: AppContext
    private set
  private val definitionData by lazy { definition() }
  val moduleName: String get() = definitionData.name

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.reactContext?.jsCalls?.add(JSCall(moduleName, name, listOf(body)))
  }

  fun onCreate(appContext: AppContext) {
    this.appContext = appContext
    definitionData.hooks["OnCreate"]?.invoke()
  }

  fun onDestroy() = definitionData.hooks["OnDestroy"]?.invoke()

  /** JS added the first listener of the module's events. */
  fun startObservingFromJS() = definitionData.hooks["OnStartObserving"]?.invoke()

  /** JS removed the last listener of the module's events. */
  fun stopObservingFromJS() = definitionData.hooks["OnStopObserving"]?.invoke()

  fun callFunction(name: String, vararg args: Any?): Any? = definitionData.functions.getValue(name)(args.toList())

  fun callAsyncFunction(name: String, promise: Promise, vararg args: Any?) =
    definitionData.asyncFunctions.getValue(name)(args.toList(), promise)
}

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, (List<Any?>) -> Any?>,
  val asyncFunctions: Map<String, (List<Any?>, Promise) -> Unit>,
  val hooks: Map<String, () -> Unit>,
)

class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = HashMap<String, (List<Any?>) -> Any?>()
  private val asyncFunctions = HashMap<String, (List<Any?>, Promise) -> Unit>()
  private val hooks = HashMap<String, () -> Unit>()

  fun Name(name: String) { this.name = name }

  /** The stand-in passes every event a module sends to JS, so the declared names are not kept. */
  fun Events(vararg names: String) {}

  @JvmName("FunctionWithoutArgs")
  fun Function(name: String, body: () -> Any?) { functions[name] = { body() } }

  fun <R> Function(name: String, body: () -> R) { functions[name] = { body() } }

  fun <R, P0> Function(name: String, body: (P0) -> R) { functions[name] = { args -> body(args[0] as P0) } }

  fun <R, P0, P1, P2, P3> Function(name: String, body: (P0, P1, P2, P3) -> R) {
    functions[name] = { args -> body(args[0] as P0, args[1] as P1, args[2] as P2, args[3] as P3) }
  }

  fun <P0> AsyncFunction(name: String, body: (P0, Promise) -> Unit) {
    asyncFunctions[name] = { args, promise -> body(args[0] as P0, promise) }
  }

  fun OnCreate(body: () -> Unit) { hooks["OnCreate"] = body }

  fun OnDestroy(body: () -> Unit) { hooks["OnDestroy"] = body }

  fun OnStartObserving(body: () -> Unit) { hooks["OnStartObserving"] = body }

  fun OnStopObserving(body: () -> Unit) { hooks["OnStopObserving"] = body }

  fun build() = ModuleDefinitionData(name, functions, asyncFunctions, hooks)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
