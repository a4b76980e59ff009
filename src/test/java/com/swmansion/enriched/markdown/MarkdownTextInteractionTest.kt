/*
 * Drives EnrichedMarkdownText with touches dispatched to the activity's window, and tests
 * TextSelectionSessionState directly with a clock the test controls. touch sends each MotionEvent
 * through the window callback, so hit testing reaches the view as a real touch would. pointOf
 * turns a text offset into window coordinates so a tap lands on a chosen character. The tests
 * cover selection session actions, the deferred selection end, taps inside and outside a
 * selection, link press, long press and touch slop, and checkbox toggling.
 */
package com.swmansion.enriched.markdown

import android.os.SystemClock
import android.text.Selection
import android.text.Spannable
import android.text.Spanned
import android.view.MotionEvent
import android.view.ViewConfiguration
import com.facebook.react.bridge.ReadableMap
import com.swmansion.enriched.markdown.spans.CheckboxSpan
import com.swmansion.enriched.markdown.utils.text.selection.NormalizedSelectionRange
import com.swmansion.enriched.markdown.utils.text.selection.SelectionChangeAction
import com.swmansion.enriched.markdown.utils.text.selection.TextSelectionSessionState
import com.swmansion.enriched.markdown.utils.text.selection.getNormalizedSelectionRange
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MarkdownTextInteractionTest {
  private val host = MarkdownTestHost()

  private fun touch(view: android.view.View, action: Int, x: Float, y: Float, downTime: Long = SystemClock.uptimeMillis()) {
    // The gesture's events share downTime, and meta state is 0. The event is recycled once
    // dispatched.
    val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0)
    host.activity.window.callback.dispatchTouchEvent(event)
    event.recycle()
  }

  private fun tap(view: android.view.View, x: Float, y: Float) {
    // Down and up come at once with one downTime, well under the long-press timeout, so they form
    // a tap.
    val down = SystemClock.uptimeMillis()
    touch(view, MotionEvent.ACTION_DOWN, x, y, down)
    touch(view, MotionEvent.ACTION_UP, x, y, down)
  }

  /** The window point of a text offset, on its line's middle. */
  private fun pointOf(view: EnrichedMarkdownText, offset: Int): Pair<Float, Float> {
    // Adds the view's window position and total padding to layout coordinates to get window
    // coordinates.
    val location = IntArray(2).also { view.getLocationInWindow(it) }
    val line = view.layout.getLineForOffset(offset)
    // The extra pixel puts x inside the character rather than on its left edge, and y is the
    // middle of the line.
    return Pair(
      location[0] + view.totalPaddingLeft + view.layout.getPrimaryHorizontal(offset) + 1,
      location[1] + view.totalPaddingTop + (view.layout.getLineTop(line) + view.layout.getLineBottom(line)) / 2f,
    )
  }

  @Test
  fun selectionSessionWidensProtectsRecoversAndDefersTheEnd() {
    var now = 1000L
    // The clock reads now, so each now += moves the session's time.
    val session = TextSelectionSessionState { now }
    // A first selection of 2..5 in a text of length 10 is widened to select everything.
    assertEquals(SelectionChangeAction.AutoSelectAll, session.onSelectionChanged(2, 5, 10, null).action)
    now += 100
    // A narrowing 100 ms later is undone back to 0..10.
    val restore = session.onSelectionChanged(3, 4, 10, null)
    assertEquals(SelectionChangeAction.RestoreSelection to NormalizedSelectionRange(0, 10), restore.action to restore.range)
    now += 200
    // 200 ms later the same narrowing is no longer undone and is emitted as is.
    assertEquals(SelectionChangeAction.EmitSelection, session.onSelectionChanged(3, 4, 10, null).action)
    // A cleared selection with no reason is deferred, while the reason "clear" ends it at once.
    assertEquals(SelectionChangeAction.DeferSelectionEnd, session.onSelectionChanged(-1, -1, 10, null).action)
    assertEquals(SelectionChangeAction.EndSelection, session.onSelectionChanged(-1, -1, 10, "clear").action)

    // A collapse onto an end of the last range is undone for 500 ms, or 3000 ms for a range of two.
    val recovery = TextSelectionSessionState { now }
    recovery.recordCurrentSelection(2, 8, 10)
    now += 400
    // 400 ms after 2..8 is recorded, a collapse onto its end at 8 is undone; 600 ms later the same
    // collapse ends the selection.
    assertEquals(SelectionChangeAction.RestoreSelection, recovery.onSelectionChanged(8, 8, 10, null).action)
    now += 600
    assertEquals(SelectionChangeAction.EndSelection, recovery.onSelectionChanged(8, 8, 10, null).action)
    recovery.recordCurrentSelection(2, 4, 10)
    now += 2900
    assertEquals(SelectionChangeAction.RestoreSelection, recovery.onSelectionChanged(4, 4, 10, null).action)
  }

  @Test
  fun deferredSelectionEndIsConfirmedOrDroppedWhenTheSelectionComesBack() {
    val view = host.mount<EnrichedMarkdownText>("EnrichedMarkdownText", "markdown" to "hello world", "selectable" to true)
    fun ends() = host.events().count { it.args[1] == "onTextSelectionChange" && !(it.args[2] as ReadableMap).getBoolean("isSelecting") }
    // Ends emitted while mounting are counted first so only new ones are compared.
    val before = ends()
    // Schedules an end for a cleared selection, and 200 ms of idling lets it fire.
    view.deferredSelectionEnd.schedule(-1, -1)
    host.settle(200)
    assertEquals(before + 1, ends())
    view.deferredSelectionEnd.schedule(-1, -1)
    // A selection arriving before the deferred end fires drops that end, so the count stays the
    // same.
    view.selectAllFromReact()
    host.settle(200)
    assertEquals(before + 1, ends())
  }

  @Test
  fun tapOutsideTheSelectionClearsItAndATapOnItKeepsIt() {
    val view = host.mount<EnrichedMarkdownText>("EnrichedMarkdownText", "markdown" to "hello world")
    Selection.setSelection(view.text as Spannable, 0, 5)
    assertNotNull(view.getNormalizedSelectionRange())
    // Offset 2 lies inside the 0..5 selection, so tapping there keeps it. The second tap, 400 px
    // lower, lands below the text and clears it.
    val (x, y) = pointOf(view, 2)
    tap(view, x, y)
    assertNotNull(view.getNormalizedSelectionRange())
    tap(view, x, y + 400)
    assertNull(view.getNormalizedSelectionRange())
  }

  @Test
  fun linkTapPressesLongPressPreviewsAndAMovePastTheSlopDoesNeither() {
    val view = host.mount<EnrichedMarkdownText>("EnrichedMarkdownText", "markdown" to "go [link](https://x.dev) now")
    // One character past the start of "link" puts the tap inside the link.
    val (x, y) = pointOf(view, (view.text as Spanned).indexOf("link") + 1)
    tap(view, x, y)
    assertEquals(listOf("onLinkPress"), host.eventNames())

    val down = SystemClock.uptimeMillis()
    touch(view, MotionEvent.ACTION_DOWN, x, y, down)
    // Holding past the long-press timeout emits onLinkLongPress, and the following up adds no
    // press.
    host.settle(ViewConfiguration.getLongPressTimeout() + 50L)
    touch(view, MotionEvent.ACTION_UP, x, y, down)
    assertEquals(listOf("onLinkPress", "onLinkLongPress"), host.eventNames())

    val slop = ViewConfiguration.get(view.context).scaledTouchSlop
    val moved = SystemClock.uptimeMillis()
    touch(view, MotionEvent.ACTION_DOWN, x, y, moved)
    // Moving by more than the touch slop cancels both the press and the long press, so the event
    // list is unchanged.
    touch(view, MotionEvent.ACTION_MOVE, x + slop + 5, y, moved)
    touch(view, MotionEvent.ACTION_UP, x + slop + 5, y, moved)
    host.settle(ViewConfiguration.getLongPressTimeout() + 50L)
    assertEquals(listOf("onLinkPress", "onLinkLongPress"), host.eventNames())
  }

  @Test
  fun checkboxTapTogglesItAndTellsJs() {
    val view = host.mount<EnrichedMarkdownText>("EnrichedMarkdownText", "markdown" to "- [ ] first\n- [ ] second")
    val text = view.text as Spanned
    // index 1 is the second task item.
    val second = text.getSpans(0, text.length, CheckboxSpan::class.java).single { it.index == 1 }
    val (x, y) = pointOf(view, text.getSpanStart(second))
    tap(view, x, y)
    assertEquals(true, second.checked)
    // A topTouchCancel is emitted before onTaskListItemPress.
    assertEquals(listOf("topTouchCancel", "onTaskListItemPress"), host.eventNames())
    val press = host.events().last().args[2] as ReadableMap
    // The press payload carries the item index, 1, and its new state, checked.
    assertEquals(listOf(1, true), listOf(press.getInt("index"), press.getBoolean("checked")))
  }
}
