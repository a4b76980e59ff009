/*
 * Captures a rectangle of a WebView, given in CSS units, into a PNG and resolves it to JS as
 * base64 with its pixel size. captureWebViewSnapshot finds the view on the UI thread and turns the
 * rectangle into view pixels using the WebView's scale. It then fills one bitmap, either through
 * PixelCopy from the window or by a software draw of the view. Both paths end in resolveBitmap,
 * which encodes the bitmap and recycles it.
 */
package ai.lanvera.mobile

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.uimanager.UIManagerHelper
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.roundToInt

class StudioWebViewCaptureModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "StudioWebViewCapture"

  @ReactMethod
  fun captureWebViewSnapshot(
    reactTag: Int,
    x: Double,
    y: Double,
    width: Double,
    height: Double,
    scale: Double,
    promise: Promise
  ) {
    // This lookup runs on the calling thread, so a missing UIManager rejects before any UI work is
    // queued.
    val uiManager = UIManagerHelper.getUIManagerForReactTag(reactContext, reactTag)
    if (uiManager == null) {
      promise.reject("E_NO_UI", "UIManager unavailable")
      return
    }

    // View lookup and drawing happen on the UI thread, and any exception thrown synchronously
    // inside this block rejects with E_CAPTURE.
    reactContext.runOnUiQueueThread {
      try {
        val activity = reactContext.currentActivity
        val resolvedView = uiManager.resolveView(reactTag)
        val view = resolveWebView(resolvedView, activity)
        if (view == null) {
          promise.reject("E_NO_WEBVIEW", "WebView not found in hierarchy")
          return@runOnUiQueueThread
        }

        // Values below 1 are clamped to 1, so the bitmap is at least 1x1; for example width 200,
        // height 100 and scale 2.5 give a 500x250 bitmap.
        val outputScale = max(1.0, scale)
        val logicalWidth = max(1.0, width)
        val logicalHeight = max(1.0, height)
        val outputWidth = max(1, (logicalWidth * outputScale).roundToInt())
        val outputHeight = max(1, (logicalHeight * outputScale).roundToInt())
        val bitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888)
        // With x=10, y=20, width 200, height 100 and a scale of 2, the source rect becomes (20,
        // 40, 420, 240).
        val density = view.scale
        val viewSrcRect = cssRectToViewPixels(x, y, logicalWidth, logicalHeight, density)

        // PixelCopy needs API 26 and an activity window, and it reads window coordinates, so the
        // view-relative rect is shifted by the view's position in the window.
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          val windowLocation = IntArray(2)
          view.getLocationInWindow(windowLocation)
          val windowSrcRect = Rect(
            windowLocation[0] + viewSrcRect.left,
            windowLocation[1] + viewSrcRect.top,
            windowLocation[0] + viewSrcRect.right,
            windowLocation[1] + viewSrcRect.bottom
          )
          val handler = Handler(Looper.getMainLooper())
          // PixelCopy scales the source rect into the bitmap's size and calls back on the main
          // looper; any result other than SUCCESS rejects with that code.
          PixelCopy.request(
            activity.window,
            windowSrcRect,
            bitmap,
            PixelCopy.OnPixelCopyFinishedListener { copyResult ->
              if (copyResult != PixelCopy.SUCCESS) {
                promise.reject("E_PIXEL_COPY", "PixelCopy failed: $copyResult")
                return@OnPixelCopyFinishedListener
              }
              resolveBitmap(bitmap, promise)
            },
            handler
          )
        } else {
          // On older APIs or without an activity, the view is redrawn into the bitmap instead of
          // read from the screen.
          captureViaSoftwareDraw(view, bitmap, viewSrcRect, outputWidth, outputHeight)
          resolveBitmap(bitmap, promise)
        }
      } catch (e: Exception) {
        promise.reject("E_CAPTURE", e.message, e)
      }
    }
  }

  private fun resolveWebView(resolvedView: View?, activity: Activity?): WebView? {
    return resolvedView?.findWebView() ?: findWebViewInWindow(activity)
  }

  private fun cssRectToViewPixels(
    x: Double,
    y: Double,
    width: Double,
    height: Double,
    density: Float
  ): Rect {
    val left = (x * density).roundToInt()
    val top = (y * density).roundToInt()
    val right = ((x + width) * density).roundToInt()
    val bottom = ((y + height) * density).roundToInt()
    // The max calls keep the rect at least one pixel wide and tall even when rounding collapses
    // it.
    return Rect(left, top, max(left + 1, right), max(top + 1, bottom))
  }

  private fun captureViaSoftwareDraw(
    view: WebView,
    bitmap: Bitmap,
    viewSrcRect: Rect,
    outputWidth: Int,
    outputHeight: Int
  ) {
    // The software layer lets draw render into a plain bitmap canvas; the finally block restores
    // the original layer type even if drawing throws.
    val originalLayerType = view.layerType
    view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    try {
      val canvas = Canvas(bitmap)
      // Scaling maps the source rect's size onto the output size, and the translate that follows
      // is in source pixels and moves the rect's corner to the origin.
      canvas.scale(
        outputWidth.toFloat() / max(1, viewSrcRect.width()).toFloat(),
        outputHeight.toFloat() / max(1, viewSrcRect.height()).toFloat()
      )
      canvas.translate(-viewSrcRect.left.toFloat(), -viewSrcRect.top.toFloat())
      view.draw(canvas)
    } finally {
      view.setLayerType(originalLayerType, null)
    }
  }

  private fun resolveBitmap(bitmap: Bitmap, promise: Promise) {
    try {
      // Width and height are read before the bitmap is recycled, and the bitmap cannot be used
      // after this call.
      val width = bitmap.width
      val height = bitmap.height
      val output = ByteArrayOutputStream()
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
      bitmap.recycle()

      val encoded = Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)

      val result = Arguments.createMap().apply {
        putString("mimeType", "image/png")
        putString("base64", encoded)
        putInt("width", width)
        putInt("height", height)
      }

      promise.resolve(result)
    } catch (e: Exception) {
      promise.reject("E_ENCODE", e.message, e)
    }
  }

  private fun findWebViewInWindow(activity: Activity?): WebView? {
    // This is the fallback when the tagged view has no WebView; it yields null without an activity
    // or when the decor view is not a ViewGroup.
    val decorView: ViewGroup = activity?.window?.decorView as? ViewGroup ?: return null
    return decorView.findWebView()
  }

  /**
   * The search is depth-first in child order, so the first WebView reached wins.
   */
  private fun View.findWebView(): WebView? {
    if (this is WebView) {
      return this
    }

    if (this is ViewGroup) {
      for (index in 0 until childCount) {
        val found = getChildAt(index).findWebView()
        if (found != null) {
          return found
        }
      }
    }

    return null
  }
}
