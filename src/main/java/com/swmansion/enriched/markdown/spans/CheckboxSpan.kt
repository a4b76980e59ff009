package com.swmansion.enriched.markdown.spans

import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.ReplacementSpan

/** A task-list checkbox, the [index]th of its markdown, drawn as a box that is filled when checked. */
class CheckboxSpan(val index: Int, var checked: Boolean) : ReplacementSpan() {
  override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int =
    (paint.textSize * 1.2f).toInt()

  override fun draw(
    canvas: Canvas,
    text: CharSequence?,
    start: Int,
    end: Int,
    x: Float,
    top: Int,
    y: Int,
    bottom: Int,
    paint: Paint,
  ) {
    val size = paint.textSize * 0.8f
    val style = paint.style
    paint.style = if (checked) Paint.Style.FILL else Paint.Style.STROKE
    canvas.drawRect(x, y - size, x + size, y.toFloat(), paint)
    paint.style = style
  }
}
