/*
 * Decides whether a screen-space touch falls within a padded area around a TextView's current
 * selection. The selection highlight bounds and a zero-width caret line at each end are moved into
 * view-local coordinates by adding padding and subtracting scroll. Each is grown by the insets and
 * all are merged into one rectangle. The raw touch point is shifted by the view's on-screen origin
 * before the containment test.
 */
package com.swmansion.enriched.markdown.utils.text.view

import android.graphics.Path
import android.graphics.RectF
import android.text.Layout
import android.widget.TextView

/**
 * Null inputs are dropped before expanding, so any subset of the three rectangles works; the
 * result is null only when all three are null.
 */
internal fun unionExpandedSelectionRects(
  selectionBounds: SelectionFloatRect?,
  startCaret: SelectionFloatRect?,
  endCaret: SelectionFloatRect?,
  horizontalInset: Float,
  verticalInset: Float,
): SelectionFloatRect? =
  listOfNotNull(selectionBounds, startCaret, endCaret)
    .map { it.expand(horizontalInset, verticalInset) }
    .reduceOrNull { acc, rect -> acc.union(rect) }

internal fun TextView.isPointInsideExpandedSelectionTouchArea(
  selectionStart: Int,
  selectionEnd: Int,
  rawX: Float,
  rawY: Float,
  horizontalInset: Float,
  verticalInset: Float,
): Boolean {
  val layout = this.layout ?: return false
  val text = this.text ?: return false
  val textLength = text.length

  // An empty or inverted selection, or empty text, never counts as a hit.
  if (selectionStart < 0 || selectionEnd <= selectionStart || textLength <= 0) {
    return false
  }

  // rawX and rawY are screen coordinates, so subtracting the view's on-screen origin puts the
  // point in the same view-local space as the rectangles built below.
  val location = IntArray(2)
  getLocationOnScreen(location)
  val localX = rawX - location[0]
  val localY = rawY - location[1]

  // Clamping keeps stale offsets inside the current text: start 5 and end 20 on 12 characters
  // gives 5..12, while start 15 gives 12..12 and returns false.
  val clampedStart = selectionStart.coerceIn(0, textLength)
  val clampedEnd = selectionEnd.coerceIn(clampedStart, textLength)
  if (clampedEnd <= clampedStart) {
    return false
  }

  val largestRect = unionExpandedSelectionRects(
    selectionBounds = selectionPathBounds(
      layout,
      clampedStart,
      clampedEnd,
      totalPaddingLeft,
      totalPaddingTop,
      scrollX,
      scrollY,
    ),
    startCaret = caretTouchRect(
      layout,
      clampedStart,
      textLength,
      totalPaddingLeft,
      totalPaddingTop,
      scrollX,
      scrollY,
    ),
    endCaret = caretTouchRect(
      layout,
      clampedEnd,
      textLength,
      totalPaddingLeft,
      totalPaddingTop,
      scrollX,
      scrollY,
    ),
    horizontalInset = horizontalInset,
    verticalInset = verticalInset,
  )

  return largestRect?.contains(localX, localY) == true
}

private fun selectionPathBounds(
  layout: Layout,
  start: Int,
  end: Int,
  totalPaddingLeft: Int,
  totalPaddingTop: Int,
  scrollX: Int,
  scrollY: Int,
): SelectionFloatRect? {
  // The path is in layout coordinates; an empty path yields null, leaving the two caret rectangles
  // to decide the hit.
  val path = Path()
  layout.getSelectionPath(start, end, path)
  val bounds = RectF()
  @Suppress("DEPRECATION")
  path.computeBounds(bounds, true)
  if (bounds.isEmpty) {
    return null
  }

  return SelectionFloatRect(
    left = bounds.left + totalPaddingLeft - scrollX,
    top = bounds.top + totalPaddingTop - scrollY,
    right = bounds.right + totalPaddingLeft - scrollX,
    bottom = bounds.bottom + totalPaddingTop - scrollY,
  )
}

private fun caretTouchRect(
  layout: Layout,
  offset: Int,
  textLength: Int,
  totalPaddingLeft: Int,
  totalPaddingTop: Int,
  scrollX: Int,
  scrollY: Int,
): SelectionFloatRect? {
  if (textLength <= 0) {
    return null
  }

  val clampedOffset = offset.coerceIn(0, textLength)
  // The line lookup is capped at the last character, so offset 12 on a 12-character text uses the
  // line of offset 11, while x still uses offset 12.
  val line = layout.getLineForOffset(minOf(clampedOffset, textLength - 1))
  val x = layout.getPrimaryHorizontal(clampedOffset) + totalPaddingLeft - scrollX
  val top = layout.getLineTop(line).toFloat() + totalPaddingTop - scrollY
  val bottom = layout.getLineBottom(line).toFloat() + totalPaddingTop - scrollY

  // Zero width, spanning the full line height; only the horizontal inset gives it a touchable
  // width.
  return SelectionFloatRect(x, top, x, bottom)
}
