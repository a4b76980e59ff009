/*
 * Registers the "EnrichedMarkdown" view manager, which creates the block-per-view EnrichedMarkdown
 * container. Incoming props reach the setters it inherits from MarkdownViewManager through the
 * delegate, and each setter updates the view's props.
 */
package com.swmansion.enriched.markdown

import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManagerDelegate
import com.facebook.react.viewmanagers.EnrichedMarkdownManagerDelegate
import com.facebook.react.viewmanagers.EnrichedMarkdownManagerInterface

class EnrichedMarkdownManager : MarkdownViewManager<EnrichedMarkdown>(), EnrichedMarkdownManagerInterface<EnrichedMarkdown> {
  private val delegate = EnrichedMarkdownManagerDelegate(this)

  override fun getName(): String = "EnrichedMarkdown"

  override fun createViewInstance(reactContext: ThemedReactContext): EnrichedMarkdown = EnrichedMarkdown(reactContext)

  override fun getDelegate(): ViewManagerDelegate<EnrichedMarkdown> = delegate
}
