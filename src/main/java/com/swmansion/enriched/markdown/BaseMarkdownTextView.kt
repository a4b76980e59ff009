/*
 * Base for read-only text views that keeps a selection session, reports selection ranges to a
 * callback, routes checkbox taps and keeps the soft keyboard closed. Touch events mark the start
 * and end of a text touch and the link-touch state on TextSelectionSessionState.
 * onSelectionChanged then asks that state for a SelectionChangeAction and restores, defers, ends,
 * auto-selects or emits. DeferredSelectionEnd reports an ended selection later through mainHandler
 * unless a newer decision cancels it. Subclasses supply the accessibility helper and call
 * finishSelectableSetup.
 */
package com.swmansion.enriched.markdown

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.widget.AppCompatTextView

import com.swmansion.enriched.markdown.accessibility.MarkdownAccessibilityHelper
import com.swmansion.enriched.markdown.utils.text.interaction.CheckboxTouchHelper
import com.swmansion.enriched.markdown.utils.text.selection.DeferredSelectionEnd
import com.swmansion.enriched.markdown.utils.text.selection.SelectionChangeAction
import com.swmansion.enriched.markdown.utils.text.selection.consumeIntentionalSelectionClear
import com.swmansion.enriched.markdown.utils.text.selection.normalizeSelectionRange
import com.swmansion.enriched.markdown.utils.text.selection.restoreNativeTextSelection
import com.swmansion.enriched.markdown.utils.text.selection.TextSelectionSessionState
import com.swmansion.enriched.markdown.utils.text.view.cancelJSTouchForCheckboxTap
import com.swmansion.enriched.markdown.utils.text.view.LinkLongPressMovementMethod
import com.swmansion.enriched.markdown.utils.text.view.applySelectableState
import com.swmansion.enriched.markdown.utils.text.view.clearNativeTextSelection
import com.swmansion.enriched.markdown.utils.text.view.selectAllNativeText
import com.swmansion.enriched.markdown.utils.text.view.setupAsMarkdownTextView
import com.swmansion.enriched.markdown.utils.text.view.updateParentInterceptForTextSelection

/**
 * Base read-only markdown text view that handles text selection, checkbox taps
 * and keyboard suppression.
 */
