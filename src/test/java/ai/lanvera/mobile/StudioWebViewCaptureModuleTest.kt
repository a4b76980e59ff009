/*
 * Checks that the StudioWebViewCapture module renders a region of the WebView found by its view id
 * into a scaled PNG. It must also reject when there is no such view or no UI. PageWebView lets
 * Robolectric's WebView take a size and report a scale of 1.
 */
package ai.lanvera.mobile

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.util.Base64
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Robolectric's WebView has no engine: it takes no size and reports scale 0. This one is a page at scale 1. */
class PageWebView(context: Context) : WebView(context) {
  /**
   * Takes the exact sizes offered, so the 300×300 layout params decide its size.
   */
  override fun onMeasure(widthSpec: Int, heightSpec: Int) =
    setMeasuredDimension(MeasureSpec.getSize(widthSpec), MeasureSpec.getSize(heightSpec))

  /**
   * Sets the bounds directly and reports a change, without WebView's own frame handling.
   */
  override fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean {
    this.left = left
    this.top = top
    this.right = right
    this.bottom = bottom
    return true
  }

  @Deprecated("WebView.getScale is deprecated")
  override fun getScale() = 1f
}

@RunWith(RobolectricTestRunner::class)
class StudioWebViewCaptureModuleTest {
  private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  private val activity = controller.get()
  private val host = (activity.application as MainApplication).reactHost

  private fun capture(tag: Int) = TestPromise().also {
    // The expected 400×200 result is the 200×100 region times scale 2.
    host.callNativeMethod("StudioWebViewCapture", "captureWebViewSnapshot", tag, 0.0, 0.0, 200.0, 100.0, 2.0, it)
  }.await()

  @Test
  fun capturesTheTaggedWebViewRegionAsScaledPng() {
    val webView = PageWebView(activity).apply {
      id = 42
      background = ColorDrawable(Color.RED)
    }
    activity.setContentView(FrameLayout(activity).apply { addView(webView, ViewGroup.LayoutParams(300, 300)) })
    // Runs 100 ms of main-looper work so that layout sizes the view before capture.
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))

    val result = capture(42).value as ReadableMap
    assertEquals(listOf("image/png", 400, 200), listOf(result.getString("mimeType"), result.getInt("width"), result.getInt("height")))
    val png = Base64.decode(result.getString("base64"), Base64.DEFAULT)
    val bitmap = BitmapFactory.decodeByteArray(png, 0, png.size)
    assertEquals(listOf(400, 200), listOf(bitmap.width, bitmap.height))
    // (200, 100) is the center of the output, inside the red page.
    assertEquals(Color.RED, bitmap.getPixel(200, 100))
  }

  @Test
  fun rejectsWithoutWebViewOrUiManager() {
    // No view has id 42 here. After the activity is destroyed, the same call rejects with E_NO_UI
    // instead.
    assertEquals("E_NO_WEBVIEW", capture(42).rejection)
    controller.pause().stop().destroy()
    assertEquals("E_NO_UI", capture(42).rejection)
  }
}
