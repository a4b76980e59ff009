/*
 * Runs the ClipboardImagePaste native module in a real MainActivity and checks which clipboard
 * images it saves and which clipboard text it returns. Images come from GalleryProvider through a
 * content URI, from base64 data URLs in HTML, and from a loopback HTTP server. The last test
 * pastes into a text field, where images go to JS as events instead of resolving a promise.
 */
package ai.lanvera.mobile

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Base64
import androidx.core.view.ContentInfoCompat
import androidx.core.view.ViewCompat
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.views.textinput.ReactEditText
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/** A gallery app's provider that serves one PNG. */
class GalleryProvider : ContentProvider() {
  override fun onCreate() = true
  override fun getType(uri: Uri) = "image/png"
  /**
   * Serves servedFile read-only for any URI, so a test must set it before the module opens the
   * clip.
   */
  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    ParcelFileDescriptor.open(servedFile, ParcelFileDescriptor.MODE_READ_ONLY)
  override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
  override fun insert(uri: Uri, values: ContentValues?) = null
  override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
  override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

  companion object {
    lateinit var servedFile: File
  }
}

/**
 * Produces a blank RGB image encoded by ImageIO, so a test knows the exact bytes and size a saved
 * copy must have.
 */
fun imageBytes(width: Int, height: Int, format: String): ByteArray =
  ByteArrayOutputStream().also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, it) }.toByteArray()

@RunWith(RobolectricTestRunner::class)
class ClipboardImagePasteModuleTest {
  private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  private val activity = controller.get()
  private val host = (activity.application as MainApplication).reactHost
  private val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
  // Port 0 picks a free loopback port. Tests add their own paths and start the server, and
  // stopServer stops it after each test.
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

  @After
  fun stopServer() = server.stop(0)

  // Passes a TestPromise as the last argument and returns what it resolved; a rejection leaves the
  // value null.
  private fun call(method: String): Any? = TestPromise().also { host.callNativeMethod("ClipboardImagePaste", method, it) }.await().value

  // A saved image must report this size and be a file directly in the cache folder holding exactly
  // these bytes.
  private fun assertSaved(image: ReadableMap, width: Int, height: Int, bytes: ByteArray) {
    assertEquals(listOf(width, height), listOf(image.getInt("width"), image.getInt("height")))
    val file = File(URI(image.getString("uri")))
    assertEquals(activity.cacheDir, file.parentFile)
    assertArrayEquals(bytes, file.readBytes())
  }

  @Test
  fun getClipboardImageSavesTheFirstImageOrResolvesNull() {
    assertNull(call("getClipboardImage"))
    val png = imageBytes(4, 5, "png")
    val html = "<img src=\"data:image/png;base64,${Base64.encodeToString(png, Base64.NO_WRAP)}\">"
    clipboard.setPrimaryClip(ClipData.newHtmlText("image", "image", html))
    assertSaved(call("getClipboardImage") as ReadableMap, 4, 5, png)
  }

  @Test
  fun pasteClipboardImagesSavesContentDataAndDownloadedImagesInOrder() {
    val contentPng = imageBytes(3, 2, "png")
    GalleryProvider.servedFile = File(activity.cacheDir, "gallery.png").apply { writeBytes(contentPng) }
    Robolectric.setupContentProvider(GalleryProvider::class.java, "test.gallery")
    // Several images of one type are saved within the same millisecond; each keeps its own file.
    val dataPngs = (1..6).map { imageBytes(it, 7 - it, "png") }
    val jpeg = imageBytes(6, 7, "jpg")
    server.createContext("/photo.jpg") { exchange ->
      exchange.responseHeaders.add("Content-Type", "image/jpeg")
      exchange.sendResponseHeaders(200, jpeg.size.toLong())
      exchange.responseBody.use { it.write(jpeg) }
    }
    server.start()
    // The "no image" bytes also go in as an image/png data URL, and the count of 8 below shows
    // they are dropped. Base64.DEFAULT adds line breaks, which the extractor strips.
    val html = (dataPngs.take(3) + "no image".toByteArray() + dataPngs.drop(3))
      .joinToString("") { "<img src=\"data:image/png;base64,${Base64.encodeToString(it, Base64.DEFAULT)}\">" } +
      "<img src=\"http://127.0.0.1:${server.address.port}/photo.jpg\">"
    // The content URI is the first clip item, so its image comes before all of the HTML item's
    // images.
    val clip = ClipData.newRawUri("image", Uri.parse("content://test.gallery/1"))
    clip.addItem(ClipData.Item("pictures", html))
    clipboard.setPrimaryClip(clip)

    val images = call("pasteClipboardImages") as ReadableArray
    // 1 content image + 6 data images + 1 download = 8.
    assertEquals(8, images.size())
    assertSaved(images.getMap(0)!!, 3, 2, contentPng)
    // Result i + 1 is data image i, sized (i + 1)×(6 − i); for example, result 1 is the 1×6 image.
    dataPngs.forEachIndexed { i, png -> assertSaved(images.getMap(i + 1)!!, i + 1, 6 - i, png) }
    assertSaved(images.getMap(7)!!, 6, 7, jpeg)
    // Counting files rather than results catches two results that share one file.
    assertEquals(8, activity.cacheDir.list()!!.count { it.startsWith("clipboard_paste_") })
  }

