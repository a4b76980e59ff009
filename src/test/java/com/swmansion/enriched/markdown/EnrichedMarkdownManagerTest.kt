/*
 * Mounts EnrichedMarkdownText and EnrichedMarkdown views through MarkdownTestHost and checks the
 * rendered Spanned text, its spans and the events recorded as reaching JS. MarkdownTestHost
 * creates each view with react tag 7. It sets each prop through the view manager's delegate and
 * then idles the main looper. Each test changes props with host.set after mounting and reads the
 * text, layout params or events afterwards. Order matters because a later prop change acts on
 * state left by earlier ones, as the selection keys show.
 */
package com.swmansion.enriched.markdown

import android.graphics.Color
import android.graphics.Typeface
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.QuoteSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.text.style.UnderlineSpan
import android.widget.LinearLayout
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.swmansion.enriched.markdown.spans.CheckboxSpan
import com.swmansion.enriched.markdown.spans.FadeInSpan
import com.swmansion.enriched.markdown.spans.LinkSpan
import com.swmansion.enriched.markdown.utils.text.selection.getNormalizedSelectionRange
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class EnrichedMarkdownManagerTest {
  private val host = MarkdownTestHost()

  /**
   * Takes the last AbsoluteSizeSpan that getSpans returns over the word's first occurrence, so
   * when spans are nested, the last one returned is the size checked.
   */
  private fun size(text: Spanned, word: String) = text.spansOver(word, AbsoluteSizeSpan::class.java).last().size

  @Test
  fun markdownTextRendersElementsWithTheirStyles() {
    // The two spaces before the newline make a hard break. The input also covers a task item, a
    // bullet, a quote, an ordered list and a fenced block.
    val markdown = "# Title\n\nSome **bold** *em* ~~gone~~ `code` [link](https://x.dev)  \nnext\n\n" +
      "- [x] done\n- item\n\n> quote\n\n1. one\n2. two\n\n```\nblock\n```"
    val style = JavaOnlyMap.of(
      "strong", JavaOnlyMap.of("color", "#FF0000"), "h1", JavaOnlyMap.of("fontSize", 30.0), "paragraph", JavaOnlyMap.of("color", "#0000FF"),
    )
    val view = host.mount<EnrichedMarkdownText>("EnrichedMarkdownText", "markdownStyle" to style, "markdown" to markdown)
    val text = view.text as Spanned

    // Markers are dropped, the hard break becomes a newline, blocks are separated by a blank line,
    // the checkbox is the single U+FFFC character and a bullet item starts with "• ".
    assertEquals(
      "Title\n\nSome bold em gone code link\nnext\n\n\uFFFC done\n• item\n\nquote\n\n1. one\n2. two\n\nblock",
      text.toString(),
    )
    // h1 sets fontSize 30. The paragraph sets no size, so "Some" gets 16 at the default font
    // scale.
    assertEquals(30, size(text, "Title"))
    assertEquals(16, size(text, "Some"))
    // The strong colour is the last span over "bold", so it sits above the paragraph's blue.
    assertEquals(Color.RED, text.spansOver("bold", ForegroundColorSpan::class.java).last().foregroundColor)
    assertEquals(Color.BLUE, text.spansOver("Some", ForegroundColorSpan::class.java).single().foregroundColor)
    // The paragraph colour does not reach the heading, which has no colour of its own.
    assertTrue(text.spansOver("Title", ForegroundColorSpan::class.java).isEmpty())
    assertEquals(listOf(Typeface.BOLD), text.spansOver("bold", StyleSpan::class.java).map { it.style })
    assertEquals(listOf(Typeface.ITALIC), text.spansOver("em", StyleSpan::class.java).map { it.style })
    assertEquals(1, text.spansOver("gone", StrikethroughSpan::class.java).size)
    assertEquals("monospace", text.spansOver("code", TypefaceSpan::class.java).single().family)
    assertEquals("https://x.dev", text.spansOver("link", LinkSpan::class.java).single().url)
    // Searched over the whole text because the checkbox covers only U+FFFC, not a word.
    assertEquals(true, text.getSpans(0, text.length, CheckboxSpan::class.java).single().checked)
    assertEquals(1, text.spansOver("quote", QuoteSpan::class.java).size)
    assertEquals("monospace", text.spansOver("block", TypefaceSpan::class.java).single().family)
  }

  @Test
  fun markdownContainerShowsOneTextPerBlockWithOptionalTrailingMargin() {
    val view = host.mount<EnrichedMarkdown>("EnrichedMarkdown", "markdown" to "# A\n\nB **b**\n\n- c")
    // Three blocks give three text views, one block each.
    assertEquals(listOf("A", "B b", "• c"), view.textViews.map { it.text.toString() })
    fun lastMargin() = (view.textViews.last().layoutParams as LinearLayout.LayoutParams).bottomMargin
    assertEquals(0, lastMargin())
    host.set(view, "allowTrailingMargin", true)
    assertTrue(lastMargin() > 0)
    host.set(view, "selectable", true)
    // In a recorded event, args[1] is the event name and args[2] its payload.
    fun lastSelection() = (host.events().last { it.args[1] == "onTextSelectionChange" }.args[2] as ReadableMap)
      .let { listOf(it.getInt("start"), it.getInt("end")) }
    view.textViews[2].selectAllFromReact()
    // Offsets count across all blocks. 8 = 1 for "A" + 3 for "B b" + two characters between each
    // pair of blocks, and 11 adds the 3 of "• c".
    assertEquals(listOf(8, 11), lastSelection())
    host.set(view, "selectionSelectAllKey", "1")
    host.set(view, "selectionResetKey", "1")
    // Only the second new value of the select-all key selects everything. The result, 0..11, is
    // the whole container.
    host.set(view, "selectionSelectAllKey", "2")
    assertEquals(listOf(0, 11), lastSelection())
    host.set(view, "selectionResetKey", "2")
    // -1, -1 reports that nothing is selected.
    assertEquals(listOf(-1, -1), lastSelection())
  }

  @Test
  fun underlineFlagUnderlinesUnderscoreEmphasisOnly() {
    val view = host.mount<EnrichedMarkdownText>("EnrichedMarkdownText", "markdown" to "_under_ *slant*")
    // Set after mounting, so the text is rendered again. Underscore emphasis becomes an underline,
    // while asterisk emphasis stays italic.
    host.set(view, "md4cFlags", JavaOnlyMap.of("underline", true))
    val text = view.text as Spanned
    assertEquals(1, text.spansOver("under", UnderlineSpan::class.java).size)
    assertEquals(listOf(Typeface.ITALIC), text.spansOver("slant", StyleSpan::class.java).map { it.style })
  }

  @Test
  @Config(fontScale = 2f)
  fun fontScaleAppliesUpToTheMultiplierUnlessScalingIsOff() {
    val view = host.mount<EnrichedMarkdownText>("EnrichedMarkdownText", "markdown" to "word")
    // The base 16 at fontScale 2 gives 32.
    assertEquals(32, size(view.text as Spanned, "word"))
    host.set(view, "maxFontSizeMultiplier", 1.5)
    // The multiplier caps scaling at 16 × 1.5 = 24.
    assertEquals(24, size(view.text as Spanned, "word"))
    host.set(view, "allowFontScaling", false)
    // With scaling off the size falls back to the unscaled 16.
    assertEquals(16, size(view.text as Spanned, "word"))
  }

  @Test
  fun newKeysSelectAllOrClearTheSelection() {
    val view = host.mount<EnrichedMarkdownText>(
      "EnrichedMarkdownText",
      "markdown" to "hello world", "selectable" to true, "selectionSelectAllKey" to "1", "selectionResetKey" to "a",
    )
    // Keys already set at mount select nothing; only a later change acts.
    assertNull(view.getNormalizedSelectionRange())
    host.set(view, "selectionSelectAllKey", "2")
    assertEquals(listOf(0, 11), listOf(view.selectionStart, view.selectionEnd))
    host.set(view, "selectionResetKey", "b")
    assertNull(view.getNormalizedSelectionRange())
    val selections = host.events().filter { it.args[1] == "onTextSelectionChange" }.map { it.args[2] as ReadableMap }
      .map { listOf(it.getInt("start"), it.getInt("end"), it.getBoolean("isSelecting")) }
    // The last event with isSelecting true carries the full 0..11 range. The reset's final event
    // reports isSelecting false.
    assertEquals(listOf(0, 11, true), selections.last { it[2] == true })
    assertEquals(false, selections.last()[2])
  }

  @Test
  fun linkLongPressReachesJsOnlyWithLinkPreview() {
    val view = host.mount<EnrichedMarkdownText>("EnrichedMarkdownText", "markdown" to "[link](https://x.dev)")
    val link = (view.text as Spanned).spansOver("link", LinkSpan::class.java).single()
    // Link preview is on by default, so this long press emits onLinkLongPress. After preview is
    // turned off, the second long press emits nothing.
    link.onLongClick(view)
    host.set(view, "enableLinkPreview", false)
    link.onLongClick(view)
    link.onClick(view)
    assertEquals(listOf("onLinkLongPress", "onLinkPress"), host.eventNames())
  }

  @Test
  fun streamingFadesInOnlyTheAddedText() {
    val view = host.mount<EnrichedMarkdownText>("EnrichedMarkdownText", "markdown" to "Hello", "streamingAnimation" to true)
    // Lets the fade of the first text run out, so only spans from the next change remain.
    host.settle(1000)
    host.set(view, "markdown", "Hello world")
    val fade = (view.text as Spanned).getSpans(0, 11, FadeInSpan::class.java).single()
    // The one fade span covers just " world", 5..11.
    assertEquals(listOf(5, 11), listOf((view.text as Spanned).getSpanStart(fade), (view.text as Spanned).getSpanEnd(fade)))
    host.settle(1000)
    // After the animation time, no FadeInSpan is left.
    assertEquals(0, (view.text as Spanned).getSpans(0, 11, FadeInSpan::class.java).size)
  }
}
