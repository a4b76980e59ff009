/*
 * Holds the prop setters that both markdown views share, and each setter writes into the view's
 * MarkdownProps. Markdown, style, flags, trailing margin and font-scaling props then re-render the
 * view. Selection settings are pushed straight to the existing text views without a re-render.
 * Link preview and streaming animation are only stored; streaming takes effect on the next render.
 */
package com.swmansion.enriched.markdown

import android.view.View
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.SimpleViewManager

/** The props that both markdown components share, set on the component's view. */
abstract class MarkdownViewManager<T> : SimpleViewManager<T>() where T : View, T : MarkdownComponent {
  fun setMarkdown(view: T, value: String?) {
    view.props.markdown = value ?: ""
    view.render()
  }

  fun setMarkdownStyle(view: T, value: ReadableMap?) {
    view.props.style = value
    view.render()
  }

  fun setMd4cFlags(view: T, value: ReadableMap?) {
    // The flag is true only when the map has an underline key set to true; a null map or a missing
    // key gives false.
    view.props.underline = value?.takeIf { it.hasKey("underline") }?.getBoolean("underline") == true
    view.render()
  }

  fun setAllowTrailingMargin(view: T, value: Boolean) {
    view.props.allowTrailingMargin = value
    view.render()
  }

  fun setAllowFontScaling(view: T, value: Boolean) {
    view.props.allowFontScaling = value
    view.render()
  }

  fun setMaxFontSizeMultiplier(view: T, value: Float) {
    view.props.maxFontSizeMultiplier = value
    view.render()
  }

  fun setSelectable(view: T, value: Boolean) {
    view.props.selectable = value
    view.textViews.forEach { it.setIsSelectable(value) }
  }

  fun setEnableLinkPreview(view: T, value: Boolean) {
    view.props.enableLinkPreview = value
  }

  fun setAutoSelectAllOnFirstSelection(view: T, value: Boolean) {
    view.props.autoSelectAllOnFirstSelection = value
    view.textViews.forEach { it.setAutoSelectAllOnFirstSelection(value) }
  }

  fun setSelectionResetKey(view: T, value: String?) {
    // The first value of a key is only recorded. A later, different value, such as "a" followed by
    // "b", clears the selection in every text view (here) or selects all (below).
    if (view.props.keyChanged("selectionResetKey", value)) view.textViews.forEach { it.clearSelectionFromReact() }
  }

  fun setSelectionSelectAllKey(view: T, value: String?) {
    if (view.props.keyChanged("selectionSelectAllKey", value)) view.textViews.forEach { it.selectAllFromReact() }
  }

  fun setStreamingAnimation(view: T, value: Boolean) {
    view.props.streamingAnimation = value
  }
}
