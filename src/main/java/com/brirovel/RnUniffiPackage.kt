/*
 * Returns a new RnUniffiModule when React Native asks for the name held in
 * NativeRnUniffiSpec.NAME, and null for any other name.
 */
package com.brirovel

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class RnUniffiPackage : ReactPackage {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == NativeRnUniffiSpec.NAME) RnUniffiModule(reactContext) else null
}
