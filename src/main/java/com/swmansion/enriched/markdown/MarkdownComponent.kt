package com.swmansion.enriched.markdown

import android.view.View
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.swmansion.enriched.markdown.utils.text.selection.getNormalizedSelectionRange
import com.swmansion.enriched.markdown.utils.text.selection.normalizeSelectionRange

/** A markdown component's view: the props its manager sets, the text views that show it, and its rendering. */
interface MarkdownComponent {
  val props: MarkdownProps
  val textViews: List<BaseMarkdownTextView>

  fun render()
}

class MarkdownProps {
  var markdown = ""
  var style: ReadableMap? = null
  var underline = false
  var allowTrailingMargin = false
  var allowFontScaling = true
  var maxFontSizeMultiplier = 0f
  var selectable = false
  var autoSelectAllOnFirstSelection = true
  var enableLinkPreview = true
  var streamingAnimation = false
  private val keys = HashMap<String, String?>()

  /** Records a key prop; true when it replaces an earlier, different value. */
  fun keyChanged(name: String, value: String?): Boolean {
    val changed = keys.containsKey(name) && keys[name] != value
    keys[name] = value
    return changed
  }
}

/** The component a view belongs to: itself, or the container that holds it as a block. */
internal fun View.markdownComponent(): MarkdownComponent? = this as? MarkdownComponent ?: parent as? MarkdownComponent

/** Sends an event to JS as an event of the component's view. */
internal fun View.emitMarkdownEvent(name: String, body: WritableMap) {
  val target = markdownComponent() as? View ?: this
  (context as? ReactContext)?.getJSModule(RCTEventEmitter::class.java)?.receiveEvent(target.id, name, body)
}

internal fun BaseMarkdownTextView.emitSelectionChanges() {
  onTextSelectionChangeCallback = { start, end, isSelecting ->
    var range = start to end
    val container = markdownComponent()?.takeIf { it !== this }
    if (container != null) {
      // JS keeps one range for the container, in its whole text, where the blocks are joined: from the start of the
      // first block that holds a selection to the end of the last; with none, this block's caret, or -1 unchanged.
      var offset = 0
      var held: Pair<Int, Int>? = null
      for (block in container.textViews) {
        val own = block === this
        if (own && start >= 0) range = offset + start to offset + end
        (if (own) normalizeSelectionRange(start, end, block.text.length) else block.getNormalizedSelectionRange())
          ?.let { held = (held?.first ?: (offset + it.start)) to offset + it.end }
        offset += block.text.length + BLOCK_SEPARATOR.length
      }
      held?.let { range = it }
    }
    emitMarkdownEvent(
      "onTextSelectionChange",
      Arguments.createMap().apply {
        putInt("start", range.first)
        putInt("end", range.second)
        putBoolean("isSelecting", isSelecting)
      },
    )
  }
}
