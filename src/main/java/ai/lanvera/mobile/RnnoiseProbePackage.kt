/*
 * Hands React Native a new RnnoiseProbeModule when it asks for "RnnoiseProbe", and null for every
 * other module name.
 */
package ai.lanvera.mobile

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class RnnoiseProbePackage : ReactPackage {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == "RnnoiseProbe") RnnoiseProbeModule(reactContext) else null
}
