/*
 * Text formats shared by the list rows.
 */
package com.peltatra.ui

import java.util.Locale

/** 毫秒 → m:ss 或 h:mm:ss；0 或负数为 0:00。 */
internal fun formatDuration(ms: Long): String {
    if (ms <= 0) return "0:00"
    val total = ms / 1000
    val h = total / 3600; val m = (total % 3600) / 60; val s = total % 60
    return if (h > 0) String.format(Locale.CHINA, "%d:%02d:%02d", h, m, s)
    else String.format(Locale.CHINA, "%d:%02d", m, s)
}
