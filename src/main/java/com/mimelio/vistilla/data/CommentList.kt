/*
 * Serializable list of comments with a moderation flag that defaults to false when the
 * "can_moderate" key is absent.
 */
package com.mimelio.vistilla.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CommentList(
    val comments: List<Comment>,
    @SerialName("can_moderate")
    val canModerate: Boolean = false
)
