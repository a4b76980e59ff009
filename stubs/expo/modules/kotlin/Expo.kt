// Stand-in for Expo's module runtime (expo.modules.kotlin): the app context and promise that
// modules see. Events a module sends are recorded on the React context's JS side.
package expo.modules.kotlin

import com.facebook.react.bridge.ReactApplicationContext

class AppContext(val reactContext: ReactApplicationContext?)

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
