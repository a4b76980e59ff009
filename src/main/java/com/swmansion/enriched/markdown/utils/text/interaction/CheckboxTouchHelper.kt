package com.swmansion.enriched.markdown.utils.text.interaction

import android.view.MotionEvent
import android.widget.TextView
import com.facebook.react.bridge.Arguments
import com.swmansion.enriched.markdown.emitMarkdownEvent
import com.swmansion.enriched.markdown.spans.CheckboxSpan
import com.swmansion.enriched.markdown.utils.text.view.spanAtPoint

/** Takes touches on task-list checkboxes; a tap that ends on the checkbox it began on toggles it. */
class CheckboxTouchHelper(private val view: TextView) {
  private var pressedCheckbox: CheckboxSpan? = null

  fun onTouchEvent(event: MotionEvent): Boolean {
    val touched = view.spanAtPoint(event.x, event.y) { it is CheckboxSpan } as CheckboxSpan?
    return when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        pressedCheckbox = touched
        touched != null
      }
      MotionEvent.ACTION_UP -> {
        val pressed = pressedCheckbox ?: return false
        pressedCheckbox = null
        if (touched === pressed) toggle(pressed)
        true
      }
      MotionEvent.ACTION_CANCEL -> (pressedCheckbox != null).also { pressedCheckbox = null }
      else -> pressedCheckbox != null
    }
  }

  /** Flips the checkbox and tells JS which one it is and its new state. */
  fun toggle(checkbox: CheckboxSpan) {
    checkbox.checked = !checkbox.checked
    view.invalidate()
    view.emitMarkdownEvent(
      "onTaskListItemPress",
      Arguments.createMap().apply {
        putInt("index", checkbox.index)
        putBoolean("checked", checkbox.checked)
      },
    )
  }
}
