/*
 * Parses props.markdown with commonmark, adding strikethrough and task-list items, and turns each
 * top-level block into its own SpannableStringBuilder. render walks each node depth-first: leaves
 * append text, and containers recurse with depth plus one and put newlines between block children.
 * A second pass then sets spans over the range the node produced. Span priority falls with depth,
 * and sizes go through fontScale and dp, so the output depends on the props and on the context's
 * display metrics.
 */
package com.swmansion.enriched.markdown

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.LeadingMarginSpan
import android.text.style.QuoteSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.text.style.UnderlineSpan
import android.util.TypedValue
import com.swmansion.enriched.markdown.spans.CheckboxSpan
import com.swmansion.enriched.markdown.spans.LinkSpan
import org.commonmark.ext.gfm.strikethrough.Strikethrough
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension
import org.commonmark.ext.task.list.items.TaskListItemMarker
import org.commonmark.ext.task.list.items.TaskListItemsExtension
import org.commonmark.node.Block
import org.commonmark.node.BlockQuote
import org.commonmark.node.BulletList
import org.commonmark.node.Code
import org.commonmark.node.Emphasis
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.HardLineBreak
import org.commonmark.node.Heading
import org.commonmark.node.HtmlBlock
import org.commonmark.node.HtmlInline
import org.commonmark.node.IndentedCodeBlock
import org.commonmark.node.Link
import org.commonmark.node.ListBlock
import org.commonmark.node.ListItem
import org.commonmark.node.Node
import org.commonmark.node.OrderedList
import org.commonmark.node.Paragraph
import org.commonmark.node.SoftLineBreak
import org.commonmark.node.StrongEmphasis
import org.commonmark.node.Text
import org.commonmark.node.ThematicBreak
import org.commonmark.parser.Parser
import kotlin.math.min
import kotlin.math.roundToInt

private val HEADING_SIZES = floatArrayOf(32f, 24f, 20f, 18f, 16f, 14f)
private const val PARAGRAPH_SIZE = 16f
/**
 * These ARGB colours are written as Long literals because they exceed Int.MAX_VALUE; toInt keeps
 * the same 32 bits as a negative Int.
 */
private const val LINK_COLOR = 0xFF1E6BD6.toInt()
private const val CODE_BACKGROUND = 0xFFEEEEEE.toInt()
private const val QUOTE_COLOR = 0xFF999999.toInt()
private const val LIST_INDENT_DP = 16f

/**
 * Renders markdown as spans, one builder per top-level block. Each element gets its markdownStyle
 * (colour, font size, background) over its defaults; a nested element's spans apply after its
 * container's, so the innermost style wins.
 */
internal class MarkdownRenderer(private val props: MarkdownProps, private val context: Context) {
  /**
   * Numbers task-list checkboxes from 0 in document order; both components create a new renderer
   * for each render, so the numbering restarts every render.
   */
  private var checkboxCount = 0

  fun renderBlocks(): List<SpannableStringBuilder> =
    generateSequence(PARSER.parse(props.markdown).firstChild) { it.next }.map { block ->
      SpannableStringBuilder().also { out ->
        render(block, out, 1)
        // This pass runs last at depth 0, which has the highest priority. The 16dp default and any
        // paragraph style therefore apply first, and inner heading sizes or element colours
        // override them. Blocks that are not paragraphs still get the default size.
        applyStyle(out, 0, "paragraph".takeIf { block is Paragraph }, 0, defaultSize = PARAGRAPH_SIZE)
      }
    }.toList()

