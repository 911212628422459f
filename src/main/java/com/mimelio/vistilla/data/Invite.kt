package com.mimelio.vistilla.data

import kotlinx.serialization.Serializable

/** A pending invitation to a channel, with its join link. */
@Serializable
data class Invite(
    val id: String,
    val email: String,
    val role: String = "member",
    val url: String = "",
)

/** A person invited to watch one video, with their own link. */
@Serializable
data class SentInvite(
    val email: String,
    val url: String = "",
)
