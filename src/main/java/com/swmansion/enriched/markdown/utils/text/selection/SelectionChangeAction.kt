/*
 * Outcomes that the session state hands back for the view to carry out.
 */
package com.swmansion.enriched.markdown.utils.text.selection

internal enum class SelectionChangeAction {
  AutoSelectAll,
  RestoreSelection,
  DeferSelectionEnd,
  EndSelection,
  EmitSelection,
}
