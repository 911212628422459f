/*
 * Serializable chapter shapes; timecodeMs maps the server's timecode_ms field.
 */
package com.mimelio.vistilla.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A titled point in a video. */
@Serializable
data class Chapter(
    val id: String,
    @SerialName("timecode_ms") val timecodeMs: Long,
    val title: String,
)

/**
 * A missing chapters key decodes as an empty list.
 */
@Serializable
data class ChapterList(val chapters: List<Chapter> = emptyList())
