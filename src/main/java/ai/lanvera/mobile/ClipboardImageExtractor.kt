/*
 * Pulls image sources out of clipboard content. readClipboardHtml joins, with newlines, each
 * item's HTML text and any plain text containing an img tag into one string. extractHttpImageUrls
 * runs several regexes over such text in a fixed order and collects matches into one
 * insertion-ordered set, after unescaping each match and checking it with java.net.URL.
 * extractDataUrlImages instead returns MIME type and base64 pairs taken from img src attributes.
 */
package ai.lanvera.mobile

import android.content.ClipData
import java.net.URL
import java.util.regex.Pattern

/**
 * Pure Kotlin extraction of image URLs / data URLs from clipboard HTML and plain text.
 */
internal object ClipboardImageExtractor {
  private val imgSrcPattern =
    Pattern.compile("<img[^>]+src=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE)
  private val googleBracketPattern =
    Pattern.compile("\\[Image:[^\\]]*\\|\\s*(https?://[^\\]]+)\\]", Pattern.CASE_INSENSITIVE)
  private val googleUserContentPattern =
    Pattern.compile(
      "https?://lh\\d+\\.googleusercontent\\.com/[^\\s<>\"')\\]]+",
      Pattern.CASE_INSENSITIVE,
    )
  private val genericImageUrlPattern =
    Pattern.compile(
      "https?://[^\\s<>\"')\\]]+\\.(?:png|jpe?g|gif|webp)(?:\\?[^\\s<>\"')\\]]*)?",
      Pattern.CASE_INSENSITIVE,
    )
  private val googleDocsJsonPattern =
    Pattern.compile(
      "\"image_urls\"\\s*:\\s*\\{[^}]*\"[^\"]+\"\\s*:\\s*\"(https?://[^\"]+)\"",
    )
  /**
   * Anchored with ^ and $, so the whole src value must be a base64 data URL; embedded whitespace
   * is allowed here and stripped after matching.
   */
  private val dataUrlPattern =
    Pattern.compile(
      "^data:(image/[a-zA-Z0-9.+-]+);base64,([A-Za-z0-9+/=\\s]+)$",
    )

  fun readClipboardHtml(clip: ClipData): String {
    val parts = mutableListOf<String>()
    for (i in 0 until clip.itemCount) {
      val item = clip.getItemAt(i)
      item.htmlText?.trim()?.takeIf { it.isNotEmpty() }?.let { parts.add(it) }
      val text = item.text?.toString()?.trim()
      if (text != null && text.contains("<img", ignoreCase = true)) {
        parts.add(text)
      }
    }
    return parts.joinToString("\n")
  }

  fun extractHttpImageUrls(text: String): List<String> {
    if (text.isBlank()) return emptyList()
    // A linked set keeps first-seen order and drops duplicates, so a URL found by both the img-src
    // and the generic pattern appears once, at the img-src match's position.
    val urls = linkedSetOf<String>()

    collectHttpUrlMatches(imgSrcPattern, text, 1, urls)
    collectHttpUrlMatches(googleBracketPattern, text, 1, urls)
    collectHttpUrlMatches(googleDocsJsonPattern, text, 1, urls)
    collectHttpUrlMatches(googleUserContentPattern, text, 0, urls)
    collectHttpUrlMatches(genericImageUrlPattern, text, 0, urls)

    return urls.toList()
  }

  fun extractDataUrlImages(text: String): List<Pair<String, String>> {
    if (text.isBlank()) return emptyList()
    val images = linkedSetOf<Pair<String, String>>()
    val m = imgSrcPattern.matcher(text)
    while (m.find()) {
      val src = m.group(1)?.trim() ?: continue
      if (!src.startsWith("data:image/", ignoreCase = true)) continue
      val dm = dataUrlPattern.matcher(src)
      if (!dm.matches()) continue
      val mimeType = dm.group(1) ?: continue
      // Line breaks inside the attribute value are removed so the base64 payload is contiguous,
      // e.g. "iVBO\n Rw0K" becomes "iVBORw0K".
      val base64 = dm.group(2)?.replace(Regex("\\s"), "") ?: continue
      images.add(mimeType to base64)
    }
    return images.toList()
  }

  private fun collectHttpUrlMatches(
    pattern: Pattern,
    text: String,
    groupIndex: Int,
    urls: LinkedHashSet<String>,
  ) {
    val m = pattern.matcher(text)
    while (m.find()) {
      val raw = m.group(groupIndex)?.trim() ?: continue
      normalizeHttpUrl(raw)?.let { urls.add(it) }
    }
  }

  private fun normalizeHttpUrl(raw: String): String? {
    // Attribute values copied from HTML keep entity escaping, e.g. "?a=1&amp;b=2" becomes
    // "?a=1&b=2".
    val url = raw.trim().replace("&amp;", "&")
    // Only absolute http and https URLs pass, so relative src values yield null; a malformed URL
    // makes the constructor throw, which also yields null.
    if (!url.startsWith("http://") && !url.startsWith("https://")) return null
    return try {
      URL(url).toString()
    } catch (e: Exception) {
      null
    }
  }

  /**
   * Matching is by substring, and anything unrecognised falls back to "jpg", e.g. "image/svg+xml"
   * gives "jpg".
   */
  fun extensionForMime(mimeType: String): String =
    when {
      mimeType.contains("png") -> "png"
      mimeType.contains("gif") -> "gif"
      mimeType.contains("webp") -> "webp"
      mimeType.contains("jpeg") || mimeType.contains("jpg") -> "jpg"
      else -> "jpg"
    }
}
