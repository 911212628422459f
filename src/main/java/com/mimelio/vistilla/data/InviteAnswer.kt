package com.mimelio.vistilla.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The answer after sending invites: the [invites] that were sent, and
 * `email_configured`, whether mail is configured on the server.
 */
@Serializable
data class InviteAnswer(
    val invites: List<SentInvite> = emptyList(),
    @SerialName("email_configured") val emailConfigured: Boolean = false,
)
