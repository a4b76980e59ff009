/*
 * Registers the "EnrichedMarkdownText" view manager, which creates single-text
 * EnrichedMarkdownText views. Its delegate routes incoming props to the shared setters of
 * MarkdownViewManager, which update the props and re-render where needed.
 */
package com.swmansion.enriched.markdown

import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManagerDelegate
import com.facebook.react.viewmanagers.EnrichedMarkdownTextManagerDelegate
import com.facebook.react.viewmanagers.EnrichedMarkdownTextManagerInterface

class EnrichedMarkdownTextManager : MarkdownViewManager<EnrichedMarkdownText>(), EnrichedMarkdownTextManagerInterface<EnrichedMarkdownText> {
  private val delegate = EnrichedMarkdownTextManagerDelegate(this)

  override fun getName(): String = "EnrichedMarkdownText"

  override fun createViewInstance(reactContext: ThemedReactContext): EnrichedMarkdownText = EnrichedMarkdownText(reactContext)

  override fun getDelegate(): ViewManagerDelegate<EnrichedMarkdownText> = delegate
}
