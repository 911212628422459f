package com.mimelio.vistilla.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents a single topic.
 */
@Serializable
data class Topic(
    val title: String = "",
    val about: String = "",
    @SerialName("timecode_ms")
    val timecodeMs: Long? = null
)
