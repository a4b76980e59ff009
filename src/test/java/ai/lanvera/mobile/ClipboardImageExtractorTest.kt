/*
 * Checks the parsing in ClipboardImageExtractor: which image URLs and data URLs it finds in pasted
 * text or HTML, and which file extension each MIME type gets.
 */
package ai.lanvera.mobile

import org.junit.Assert.assertEquals
import org.junit.Test

class ClipboardImageExtractorTest {
  @Test
  fun httpUrlsKeepPatternOrderDecodeAmpersandsAndSkipDataSources() {
    val text = "see https://example.com/late.gif and " +
      "[Image: chart | https://example.com/bracket]" +
      "<img src=\"https://example.com/a.png?x=1&amp;y=2\"><img src=\"data:image/png;base64,AAAA\">" +
      "https://lh3.googleusercontent.com/abc"
    // Order follows the pattern that matched, not position: late.gif comes first in the text but
    // last here. The &amp; in the src comes out as &, and the data: source is left out.
    assertEquals(
      listOf(
        "https://example.com/a.png?x=1&y=2",
        "https://example.com/bracket",
        "https://lh3.googleusercontent.com/abc",
        "https://example.com/late.gif",
      ),
      ClipboardImageExtractor.extractHttpImageUrls(text),
    )
  }

  @Test
  fun dataUrlsLoseWhitespaceAndNeedAnImageMime() {
    val html = "<img src=\"data:image/png;base64,AA\n BB==\"><img src='data:text/plain;base64,AAAA'>"
    // The newline and space inside the base64 are removed, and the single-quoted text/plain source
    // gives nothing.
    assertEquals(listOf("image/png" to "AABB=="), ClipboardImageExtractor.extractDataUrlImages(html))
  }

  @Test
  fun extensionForMimeMatchesBySubstringWithJpgFallback() {
    assertEquals(
      listOf("png", "gif", "webp", "jpg", "jpg"),
      listOf("image/png", "image/gif", "image/webp", "image/jpeg", "image/svg+xml").map(ClipboardImageExtractor::extensionForMime),
    )
  }
}
