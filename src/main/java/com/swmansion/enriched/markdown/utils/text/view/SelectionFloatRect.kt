/*
 * An immutable float rectangle for selection hit tests: expand and union each return a new
 * rectangle, and contains checks a point.
 */
package com.swmansion.enriched.markdown.utils.text.view

import kotlin.math.max
import kotlin.math.min

internal data class SelectionFloatRect(
  val left: Float,
  val top: Float,
  val right: Float,
  val bottom: Float,
) {
  fun expand(horizontal: Float, vertical: Float) =
    SelectionFloatRect(left - horizontal, top - vertical, right + horizontal, bottom + vertical)

  fun union(other: SelectionFloatRect) =
    SelectionFloatRect(min(left, other.left), min(top, other.top), max(right, other.right), max(bottom, other.bottom))

  /**
   * Both ranges are closed, so a point on any edge counts as inside.
   */
  fun contains(x: Float, y: Float): Boolean = x in left..right && y in top..bottom
}
