package com.mimelio.vistilla.util

import java.text.DateFormat
import java.util.Date
import java.util.Locale

/** A size such as "820 KB" or "1.4 GB". */
fun sizeText(bytes: Long): String {
    if (bytes < 1024) return "$bytes B"
    val units = listOf("KB", "MB", "GB", "TB")
    var value = bytes / 1024.0
    var unit = 0
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    return if (value < 10) String.format(Locale.US, "%.1f %s", value, units[unit])
    else "${value.toLong()} ${units[unit]}"
}

/** "About 3 min left", or empty when there is nothing to base it on. */
fun timeLeft(seconds: Double?): String {
    if (seconds == null || seconds.isNaN() || seconds.isInfinite()) return ""
    val s = seconds.toLong().coerceAtLeast(1)
    return when {
        s < 60 -> "$s s left"
        s < 3600 -> "${(s + 59) / 60} min left"
        else -> "${s / 3600} h ${(s % 3600) / 60} min left"
    }
}

/** A play time such as "4:05" or "1:02:09". */
fun timecode(ms: Long): String {
    val total = ms.coerceAtLeast(0) / 1000
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s)
    else String.format(Locale.US, "%d:%02d", m, s)
}

@JvmName("timecodeOf")
fun Long.timecode(): String = timecode(this)

/** How long ago an epoch time in milliseconds was: "just now", "5 min ago", ... or its date. */
fun relativeTime(epochMs: Long): String {
    val seconds = (System.currentTimeMillis() - epochMs) / 1000
    return when {
        seconds < 60 -> "just now"
        seconds < 3600 -> "${seconds / 60} min ago"
        seconds < 86_400 -> "${seconds / 3600} h ago"
        seconds < 7 * 86_400 -> "${seconds / 86_400} d ago"
        else -> DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(epochMs))
    }
}
