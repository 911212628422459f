/*
 * Models one video reply decoded from JSON with snake_case keys.
 */
package com.mimelio.vistilla.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing duration_ms decodes as 0 and a missing thumbnail_url as null.
 */
@Serializable
data class VideoReply(
    val id: String,
    @SerialName("duration_ms")
    val durationMs: Long = 0L,
    @SerialName("media_url")
    val mediaUrl: String,
    @SerialName("thumbnail_url")
    val thumbnailUrl: String? = null
)
