/*
 * Serializable record of a kind and its text, plus an optional timecode_ms value that defaults to
 * null when absent from the input.
 */
package com.mimelio.vistilla.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Match(
    val kind: String,
    val text: String,
    @SerialName("timecode_ms")
    val timecodeMs: Long? = null
)
