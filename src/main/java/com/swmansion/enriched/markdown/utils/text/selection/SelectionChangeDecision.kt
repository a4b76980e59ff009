/*
 * Pairs an action with the range it applies to, when it has one.
 */
package com.swmansion.enriched.markdown.utils.text.selection

internal data class SelectionChangeDecision(
  val action: SelectionChangeAction,
  val range: NormalizedSelectionRange? = null,
)
