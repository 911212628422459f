package com.mimelio.vistilla.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Something that happened on one of the person's videos, such as a comment or a reply. */
@Serializable
data class Notice(
    val id: String,
    val kind: String = "comment",
    val text: String = "",
    val actor: Person? = null,
    @SerialName("video_id") val videoId: String,
    @SerialName("video_title") val videoTitle: String = "",
    @SerialName("comment_id") val commentId: String? = null,
    @SerialName("timecode_ms") val timecodeMs: Long? = null,
    val read: Boolean = false,
    @SerialName("created_at") val createdAt: Long = 0L,
)
