/*
 * Clears text selections when the user taps outside them. While attached, each registered view
 * holds a reference count on its Activity's window. The first reference replaces the window
 * callback with a dynamic proxy that forwards every call to the original callback. Around
 * dispatchTouchEvent, the proxy snapshots selections on ACTION_DOWN before dispatch and judges
 * moves and the final UP after dispatch. The last reference restores the original callback, but
 * only if the proxy is still installed. Weak maps keyed by views and windows avoid holding either
 * alive.
 */
package com.swmansion.enriched.markdown.utils.text.view

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.MotionEvent
import android.view.View
import android.view.Window
import androidx.appcompat.widget.AppCompatTextView
import com.swmansion.enriched.markdown.EnrichedMarkdownInternalText
import com.swmansion.enriched.markdown.EnrichedMarkdownText
import com.swmansion.enriched.markdown.utils.text.selection.getNormalizedSelectionRange
import java.lang.ref.WeakReference
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.WeakHashMap

/**
 * Finger travel beyond this many dp between DOWN and UP means the gesture is no longer a tap.
 */
private const val OUTSIDE_TAP_MAX_MOVE_DP = 10f
private const val SELECTION_TOUCH_SLOP_DP = 8f
private const val SELECTION_HANDLE_TOUCH_SLOP_DP = 40f

internal object TextSelectionOutsideTapDismissal {
  /**
   * Used as a weak set of views; the value carries nothing.
   */
  private val registeredViews = WeakHashMap<AppCompatTextView, Unit>()
  private val viewWindows = WeakHashMap<AppCompatTextView, Window>()
  private val windowStates = WeakHashMap<Window, WindowCallbackState>()

  /**
   * Registering twice is a no-op, so the attach listener is added only once per view.
   */
  fun register(textView: AppCompatTextView) {
    if (registeredViews.containsKey(textView)) {
      return
    }

    registeredViews[textView] = Unit
    textView.addOnAttachStateChangeListener(
      object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(view: View) {
          attach(textView)
        }

        override fun onViewDetachedFromWindow(view: View) {
          detach(textView)
        }
      },
    )

