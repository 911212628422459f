package com.mimelio.vistilla.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Top-level or nested comment. */
@Serializable
data class Comment(
    val id: String,
    @SerialName("parent_id") val parentId: String? = null,
    val body: String,
    @SerialName("timecode_ms") val timecodeMs: Long? = null,
    val pinned: Boolean = false,
    @SerialName("created_at") val createdAt: Long = 0L,
    @SerialName("edited_at") val editedAt: Long? = null,
    @SerialName("resolved_at") val resolvedAt: Long? = null,
    @SerialName("is_guest") val isGuest: Boolean = false,
    @SerialName("video_reply") val videoReply: VideoReply? = null,
    val author: Person,
    val reactions: List<Reaction> = emptyList(),
    val images: List<String> = emptyList(),
)
