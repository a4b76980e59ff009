/*
 * Reports a selection end only after SELECTION_END_CONFIRM_DELAY_MS. A new schedule or cancel call
 * drops the pending check, so at most one check is queued.
 */
package com.swmansion.enriched.markdown.utils.text.selection

import android.os.Handler
import android.widget.TextView

internal class DeferredSelectionEnd(
  private val textView: TextView,
  private val handler: Handler,
  private val onConfirmedSelectionEnd: (rawStart: Int, rawEnd: Int) -> Unit,
) {
  private var pendingRunnable: Runnable? = null

  fun schedule(rawStart: Int, rawEnd: Int) {
    cancel()
    val runnable =
      Runnable {
        pendingRunnable = null
        // If a non-empty selection has come back during the delay, the clear was brief and no end
        // is reported.
        if (textView.getNormalizedSelectionRange() != null) {
          return@Runnable
        }
        onConfirmedSelectionEnd(rawStart, rawEnd)
      }
    pendingRunnable = runnable
    handler.postDelayed(runnable, SELECTION_END_CONFIRM_DELAY_MS)
  }

  fun cancel() {
    val runnable = pendingRunnable ?: return
    pendingRunnable = null
    handler.removeCallbacks(runnable)
  }
}
