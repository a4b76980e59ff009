package com.swmansion.enriched.markdown.spans

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.text.Spannable
import android.text.Spanned
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance
import android.widget.TextView

/** Text that is fading in: its alpha goes from 0 to 1. */
class FadeInSpan : CharacterStyle(), UpdateAppearance {
  var alpha = 0f

  override fun updateDrawState(tp: TextPaint) {
    tp.alpha = (tp.alpha * alpha).toInt()
  }
}

private const val FADE_IN_DURATION_MS = 300L

/** Fades in the text from [start] to [end]; the span is removed once it is fully shown. */
internal fun TextView.fadeInText(start: Int, end: Int) {
  val text = text as? Spannable ?: return
  if (start >= end) return
  val span = FadeInSpan()
  text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
  ValueAnimator.ofFloat(0f, 1f).apply {
    duration = FADE_IN_DURATION_MS
    addUpdateListener {
      span.alpha = it.animatedValue as Float
      invalidate()
    }
    addListener(object : AnimatorListenerAdapter() {
      override fun onAnimationEnd(animation: Animator) {
        text.removeSpan(span)
        invalidate()
      }
    })
    start()
  }
}
