package com.swmansion.enriched.markdown.utils.text.selection

/** A non-empty selection with start < end, both inside the text. */
internal data class NormalizedSelectionRange(
  val start: Int,
  val end: Int,
)
