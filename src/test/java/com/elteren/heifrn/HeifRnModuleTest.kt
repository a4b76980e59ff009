/*
 * Decodes a small HEIF image through the HeifRn module in four ways (base64 to RGBA or PNG, file
 * to PNG or JPEG file) and checks the error codes it rejects with. Every successful decode must
 * report the image's size, its primary flag and no alpha.
 */
package com.elteren.heifrn

import ai.lanvera.mobile.MainApplication
import ai.lanvera.mobile.TestPromise
import android.graphics.BitmapFactory
import android.util.Base64
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import kotlin.math.abs

/** red.heic: 16×12, no alpha, every pixel rgb(200, 30, 40), made with heif-enc. */
@RunWith(RobolectricTestRunner::class)
class HeifRnModuleTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  private val heif = javaClass.getResourceAsStream("/heifrn/red.heic")!!.readBytes()
  private val heifFile = File(app.cacheDir, "red.heic").apply { writeBytes(heif) }

  /**
   * Arguments go first and the TestPromise last, then the call waits for it to settle.
   */
  private fun call(method: String, vararg args: Any?) =
    TestPromise().also { app.reactHost.callNativeMethod("HeifRn", method, *args, it) }.await()

  private fun decoded(method: String, vararg args: Any?): ReadableMap {
    val result = call(method, *args).value as ReadableMap
    assertEquals(listOf(16, 12, true), listOf(result.getInt("width"), result.getInt("height"), result.getBoolean("isPrimary")))
    assertEquals(false, result.getBoolean("hasAlpha"))
    return result
  }

  private fun assertImageFile(result: ReadableMap, path: String) {
    assertEquals(path, result.getString("filePath"))
    // Decodes only the header bounds, which is enough to show the file is an image of the right
    // size.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, bounds)
    assertEquals(listOf(16, 12), listOf(bounds.outWidth, bounds.outHeight))
  }

  @Test
  fun decodeToRgbaBase64GivesTheImagePixels() {
    val rgba = Base64.decode(decoded("decodeToRgbaBase64", Base64.encodeToString(heif, Base64.DEFAULT)).getString("rgbaBase64"), 0)
    // 16 × 12 pixels × 4 bytes = 768.
    assertEquals(16 * 12 * 4, rgba.size)
    val expected = intArrayOf(200, 30, 40, 255)
    for (pixel in rgba.indices step 4) {
      // Kotlin bytes are signed, so "and 0xFF" turns a stored 200 back from −56. Each channel may
      // differ from the expected value by up to 12.
      for (channel in 0..3) assertTrue(abs((rgba[pixel + channel].toInt() and 0xFF) - expected[channel]) <= 12)
    }
  }

  @Test
  fun decodeToPngBase64GivesAPngOfTheSameSize() {
    // This input uses NO_WRAP and the RGBA test uses DEFAULT with line breaks, and both must
    // decode.
    val png = Base64.decode(decoded("decodeToPngBase64", Base64.encodeToString(heif, Base64.NO_WRAP)).getString("pngBase64"), 0)
    val bitmap = BitmapFactory.decodeByteArray(png, 0, png.size)
    assertEquals(listOf(16, 12), listOf(bitmap.width, bitmap.height))
  }

  @Test
  fun decodeFileToPngAndJpegFilesWriteIntoNewFolders() {
    val png = File(app.cacheDir, "out/png/red.png").path
    assertImageFile(decoded("decodeFileToPngFile", "file://${heifFile.path}", "file://$png"), png)
    val jpeg = File(app.cacheDir, "out/jpeg/red.jpg").path
    assertImageFile(decoded("decodeFileToJpegFile", heifFile.path, jpeg), jpeg)
  }

  @Test
  fun errorsNameWhatWentWrong() {
    // An empty input, bytes that are not HEIF, and a missing file each give their own code.
    assertEquals("heif_rn_invalid_input", call("decodeToRgbaBase64", "").rejection)
    assertEquals("heif_rn_decode_failed", call("decodeToPngBase64", Base64.encodeToString("not heif".toByteArray(), 0)).rejection)
    assertEquals("heif_rn_exception", call("decodeFileToPngFile", File(app.cacheDir, "missing.heic").path, "out.png").rejection)
  }
}
