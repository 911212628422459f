/*
 * Serializable member record in which only id is required and every other field falls back to a
 * default when absent.
 */
package com.mimelio.vistilla.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The keys avatar_hue, avatar_url and joined_at map to the camelCase properties; a missing
 * joined_at decodes as 0.
 */
@Serializable
data class TeamMember(
    val id: String,
    val name: String = "",
    val email: String = "",
    val role: String = "member",
    @SerialName("avatar_hue") val avatarHue: Int = 200,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    @SerialName("joined_at") val joinedAt: Long = 0L,
)
