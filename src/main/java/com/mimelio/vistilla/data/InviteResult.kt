package com.mimelio.vistilla.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Result for a single [invite]; [emailed] tells whether it was sent by mail and
 * [emailConfigured] whether mail is configured at all.
 */
@Serializable
data class InviteResult(
    val invite: Invite,
    val emailed: Boolean = false,
    @SerialName("email_configured") val emailConfigured: Boolean = false,
)
