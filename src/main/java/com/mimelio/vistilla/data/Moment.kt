package com.mimelio.vistilla.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Reads timecodeMs from the timecode_ms key; a missing mine decodes as false.
 */
@Serializable
data class Moment(
    val emoji: String,
    @SerialName("timecode_ms") val timecodeMs: Long,
    val mine: Boolean = false,
)
