/*
 * Builds placeholder covers: the trimmed title's first letter or digit is shown over a rounded
 * block whose palette color is chosen from the title's hash, so equal titles always get the same
 * color. apply sets the letter text first, then the background.
 */
package com.peltatra.util

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView

/**
 * 封面占位：用「标题首字 + 由标题稳定哈希出的纯色」的圆角块铺底，
 * 同一标题随处稳定一色。
 */
object Cover {

    // 按标题哈希取一稳定下标。
    private val PALETTE = intArrayOf(
        Color.parseColor("#E5484D"), Color.parseColor("#E0602C"),
        Color.parseColor("#C8912B"), Color.parseColor("#2E9E6B"),
        Color.parseColor("#2C8C9E"), Color.parseColor("#3B6FD4"),
        Color.parseColor("#7659D6"), Color.parseColor("#C0468C"),
        Color.parseColor("#4F5B6B"), Color.parseColor("#8A6A3F"),
    )

    fun letter(title: String): String {
        val t = title.trim()
        // Titles with no letter or digit, such as blank or "!!!", show the fallback character
        // instead.
        return t.firstOrNull { it.isLetterOrDigit() }?.toString() ?: "音"
    }

    fun colorFor(title: String): Int {
        // Blank titles hash the fallback character, so they all share one color.
        val key = title.trim().ifEmpty { "音" }
        // hashCode may be negative; adding the size keeps the index in 0..9, e.g. -13 gives -3,
        // then 7.
        val idx = ((key.hashCode() % PALETTE.size) + PALETTE.size) % PALETTE.size
        return PALETTE[idx]
    }

    /**
     * Converts dp to pixels by screen density, e.g. 8dp at density 2.0 gives 16px.
     */
    private fun Context.dp(v: Float) = v * resources.displayMetrics.density

    /** 单占位色块背景。 */
    fun background(view: View, title: String, radiusDp: Float) {
        view.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = view.context.dp(radiusDp)
            setColor(colorFor(title))
        }
    }

    /** 写入标题首字 + 占位色块。 */
    fun apply(textView: TextView, title: String, radiusDp: Float) {
        textView.text = letter(title)
        background(textView, title, radiusDp)
    }
}
