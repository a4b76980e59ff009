// Stand-in for Expo's splash screen: the stand-in host renders no JS, so there is no splash to hold.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  @JvmStatic fun registerOnActivity(activity: Activity) {}
}
