/*
 * Serializable text with an optional millisecond timecode under the timecode_ms key.
 */
package com.mimelio.vistilla.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Point(
    val text: String,
    @SerialName("timecode_ms") val timecodeMs: Long? = null,
)
