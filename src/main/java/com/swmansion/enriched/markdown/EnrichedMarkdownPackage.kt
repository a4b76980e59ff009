/*
 * Offers React Native both markdown view managers: the single-text EnrichedMarkdownText and the
 * block container EnrichedMarkdown.
 */
package com.swmansion.enriched.markdown

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class EnrichedMarkdownPackage : ReactPackage {
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    listOf(EnrichedMarkdownTextManager(), EnrichedMarkdownManager())
}