  private fun render(node: Node, out: SpannableStringBuilder, depth: Int) {
    val start = out.length
    when (node) {
      is Text -> out.append(node.literal)
      is Code -> out.append(node.literal)
      is HtmlInline -> out.append(node.literal)
      is SoftLineBreak -> out.append(' ')
      is HardLineBreak -> out.append('\n')
      is FencedCodeBlock -> out.append(node.literal.trimEnd('\n'))
      is IndentedCodeBlock -> out.append(node.literal.trimEnd('\n'))
      is HtmlBlock -> out.append(node.literal.trimEnd('\n'))
      is ThematicBreak -> out.append("———")
      is TaskListItemMarker -> {
        // The object replacement character is the one-character range that the CheckboxSpan
        // replaces with its box; the space follows it.
        out.append("\uFFFC ")
        out.setSpan(CheckboxSpan(checkboxCount++, node.isChecked), start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
      }
      else -> {
        if (node is ListItem && node.firstChild !is TaskListItemMarker) out.append(listMarker(node))
        var child = node.firstChild
        while (child != null) {
          // Consecutive block children are joined by one newline, so list items A and B give "•
          // A\n• B"; inline children get no newline.
          if (child is Block && child.previous is Block) out.append('\n')
          render(child, out, depth + 1)
          child = child.next
        }
      }
    }
    when (node) {
      is Heading -> {
        setSpan(out, StyleSpan(Typeface.BOLD), start, depth)
        // Heading levels run from 1 to 6, so level 2 reads the style "h2" and defaults to size 24.
        applyStyle(out, start, "h${node.level}", depth, defaultSize = HEADING_SIZES[node.level - 1])
      }
      is StrongEmphasis -> {
        setSpan(out, StyleSpan(Typeface.BOLD), start, depth)
        applyStyle(out, start, "strong", depth)
      }
      is Emphasis -> {
        // With md4c's underline flag, `_text_` is underlined; `*text*` stays italic.
        val underline = props.underline && node.openingDelimiter == "_"
        setSpan(out, if (underline) UnderlineSpan() else StyleSpan(Typeface.ITALIC), start, depth)
        applyStyle(out, start, "em", depth)
      }
      is Strikethrough -> setSpan(out, StrikethroughSpan(), start, depth)
      is Code -> {
        setSpan(out, TypefaceSpan("monospace"), start, depth)
        applyStyle(out, start, "code", depth, defaultBackground = CODE_BACKGROUND)
      }
      is FencedCodeBlock, is IndentedCodeBlock -> {
        setSpan(out, TypefaceSpan("monospace"), start, depth)
        applyStyle(out, start, "codeBlock", depth, defaultBackground = CODE_BACKGROUND)
      }
      is Link -> {
        setSpan(out, LinkSpan(node.destination), start, depth)
        applyStyle(out, start, "link", depth, defaultColor = LINK_COLOR)
      }
      is BlockQuote -> {
        // The quote stripe uses the blockquote style's colour when one is given; applyStyle then
        // sets the same colour on the text.
        setSpan(out, QuoteSpan(colorOf(styleOf("blockquote")?.get("color")) ?: QUOTE_COLOR), start, depth)
        applyStyle(out, start, "blockquote", depth)
      }
      is ListBlock -> {
        // Only lists nested inside a list item are indented; top-level lists are not.
        if (node.parent is ListItem) setSpan(out, LeadingMarginSpan.Standard(dp(LIST_INDENT_DP).roundToInt()), start, depth)
        applyStyle(out, start, "list", depth)
      }
    }
  }

  private fun listMarker(item: ListItem): String {
    // Ordered lists number their items, bullet lists use a bullet, and any other parent gives no
    // marker.
    val list = item.parent as? OrderedList ?: return if (item.parent is BulletList) "• " else ""
    // Counts the previous siblings onward from the start number: with start 3, the third item
    // gives "5. ". With no start number, counting begins at 1.
    var number = list.markerStartNumber ?: 1
    var sibling = item.previous
    while (sibling != null) {
      number++
      sibling = sibling.previous
    }
    return "$number. "
  }

  private fun styleOf(element: String): Map<String, Any?>? =
    props.style?.takeIf { it.hasKey(element) }?.getMap(element)?.toHashMap()

  private fun applyStyle(
    out: SpannableStringBuilder,
    start: Int,
    element: String?,
    depth: Int,
    defaultSize: Float? = null,
    defaultColor: Int? = null,
    defaultBackground: Int? = null,
  ) {
    val style = element?.let(::styleOf)
    (colorOf(style?.get("color")) ?: defaultColor)?.let { setSpan(out, ForegroundColorSpan(it), start, depth) }
    ((style?.get("fontSize") as? Number)?.toFloat() ?: defaultSize)?.let {
      // AbsoluteSizeSpan's int constructor takes pixels. Size 16 with font scale 1.5 becomes 24dp,
      // which is then converted to pixels for the display.
      setSpan(out, AbsoluteSizeSpan(dp(it * fontScale()).roundToInt()), start, depth)
    }
    (colorOf(style?.get("backgroundColor")) ?: defaultBackground)?.let { setSpan(out, BackgroundColorSpan(it), start, depth) }
  }

  /** The system font scale when font scaling is allowed, capped by maxFontSizeMultiplier unless it is 0. */
  private fun fontScale(): Float {
    if (!props.allowFontScaling) return 1f
    val scale = context.resources.configuration.fontScale
    // For example, scale 2.0 with multiplier 1.5 gives 1.5, and multiplier 0 leaves 2.0.
    return if (props.maxFontSizeMultiplier > 0f) min(scale, props.maxFontSizeMultiplier) else scale
  }

  private fun dp(value: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.resources.displayMetrics)

  /** Outer elements get a higher priority, so their spans apply first and inner ones override them. */
  private fun setSpan(out: SpannableStringBuilder, span: Any, start: Int, depth: Int) {
    // An element that produced no text gets no span, because setSpan rejects a zero-length
    // SPAN_EXCLUSIVE_EXCLUSIVE span.
    if (start >= out.length) return
    // Depth 0 maps to 255 and depth 1 to 254, and depths past 255 clamp to 0; the value is shifted
    // into the priority bits of the flags.
    val priority = (255 - depth).coerceAtLeast(0) shl Spanned.SPAN_PRIORITY_SHIFT
    out.setSpan(span, start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE or priority)
  }

  /**
   * A number keeps its low 32 bits, so an ARGB value sent as a large Long or Double becomes a
   * signed Int. A string goes to Color.parseColor, which throws IllegalArgumentException on an
   * unknown name.
   */
  private fun colorOf(value: Any?): Int? = when (value) {
    is Number -> value.toLong().toInt()
    is String -> Color.parseColor(value)
    else -> null
  }

  private companion object {
    val PARSER: Parser = Parser.builder()
      .extensions(listOf(StrikethroughExtension.create(), TaskListItemsExtension.create()))
      .build()
  }
}
