/*
 * Turns touches on a TextView's link spans into tap and long-press callbacks. ACTION_DOWN finds
 * the LinkSpan under the finger and posts a delayed long-press runnable on the main-thread
 * handler. Moving past touch slop, ACTION_UP or ACTION_CANCEL removes that runnable. ACTION_UP
 * clicks the span only after a short release on the same span with no long press fired. The
 * per-gesture fields are reset on up and cancel, and isLinkTouchActive exposes whether a link
 * gesture is in progress.
 */
package com.swmansion.enriched.markdown.utils.text.view

import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.TextView
import com.swmansion.enriched.markdown.spans.LinkSpan
import kotlin.math.abs

class LinkLongPressMovementMethod : LinkMovementMethod() {
  companion object {
    /**
     * A press held longer than this is never a click, even when the long-press timeout has not yet
     * passed.
     */
    private const val LINK_TAP_MAX_PRESS_DURATION_MS = 300L

    @JvmStatic
    fun createInstance(): LinkLongPressMovementMethod = LinkLongPressMovementMethod()
  }

  private val handler = Handler(Looper.getMainLooper())
  private var longPressRunnable: Runnable? = null
  /**
   * Reused on every event instead of allocating a new rect per touch.
   */
  private val touchedLineBounds = RectF()
  private var spanUnderTouchOnActionDown: LinkSpan? = null
  private var wasLongPressDispatched = false
  private var startX = 0f
  private var startY = 0f
  var isLinkTouchActive: Boolean = false
    private set

  override fun onTouchEvent(
    widget: TextView,
    buffer: Spannable,
    event: MotionEvent,
  ): Boolean {
    val touchedSpan = findLinkSpanUnderTouch(widget, buffer, event)
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        spanUnderTouchOnActionDown = touchedSpan
        wasLongPressDispatched = false
        startX = event.x
        startY = event.y

        if (touchedSpan != null) {
          isLinkTouchActive = true
          // Cancels the view's own long-press check so only the runnable posted here reacts to
          // holding the link.
          widget.cancelLongPress()
          scheduleLongPress(widget, touchedSpan)
          return true
        }
        return false
      }

      MotionEvent.ACTION_MOVE -> {
        // Gestures that did not start on a link are left to the view.
        if (spanUnderTouchOnActionDown == null) return false
        val slop = ViewConfiguration.get(widget.context).scaledTouchSlop
        val dx = abs(event.x - startX)
        val dy = abs(event.y - startY)
        // With a scaledTouchSlop of 8, drifting 10 px in either axis drops the link gesture and
        // hands the touch back.
        if (dx > slop || dy > slop) {
          cancelPendingLongPress()
          spanUnderTouchOnActionDown = null
          isLinkTouchActive = false
          // Lets the parent, such as a scrolling container, intercept the rest of the gesture
          // again.
          widget.parent?.requestDisallowInterceptTouchEvent(false)
          return false
        }
        return true
      }

      MotionEvent.ACTION_UP -> {
        val wasLinkTouchActive = isLinkTouchActive
        val startedSpan = spanUnderTouchOnActionDown
        // If the finger goes down at 1000 ms and up at 1250 ms, this gives 250, which is within
        // the 300 ms tap limit.
        val pressDurationMs = event.eventTime - event.downTime
        // A click fires only for a short tap released on the same link without a prior long press
        val canClick =
          startedSpan != null &&
            !wasLongPressDispatched &&
            touchedSpan === startedSpan &&
            pressDurationMs <= LINK_TAP_MAX_PRESS_DURATION_MS

        cancelPendingLongPress()
        spanUnderTouchOnActionDown = null
        wasLongPressDispatched = false
        isLinkTouchActive = false

        if (canClick && startedSpan != null) {
          startedSpan.onClick(widget)
        }
        // After a slop cancel this is already false, so the up event is not claimed.
        return wasLinkTouchActive
      }

      MotionEvent.ACTION_CANCEL -> {
        cancelPendingLongPress()
        spanUnderTouchOnActionDown = null
        wasLongPressDispatched = false
        isLinkTouchActive = false
        return false
      }
    }

    return false
  }

  private fun scheduleLongPress(
    widget: TextView,
    span: LinkSpan,
  ) {
    cancelPendingLongPress()

    val runnable =
      Runnable {
        // Cleared first, so a later cancel does not try to remove a callback that has already run.
        longPressRunnable = null
        wasLongPressDispatched = true
        widget.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        widget.cancelLongPress()
        span.onLongClick(widget)
      }
    longPressRunnable = runnable
    handler.postDelayed(runnable, ViewConfiguration.getLongPressTimeout().toLong())
  }

  private fun cancelPendingLongPress() {
    longPressRunnable?.let(handler::removeCallbacks)
    longPressRunnable = null
  }

  private fun findLinkSpanUnderTouch(
    widget: TextView,
    text: Spannable,
    event: MotionEvent,
  ): LinkSpan? {
    val layout = widget.layout ?: return null

    // Moves view coordinates into layout coordinates by removing padding and adding the scroll
    // offset.
    val x = event.x - widget.totalPaddingLeft + widget.scrollX
    val y = event.y - widget.totalPaddingTop + widget.scrollY
    val line = layout.getLineForVertical(y.toInt())

    touchedLineBounds.set(
      layout.getLineLeft(line),
      layout.getLineTop(line).toFloat(),
      layout.getLineLeft(line) + layout.getLineWidth(line),
      layout.getLineBottom(line).toFloat(),
    )

    // Rejects touches beside the text, such as the blank space after a short line, where
    // getOffsetForHorizontal would still return the nearest character.
    if (!touchedLineBounds.contains(x, y)) return null

    val offset = layout.getOffsetForHorizontal(line, x)
    val span =
      text.getSpans(offset, offset, LinkSpan::class.java).firstOrNull()
        ?: return null

    val spanStart = text.getSpanStart(span)
    val spanEnd = text.getSpanEnd(span)
    return if (offset in spanStart..spanEnd) span else null
  }
}
