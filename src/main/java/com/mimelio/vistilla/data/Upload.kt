package com.mimelio.vistilla.data

/** One video upload and its progress. */
data class Upload(
    val key: String,
    val title: String,
    val total: Long,
    val sent: Long = 0,
    val step: Step = Step.Starting,
    val bytesPerSecond: Double = 0.0,
    val videoId: String? = null,
    val error: String? = null,
) {
    enum class Step { Starting, Sending, Saving, Done, Failed, Cancelled }

    val fraction: Float get() = if (total > 0) (sent.toFloat() / total).coerceIn(0f, 1f) else 0f
    val active: Boolean get() = step == Step.Starting || step == Step.Sending || step == Step.Saving

    /** Time left at the recent send rate; null when there's nothing to base it on. */
    val secondsLeft: Double? get() = if (bytesPerSecond > 0 && sent < total) (total - sent) / bytesPerSecond else null
}
