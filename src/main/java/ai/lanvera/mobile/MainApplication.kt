/*
 * Builds the React Native host from the autolinked packages plus three app packages, then on
 * startup sets the release level, initialises LiveKit, loads React Native and forwards lifecycle
 * calls to Expo's dispatcher.
 */
package ai.lanvera.mobile

import android.app.Application
import android.content.res.Configuration

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.livekit.reactnative.LiveKitReactNative

import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  /**
   * Lazy, so the package list and host are built on first access rather than during construction.
   */
  override val reactHost: ReactHost by lazy {
    val packages = PackageList(this).packages
    packages.add(ClipboardImagePastePackage())
    packages.add(StudioWebViewCapturePackage())
    packages.add(RnnoiseProbePackage())
    ExpoReactHostFactory.getDefaultReactHost(
      applicationContext,
      packages
    )
  }

  override fun onCreate() {
    super.onCreate()
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
      // "stable".uppercase() gives "STABLE", and the catch falls back to STABLE if the name is not
      // in the enum.
      ReleaseLevel.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    LiveKitReactNative.setup(this)

    loadReactNative(this)
    // Expo's dispatcher is notified after React Native has loaded, and configuration changes are
    // forwarded to it below.
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
