/*
 * Keeps the last non-empty selection and the time it was recorded. A collapse onto either end of
 * that range soon afterward can then be undone by returning the range.
 */
package com.swmansion.enriched.markdown.utils.text.selection

import android.os.SystemClock

internal class SelectionRecoveryState(
  private val uptimeMillis: () -> Long = SystemClock::uptimeMillis,
) {
  private var lastChangedAtMs = 0L
  private var lastRange: NormalizedSelectionRange? = null

  fun record(range: NormalizedSelectionRange) {
    lastRange = range
    lastChangedAtMs = uptimeMillis()
  }

  fun clear() {
    lastRange = null
    lastChangedAtMs = 0L
  }

  fun getCollapsedRecoveryRange(
    rawStart: Int,
    rawEnd: Int,
  ): NormalizedSelectionRange? {
    if (rawStart < 0 || rawStart != rawEnd) {
      return null
    }

    val range = lastRange ?: return null

    if (rawStart != range.start && rawStart != range.end) {
      return null
    }

    // Ranges of at most two characters get 3000 ms and longer ones get 500 ms. For example, a
    // range of 4..6 recorded at 1000 can be recovered until 4000.
    val recoveryWindowMs =
      if ((range.end - range.start) <= SHORT_COLLAPSED_SELECTION_MAX_LENGTH) {
        SHORT_COLLAPSED_SELECTION_RECOVERY_WINDOW_MS
      } else {
        COLLAPSED_SELECTION_RECOVERY_WINDOW_MS
      }

    if (uptimeMillis() - lastChangedAtMs > recoveryWindowMs) {
      return null
    }

    return range
  }
}
