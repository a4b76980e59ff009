/*
 * Renders the markdown as a column of text views, one per top-level block. Children are reused by
 * index, missing ones are added and extras removed. The blocks' joined text is kept between
 * renders, so with streaming animation on, only the text appended since the previous render fades
 * in. The container-wide fade start is mapped onto each block's own offsets.
 */
package com.swmansion.enriched.markdown

import android.content.Context
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView
import com.swmansion.enriched.markdown.spans.fadeInText
import kotlin.math.max

private const val BLOCK_SPACING_DP = 16f

/** What joins the container's blocks in the component's whole text. */
internal const val BLOCK_SEPARATOR = "\n\n"

/** The EnrichedMarkdown component's view: a vertical container with one text view per top-level block. */
class EnrichedMarkdown(context: Context) : LinearLayout(context), MarkdownComponent {
  override val props = MarkdownProps()
  override val textViews: List<BaseMarkdownTextView>
    get() = (0 until childCount).map { getChildAt(it) as BaseMarkdownTextView }
  private var renderedContent = ""

  init {
    orientation = VERTICAL
  }

  override fun render() {
    val blocks = MarkdownRenderer(props, context).renderBlocks()
    val previous = renderedContent
    renderedContent = blocks.joinToString(BLOCK_SEPARATOR)
    // When the new text does not extend the old, fadeFrom is the full length and nothing fades.
    val fadeFrom = if (props.streamingAnimation && renderedContent.startsWith(previous)) previous.length else renderedContent.length
    val spacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BLOCK_SPACING_DP, resources.displayMetrics).toInt()
    var offset = 0
    blocks.forEachIndexed { index, block ->
      val view = getChildAt(index) as? EnrichedMarkdownInternalText
        ?: EnrichedMarkdownInternalText(context).also { addView(it) }
      view.setText(block, TextView.BufferType.SPANNABLE)
      view.setIsSelectable(props.selectable)
      view.setAutoSelectAllOnFirstSelection(props.autoSelectAllOnFirstSelection)
      view.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
        bottomMargin = if (index < blocks.lastIndex || props.allowTrailingMargin) spacing else 0
      }
      // For example, with old text "Hi" and new text "Hi there\n\nNext", block 0 fades from offset
      // 2. Block 1 starts at offset 10, so the offset is clamped to 0 and the whole block fades.
      view.fadeInText(max(0, fadeFrom - offset), block.length)
      offset += block.length + BLOCK_SEPARATOR.length
    }
    if (childCount > blocks.size) removeViews(blocks.size, childCount - blocks.size)
  }
}
