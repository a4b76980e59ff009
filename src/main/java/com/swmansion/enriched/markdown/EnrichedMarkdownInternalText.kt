package com.swmansion.enriched.markdown

import android.content.Context
import com.swmansion.enriched.markdown.accessibility.MarkdownAccessibilityHelper

/** One top-level block of an EnrichedMarkdown container; its events are the container's. */
class EnrichedMarkdownInternalText(context: Context) : BaseMarkdownTextView(context) {
  private val accessibilityHelper = MarkdownAccessibilityHelper(this, checkboxTouchHelper)

  init {
    emitSelectionChanges()
    finishSelectableSetup()
  }

  override fun getAccessibilityHelper(): MarkdownAccessibilityHelper = accessibilityHelper
}
