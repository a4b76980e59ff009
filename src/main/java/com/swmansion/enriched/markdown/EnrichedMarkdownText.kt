/*
 * Renders every top-level block into one spannable in this text view, with blocks a blank line
 * apart, and this view is its own only text view. The joined text, without any trailing newline,
 * is remembered so that the next render can tell whether it only appended text.
 */
package com.swmansion.enriched.markdown

import android.content.Context
import android.text.SpannableStringBuilder
import com.swmansion.enriched.markdown.accessibility.MarkdownAccessibilityHelper
import com.swmansion.enriched.markdown.spans.fadeInText

/** The EnrichedMarkdownText component's view: the whole markdown in one text view, blocks a blank line apart. */
class EnrichedMarkdownText(context: Context) : BaseMarkdownTextView(context), MarkdownComponent {
  override val props = MarkdownProps()
  override val textViews: List<BaseMarkdownTextView> get() = listOf(this)
  private val accessibilityHelper = MarkdownAccessibilityHelper(this, checkboxTouchHelper)
  private var renderedContent = ""

  init {
    emitSelectionChanges()
    finishSelectableSetup()
  }

  override fun getAccessibilityHelper(): MarkdownAccessibilityHelper = accessibilityHelper

  override fun render() {
    val content = SpannableStringBuilder()
    MarkdownRenderer(props, context).renderBlocks().forEachIndexed { index, block ->
      if (index > 0) content.append("\n\n")
      content.append(block)
    }
    val previous = renderedContent
    renderedContent = content.toString()
    // A trailing newline stands in for the last block's margin and is kept out of renderedContent.
    if (props.allowTrailingMargin && content.isNotEmpty()) content.append("\n")
    setText(content, BufferType.SPANNABLE)
    // For example, "Hel" followed by "Hello" fades offsets 3 to 5, while an edited prefix fades
    // nothing.
    if (props.streamingAnimation && renderedContent.startsWith(previous)) fadeInText(previous.length, renderedContent.length)
  }
}
