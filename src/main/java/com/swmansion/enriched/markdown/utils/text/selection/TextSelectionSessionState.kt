/*
 * Decides, for each selection change, whether to expand to all text, put back an earlier range,
 * defer the end, end the session or just report the range. The first partial selection in a
 * session becomes select-all unless that feature is off or a link touch is active. After that, a
 * shrink is undone while the triggering touch is still down or within 180 ms. A later shrink
 * counts as a manual change. Touch callbacks and recordCurrentSelection feed this state, and reset
 * ends the session.
 */
package com.swmansion.enriched.markdown.utils.text.selection

import android.os.SystemClock

private const val AUTO_SELECT_ALL_SETTLING_WINDOW_MS = 180L

internal class TextSelectionSessionState(
  private val uptimeMillis: () -> Long = SystemClock::uptimeMillis,
) {
  /**
   * When false, partial selections are reported as they are, and collapse recovery is skipped.
   */
  var autoSelectAllOnFirstSelection: Boolean = true

  var didAutoSelectAllInSession = false
    private set

  var hasManualSelectionAdjustment = false
    private set

  /**
   * Uptime until which a shrunk select-all is reverted. A value of 0 closes the window.
   */
  private var autoSelectAllSettlingUntilMs = 0L
  private var isLinkTouchActive = false
  private var isNativeTextTouchActive = false
  private var isProtectingAutoSelectAllTouch = false
  private val selectionRecoveryState = SelectionRecoveryState(uptimeMillis)

  /**
   * The touch flags, the link flag and autoSelectAllOnFirstSelection are left as they are, so a
   * gesture still in progress keeps counting after a reset.
   */
  fun reset() {
    didAutoSelectAllInSession = false
    hasManualSelectionAdjustment = false
    autoSelectAllSettlingUntilMs = 0L
    isProtectingAutoSelectAllTouch = false
    selectionRecoveryState.clear()
  }

  /**
   * Opens the settling window but does not protect the current touch.
   */
  fun markAutoSelectAllFromReact() {
    didAutoSelectAllInSession = true
    hasManualSelectionAdjustment = false
    startAutoSelectAllSettlingWindow()
  }

  fun onTextTouchStarted() {
    isNativeTextTouchActive = true
  }

  fun onTextTouchEnded() {
    isNativeTextTouchActive = false
    isProtectingAutoSelectAllTouch = false
  }

  fun setLinkTouchActive(active: Boolean) {
    isLinkTouchActive = active
  }

  fun onDeferredSelectionEnd() {
    reset()
  }

  fun recordCurrentSelection(
    rawStart: Int,
    rawEnd: Int,
    textLength: Int,
  ) {
    // A collapsed or invalid selection clears the recovery state, so a later collapse has nothing
    // to restore.
    val range = normalizeSelectionRange(rawStart, rawEnd, textLength)

    if (range == null) {
      selectionRecoveryState.clear()
      return
    }

    selectionRecoveryState.record(range)
  }

  fun onSelectionChanged(
    rawStart: Int,
    rawEnd: Int,
    textLength: Int,
    intentionalClearReason: String?,
  ): SelectionChangeDecision {
    val range = normalizeSelectionRange(rawStart, rawEnd, textLength)

    if (range == null) {
      // For example, if 40-character text was auto-selected 100 ms ago and then collapses to 7..7
      // without an intentional reason, 0..40 is put back.
      if (didAutoSelectAllInSession && textLength > 0 && intentionalClearReason == null && shouldProtectAutoSelectAll()) {
        return SelectionChangeDecision(
          action = SelectionChangeAction.RestoreSelection,
          range = NormalizedSelectionRange(0, textLength),
        )
      }

      if (autoSelectAllOnFirstSelection && !hasManualSelectionAdjustment && intentionalClearReason == null) {
        // A collapse onto an end of a recent range restores that range. Recording it again
        // restarts its recovery window.
        val collapsedRecoveryRange = selectionRecoveryState.getCollapsedRecoveryRange(rawStart, rawEnd)
        if (collapsedRecoveryRange != null) {
          selectionRecoveryState.record(collapsedRecoveryRange)
          return SelectionChangeDecision(
            action = SelectionChangeAction.RestoreSelection,
            range = collapsedRecoveryRange,
          )
        }
      }

      // Once select-all has happened, an unintentional clear is deferred instead of ending the
      // session at once.
      if (didAutoSelectAllInSession && intentionalClearReason == null) {
        return SelectionChangeDecision(action = SelectionChangeAction.DeferSelectionEnd)
      }

      reset()

      return SelectionChangeDecision(action = SelectionChangeAction.EndSelection)
    }

    // A partial range that arrives while protection is on is widened back to the full text.
    if (didAutoSelectAllInSession && textLength > 0 && !range.isFullTextSelection(textLength) && shouldProtectAutoSelectAll()) {
      val restoreRange = NormalizedSelectionRange(start = 0, end = textLength)
      selectionRecoveryState.record(restoreRange)
      return SelectionChangeDecision(
        action = SelectionChangeAction.RestoreSelection,
        range = restoreRange,
      )
    }

    // Outside protection, a partial range counts as a manual change. This closes the settling
    // window and turns off collapse recovery.
    if (didAutoSelectAllInSession && textLength > 0 && !range.isFullTextSelection(textLength)) {
      hasManualSelectionAdjustment = true
      autoSelectAllSettlingUntilMs = 0L
    }

    if (!didAutoSelectAllInSession && textLength > 0 && !range.isFullTextSelection(textLength)) {
      if (isLinkTouchActive) {
        return SelectionChangeDecision(
          action = SelectionChangeAction.EmitSelection,
          range = range,
        )
      }

      if (!autoSelectAllOnFirstSelection) {
        return SelectionChangeDecision(
          action = SelectionChangeAction.EmitSelection,
          range = range,
        )
      }

      didAutoSelectAllInSession = true
      hasManualSelectionAdjustment = false
      // Keep protecting the auto-selection while the touch that triggered it is still down.
      isProtectingAutoSelectAllTouch = isNativeTextTouchActive
      startAutoSelectAllSettlingWindow()

      return SelectionChangeDecision(action = SelectionChangeAction.AutoSelectAll)
    }

    // Full-text selections and adjustments made after auto-selection are recorded and reported.
    selectionRecoveryState.record(range)

    // Counting a full-text first selection as auto-selected sends later partial ranges through the
    // branches above instead of to AutoSelectAll.
    if (autoSelectAllOnFirstSelection) {
      didAutoSelectAllInSession = true
    }

    return SelectionChangeDecision(
      action = SelectionChangeAction.EmitSelection,
      range = range,
    )
  }

  private fun startAutoSelectAllSettlingWindow() {
    autoSelectAllSettlingUntilMs = uptimeMillis() + AUTO_SELECT_ALL_SETTLING_WINDOW_MS
  }

  private fun isWithinAutoSelectAllSettlingWindow(): Boolean = uptimeMillis() <= autoSelectAllSettlingUntilMs

  private fun shouldProtectAutoSelectAll(): Boolean = isProtectingAutoSelectAllTouch || isWithinAutoSelectAllSettlingWindow()
}

private fun NormalizedSelectionRange.isFullTextSelection(textLength: Int): Boolean = start == 0 && end == textLength