  @Test
  fun getClipboardHtmlReadsHtmlAndImgTextOnly() {
    clipboard.setPrimaryClip(ClipData.newHtmlText("html", "bold", "<b>bold</b>"))
    assertEquals("<b>bold</b>", call("getClipboardHtml"))
    // Plain text is returned only when it holds an img tag.
    clipboard.setPrimaryClip(ClipData.newPlainText("text", "<img src=\"x.png\">"))
    assertEquals("<img src=\"x.png\">", call("getClipboardHtml"))
    clipboard.setPrimaryClip(ClipData.newPlainText("text", "just text"))
    assertNull(call("getClipboardHtml"))
  }

  @Test
  fun pasteHookEmitsImagePastesAndLetsTextThrough() {
    val field = ReactEditText(activity)
    activity.setContentView(field)
    // Fetched only so the module exists before the first paste.
    host.getNativeModule("ClipboardImagePaste")

    val png = imageBytes(2, 3, "png")
    val html = "<img src=\"data:image/png;base64,${Base64.encodeToString(png, Base64.NO_WRAP)}\">"
    paste(field, ClipData.newHtmlText("image", "", html))
    val event = host.reactContext.jsCalls.single { it.method == "emit" }
    assertEquals("onClipboardImagePaste", event.args[0])
    assertSaved(event.args[1] as ReadableMap, 2, 3, png)
    // The image paste is consumed, so the field stays empty.
    assertEquals("", field.text.toString())

    paste(field, ClipData.newPlainText("text", "hello"))
    assertEquals("hello", field.text.toString())
    assertEquals(1, host.reactContext.jsCalls.count { it.method == "emit" })

    // A remote image is fetched after the paste returns, off the UI thread.
    val jpeg = imageBytes(5, 4, "jpg")
    // The handler waits on this latch, so the download cannot complete until after paste returns
    // and the checks below have run.
    val pasted = CountDownLatch(1)
    server.createContext("/remote.jpg") { exchange ->
      pasted.await(5, TimeUnit.SECONDS)
      exchange.sendResponseHeaders(200, jpeg.size.toLong())
      exchange.responseBody.use { it.write(jpeg) }
    }
    server.start()
    paste(field, ClipData.newHtmlText("image", "", "<img src=\"http://127.0.0.1:${server.address.port}/remote.jpg\">"))
    assertEquals(1, host.reactContext.jsCalls.count { it.method == "emit" })
    assertEquals("hello", field.text.toString())
    pasted.countDown()
    val deadline = System.currentTimeMillis() + 5000
    // Waits up to five seconds for the second emit, reading a toList snapshot each time because
    // another thread may append meanwhile.
    while (host.reactContext.jsCalls.toList().count { it.method == "emit" } < 2 && System.currentTimeMillis() < deadline) Thread.sleep(10)
    assertSaved(host.reactContext.jsCalls.toList().last { it.method == "emit" }.args[1] as ReadableMap, 5, 4, jpeg)
  }

  private fun paste(field: ReactEditText, clip: ClipData) {
    // Hands the clip to the view as clipboard-sourced content, the path a paste from the clipboard
    // takes.
    ViewCompat.performReceiveContent(field, ContentInfoCompat.Builder(clip, ContentInfoCompat.SOURCE_CLIPBOARD).build())
  }
}