    // A view that is already attached gets no attach callback for its current window, so it is
    // attached right away.
    if (textView.isAttachedToWindow) {
      attach(textView)
    }
  }

  private fun attach(textView: AppCompatTextView) {
    val activity = findActivity(textView.context) ?: return
    val window = activity.window ?: return
    val previousWindow = viewWindows[textView]
    // A repeated attach to the same window is not counted twice; moving to another window releases
    // the old window's count first.
    if (previousWindow === window) {
      return
    }

    if (previousWindow != null) {
      decrementWindow(previousWindow)
    }

    viewWindows[textView] = window
    incrementWindow(window)
  }

  private fun detach(textView: AppCompatTextView) {
    val window = viewWindows.remove(textView) ?: return
    decrementWindow(window)
  }

  private fun incrementWindow(window: Window) {
    val existingState = windowStates[window]
    if (existingState != null) {
      existingState.refCount++
      return
    }

    // The proxy is created once per window, and its state starts with refCount 1 for this first
    // view.
    val originalCallback = window.callback!!
    val state = WindowCallbackState(originalCallback = originalCallback)
    val proxyCallback = Proxy.newProxyInstance(
      Window.Callback::class.java.classLoader,
      arrayOf(Window.Callback::class.java),
      OutsideTapInvocationHandler(window, state),
    ) as Window.Callback

    state.proxyCallback = proxyCallback
    windowStates[window] = state
    window.callback = proxyCallback
  }

  private fun decrementWindow(window: Window) {
    val state = windowStates[window] ?: return
    state.refCount--
    if (state.refCount > 0) {
      return
    }

    // If the callback was replaced again after the proxy went in, that newer callback is left in
    // place; only the bookkeeping is dropped.
    if (window.callback === state.proxyCallback) {
      window.callback = state.originalCallback
    }
    windowStates.remove(window)
  }

  private class OutsideTapInvocationHandler(
    private val window: Window,
    private val state: WindowCallbackState,
  ) : InvocationHandler {
    override fun invoke(
      proxy: Any,
      method: Method,
      args: Array<out Any?>?,
    ): Any? {
      // Reflection passes null args for methods without parameters.
      val safeArgs = args ?: emptyArray()
      return try {
        val event = safeArgs.getOrNull(0) as? MotionEvent
        // This runs before dispatch, so the snapshot reflects the selection as it stood before any
        // view handled the DOWN.
        if (method.name == "dispatchTouchEvent" && event != null) {
          handleWindowTouchBeforeDispatch(window, state, event)
        }

        // Method.invoke wraps anything the callback throws in InvocationTargetException; the catch
        // below rethrows the original exception.
        val result = method.invoke(state.originalCallback, *safeArgs)
        if (method.name == "dispatchTouchEvent" && event != null) {
          handleWindowTouchAfterDispatch(window, state, event)
        }
        result
      } catch (error: InvocationTargetException) {
        throw error.targetException
      }
    }
  }

  private fun handleWindowTouchBeforeDispatch(
    window: Window,
    state: WindowCallbackState,
    event: MotionEvent,
  ) {
    if (event.actionMasked != MotionEvent.ACTION_DOWN) {
      return
    }

    // Every DOWN overwrites earlier tracking, so a tap is a candidate only if it began while some
    // view in this window had a selection.
    state.selectionSnapshots =
      activeSelectionViews(window).mapNotNull { textView ->
        selectionSnapshot(textView)
      }
    state.tapStartedWithSelection = state.selectionSnapshots.isNotEmpty()
    state.isTapCandidate = state.tapStartedWithSelection
    state.downRawX = event.rawX
    state.downRawY = event.rawY
  }

  private fun handleWindowTouchAfterDispatch(
    window: Window,
    state: WindowCallbackState,
    event: MotionEvent,
  ) {
    when (event.actionMasked) {
      MotionEvent.ACTION_MOVE -> {
        if (!state.isTapCandidate) {
          return
        }

        // The slop is converted from dp to px and compared squared, which avoids a square root. At
        // density 2.5 it is 25 px, so a move of (15, 20), length 25, still counts as a tap because
        // 625 is not greater than 625.
        val touchSlop = OUTSIDE_TAP_MAX_MOVE_DP * window.decorView.resources.displayMetrics.density
        val deltaX = event.rawX - state.downRawX
        val deltaY = event.rawY - state.downRawY
        if (deltaX * deltaX + deltaY * deltaY > touchSlop * touchSlop) {
          state.isTapCandidate = false
        }
      }
      MotionEvent.ACTION_CANCEL -> {
        state.resetTapTracking()
      }
      MotionEvent.ACTION_UP -> {
        if (!state.tapStartedWithSelection || !state.isTapCandidate) {
          state.resetTapTracking()
          return
        }

        val rawX = event.rawX
        val rawY = event.rawY
        // A tap inside any padded snapshotted selection keeps every selection.
        if (state.selectionSnapshots.any { it.containsRawPoint(rawX, rawY) }) {
          state.resetTapTracking()
          return
        }

        // If no registered view still reports a selection after dispatch, the views captured at
        // DOWN are cleared instead.
        val activeSelectionViews = activeSelectionViews(window).ifEmpty {
          state.selectionSnapshots.mapNotNull { snapshot -> snapshot.textView.get() }
        }
        activeSelectionViews.forEach { clearSelectionFromOutsideTap(it) }
        state.resetTapTracking()
      }
    }
  }

  /**
   * Only attached views tracked for this exact window that currently hold a selection are
   * included.
   */
  private fun activeSelectionViews(window: Window): List<AppCompatTextView> =
    registeredViews.keys
      .filter { textView ->
        textView.isAttachedToWindow && viewWindows[textView] === window && hasActiveSelection(textView)
      }.toList()

  private fun hasActiveSelection(textView: AppCompatTextView): Boolean = textView.getNormalizedSelectionRange() != null

  /**
   * The two markdown view types clear through their own method; any other view goes through
   * clearNativeTextSelection.
   */
  private fun clearSelectionFromOutsideTap(textView: AppCompatTextView) {
    when (textView) {
      is EnrichedMarkdownText -> textView.clearSelectionFromReact()
      is EnrichedMarkdownInternalText -> textView.clearSelectionFromReact()
      else -> clearNativeTextSelection(textView)
    }
  }

  private fun selectionSnapshot(textView: AppCompatTextView): SelectionSnapshot? {
    val selectionRange = textView.getNormalizedSelectionRange() ?: return null
    return SelectionSnapshot(
      textView = textView,
      start = selectionRange.start,
      end = selectionRange.end,
    )
  }

  private fun containsSelectionRawPoint(
    textView: AppCompatTextView,
    selectionStart: Int,
    selectionEnd: Int,
    rawX: Float,
    rawY: Float,
  ): Boolean {
    // With these constants, handleTouchSlop always exceeds touchSlop, so both insets end up equal;
    // at density 2 that is 80 px each way.
    val touchSlop = SELECTION_TOUCH_SLOP_DP * textView.resources.displayMetrics.density

    // Wider slop so touches on the selection handles still count as inside the selection.
    val handleTouchSlop = SELECTION_HANDLE_TOUCH_SLOP_DP * textView.resources.displayMetrics.density
    return textView.isPointInsideExpandedSelectionTouchArea(
      selectionStart = selectionStart,
      selectionEnd = selectionEnd,
      rawX = rawX,
      rawY = rawY,
      horizontalInset = handleTouchSlop,
      verticalInset = maxOf(touchSlop, handleTouchSlop),
    )
  }

  /**
   * Walks the ContextWrapper chain through baseContext until an Activity is found; otherwise it
   * returns null.
   */
  private fun findActivity(context: Context): Activity? =
    when (context) {
      is Activity -> context
      is ContextWrapper -> findActivity(context.baseContext)
      else -> null
    }

  /**
   * Per-window state shared by the proxy handler and the reference counting; the tap fields
   * describe a single gesture at a time.
   */
  private class WindowCallbackState(
    val originalCallback: Window.Callback,
    var refCount: Int = 1,
    var proxyCallback: Window.Callback? = null,
    var selectionSnapshots: List<SelectionSnapshot> = emptyList(),
    var tapStartedWithSelection: Boolean = false,
    var isTapCandidate: Boolean = false,
    var downRawX: Float = 0f,
    var downRawY: Float = 0f,
  ) {
    /**
     * Returns to idle, so that the next gesture starts only from a fresh DOWN.
     */
    fun resetTapTracking() {
      selectionSnapshots = emptyList()
      tapStartedWithSelection = false
      isTapCandidate = false
      downRawX = 0f
      downRawY = 0f
    }
  }

  /**
   * Offsets are fixed at DOWN time, and the view is held weakly so a pending gesture does not keep
   * it alive.
   */
  private class SelectionSnapshot(
    textView: AppCompatTextView,
    val start: Int,
    val end: Int,
  ) {
    val textView = WeakReference(textView)

    fun containsRawPoint(
      rawX: Float,
      rawY: Float,
    ): Boolean {
      // A view that has been garbage-collected never contains the point.
      val currentTextView = textView.get() ?: return false
      return containsSelectionRawPoint(
        textView = currentTextView,
        selectionStart = start,
        selectionEnd = end,
        rawX = rawX,
        rawY = rawY,
      )
    }
  }
}
