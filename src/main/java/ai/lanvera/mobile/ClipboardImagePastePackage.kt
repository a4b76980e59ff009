/*
 * Supplies React Native with a ClipboardImagePasteModule when it asks for the module name
 * "ClipboardImagePaste", and with null for any other name.
 */
package ai.lanvera.mobile

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class ClipboardImagePastePackage : ReactPackage {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == "ClipboardImagePaste") ClipboardImagePasteModule(reactContext) else null
}
