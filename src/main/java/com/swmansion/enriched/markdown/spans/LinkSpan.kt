package com.swmansion.enriched.markdown.spans

import android.view.View
import com.facebook.react.bridge.Arguments
import com.swmansion.enriched.markdown.emitMarkdownEvent
import com.swmansion.enriched.markdown.markdownComponent

/** A markdown link: a tap sends its URL to JS, and so does a long press while link preview is on. */
class LinkSpan(val url: String) : android.text.style.ClickableSpan() {
  override fun onClick(widget: View) {
    widget.emitMarkdownEvent("onLinkPress", Arguments.createMap().apply { putString("url", url) })
  }

  fun onLongClick(widget: View) {
    if (widget.markdownComponent()?.props?.enableLinkPreview == false) return
    widget.emitMarkdownEvent("onLinkLongPress", Arguments.createMap().apply { putString("url", url) })
  }
}
