/*
 * Lets accessibility services see each link and each checkbox of a markdown text view as a virtual
 * child, whose id is its position among those spans ordered by start. Ids are recomputed from the
 * current text on every callback, so they follow the text as it changes. A node's label is the
 * span's text, extended to the line end for a checkbox. Its bounds cover the span on its first
 * line, and a click opens the link or toggles the checkbox through the shared CheckboxTouchHelper.
 */
package com.swmansion.enriched.markdown.accessibility

import android.graphics.Rect
import android.os.Bundle
import android.text.Spanned
import android.widget.TextView
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.customview.widget.ExploreByTouchHelper
import com.swmansion.enriched.markdown.spans.CheckboxSpan
import com.swmansion.enriched.markdown.spans.LinkSpan
import com.swmansion.enriched.markdown.utils.text.interaction.CheckboxTouchHelper
import com.swmansion.enriched.markdown.utils.text.view.spanAtPoint
import kotlin.math.max

/** Exposes each link and task-list checkbox of a markdown text view as a clickable accessibility node. */
class MarkdownAccessibilityHelper(
  private val view: TextView,
  private val checkboxTouchHelper: CheckboxTouchHelper,
) : ExploreByTouchHelper(view) {
  private val text: Spanned? get() = view.text as? Spanned

  private fun targets(): List<Any> {
    val text = text ?: return emptyList()
    return text.getSpans(0, text.length, Any::class.java)
      .filter { it is LinkSpan || it is CheckboxSpan }
      .sortedBy { text.getSpanStart(it) }
  }

  override fun getVirtualViewAt(x: Float, y: Float): Int {
    val span = view.spanAtPoint(x, y) { it is LinkSpan || it is CheckboxSpan } ?: return INVALID_ID
    // A span under the point that is not among the targets, or no span at all, maps to INVALID_ID.
    return targets().indexOf(span).takeIf { it >= 0 } ?: INVALID_ID
  }

  override fun getVisibleVirtualViews(virtualViewIds: MutableList<Int>) {
    targets().indices.forEach { virtualViewIds.add(it) }
  }

  override fun onPopulateNodeForVirtualView(virtualViewId: Int, node: AccessibilityNodeInfoCompat) {
    val text = text
    val span = targets().getOrNull(virtualViewId)
    // Even for a stale id, the node still gets text and non-empty bounds, which
    // ExploreByTouchHelper requires.
    if (text == null || span == null) {
      node.text = ""
      node.setBoundsInParent(Rect(0, 0, 1, 1))
      return
    }
    val start = text.getSpanStart(span)
    var end = text.getSpanEnd(span)
    if (span is CheckboxSpan) {
      // A checkbox is read with its item's text, up to the end of the line.
      end = text.indexOf('\n', end).takeIf { it >= 0 } ?: text.length
      node.isCheckable = true
      node.isChecked = span.checked
    }
    // A checkbox line is read as just its item text, such as "Buy milk", once the replacement
    // character and the surrounding spaces are dropped.
    node.text = text.subSequence(start, end).toString().replace("\uFFFC", "").trim()
    node.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK)
    node.setBoundsInParent(boundsOf(start, end))
  }

  override fun onPerformActionForVirtualView(virtualViewId: Int, action: Int, arguments: Bundle?): Boolean {
    if (action != AccessibilityNodeInfoCompat.ACTION_CLICK) return false
    when (val span = targets().getOrNull(virtualViewId)) {
      is LinkSpan -> span.onClick(view)
      is CheckboxSpan -> checkboxTouchHelper.toggle(span)
      else -> return false
    }
    return true
  }

  private fun boundsOf(start: Int, end: Int): Rect {
    val layout = view.layout ?: return Rect(0, 0, 1, 1)
    val line = layout.getLineForOffset(start)
    val left = layout.getPrimaryHorizontal(start).toInt() + view.totalPaddingLeft
    // A span that wraps is bounded at the right end of its first line.
    val right = if (layout.getLineForOffset(end) == line) {
      layout.getPrimaryHorizontal(end).toInt() + view.totalPaddingLeft
    } else {
      layout.getLineRight(line).toInt() + view.totalPaddingLeft
    }
    val top = layout.getLineTop(line) + view.totalPaddingTop
    // Width and height are kept at least one pixel.
    return Rect(left, top, max(right, left + 1), max(layout.getLineBottom(line) + view.totalPaddingTop, top + 1))
  }
}