abstract class BaseMarkdownTextView
  @JvmOverloads
  constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
  ) : AppCompatTextView(context, attrs, defStyleAttr) {
    // Set only around the synchronous select-all in the AutoSelectAll branch, so the nested
    // onSelectionChanged calls it triggers return early.
    protected var isAutoSelectingNow = false

    // Main-looper handler shared with DeferredSelectionEnd; onFocusChanged also uses it to hide
    // the keyboard again.
    protected val mainHandler = Handler(Looper.getMainLooper())

    protected abstract fun getAccessibilityHelper(): MarkdownAccessibilityHelper

    // Together with the null InputConnection below, this keeps an input method from treating the
    // view as editable.
    override fun onCheckIsTextEditor(): Boolean = false

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? = null

    /**
     * Applies the selectable state. Clears any existing selection when turning off,
     * so a stale highlight is not kept alive.
     */
    fun setIsSelectable(selectable: Boolean) {
      // When turning selection off, the pending deferred end and the session state are dropped
      // before the native state changes.
      if (!selectable) {
        deferredSelectionEnd.cancel()
        selectionSessionState.reset()
      }
      applySelectableState(this, selectable)
    }

    // The value is only stored on the session state and takes effect through the decisions that
    // state returns in onSelectionChanged.
    fun setAutoSelectAllOnFirstSelection(enabled: Boolean) {
      selectionSessionState.autoSelectAllOnFirstSelection = enabled
    }

    /**
     * Clears the native text selection and resets the selection session.
     */
    fun clearSelectionFromReact() {
      deferredSelectionEnd.cancel()
      selectionSessionState.reset()
      clearNativeTextSelection(this)
    }

    fun selectAllFromReact() {
      deferredSelectionEnd.cancel()
      // The session is marked before the native select-all, so the onSelectionChanged it triggers
      // is judged against a select-all requested from React.
      selectionSessionState.markAutoSelectAllFromReact()
      selectAllNativeText(this)
      emitCurrentSelectionChange()
    }

    /**
     * Final setup of this view as a markdown text view, using its accessibility helper.
     */
    protected fun finishSelectableSetup() {
      setupAsMarkdownTextView(this, getAccessibilityHelper())
    }

    override fun onFocusChanged(
      gainFocus: Boolean,
      direction: Int,
      previouslyFocusedRect: Rect?,
    ) {
      super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
      // Markdown text is read-only, but the view may still receive input focus.
      // Suppress the IME so tapping/selecting markdown does not open the keyboard.
      if (gainFocus) {
        // Hides the keyboard now and once more after queued messages run; the posted check skips
        // the second hide if focus was lost meanwhile.
        hideSoftKeyboard()
        mainHandler.post {
          if (isFocused) hideSoftKeyboard()
        }
      }
    }

    private fun hideSoftKeyboard() {
      // A detached view has no window token, so there is nothing to hide.
      val token = windowToken ?: return
      val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
      imm?.hideSoftInputFromWindow(token, 0)
    }

    protected val checkboxTouchHelper = CheckboxTouchHelper(this)

    // True when ACTION_DOWN found a non-empty selection, for example start 3 and end 7; a
    // collapsed 5..5 or a -1 start gives false.
    private var touchDownHadSelection = false
    // Stays true from the drag that hands off the gesture until that gesture's ACTION_UP or
    // ACTION_CANCEL.
    private var yieldedTouchToParent = false
    private var touchDownX = 0f
    private var touchDownY = 0f
    internal val selectionSessionState = TextSelectionSessionState()
    // Runs after the deferral: the session records the end first, then the callback gets the range
    // with false.
    internal val deferredSelectionEnd = DeferredSelectionEnd(this, mainHandler) { start, end ->
      selectionSessionState.onDeferredSelectionEnd()
      onTextSelectionChangeCallback?.invoke(start, end, false)
    }
    // Receives start, end and a flag that is true only when a normalized range is reported.
    var onTextSelectionChangeCallback: ((Int, Int, Boolean) -> Unit)? = null

    override fun onTouchEvent(event: MotionEvent): Boolean {
      // Each new gesture resets the per-gesture fields here, before any other branch reads them.
      if (event.actionMasked == MotionEvent.ACTION_DOWN) {
        selectionSessionState.onTextTouchStarted()
        touchDownX = event.x
        touchDownY = event.y
        yieldedTouchToParent = false
        touchDownHadSelection = selectionStart >= 0 && selectionEnd > selectionStart
      }

      // After a hand-off, every event returns false. UP and CANCEL still reach super so the base
      // view finishes the gesture, and the session touch is ended.
      if (yieldedTouchToParent) {
        if (event.actionMasked == MotionEvent.ACTION_UP ||
          event.actionMasked == MotionEvent.ACTION_CANCEL
        ) {
          updateParentInterceptForTextSelection(this, event)
          super.onTouchEvent(event)
          yieldedTouchToParent = false
          touchDownHadSelection = false
          finishTextSelectionTouchIfNeeded(event)
        }
        return false
      }

      // Dragging past the touch slop with an existing selection hands the gesture to the parent.
      if (touchDownHadSelection && event.actionMasked == MotionEvent.ACTION_MOVE) {
        val touchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
        val dx = Math.abs(event.x - touchDownX)
        val dy = Math.abs(event.y - touchDownY)

        if (dx > touchSlop || dy > touchSlop) {
          // The base view gets a copied event turned into ACTION_CANCEL so it stops handling this
          // gesture; the copy comes from obtain and is recycled after use.
          val cancel = MotionEvent.obtain(event)
          cancel.action = MotionEvent.ACTION_CANCEL
          super.onTouchEvent(cancel)
          cancel.recycle()
          // Lets the parent intercept the rest of the drag.
          parent?.requestDisallowInterceptTouchEvent(false)
          yieldedTouchToParent = true
          selectionSessionState.onTextTouchEnded()
          return false
        }
      }

      updateParentInterceptForTextSelection(this, event)

      // The checkbox helper gets the event before the base view; when it claims a DOWN, the JS
      // touch for that tap is cancelled.
      if (checkboxTouchHelper.onTouchEvent(event)) {
        if (event.action == MotionEvent.ACTION_DOWN) {
          cancelJSTouchForCheckboxTap(this, event)
        }
        finishTextSelectionTouchIfNeeded(event)
        return true
      }

      val handled = super.onTouchEvent(event)
      // Read after super has handled the event, so the session sees the movement method's current
      // link-touch state.
      syncLinkTouchStateToSession()
      finishTextSelectionTouchIfNeeded(event)
      return handled
    }

    override fun onSelectionChanged(
      selStart: Int,
      selEnd: Int,
    ) {
      super.onSelectionChanged(selStart, selEnd)

      // Skip selection changes caused by our own auto-select-all.
      if (isAutoSelectingNow) return

      // Null text counts as length 0.
      val textLength = text?.length ?: 0
      // Only a range that fails normalization asks whether the clear was intentional; for a valid
      // range null is passed.
      val intentionalClear =
        if (normalizeSelectionRange(selStart, selEnd, textLength) == null) {
          consumeIntentionalSelectionClear(this)
        } else {
          null
        }

      val decision =
        selectionSessionState.onSelectionChanged(
          selStart,
          selEnd,
          textLength,
          intentionalClear,
        )

      when (decision.action) {
        SelectionChangeAction.RestoreSelection -> {
          // With no range in the decision, nothing is restored.
          val range = decision.range ?: return
          deferredSelectionEnd.cancel()
          restoreNativeTextSelection(range)
        }

        SelectionChangeAction.DeferSelectionEnd -> {
          // The range is reported later with false by deferredSelectionEnd unless another branch
          // cancels it first.
          deferredSelectionEnd.schedule(selStart, selEnd)
        }

        SelectionChangeAction.EndSelection -> {
          deferredSelectionEnd.cancel()
          onTextSelectionChangeCallback?.invoke(selStart, selEnd, false)
        }

        SelectionChangeAction.AutoSelectAll -> {
          deferredSelectionEnd.cancel()
          // The flag is raised and lowered around the synchronous select-all, and then the
          // resulting range is reported once.
          isAutoSelectingNow = true
          selectAllNativeText(this)
          isAutoSelectingNow = false
          emitCurrentSelectionChange()
        }

        SelectionChangeAction.EmitSelection -> {
          val range = decision.range ?: return
          deferredSelectionEnd.cancel()
          onTextSelectionChangeCallback?.invoke(range.start, range.end, true)
        }
      }
    }

    // Reads the live selection and records the raw values in the session. If normalization fails,
    // the raw values go to the callback with false.
    protected fun emitCurrentSelectionChange() {
      val selectionStart = getSelectionStart()
      val selectionEnd = getSelectionEnd()
      val textLength = text?.length ?: 0
      val range = normalizeSelectionRange(selectionStart, selectionEnd, textLength)
      selectionSessionState.recordCurrentSelection(selectionStart, selectionEnd, textLength)
      onTextSelectionChangeCallback?.invoke(
        range?.start ?: selectionStart,
        range?.end ?: selectionEnd,
        range != null,
      )
    }

    private fun syncLinkTouchStateToSession() {
      // Any other movement method counts as no active link touch.
      val movementMethod = movementMethod as? LinkLongPressMovementMethod
      val isActive = movementMethod?.isLinkTouchActive == true
      selectionSessionState.setLinkTouchActive(isActive)
    }

    // Only UP and CANCEL end the session touch. The hand-off branch in onTouchEvent ends it
    // directly instead.
    private fun finishTextSelectionTouchIfNeeded(event: MotionEvent) {
      if (event.actionMasked != MotionEvent.ACTION_UP &&
        event.actionMasked != MotionEvent.ACTION_CANCEL
      ) {
        return
      }
      selectionSessionState.onTextTouchEnded()
    }
  }
