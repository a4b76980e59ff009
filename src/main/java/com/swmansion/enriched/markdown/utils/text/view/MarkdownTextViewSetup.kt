package com.swmansion.enriched.markdown.utils.text.view

import android.text.Selection
import android.text.Spannable
import android.view.MotionEvent
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.ViewCompat
import com.facebook.react.uimanager.events.NativeGestureUtil
import com.swmansion.enriched.markdown.accessibility.MarkdownAccessibilityHelper
import com.swmansion.enriched.markdown.utils.text.selection.getNormalizedSelectionRange
import com.swmansion.enriched.markdown.utils.text.selection.markIntentionalSelectionClear

/**
 * Links get the long-press movement method, links and checkboxes the accessibility helper, and the
 * view's selection is dismissed by a tap outside it.
 */
internal fun setupAsMarkdownTextView(view: AppCompatTextView, helper: MarkdownAccessibilityHelper) {
  view.movementMethod = LinkLongPressMovementMethod.createInstance()
  ViewCompat.setAccessibilityDelegate(view, helper)
  TextSelectionOutsideTapDismissal.register(view)
}

/** setTextIsSelectable replaces the movement method, so the link movement method is put back. */
internal fun applySelectableState(view: TextView, selectable: Boolean) {
  val linkMovementMethod = view.movementMethod as? LinkLongPressMovementMethod
  view.setTextIsSelectable(selectable)
  linkMovementMethod?.let { view.movementMethod = it }
}

/** Removes the selection as an intentional clear, so the selection session does not restore it. */
internal fun clearNativeTextSelection(view: TextView) {
  val text = view.text as? Spannable ?: return
  if (view.selectionStart < 0) return
  markIntentionalSelectionClear(view, "clear")
  Selection.removeSelection(text)
}

internal fun selectAllNativeText(view: TextView) {
  val text = view.text as? Spannable ?: return
  if (!view.isFocused) view.requestFocus()
  Selection.selectAll(text)
}

/** While a touch works on an active selection the parent may not intercept it; up or cancel releases it. */
internal fun updateParentInterceptForTextSelection(view: TextView, event: MotionEvent) {
  when (event.actionMasked) {
    MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE ->
      if (view.getNormalizedSelectionRange() != null) view.parent?.requestDisallowInterceptTouchEvent(true)
    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> view.parent?.requestDisallowInterceptTouchEvent(false)
  }
}

/** Tells the host's JS touch handling that the native view took this gesture, so JS sees no press. */
internal fun cancelJSTouchForCheckboxTap(view: TextView, event: MotionEvent) {
  NativeGestureUtil.notifyNativeGestureStarted(view, event)
}

/** The first span at a touch point that [accept] takes, or null outside the text's lines. */
internal fun TextView.spanAtPoint(x: Float, y: Float, accept: (Any) -> Boolean): Any? {
  val layout = layout ?: return null
  val text = text as? Spannable ?: return null
  val localX = x - totalPaddingLeft + scrollX
  val localY = y - totalPaddingTop + scrollY
  val line = layout.getLineForVertical(localY.toInt())
  if (localX < layout.getLineLeft(line) || localX > layout.getLineRight(line) || localY > layout.getLineBottom(line)) {
    return null
  }
  val offset = layout.getOffsetForHorizontal(line, localX)
  return text.getSpans(offset, offset, Any::class.java).firstOrNull(accept)
}
