/*
 * Turns raw TextView selection offsets into a clamped, non-empty range and puts a range back onto
 * the view's text. It also stores, for each view, why a selection clear was requested, so the next
 * change handler can read that reason once.
 */
package com.swmansion.enriched.markdown.utils.text.selection

import android.text.Selection
import android.text.Spannable
import android.widget.TextView
import java.util.WeakHashMap
import kotlin.math.max
import kotlin.math.min

internal const val COLLAPSED_SELECTION_RECOVERY_WINDOW_MS = 500L
internal const val SELECTION_END_CONFIRM_DELAY_MS = 120L
internal const val SHORT_COLLAPSED_SELECTION_MAX_LENGTH = 2
internal const val SHORT_COLLAPSED_SELECTION_RECOVERY_WINDOW_MS = 3000L

internal fun normalizeSelectionRange(
  rawStart: Int,
  rawEnd: Int,
  textLength: Int,
): NormalizedSelectionRange? {
  if (rawStart < 0 || rawEnd < 0 || textLength <= 0) {
    return null
  }

  // For example, raw 9..3 with length 5 gives 3..5. Equal offsets return null, so a collapsed
  // cursor counts as no selection.
  val start = min(rawStart, rawEnd).coerceIn(0, textLength)
  val end = max(rawStart, rawEnd).coerceIn(start, textLength)

  if (end <= start) {
    return null
  }

  return NormalizedSelectionRange(start, end)
}

internal fun TextView.getNormalizedSelectionRange(): NormalizedSelectionRange? {
  val textLength = text?.length ?: return null

  return normalizeSelectionRange(selectionStart, selectionEnd, textLength)
}

internal fun TextView.restoreNativeTextSelection(range: NormalizedSelectionRange) {
  val buffer = text as? Spannable ?: return

  if (buffer.isEmpty()) {
    return
  }

  // Focus is requested first so that the selection shows on a view that is not focused.
  if (!isFocused) {
    requestFocus()
  }

  Selection.setSelection(
    buffer,
    range.start.coerceIn(0, buffer.length),
    range.end.coerceIn(0, buffer.length),
  )
}

/**
 * Weak keys let views that are no longer referenced drop their entry. The consume function removes
 * the entry, so each reason applies to one change only.
 */
private val intentionalSelectionClears = WeakHashMap<TextView, String>()

internal fun markIntentionalSelectionClear(
  textView: TextView,
  reason: String,
) {
  intentionalSelectionClears[textView] = reason
}

internal fun consumeIntentionalSelectionClear(textView: TextView): String? = intentionalSelectionClears.remove(textView)
