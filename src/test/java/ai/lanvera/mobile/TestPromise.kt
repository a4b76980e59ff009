package ai.lanvera.mobile

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Plays the JS side of a promise, for React Native and Expo modules alike. */
class TestPromise : com.facebook.react.bridge.Promise, expo.modules.kotlin.Promise {
  private val settled = CountDownLatch(1)
  @Volatile var value: Any? = null
  @Volatile var rejection: String? = null

  override fun resolve(value: Any?) {
    this.value = value
    settled.countDown()
  }

  override fun reject(code: String, message: String?, throwable: Throwable?) {
    rejection = code
    settled.countDown()
  }

  /** Waits for the promise, running the main looper meanwhile for work posted there. */
  fun await(): TestPromise {
    val deadline = System.currentTimeMillis() + 20_000
    while (!settled.await(5, TimeUnit.MILLISECONDS)) {
      shadowOf(Looper.getMainLooper()).idle()
      check(System.currentTimeMillis() < deadline) { "promise never settled" }
    }
    return this
  }
}
